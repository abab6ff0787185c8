/* Stand-in for Google Play services' OAuth scope (a host program on a phone; no registry serves this class). */
package com.google.android.gms.common.api;

public final class Scope {
}
