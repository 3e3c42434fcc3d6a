package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.config.AppPreferences.PrefKey;
import eu.dorvafen.blulib.config.AppPreferences.PrefWidget;
import eu.dorvafen.blulib.rest.model.AuthData;
import eu.dorvafen.blulib.rest.model.ReadInfo;
import eu.dorvafen.blulib.rest.model.UploadBatch;
import eu.dorvafen.blulib.rest.model.UploadInfo;
import eu.dorvafen.blulib.datalogger.SettingsRegistry.ProductField;
import eu.dorvafen.blulib.datalogger.ProfileRegistry;
import eu.dorvafen.blulib.datalogger.TagInfo.InfoKey;
import eu.dorvafen.blulib.datalogger.TagInfo.ParamKey;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.jobs.UploadTask;
import eu.dorvafen.blutagcontrol.model.Meas;
import eu.dorvafen.blutagcontrol.model.Scan;
import eu.dorvafen.blutagcontrol.model.ScanInfo;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

public class RecordingController {
  private Activity activity;
  private AuthData authData = new AuthData("anon", "anon");
  private SharedPreferences preferences;

  public RecordingController(Activity activity) {
    this.activity = activity;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
  }

  public void setAuthData(AuthData authData) {
    this.authData = authData;
  }

  /**
   * Ask if the PDF report should be downloaded and process the recording according to the user's
   * choice.
   *
   * @param autoDecision if true, refusing the download does not process the recording
   */
  public void askPdfDownload(boolean autoDecision) {
    // Ask if download the PDF report
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.downloadPdfReport);
    builder.setMessage(activity.getString(R.string.ask_if_download));
    final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_download_pdf, null);
    builder.setView(dialogView);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        CheckBox rememberCheckBox = dialogView.findViewById(R.id.rememberDecision);
        // Remember decision
        if (rememberCheckBox.isChecked()) {
          saveAutoPdfDownload(true);
        }
        handleRecordingAction(true, true);
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        CheckBox rememberCheckBox = dialogView.findViewById(R.id.rememberDecision);
        // Remember decision
        if (rememberCheckBox.isChecked()) {
          saveAutoPdfDownload(false);
        }
        if(!autoDecision) {
          handleRecordingAction(false, true);
        }
      }
    });
    builder.show();
  }

  /**
   * Returns the automatic GPS setting.
   */
  public PrefWidget getAutoGpsSetting() {
    return PrefWidget.valueOf(preferences.getString(PrefKey.setting_key_auto_gps.name(), PrefWidget.NOSET.name()));
  }

  /**
   * Look into "auto upload" and "auto download PDF" settings and apply them using defined behavior.
   */
  public void applyAutoSettings() {
    TdlLogger logger = TdlLogger.getInstance();
    // Abort if there are no utilized readings
    if (logger.getDataMap().getLong(InfoKey.utilizedRecordingsCount.name()) == 0) return;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    String autoUpload = preferences.getString(PrefKey.setting_key_auto_upload.name(), "");
    String autoDownloadPdf = preferences.getString(PrefKey.setting_key_auto_pdf_download.name(), "");

    // Check values to handle a decision
    String yes = PrefWidget.YES.name();
    String no = PrefWidget.NO.name();
    if (yes.equals(autoUpload) && yes.equals(autoDownloadPdf)) {
      applyAutoDecision(false);
    } else if (no.equals(autoUpload) && yes.equals(autoDownloadPdf)) {
      applyAutoDecision(true);
    } else {
      if (yes.equals(autoUpload) && no.equals(autoDownloadPdf)) {
        uploadWithoutPrompt();
      } else if (no.equals(autoUpload) && no.equals(autoDownloadPdf)) {
        return;
      } else if (yes.equals(autoUpload)) {
        loadCredentials();
        askPdfDownload(false);
      } else if (no.equals(autoUpload)) {
        resetCredentials();
        askPdfDownload(true);
      } else if (yes.equals(autoDownloadPdf)) {
        askCloudUpload(true);
      } else if (no.equals(autoDownloadPdf)) {
        askCloudUpload(false);
      } else {
        askCloudUpload(null);
      }
    }
  }

  /**
   * Upload the recording without asking permission.
   */
  private void uploadWithoutPrompt() {
    loadCredentials();
    handleRecordingAction(false, false);
  }

  /**
   * Apply the automatic decision for upload and download.
   *
   * @param anonymous true to use anonymous credentials
   */
  private void applyAutoDecision(boolean anonymous) {
    if (anonymous) {
      resetCredentials();
    } else {
      loadCredentials();
    }
    handleRecordingAction(true, false);
  }

  /**
   * Ask if the data has to be uploaded to the cloud and initiate the upload / download process.
   *
   * @param cloudDecision saved PDF download decision, or null if there is none
   */
  public void askCloudUpload(Boolean cloudDecision) {
    // Ask if upload the data to the cloud
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.uploadToCloud);
    builder.setMessage(activity.getString(R.string.ask_if_upload));
    final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_auth, null);
    builder.setView(dialogView);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        EditText usernameEdit = dialogView.findViewById(R.id.enterUser);
        EditText pwdEdit = dialogView.findViewById(R.id.enterPwd);
        CheckBox rememberCheckBox = dialogView.findViewById(R.id.rememberDecision);

        String username = usernameEdit.getText().toString();
        String password = pwdEdit.getText().toString();
        boolean remember = rememberCheckBox.isChecked();

        authData = new AuthData(username, password);
        // Save credentials
        if (remember) {
          saveCredentials();
          // Change user setting to auto-upload
          saveAutoUpload(true);
        }
        if (cloudDecision == null) {
          // Propose PDF download
          askPdfDownload(false);
        } else if (cloudDecision) {
          // PDF download already accepted: upload and download the report
          handleRecordingAction(true, true);
        } else {
          // PDF download already refused: upload only
          handleRecordingAction(false, true);
        }
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        resetCredentials();
        CheckBox rememberCheckBox = dialogView.findViewById(R.id.rememberDecision);
        // Pass the decision if checkbox is checked
        if (rememberCheckBox.isChecked()) {
          saveAutoUpload(false);
        }
        if (cloudDecision == null) {
          // Propose PDF download
          askPdfDownload(true);
        } else if (cloudDecision) {
          // PDF download already accepted: download the report anonymously
          handleRecordingAction(true, true);
        }
      }
    });
    builder.show();
  }

  /**
   * Save the scan data in the db
   */
  private long saveScan(boolean uploadForReport) {
    TdlLogger logger = TdlLogger.getInstance();
    TemperatureRecord record = logger.getMeasurements().get(0);
    // Get access to data box
    Box<Scan> scanBox = BluApp.getInstance().getBoxStore().boxFor(Scan.class);
    // Save measurement values in database
    Meas meas = new Meas();
    meas.setTemperatures(record.getTemperatures());

    // Save other data in database
    Scan scan = new Scan();
    scan.getMeas().setTarget(meas);
    String loggerSerialNo = Long.toHexString(logger.getTagId()).toUpperCase();
    scan.setLoggerSerialNo(loggerSerialNo);
    scan.setScanned(new Date());
    JsonObject tdlLogistics = record.getLogistics();
    scan.setShipNo(tdlLogistics.optString(ProductField.__shippingBill.name(), ""));
    scan.setPackageNo(tdlLogistics.optString(ProductField.__productDescription.name(), ""));
    scan.setLastTemperature(record.getLastTemperature());
    scan.setStarted(record.getStartDate());
    scan.setUploaded(false);
    scan.setMeasCycle(record.getMeasurementInterval());
    scan.setMinTemp(record.getMinTemp());
    scan.setMaxTemp(record.getMaxTemp());
    scan.setLastMeasurementDate(record.getEndDate());
    scan.setUploadForReport(uploadForReport);

    return scanBox.put(scan);
  }

  protected enum ScanStatus {
    unique, scheduledForDownload, alreadyUploaded, scheduledForUploaded, alreadyDownloaded
  };

  private ScanStatus queryScanStatus(boolean uploadForReport, AtomicReference<Scan> scanHolder) {
    final BoxStore boxStore = BluApp.getInstance().getBoxStore();
    TdlLogger logger = TdlLogger.getInstance();
    TemperatureRecord record = logger.getMeasurements().get(0);
    JsonObject logistics = record.getLogistics();
    final AtomicReference<ScanStatus> scanStatusHolder = new AtomicReference<ScanStatus>();
    // Query not yet uploaded data
    boxStore.runInTx(() -> resolveScanStatus(boxStore, logger, logistics, record, scanStatusHolder, scanHolder, uploadForReport));
    return scanStatusHolder.get();
  }

  private static void resolveScanStatus(BoxStore boxStore, TdlLogger logger, JsonObject logistics,
      TemperatureRecord record, AtomicReference<ScanStatus> scanStatusHolder,
      AtomicReference<Scan> scanHolder, boolean uploadForReport) {
    Box<Scan> scanBox = boxStore.boxFor(Scan.class);
    Query<Scan> query = scanBox.query()
        .equal(ScanInfo.loggerSerialNoProperty, Long.toHexString(logger.getTagId()).toUpperCase())
        .equal(ScanInfo.shipNoProperty, logistics.optString(ProductField.__shippingBill.name(), ""))
        .equal(ScanInfo.packageNoProperty, logistics.optString(ProductField.__productDescription.name(), ""))
        .equal(ScanInfo.lastMeasurementDateProperty, record.getEndDate()).build();
    Scan scan = query.findFirst();
    if (scan == null) {
      scanStatusHolder.set(ScanStatus.unique);
    } else {
      scanHolder.set(scan);
      if (uploadForReport) {
        if (scan.isUploadForReport()) {
          if (scan.isUploaded()) {
            if (scan.isReportAlreadyDownloaded()) {
              scanStatusHolder.set(ScanStatus.alreadyDownloaded);
            } else {
              scanStatusHolder.set(ScanStatus.scheduledForDownload);
            }
          } else {
            scanStatusHolder.set(ScanStatus.scheduledForDownload);
          }
        } else {
          if (scan.isUploaded()) {
            scanStatusHolder.set(ScanStatus.alreadyUploaded);
          } else {
            scan.setUploadForReport(true);
            scanBox.put(scan);
            scanStatusHolder.set(ScanStatus.scheduledForDownload);
          }
        }
      } else {
        if (scan.isUploaded()) {
          scanStatusHolder.set(ScanStatus.alreadyUploaded);
        } else {
          scanStatusHolder.set(ScanStatus.scheduledForUploaded);
        }
      }
    }
  }

  /**
   * Process the recording and initiates upload and download.
   */
  public void handleRecordingAction(boolean uploadForReport, boolean displayMessage) {
    processRecording(uploadForReport, displayMessage, false);
  }

  /**
   * Process the recording and initiates upload and download.
   *
   * @param uploadForReport true if the PDF report should be downloaded
   * @param displayMessage  true to show status messages
   * @param noReadInfo      true to send no read information
   */
  public void processRecording(boolean uploadForReport, boolean displayMessage, boolean noReadInfo) {
    // Get geolocation
    ReadInfo readInfo = null;
    if (!noReadInfo) {
      readInfo = new ReadInfo();
      readInfo.utc = new Date().getTime() / 1000L;
      Location location = TdlLogger.getInstance().getLocation();
      if (location != null) {
        readInfo.lat = location.getLatitude();
        readInfo.lon = location.getLongitude();
      }
    }

    AtomicReference<Scan> scanHolder = new AtomicReference<Scan>();
    ScanStatus scanStatus = queryScanStatus(uploadForReport, scanHolder);
    if (scanStatus == ScanStatus.unique) {
      // Upload recording only if it is a new one
      uploadRecording(uploadForReport, readInfo);
    } else if (scanStatus == ScanStatus.scheduledForDownload && displayMessage) {
      MessageBar.showMessage(activity, activity.getString(R.string.scheduledForDownload), true);
    } else if (scanStatus == ScanStatus.scheduledForUploaded && displayMessage) {
      MessageBar.showMessage(activity, activity.getString(R.string.scheduledForUploaded), true);
    } else if (scanStatus == ScanStatus.alreadyDownloaded && displayMessage) {
      MessageBar.showMessage(activity, activity.getString(R.string.alreadyDownloaded), true);
    } else if (scanStatus == ScanStatus.alreadyUploaded) {
      TdlLogger logger = TdlLogger.getInstance();
      TemperatureRecord record = logger.getMeasurements().get(0);
      if (uploadForReport) {
        // Prepare the report to download
        Box<Scan> scanBox = BluApp.getInstance().getBoxStore().boxFor(Scan.class);
        Scan scan = scanHolder.get();
        scan.setUploadForReport(true);
        scanBox.put(scan);
        UploadBatch uploadBatch = new UploadBatch(logger.getTagId(), this.authData, null, null, null, null, null, null, 0, readInfo);
        int utilizedRecordingsCount = logger.getDataMap().getInt(InfoKey.utilizedRecordingsCount.name());

        UploadInfo uploadInfo = new UploadInfo(record.getEndDate(), utilizedRecordingsCount, record.getRegistrationStartDate(), uploadBatch, scan.getId());
        String unit = AppPreferences.getInstance(activity).getString(PrefKey.setting_key_temp_unit);
        downloadPdfFile(true, uploadInfo, unit);
        if (displayMessage) {
          MessageBar.showMessage(activity, activity.getString(R.string.scheduledForDownload), true);
        }
      } else {
        if (displayMessage) {
          MessageBar.showMessage(activity, activity.getString(R.string.alreadyUploaded), true);
        }
      }
    }
  }

  /**
   * If data was not already uploaded, initiate the upload process and save the current scanned data in the log.
   *
   * @param uploadForReport true if the PDF report should be downloaded
   * @param readInfo        read time and location, may be null
   */
  private void uploadRecording(boolean uploadForReport, ReadInfo readInfo) {
    // Save data here
    long scanId = saveScan(uploadForReport);

    TdlLogger logger = TdlLogger.getInstance();
    TemperatureRecord record = logger.getMeasurements().get(0);
    // Intermediate variable for code readability
    long tagId = logger.getTagId();
    String infoValues = logger.getDataMap().toString();
    String paramValues;
    if (ProfileRegistry.isEnhancedFirmware()) {
      String key = ParamKey.measurementCycle.name();
      JsonObject paramJson = record.getValues();
      long measCycle = paramJson.getLong(key);
      paramJson = paramJson.copy();
      paramJson.put(key, measCycle * 60);
      paramValues = paramJson.toString();
    } else {
      paramValues = record.getValues().toString();
    }
    String tdlLogistics = record.getLogistics().toString();
    TdlLogger.getInstance().getMeasurements().get(0).getTemperatures();
    short[] temperatures = record.getTemperatures();
    short[] humidities = record.getHumidities();
    short[] extTemperatures = record.getExternalTemperatures();
    Date recordingStartDate = record.getStartDate();

    String serverAdd = AppPreferences.getInstance(activity).getString(PrefKey.setting_key_server_address);

    // Abort upload if no start date given
    if (recordingStartDate == null) {
      return;
    }
    long startMillis = recordingStartDate.getTime();
    // Add time zone name to authentication data.
    String timeZoneName = AppPreferences.getInstance(activity).getString(PrefKey.setting_key_pref_zone_name);
    authData.setPrefZoneName((timeZoneName == null) ? "": timeZoneName);

    UploadBatch uploadBatch =
        new UploadBatch(tagId, authData, infoValues, paramValues, tdlLogistics, temperatures, humidities,
            extTemperatures, startMillis, readInfo);
    // Create a new job to perform a network request
    BlutagApplication.getInstance().getJobManager().addJobInBackground(
        new UploadTask(AppPreferences.getInstance(activity).getString(PrefKey.setting_key_temp_unit), serverAdd,
            new UploadInfo(record.getEndDate(),
                logger.getDataMap().getInt(InfoKey.utilizedRecordingsCount.name()),
                record.getRegistrationStartDate(),
                uploadBatch,
                scanId)));

    TdlLogger.getInstance().setConnected(true);
  }

  /**
   * Calls a web page to download the PDF report.
   *
   * @param uploadState anonymous-upload flag, uploaded data and temperature unit
   */
  public static void downloadPdfReport(UploadState uploadState) {
    downloadPdfFile(uploadState.getAnonymousUpload(), uploadState.getUploadInfo(), uploadState.getTempUnit());
  }

  /**
   * Initiates the PDF download.
   *
   * @param anonymous    Indicates if current log is anonymous
   * @param uploadInfo   Uploaded data to get the scan id
   * @param temperatUnit Indicates the temperature unit to be used into the report
   */
  @SuppressLint("StringFormatInvalid")
  public static void downloadPdfFile(boolean anonymous, UploadInfo uploadInfo, String temperatUnit) {
    // Open request to create a PDF document
    String serverAdd = AppPreferences.getInstance(BlutagApplication.getInstance()).getString(PrefKey.setting_key_server_address);
    Uri.Builder uriBuilder = Uri.parse(serverAdd + "/nfc/ExportPdfReportServlet").buildUpon();
    String username = uploadInfo.uploadBatch.authData.getUname();
    String password = uploadInfo.uploadBatch.authData.getUpass();
    String sn = String.format("%08X", uploadInfo.uploadBatch.loggerSerialNo).toUpperCase();

    uriBuilder.appendQueryParameter("timezone", TimeZone.getDefault().getID());
    uriBuilder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
    uriBuilder.appendQueryParameter("username", username);
    uriBuilder.appendQueryParameter("password", password);
    uriBuilder.appendQueryParameter("startTime", Long.toString(uploadInfo.recordingStartDate.getTime()));
    uriBuilder.appendQueryParameter("endTime", Long.toString(uploadInfo.lastDownloadedMeasurementDate.getTime()));
    uriBuilder.appendQueryParameter("loSerialNo", sn);
    uriBuilder.appendQueryParameter("re_id", "$" + Integer.toString(uploadInfo.recordingNo));
    uriBuilder.appendQueryParameter("anonymousUpload", Boolean.toString(anonymous));
    uriBuilder.appendQueryParameter("tempUnit", temperatUnit);

    // Build the url
    Uri url = uriBuilder.build();
    // To locate easily the uploaded logs; the query holds the credentials and is not logged
    android.util.Log.i("uri", url.buildUpon().clearQuery().build().toString());
    DownloadManager.Request request = new DownloadManager.Request(
        url);

    DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    Date date = new Date();
    // Schedule PDF download
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      request.allowScanningByMediaScanner();
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
        "report" + sn + "_" + formatter.format(date) + ".pdf");
    DownloadManager manager = (DownloadManager) BlutagApplication.getInstance().getSystemService(
        Context.DOWNLOAD_SERVICE);
    // Save the referenced download id in the db
    long downloadId = manager.enqueue(request);

    // Update scan status into db
    Box<Scan> scanBox = BluApp.getInstance().getBoxStore().boxFor(Scan.class);
    Scan scan = scanBox.get(uploadInfo.scanId);
    scan.setDownloadReportId(downloadId);
    scanBox.put(scan);
  }

  /**
   * Load the user name and password from the preferences
   */
  public void loadCredentials() {
    String username = preferences.getString(PrefKey.setting_key_username.name(), "anon");
    String password = preferences.getString(PrefKey.setting_key_password.name(), "anon");
    String prefZoneName = preferences.getString(PrefKey.setting_key_pref_zone_name.name(), "");
    authData = new AuthData(username, password, prefZoneName);
  }

  /**
   * Reset credentials to anon/anon.
   */
  public void resetCredentials() {
    this.setAuthData(new AuthData("anon", "anon"));
  }

  /**
   * Check if user credentials are defined, i.e. contains a non-empty user name.
   */
  public boolean hasCredentials() {
    String username = preferences.getString(PrefKey.setting_key_username.name(), "anon");
    return !("anon".equals(username) || "".equals(username));
  }

  /**
   * Save the user name and password in the preferences.
   */
  public void saveCredentials() {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(AppPreferences.PrefKey.setting_key_username.name(), this.authData.getUname());
    editor.putString(AppPreferences.PrefKey.setting_key_password.name(), this.authData.getUpass());
    editor.commit();
  }

  /**
   * Save auto PDF download settings.
   *
   * @param autoPdfDownload true to download the PDF report automatically
   */
  private void saveAutoPdfDownload(boolean autoPdfDownload) {
    SharedPreferences.Editor editor = preferences.edit();
    if (autoPdfDownload) {
      editor.putString(AppPreferences.PrefKey.setting_key_auto_pdf_download.name(), PrefWidget.YES.name());
    } else {
      editor.putString(AppPreferences.PrefKey.setting_key_auto_pdf_download.name(), PrefWidget.NO.name());
    }
    editor.commit();
  }

  /**
   * Save auto-upload settings.
   *
   * @param autoUpload true to upload automatically
   */
  private void saveAutoUpload(boolean autoUpload) {
    SharedPreferences.Editor editor = preferences.edit();
    if (autoUpload) {
      editor.putString(AppPreferences.PrefKey.setting_key_auto_upload.name(), PrefWidget.YES.name());
    } else {
      editor.putString(AppPreferences.PrefKey.setting_key_auto_upload.name(), PrefWidget.NO.name());
    }
    editor.commit();
  }

  /**
   * Generate URL to download the calibration certificate.
   */
  public static void downloadCertificate() {
    TdlLogger logger = TdlLogger.getInstance();
    JsonObject dataMap = logger.getDataMap();
    String serverAdd = AppPreferences.getInstance(BlutagApplication.getInstance()).getString(PrefKey.setting_key_server_address);
    Uri.Builder uriBuilder = Uri.parse(serverAdd + "/nfc/CertificateNfcServlet").buildUpon();
    String idNumber = Long.toHexString(logger.getTagId()).toUpperCase();
    uriBuilder.appendQueryParameter("idNumber", idNumber);
    long date = dataMap.getLong(InfoKey.calibrationDate.name()) * 1000L;
    uriBuilder.appendQueryParameter("date", Long.toString(date));
    uriBuilder.appendQueryParameter("endOfValidity",
            Long.toString(dataMap.getLong(InfoKey.loggerExpirationDate.name()) * 1000L));
    android.util.Log.i("getLanguage", Locale.getDefault().getLanguage());
    uriBuilder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
    uriBuilder.appendQueryParameter("dataRepresentation",
            Long.toString(dataMap.getLong(InfoKey.dataRepresentation.name())));
    // Append hardwareConfig if there is one
    long hwConfig = dataMap.optLong(InfoKey.hardwareConfig.name(), -1L);
    if (hwConfig != -1) {
      uriBuilder.appendQueryParameter("hardwareConfig", Long.toString(hwConfig));
    }
    DateFormat dateFormat = new SimpleDateFormat("yyyy");
    uriBuilder.appendQueryParameter("certificateNumber", idNumber + "/" + dateFormat.format(new Date(date)));

    // Build the url
    Uri url = uriBuilder.build();
    DownloadManager.Request request = new DownloadManager.Request(url);
    dateFormat = new SimpleDateFormat("yyyyMMdd");
    request.setTitle(BlutagApplication.getInstance().getApplicationContext()
        .getString(R.string.downloading_certificate, dateFormat.format(date), idNumber));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      request.allowScanningByMediaScanner();
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }
    // Schedule PDF download
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "certificate" + idNumber + ".pdf");
    DownloadManager manager = (DownloadManager) BlutagApplication.getInstance().getSystemService(
        Context.DOWNLOAD_SERVICE);
    manager.enqueue(request);
  }
}
