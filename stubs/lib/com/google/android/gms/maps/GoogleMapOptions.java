// Stand-in for play-services-maps' GoogleMapOptions. The plain map has one type and no UI
// controls or gestures, so the toggles the code sets (c, d, g, h) change nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {

    CameraPosition camera;

    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions c(boolean enabled) {
        return this;
    }

    public GoogleMapOptions d(boolean enabled) {
        return this;
    }

    public GoogleMapOptions g(boolean enabled) {
        return this;
    }

    public GoogleMapOptions h(boolean enabled) {
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
