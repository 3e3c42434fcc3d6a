// Stand-in for play-services-maps' BitmapDescriptor: a default marker of a hue (degrees).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
