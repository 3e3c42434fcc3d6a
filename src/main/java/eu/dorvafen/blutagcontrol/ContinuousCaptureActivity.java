/*
 * Lets the user scan barcodes, or type a code, and assign it as a product description or a
 * tracking number, then writes both onto a Blutag's first measurement when the tag is tapped over
 * NFC. The barcode callback and the manual field feed one shared EditText. Its text is copied into
 * two TextViews, and their watchers enable the link button. linkInformation arms linkPending, and
 * the next NFC intent starts an NfcTask whose operation depends on the logger's recording state at
 * creation. The busy flag, currentOperation and idleOperation are shared between onNewIntent, the
 * task callbacks and endOperation, which releases the flag and restores the screen orientation.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.LoggerMismatchException;
import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blulib.nfc.TagAsyncTask;
import eu.dorvafen.blulib.datalogger.BlutagHandler;
import eu.dorvafen.blulib.datalogger.SettingsRegistry;
import eu.dorvafen.blulib.datalogger.RecordingState;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.format.ScanRecord;
import eu.dorvafen.blutagcontrol.nfc.NfcTask;

/**
 * Scans barcodes continuously and links the scanned product and tracking codes to a Blutag over NFC.
 */
public class ContinuousCaptureActivity extends MainActivity2 {
    private static final String TAG = "ContinuousCaptureActivity";
    private DecoratedBarcodeView barcodeScanner;
    private BeepManager beepManager;
    /**
     * Last code accepted from the camera; scans equal to it are dropped, and it is only replaced
     * by a different code.
     */
    private String lastScannedCode;

    /**
     * Orientation requested before an NFC task locked it to NOSENSOR; endOperation puts it back.
     */
    private int savedOrientation;
    private EditText manualCodeInput;
    private TextView productPharmaText;
    private TextView trackingNumberText;
    private Button productPharmaButton;
    private Button trackingNumberButton;
    private Button linkInformationButton;
    private CheckBox flashLightCheckbox;

    /**
     * Set by linkInformation; onNewIntent ignores tags until it is true. The text watchers clear
     * it again when both target fields become empty.
     */
    private boolean linkPending;
    /**
     * Logger state read once in onCreate; it chooses which NFC operation a tapped tag triggers.
     */
    private RecordingState startState;

    /**
     * Continuous decode callback. It places each new code into the manual input field, where the
     * assign buttons can pick it up.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            //we got a result
            if (result.getText() == null)
                return;
            // Example: a scan of "ABC" followed by a carriage return becomes "ABC", so trailing
            // control characters do not make one code look like two different ones.
            String resultString = result.getText().replaceAll("\\p{Cntrl}", "");       // strip control characters
            // Continuous decoding reports the same code for many frames. Comparing with the last
            // code gives one beep per distinct code. The same code scanned again after another one
            // is accepted anew.
            if (resultString.equals(lastScannedCode))          // prevent duplicate scans
                return;

            lastScannedCode = resultString;
            manualCodeInput.setText(lastScannedCode);
            // The field is made read-only so a scanned value is not edited by accident. setText
            // above has already fired the watcher that enables the assign buttons.
            setEditTextEnabled(manualCodeInput,false);
            manualCodeInput.setVisibility(View.VISIBLE);
            beepManager.playBeepSoundAndVibrate();


        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };
    /**
     * Holder shared with each NfcTask, so an operation changed here or in a result callback is
     * seen through the same object.
     */
    protected NfcTask.OperationHolder currentOperation = null;
    /**
     * Guards against starting a second tag task. onNewIntent claims it with compareAndSet, and it
     * is released by endOperation or by the delayed reset after a START_AND_READ_RECORDING result.
     */
    protected AtomicBoolean busy = new AtomicBoolean(false);   // indicates busy

    /**
     * Task for the tag being processed, or null when none is running.
     */
    private NfcTask nfcTask = null;



    /**
     * Toggles all four properties together; disabling only one of them would still let the field
     * take focus or input.
     */
    private void setEditTextEnabled(EditText editText, boolean condition){
        editText.setFocusable(condition);
        editText.setFocusableInTouchMode(condition);
        editText.setClickable(condition);
        editText.setEnabled(condition);
    }

