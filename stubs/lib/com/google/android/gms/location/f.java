// Stand-in for play-services-location's LocationSettingsResponse, under the name the code calls (f).
package com.google.android.gms.location;

public class f {
}
