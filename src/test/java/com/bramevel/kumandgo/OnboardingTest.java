/*
 * Drives the onboarding screens under Robolectric and checks two things: the shared preferences
 * each screen writes, and the activity it starts next. The base class opens an activity through a
 * full lifecycle, pops the next started intent, and polls the main looper until an asynchronous
 * server answer arrives. Dates go in through enter. Later steps reopen MainActivity and
 * AccountSettings against the same preferences to see how the stored age and birthday shape them.
 * consumerOptin and consumerBirthday read the offers server's copy of the consumer, so settings
 * changes can be checked end to end.
 */
package com.bramevel.kumandgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bramevel.kouponsdk.Koupon;

import fenvotra.AccountSettings;
import fenvotra.DobEntry;
import fenvotra.TermsOfUse_webview;
import history.historyView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, the date of birth screen, the terms page and the account settings. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends ScreenTestBase {

    /**
     * Opens a fresh DobEntry with an empty intent, writes month, day and year into editText1,
     * editText2 and editText3, then presses button1. It returns the activity so callers can
     * inspect its fields, its finishing state and its dialog. The strings go into the fields
     * unchecked, so invalid dates reach the screen's own validation.
     */
    private DobEntry enter(String month, String day, String year) {
        DobEntry dob = open(DobEntry.class, new Intent());
        ((EditText) dob.findViewById(R.id.editText1)).setText(month);
        ((EditText) dob.findViewById(R.id.editText2)).setText(day);
        ((EditText) dob.findViewById(R.id.editText3)).setText(year);
        dob.findViewById(R.id.button1).performClick();
        return dob;
    }

    /**
     * Returns one of the View visibility constants; if the id is not in the activity's layout,
     * findViewById gives null and the call throws NullPointerException.
     */
    private static int visibility(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void firstLaunchOpensDateOfBirth() {
        MainActivity main = open(MainActivity.class, new Intent());
        // The launcher is expected to hand off to DobEntry and finish itself in the same step.
        assertEquals(DobEntry.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void adultDateOfBirthStoresAgeOpensHomeAndShowsAdultRows() throws Exception {
        DobEntry dob = enter("07", "04", "1990");
        // The expected age is computed the same way from the birthday to today, counting whole
        // years only: a 4 July 1990 birthday checked on 3 July gives one year less than on 4 July.
        assertEquals(Period.between(LocalDate.of(1990, 7, 4), LocalDate.now()).getYears(), prefs.getInt("AGE", -1));
        // The birthday is stored as year/month/day with slashes; the settings screen at the end of
        // this test shows it as month-day-year with dashes.
        assertEquals("1990/07/04", prefs.getString("BIRTHDAY", null));
        assertTrue(dob.isFinishing());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        MainActivity home = open(MainActivity.class, new Intent());
        assertFalse(home.isFinishing());
        // The home screen fetches the consumer identity in the background; waitFor idles the main
        // looper between up to 400 checks 50 ms apart, about 20 seconds.
        waitFor("the home screen's consumer identity", () -> Koupon.consumerId != null);
        home.findViewById(R.id.btnHistory).performClick();
        assertEquals(historyView.class.getName(), started().getComponent().getClassName());

        AccountSettings settings = open(AccountSettings.class, new Intent());
        assertEquals("07-04-1990", ((TextView) settings.findViewById(R.id.textView2)).getText().toString());
        // At this age both adult rows are shown; the under-21 and skip cases expect INVISIBLE
        // instead.
        assertEquals(View.VISIBLE, visibility(settings, R.id.tobacco_layout));
        assertEquals(View.VISIBLE, visibility(settings, R.id.alchohol_layout));
    }

    @Test
    public void underTwentyOneTurnsAdultOffersOff() {
        // Both flags start true so the test proves an under-21 date switches them off, not merely
        // that they were never set.
        prefs.edit().putBoolean("isTobaccoOfffersOn", true).putBoolean("isAlcoholOfffersOn", true).commit();
        // 1 January of the year ten years back gives an age of ten on any day of the current year,
        // well under 21.
        enter("01", "01", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 10));
        assertTrue(prefs.getInt("AGE", -1) < 21);
        // getBoolean defaults to true here, so a missing key would fail too: the screen must write
        // false explicitly.
        assertFalse(prefs.getBoolean("isTobaccoOfffersOn", true));
        assertFalse(prefs.getBoolean("isAlcoholOfffersOn", true));

        AccountSettings settings = open(AccountSettings.class, new Intent());
        assertEquals(View.INVISIBLE, visibility(settings, R.id.tobacco_layout));
    }

    @Test
    public void invalidOrFutureDateAlertsAndClears() {
        // Each pass opens its own DobEntry through enter, so the two dates do not share field
        // state.
        for (String year : new String[] {"1990", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1)}) {
            // 30 February is no date; 1 January of next year has not come yet.
            DobEntry dob = year.equals("1990") ? enter("02", "30", year) : enter("01", "01", year);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals("Invalid Date Format", shadowOf(alert).getMessage().toString());
            // The month and year fields are expected to be emptied after the alert; the day field
            // is not checked.
            assertEquals("", ((EditText) dob.findViewById(R.id.editText1)).getText().toString());
            assertEquals("", ((EditText) dob.findViewById(R.id.editText3)).getText().toString());
            assertFalse(dob.isFinishing());
            // null means nothing was started; started() consumes the intent it returns, so this
            // also shows the failed entry queued no activity.
            assertNull(started());
            assertFalse(prefs.contains("AGE"));
        }
    }

    @Test
    public void skipOpensHomeWithoutAge() {
        DobEntry dob = open(DobEntry.class, new Intent());
        // textView5 is the skip link on the date of birth screen.
        dob.findViewById(R.id.textView5).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(prefs.contains("AGE"));

        MainActivity home = open(MainActivity.class, new Intent());
        // Home is expected to stay open after a skip even though no AGE was stored, unlike the
        // first launch above.
        assertFalse(home.isFinishing());
        AccountSettings settings = open(AccountSettings.class, new Intent());
        assertEquals(View.INVISIBLE, visibility(settings, R.id.tobacco_layout));
    }

    @Test
    public void changingTheDateCanBeCancelledBackToSettings() {
        // The birthday is stored without zero padding, and the settings screen is expected to show
        // "1-2-1996", keeping the numbers as stored and only reordering them.
        prefs.edit().putBoolean("CONTINUE_CLICKED", true).putInt("AGE", 30).putString("BIRTHDAY", "1996/1/2").commit();
        AccountSettings settings = open(AccountSettings.class, new Intent());
        settings.findViewById(R.id.textView3).performClick();
        Intent change = started();
        assertEquals(DobEntry.class.getName(), change.getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // The exact intent that settings started is passed on, so whatever it carries reaches
        // DobEntry and switches it into change mode.
        DobEntry dob = open(DobEntry.class, change);
        // In change mode textView3, the cancel link, shows and textView5, the skip link, hides.
        assertEquals(View.VISIBLE, dob.findViewById(R.id.textView3).getVisibility());
        assertEquals(View.INVISIBLE, dob.findViewById(R.id.textView5).getVisibility());
        dob.findViewById(R.id.textView3).performClick();
        // The default of true means the key must be written as false by the cancel.
        assertFalse(prefs.getBoolean("showAdultDialog", true));
        assertEquals(AccountSettings.class.getName(), started().getComponent().getClassName());
        AccountSettings again = open(AccountSettings.class, new Intent());
        // Cancelling leaves the stored birthday untouched, so settings still shows the value set
        // at the start.
        assertEquals("1-2-1996", ((TextView) again.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void termsOpenTheTermsPage() throws Exception {
        DobEntry dob = open(DobEntry.class, new Intent());
        dob.findViewById(R.id.textView4).performClick();
        TermsOfUse_webview terms = open(TermsOfUse_webview.class, started());
        String url = shadowOf((android.webkit.WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        // After checking that the web view loaded the terms_url resource, the test fetches that
        // URL itself. This step needs something answering at that address.
        assertEquals(terms.getString(R.string.terms_url), url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Terms of use"));
        }
    }

    @Test
    public void settingsToggleStoresTheChoiceAndReportsIt() throws Exception {
        prefs.edit().putBoolean("CONTINUE_CLICKED", true).putInt("AGE", 30).putString("BIRTHDAY", "1996/01/02").commit();
        // A consumer identity must exist before the toggles can report opt-ins to the offers
        // server.
        identify();
        AccountSettings settings = open(AccountSettings.class, new Intent());
        View tobacco = settings.findViewById(R.id.toggleButton1);

        tobacco.performClick();
        assertTrue(prefs.getBoolean("isTobaccoOfffersOn", false));
        // The first click also sets the static flag that MainActivity exposes, besides the stored
        // preference.
        assertTrue(MainActivity.isTobaccoOpted);
        // consumerOptin returns a Boolean boxed from getBoolean, which yields the shared
        // Boolean.TRUE or Boolean.FALSE instances, so == works; an absent channel gives null and
        // never matches.
        waitFor("the tobacco opt-in at the server",
                () -> consumerOptin("tobacco") == Boolean.TRUE);
        // Reporting an opt-in is expected to send the stored birthday along in the consumer
        // profile.
        assertNotNull(consumerBirthday());

        // A second click on the same toggle turns it off; the alcohol toggle is then checked on
        // its own.
        tobacco.performClick();
        assertFalse(prefs.getBoolean("isTobaccoOfffersOn", true));
        waitFor("the tobacco opt-out at the server", () -> consumerOptin("tobacco") == Boolean.FALSE);
        settings.findViewById(R.id.toggleButton2).performClick();
        assertTrue(prefs.getBoolean("isAlcoholOfffersOn", false));
        waitFor("the alcohol opt-in at the server", () -> consumerOptin("alcohol") == Boolean.TRUE);
    }

    @Test
    public void aToggledChoiceStaysWhenTheScreenResumes() {
        prefs.edit().putInt("AGE", 30).putString("BIRTHDAY", "1996/01/02").commit();
        // setup() runs create, start and resume, so pause().resume() goes through the resume path
        // without recreating the activity.
        ActivityController<AccountSettings> screen = Robolectric.buildActivity(AccountSettings.class).setup();
        screen.get().findViewById(R.id.toggleButton1).performClick();
        screen.pause().resume();
        // The toggle must keep the state stored by the click rather than be reset when the screen
        // resumes.
        assertTrue(((ToggleButton) screen.get().findViewById(R.id.toggleButton1)).isChecked());
    }

    /**
     * Returns null when the server has no entry for the channel. Any JSON or network exception
     * becomes an AssertionError, because the BooleanSupplier lambdas passed to waitFor cannot
     * throw checked exceptions.
     */
    private Boolean consumerOptin(String channel) {
        try {
            org.json.JSONObject optins = consumer().getJSONObject("optins");
            return optins.has(channel) ? optins.getBoolean(channel) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String consumerBirthday() throws Exception {
        // optString returns the null fallback when the profile has no birthday, so assertNotNull
        // fails if the server did not get one.
        return consumer().getJSONObject("profile").optString("birthday", null);
    }
}
