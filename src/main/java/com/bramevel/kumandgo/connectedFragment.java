/*
 * On creation it shows the layout and asks GetIntervalTask for the daily report, which comes back
 * through onSuccess or onError to fill the report text. The disconnect button starts
 * DisconnectTask with this activity as its callback. On success the stored "connected" flag is
 * cleared, the connect delegate is told if one is set, and the screen closes. A failure only shows
 * a toast and leaves the screen open.
 */
package com.bramevel.kumandgo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvotra.connect.android.Connect;
import com.dorvotra.connect.android.model.Report;
import com.dorvotra.connect.android.model.SharedPrefHelper;
import com.dorvotra.connect.android.request.DisconnectTask;
import com.dorvotra.connect.android.request.GetIntervalTask;

/**
 * Opened by couponListView when the activity tracker is already connected: it says so, shows
 * today's activity report and lets the user disconnect the tracker.
 */
public class connectedFragment extends AppCompatActivity implements Connect.ReportCallback,
        DisconnectTask.DisconnectCallback {

    private static final String TAG = "connectedFragment";

    private TextView txtReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connected);

        setTitle("Activity Tracker");

        txtReport = (TextView) findViewById(R.id.txtReport);
        findViewById(R.id.btnDisconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisconnectTask.disconnect(connectedFragment.this, connectedFragment.this);
            }
        });

        // Started after txtReport is looked up, since both report callbacks write to it.
        GetIntervalTask.getDaily(this, this);
    }

    @Override
    public void onSuccess(Report report) {
        // A null report, or one without activity data, shows the same no-report text as onError.
        if (report != null && report.activity != null) {
            txtReport.setText(getString(R.string.connected_report, report.activity.steps,
                    report.activity.calories));
        } else {
            txtReport.setText(R.string.connected_no_report);
        }
    }

    @Override
    public void onError() {
        txtReport.setText(R.string.connected_no_report);
    }

    @Override
    public void onDisconnectSuccess() {
        Log.i(TAG, "Disconnected");
        // Cleared before the delegate is told, so the stored flag already reads false when
        // onDisconnect runs.
        SharedPrefHelper.saveBoolean(getApplicationContext(), "connected", false);
        // The delegate may be unset; it is called only when present.
        if (Connect.cdelegate != null) {
            Connect.cdelegate.onDisconnect();
        }
        Toast.makeText(this, R.string.connected_disconnected, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDisconnectFailed() {
        Toast.makeText(this, R.string.connected_disconnect_failed, Toast.LENGTH_LONG).show();
    }
}
