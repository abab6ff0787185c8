/*
 * Runs the user connection flow in a WebView and reports the outcome through Connect.cdelegate and
 * the activity result. onCreate saves the tokens, app name and user id from the launching intent,
 * then either loads a given finish URL or runs discovery, whose success builds the connect,
 * complete and mobile URLs. Page loads then steer the flow: the complete page ends it, the mobile
 * page starts a Google Fit connection, and the Fitbit authorize page moves to a Custom Tab. A
 * successful Fit connection fetches history, sends it with ConnectTask, starts FitService and
 * finishes as completed.
 */
package com.dorvotra.connect.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvotra.connect.android.Connect;
import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.logic.FitManager;
import com.dorvotra.connect.android.logic.FitService;
import com.dorvotra.connect.android.model.FitData;
import com.dorvotra.connect.android.model.SharedPrefHelper;
import com.dorvotra.connect.android.request.ConnectTask;
import com.dorvotra.connect.android.request.DiscoverTask;

import java.util.List;

import org.chromium.customtabs.CustomTabActivityHelper;

public class ConnectUserActivity extends ActionBarActivity implements DiscoverTask.DiscoverCallback,
        FitManager.ConnectionManager {
    private final static String TAG = "CONNECT:CONNECTACTIVITY";

    public static final String CONNECT_FINISH_URL = "ConnectFinishedUrl";

    private WebView webview;
    private String connectFinishUrl;
    private String fitUrl;
    private String completeUrl;
    /**
     * These three flags make each branch of onPageFinished act at most once, because the same URL
     * can finish loading more than once.
     */
    private boolean delivered = false;
    private boolean fitConnectStarted = false;
    private boolean fitbitNavigated = false;
    private FitManager fitManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fitManager = new FitManager(this, this);
        Intent intent = getIntent();
        final String writeToken = intent.getStringExtra("write_token");
        final String appName = intent.getStringExtra("app_name");
        final String readToken = intent.getStringExtra("read_token");
        final String guid = intent.getStringExtra("user_id");

        connectFinishUrl = intent.getStringExtra(CONNECT_FINISH_URL);

        SharedPrefHelper.saveString(getApplicationContext(), SharedPrefHelper.WRITE_TOKEN, writeToken);
        SharedPrefHelper.saveString(getApplicationContext(), SharedPrefHelper.APP_NAME, appName);
        SharedPrefHelper.saveString(getApplicationContext(), SharedPrefHelper.READ_TOKEN, readToken);
        SharedPrefHelper.saveString(getApplicationContext(), SharedPrefHelper.GUID, guid);

        getSupportActionBar().setTitle(appName);
        setContentView(R.layout.connect_user);
        webview = (WebView) findViewById(R.id.connect_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean parsed = false;
                // A navigation to a URL beginning with strapconnect- and the write token, compared
                // case-insensitively, ends the flow; returning true stops the WebView from loading
                // it.
                if (url.toLowerCase().startsWith("strapconnect-" + writeToken.toLowerCase())) {
                    parsed = true;
                    completedConnection(true);
                }
                return parsed;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // completeUrl and fitUrl stay null until onDiscoverSuccess runs, so on the
                // finish-URL path only the /complete? substring can end the flow here.
                if (url.equalsIgnoreCase(completeUrl) || url.contains("/complete?")) {
                    if (!delivered) {
                        delivered = true;
                        completedConnection(true);
                    }
                } else if (url.equalsIgnoreCase(fitUrl)) {
                    if (!fitConnectStarted) {
                        fitConnectStarted = true;
                        Log.d(TAG, "Handle google fit");
                        fitManager.connect();
                    }
                } else if (url.toLowerCase().contains(getApplicationContext().getString(R.string.fitbit_authorize).toLowerCase())) {
                    if (!fitbitNavigated) {
                        fitbitNavigated = true;
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        CustomTabActivityHelper.openCustomTab(
                                ConnectUserActivity.this, customTabsIntent, Uri.parse(url), null);
                        webview.loadUrl("file:///android_asset/blank.html");
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                Log.d(TAG, "onReceivedError whith description" + description);
                webview.loadUrl("file:///android_asset/blank.html");
                showAlertNoConnection();
            }
        });

        if (connectFinishUrl != null) {
            webview.loadUrl(connectFinishUrl);
        } else {
            DiscoverTask.discover(this, this);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller sees a
        // cancel.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Connection attempt complete");
        // Only request code 1 is handled: RESULT_OK retries fitManager.connect(), and any other
        // result only logs and leaves the activity open.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                fitManager.connect();
            } else {
                Log.d(TAG, "resultCode != RESULT_OK - " + String.valueOf(resultCode));
                Log.d(TAG, "maybe the key certificate is not registered on Developer Console");
            }
        }
    }

    @Override
    public void onDiscoverSuccess(String connectUrl, String disconnectUrl) {
        connectUrl += "?guid=" + SharedPrefHelper.getString(getApplicationContext(), SharedPrefHelper.GUID) +
                "&token=" + SharedPrefHelper.getString(getApplicationContext(), SharedPrefHelper.WRITE_TOKEN);
        completeUrl = connectUrl.replace("connect", "complete");
        fitUrl = connectUrl.replace("connect", "mobile");
        // The sdk parameter is added after the other two URLs are derived, so only the loaded
        // connect URL carries it.
        connectUrl += "&sdk=android";
        // The URLs carry the write token, so they are not logged
        Log.d(TAG, "Initializing user");
        webview.loadUrl(connectUrl);
    }

    @Override
    public void onDiscoverFailed() {
        Log.e(TAG, "Discovery failed");
        // After a discovery failure nothing is loaded into the WebView, and either choice in the
        // alert finishes the activity.
        showAlertNoConnection();
    }

    @Override
    public void onConnectionSuccessful() {
        Log.d(TAG, "Sending data request..");
        // Fetches Fit data from the date that getFirstOfJanuary2015 returns up to now, and sends
        // all of it in one connect request once it arrives.
        fitManager.fetchData(fitManager.getFirstOfJanuary2015(), fitManager.getNow(), new FitManager.FitDataCallback() {
            @Override
            public void onData(List<FitData> data) {
                Log.d(TAG, "Sending connect request...");
                ConnectTask.connect(data, FitManager.getPlatformId(getApplicationContext()), ConnectUserActivity.this, new ConnectTask.ConnectCallback() {
                    @Override
                    public void onConnectSuccess() {
                        Log.d(TAG, "Connect request successful");
                        // Both flags are stored before completedConnection runs, and
                        // completedConnection reads the connected flag to decide whether to call
                        // onConnected.
                        SharedPrefHelper.saveBoolean(getApplicationContext(), "connected", true);
                        SharedPrefHelper.saveBoolean(getApplicationContext(), SharedPrefHelper.GOOGLE_FIT, true);

                        Intent fitServ = new Intent(ConnectUserActivity.this, FitService.class);
                        startService(fitServ);

                        completedConnection(true);
                    }

                    @Override
                    public void onConnectFailure() {
                        Log.e(TAG, "Connect request failed");
                        // This finishes without setting a result, so the caller gets the default
                        // RESULT_CANCELED.
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onConnectionFailed() {
        Log.d(TAG, "ConnectionFailed");
        // A failed Fit connection ends the flow as cancelled, with an empty result intent.
        completedConnection(false);
    }

    /**
     * With true, onConnected fires only while the connected preference is still false, onComplete
     * fires every time, and the caller gets RESULT_OK with connected and completed extras. With
     * false, the caller gets RESULT_CANCELED. Both paths finish the activity.
     */
    private void completedConnection(boolean connectedOrCompleted) {
        Intent intent = new Intent();
        if (connectedOrCompleted) {
            if (!SharedPrefHelper.getBoolean(getApplicationContext(), "connected")) {
                SharedPrefHelper.saveBoolean(getApplicationContext(),"connected", true);
                Connect.cdelegate.onConnected();
            }
            Connect.cdelegate.onComplete();
            intent.putExtra("connected", true);
            intent.putExtra("completed", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Pressing OK and dismissing the dialog both close the activity, so this screen offers no
     * retry.
     */
    private void showAlertNoConnection() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Alert").setMessage(R.string.toast_noconnection)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectUserActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        ConnectUserActivity.this.finish();
                    }
                })
                .show();
    }
}
