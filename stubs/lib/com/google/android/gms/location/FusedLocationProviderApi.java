// Stand-in for play-services-location's FusedLocationProviderApi: hands on to Android's
// LocationManager (Robolectric's ShadowLocationManager under a run).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        // The first provider with a fix wins, not the newest fix.
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) return location;
        }
        return null;
    }

    /**
     * A listener that is already registered gets the new request in place of its old one.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = manager(client);
        android.location.LocationListener old = listeners.remove(listener);
        if (old != null) manager.removeUpdates(old);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, forward);
        // Only the interval is used, over GPS, on the main looper, whereas the fused provider also
        // weighs priority and answers on the caller's looper.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, forward, Looper.getMainLooper());
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
