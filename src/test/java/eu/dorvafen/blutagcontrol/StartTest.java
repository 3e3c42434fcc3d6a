/*
 * Follows the app's launch path from the privacy screen through the splash to the recording list,
 * and checks the splash logo's tap switch. Both tests run on a phone with NFC switched on and
 * fresh app singletons.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherLeadsThroughPrivacyAndSplashToTheRecordingList() {
        // The activity resolved from the manifest's MAIN/LAUNCHER intent is the privacy screen;
        // agreeing leads on to the splash.
        Activity privacy = Screens.launch();
        assertTrue(privacy instanceof PrivacyActivity);
        Screens.clickText(privacy, privacy.getString(R.string.i_agree));
        Activity splash = Screens.next(privacy);
        assertTrue(splash instanceof BluSplashActivity);
        assertTrue(Screens.text(splash).contains("version 1.5.16 (156)"));

        SimLogger logger = SimLogger.recording(40, 50, 60);
        // Presenting a logger on the splash reads it and opens the list, where 5.0°C and the
        // success message show.
        Screens.tap(splash, logger);
        Activity list = Screens.next(splash);
        assertTrue(list instanceof RecordingListActivity);
        String text = Screens.text(list);
        assertTrue(text, text.contains("5.0°C") && text.contains(list.getString(R.string.operation_successfully_completed)));
    }

    @Test
    public void fiveTapsOnTheSplashLogoSwitchTheLogo() {
        // The splash is started directly after resetting the singletons, without passing the
        // privacy screen.
        Screens.nfcPhone();
        Activity splash = Screens.start(new Intent(RuntimeEnvironment.getApplication(), BluSplashActivity.class));
        View logo = splash.findViewById(R.id.imageView);
        for (int i = 0; i < 5; i++) {
            // Five down events alone are enough to store the logo setting as true.
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("setting_key_utz_logo", false));
    }
}