    /**
     * Asks the package manager whether the device declares a camera flash; onCreate hides the
     * torch checkbox when it does not.
     */
    private boolean hasFlashSupport() {

        boolean hasFeature = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (hasFeature) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Covers only the two assign buttons; the link button is driven by the watchers on the two
     * target TextViews.
     */
    void setButtonsEnabled(boolean enabled) {
        productPharmaButton.setEnabled(enabled);
        trackingNumberButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linkPending = false;
        // Read before any tag is touched. STARTED_BY_BUTTON selects START_AND_READ_RECORDING, and
        // every other state selects UPDATE_LOGISTICAL_INFO.
        startState = TdlLogger.getInstance().getState();



        Intent nfcIntent = getIntent();
        currentOperation = new NfcTask.OperationHolder();
        if (startState == RecordingState.STARTED_BY_BUTTON) {

            currentOperation.setOperation(NfcTask.Operation.START_AND_READ_RECORDING);
        } else {
            currentOperation.setOperation(NfcTask.Operation.UPDATE_LOGISTICAL_INFO);
        }

        // Puts the idle holder on NOTHING. The busy branch of onNewIntent compares against it, and
        // a successful update copies it into currentOperation.
        resetIdleOperation();

        setContentView(R.layout.continuous_scan);

        barcodeScanner =  findViewById(R.id.barcode_scanner);
        barcodeScanner.setStatusText(null);

        // configure the possible barcodes here
        List<BarcodeFormat> formats = Arrays.asList (BarcodeFormat.values());
        // Builds a decoder factory that accepts every format the library defines.
        barcodeScanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeScanner.initializeFromIntent(getIntent());            // configure the scanner from the intent
        // Starts continuous decoding; results arrive at barcodeCallback until the scanner is
        // paused.
        barcodeScanner.decodeContinuous(barcodeCallback);

        //get the flash light checkbox

        flashLightCheckbox = findViewById(R.id.flashLightCheckbox);

        //updating the checkbox status if the flash light is turned on or off


            barcodeScanner.setTorchListener(new DecoratedBarcodeView.TorchListener() {
                // The torch listener keeps the checkbox in step with the real torch state, also
                // when the torch is switched by something other than the checkbox.
                @Override
                public void onTorchOn() {
                    flashLightCheckbox.setChecked(true);
                }

                @Override
                public void onTorchOff() {
                    flashLightCheckbox.setChecked(false);
                }
            });


        // Each accepted scan both beeps and vibrates.
        beepManager = new BeepManager(this);
        beepManager.setBeepEnabled(true);
        beepManager.setVibrateEnabled(true);

        manualCodeInput = findViewById(R.id.enterCodeManually);
        // The field starts read-only and is filled only by scans until the manual checkbox enables
        // typing.
        setEditTextEnabled(manualCodeInput, false);

        productPharmaText = findViewById(R.id.productPharmaTV);
        trackingNumberText = findViewById(R.id.trackingNumberTV);
        productPharmaButton = findViewById(R.id.productPharma);
        trackingNumberButton = findViewById(R.id.trackingNumber);
        linkInformationButton = findViewById(R.id.linkInformation);
        // Assign buttons start disabled and follow the input field's length through the watcher
        // below.
        setButtonsEnabled(false);
        manualCodeInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                                    int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Example: clearing the field in addManually gives length 0 and disables both
                // assign buttons; a scanned "ABC" gives length 3 and enables them.
                setButtonsEnabled(s.length() > 0);
            }
        });
        linkInformationButton.setEnabled(false);

        productPharmaText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                                    int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // The link button needs at least one of the two values. When both are empty, an
                // earlier linkInformation request is cancelled, so a later tap does nothing.
                boolean canLinkInfo = s.length() > 0 || trackingNumberText.getText().length() > 0;
                linkInformationButton.setEnabled(canLinkInfo);
                if(!canLinkInfo) linkPending = false;

            }

        });
        trackingNumberText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                                    int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirror of the product watcher, with the tracking text taken from the edited
                // Editable.
                boolean canLinkInfo = productPharmaText.getText().length() > 0 || s.length() > 0;
                linkInformationButton.setEnabled(canLinkInfo);
                if(!canLinkInfo) linkPending = false;
            }

        });



        // Uses the same checkbox found above, looked up by id again.
        if(!hasFlashSupport())
        {
            findViewById(R.id.flashLightCheckbox).setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera preview is tied to the activity lifecycle and restarts here.
        barcodeScanner.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the activity is not in the foreground.
        barcodeScanner.pause();

    }

    public void pause(View view) {
        barcodeScanner.pause();
    }

    public void resume(View view) {
        barcodeScanner.resume();
    }

    /**
     * Decodes one result through the same callback, so the duplicate check applies as well.
     */
    public void triggerScan(View view) {
        barcodeScanner.decodeSingle(barcodeCallback);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; the activity only handles it when the scanner does
        // not consume it.
        return barcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Switches between camera and keyboard input. Either way the field is cleared, which disables
     * the assign buttons through the watcher.
     */
    public void addManually(View view){


        CheckBox addManualCB = (CheckBox)view;

        if(addManualCB.isChecked()){

            // The camera stops so a scan cannot overwrite what the user is typing.
            barcodeScanner.pause();
            manualCodeInput.getText().clear();
            setEditTextEnabled(manualCodeInput, true);
            manualCodeInput.setHint(R.string.enter_code_manually);
        }
        else {
            // The camera resumes; lastScannedCode is not reset, so the code scanned before still
            // counts as a duplicate.
            barcodeScanner.resume();
            manualCodeInput.setHint(R.string.hint_for_scan);
            manualCodeInput.getText().clear();
            setEditTextEnabled(manualCodeInput, false);
        }

    }
    /**
     * Copies the input field into a target TextView. An empty field leaves the target unchanged,
     * so an assigned value can't be blanked from here.
     */
    private void fillFromManualInput(TextView t) {
        Editable text = manualCodeInput.getText();
        if (text != null ) {
            String value = text.toString();
            if (!value.isEmpty())
                t.setText(value);
        }
    }

    /**
     * Assigns the current input as the product description that saveLogisticalInfo writes.
     */
    public void productPharma(View view){
        fillFromManualInput(productPharmaText);
    }

    /**
     * Assigns the current input as the tracking number, stored under the shipping bill key.
     */
    public void trackingNumber(View view){
        fillFromManualInput(trackingNumberText);
    }

    /**
     * Drives the torch from the checkbox; the torch listener then confirms the state back on the
     * checkbox.
     */
    public void flashLight(View view){

        CheckBox flashLightCB = (CheckBox)view;
        if(flashLightCB.isChecked()){
            barcodeScanner.setTorchOn();
        }
        else{
            barcodeScanner.setTorchOff();
        }


    }

    /**
     * Only arms the link. The write happens in onNewIntent when a tag is presented, and the
     * message asks the user to hold the device near the tag.
     */
    public void linkInformation(View view){
      linkPending = true;
      MessageBar.showMessage(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);

    }

    /**
     * Entry point for tag discovery. It dispatches on currentOperation and runs at most one
     * NfcTask at a time.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onNewIntent(Intent intent) {

        // process only when we got everything
        if(!linkPending) {
            MessageBar.showMessage(this, R.string.firstLinkInfo, false);
            return;
        }

        // The key string is the extra under which Android delivers the discovered Tag.
        Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
        if (tag == null) return;
        // After removal, a re-delivery of this intent carries no tag and stops at the null check
        // above.
        intent.removeExtra("android.nfc.extra.TAG");
        Log.i("REC-currentOp", currentOperation.getOperation().name());
        // if there's already one blutag being processed, don't start another task
        if (busy.compareAndSet(false, true) == false) {
            // Reached when another task holds busy: the tag is not processed as a new task.
            Log.i("REC tested opid", Integer.toString(currentOperation.hashCode()));
            Log.i("REC", currentOperation.getOperation().name());
            // While an operation is active, and not in the FINISH_RECORDING state used by the
            // error dialogs, the tag goes to BlutagHandler's connection instead of a new task.
            if(currentOperation.getOperation() != NfcTask.Operation.FINISH_RECORDING &&
                    (currentOperation.getOperation() != idleOperation.getOperation())) {
                // A positive pendingTagSkips swallows one tag per call, counting down; the update
                // task resets it to 0 when it starts.
                if (pendingTagSkips>0){
                    pendingTagSkips--;
                }else {
                    BlutagHandler.getInstance().connectTag(tag);
                    Log.i("REC", "after processNextTag");
                }
            }
            Log.i("REC", "im busy return");
            return;

        }
        // Back to NOTHING for the idle holder before a new operation begins.
        resetIdleOperation();


        Log.i("REC start new intent", intent.toString());

        // hold current orientation while API calls are running
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
            // Saved only when not already locked, so a second lock keeps the first saved value
            // instead of storing NOSENSOR.
            savedOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        }

        // Each branch builds a task whose processTag runs the tag I/O and whose onResult finishes
        // or offers a retry. Operations without a branch return before any task is built.
        switch(currentOperation.getOperation()) {
            case UPDATE_LOGISTICAL_INFO:
                nfcTask = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, tag, currentOperation) {

                    @Override
                    protected void onResult(final Result result) {
                        // For this operation both OK and Warning count as success; only Error goes
                        // to the dialogs.
                        if (result.getStatus() != Status.Error) {

                            endOperation(currentOperation.getOperation());
                            TdlLogger.getInstance().getCurrentState();

                            // The shared holder now reads NOTHING, so tags arriving while busy are
                            // no longer forwarded by the busy branch.
                            currentOperation.copyFrom(idleOperation);

                            // A warning finishes with RESULT_CANCELED and passes the message to
                            // the caller under the "msg" extra.
                            if (result.getStatus() == Status.Warning) {
                                Intent i = new Intent();
                                i.putExtra("msg", result.getMessage());
                                setResult(RESULT_CANCELED, i);
                            } else {
                                setResult(RESULT_OK, null);
                            }
                            finish();
                        }
                        else if(LoggerMismatchException.class.getSimpleName().equals(result.getMessage())){

                            // A logger mismatch is recognised by the result message equalling the
                            // exception's simple class name. The operation is saved so a button
                            // can restore it, and FINISH_RECORDING stops the busy branch from
                            // forwarding tags while the dialog is open.
                            final NfcTask.Operation oldOperation = currentOperation.getOperation();
                            currentOperation.setOperation(NfcTask.Operation.FINISH_RECORDING);
                            String msg = getResources().getString(R.string.wrong_sensor);
                            final ConfirmDialog confirmDialog = new ConfirmDialog(ContinuousCaptureActivity.this,
                                    R.layout.custom_dialog_cancel_button, msg);
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;
                            int height = metrics.heightPixels;

                            // The dialog is shown before its window is resized to the full display
                            // size taken above.
                            confirmDialog.show();
                            confirmDialog.getWindow().setLayout(width, height);
                            // Cancel restores the saved operation and clears busy, so the user can
                            // present the correct tag.
                            confirmDialog.noButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    endOperation(oldOperation);
                                    confirmDialog.dismiss();

                                }
                            });
                        }else {
                            // Every other error offers a retry, with the operation held the same
                            // way as in the mismatch case.
                            final NfcTask.Operation oldOperation = currentOperation.getOperation();
                            currentOperation.setOperation(NfcTask.Operation.FINISH_RECORDING);
                            Log.i("UPDATE_LOGISTICAL_INFO", result.getMessage());
                            String msg = getResources().getString(R.string.operation_not_completed_try_again);

                            final ConfirmDialog confirmDialog = new ConfirmDialog(ContinuousCaptureActivity.this,
                                    R.layout.custom_dialog_ok_cancel_button, msg);
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;
                            int height = metrics.heightPixels;

                            confirmDialog.show();
                            confirmDialog.getWindow().setLayout(width, height);
                            // Confirming restores the operation and clears busy; the activity
                            // stays, so the next tag retries the write.
                            confirmDialog.yesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    endOperation(oldOperation);
                                    confirmDialog.dismiss();


                                }
                            });
                            // Declining restarts a fresh capture screen and ends this one with
                            // RESULT_CANCELED.
                            confirmDialog.noButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    endOperation(oldOperation);
                                    confirmDialog.dismiss();
                                    Intent intent = new Intent(ContinuousCaptureActivity.this, ContinuousCaptureActivity.class);
                                    startActivity(intent);
                                    setResult(RESULT_CANCELED, null);
                                    finish();

                                }
                            });
                        }

                    }

                    @Override
                    protected void processTag(Tag tag) throws BlulibException {

                        Log.i(" started ", this.toString());
                        // A new update run starts with no pending skips.
                        pendingTagSkips = 0;
                        // Logistical info is written into the first measurement and to the logger
                        // that was read (a different logger throws), then the tag is read; it throws
                        // if there are no measurements.
                        saveLogisticalInfo();
                        BlutagHandler.getInstance().readLogisticalData(tag);
                        BlutagHandler.getInstance().read(tag);
                        // Clears the session queue once the tag's reads are done.
                        NfcTagSession.getInstance().clearQueue();

                        // Recording continues only when hasValidStartDate accepts the first record's
                        // start date.
                        if(hasValidStartDate()) {
                            new RecordingController(ContinuousCaptureActivity.this).processRecording(true, false, true);
                        }
                    }

                };
                break;

            case START_AND_READ_RECORDING:
                nfcTask = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, tag, currentOperation) {

                    @Override
                    protected void onResult(final Result result) {
                        // Unlike the update branch, only OK counts as success here; a warning
                        // takes the retry dialog.
                        if (result.getStatus() == Status.OK) {

                            endOperation(currentOperation.getOperation());
                            setResult(RESULT_OK, null);
                            finish();


                        }
                        else if(LoggerMismatchException.class.getSimpleName().equals(result.getMessage())){

                            // Same mismatch handling as the update branch: hold the operation,
                            // block forwarding, offer cancel.
                            final NfcTask.Operation oldOperation = currentOperation.getOperation();
                            currentOperation.setOperation(NfcTask.Operation.FINISH_RECORDING);
                            String msg =getResources().getString(R.string.wrong_sensor);
                            final ConfirmDialog confirmDialog = new ConfirmDialog(ContinuousCaptureActivity.this,
                                    R.layout.custom_dialog_cancel_button, msg);
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;
                            int height = metrics.heightPixels;

                            confirmDialog.show();
                            confirmDialog.getWindow().setLayout(width, height);
                            confirmDialog.noButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    endOperation(oldOperation);
                                    confirmDialog.dismiss();

                                }
                            });
                        }else{
                            // Retry path: yes keeps the activity open, no ends it with
                            // RESULT_CANCELED without a restart.
                            final NfcTask.Operation oldOperation = currentOperation.getOperation();
                            currentOperation.setOperation(NfcTask.Operation.FINISH_RECORDING);
                            Log.i("START_AND_READ_REC", result.getMessage());
                            String message = getResources().getString(R.string.operation_not_completed_try_again);
                            final ConfirmDialog confirmDialog = new ConfirmDialog(ContinuousCaptureActivity.this,
                                    R.layout.custom_dialog_ok_cancel_button, message);
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;
                            int height = metrics.heightPixels;

                            confirmDialog.show();
                            confirmDialog.getWindow().setLayout(width, height);
                            confirmDialog.yesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    endOperation(oldOperation);
                                    confirmDialog.dismiss();

                                }
                            });
                            confirmDialog.noButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    endOperation(oldOperation);
                                    confirmDialog.dismiss();
                                    setResult(RESULT_CANCELED, null);
                                    finish();

                                }
                            });

                        }

                        // release the busy flag after a short delay
                        new TagAsyncTask() {

                            @Override
                            protected void runWork() {
                                try {
                                    // The background work only waits 3000 ms; deliverResult then
                                    // clears busy, so a new task can start three seconds after any
                                    // result, even with a dialog still open.
                                    Thread.sleep(3000);
                                } catch (final InterruptedException ex) {
                                }
                            }

                            @Override
                            protected void deliverResult(final String ok) {
                                busy.set(false);
                            }

                        }.execute(null, null);
                        // Drops this task reference as soon as the result has been handled.
                        nfcTask = null;

                    }

                    @Override
                    protected void processTag(Tag tag) throws BlulibException {
                        // Same write-then-read order as the update branch, without the queue
                        // clearing and recording step.
                        saveLogisticalInfo();
                        BlutagHandler.getInstance().readLogisticalData(tag);
                        BlutagHandler.getInstance().read(tag);
                    }


                };
                break;
            // No task is built here. nfcTask keeps whatever it held, so the check below decides
            // whether execute runs.
            case SHORT_READ:

                break;
            default:
                // Any other operation, including NOTHING, ends without a task after busy has been
                // claimed.
                return;
        }

        Log.i("post start new intent", intent.toString());

        // Starts the task only when a branch created one.
        if ( nfcTask != null )  {
            nfcTask.execute(tag);
        }

    }

    /**
     * Tags still to be ignored by the busy branch of onNewIntent; counted down there and reset to
     * 0 by the update task.
     */
    private int pendingTagSkips = 0;

    /**
     * Writes the assigned values and one scan entry into the logistics object of the first
     * measurement, leaving other keys in place.
     */
    private void saveLogisticalInfo() {


        // Precondition: the logger holds at least one measurement; otherwise get(0) throws.
        TemperatureRecord firstTr = TdlLogger.getInstance().getMeasurements().get(0);
        // A null logistics object is replaced by a new one attached to the record, so later puts
        // reach the measurement.
        JsonObject logistics = firstTr.getLogistics();

        // put the logistical info from text fields into currentRecord's logistical info
        String billKey = SettingsRegistry.ProductField.__shippingBill.name();
        String descriptionKey = SettingsRegistry.ProductField.__productDescription.name();
        String existingBill;
        String existingDescription;
        if(logistics == null) {
            logistics = new JsonObject();
            firstTr.setLogistics(logistics);
            existingBill = null;
            existingDescription = null;
        } else {
            // Stored values are kept so the scan record can fall back to them when a field on
            // screen is empty.
            existingBill = logistics.getString(billKey, (String) null);
            existingDescription = logistics.getString(descriptionKey, (String) null);
        }
        // String.valueOf on the TextView text yields its content, "" when empty, and the checks
        // below treat "" as not set.
        String shippingBill = String.valueOf(trackingNumberText.getText());
        String description = String.valueOf(productPharmaText.getText());

        // Only non-empty values overwrite. Example: description "P1" with an empty tracking field
        // replaces the description but keeps the stored bill.
        if(description != null && !description.isEmpty()) logistics.put( descriptionKey, (Object) description);
        if(shippingBill != null && !shippingBill.isEmpty()) logistics.put(billKey, (Object) shippingBill);

        // Coordinates are set only when the logger has a location; otherwise lat and lon stay at
        // the record's defaults.
        final Location location = TdlLogger.getInstance().getLocation();
        final ScanRecord scanRecord = new ScanRecord();
        if (location != null) {
            scanRecord.setLat(location.getLatitude());
            scanRecord.setLon(location.getLongitude());
        }

        // Example: an empty description on screen and a stored "P1" give the scan record prod
        // "P1"; with no stored value it gets null.
        if(description != null && !description.isEmpty()) {
            scanRecord.setProd(description);
        } else {
            scanRecord.setProd(existingDescription);
        }

        if(shippingBill != null && !shippingBill.isEmpty()) {
            scanRecord.setTrackNo(shippingBill);
        } else {
            scanRecord.setTrackNo(existingBill);
        }
        // Seconds since the epoch by integer division, e.g. 1234567 ms becomes 1234.
        scanRecord.setUtc(new Date().getTime()/1000);
        JsonArray listEntry = logistics.optJsonArray(ScanRecord.Field.ExtLogInfo.name());
        // A new list gets the serialized scan record at index 0 and the list type marker at index
        // 1; later scan records are appended.
        if(listEntry == null) {
            listEntry = new JsonArray();
            logistics.put(ScanRecord.Field.ExtLogInfo.name(), listEntry);
            listEntry.put(0, scanRecord.toDataMap());
            listEntry.put(1, JsonObject.EMPTY);
        } else {
            // Appends at the current length. A list holding the first record and the marker has
            // length 2, so the next record goes to index 2.
            listEntry.put(listEntry.length(), scanRecord.toDataMap());
        }
    }

    /**
     * True only when the logger exists, has a non-empty measurement list, and the first record has
     * a start date whose seconds are below Integer.MAX_VALUE. Example: a start of 2147483647000 ms
     * gives 2147483647 s, equal to the limit, so it returns false.
     */
    public static boolean hasValidStartDate(){
 return !(TdlLogger.getInstance() == null || TdlLogger.getInstance().getMeasurements() == null ||
                TdlLogger.getInstance().getMeasurements().size() <= 0 ||
                TdlLogger.getInstance().getMeasurements().get(0) == null ||
                TdlLogger.getInstance().getMeasurements().get(0).getStartDate() == null ||
                TdlLogger.getInstance().getMeasurements().get(0).getStartDate().getTime()/1000 >= Integer.MAX_VALUE);
    }



    /**
     * Common exit of every result path. It clears busy, restores the operation when one is given
     * (null keeps the current one), drops the task and restores the orientation saved in
     * onNewIntent.
     */
    private void endOperation(NfcTask.Operation oldOperation) {
        busy.set(false);
        if(oldOperation != null) {
            currentOperation.setOperation(oldOperation);
        }
        nfcTask = null;
        // savedOrientation is only meaningful after onNewIntent stored it before locking.
        setRequestedOrientation(savedOrientation);
        Log.i("nfc", "setting not busy ");

    }

    /**
     * The idle holder only ever holds NOTHING. Operations are compared against it, and it is
     * copied over currentOperation after a successful update.
     */
    private void resetIdleOperation(){
        idleOperation.setOperation(NfcTask.Operation.NOTHING);
    }
    /**
     * Created with the activity, so it is in place before onCreate calls resetIdleOperation.
     */
    private NfcTask.OperationHolder idleOperation = new NfcTask.OperationHolder();
}
