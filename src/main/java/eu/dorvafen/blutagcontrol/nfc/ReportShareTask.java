package eu.dorvafen.blutagcontrol.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.ShareCompat;

import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.datalogger.SettingsRegistry;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.MessageBar;
import eu.dorvafen.blutagcontrol.R;

/**
 * An asynchronous task for creating a temperature report and sharing it with other apps.
 *
 * The report file of one recording is generated in the background and afterwards
 * offered to external applications through a share intent.
 */
public class ReportShareTask extends AsyncTask<Void, Integer, String> {
    private final Activity activity;
    private final int recordingNo;
    private String reportPath;
    private TemperatureRecord recording;
    protected ProgressDialog progressDialog = null;

    public ReportShareTask(Activity activity, int recordingNo)
    {
        super();
        this.activity = activity;
        this.recordingNo = recordingNo;
        // The recording is looked up once, on the constructing thread; recordingNo is a zero-based
        // index into the logger's measurements.
        this.recording = TdlLogger.getInstance().getMeasurements().get(recordingNo);
    };

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(activity.getString(R.string.please_wait));
        progressDialog.setMessage(activity.getString(R.string.report_generation));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            reportPath = this.recording.exportCsv(this.activity);
        } catch (BlulibException exception_) {
            // Any non-null return is reported as an error in onPostExecute; null means the export
            // finished.
            return exception_.getMessage();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String error) {
        // Do some final cleanups, to quit progress dialog.
        if (progressDialog != null) {
            // The spinner is closed before either the chooser or the error message appears.
            progressDialog.dismiss();
        }

        // If no error while creating temp data file, share the file.
        if (error == null) {
            Resources res = this.activity.getResources();
            // The tag id is shown in upper-case hex and the recording number one-based, e.g. tag
            // id 0xab12 and recordingNo 0 give "..., AB12, ... 1".
            String emailSubject = res.getString(R.string.full_temperature_report) +
                    ", " + Long.toHexString(TdlLogger.getInstance().getTagId()).toUpperCase() +
                    ", " + res.getString(R.string.recordingNo) + " " +
                    (this.recordingNo+1);

            // The authority is the package name followed by ".ProfileManagerActivity", and the
            // path returned by the export is appended after it.
            String fileUri = "content://" + this.activity.getPackageName() + ".ProfileManagerActivity/" + this.reportPath;

            // Prepare a message that will go with attachment, if user decides so.
            Uri emailUri = Uri.parse(fileUri);
            String [] emailAddresses = new String [] { "" };
            JsonObject logistics = this.recording.getLogistics();
            // The recipient comes from the sender email in the recording's logistics, when the
            // recording has any.
            if (logistics != null) {
                emailAddresses[0] = logistics.getString(SettingsRegistry.ProductField.__senderEmail.name(), "");
            }
            // The chooser intent carries the read grant for the report URI, which only the app the
            // user picks receives.
            Intent emailIntent = ShareCompat.IntentBuilder.from(this.activity)
                    .setType("text/plain")
                    .setEmailTo(emailAddresses)
                    .setSubject(emailSubject)
                    .setStream(emailUri)
                    .setText(emailSubject)
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(emailIntent);
        } else { // Else, report error.
            MessageBar.showMessage(this.activity, error, false);
        }
    }

}
