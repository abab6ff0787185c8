/* Stand-in for Google Maps' marker image (a renderer in Play services; it draws none). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
