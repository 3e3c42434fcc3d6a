/*
 * Sets up process-wide state when the app starts and tracks the device location while the app
 * runs. onCreate publishes the singleton, opens the ObjectBox store, registers a receiver that
 * marks a Scan as downloaded when a DownloadManager download completes, migrates stored
 * preferences, creates the job queue and sets the tag type on BlutagHandler. Location tracking is
 * separate: startLocationUpdates connects a GoogleApiClient and routes its connection callbacks to
 * the two PermissionRequest objects it was given. refreshLocation reads the last known fix and
 * subscribes to updates, and onLocationChanged passes each new fix to the TdlLogger singleton.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.config.DeviceType;
import eu.dorvafen.blulib.datalogger.BlutagHandler;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blutagcontrol.model.ModelBuilder;
import eu.dorvafen.blutagcontrol.model.Scan;
import eu.dorvafen.blutagcontrol.model.ScanInfo;

import io.objectbox.Box;
import io.objectbox.BoxStore;

public abstract class BlutagApplication extends Application
            implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static BlutagApplication instance;

    /**
     * Set in onCreate before the download receiver can run, so the receiver's queries always find
     * an open store.
     */
    protected BoxStore boxStore;
    protected int versionCode;

    /**
     * True only when no version code was stored yet; set by migrateSettings.
     */
    private boolean firstRun;

    private BroadcastReceiver downloadReceiver;

    private LocationRequest locationRequest;
    /**
     * Both callbacks are null until startLocationUpdates runs, and onConnected and
     * onConnectionFailed call them without checking.
     */
    private PermissionRequest connectedCallback;
    private PermissionRequest connectionFailedCallback;
    private GoogleApiClient googleApiClient;
    private JobManager jobManager;

    private TdlLogger tracker;

    public static BlutagApplication getInstance() {
        return instance;   // instance is set in onCreate
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        boxStore = ModelBuilder.builder().androidContext(this).build();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the DownloadManager extra for the finished download's id, defaulting to -1
                // when the intent lacks it.
                long downloadId = intent.getLongExtra("extra_download_id", -1);
                Box<Scan> box =  boxStore.boxFor(Scan.class);
                // Looks up the scan whose stored report download id equals the finished download;
                // only the first match is updated.
                Scan scan = box.query()
                        .equal(ScanInfo.downloadReportIdProperty, downloadId)
                        .build()
                        .findFirst();
                // Completed downloads that belong to no scan are ignored.
                if (scan != null) {
                    scan.setReportAlreadyDownloaded(true);
                    box.put(scan);
                }
            }
        };
        // Assigned before the receiver is registered, so getInstance returns null only while
        // onCreate has not yet reached this line.
        instance = this;
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        com.zenrelia.font.TypefaceManager.init(this, R.xml.fonts);
        migrateSettings();
        // Called for its side effect of creating the JobManager at startup rather than on first
        // use.
        getJobManager();
        BlutagHandler.getInstance().setTagType(DeviceType.fromName("blutag"));
    }

    @Override
    public void onTerminate() {

        // Android calls onTerminate only in emulated processes, so on devices the receiver stays
        // registered for the life of the process.
        unregisterReceiver(downloadReceiver);
        super.onTerminate();
    }

    /**
     * Compares the version code stored in the app's private preferences with 156. Equal means
     * nothing to do. A missing value (-1) marks a first run. A lower value, for example 150,
     * clears firstRun, overwrites the server address setting in the default preferences and then
     * stores 156. A higher value changes neither flag nor settings but is still rewritten to 156.
     */
    private void migrateSettings()
    {
        SharedPreferences prefs = getSharedPreferences("eu.dorvafen.blutagcontrol", MODE_PRIVATE);
        versionCode = prefs.getInt("version_code", -1);

        if (156 == versionCode) {

            firstRun = false;
            return;
        }

        if (versionCode == -1) firstRun = true;
        else if (156 > versionCode) {

            firstRun = false;

            if ("blutag".equals("tracecold")) {
                return;
            }

            SharedPreferences propPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            android.content.SharedPreferences.Editor propEditor = propPrefs.edit();
            // The server address is reset only on upgrades from a lower stored version, never on a
            // first install.
            propEditor.putString(AppPreferences.PrefKey.setting_key_server_address.name(), "https://restservice1.server.example");

            propEditor.apply();

        }

        // Storing the current code makes the upgrade branch run at most once per upgrade.
        prefs.edit().putInt("version_code", 156).apply();
    }


    public BoxStore getBoxStore() {
        return boxStore;
    }

    /**
     * The connection is asynchronous: its outcome arrives later in onConnected or
     * onConnectionFailed, which call the requests stored here. Each call builds a new client and
     * request and replaces the earlier references.
     */
    protected synchronized void startLocationUpdates(PermissionRequest connectedRequest,
                                                     PermissionRequest connectionFailedRequest) {

        connectedCallback = connectedRequest;
        connectionFailedCallback = connectionFailedRequest;

        locationRequest = new LocationRequest();
        // Asks for a high-accuracy fix every 10 seconds and accepts updates no faster than that.
        locationRequest.setInterval(10 * 1000L);
        locationRequest.setFastestInterval(10 * 1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    private void initJobManager() {

        // The queue keeps between one and three consumer threads, adds one per three pending jobs,
        // and lets idle consumers live for 120 seconds; debug and error messages go to logcat
        // under the JOBS tag, verbose ones are dropped.
        com.birbit.android.jobqueue.config.Configuration.Builder configBuilder = new com.birbit.android.jobqueue.config.Configuration.Builder(this)
                .customLogger(new com.birbit.android.jobqueue.log.CustomLogger() {
                    @Override
                    public void d(String text, Object... args) {
                        android.util.Log.d("JOBS", String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        android.util.Log.e("JOBS", String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        android.util.Log.e("JOBS", String.format(text, args));
                    }

                    @Override
                    public boolean isDebugEnabled() {
                        return true;
                    }

                    @Override
                    public void v(String text, Object... args) {
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120);

        jobManager = new JobManager(configBuilder.build());
    }

    /**
     * Synchronized so that concurrent first callers create only one JobManager.
     */
    public synchronized JobManager getJobManager() {
        if (jobManager == null) {
            initJobManager();
        }
        return jobManager;
    }

    /**
     * Needs startLocationUpdates to have run and the client to be connected, since it uses
     * googleApiClient and locationRequest directly; the lint check is suppressed, so callers must
     * make sure location permission is held.
     */
    @SuppressLint("MissingPermission")
    public void refreshLocation() {

        // The last known location can be null when no fix exists yet; updates are still requested
        // below, so onLocationChanged fills it in later.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (mLastLocation != null) {
            TdlLogger.getInstance().setLocation(mLastLocation);
            Log.i("lat:", String.valueOf(mLastLocation.getLatitude()));
            Log.i("long:", String.valueOf(mLastLocation.getLongitude()));
        }
        else {
            Log.e("LocationServices", "mLastLocation is null");
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // A successful connection does not start updates itself; it hands control to the request
        // supplied as the connected callback.
        connectedCallback.requestPermission();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        Log.e("LocationServices", "onConnectionSuspended: " + Integer.toString(cause));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        Log.e("LocationServices", "onConnectionFailed: " + result.getErrorCode());
       // Only error code 1 triggers the failure callback; every other code is just logged.
       if (result.getErrorCode() == 1) {
           connectionFailedCallback.requestPermission();
       }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Every new fix replaces the location held by the TdlLogger singleton.
        TdlLogger.getInstance().setLocation(location);
        Log.i("LocationServices", "onLocationChanged: " + location.toString());
    }

    public void setTracker(TdlLogger tracker) {

        this.tracker = tracker;
    }
}
