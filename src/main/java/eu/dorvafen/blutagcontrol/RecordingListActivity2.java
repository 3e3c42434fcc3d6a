/*
 * Drives a temperature data logger over NFC: it shows the current recording's summary table and
 * the buttons that fit the logger's recording state, and turns a tag tap into an NFC operation.
 * Menu items and buttons only choose the pending operation in operationState. When a tag intent
 * arrives, onNewIntent builds an NfcTask for that operation; the task does the tag work in
 * processTag and updates the screen in onResult. The busy flag stops a second task from starting
 * while one runs. resetBusyStateAfterDelay clears busy after a 3 s pause, restores the default
 * operation and the saved screen orientation. The class also counts scans not yet uploaded for the
 * menu badge and routes permission and activity results for continuous capture.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.FirmwareException;
import eu.dorvafen.blulib.exception.InvalidRecordingException;
import eu.dorvafen.blulib.exception.TagReadException;
import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.config.AppPreferences.PrefKey;
import eu.dorvafen.blulib.config.AppPreferences.TempUnit;
import eu.dorvafen.blulib.datalogger.BlutagHandler;
import eu.dorvafen.blulib.datalogger.TagInfo.InfoKey;
import eu.dorvafen.blulib.datalogger.TagInfo.ParamKey;
import eu.dorvafen.blulib.datalogger.ProfileRegistry;
import eu.dorvafen.blulib.datalogger.RecordingState;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blulib.nfc.TagAsyncTask;
import eu.dorvafen.blulib.rest.model.AuthData;
import eu.dorvafen.blutagcontrol.format.CompletionEvent;
import eu.dorvafen.blutagcontrol.format.LocationChecker;
import eu.dorvafen.blutagcontrol.model.Scan;
import eu.dorvafen.blutagcontrol.model.ScanInfo;
import eu.dorvafen.blutagcontrol.nfc.NfcTask;
import eu.dorvafen.blutagcontrol.nfc.NfcTask.Operation;
import eu.dorvafen.blutagcontrol.nfc.NfcTask.OperationHolder;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Abstract activity built on MainActivity2; the layout, the NFC dispatch and the summary rendering
 * all live here, and subclasses can override the protected hooks such as bindButtons,
 * updateButtonVisibility and showRecordingSummary.
 */
public abstract class RecordingListActivity2 extends MainActivity2 {
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    protected BlutagInfoFragment blutagInfoFragment = null;
    protected RecordingListFragment recordingListFragment = null;

    private static AuthData cachedAuth;

    /**
     * Set to true by compareAndSet in onNewIntent when a tap starts an operation, and set back to
     * false only in resetBusyStateAfterDelay's deliverResult, so every tap in between takes the
     * busy branch.
     */
    protected AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Operation the next tag tap will run. It stays null until prepareNfcOperation copies
     * defaultOperationState into it; after that, menu items and buttons overwrite its operation,
     * and finished tasks copy the default back into it.
     */
    protected OperationHolder operationState = null;

    /**
     * Holds the PIN typed in the finish dialog; it starts at 65535 and keeps its last value when
     * the field is left empty.
     */
    private int pin = 65535;
    private boolean hasPendingOperation = false;

    /**
     * findViewById only searches the inflated layout, so this must run after setContentView, as
     * onCreate does.
     */
    protected void bindButtons() {
        startButton = findViewById(R.id.startRecordingButton);
        restartButton = findViewById(R.id.restartRecordingButton);
        finishButton = findViewById(R.id.finishRecordingButton);
        recordingDetailsButton = findViewById(R.id.recordingDetailsButton);
        linkExternalInfoButton = findViewById(R.id.linkExternalInfoButton);
        blutagDetailsButton = findViewById(R.id.blutagDetailsButton);
    }

    /**
     * Shown or hidden per recording state by updateButtonVisibility; hideStartButtons hides the
     * first three in one step.
     */
    protected Button startButton;
    protected Button restartButton;
    protected Button finishButton;
    protected Button recordingDetailsButton;
    protected Button startVirtualButton;
    protected Button linkExternalInfoButton;
    protected Button blutagDetailsButton;

    /**
     * Receives the table built by showRecordingSummary; it is emptied before each rebuild and
     * null-checked where the summary is cleared.
     */
    protected ScrollView summaryContainer;
    /**
     * Task created for the current tap; onDestroy dismisses its dialog, and
     * resetBusyStateAfterDelay clears the reference.
     */
    private NfcTask activeOperation = null;
    /**
     * Fallback operation: SHORT_READ, or SHORT_READ_FINISH_RECORDING when the finish-after-read
     * preference is on. prepareNfcOperation sets it, and operationState is reset to it after each
     * task.
     */
    private OperationHolder defaultOperationState = new OperationHolder();

