package com.bramevel.kumandgo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.bramevel.kouponsdk.Geofence.GimbalManager;
import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kouponsdk.push.KMAdvancedPush;

import categories.categoriesView;
import coupons.couponListView;
import fenvotra.AccountSettings;
import fenvotra.DobEntry;
import history.historyView;
import stores.storesView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Until the date of birth screen has been continued or skipped once, it opens that
 * screen instead. After that it is the home screen: it starts the coupon SDK with its push and
 * geofencing, and opens the coupon list, categories, stores, history and account settings.
 */
public class MainActivity extends AppCompatActivity implements KMRequest.AsyncTaskListener {

    // AccountSettings sets these as the adult offers are toggled; they start from the stored choice.
    public static boolean isTobaccoOpted = false;
    public static boolean isAlcoholOpted = false;

    private static final String TAG = "MainActivity";

    Koupon koupon;
    KMRequest.AsyncTaskListener listener = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // DobEntry's continue stores CONTINUE_CLICKED and its skip stores showAdultDialog, which
        // nothing else writes before the home screen has been reached.
        if (!preferences.getBoolean("CONTINUE_CLICKED", false) && !preferences.contains("showAdultDialog")) {
            startActivity(new Intent(this, DobEntry.class));
            finish();
            return;
        }

        setContentView(R.layout.main);

        isTobaccoOpted = preferences.getBoolean("isTobaccoOfffersOn", false);
        isAlcoholOpted = preferences.getBoolean("isAlcoholOfffersOn", false);

        // Using context Initiate brameVel and SDK
        koupon = new Koupon(getApplicationContext());
        GimbalManager.getInstance().activateGimbal(this, koupon);
        // The push registration is reported as an app event of the current consumer, so push is
        // set up once a consumer identity exists.
        if (Koupon.consumerId == null) {
            KMRequest km = koupon.createConsumerIdentity(new JSONObject(), null);
            km.sendRequestAsync(listener);
        } else {
            KMAdvancedPush.getInstance().setupAdvancedPush(MainActivity.class);
        }

        findViewById(R.id.btnCoupons).setOnClickListener(new OpenScreen(couponListView.class));
        findViewById(R.id.btnCategories).setOnClickListener(new OpenScreen(categoriesView.class));
        findViewById(R.id.btnStores).setOnClickListener(new OpenScreen(storesView.class));
        findViewById(R.id.btnHistory).setOnClickListener(new OpenScreen(historyView.class));
        findViewById(R.id.btnSettings).setOnClickListener(new OpenScreen(AccountSettings.class));
    }

    @Override
    public void onSuccess(JSONObject result) {
        try {
            if (result.has("consumer_identity")) {
                Koupon.consumerId = result.getString("consumer_identity");
                Log.i("consumerId", Koupon.consumerId);
                KMAdvancedPush.getInstance().setupAdvancedPush(MainActivity.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject result) {
        Log.i("fail ", result.toString());
    }

    /**
     * Reports the tobacco offers choice, with the birthday as stored (yyyy/mm/dd, or null), as an
     * opt-in event of the current consumer.
     */
    public static KMRequest ReportOptinEvent_Tobacco(String birthDay, boolean opted) {
        return ReportOptinEvent("tobacco", birthDay, opted);
    }

    /**
     * Reports the alcohol offers choice, as ReportOptinEvent_Tobacco does for tobacco.
     */
    public static KMRequest ReportOptinEvent_Alcohol(String birthDay, boolean opted) {
        return ReportOptinEvent("alcohol", birthDay, opted);
    }

    private static KMRequest ReportOptinEvent(String channel, String birthDay, boolean opted) {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("opted", opted);
            eventData.put("birthday", birthDay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Koupon koupon = new Koupon(Koupon.context);
        // Built as Koupon.reportAppEvent builds it, which gives no request while no consumer
        // identity exists; this one then goes out under no consumer and ends in onFailure.
        String url = koupon.generate_signature(Koupon.appEventDomain + "/" + Koupon.consumerId + "/appevent/optin_" + channel);
        Log.i(TAG, "Opt-in event: " + channel + " " + opted);
        return new KMRequest(url, "POST", eventData);
    }

    private class OpenScreen implements View.OnClickListener {
        private Class screen;

        OpenScreen(Class screen) {
            this.screen = screen;
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, screen));
        }
    }
}
