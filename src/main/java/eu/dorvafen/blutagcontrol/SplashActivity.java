/*
 * Startup screen that shows the version, runs the NFC and SDK checks and, when the automatic GPS
 * setting allows it, leads the user through enabling location and granting location permission.
 * The chain runs from checkLocationSettings through LocationChecker to startLocationChecks, and
 * resumes from onActivityResult when the system settings dialog was needed. Permission results go
 * to both PermissionRequest objects held in fields, and tags scanned while the screen is in front
 * are forwarded to RecordingListActivity.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.nfc.NfcDispatcher;
import eu.dorvafen.blutagcontrol.format.LocationChecker;

/**
 * Spash screen
 */
public class SplashActivity extends AppCompatActivity
{
    /**
     * Null until startLocationChecks runs, which is why onRequestPermissionsResult checks them.
     */
    private PermissionRequest firstCheck, secondCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blu_splash);
        TextView versionView = findViewById(R.id.version);
        versionView.setText("version " + "1.5.16" + " (" + 156 + ")");
        RecordingListActivity.readSdkVersion(this);
        RecordingListActivity.checkNfcAvailable(this);
        checkLocationSettings();

        // Logs the display density factor at error level.
        Log.e("density", Float.toString(getResources().getDisplayMetrics().density));
    }

    private void startLocationChecks()
    {
        firstCheck = new PermissionRequest() {
            @Override
            protected void onGranted()
            {
                ((BlutagApplication) getApplication()).refreshLocation();
            }
        };
        firstCheck.configureGpsPermission(this);

        secondCheck = new PermissionRequest() {
            @Override
            protected void onGranted()
            {
                ((BlutagApplication) getApplication()).refreshLocation();
            }
        };
        // Both requests are configured for GPS permission and handed to the application, and each
        // one refreshes the location once it is granted.
        secondCheck.configureGpsPermission(this);

        ((BlutagApplication) getApplication()).startLocationUpdates(firstCheck, secondCheck);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        NfcDispatcher.disableNfcForeground(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Foreground NFC dispatch is on only between onResume and onPause, so tags scanned while
        // this screen is visible arrive in onNewIntent.
        NfcDispatcher.enableNfcForeground(this);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // For any tag in foreground, signal to Recording List to process it.
       intent.setClass(this, RecordingListActivity.class);
       // Redirecting the same intent keeps its action and tag extras and changes only the target
       // class.
       this.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (firstCheck != null) {
            firstCheck.handleResult(requestCode, permissions, grantResults);
        }
        if (secondCheck != null) {
            secondCheck.handleResult(requestCode, permissions, grantResults);
        }
    }

    protected void checkLocationSettings()
    {
        RecordingController recordingController = new RecordingController(this);
        if (recordingController.getAutoGpsSetting() == AppPreferences.PrefWidget.NO)
            return; // GPS not used, no check required

        // if activating GPS is enabled in the settings, initiate the check
        new LocationChecker(this, true).checkLocationEnabled(new LocationChecker.Callback()
        {
            @Override
            public void onResult(boolean success)
            {
                // This runs only on success, when GPS is already on or the settings check passes.
                // A failure that needs a dialog continues in onActivityResult instead.
                startLocationChecks();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case LocationChecker.LOCATION_SETTING_REQ_CODE:
                // This is the result of the settings dialog that LocationChecker starts with the
                // same request code. Any other request code is ignored here.
                if (resultCode == Activity.RESULT_OK)
                { // get current location
                    startLocationChecks();
                }
                else
                {
                    String appName = getString(R.string.app_name);
                    MessageBar.showMessage(this, getString(R.string.gpsPermissionDenied, appName), false);
                }
                break;
        }
    }
}