    /**
     * The order of steps matters: the layout comes before bindButtons, the summary and buttons are
     * drawn from TdlLogger's current state, savedOrientation is captured before any tap can lock
     * it, and prepareNfcOperation runs last so operationState exists before onResume replays an
     * intent through onNewIntent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_list);

        bindButtons();
        checkNfcAvailable(this);

        showSummaryIfStarted();
        updateButtonVisibility();
        recordingController =  new RecordingController(this);
        savedOrientation = getRequestedOrientation();
        setupToolbar();
        prepareNfcOperation();
    }

    /**
     * Maps the logger's RecordingState to button visibility. A null state returns at once and
     * leaves every button as it was. The details button is re-enabled here because
     * hideStartButtons disables it. A state with no case below changes only that enabled flag.
     */
    protected void updateButtonVisibility() {
        RecordingState recordingState = TdlLogger.getInstance().getState();
        if (recordingState == null)
            return;
        recordingDetailsButton.setEnabled(true);
        switch (recordingState) {
            // Fresh logger: only starting a recording is offered.
            case NEW:
                startButton.setVisibility(View.VISIBLE);
                restartButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                recordingDetailsButton.setVisibility(View.GONE);
                startVirtualButton.setVisibility(View.GONE);
                linkExternalInfoButton.setVisibility(View.GONE);
                break;
            // Running recording: restart is offered only when ProfileRegistry reports the newer
            // firmware.
            case STARTED:
                startButton.setVisibility(View.GONE);
                if (ProfileRegistry.hasNewFirmware()) {
                    restartButton.setVisibility(View.VISIBLE);
                }else {
                    restartButton.setVisibility(View.GONE);
                }
                finishButton.setVisibility(View.VISIBLE);
                recordingDetailsButton.setVisibility(View.VISIBLE);
                startVirtualButton.setVisibility(View.GONE);
                linkExternalInfoButton.setVisibility(View.VISIBLE);
                break;
            // Started from the device button: the virtual-button start is offered only on the
            // high-end model.
            case STARTED_BY_BUTTON:
                startButton.setVisibility(View.GONE);
                restartButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                recordingDetailsButton.setVisibility(View.GONE);
                if (ProfileRegistry.isHighEndModel()) {
                    startVirtualButton.setVisibility(View.VISIBLE);
                } else {
                    startVirtualButton.setVisibility(View.GONE);
                }
                linkExternalInfoButton.setVisibility(View.VISIBLE);
                break;
            // Waiting for a delayed start: finishing is the only action.
            case STARTED_WITH_DELAY:
                startButton.setVisibility(View.GONE);
                restartButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                recordingDetailsButton.setVisibility(View.GONE);
                startVirtualButton.setVisibility(View.GONE);
                linkExternalInfoButton.setVisibility(View.GONE);
                break;
            // Finished: the user can start, restart or inspect the recording.
            case FINISHED:
                startButton.setVisibility(View.VISIBLE);
                restartButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                recordingDetailsButton.setVisibility(View.VISIBLE);
                startVirtualButton.setVisibility(View.GONE);
                linkExternalInfoButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Integer.MAX_VALUE * 1000L = 2,147,483,647,000 ms. The L suffix keeps the product in long
     * arithmetic instead of overflowing int. A start date below this value is treated as a real
     * start; at or above it, the summary shows the waiting-for-manual-start layout.
     */
    private final static long FIRST_GOOD_TIME = Integer.MAX_VALUE * 1000L;
    /**
     * Tests the whole chain step by step, so a missing logger, an empty list, a null record, date
     * or array, or an unset start date yields false instead of an exception. Tap results use it to
     * decide whether recordingController.applyAutoSettings runs.
     */
    private boolean hasRecordedData() {
        return (TdlLogger.getInstance() != null && TdlLogger.getInstance().getMeasurements() != null && TdlLogger.getInstance().getMeasurements().size() > 0 &&
                TdlLogger.getInstance().getMeasurements().get(0) != null && TdlLogger.getInstance().getMeasurements().get(0).getRegistrationStartDate() != null && TdlLogger.getInstance().getMeasurements().get(0).getRegistrationStartDate().getTime() < FIRST_GOOD_TIME &&
                TdlLogger.getInstance().getMeasurements().get(0).getTemperatures() != null && TdlLogger.getInstance().getMeasurements().get(0).getTemperatures().length > 0);
    }


    /**
     * Any state other than NEW, including a null state, draws the summary.
     */
    protected void showSummaryIfStarted() {
        RecordingState current = TdlLogger.getInstance().getState();
        if (current != RecordingState.NEW) {
            showRecordingSummary();
        }
    }

    /**
     * The raw readings are integers in tenths. For example, temp 235, hum 456 and externalTemp
     * null become 23.5 and 45.6, with no external value. A null humidity or external reading stays
     * null, so formatTemperatureValues leaves that part out.
     */
    private StringBuffer formatTemperatureInputs(int temp, Integer hum, Integer externalTemp, AppPreferences.TempUnit tempUnit, String tempUnitSymbol, NumberFormat temperatureFormat) {
        double dTemp = (double) temp / 10;
        Double dHum = hum==null?null:(double) hum / 10;
        Double dExternalTemp = externalTemp==null?null:(double) externalTemp / 10;
        return formatTemperatureValues(dTemp, dHum, dExternalTemp, tempUnit, tempUnitSymbol, temperatureFormat);
    }

    /**
     * Returns value alone when externalValue is null, otherwise "value / externalValue", for
     * example "12 / 3".
     */
    private String joinWithSlash(String value, String externalValue){
        if(externalValue!=null){
            return new StringBuffer(value).append(" / ").append(externalValue).toString();
        } else{
            return value;
        }
    }

    /**
     * Builds "temp+symbol / hum% / ext+symbol", leaving out each null part. Only the two
     * temperatures are converted when the unit is F; humidity is never converted. Example in C:
     * 23.5, 45.6, null gives "23.5", the unit symbol, then " / 45.6%".
     */
    private StringBuffer formatTemperatureValues(double temp, Double hum, Double externalTemp, AppPreferences.TempUnit tempUnit, String tempUnitSymbol, NumberFormat temperatureFormat) {
        if (tempUnit == TempUnit.F)
            temp = AppPreferences.celsiusToFahrenheit(temp);
        StringBuffer ret = new StringBuffer(temperatureFormat.format(temp))
                .append(tempUnitSymbol);
        if (hum != null) {
            ret.append(" / ").append(temperatureFormat.format(hum)).append('%');
        }
        if (externalTemp != null) {
            double dExternalTemperature = externalTemp;
            if (tempUnit == TempUnit.F)
                dExternalTemperature = AppPreferences.celsiusToFahrenheit(dExternalTemperature);
            ret.append(" / ").append(temperatureFormat.format(dExternalTemperature))
                    .append(tempUnitSymbol);
        }
        return ret;
    }

    /**
     * Renders the first measurement in one of three layouts. A real start with no end date shows
     * the delayed-start wait. A real start with an end date shows last, min, max, mean, MKT and
     * breach rows. A start date at or above FIRST_GOOD_TIME shows the manual-start wait with the
     * configured parameters. An empty list, or missing temperature statistics, returns before
     * summaryContainer is touched, so the previous table stays on screen.
     */
    protected void showRecordingSummary() {
        TableBuilder tableBuilder = new TableBuilder(this);
        tableBuilder.setRightTextSize(16);

        ArrayList<TemperatureRecord> measurements = TdlLogger.getInstance().getMeasurements();

        if (measurements.size() == 0)
            return;

        TemperatureRecord tempRecord = measurements.get(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        if (tempRecord.getRegistrationStartDate().getTime() < FIRST_GOOD_TIME) {
            // With no end date, no sample exists yet, so only the scheduled start date is listed.
            if (tempRecord.getEndDate() == null) {
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.waitingForDelayedStart), dateFormat.format(tempRecord.getRegistrationStartDate())));
            } else {
                TemperatureRecord.Statistics tempStats = tempRecord.getTemperatureStats();
                TemperatureRecord.Statistics externalTempStats = tempRecord.getExternalStats();
                TemperatureRecord.Statistics hStats = tempRecord.getHumidityStats();
                if(tempStats==null) return;
                // With the "0.0" pattern and HALF_UP, a value of 23.25 is shown as "23.3", with
                // one decimal place.
                NumberFormat temperatureFormat = new DecimalFormat("0.0");
                AppPreferences.TempUnit tempUnit = AppPreferences.getInstance(getApplication()).getTempUnit();
                temperatureFormat.setRoundingMode(RoundingMode.HALF_UP);
                String tempUnitSymbol = AppPreferences.getInstance(getApplication()).getTempUnitSymbol();
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.last_temp_recorded_date), dateFormat.format(tempRecord.getEndDate())));
                // Humidity and external readings are fetched only when their arrays exist;
                // otherwise null is passed and that part of the cell is left out.
                StringBuffer temperatures = formatTemperatureInputs(tempRecord.getLastTemperature(), tempRecord.getHumidities() == null ? null : tempRecord.getLastHumidity(), tempRecord.getExternalTemperatures() == null ? null : tempRecord.getLastExternalTemperature(), tempUnit, tempUnitSymbol, temperatureFormat);
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.last_temp_recorded), temperatures.toString()));
                // Min and max are raw tenths and go through formatTemperatureInputs. Mean and MKT
                // below are passed straight to formatTemperatureValues, without the divide by 10.
                temperatures = formatTemperatureInputs(tempStats.getMin(), hStats == null ? null : hStats.getMin(), externalTempStats==null?null:externalTempStats.getMin(), tempUnit, tempUnitSymbol, temperatureFormat);
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.min_temp_recorded), temperatures.toString()));
                temperatures = formatTemperatureInputs(tempStats.getMax(), hStats == null ? null : hStats.getMax(), externalTempStats==null?null:externalTempStats.getMax(), tempUnit, tempUnitSymbol, temperatureFormat);
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.max_temp_recorded), temperatures.toString()));
                temperatures = formatTemperatureValues(tempStats.getMean(), hStats == null ? null : hStats.getMean(), externalTempStats==null?null:externalTempStats.getMean(), tempUnit, tempUnitSymbol, temperatureFormat);
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.avg_temp_recorded), temperatures.toString()));
                // The MKT row never has a humidity part.
                temperatures = formatTemperatureValues(tempStats.getMkt(), null,  externalTempStats==null?null:externalTempStats.getMkt(), tempUnit, tempUnitSymbol, temperatureFormat);
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.MKT), temperatures.toString()));
                // Internal and external values are joined by joinWithSlash. With breach counts of
                // 3 and 1 the cell reads "3 / 1"; without external stats it reads "3".
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.breaches_duration), joinWithSlash(ByteUtils.formatDuration(tempStats.getBreachDuration()), externalTempStats==null?null:ByteUtils.formatDuration(externalTempStats.getBreachDuration()))));
                tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.breaches_count), joinWithSlash(Integer.toString(tempStats.getBreachCount()), externalTempStats!=null?Integer.toString(externalTempStats.getBreachCount()):null)));
            }
        } else {
            // Manual-start layout: it lists the parameters stored in the record's value map
            // instead of statistics.
            AppPreferences.TempUnit tempUnit = AppPreferences.getInstance(getApplication()).getTempUnit();

            tempRecord.getValues();
            long value = 0l;
            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.waitingForManualStart), ""));
            String name = ParamKey.measurementCycle.name();
            value = tempRecord.getValues().getLong(name);
            // The cycle row is formatted from getMeasurementInterval as a duration.
            String valueText = ByteUtils.formatDuration(tempRecord.getMeasurementInterval());

            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.measurementCycle), valueText));
            name = ParamKey.minTemp.name();
            value = tempRecord.getValues().getLong(name);
            // The thresholds are read as long, cast to int and formatted by
            // RecordingDetailFragment.formatValue for the current unit, then the unit symbol is
            // appended.
            valueText = RecordingDetailFragment.formatValue((int) value, tempUnit) + AppPreferences.getInstance(getApplication()).getTempUnitSymbol();
            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.minTemp), valueText));
            name = ParamKey.maxTemp.name();
            value = tempRecord.getValues().getLong(name);
            valueText = RecordingDetailFragment.formatValue((int) value, tempUnit) + AppPreferences.getInstance(getApplication()).getTempUnitSymbol();
            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.maxTemp), valueText));
            name = ParamKey.decisionParam1.name();
            value = tempRecord.getValues().getLong(name);
            // Only the low 15 bits are shown. For example, a stored 0x8005 displays as 5.
            valueText = Long.toString(value & 0x7fffL);
            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.decisionParam1), valueText));
            name = ParamKey.decisionParam2.name();
            value = tempRecord.getValues().getLong(name);
            valueText = Long.toString(value & 0x7fffL);
            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.decisionParam2), valueText));
        }
        // Reached only after a table was built, so the old content is replaced in a single swap.
        summaryContainer.removeAllViews();
        summaryContainer.addView(tableBuilder.build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Refreshes the badge count, then replays the launching intent through onNewIntent so a tag
     * that opened or resumed the activity is handled. onNewIntent removes the tag extra, so a
     * later resume does not run the same tag again.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshRecordingCount();
        onNewIntent(getIntent());
    }

    /**
     * Sleeps 3000 ms in runWork before deliverResult clears busy, copies the default operation
     * back into operationState and restores the saved orientation. Taps during those 3 s go into
     * onNewIntent's busy branch. An interrupt only ends the wait early.
     */
    private void resetBusyStateAfterDelay() {
        (new TagAsyncTask(){
            @Override
            protected void runWork() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }

            @Override
            protected void deliverResult(String value) {
                busy.set(false);
                operationState.copyFrom(defaultOperationState);
                activeOperation = null;
                setRequestedOrientation(savedOrientation);
                Log.i("nfc", "setting not busy ");
            }
        }).execute(null, null);
        // Cleared at once as well, so onDestroy during the pause has no task left to dismiss.
        activeOperation = null;
    }

    /**
     * Entry point for every tag tap. It either starts one NfcTask for the pending operation or,
     * while busy, hands the tag on without starting anything.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void onNewIntent(final Intent intent) {
        final Tag currentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // An intent without a tag is ignored. Removing the extra stops onResume's replay of
        // getIntent from handling the same tag twice.
        if (currentTag == null)
            return;
        intent.removeExtra(NfcAdapter.EXTRA_TAG);

        // compareAndSet lets only one tap start an operation. While busy, the tag is passed to
        // BlutagHandler.connectTag unless the pending operation is SHORT_READ. SHORT_READ's retry
        // loop sets its operation to RECOVER_AAR_AFTER_READ, which is not SHORT_READ.
        if (!busy.compareAndSet(false, true)) {
            Log.i("REC tested opid", Integer.toString(operationState.hashCode()));
            Log.i("REC", operationState.getOperation().name());
            if (operationState.getOperation() != Operation.SHORT_READ) {
                BlutagHandler.getInstance().connectTag(currentTag);
                Log.i("REC", "after processNextTag");
            }
            Log.i("REC", "im busy return");
            return;
        } else {
            // This re-reads the preference on every tap. operationState is created only when null,
            // so an operation picked from a menu or button is kept.
            prepareNfcOperation();
            Log.i("start new intent", intent.toString());
            // Locks rotation while the tag is worked on. The current value is saved only when it
            // is not already NOSENSOR, so a lock left from an earlier tap never becomes the value
            // that resetBusyStateAfterDelay restores.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
                savedOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
            // Each case pairs processTag (the tag work) with onResult (the screen update), and
            // each onResult path ends in resetBusyStateAfterDelay. The dialog path of
            // SHORT_READ_FINISH_RECORDING reaches it only when OK is pressed. The default case
            // creates no task.
            switch (operationState.getOperation()) {
                // Resets the tag. Both success and a warning are reported as recovered.
                case RECOVER_AAR:
                    activeOperation = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, currentTag) {
                        @Override
                        protected void onResult(Result result) {
                            if (result.getStatus() != NfcTask.Status.Error)
                                MessageBar.showMessage(activity, R.string.aar_recovered, true);
                            else
                                MessageBar.showMessage(activity, R.string.operation_not_completed_try_again, false);
                            resetBusyStateAfterDelay();
                        }

                        @Override
                        protected void processTag(Tag tag) throws BlulibException {
                            BlutagHandler.getInstance().resetTag(tag);
                        }
                    };
                    break;
                // Erases the tag. On success or warning, the first record is stamped finished at
                // the current time and the state becomes FINISHED; a warning still counts as
                // finished but shows its message.
                case FINISH_RECORDING:
                    activeOperation = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, currentTag, operationState) {
                        @Override
                        protected void onResult(Result result) {
                            if (result.getStatus() != NfcTask.Status.Error) {
                                TemperatureRecord rec = TdlLogger.getInstance().getMeasurements().get(0);
                                rec.setRegistrationFinishDate(new Date());
                                TdlLogger.getInstance().setState(RecordingState.FINISHED);
                                updateButtonVisibility();
                                if (result.getStatus() == NfcTask.Status.Warning)
                                    MessageBar.showMessage(activity, result.getMessage(), false);
                                else
                                    MessageBar.showMessage(activity, R.string.recording_was_finished, true);
                            } else {
                                MessageBar.showMessage(activity, result.getMessage(), false);
                            }
                            resetBusyStateAfterDelay();
                        }

                        @Override
                        protected void processTag(Tag tag) throws BlulibException {
                            BlutagHandler.getInstance().eraseTag(tag);
                        }
                    };
                    break;
                // Resumes recording by writing the first record back. On success or warning the
                // state becomes STARTED.
                case RESTART_NEW_RECORDING:
                    activeOperation = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, currentTag, operationState) {
                        @Override
                        protected void onResult(Result result) {
                            if (result.getStatus() != NfcTask.Status.Error) {
                                TdlLogger.getInstance().setState(RecordingState.STARTED);
                                updateButtonVisibility();
                                if (result.getStatus() == NfcTask.Status.Warning)
                                    MessageBar.showMessage(activity, result.getMessage(), false);
                                else
                                    MessageBar.showMessage(activity, R.string.new_recording_restarted, true);
                            } else {
                                MessageBar.showMessage(activity, result.getMessage(), false);
                            }
                            resetBusyStateAfterDelay();
                        }

                        @Override
                        protected void processTag(Tag tag) throws BlulibException {
                            // Before writing, both PINs are set to 65535, the start delay to 0,
                            // and the "$$pos" logistics entry is removed. Newer firmware gets the
                            // full recording data; older firmware gets only the logistical data.
                            TemperatureRecord record = TdlLogger.getInstance().getMeasurements().get(0);
                            record.setReadTempPin(65535);
                            record.setFinishRecordingPin(65535);
                            record.setStartRecordingDelay(0);
                            record.getLogistics().remove("$$pos");
                            if (ProfileRegistry.hasNewFirmware())
                                BlutagHandler.getInstance().writeRecordingData(tag, record, false);
                            else
                                BlutagHandler.getInstance().writeLogisticalData(tag, record);
                        }
                    };
                    break;
                // Reads the logger, then erases it when the last recording is still open. The
                // result is shown in a modal dialog rather than the message bar.
                case SHORT_READ_FINISH_RECORDING:
                    activeOperation = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, currentTag) {
                        @Override
                        protected void onResult(NfcTask.Result result) {
                            if (result.getStatus() != NfcTask.Status.Error) {
                                if (summaryContainer != null)
                                    summaryContainer.removeAllViews();
                                TdlLogger.getInstance().getCurrentState();
                                updateButtonVisibility();

                                showSummaryIfStarted();
                                // operationState is reset before the dialog appears, but busy
                                // stays set until OK is pressed, plus the 3 s pause.
                                operationState.copyFrom(defaultOperationState);
                                String msg = (result.getStatus() == NfcTask.Status.Warning) ?
                                        result.getMessage() : getString(R.string.operation_successfully_completed_dismiss_reader);
                                AlertDialog.Builder adb = new AlertDialog.Builder(RecordingListActivity2.this);
                                adb.setMessage(Html.fromHtml("<Big>" + msg + "</Big>"));

                                adb.setPositiveButton(Html.fromHtml("<Big>" + getString(R.string.OK) + "</Big>"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Auto settings run only when the read produced a real
                                        // recording with temperatures.
                                        if (hasRecordedData())
                                            recordingController.applyAutoSettings();
                                        resetBusyStateAfterDelay();
                                    }
                                });
                                AlertDialog alert11 = adb.create();
                                // The show listener must be attached before show(), because it
                                // fires when the dialog appears.
                                styleDialogButton(alert11);
                                alert11.show();
                            } else {
                                MessageBar.showMessage(activity, R.string.operation_not_completed_try_again, false);
                                resetBusyStateAfterDelay();
                            }
                        }

                        @Override
                        protected void processTag(Tag tag) throws BlulibException {
                            BlutagHandler.getInstance().read(tag);

                            ArrayList<TemperatureRecord> rec = TdlLogger.getInstance().getMeasurements();
                            // A logger without recordings has none to summarise or finish.
                            if (rec.isEmpty()) {
                                return;
                            }
                            // Statistics are computed only for a real start, matching the
                            // summary's date test.
                            if (rec.get(0).getRegistrationStartDate().getTime() < FIRST_GOOD_TIME) {
                                rec.get(0).computeStatistics();
                            }
                            Date finishDate = rec.get(rec.size() - 1).getRegistrationFinishDate();
                            // This is the same open-recording test that canStartNewRecording uses:
                            // no finish date, or one at epoch 0, while the logger reports a last
                            // start date above 0. Only then is the tag erased and the record
                            // closed at the current time.
                            if ((finishDate == null || finishDate.getTime() == 0) && TdlLogger.getInstance().getDataMap().getLong(InfoKey.lastRecordingStartDate.name()) > 0) {
                                BlutagHandler.getInstance().eraseTag(tag);
                                rec.get(rec.size() - 1).setRegistrationFinishDate(new Date());
                            }

                        }
                    };
                    break;
                // Plain read with retries. On success or warning it redraws the summary and may
                // apply auto settings.
                case SHORT_READ:
                    activeOperation = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, currentTag, operationState) {
                        @Override
                        protected void onResult(NfcTask.Result result) {
                            if (result.getStatus() != NfcTask.Status.Error) {
                                if (summaryContainer != null)
                                    summaryContainer.removeAllViews();
                                TdlLogger.getInstance().getCurrentState();
                                updateButtonVisibility();
                                showSummaryIfStarted();
                                operationState.copyFrom(defaultOperationState);
                                if (result.getStatus() == NfcTask.Status.Warning)
                                    MessageBar.showMessage(RecordingListActivity2.this, result.getMessage(), false);
                                else
                                    MessageBar.showMessage(RecordingListActivity2.this, R.string.operation_successfully_completed, true);
                                if (hasRecordedData())
                                    recordingController.applyAutoSettings();
                            } else {
                                MessageBar.showMessage(RecordingListActivity2.this, result.getMessage(), false);
                            }
                            resetBusyStateAfterDelay();
                        }

                        @Override
                        protected void processTag(Tag tag) {
                            try {
                                Log.i(" started ", this.toString());
                                // The current operation is saved and restored in the finally
                                // block, whether the read succeeds or throws.
                                Operation oldOp = operation.getOperation();
                                // The session is cleared and given this tag before readTagInfo,
                                // which is called without a tag argument.
                                NfcTagSession session = NfcTagSession.getInstance();
                                session.resetState();
                                session.offerTag(tag);
                                boolean workFinished = false;
                                InvalidRecordingException inre = null;
                                int tries = 0;
                                try {
                                    // Trace: if readTagInfo throws FirmwareException three times,
                                    // tries goes 0, 1, 2 with a startTag call after each of the
                                    // first two failures, and the third failure is rethrown. That
                                    // gives at most three reads and two startTag calls. An
                                    // exception from startTag leaves the loop at once.
                                    while (!workFinished) {
                                        try {
                                            Log.i("REC", "pre readBlutag");
                                            BlutagHandler.getInstance().readTagInfo(false);
                                            workFinished = true;
                                        } catch (TagReadException e) {
                                            // This throw comes from a catch clause, so the sibling
                                            // catch below does not see it. A TagReadException
                                            // therefore ends the read without any retry.
                                            throw new FirmwareException();
                                        } catch (FirmwareException | InvalidRecordingException e) {
                                            // Only the first InvalidRecordingException is kept. It
                                            // is thrown after the statistics, even if a later read
                                            // succeeded.
                                            if (e instanceof InvalidRecordingException && inre == null)
                                                inre = (InvalidRecordingException) e;
                                            if (tries < 2) {
                                                operation.setOperation(Operation.RECOVER_AAR_AFTER_READ);
                                                Log.i("REC set opid", Integer.toString(operation.hashCode()));
                                                Log.i("REC set op", operation.getOperation().name());
                                                Log.i("REC", "pre recoverAarWithoutTest");
                                                BlutagHandler.getInstance().startTag(tag);
                                                Log.i("REC", "after recoverAarWithoutTest");
                                                tries++;
                                            } else {
                                                // After the retries run out, the current exception
                                                // is rethrown when no InvalidRecordingException was
                                                // seen. Otherwise the loop just stops, and the saved
                                                // one is thrown at the end.
                                                if (inre==null)
                                                    throw e;
                                                else{
                                                    workFinished = true;
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    operation.setOperation(oldOp);
                                }
                                ArrayList<TemperatureRecord> rec = TdlLogger.getInstance().getMeasurements();
                                if (rec.size() > 0 && rec.get(0).getRegistrationStartDate().getTime() < FIRST_GOOD_TIME) {
                                    rec.get(0).computeStatistics();
                                }
                                Log.i("finished", this.toString());
                                if (inre!=null) throw inre;
                            } catch (Throwable thrown) {
                                // Everything caught, unchecked exceptions included, is rethrown as
                                // the same object. The leading throw lets the compiler accept this
                                // as the end of the method, although sneakyThrow never returns.
                                throw sneakyThrow(thrown);
                            }
                        }

                        // Rethrows checked tag exceptions from a method without a throws clause
                        @SuppressWarnings("unchecked")
                        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                            // T is erased at runtime, so this cast checks nothing and the original
                            // Throwable leaves unchanged, with its own type, for NfcTask to
                            // handle.
                            throw (T) thrown;
                        }
                    };
                    break;
                // Starts recording as if the logger's button had been pressed: it writes the
                // recording with writeRecording, then computes statistics when the start date is
                // real.
                case START_RECORDING_VIRTUAL_BUTTON:
                    activeOperation = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, currentTag, operationState) {
                        @Override
                        protected void onResult(Result result) {
                            if (result.getStatus() != NfcTask.Status.Error) {
                                if (summaryContainer != null)
                                    summaryContainer.removeAllViews();
                                TdlLogger.getInstance().getCurrentState();
                                updateButtonVisibility();

                                showSummaryIfStarted();
                                operationState.copyFrom(defaultOperationState);
                                if (result.getStatus() == NfcTask.Status.Warning)
                                    MessageBar.showMessage(RecordingListActivity2.this, result.getMessage(), false);
                                else
                                    MessageBar.showMessage(RecordingListActivity2.this, R.string.operation_successfully_completed, true);
                            } else {
                                MessageBar.showMessage(RecordingListActivity2.this, result.getMessage(), false);
                            }
                            resetBusyStateAfterDelay();
                        }

                        @Override
                        protected void processTag(Tag tag) throws BlulibException {
                            Log.i(" started ", this.toString());


                            BlutagHandler.getInstance().writeRecording(tag, false);

                            ArrayList<TemperatureRecord> rec = TdlLogger.getInstance().getMeasurements();
                            if (rec.size() > 0 && rec.get(0).getRegistrationStartDate().getTime() < FIRST_GOOD_TIME) {
                                rec.get(0).computeStatistics();
                            }
                        }
                    };
                    break;
                default:
                    break;
            }
        }
        Log.i("post start new intent", intent.toString());
        // The task runs only if a case above created one. It also gets the tag again, although its
        // constructor already received it.
        if (activeOperation != null) {
            activeOperation.execute(currentTag);
        }
    }

    /**
     * The default is recomputed from the preference each time. operationState is only created
     * here, never overwritten, so a pending operation survives.
     */
    private void prepareNfcOperation() {
        if (AppPreferences.getInstance(this).getBoolean(PrefKey.setting_key_finish_after_read))
            defaultOperationState.setOperation(Operation.SHORT_READ_FINISH_RECORDING);
        else
            defaultOperationState.setOperation(Operation.SHORT_READ);
        if (operationState == null) {
            operationState = defaultOperationState.copy();
        }
    }

    /**
     * Centers the dialog message and makes the positive button bold once the dialog is shown.
     */
    private void styleDialogButton(AlertDialog alert11) {
        alert11.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                TextView messageTextView = ((AlertDialog) dialog).findViewById(android.R.id.message);
                messageTextView.setGravity(Gravity.CENTER);

                // SET POSITIVE BUTTON
                Button pbutton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTypeface(Typeface.DEFAULT_BOLD);
                pbutton.invalidate(); // change the button in real time

            }
        });
    }

    /**
     * A running task's dialog is dismissed so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (activeOperation != null)
            activeOperation.dismissDialog();
        super.onDestroy();
    }

    /**
     * Shows an OK dialog that finishes the activity when the device has no NFC adapter. When NFC
     * is off, it offers the NFC settings screen (API 16 and up) or the wireless settings before
     * that, or closing the activity. With NFC on, it does nothing. The dialogs do not block, so
     * the caller carries on at once.
     */
    public static void checkNfcAvailable(final Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.info));
            dlgAlert.setMessage(activity.getString(R.string.nfc_nosupported_info));
            dlgAlert.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    activity.finish();
                }
            });
            dlgAlert.show();
        } else if (!nfcAdapter.isEnabled()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.info));
            dlgAlert.setMessage(activity.getString(R.string.nfc_info));
            dlgAlert.setPositiveButton(activity.getString(R.string.enable_nfc), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        activity.startActivity(intent);
                    }
                }
            });
            dlgAlert.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            dlgAlert.show();
        }
    }

    /**
     * Orientation to restore after a tap's operation. It is captured in onCreate and in
     * onNewIntent before the NOSENSOR lock.
     */
    private int savedOrientation;
    private RecordingController recordingController;
    /**
     * Number of scans not yet uploaded, shown as the menu badge.
     */
    private long recordingCount;

    /**
     * Clears whatever super added and inflates this activity's menu. The badge item is shown, with
     * its count, only when recordingCount is above 0; refreshRecordingCount calls
     * invalidateOptionsMenu to rebuild it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        menu.clear();
        getMenuInflater().inflate(R.menu.fragment_recording_list, menu);
        MenuItem item = menu.findItem(R.id.badge);

        MenuItemCompat.setActionView(item, R.layout.feed_update_count);
        Button v = MenuItemCompat.getActionView(item).findViewById(R.id.notif_count);
        item.setVisible(recordingCount>0);
        if(recordingCount>0) v.setText(String.valueOf(recordingCount));
        return true;
    }


    /**
     * Each CompletionEvent recounts the scans not yet uploaded; the main-thread mode makes the
     * menu update safe.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CompletionEvent event) {
        refreshRecordingCount();
    }

    /**
     * Counts Scan entities whose uploaded property is false in the app's box store, then forces a
     * menu rebuild so the badge shows the new count.
     */
    private void refreshRecordingCount(){
        recordingCount = BluApp.getApp().getBoxStore().boxFor(Scan.class).query().equal(ScanInfo.uploadedProperty, false).build().count();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.download_certificate:
                EventBus.getDefault().post(new StorageRequestEvent());
                return true;
            case R.id.gps_status:
                // Shows either a no-location message or the time of the last known location,
                // formatted with its time zone.
                Location loc = TdlLogger.getInstance().getLocation();
                String txt;
                if (loc == null) {
                    txt = getString(R.string.noGpsLocation);
                } else {
                    Date d = new Date(loc.getTime());
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    txt = getString(R.string.GpsLocationUpdatedOn) + dt.format(d);
                }
                MessageBar.showMessage(this, txt, true);
                return true;
            case R.id.menuHistory:
                Intent intentHistory = new Intent(this, HistoryActivity.class);
                startActivity(intentHistory);
                return true;
            case R.id.recover_aar:
                // Only marks the operation as pending; the tag reset happens on the next tap
                // through onNewIntent.
                operationState.setOperation(Operation.RECOVER_AAR);
                MessageBar.showMessage(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
                return true;
            case R.id.start_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.start_wifi_settings:
                Intent intentw = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(intentw);
                return true;
            case R.id.start_profile_manager:
                intent = new Intent(this, ProfileManagerActivity.class);
                // Request code 1 ends up in onActivityResult's final branch, the same as
                // startNewRecording.
                startActivityForResult(intent, 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showBlutagDetails(View view) {
        Intent intent = new Intent(this, TagInfoActivity.class);
        startActivity(intent);
    }

    public void showRecordingDetails(View item) {
        Intent intent = new Intent(this, RecordingDetailActivity.class);
        // Position 0 selects the first measurement, the same one the summary shows.
        intent.putExtra(RecordingDetailFragment.ARG_POSITION, 0);
        startActivity(intent);
    }

    public static void readSdkVersion(Activity activity) {
        int sdkVersion = Build.VERSION.SDK_INT;
    }

    /**
     * A hardware value of 0 stops with the read_Blutag_first message. Otherwise, unless force
     * start is enabled, an open last recording blocks the start. For example, a last record with
     * no finish date while lastRecordingStartDate is 5 shows finish_last_activity and returns
     * false.
     */
    private boolean canStartNewRecording() {
        if (TdlLogger.getInstance().getHardware() == 0) {
            MessageBar.showMessage(this, getString(R.string.read_Blutag_first, getString(R.string.nfc_device_name)), false);
            return false;
        }

        ArrayList<TemperatureRecord> rec = TdlLogger.getInstance().getMeasurements();
        boolean forceStart = AppPreferences.getInstance(this).getBoolean(PrefKey.setting_force_start_recording);
        if (!forceStart) {
            if (rec.size() > 0) {
                Date finishDate = rec.get(rec.size() - 1).getRegistrationFinishDate();
                if ((finishDate == null || finishDate.getTime() == 0) && TdlLogger.getInstance().getDataMap().getLong(InfoKey.lastRecordingStartDate.name()) > 0) {
                    MessageBar.showMessage(this, getString(R.string.finish_last_activity), false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only sets the pending operation, without the checks startNewRecording makes; the write
     * happens on the next tap.
     */
    public void restartNewRecording(View view) {
        operationState.setOperation(Operation.RESTART_NEW_RECORDING);
        MessageBar.showMessage(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);

    }

    /**
     * Opens the start screen only after canStartNewRecording passes. Its result comes back with
     * request code 1.
     */
    public void startNewRecording(View view) {
        if (!canStartNewRecording())
            return;
        Intent intent = new Intent(this, StartNewRecordingActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // 10013 is the continuous capture result. On OK the summary and buttons are rebuilt from
        // the logger; on cancel, the message comes from the intent's "msg" extra, or a default
        // text when there is no intent.
        if (requestCode == 10013) {
            if (resultCode == RESULT_OK) {
                if (summaryContainer != null)
                    summaryContainer.removeAllViews();
                TdlLogger.getInstance().getCurrentState();
                updateButtonVisibility();

                showSummaryIfStarted();
                MessageBar.showMessage(this, R.string.operation_successfully_completed, true);
            } else if (resultCode == RESULT_CANCELED) {
                String msg=resultIntent!=null?resultIntent.getStringExtra("msg"):getString(R.string.operation_canceled);
                MessageBar.showMessage(this, msg, false);
            }
        } else if (requestCode == LocationChecker.LOCATION_SETTING_REQ_CODE) {
            // Once location settings are accepted, the capture permissions are requested again.
            if (resultCode == RESULT_OK) {
                requestCapturePermissions();
            } else {
                MessageBar.showMessage(this, getString(R.string.gpsPermissionDenied, getString(R.string.app_name)), false);
            }
        } else {
            // Any other request code, including 1 from the start screen or the profile manager: on
            // OK the start buttons are hidden and the cached measurements cleared, so no stale
            // summary remains.
            if (resultCode == RESULT_OK) {
                hideStartButtons();
                TdlLogger.getInstance().getMeasurements().clear();
            }
        }
    }

    /**
     * The details button is disabled rather than hidden; updateButtonVisibility enables it again.
     */
    protected void hideStartButtons() {
        startButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        recordingDetailsButton.setEnabled(false);
        if (summaryContainer != null)
            summaryContainer.removeAllViews();
    }

    public void startRecordingVirtualButton(View view) {
        // Only sets the pending operation; the write to the logger happens on the next tag tap.
        operationState.setOperation(Operation.START_RECORDING_VIRTUAL_BUTTON);
        MessageBar.showMessage(this, "Put logger in range of smartphone to start recording", true);
    }

    /**
     * Helpers are kept in fields so onRequestPermissionsResult can pass results back to them.
     */
    private PermissionRequest linkPermissionHelper;
    private PermissionRequest capturePermissionHelperFirst;
    private PermissionRequest capturePermissionHelperSecond;

    /**
     * Asks for camera permission first. Only when it is granted does the location check and the
     * capture flow begin.
     */
    public void linkExternalInfo(View view) {
        linkPermissionHelper = new PermissionRequest() {
            @Override
            protected void onGranted() {
                checkAndShowExternalLink();
            }
        };
        linkPermissionHelper.configureCameraPermission(this);
        linkPermissionHelper.requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every non-null helper receives each result, whichever request produced it.
        if (capturePermissionHelperFirst != null)
            capturePermissionHelperFirst.handleResult(requestCode, permissions, grantResults);
        if (capturePermissionHelperSecond != null)
            capturePermissionHelperSecond.handleResult(requestCode, permissions, grantResults);
        if (linkPermissionHelper != null)
            linkPermissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    /**
     * Uses a new controller for the setting. When auto GPS is NO, nothing happens; otherwise
     * capture permissions are requested once the location check calls back, whatever its success
     * value.
     */
    protected void checkAndShowExternalLink() {
        RecordingController recordingController = new RecordingController(this);
        if (recordingController.getAutoGpsSetting()
                == AppPreferences.PrefWidget.NO) {
            return;
        }
        LocationChecker locationChecker = new LocationChecker(this, false);
        locationChecker.checkLocationEnabled(new LocationChecker.Callback() {
            @Override
            public void onResult(boolean success) {
                requestCapturePermissions();
            }
        });
    }

    private void startContinuousCapture() {
        Intent intent = new Intent(this, ContinuousCaptureActivity.class);
        // 10013 is the request code that onActivityResult's first branch handles.
        startActivityForResult(intent, 10013);
    }

    private void requestCapturePermissions() {
        // Two GPS permission helpers are built and handed to the application's
        // startLocationUpdates. On grant, each one refreshes the location and opens continuous
        // capture.
        capturePermissionHelperFirst = new PermissionRequest() {
            @Override
            protected void onGranted() {
                ((BlutagApplication) getApplication()).refreshLocation();
                startContinuousCapture();
            }
        };
        capturePermissionHelperFirst.configureGpsPermission(this);

        capturePermissionHelperSecond = new PermissionRequest() {
            @Override
            protected void onGranted() {
                ((BlutagApplication) getApplication()).refreshLocation();
                startContinuousCapture();
            }
        };
        capturePermissionHelperSecond.configureGpsPermission(this);
        ((BlutagApplication) getApplication()).startLocationUpdates(capturePermissionHelperFirst, capturePermissionHelperSecond);
    }

    /**
     * The pending operation is set first, so even a cancelled PIN dialog leaves FINISH_RECORDING
     * for the next tap. When the first record is started, a PIN is asked for; a non-empty entry is
     * parsed into pin, and an empty one keeps the previous value.
     */
    @SuppressLint("StringFormatInvalid")
    public void finishRecording(View view) {
        operationState.setOperation(Operation.FINISH_RECORDING);
        if (TdlLogger.getInstance().getMeasurements().get(0).isStarted()) {
            Log.i("finishOperaration", "pin used");
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.authorization);
            // The PIN message is formatted with the text "1".
            alert.setMessage(getString(R.string.enter_finish_PIN, Integer.toString(1)));

            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_pin, null);
            alert.setView(dialogView);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final EditText et = dialogView.findViewById(R.id.enterPIN);
                    if (et.getText().toString().length() > 0)
                        pin = Integer.parseInt(et.getText().toString());
                    MessageBar.showMessage(RecordingListActivity2.this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
                }
            });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
        } else {
            Log.i("finishOperaration", "pin unused");

            MessageBar.showMessage(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
        }
    }
}
