/*
 * Covers the screens reached from a recording's details: the detail rows, the full memory download
 * with its progress and retry, the chart, the route map, the CSV share and the messages shown when
 * data is missing. Each test renders a SimLogger and goes through details, which reads it along
 * the start path from the privacy screen to the list. Later taps on the same logger feed the
 * detail activity's NFC actions. TdlLogger.getInstance holds the measurements that each download
 * fills.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blutagcontrol.nfc.BluLineChart;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingDetailTest {
    /** Two positions, and an entry between them that is none. */
    private static final String POSITIONS = "\"$$pos\":[{\"lat\":50.0,\"lon\":19.9,\"d\":1700000000},7,"
            + "{\"lat\":52.2,\"lon\":21.0,\"d\":1700003600}]";

    /** A logger 3 samples into a recording, with product, shipping bill and sender in its logistics. */
    private static SimLogger logger(String more) {
        // Three samples, which the chart test expects as 4.0, 5.0 and 9.5 °C.
        SimLogger logger = SimLogger.recording(40, 50, 95);
        // The more argument is added inside the JSON object, so callers pass either "" or text
        // that starts with a comma.
        logger.logistics = "{\"__productDescription\":\"Vaccines\",\"__shippingBill\":\"SB-7\","
                + "\"__senderEmail\":\"qa@example.eu\"" + more + "}";
        logger.render();
        return logger;
    }

    /** Reads the logger as StartTest does, then opens the details from the recording list. */
    private static RecordingDetailActivity details(SimLogger logger) {
        // The privacy screen must be agreed to before the splash screen takes the tag and moves on
        // to the list.
        Activity privacy = Screens.launch();
        Screens.clickText(privacy, privacy.getString(R.string.i_agree));
        Activity splash = Screens.next(privacy);
        Screens.tap(splash, logger);
        Activity list = Screens.next(splash);
        Screens.click(list, R.id.recordingDetailsButton);
        return Screens.next(list);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void detailsShowLogisticsParametersBreachAndPinRows() {
        SimLogger logger = logger("");
        // With this value, the rows expected below show the read pin as used and the finish pin as
        // not used.
        logger.pinsInfo = 2;
        logger.render();
        RecordingDetailActivity detail = details(logger);
        // The details are shown through a fragment in the container, not laid out by the activity
        // itself.
        assertTrue(detail.getFragmentManager().findFragmentById(R.id.recording_detail_container) instanceof RecordingDetailFragment);
        String text = Screens.text(detail);
        assertTrue(text, text.contains(detail.getString(R.string.__productDescription) + "\nVaccines\n"));
        assertTrue(text, text.contains(detail.getString(R.string.maxTemp) + "\n8°C\n"));
        assertTrue(text, text.contains(detail.getString(R.string.measurementCycle) + "\n10min\n"));
        assertTrue(text, text.contains(detail.getString(R.string.cumulativeBreachDurationTime) + "\n"));
        assertTrue(text, text.contains(detail.getString(R.string.readTempPinUsed) + "\nYes\n"
                + detail.getString(R.string.finishRecordingPinUsed) + "\nNo\n"));
    }

    /** Samples 0..5999, more than the 5184 that the pages keep; the EEPROM holds them all. */
    private static SimLogger longRecording() {
        SimLogger logger = logger("");
        // Values run in a repeating ramp, k % 200 - 50, from -50 to 149, so any missing or
        // misplaced block changes the arrays compared below.
        logger.temperatures = new short[6000];
        for (int k = 0; k < logger.temperatures.length; k++) logger.temperatures[k] = (short) (k % 200 - 50);
        // Moves the start back by 5999 cycles of 600 s, so that 6000 samples end exactly at the
        // last sample time.
        logger.start = logger.lastSampleTime - 5999 * 600;
        logger.render();
        return logger;
    }

    @Test
    public void readTempsDownloadsTheWholeMemoryWithProgress() {
        SimLogger logger = longRecording();
        RecordingDetailActivity detail = details(logger);
        // The first read keeps only the 5184 samples the pages hold, so the full 6000 can only
        // come from the EEPROM download.
        assertEquals(5184, TdlLogger.getInstance().getMeasurements().get(0).getTemperatures().length);
        // the chart first: a tag presented then starts nothing, and keeps no later download back
        Screens.clickText(detail, detail.getString(R.string.show_chart));
        // A tap while the chart is shown must start nothing and must not block the download that
        // comes after.
        Screens.tap(detail, logger);
        Screens.clickText(detail, detail.getString(R.string.read_temps));
        Screens.tap(detail, logger);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog's progress must reach its maximum, which means every step of the download
        // ran.
        assertEquals(29, progress.getMax());
        assertEquals(29, progress.getProgress());
        assertArrayEquals(logger.temperatures, TdlLogger.getInstance().getMeasurements().get(0).getTemperatures());
        assertTrue(Screens.text(detail).contains(detail.getString(R.string.operation_successfully_completed)));
    }

    @Test
    public void aLostTagOffersARetryThatResumesTheDownload() {
        // a logger with a probe: its values come down beside the temperatures
        SimLogger logger = longRecording();
        // Data representation 2 adds a probe, so the download must also return the external
        // values.
        logger.dataRepresentation = 2;
        logger.externals = new short[6000];
        // -k % 150 runs from 0 down to -149 and repeats, so these values differ from the
        // temperatures.
        for (int k = 0; k < 6000; k++) logger.externals[k] = (short) (-k % 150);
        logger.render();
        RecordingDetailActivity detail = details(logger);
        // Calling the menu handler directly arms the download, and the next tap then performs it.
        assertTrue(detail.onOptionsItemSelected(menu(detail).findItem(R.id.menu_download_temp_from_eeprom)));
        // The simulated tag stops answering partway through, and the screen must report the
        // partial 15 percent.
        logger.lostAfter = 16;

        Screens.tap(detail, logger);
        String text = Screens.text(detail);
        assertTrue(text, text.contains(detail.getString(R.string.operation_not_completed)));
        assertTrue(text, text.contains(detail.getString(R.string.operation_completed_percent, 15)));

        logger.lostAfter = -1;
        // Clearing lostAfter before the retry lets the resumed download reach the end. Both arrays
        // are then complete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Screens.tap(detail, logger);
        assertArrayEquals(logger.temperatures, TdlLogger.getInstance().getMeasurements().get(0).getTemperatures());
        assertArrayEquals(logger.externals, TdlLogger.getInstance().getMeasurements().get(0).getExternalTemperatures());
    }

    private static BluLineChart chart(SimLogger logger) {
        RecordingDetailActivity detail = details(logger);
        Screens.clickText(detail, detail.getString(R.string.show_chart));
        ChartActivity chart = Screens.next(detail);
        return chart.findViewById(R.id.chart);
    }

    @Test
    public void chartShowsTemperaturesLimitsAndTheProbe() {
        SimLogger logger = logger("");
        logger.dataRepresentation = 2;
        logger.externals = new short[]{-180, -175, -170};
        logger.render();
        BluLineChart chart = chart(logger);
        // Temperature comes first, and for representation 2 the probe comes second.
        List<ILineDataSet> sets = chart.getData().dataSets;
        assertEquals(2, sets.size());
        assertEquals(9.5f, ((LineDataSet) sets.get(0)).entries.get(2).y, 0.001f);
        assertEquals(-17.0f, ((LineDataSet) sets.get(1)).entries.get(2).y, 0.001f);
        List<LimitLine> limits = chart.getAxisLeft().limitLines;
        // The upper limit line comes first, then the lower one.
        assertEquals(8.0f, limits.get(0).limit, 0.001f);
        assertEquals(2.0f, limits.get(1).limit, 0.001f);
        // The probe shares the left axis, so the right axis stays off.
        assertFalse(chart.getAxisRight().enabled);
    }

    @Test
    public void inFahrenheitTheAxisReachesALimitBeyondTheData() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_key_temp_unit", "F").commit();
        // samples 39.2 to 51.1 °F, limits 35.6 and 46.4 °F: only the lower one lies beyond them
        YAxis axis = chart(logger("")).getAxisLeft();
        // The lower limit, 2 °C, is 35.6 °F and lies below the lowest sample, 39.2 °F, so the axis
        // minimum is stretched to show it.
        assertEquals(35.6f, axis.minimum, 0.01f);
        // The upper limit, 46.4 °F, lies inside the data range, so no maximum is forced.
        assertNull(axis.maximum);
    }

    @Test
    public void chartPutsHumidityOnTheRightAxis() {
        SimLogger logger = logger("");
        logger.dataRepresentation = 1;
        logger.humidities = new short[]{400, 450, 500};
        logger.render();
        BluLineChart chart = chart(logger);
        List<ILineDataSet> sets = chart.getData().dataSets;
        assertEquals(2, sets.size());
        LineDataSet humidity = (LineDataSet) sets.get(1);
        // Humidity is in tenths of a percent, so 450 plots as 45.0 on its own right axis, labelled
        // with a percent sign.
        assertEquals(YAxis.AxisDependency.RIGHT, humidity.dependency);
        assertEquals(45.0f, humidity.entries.get(1).y, 0.001f);
        assertEquals("45.0 %", chart.getAxisRight().label(45f));
    }

    @Test
    public void routeShowsMarkersAndABluePolyline() {
        RecordingDetailActivity detail = details(logger("," + POSITIONS));
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_show_route));
        RouteActivity route = Screens.next(detail);
        // The callback stores the map in an array slot, because an anonymous class can only write
        // through a final reference.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) route.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The bare 7 between the positions is skipped, so two markers remain. The second marker is
        // the second position.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(21.0, map[0].getMarkers().get(1).getPosition().longitude, 1e-9);
        // Each marker title is its d time in seconds, turned into milliseconds and formatted in
        // the default time zone.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(1700003600000L)),
                map[0].getMarkers().get(1).getTitle());
        PolylineOptions line = map[0].getPolylines().get(0);
        assertEquals(2, line.getPoints().size());
        // The route line joins just the two valid positions and uses the app's Blu colour.
        assertEquals(route.getResources().getColor(R.color.Blu), line.getColor());
    }

    @Test
    public void shareOffersTheCsvThroughTheFileProvider() throws Exception {
        // the logistics that the Basic start profile gives: no sender e-mail
        SimLogger logger = SimLogger.recording(40, 50, 95);
        logger.logistics = "{\"__productDescription\":\"Vaccines\",\"__shippingBill\":\"SB-7\"}";
        logger.render();
        RecordingDetailActivity detail = details(logger);
        Screens.clickText(detail, detail.getString(R.string.share_temperatures));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The CSV is offered through a chooser, not sent to one app.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // the app the user picks gets the report to read, through the chooser
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, chooser.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The chooser itself carries the read grant and the clip data, so the picked app can open
        // the Uri. A write grant must not be given.
        assertNotNull(chooser.getClipData());
        // With no sender e-mail in the logistics, the recipient array holds a single empty string.
        assertArrayEquals(new String[]{""}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(detail.getString(R.string.full_temperature_report) + ", 12345678, Recording no. 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("eu.dorvafen.blutagcontrol.ProfileManagerActivity", csv.getAuthority());
        // The Uri path is relative to the files directory, so it leads to the written report.
        File file = new File(detail.getFilesDir(), csv.getPath());
        try (Cursor row = detail.getContentResolver().query(csv, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The provider's size column must equal the file's length.
            assertEquals(file.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith(detail.getString(R.string.full_temperature_report) + "\n"));
        // The file starts with the report title, then rows separated by semicolons, including an
        // ID row.
        assertTrue(text, text.contains("TDL2;ID;12345678\n"));
        String[] lines = text.trim().split("\n");
        // The last line ends with the last sample, 9.5, and the third line from the end ends with
        // 4.
        assertTrue(text, lines[lines.length - 1].endsWith(";9.5"));
        assertTrue(text, lines[lines.length - 3].endsWith(";4"));
    }

    @Test
    public void aRecordingWithoutLogisticsIsSharedToo() {
        SimLogger logger = SimLogger.recording(40, 50, 95);
        // An empty logistics object must still lead to a chooser, with no field required.
        logger.logistics = "{}";
        logger.render();
        RecordingDetailActivity detail = details(logger);
        Screens.clickText(detail, detail.getString(R.string.share_temperatures));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutDataTheScreensSayWhatIsMissing() {
        SimLogger logger = logger("");
        logger.firmware = 29;
        logger.temperatures = new short[0];
        logger.render();
        RecordingDetailActivity detail = details(logger);
        // With firmware 29 and no samples, the EEPROM download item is left out, but the route
        // item stays.
        assertNull(menu(detail).findItem(R.id.menu_download_temp_from_eeprom));
        assertNotNull(menu(detail).findItem(R.id.menu_show_route));

        String none = detail.getString(R.string.no_temperatures);
        Screens.clickText(detail, detail.getString(R.string.show_chart));
        assertTrue(Screens.text(detail).contains(none));
        Screens.clickText(detail, detail.getString(R.string.share_temperatures));
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_show_route));
        // Lets delayed work from the three actions run before their started intents are collected.
        Screens.later(1000);
        StringBuilder started = new StringBuilder();
        // Takes every started intent, so the regex below checks all of them rather than just the
        // first.
        for (Intent next; (next = shadowOf(detail).getNextStartedActivity()) != null; ) started.append(next);
        // None of the three actions may open the chart, the route or a chooser. Each one only
        // shows its missing-data message.
        assertFalse(started.toString(), started.toString().matches("(?s).*(ChartActivity|RouteActivity|CHOOSER).*"));
        assertTrue(Screens.text(detail).contains(detail.getString(R.string.no_geo_data)));
    }
}
