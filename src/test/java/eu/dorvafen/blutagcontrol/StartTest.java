package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherLeadsThroughPrivacyAndSplashToTheRecordingList() {
        Activity privacy = Screens.launch();
        assertTrue(privacy instanceof PrivacyActivity);
        Screens.clickText(privacy, privacy.getString(R.string.i_agree));
        Activity splash = Screens.next(privacy);
        assertTrue(splash instanceof BluSplashActivity);
        assertTrue(Screens.text(splash).contains("version 1.5.16 (156)"));

        SimLogger logger = SimLogger.recording(40, 50, 60);
        Screens.tap(splash, logger);
        Activity list = Screens.next(splash);
        assertTrue(list instanceof RecordingListActivity);
        String text = Screens.text(list);
        assertTrue(text, text.contains("5.0°C") && text.contains(list.getString(R.string.operation_successfully_completed)));
    }
}
