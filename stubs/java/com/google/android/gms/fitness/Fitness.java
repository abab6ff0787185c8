/* Stand-in for Google Fit's entry points (part of Google Play services; no registry serves this class). */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Fitness {
    public static final Api HISTORY_API = new Api();
    public static final Scope SCOPE_ACTIVITY_READ = new Scope();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
