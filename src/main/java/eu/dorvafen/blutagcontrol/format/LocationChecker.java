/*
 * Checks whether the GPS provider is on and, if not, asks the Play services settings client
 * whether a high-accuracy location request can be met. The request is built once in the
 * constructor and reused for every check. Success is reported through Callback. When the settings
 * must change, a system dialog is started on the calling Activity with LOCATION_SETTING_REQ_CODE,
 * and its answer arrives in that Activity's onActivityResult, not in the callback. When GPS is
 * off, the context must be an Activity, because the listeners and the dialog are bound to it.
 */
package eu.dorvafen.blutagcontrol.format;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**Checks if location is enabled (e.g. by GPS)
 * Requests possible ways of setting the location to the user
 */
public class LocationChecker
{
    private Context context;
    private LocationManager locationManager;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;
    public interface Callback
    {
        public void onResult(boolean success);
    }

    public LocationChecker(Context context, boolean ignoreMinimumRequirements)
    {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        settingsClient = LocationServices.getSettingsClient(context);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval and fastest interval are both 10 seconds, given in milliseconds.
        locationRequest.setInterval(10 * 1000L);
        locationRequest.setFastestInterval(10 * 1000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // The settings dialog is forced to always show only when minimum requirements are not
        // ignored; with true, the request keeps its default behavior.
        if (!ignoreMinimumRequirements)
        {
            builder.setAlwaysShow(true);
        }
        settingsRequest = builder.build();
    }

    /**
     * Callers match this code in onActivityResult to pick up the outcome of the resolution dialog.
     */
    static public final int LOCATION_SETTING_REQ_CODE = 1001;

    public void checkLocationEnabled(Callback callback)
    {
        // With GPS already enabled, the settings query is skipped and the callback gets true at
        // once.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            settingsClient.checkLocationSettings(settingsRequest)
                    .addOnSuccessListener((Activity) context, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse)
                        {
                            // All location settings are satisfied.
                            if (callback != null)
                                callback.onResult(true);
                        }
                    })
                    .addOnFailureListener((Activity) context, new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            // The cast assumes the failure is an ApiException that carries a
                            // settings status code.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // The settings cannot be changed from a dialog, so the user is
                                // told with a toast and the callback is not called.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                    Log.e("ContentValues", errorMessage);
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG)
                                            .show();
                                    break;
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try
                                    {
                                        // Show the dialog by calling startResolutionForResult(), and check the
                                        // result in onActivityResult().
                                        ResolvableApiException resolvable = (ResolvableApiException) e;
                                        resolvable.startResolutionForResult((Activity) context, LOCATION_SETTING_REQ_CODE);
                                    }
                                    catch (IntentSender.SendIntentException sendException)
                                    {
                                        // If the dialog cannot be started, the failure is only
                                        // logged and the callback is not called.
                                        Log.i("ContentValues", "PendingIntent unable to execute request.");
                                    }
                                    break;
                            }
                        }
                    });
        }
        else if (callback != null)
            callback.onResult(true);
    }
}
