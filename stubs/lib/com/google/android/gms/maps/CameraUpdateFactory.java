// Stand-in for play-services-maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /**
     * Needs no setup here, unlike the library's factory, which throws until maps are initialised.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
