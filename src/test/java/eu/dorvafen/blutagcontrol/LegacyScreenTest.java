/*
 * Robolectric tests of MainActivity, the read-tag and write-tag screen, driven through Screens
 * with simulated loggers. One test writes the app record to a blank tag and reads a legacy-format
 * logger's payload. It then checks that a read and a write to a tag that leaves the field show the
 * failure message without printing the earlier payload again. Another test first reads a logger on
 * the recording list so that the chart has a recording to draw, and the last test checks that the
 * no-NFC notice closes the screen.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.PopupMenu;

import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LegacyScreenTest {
    private static Activity open() {
        // Starts MainActivity with an explicit intent and no extras, as each test here needs.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void readTagShowsThePayloadAndWriteTagWritesTheAppRecord() {
        Screens.nfcPhone();
        Activity main = open();
        // A PopupMenu supplies a Menu object, so the options menu can be built and the settings
        // item selected directly; both calls must return true.
        Menu menu = new PopupMenu(main, null).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu) && main.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        SimLogger logger = new SimLogger();
        logger.legacy = true;
        // These legacy payload values must come back in the read's text, for example referenceTemp
        // 2 as "referenceTemp: 2".
        logger.referenceTemp = 2;
        logger.temperatures = new short[]{25, 31, 18};
        logger.render();
        // a write before any read writes the app record, and says so
        Screens.clickText(main, main.getString(R.string.write_tag));
        SimLogger blank = new SimLogger();
        Screens.tap(main, blank);
        assertTrue(Screens.text(main).contains(main.getString(R.string.operation_successfully_completed)));
        // Two commands are sent to the blank simulated tag; the first 43 bytes of the second
        // answer must equal NfcTagSession.appAid14.
        blank.transceive(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x00, 0x01});
        byte[] aar = blank.transceive(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 43});
        assertArrayEquals(NfcTagSession.appAid14, Arrays.copyOf(aar, 43));
        // The failure text that the checks below expect after a tag leaves the field.
        String failed = main.getString(R.string.operation_not_completed_try_again);
        Screens.later(6000);
        Screens.clickText(main, main.getString(R.string.read_tag));
        Screens.tap(main, logger);
        String text = Screens.text(main);
        assertTrue(text, text.contains("firmware: 28\nhardware: 8\n")
                && text.contains("measurementCycle: 600\n") && text.contains("referenceTemp: 2\nminTemp: 20\nmaxTemp: 80\n"));

        // a tag that leaves the field: the failure, not the payload read before
        logger.lostAfter = 3;
        Screens.clickText(main, main.getString(R.string.read_tag));
        Screens.tap(main, logger);
        text = Screens.text(main);
        // indexOf equal to lastIndexOf means "firmware: 28" appears only once, so the failed read
        // did not print the earlier payload again.
        assertTrue(text, text.contains(failed) && text.indexOf("firmware: 28") == text.lastIndexOf("firmware: 28"));
        // The action bar must still be showing after the failed read.
        assertTrue(main.getActionBar().isShowing());

        // a write to a tag that leaves the field: the failure, not the payload read before
        Screens.later(6000);
        Screens.clickText(main, main.getString(R.string.write_tag));
        Screens.tap(main, logger);
        text = Screens.text(main);
        assertTrue(text, text.contains(failed) && text.indexOf("firmware: 28") == text.lastIndexOf("firmware: 28"));
    }

    /**
     * ChartActivity charts the recording the app read last (it ignores the Payload extra), so the
     * app reads a logger on the recording list first, as in a process where the list ran before.
     */
    @Test
    public void drawChartOpensTheChart() {
        Activity list = Screens.open(RecordingListActivity.class);
        SimLogger logger = SimLogger.recording(50, 60);
        // This read on the recording list stores the recording that ChartActivity will draw later.
        Screens.tap(list, logger);
        Activity main = open();
        Screens.clickText(main, main.getString(R.string.read_tag));
        // The same logger is rendered again in legacy form before the main screen reads it.
        logger.legacy = true;
        logger.render();
        Screens.tap(main, logger);
        Screens.clickText(main, main.getString(R.string.draw_chart));
        assertTrue(Screens.next(main) instanceof ChartActivity);
    }

    @Test
    public void withoutNfcTheScreenSaysSo() {
        Screens.nfcPhone();
        // With no NFC hardware the screen shows the not-supported notice, and its positive button
        // finishes the activity.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity main = open();
        assertTrue(Screens.text(main).contains(main.getString(R.string.nfc_nosupported_info)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(main.isFinishing());
    }
}
