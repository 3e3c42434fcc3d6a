// Stand-in for play-services-location's LocationSettingsResponse.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
