/*
 * Callback told when a CustomTabsClient service connects or disconnects.
 */
package org.chromium.customtabs.shared;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
