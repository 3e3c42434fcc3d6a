// Stand-in for play-services-location's LocationServices (real-named members; the settings
// client is reached through location.e).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
