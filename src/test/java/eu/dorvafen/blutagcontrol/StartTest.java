package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import eu.dorvafen.blutagcontrol.sim.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsPrivacyThenSplash() {
        Activity privacy = Screens.launch();
        assertTrue(privacy instanceof PrivacyActivity);
        System.out.println(Screens.text(privacy));
        Screens.clickText(privacy, privacy.getString(R.string.i_agree));
        Activity splash = Screens.next(privacy);
        assertTrue(splash instanceof BluSplashActivity);
        assertTrue(Screens.text(splash).contains("version 1.5.16 (156)"));
    }
}
