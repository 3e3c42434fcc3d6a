/*
 * Robolectric tests of how the splash screen and the screens after it get the device location.
 * They cover GPS on or off and the fine-location permission granted or denied. They also follow
 * the fix into TdlLogger, the GPS status menu, a read's logistics and a newly started recording.
 * splash starts BluSplashActivity on an NFC phone with GPS set on or off, and allowLocation
 * answers the last permission request with a grant. Fixes are built with fix and placed in the
 * shadow LocationManager.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blutagcontrol.format.LocationChecker;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS-provider Location with the given coordinates and a fix time in epoch milliseconds.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    /** The splash, started on an NFC phone whose GPS is switched on or off. */
    private static Activity splash(boolean gpsOn) {
        Screens.nfcPhone();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        return Screens.start(new Intent(app(), BluSplashActivity.class));
    }

    /** The user allows the location permission the activity asked for last. */
    private static void allowLocation(Activity activity) {
        // Checks that fine location was the first permission asked for. The grant is recorded in
        // the shadow app before the callback runs, so the activity sees a granted state that
        // matches the result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle();
    }

    @Test
    public void aDenialOnceAsksAgainLaterAndADenialForGoodPointsToTheSettings() {
        Activity splash = splash(true);
        // The same request is answered with a denial twice. The rationale flag picks the message:
        // true gives gpsPermissionDenied and false gives the permanently denied text, both
        // formatted with the app name.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        String appName = splash.getString(R.string.app_name);
        for (boolean rationale : new boolean[]{true, false}) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, rationale);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            Screens.idle();
            int message = rationale ? R.string.gpsPermissionDenied : R.string.gpsPermissionPermanentlyDenied;
            assertTrue(Screens.text(splash), Screens.text(splash).contains(splash.getString(message, appName)));
            Screens.later(6000);
        }
    }

    @Test
    public void deviceLocationReachesGpsStatusReadsAndNewRecordings() throws Exception {
        // A last known fix one minute old; granting the permission must copy its time into
        // TdlLogger.
        long lastKnown = System.currentTimeMillis() - 60000;
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.1, 21.0, lastKnown));
        Activity splash = splash(true);
        allowLocation(splash);
        assertEquals(lastKnown, TdlLogger.getInstance().getLocation().getTime());
        long later = lastKnown + 30000;
        // A newer fix 30 s later at 52.2, 21.1; the status and the logistics below must show this
        // one, not the last known one.
        shadowOf(locationManager()).simulateLocation(fix(52.2, 21.1, later));
        Screens.idle();

        SimLogger logger = SimLogger.recording(40, 50, 60);
        Screens.tap(splash, logger);
        Activity list = Screens.next(splash);
        shadowOf(list).clickMenuItem(R.id.gps_status);
        Screens.idle();
        // Expected text is the label followed by the fix time in yyyy-MM-dd HH:mm:ss z, trimmed so
        // whitespace at either end does not matter.
        String status = list.getString(R.string.GpsLocationUpdatedOn)
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(later));
        assertTrue(Screens.text(list), Screens.text(list).contains(status.trim()));

        // the read of the started logger added the position to its logistics
        JsonObject position = TdlLogger.getInstance().getMeasurements().get(0).getLogistics()
                .optJsonArray("$$pos").getJsonObject(0);
        assertEquals(52.2, position.getDouble("lat"), 1e-9);
        assertEquals(21.1, position.getDouble("lon"), 1e-9);

        // a new recording (Shipping profile, over the open one as force start allows) carries it too
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("setting_force_start_recording", true).commit();
        Screens.click(list, R.id.startRecordingButton);
        Activity form = Screens.next(list);
        ((android.widget.Spinner) form.findViewById(R.id.profilesList)).setSelection(2);
        Screens.idle();
        Screens.clickText(form, form.getString(R.string.start_recording));
        Screens.tap(form, logger);
        assertTrue(Screens.text(form), form.isFinishing());
        // The written block is read past its first two bytes as gzip data holding UTF-8 JSON; its
        // $$pos must carry latitude 52.2.
        byte[] block = logger.logisticsBlock;
        String written = new String(new GZIPInputStream(new ByteArrayInputStream(block, 2, block.length - 2)).readAllBytes(), "UTF-8");
        assertTrue(written, new JsonObject(written).optJsonArray("$$pos").getJsonObject(0).getDouble("lat") == 52.2);
    }

    @Test
    public void gpsOffOpensTheLocationSettingsAndADeclineIsTold() {
        Activity splash = splash(false);
        // With GPS off, the splash opens the location source settings for a result with
        // LocationChecker's request code; a cancel there shows the denial text.
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(LocationChecker.LOCATION_SETTING_REQ_CODE, settings.requestCode);
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Screens.idle();
        assertTrue(Screens.text(splash).contains(splash.getString(R.string.gpsPermissionDenied, splash.getString(R.string.app_name))));

        // switched on in the settings: the permission is asked, and a grant takes the location
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A last known fix at 50.0, 19.9 is set before RESULT_OK arrives, so the grant that
        // follows takes this location.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(50.0, 19.9, 1000));
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Screens.idle();
        allowLocation(splash);
        assertEquals(50.0, TdlLogger.getInstance().getLocation().getLatitude(), 1e-9);
    }
}
