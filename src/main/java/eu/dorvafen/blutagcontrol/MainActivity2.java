/*
 * A base activity that applies the chosen app language on creation, listens for NFC and EventBus
 * events while resumed, and turns some events into storage permission requests. A MessageEvent
 * shows a MessageBar. A StorageRequestEvent requests the storage permission and then downloads a
 * certificate. An UploadState requests it and then downloads a PDF report. Results from the
 * permission dialog are forwarded to whichever requests exist.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.nfc.NfcDispatcher;

public class MainActivity2 extends AppCompatActivity {

    private PermissionRequest certificatePermission;
    private PermissionRequest storagePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate so subclasses inflate their views with the chosen
        // locale.
        applyLanguage(this);
    }


    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    protected void setupActionBar() {
        setupToolbar();
        // setupToolbar must run first; without a support action bar getSupportActionBar would
        // return null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {

        // Any unregistration error is ignored so NFC dispatch is still disabled and super.onPause
        // still runs.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable ignored) {}

        NfcDispatcher.disableNfcForeground(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcDispatcher.enableNfcForeground(this);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {

        MessageBar.showMessage(this, event.getText(), event.getInfo());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StorageRequestEvent event) {
        requestCertificateDownload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadState uploadState) {
        requestStorage(uploadState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(eu.dorvafen.blutagcontrol.format.CompletionEvent e) {}

    private void requestStorage(UploadState uploadState) {
        // Each event creates a new request with a new request code and replaces the previous one;
        // onGranted runs at once if the permission is already held.
        storagePermission = new PermissionRequest() {
            @Override
            protected void onGranted() {
                RecordingController.downloadPdfReport(uploadState);
            }
        };
        configurePermission(storagePermission);
        storagePermission.requestPermission();
    }

    private void requestCertificateDownload() {
        certificatePermission = new PermissionRequest() {
            @Override
            protected void onGranted() {
                RecordingController.downloadCertificate();
            }
        };
        configurePermission(certificatePermission);
        certificatePermission.requestPermission();
    }


    /**
     * Certificate and report downloads both use the write-storage permission with the same dialog
     * and message strings.
     */
    private void configurePermission(PermissionRequest permissionRequest) {
        permissionRequest.setActivity(this);
        permissionRequest.setPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        permissionRequest.setPermanentlyDeniedRes(R.string.storagePermissionPermanentlyDenied);
        permissionRequest.setDeniedRes(R.string.storagePermissionDenied);
        permissionRequest.setTitleRes(R.string.storageTitleRationale);
        permissionRequest.setMessageRes(R.string.storageRationale);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each request acts only on its own request code, so passing the result to both triggers
        // at most the one that asked.
        if (storagePermission != null) {
            storagePermission.handleResult(requestCode, permissions, grantResults);
        }
        if (certificatePermission != null) {
            certificatePermission.handleResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A null value or the AUTO option leaves the system locale untouched; any other value replaces
     * the configuration locale.
     */
    public static void applyLanguage(Activity activity) {

        String language = AppPreferences.getInstance(activity).getString(AppPreferences.PrefKey.setting_key_lang);
        if (language == null || language.equals(AppPreferences.PrefWidget.AUTO.name())) {
            return;
        }

        Resources res = activity.getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        Configuration configuration = res.getConfiguration();

        configuration.locale = parseLocale(language);
        res.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Splits on underscores, so "de_AT" gives Locale("de", "AT") and "fr" gives Locale("fr");
     * tokens after the second are ignored, and an empty string makes nextToken throw
     * NoSuchElementException.
     */
    private static Locale parseLocale(String localeString) {

        Locale locale;
        StringTokenizer st = new StringTokenizer(localeString, "_");
        String language = st.nextToken();
        if (st.hasMoreTokens()) {
            String countryCode = st.nextToken();
            locale = new Locale(language, countryCode);
        } else {
            locale = new Locale(language);
        }
        return locale;
    }
}
