/*
 * Robolectric tests of linking scanned or typed codes to a logger. readList reads a simulated
 * logger on the recording list, and openCapture opens ContinuousCaptureActivity from that list.
 * scan feeds a generated barcode through the screen's own decoder, and returnTo hands the capture
 * result back to the list. The first test links a product code and a typed tracking number. It
 * rejects a logger with other ids without writing to it, then checks that the codes reach the
 * logger's logistics and that a second link appends one ExtLogInfo record. The second test links
 * to a logger that has not started, and the link starts it.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blutagcontrol.nfc.NfcTask;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LinkInfoTest {
    @Test
    public void scannedAndTypedCodesAreWrittenToTheLoggerThatWasRead() throws Exception {
        SimLogger logger = runningLogger();
        Activity list = readList(logger);
        Activity capture = openCapture(list);

        // Scanning and then clicking productPharma sets the scanned code as __productDescription.
        // Typing and then clicking trackingNumber sets the text as __shippingBill, as the
        // logistics checks below show.
        scan(capture, "PZN-04711");
        Screens.click(capture, R.id.productPharma);
        Screens.clickText(capture, capture.getString(R.string.enter_code_manually));
        ((EditText) capture.findViewById(R.id.enterCodeManually)).setText("TRK-2026-0815");
        Screens.click(capture, R.id.trackingNumber);
        // Once the code has been entered manually, the flashlight checkbox must be hidden.
        assertEquals(View.GONE, capture.findViewById(R.id.flashLightCheckbox).getVisibility());
        Screens.click(capture, R.id.linkInformation);
        assertTrue(Screens.text(capture).contains("Hold the BluTag near the phone."));

        // This logger has a different logger id and tag id from the one read. Tapping it must
        // raise wrong_sensor and leave its logisticsBlock null, so nothing was written to it.
        SimLogger other = runningLogger();
        other.loggerId = 0x7777L;
        other.tagId = 0x0909090909L;
        other.render();
        Screens.tap(capture, other);
        assertTrue(Screens.text(capture).contains(capture.getString(R.string.wrong_sensor)));
        assertNull(other.logisticsBlock);
        // Declining the dialog lets the right logger be tapped next; that write sets RESULT_OK and
        // finishes the capture screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        Screens.tap(capture, logger);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        returnTo(list, capture);
        assertTrue(Screens.text(list).contains(list.getString(R.string.operation_successfully_completed)));

        // A fresh read on the list loads the written logistics into TdlLogger's first measurement.
        Screens.tap(list, logger);
        String logistics = ((TemperatureRecord) TdlLogger.getInstance().getMeasurements().get(0)).getLogistics().toString();
        assertTrue(logistics, logistics.contains("\"__productDescription\":\"PZN-04711\"")
                && logistics.contains("\"__shippingBill\":\"TRK-2026-0815\""));

        // a second link: its scan record is added after those of the first and the list's type marker
        int listed = ((TemperatureRecord) TdlLogger.getInstance().getMeasurements().get(0)).getLogistics().optJsonArray("ExtLogInfo").length();
        capture = openCapture(list);
        scan(capture, "TRK-2027-0001");
        Screens.click(capture, R.id.trackingNumber);
        Screens.click(capture, R.id.linkInformation);
        Screens.tap(capture, logger);
        returnTo(list, capture);
        Screens.tap(list, logger);
        JsonArray scans = ((TemperatureRecord) TdlLogger.getInstance().getMeasurements().get(0)).getLogistics().optJsonArray("ExtLogInfo");
        assertEquals(listed + 1, scans.length());
        // Index 0 holds the first link's tracking number, and index 1 holds an empty object, the
        // type marker.
        assertEquals("TRK-2026-0815", scans.getJsonObject(0).getString("trackNo"));
        assertEquals("{}", scans.getJsonObject(1).toString());
        assertEquals("TRK-2027-0001", scans.getJsonObject(listed).getString("trackNo"));
    }

    @Test
    public void linkingToALoggerWaitingForItsButtonStartsIt() throws Exception {
        SimLogger logger = runningLogger();
        // A start value of 0xFFFFFFFF and no samples make the capture screen pick
        // START_AND_READ_RECORDING.
        logger.start = 0xFFFFFFFFL;
        logger.temperatures = new short[0];
        logger.render();
        Activity list = readList(logger);
        Activity capture = openCapture(list);
        assertEquals(NfcTask.Operation.START_AND_READ_RECORDING, ((ContinuousCaptureActivity) capture).currentOperation.getOperation());

        scan(capture, "PZN-04711");
        Screens.click(capture, R.id.productPharma);
        Screens.click(capture, R.id.linkInformation);
        Screens.tap(capture, logger);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The link moved start away from 0xFFFFFFFF, so the logger was started as well as written.
        assertTrue(logger.start != 0xFFFFFFFFL);
        Screens.tap(list, logger);
        String logistics = ((TemperatureRecord) TdlLogger.getInstance().getMeasurements().get(0)).getLogistics().toString();
        assertTrue(logistics, logistics.contains("\"__productDescription\":\"PZN-04711\""));
    }

    /**
     * A recording logger with samples 40, 50 and 60 whose logistics already name the product
     * "old", so the tests can see the value replaced.
     */
    private static SimLogger runningLogger() {
        SimLogger logger = SimLogger.recording(40, 50, 60);
        logger.logistics = "{\"__productDescription\":\"old\"}";
        logger.render();
        return logger;
    }

    /** The recording list after a read of the logger, on a phone with camera and GPS granted, GPS on and a speaker. */
    private static Activity readList(SimLogger logger) {
        Screens.nfcPhone();
        Context app = RuntimeEnvironment.getApplication();
        // Grants camera and fine location and turns on GPS. Every media source is reported as 200
        // ms long with no preparation delay, so sounds the screens play can finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Activity list = Screens.start(new Intent(app, RecordingListActivity.class));
        Screens.tap(list, logger);
        Screens.later(6000);
        return list;
    }

    private static Activity openCapture(Activity list) {
        Screens.click(list, R.id.linkExternalInfoButton);
        // The link button must start the capture for a result with request code 10013. Robolectric
        // does not launch it, so the test starts the recorded intent itself.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(10013, started.requestCode);
        return Screens.start(started.intent);
    }

    /** Hands the capture screen's result back to the list, as the system does when it finishes. */
    private static void returnTo(Activity list, Activity capture) {
        // The capture must already have finished itself before its result code and data are
        // delivered to the list.
        assertTrue(capture.isFinishing());
        shadowOf(list).receiveResult(new Intent(list, ContinuousCaptureActivity.class),
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Screens.idle();
    }

    /**
     * The camera's part: a frame showing a generated Code 128 barcode, decoded by the decoder the
     * screen configured, delivered as the library's decoder thread delivers a decoded frame.
     */
    private static void scan(Activity capture, String code) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) capture.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // Renders the code as a Code 128 bar matrix asked for at 400×120.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 120);
        int w = bars.getWidth(), h = bars.getHeight();
        // An NV21 frame is a full luma plane followed by half as many chroma bytes, hence w*h*3/2;
        // a 400×120 matrix gives 72000. Only luma is filled: 0 for a bar and 255 for a space.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                nv21[y * w + x] = (byte) (bars.get(x, y) ? 0 : 255);
            }
        }
        // Rotation 0 and a crop over the whole frame, so the decoder sees every bar.
        SourceData frame = new SourceData(nv21, w, h, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, w, h));
        // Decodes with the factory the screen installed, so the test fails if that decoder cannot
        // read the Code 128 frame.
        Result result = view.getDecoderFactory().createDecoder(new HashMap<>()).decode(frame.createSource());
        // resultHandler is private in BarcodeView, so it is read through reflection before
        // zxing_decode_succeeded is posted to it with the result.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(result, frame)).sendToTarget();
        Screens.idle();
    }
}
