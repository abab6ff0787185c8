/*
 * Robolectric tests of the storesView store finder. Each test starts the loopback locator,
 * optionally places a last GPS fix on the shadow LocationManager, and opens the activity. A search
 * runs in the background behind a progress dialog, so tests wait for that dialog to close before
 * reading results. The helpers read results back as row texts from the list adapter, marker titles
 * and the camera from the map fragment's GoogleMap. Searches are started by Enter in the search
 * box or by clicking the search image. Later tests cover repeated searches, no-match toasts,
 * location-update cleanup and the row tap's map intent.
 */
package stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevel.kumandgo.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * The store finder against the locator's replacement (stubs.LocatorServer over
 * stubs/data/locator-stores.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class StoresViewTest {

    @Before
    public void startLocator() throws Exception {
        // Runs before every test, because opening the screen with a fix already sends a search to
        // the locator.
        StubServer.start();
    }

    /** Opens the screen; with coordinates, the device's last GPS fix is there. */
    private storesView open(double... fix) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is built, so the activity can both read
        // the last fix and register for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only a pair of numbers places a fix; open() with no arguments leaves the last known
        // location unset.
        if (fix.length == 2) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        // setup() takes the activity through create, start and resume; idling then runs what those
        // callbacks posted to the main looper.
        storesView view = Robolectric.buildActivity(storesView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Waits until the search's progress dialog closes, which onPostExecute does. */
    private static void awaitSearch() throws InterruptedException {
        // A progress dialog must already exist: with none, getLatestDialog is null and the loop
        // throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Up to 800 × 25 ms, about 20 seconds; each pass idles the main looper so that work posted
        // back from the search gets to run.
        for (int i = 0; i < 800 && dialog.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("search still running", dialog.isShowing());
    }

    private static EditText type(storesView view, String text) {
        EditText box = (EditText) view.findViewById(R.id.txtSearchStores);
        // The person taps the box to type; Robolectric keeps the activity's focus as a test sets it.
        box.requestFocus();
        shadowOf(view).setCurrentFocus(box);
        box.setText(text);
        return box;
    }

    private static boolean pressEnter(storesView view, String text) {
        // Only a key-down event is sent; the return value tells whether the box's key handling
        // consumed Enter.
        return type(view, text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void tapSearchImage(storesView view, String text) {
        type(view, text);
        view.findViewById(R.id.imgCurrentStore).performClick();
    }

    private static ListView list(storesView view) {
        return (ListView) view.findViewById(R.id.storeList);
    }

    private static View row(storesView view, int position) {
        ListView list = list(view);
        // Builds a fresh row view from the adapter with no view to recycle, so its texts reflect
        // the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The store names of the list's rows, top to bottom. */
    private static List<String> rows(storesView view) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list(view).getAdapter();
        // A list without an adapter, as before any search, yields an empty list rather than an
        // error.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(text(row(view, i), R.id.storeName));
        }
        return names;
    }

    private static GoogleMap map(storesView view) {
        return ((SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The titles (street lines) of the markers on the map. */
    private static List<String> markers(storesView view) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map(view).getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void openingWithALastFixListsTheStoresWithinTheRadiusNearestFirstWithAMarkerEach()
            throws Exception {
        // The fix equals Store 101's coordinates, which is why its distance reads 0.00 mile.
        storesView view = open(41.5868, -93.6391);
        awaitSearch();

        // Ames (about 30 miles) and the two eastern stores lie outside the 25-mile radius.
        assertEquals(Arrays.asList("Store 101", "Store 102", "Store 103 Fuel & Deli", "Store 104"), rows(view));
        View first = row(view, 0);
        assertEquals("1200 Grand Ave, Des Moines, 50309", text(first, R.id.storeAddress));
        assertEquals("515-555-0101", text(first, R.id.storePhone));
        assertEquals("0.00 mile", text(first, R.id.storeDistance));

        // Marker order follows the row order, and each title is the store's street line.
        assertEquals(Arrays.asList("1200 Grand Ave", "4100 SW 9th St", "600 Railroad Ave", "1500 N Ankeny Blvd"),
                markers(view));
        Marker marker = map(view).getMarkers().get(0);
        // The snippet is the city and postal code, with the street left to the title.
        assertEquals("Des Moines, 50309", marker.getSnippet());
        assertEquals(41.5868, marker.getPosition().latitude, 1e-9);
        assertEquals(-93.6391, marker.getPosition().longitude, 1e-9);

        GoogleMap map = map(view);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isMyLocationEnabled());
        // The camera ends on the last store listed, not on the device.
        CameraPosition camera = map.getCameraPosition();
        // These are Store 104's coordinates, the fourth and last row.
        assertEquals(41.7480, camera.target.latitude, 1e-9);
        assertEquals(-93.6010, camera.target.longitude, 1e-9);
        assertEquals(8f, camera.zoom, 0f);
    }

    @Test
    public void withoutALastFixNothingIsSearched() {
        storesView view = open();

        // No progress dialog was ever created, so no search ran.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(list(view).getAdapter());
        assertTrue(map(view).getMarkers().isEmpty());
        assertNull(map(view).getCameraPosition());
    }

    @Test
    public void typedSearchesListTheirMatchesAndReplaceTheMarkers() throws Exception {
        storesView view = open(41.5868, -93.6391);
        awaitSearch();

        // By Enter: the Ames store, and the Ankeny store within 25 miles of it.
        assertTrue(pressEnter(view, "Ames"));
        awaitSearch();
        // Rows are nearest first from the Ames store: it comes first, then Ankeny at 19.13 miles.
        assertEquals(Arrays.asList("Store 105", "Store 104"), rows(view));
        assertEquals(Arrays.asList("2300 Lincoln Way", "1500 N Ankeny Blvd"), markers(view));
        // A store without a phone in the answer shows an empty phone line.
        assertEquals("", text(row(view, 0), R.id.storePhone));
        assertEquals("19.13 mile", text(row(view, 1), R.id.storeDistance));

        // By the search image, with a postal code.
        tapSearchImage(view, "52402");
        awaitSearch();
        // The postal-code search also lists nearest first, so Store 107 now leads Store 106.
        assertEquals(Arrays.asList("Store 107", "Store 106"), rows(view));
        assertEquals(Arrays.asList("3000 1st Ave NE", "900 S Riverside Dr"), markers(view));

        // By a street, matched inside the store's street line.
        assertTrue(pressEnter(view, "Railroad"));
        awaitSearch();
        // The street match is the first row, and the three other stores within range of it follow,
        // four rows in all.
        assertEquals("Store 103 Fuel & Deli", rows(view).get(0));
        assertEquals(4, rows(view).size());
    }

    @Test
    public void theSameSearchAgainSendsNothing() throws Exception {
        storesView view = open();
        // There is no fix, so this typed search is the first one the screen sends.
        tapSearchImage(view, "Iowa City");
        awaitSearch();
        // Each search shows a new progress dialog, so the same dialog object remaining latest
        // later proves nothing new was sent.
        Dialog searched = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Store 106", "Store 107"), rows(view));

        // Trimmed and lowercased, this is the same text: neither Enter nor the image sends it.
        assertTrue(pressEnter(view, "  IOWA city "));
        tapSearchImage(view, "iowa city");
        // The looper is idled so that any search the click would start has had a chance to show
        // its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(searched, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Store 106", "Store 107"), rows(view));

        // An empty box sends nothing either, and Enter is still consumed.
        assertTrue(pressEnter(view, ""));
        assertSame(searched, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSearchWithNoMatchToastsAndClearsTheMarkers() throws Exception {
        storesView view = open(41.5868, -93.6391);
        awaitSearch();
        assertEquals(4, markers(view).size());

        // The query contains &, < and >; the test expects the ordinary no-match toast for it, with
        // the list and the markers emptied.
        assertTrue(pressEnter(view, "Springfield & <Main>"));
        awaitSearch();

        assertEquals("No Stores available.", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(view).isEmpty());
        assertTrue(markers(view).isEmpty());
    }

    @Test
    public void aSearchLeavesTheShownListAloneUntilItsAnswerIsDrawn() throws Exception {
        storesView view = open();
        assertTrue(pressEnter(view, "Ames"));
        // The adapter shown right after Enter is kept here so that it can be checked once the
        // background search has filled storeModelList.
        ListAdapter shown = list(view).getAdapter();
        // Polls up to 400 × 10 ms for the background search to fill storeModelList.
        for (int i = 0; i < 400 && view.storeModelList.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The test expects that filling the model list leaves the shown adapter at zero rows; the
        // rows appear only after awaitSearch, once the answer is drawn.
        assertEquals(0, shown.getCount());
        awaitSearch();
        assertEquals(Arrays.asList("Store 105", "Store 104"), rows(view));
    }

    @Test
    public void closingTheScreenEndsItsLocationUpdates() {
        open(); // grants the location permission
        // A second instance is built on its own, so its controller can drive it through pause,
        // stop and destroy.
        ActivityController<storesView> screen = Robolectric.buildActivity(storesView.class).setup();
        LocationManager lm = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        // The activity registers itself as the location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(screen.get()));
        screen.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(screen.get()));
    }

    @Test
    public void aRowTapOffersMapAppsTheStoresAddress() throws Exception {
        storesView view = open(41.5868, -93.6391);
        awaitSearch();

        // The row's own click handler reacts to performClick, without the ListView's item-click
        // path.
        row(view, 0).performClick();

        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent geo = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The query joins street, city and postal code, each part after the first preceded by
        // ",+", and the address text is left otherwise unencoded.
        assertEquals("geo:0,0?q=1200 Grand Ave,+Des Moines,+50309", geo.getData().toString());
    }
}
