/* Stand-in for Google Play services' result callback (a host program on a phone; no registry serves this class). */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
