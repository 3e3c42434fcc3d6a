package eu.dorvafen.blutagcontrol.sim;

import android.app.Activity;

import eu.dorvafen.blutagcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as a user does and goes on as a user would (agrees to the privacy
 * text, sees the splash, presents a simulated logger), printing each screen's visible text and
 * saving a PNG of each under target/screens. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity privacy = Screens.launch();
        show(privacy, "1-privacy");
        Screens.clickText(privacy, privacy.getString(R.string.i_agree));
        Activity splash = Screens.next(privacy);
        show(splash, "2-splash");

        SimLogger logger = SimLogger.recording(45, 52, 61, 74, 85, 92, 78, 66, 58, 50, 47, 44);
        logger.logistics = "{\"__productDescription\":\"Vaccine\",\"__shippingBill\":\"SB-1\"}";
        logger.render();
        Screens.tap(splash, logger);
        Activity list = Screens.next(splash);
        show(list, "3-recording-list");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        System.out.println(Screens.text(activity));
        System.out.println("(picture: " + Screens.png(activity, name) + ")");
    }
}
