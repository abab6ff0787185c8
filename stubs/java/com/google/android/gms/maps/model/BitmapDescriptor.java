/* Stand-in for Google Maps' marker image (a renderer in Play services): the default pin's hue. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
