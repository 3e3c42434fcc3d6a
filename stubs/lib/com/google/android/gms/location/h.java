// Stand-in for play-services-location's SettingsClient, under the name the code calls (h;
// a = checkLocationSettings): succeeds when LocationManager's GPS provider is on, else fails with
// a ResolvableApiException that opens the location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.c.Task;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;

public class h {

    private final Context context;

    h(Context context) {
        this.context = context;
    }

    public Task<f> a(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return new Task<f>(new f(), null);
        }
        return new Task<f>(null, new ResolvableApiException(CommonStatusCodes.RESOLUTION_REQUIRED));
    }
}
