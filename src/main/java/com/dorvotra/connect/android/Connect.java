/*
 * Lets the host app configure and start the connect flow. The Builder fills one Connect instance
 * field by field, and build returns that same instance, so setter calls made after build still
 * change it. launch passes the app name, both tokens and the user id under the same four keys,
 * either as arguments to a dialog fragment or as extras to ConnectUserActivity. The callback
 * interfaces declared here carry connection state, reports and food results to the host.
 */
package com.dorvotra.connect.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorvotra.connect.android.model.FoodAuto;
import com.dorvotra.connect.android.model.FoodItem;
import com.dorvotra.connect.android.model.FoodSearch;
import com.dorvotra.connect.android.model.Report;
import com.dorvotra.connect.android.model.SharedPrefHelper;
import com.dorvotra.connect.android.ui.activity.ConnectUserActivity;
import com.dorvotra.connect.android.ui.fragment.LaunchConnectDialogFragment;

import java.util.List;

/**
 * Entry point for the host app: built with the app's name, tokens and user id, it starts the
 * connect flow, with or without a confirmation dialog, for request code 1000.
 */
public class Connect {
    private final static String TAG = "CONNECT:CONNECT";

    // ConnectUserActivity reports to the delegate of the last built Connect.
    public static ConnectDelegate cdelegate;

    private FragmentActivity activity;
    private String appName;
    private String writeToken;
    private String readToken;
    private String guid;
    private boolean showDialog;

    public interface ConnectDelegate {
        void onConnected();
        void onComplete();
        void onDisconnect();
    }

    public interface ActivityCallback {
        void onSuccess(List<Report> reports);
        void onError();
    }

    public interface FoodCallback {
        void onSuccessAuto(List<FoodAuto> foods);
        void onSuccessSearch(FoodSearch search);
        void onSuccessItem(FoodItem item);
        void onError();
    }

    public interface ReportCallback {
        void onSuccess(Report report);
        void onError();
    }

    public static class Builder {
        /**
         * Created with the Builder, so every setter writes straight into the instance build will
         * return.
         */
        private Connect connect = new Connect();

        public Builder(FragmentActivity activity, ConnectDelegate delegate) {
            connect.activity = activity;
            // Stored statically when the Builder is constructed, not in build, so a Builder that
            // is never built still replaces the delegate.
            cdelegate = delegate;
        }

        public Builder setAppName(String appName) {
            connect.appName = appName;
            return this;
        }

        public Builder setWriteToken(String writeToken) {
            connect.writeToken = writeToken;
            return this;
        }

        public Builder setReadToken(String readToken) {
            connect.readToken = readToken;
            return this;
        }

        public Builder setUserId(String guid) {
            connect.guid = guid;
            return this;
        }

        /**
         * Chooses which branch launch takes; it is false unless set.
         */
        public Builder setShowDialog(boolean showDialog) {
            connect.showDialog = showDialog;
            return this;
        }

        public Connect build() {
            return connect;
        }
    }

    public boolean isUserConnected() {
        // Reads the "connected" flag through SharedPrefHelper with the host activity as the
        // context.
        return SharedPrefHelper.getBoolean(activity, "connected");
    }

    public void launch() {
        // Both branches pass the same four values under the same keys, so the dialog and the
        // activity can read them alike.
        if (showDialog) {
            Bundle args = new Bundle();
            args.putString("app_name", appName);
            args.putString("write_token", writeToken);
            args.putString("user_id", guid);
            args.putString("read_token", readToken);
            LaunchConnectDialogFragment dialog = new LaunchConnectDialogFragment();
            dialog.setArguments(args);
            // Shown in the host activity's support fragment manager under TAG.
            dialog.show(activity.getSupportFragmentManager(), TAG);
        } else {
            Intent intent = new Intent(activity, ConnectUserActivity.class);
            intent.putExtra("app_name", appName);
            intent.putExtra("write_token", writeToken);
            intent.putExtra("user_id", guid);
            intent.putExtra("read_token", readToken);
            // Started for a result with request code 1000, so the host's onActivityResult sees the
            // outcome under that code.
            activity.startActivityForResult(intent, 1000);
        }
    }
}
