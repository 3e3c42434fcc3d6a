/*
 * Robolectric tests of the scan history screen, run against a SimRestServer and a simulated
 * logger. setUp reads the logger twice with auto-upload on. The first read is waited on until its
 * scan is stored and uploaded. Then the password preference is set wrong and a second read is
 * made, which ends in the invalid-credentials message, so the history holds two scans and only the
 * first is uploaded. Each test reaches the history through history(), which opens it from the
 * list's menu and waits until one row exists per stored scan.
 */
package eu.dorvafen.blutagcontrol;

import static eu.dorvafen.blutagcontrol.CloudTest.prefs;
import static eu.dorvafen.blutagcontrol.CloudTest.scans;
import static eu.dorvafen.blutagcontrol.CloudTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import eu.dorvafen.blutagcontrol.format.DateFormatter;
import eu.dorvafen.blutagcontrol.model.Scan;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;
import eu.dorvafen.blutagcontrol.sim.SimRestServer;

import io.objectbox.Box;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * A new server for each test instance: setUp starts it and hands its base URL over as the
     * server-address preference, and tearDown stops it.
     */
    private final SimRestServer server = new SimRestServer();
    private final SimLogger logger = new SimLogger();
    /**
     * The recording list activity that read the logger in setUp; history() opens its menu, and the
     * detail test comes back to it.
     */
    private Activity list;

    /** Two reads that upload on their own: the first one gets through, the second has a wrong password. */
    @Before
    public void setUp() throws IOException {
        server.start();
        prefs("setting_key_server_address", server.baseUrl(), "setting_key_auto_upload", "YES",
                "setting_key_auto_pdf_download", "NO", "setting_key_username", "demo", "setting_key_password", "demo1234");
        // Logistics JSON whose shipping bill SB-7 and product Vaccines the detail test later
        // expects to see on screen.
        logger.logistics = "{\"__shippingBill\":\"SB-7\",\"__productDescription\":\"Vaccines\"}";
        list = CloudTest.readLogger(logger);
        // Blocks until exactly one scan is stored and flagged uploaded, so the second read cannot
        // start before the first upload is done.
        waitFor(() -> scans().size() == 1 && scans().get(0).isUploaded());
        // With the wrong password the next upload is refused, so the second scan stays stored but
        // not uploaded.
        prefs("setting_key_password", "wrong");
        // New samples and a last sample time 600 later give the second read different data from
        // the first; render is called after the fields change and before the tap.
        logger.temperatures = new short[]{40, 50, 60, 90};
        logger.lastSampleTime += 600;
        logger.render();
        Screens.tap(list, logger);
        // Waits until the list shows the invalid username or password text, which proves the
        // second upload was tried and rejected.
        waitFor(() -> Screens.text(list).contains(list.getString(R.string.invalid_username_or_password)));
        Screens.pause(list);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks the history menu item on the list and takes the activity this starts. It then waits
     * until the adapter's item count equals the number of stored scans, so tests start from a
     * fully loaded list. The first test calls it a second time after the history screen has
     * finished.
     */
    private Activity history() {
        shadowOf(list).clickMenuItem(R.id.menuHistory);
        Activity history = Screens.next(list);
        RecyclerView rows = history.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == scans().size());
        return history;
    }

    /** A finger down and up on the row, as a tap on the screen gives them. */
    private static void tap(RecyclerView rows, int position) {
        // position indexes the attached child views, so the row must already be laid out.
        View row = rows.getChildAt(position);
        // Centre of the row in the RecyclerView's coordinates; for example, a row at y 100 that is
        // 60 high gives y 130.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and come 50 ms apart, well under the platform's
        // long-press timeout, so the row sees a tap.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the posted click handling so the activity it starts can be taken by the caller.
        Screens.idle();
    }

    @Test
    public void historyListsTheScansAndRemovesTheUploadedOnes() {
        Activity history = history();
        assertEquals(2, ((RecyclerView) history.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(history.findViewById(R.id.cancel).isEnabled());
        // Cancel asks whether to remove the history; the yes button must remove only the uploaded
        // scan, which leaves the failed one in the store and in the list.
        Screens.click(history, R.id.cancel);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.text(history).contains(history.getString(R.string.sure_remove_history)));
        dialog.yesButton.performClick();
        Screens.idle();
        List<Scan> left = scans();
        assertEquals(1, left.size());
        assertFalse(left.get(0).isUploaded());
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // OK finishes the history screen. Reopened with only the not-uploaded scan left, its
        // cancel button is disabled.
        Screens.clickText(history, history.getString(R.string.OK));
        assertTrue(history.isFinishing());
        assertFalse(history().findViewById(R.id.cancel).isEnabled());
    }

    @Test
    public void aRowShowsTheStoredScanAndItsGraph() {
        Activity history = history();
        // Taps the first row, which opens the detail screen of the stored scan scans().get(0).
        tap(history.findViewById(R.id.recycler_view), 0);
        Activity detail = Screens.next(history);
        Scan scan = scans().get(0);
        String text = Screens.text(detail);
        // The detail text must hold the logger serial, both logistics values from setUp, 6°C and
        // the start date as DateFormatter formats it.
        assertTrue(text, text.contains(scan.getLoggerSerialNo()) && text.contains("SB-7") && text.contains("Vaccines")
                && text.contains("6°C") && text.contains(DateFormatter.getInstance().formatDate(scan.getStarted())));
        Screens.clickText(detail, detail.getString(R.string.show_chart));
        Screens.pause(detail);
        Activity chart = Screens.next(detail);
        // The chart's data is read through reflection; its first data set must hold three entries,
        // and the third must be at 6.0.
        LineData data = ReflectionHelpers.getField(chart.findViewById(R.id.chart), "data");
        List<Entry> entries = ((LineDataSet) data.dataSets.get(0)).entries;
        assertEquals(3, entries.size());
        assertEquals(6.0f, entries.get(2).y, 0.01f);

        // back to the list: its details are those of the logger it read
        Screens.finish(chart);
        // Each screen is finished and the one below it resumed, in the order that back presses
        // would take.
        Screens.resume(detail);
        Screens.finish(detail);
        Screens.finish(history);
        Screens.resume(list);
        Screens.click(list, R.id.recordingDetailsButton);
        String details = Screens.text(Screens.next(list));
        // The details screen shows each logistics label followed by its value, each on a line of
        // its own.
        assertTrue(details, details.contains(list.getString(R.string.__productDescription) + "\nVaccines\n"));
    }

    @Test
    public void scansBeyondTheFirstPageAreListed() {
        // Fifty extra scans go straight into the ObjectBox store, with serials OLD0 to OLD49 and
        // scan times 0 to 49 seconds after the epoch.
        Box<Scan> box = BluApp.getApp().getBoxStore().boxFor(Scan.class);
        for (int k = 0; k < 50; k++) {
            Scan older = new Scan();
            older.setLoggerSerialNo("OLD" + k);
            older.setScanned(new Date(k * 1000L));
            box.put(older);
        }
        RecyclerView rows = history().findViewById(R.id.recycler_view);
        // All 52 rows must be laid out as children, so the list does not stop at a first page, and
        // the last row must show the serial of scans().get(1).
        assertEquals(52, rows.getChildCount());
        assertEquals(scans().get(1).getLoggerSerialNo(), ((TextView) rows.getChildAt(51).findViewById(R.id.idNumber)).getText().toString());
    }
}
