package eu.dorvafen.blutagcontrol.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.FirmwareException;
import eu.dorvafen.blulib.exception.InvalidRecordingException;
import eu.dorvafen.blulib.exception.ReadException;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blutagcontrol.R;

/**
 * This is an abstract class extending AsyncTask for handling NFC tag operations.
 * It provides a base implementation for managing an NFC operation in a background thread,
 * with support for progress display through a ProgressDialog, processing of NFC tags,
 * and handling of the operation result.
 *
 * It encapsulates the generic behaviour of NFC tag operations, including displaying
 * a progress dialog, executing the operation in the background, and handling the
 * outcome on the UI thread.
 */
public abstract class NfcTask  extends AsyncTask<Tag, Integer, NfcTask.Result> {
    /**
     * Represents the status of an NFC operation.
     *
     * This enum is used to indicate the result of an asynchronous NFC task.
     * It can represent different states such as error or success.
     */
    public enum Status { Error, Warning, OK };

    public enum Operation { StartNewRecording, Other, FINISH_RECORDING,
        READ_TEMPS, SHOW_TEMPS, NOTHING, RECOVER_AAR, SHORT_READ_FINISH_RECORDING,
        SHORT_READ, RECOVER_AAR_AFTER_READ, RESTART_NEW_RECORDING, RESCAN_OP,
        UPDATE_LOGISTICAL_INFO, START_AND_READ_RECORDING, START_RECORDING_VIRTUAL_BUTTON
    };
    /**
     * Represents the result of an NFC operation.
     *
     * This class encapsulates the outcome of an NFC task, including the status of the operation
     * (such as error, warning, or success) and a message providing additional information.
     */
    public static class Result {
        private Status status;
        private String message;

        public Status getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public Result(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        public Result() {
            this.status = Status.OK;
        }
    }

    /**
     * Constructors store the holder by reference, not a copy, so a caller that changes the
     * operation in the shared holder changes what this task sees.
     */
    public static class OperationHolder implements Cloneable {
        private Operation operation;

        @Override
        public Object clone()  {
            // Returns a shallow copy; since the only field is an enum, the copy can be changed
            // independently.
            return copy();
        }

        public Operation getOperation() {
            return operation;
        }

        public OperationHolder() {}

        public void setOperation(Operation operation) {
            this.operation = operation;
        }

        public OperationHolder(Operation operation) {
            this.operation = operation;
        }

        /**
         * Copy data from other object.
         *
         * @param other the object to copy the operation from
         */
        public void copyFrom(OperationHolder other) {
            setOperation(other.getOperation());
        }

        /**
         * @return a copy of this object.
         */
        public OperationHolder copy() {
            try {
                return (OperationHolder) super.clone();
            } catch (CloneNotSupportedException e) {
                // The class implements Cloneable, so this branch is not reached; it only satisfies
                // the checked exception.
                throw new RuntimeException(e);
            }
        }
    }

    protected Activity activity;
    protected Tag tag;
    private int style = ProgressDialog.STYLE_SPINNER;
    private ProgressDialog progressDialog = null;

    protected int titleRes;
    protected int messageRes;

    /**
     * Other is the default; only StartNewRecording and FINISH_RECORDING alter the error messages
     * in runOperation.
     */
    protected OperationHolder operation = new OperationHolder(Operation.Other);

    @Override
    @SuppressLint("StringFormatInvalid")
    protected Result doInBackground(Tag... tags) {
        return runOperation(tags);
    }

    @Override
    protected void onPostExecute(Result result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * Creates a task showing a spinner progress dialog.
     */
    public NfcTask(Activity activity, int titleRes, int messageRes, Tag tag) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.tag = tag;
    }

    /**
     * Dismiss opened dialog if is showing.
     */
    public void dismissDialog () {
        // The dialog exists only after onPreExecute, so this can be called earlier without
        // failing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Creates a task for the given operation.
     */
    public NfcTask(Activity activity, int titleRes, int messageRes, Tag tag,
                   OperationHolder operation) {
        this (activity, titleRes, messageRes, tag);
        this.operation = operation;
    }

    /**
     * Creates a task whose progress dialog uses the given style.
     */
    public NfcTask(Activity activity, int titleRes, int messageRes, Tag tag, int style) {
        this (activity, titleRes, messageRes, tag);
        this.style = style;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog = new ProgressDialog(contextThemeWrapper);
        progressDialog.setProgressStyle(style);
        progressDialog.setTitle(activity.getString(titleRes));
        // The message resource is formatted with the device name as its single argument; a string
        // without a placeholder simply ignores it.
        progressDialog.setMessage(activity.getString(messageRes, activity.getString(R.string.nfc_device_name)));
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot close the dialog while the tag operation is still
        // running.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Set current progress dialog.
        if (style == ProgressDialog.STYLE_HORIZONTAL) {
            // Only a horizontal dialog is handed to the tag session; a spinner dialog is never
            // passed to it.
            NfcTagSession.getInstance().setProgressDialog(progressDialog);
        }
    }

    @SuppressLint("StringFormatInvalid")
    protected Result runOperation(Tag... tags) {

        try {
            // Only the first tag is processed; execute must receive at least one tag, and any
            // extra tags are ignored.
            processTag(tags[0]);
        } catch (FirmwareException e) {
            return new Result(Status.Error, activity.getString(R.string.noBlutagDedected, activity.getString(R.string.nfc_device_name)));
        } catch (ReadException e) {
            return new Result(Status.Error, activity.getString(R.string.blutagLostTryAgain, activity.getString(R.string.nfc_device_name)));
        } catch (InvalidRecordingException e) {
            // Replace the logistics of the first recording with an empty object.
            if (TdlLogger.getInstance() != null
                && TdlLogger.getInstance().getMeasurements() != null
                && TdlLogger.getInstance().getMeasurements().size() > 0) {
                TdlLogger.getInstance().getMeasurements().get(0)
                        .setLogistics(new JsonObject());
            }
            // A corrupted recording yields a Warning rather than an Error once the first
            // recording's logistics have been reset, which happens only if at least one
            // measurement exists.
            return new Result(Status.Warning, activity.getString(R.string.bluLogisticalDataCorrupted, activity.getString(R.string.recover_aar)));
        } catch (BlulibException e) {
            // Error code 241 gets this message only during StartNewRecording or FINISH_RECORDING;
            // for other operations the exception's own message is used.
            if (this.operation.getOperation() == Operation.StartNewRecording && e.getErrorCode() == 241) {
                return new Result(Status.Error, activity.getString(R.string.recording_no_stoppable));
            }
            if (this.operation.getOperation() == Operation.FINISH_RECORDING && e.getErrorCode() == 241) {
                return new Result(Status.Error, activity.getString(R.string.recording_no_stoppable));
            }
            e.printStackTrace();
            return new Result(Status.Error, e.getMessage());
        }

        return new Result(Status.OK, null);
    }

    protected void handleResult(Result result) {
        // When the activity is finishing, neither the dialog is dismissed nor onResult called.
        if (this.activity.isFinishing()) {
            return;
        }

        // Dismissed before onResult so the subclass can show its own UI without the dialog on top.
        dismissDialog();

        this.onResult(result);
    }

    /**
     * NFC handling done in the background thread.
     *
     * @param tag the scanned tag
     */
    protected abstract void processTag(Tag tag)
            throws BlulibException;

    /**
     * Handles the result of the tag processing on the UI thread.
     *
     * @param result the outcome of the operation
     */
    protected abstract void onResult(Result result);

    /**
     * No-op by default; values passed to publishProgress reach this method on the UI thread.
     */
    protected void updateProgress(Integer ... values) {
    }
}
