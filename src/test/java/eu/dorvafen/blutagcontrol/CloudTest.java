/*
 * Runs the app's cloud features against a local simulated REST server: reading a simulated logger,
 * the upload and report dialogs, the stored Scan rows, PDF and certificate downloads, and the
 * offline queue with its menu badge. setUp points the server address preference at the simulator
 * before any screen opens, and the static helpers read a logger, answer dialogs and wait on
 * background work. Most tests set both auto preferences to NO first, so the read shows no dialogs
 * and each action comes only from a click.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import eu.dorvafen.blulib.rest.model.UploadBatch;
import eu.dorvafen.blutagcontrol.model.Scan;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimDownloads;
import eu.dorvafen.blutagcontrol.sim.SimLogger;
import eu.dorvafen.blutagcontrol.sim.SimRestServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and simulated
     * logger.
     */
    private final SimRestServer server = new SimRestServer();
    private final SimLogger logger = new SimLogger();

    @Before
    public void setUp() throws IOException {
        server.start();
        prefs("setting_key_server_address", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void prefs(String... pairs) {
        // Takes key and value in turn; an odd count would index past the end. commit writes at
        // once, so the app sees the values on its next read.
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < pairs.length; i += 2) {
            editor.putString(pairs[i], pairs[i + 1]);
        }
        editor.commit();
    }

    /** The recording list after a read of a logger with three samples, ten minutes apart. */
    static Activity readLogger(SimLogger logger) {
        Activity list = Screens.open(RecordingListActivity.class);
        logger.utilizedRecordingsCount = 1;
        // The recording started 1800 s ago and the last of three samples was 600 s ago, matching
        // the ten-minute spacing.
        logger.start = System.currentTimeMillis() / 1000 - 3 * 600;
        logger.temperatures = new short[]{40, 50, 60};
        logger.lastSampleTime = System.currentTimeMillis() / 1000 - 600;
        logger.render();
        // Tapping delivers the rendered tag to the open list, which starts the read.
        Screens.tap(list, logger);
        return list;
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 50 ms for up to 20 s, then asserts, so a timeout fails with the condition
        // still false.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Screens.later(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<Scan> scans() {
        // Reads at most the first 1000 stored scans.
        return BluApp.getApp().getBoxStore().boxFor(Scan.class).query().build().find(0, 1000);
    }

    /** Answers the dialog shown last, filling the credentials when given. */
    private static void answer(int button, String user, String password, boolean remember) {
        // Takes whichever dialog opened last, so calls must follow the order in which the app
        // shows its dialogs.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (user != null) {
            ((EditText) dialog.findViewById(R.id.enterUser)).setText(user);
            ((EditText) dialog.findViewById(R.id.enterPwd)).setText(password);
        }
        ((CheckBox) dialog.findViewById(R.id.rememberDecision)).setChecked(remember);
        dialog.getButton(button).performClick();
        // Runs work posted by the click before the test moves on.
        Screens.idle();
    }

    private static MenuItem badge(Activity list) {
        return shadowOf(list).getOptionsMenu().findItem(R.id.badge);
    }

    private Activity details(Activity list) {
        Screens.click(list, R.id.recordingDetailsButton);
        // Pauses the list, then returns the activity the click started.
        Screens.pause(list);
        return Screens.next(list);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String pdf(long id) throws IOException {
        File file = new File(shadowOf(downloads().getRequest(id)).getDestination().getPath());
        // ISO-8859-1 maps every byte to one char, so the binary PDF becomes text without loss and
        // contains can search it.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readAsksForUploadAndReportThenUploadsAndRemembersTheChoice() {
        Activity list = readLogger(logger);
        // The first dialog asks for the upload: credentials are filled and the choice remembered,
        // stored as YES. The second asks for the report and is refused with remember set, stored
        // as NO.
        answer(DialogInterface.BUTTON_POSITIVE, "demo", "demo1234", true);
        answer(DialogInterface.BUTTON_NEGATIVE, null, null, true);
        waitFor(() -> scans().size() == 1 && scans().get(0).isUploaded());
        UploadBatch batch = server.getBatches().get(0);
        assertEquals("demo", batch.authData.getUname());
        // The uploaded batch carries the three samples unchanged.
        assertTrue(Arrays.equals(new short[]{40, 50, 60}, batch.temps));
        assertEquals("YES", PreferenceManager.getDefaultSharedPreferences(list).getString("setting_key_auto_upload", null));
        assertEquals("NO", PreferenceManager.getDefaultSharedPreferences(list).getString("setting_key_auto_pdf_download", null));
    }

    @Test
    public void uploadWithAWrongPasswordShowsItAndARepeatShowsTheScanStatus() {
        prefs("setting_key_auto_upload", "NO", "setting_key_auto_pdf_download", "NO");
        Activity details = details(readLogger(logger));
        Screens.clickText(details, details.getString(R.string.uploadToCloud));
        answer(DialogInterface.BUTTON_POSITIVE, "demo", "wrong", true);
        // A wrong password sends no batch, and its message shows on the details screen.
        waitFor(() -> Screens.text(details).contains(details.getString(R.string.invalid_username_or_password)));
        assertTrue(server.getBatches().isEmpty());
        Screens.clickText(details, details.getString(R.string.uploadToCloud));
        assertTrue(Screens.text(details).contains(details.getString(R.string.scheduledForUploaded)));
        // The second click shows the scheduled status, and the server still has one request, so it
        // was not called again.
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void anonymousUploadFromTheDialogIsStoredAndMarked() {
        prefs("setting_key_auto_upload", "NO", "setting_key_auto_pdf_download", "NO");
        Activity details = details(readLogger(logger));
        Screens.clickText(details, details.getString(R.string.uploadToCloud));
        ((CheckBox) ShadowAlertDialog.getLatestDialog().findViewById(R.id.uploadAsAnonymous)).setChecked(true);
        // With the anonymous box ticked above, the dialog is answered with no credentials and
        // nothing remembered; the batch then carries the name anonymous.
        answer(DialogInterface.BUTTON_POSITIVE, null, null, false);
        waitFor(() -> scans().get(0).isUploaded());
        assertEquals("anonymous", server.getBatches().get(0).authData.getUname());
    }

    @Test
    public void pdfReportIsUploadedDownloadedAndMarked() throws IOException {
        prefs("setting_key_auto_upload", "NO", "setting_key_auto_pdf_download", "NO");
        // Storage permission is granted up front so the download goes ahead without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity details = details(readLogger(logger));
        Screens.clickText(details, details.getString(R.string.downloadPdfReport));
        waitFor(() -> downloads().getRequestCount() == 1);
        // Completes the one queued download, which lets the app mark the scan.
        assertEquals(1, SimDownloads.completeAll(details));
        Screens.idle();
        assertTrue(scans().get(0).isReportAlreadyDownloaded());
        String report = pdf(0);
        // The file must start as a PDF and hold the sample count of 3.
        assertTrue(report, report.startsWith("%PDF") && report.contains("Samples: 3") && report.contains("username: anon"));
    }

    @Test
    public void certificateMenuDownloadsTheCertificate() throws IOException {
        prefs("setting_key_auto_upload", "NO", "setting_key_auto_pdf_download", "NO");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity list = readLogger(logger);
        shadowOf(list).clickMenuItem(R.id.download_certificate);
        Screens.idle();
        assertEquals(1, SimDownloads.completeAll(list));
        String certificate = pdf(0);
        assertTrue(certificate, certificate.contains("Calibration certificate") && certificate.contains("idNumber: 12345678"));
    }

    /** Asks the controller for an upload, or an upload for report, and tells whether it shows the message. */
    private static boolean shows(Activity list, RecordingController controller, boolean forReport, int message) {
        controller.handleRecordingAction(forReport, true);
        Screens.idle();
        return Screens.text(list).contains(list.getString(message));
    }

    /** unique, scheduled for upload and for the report, already downloaded, already uploaded */
    @Test
    public void scanStatusFollowsTheUploadAndTheReport() throws IOException {
        prefs("setting_key_auto_upload", "NO", "setting_key_auto_pdf_download", "NO");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity list = readLogger(logger);
        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RecordingController controller = new RecordingController(list);
        // Offline, the first request shows no scheduled message, yet the scan is stored and the
        // badge appears.
        assertFalse(shows(list, controller, false, R.string.scheduledForUploaded));
        assertEquals(1, scans().size());
        waitFor(() -> badge(list).isVisible());
        // Asking again while offline shows the queued state, both for the upload and for the
        // report.
        assertTrue(shows(list, controller, false, R.string.scheduledForUploaded));
        assertTrue(shows(list, controller, true, R.string.scheduledForDownload));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Fires each registered callback by hand, so the app hears that the network is back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Both queued jobs run: the upload finishes and one report download is requested.
        waitFor(() -> scans().get(0).isUploaded() && downloads().getRequestCount() == 1);
        assertTrue(shows(list, controller, false, R.string.alreadyUploaded));
        // The report stays scheduled until its download completes.
        assertTrue(shows(list, controller, true, R.string.scheduledForDownload));
        SimDownloads.completeAll(list);
        Screens.idle();
        assertTrue(shows(list, controller, true, R.string.alreadyDownloaded));
        // Repeated requests neither added scans nor sent the batch twice.
        assertEquals(1, scans().size());
        assertEquals(1, server.getBatches().size());
        // The badge hides once nothing is pending.
        waitFor(() -> !badge(list).isVisible());
    }
}
