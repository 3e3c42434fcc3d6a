/*
 * Drives the recording screens under Robolectric against a simulated logger, checking both what
 * the screens show and what the logger holds afterwards. Each test builds a SimLogger with the
 * logger helper, opens the recording list through read with fixed settings, and taps the logger so
 * the app reads it. Writes go through the same tap, which keeps presenting the tag while the app's
 * background task waits for it. Forms are filled through enter or by typing into plain text
 * fields, and messages are checked with assertShows after the previous message has had time to go.
 * The logger's fields are then compared with what the form or command should have written.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import eu.dorvafen.blulib.datalogger.RecordingState;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Jobs 4 to 8: start, finish, restart, start by button and recover a logger's recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordingWriteTest {

    /**
     * Seconds since the epoch, the unit of the SimLogger's start, finish and sample times, so half
     * an hour is 1800 below.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A logger whose recording of three samples began half an hour ago; finish 0 = still running. */
    private static SimLogger logger(int firmware, int hardware, long finish) {
        // render is called once the fields are set; tests that change a field later call it again
        // before the next tap, so the tapped tag reflects the change.
        SimLogger logger = new SimLogger();
        logger.firmware = firmware;
        logger.hardware = hardware;
        logger.utilizedRecordingsCount = 1;
        logger.start = now() - 1800;
        logger.finish = finish;
        // Three samples, the last ten minutes old; with finish 0 the app treats the recording as
        // open and refuses a new start, while with a past finish a new one can be started.
        logger.temperatures = new short[]{40, 50, 60};
        logger.lastSampleTime = now() - 600;
        logger.render();
        return logger;
    }

    /** The recording list after a read of the logger (if any), with the upload questions answered "no" in the settings. */
    private static RecordingListActivity read(SimLogger logger, String... prefs) {
        // Both upload settings are always set to NO, so no upload or PDF question interrupts the
        // read. The extra prefs come as key, value pairs, and an odd count ends in an
        // ArrayIndexOutOfBoundsException at prefs[i + 1].
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_key_auto_upload", "NO").putString("setting_key_auto_pdf_download", "NO");
        for (int i = 0; i < prefs.length; i += 2) edit.putString(prefs[i], prefs[i + 1]);
        // commit writes synchronously, so the activity opened next already reads these values.
        edit.commit();
        // Screens.open resets the app's singletons first, so each call starts like a fresh app
        // process, while the settings just written stay.
        RecordingListActivity list = Screens.open(RecordingListActivity.class);
        // With a null logger the list stays unread, which the refusal test needs.
        if (logger != null) Screens.tap(list, logger);
        return list;
    }

    /** Opens a field's number dialog, turns its pickers (the sign first) to the values and confirms. */
    private static void enter(Activity activity, int field, int... values) {
        Screens.click(activity, field);
        // The dialog's custom view holds one container whose NumberPicker children are set in
        // order. k counts only pickers, so other children are skipped, and values needs one entry
        // per picker. For the cycle, 0, 3, 0, 0 is a plus sign and the digits 3, 0, 0, written as
        // 300.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup input = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0, k = 0; i < input.getChildCount(); i++) {
            if (input.getChildAt(i) instanceof NumberPicker) ((NumberPicker) input.getChildAt(i)).setValue(values[k++]);
        }
        // Confirming and then idling lets the form take the value and validate it before the next
        // step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** The message shows once the one before it has gone (a snackbar at a time). */
    private static void assertShows(Activity activity, int message) {
        // Waiting a second lets the message shown before run out, since only one snackbar shows at
        // a time; the whole screen text is the failure message.
        Screens.later(1000);
        String text = Screens.text(activity);
        assertTrue(text, text.contains(activity.getString(message)));
    }

    @Test
    public void startNewRecordingFromTheFormWritesItsSettings() {
        // A recording that finished a minute ago, so the start button opens the form; DATETIME
        // makes the form ask for the start as a date and a time.
        SimLogger logger = logger(28, 8, now() - 60);
        RecordingListActivity list = read(logger, "setting_key_delayed_start_recording", "DATETIME");
        Screens.click(list, R.id.startRecordingButton);
        StartNewRecordingActivity start = Screens.next(list);
        assertEquals("Basic", ((Spinner) start.findViewById(R.id.profilesList)).getSelectedItem());
        enter(start, R.id.measurementCycle, 0, 3, 0, 0);
        // Sign 1 is minus: the digits 0, 2, 5 reach the logger as minTemp -25, and 0, 1, 2, 0
        // gives maxTemp 120.
        enter(start, R.id.minTemp, 1, 0, 2, 5);
        enter(start, R.id.maxTemp, 0, 1, 2, 0);
        // the barcode button of the second logistics row (shipping bill), answered as the capture screen does
        start.findViewById(2).findViewById(R.id.photo).performClick();
        Intent scan = shadowOf(start).getNextStartedActivity();
        assertEquals(ToolbarCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Answers the scan with the code SB-42, as the capture screen would; the list reads it
        // back from the logistics data after the write.
        shadowOf(start).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "SB-42"));
        // the date and time pickers, confirmed two hours ahead
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        Screens.click(start, R.id.startRecording);
        DatePickerDialog date = (DatePickerDialog) start.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // The dialogs are fragments, so their callbacks are called directly. The date comes first
        // because the time dialog is only looked up after it, and each dismiss with an idle lets
        // the next dialog appear.
        start.onDateSet(date, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.dismiss();
        Screens.idle();
        TimePickerDialog time = (TimePickerDialog) start.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        // Seconds are set to 0, so the start can lie up to 59 seconds before the Calendar value;
        // the start check below allows 90 seconds.
        start.onTimeSet(time, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0);
        time.dismiss();
        Screens.idle();

        Screens.clickText(start, start.getString(R.string.start_recording));
        // Presenting the logger lets the background write run; tap keeps offering the tag while
        // the task waits for it.
        Screens.tap(start, logger);
        // its message (new_recording_created) goes with the finishing screen: the result tells success
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        // what the logger took from the settings payload (70): the form's values and hints, the default
        // activation energy, parameter 3 unused, a start 120 min ahead, no PINs
        assertEquals(2, logger.utilizedRecordingsCount);
        assertEquals(300, logger.cycle);
        assertEquals(-25, logger.minTemp);
        assertEquals(120, logger.maxTemp);
        assertEquals(10, logger.decisionParam1);
        assertEquals(0xFFFF, logger.decisionParam3);
        assertEquals(83, logger.activationEnergy);
        assertEquals(0, logger.finish);
        assertEquals(0, logger.pinsInfo);
        assertTrue(Math.abs(logger.start - now() - 7200) < 90);

        // Hands the form's result to the list as the system would when the form closes, then
        // finishes the form.
        shadowOf(list).receiveResult(start.getIntent(), shadowOf(start).getResultCode(), null);
        Screens.finish(start);
        // With a delayed start pending, neither start nor restart is offered.
        assertEquals(View.GONE, list.findViewById(R.id.startRecordingButton).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.restartRecordingButton).getVisibility());
        Screens.tap(list, logger);
        assertEquals(RecordingState.STARTED_WITH_DELAY, TdlLogger.getInstance().getState());
        assertShows(list, R.string.waitingForDelayedStart);
        assertEquals("SB-42", TdlLogger.getInstance().getMeasurements().get(0).getLogistics().getString("__shippingBill"));

        // two hours on, with its first sample: its details open
        logger.start = now() - 600;
        logger.temperatures = new short[]{45};
        logger.lastSampleTime = logger.start;
        logger.render();
        Screens.tap(list, logger);
        assertTrue(list.findViewById(R.id.recordingDetailsButton).isEnabled());
        Screens.click(list, R.id.recordingDetailsButton);
        assertTrue(Screens.next(list) instanceof RecordingDetailActivity);
    }

    @Test
    public void oldFirmwareStartSetsTheClockAndWritesTheParameters() {
        // a profile 6 logger: no time to live or heartbeat in its state block
        SimLogger logger = logger(3, 3, now() - 60);
        // EDITOR turns the numeric fields into plain text fields, so the test types into them;
        // DURATION makes the start a delay rather than a date.
        RecordingListActivity list = read(logger, "setting_key_input_numbers", "EDITOR", "setting_key_delayed_start_recording", "DURATION");
        Screens.click(list, R.id.startRecordingButton);
        StartNewRecordingActivity start = Screens.next(list);
        ((EditText) start.findViewById(R.id.measurementCycle)).setText("120");
        ((EditText) start.findViewById(R.id.startRecordingDelay)).setText("30");
        Screens.clickText(start, start.getString(R.string.start_recording));
        Screens.tap(start, logger);
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        // commands 40 (clock) and 00 (parameters): the delay counts from the clock just set
        assertEquals(120, logger.cycle);
        // The 30 typed into the delay is taken as minutes: the start lands 1800 seconds after now,
        // within 30 seconds.
        assertTrue(Math.abs(logger.start - now() - 1800) < 30);
    }

    @Test
    public void startIsRefusedForAnOpenRecordingUnlessForcedAndForFormErrors() {
        // an unread logger, then one at the end of its life (its buttons stay as they are) with a recording open
        RecordingListActivity list = read(null);
        Screens.click(list, R.id.startRecordingButton);
        Screens.later(1000);
        assertTrue(Screens.text(list).contains(list.getString(R.string.read_Blutag_first, list.getString(R.string.nfc_device_name))));
        SimLogger logger = logger(28, 8, 0);
        // A zero time to live, rendered before the tap. finish 0 keeps the recording open, so the
        // start button shows finish_last_activity and starts no form, as the null from
        // Screens.next shows.
        logger.timeToLive = 0;
        logger.render();
        Screens.tap(list, logger);
        Screens.click(list, R.id.startRecordingButton);
        assertShows(list, R.string.finish_last_activity);
        assertNull(Screens.next(list));

        // With the force setting on, the same button opens the form despite the open recording.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("setting_force_start_recording", true).commit();
        Screens.click(list, R.id.startRecordingButton);
        StartNewRecordingActivity start = Screens.next(list);
        // A minimum of 90 (plus sign, digits 0, 9, 0) does not stay below the form's maximum, so
        // the start is refused with that message.
        enter(start, R.id.minTemp, 0, 0, 9, 0);
        Screens.clickText(start, start.getString(R.string.start_recording));
        assertShows(start, R.string.min_limit_lower_max_limit);
        // A cycle of 5 lies under the range 10 to 7200, so the field carries the range error and
        // starting reports errors in the form.
        enter(start, R.id.measurementCycle, 0, 0, 0, 5);
        assertEquals(start.getString(R.string.value_must_be_in_range, 10, 7200), ((TextView) start.findViewById(R.id.measurementCycle)).getError());
        Screens.clickText(start, start.getString(R.string.start_recording));
        assertShows(start, R.string.errorsInForm);
    }

    @Test
    public void formOpensForTypeOneLoggersWithAStartTimeAndFillsTheDeltaTrigger() {
        // With firmware 1 and DATETIME the layout has no delay field at all, hence the null, and
        // start by button is disabled.
        RecordingListActivity list = read(logger(1, 8, now() - 60), "setting_key_input_numbers", "EDITOR", "setting_key_delayed_start_recording", "DATETIME");
        Screens.click(list, R.id.startRecordingButton);
        Activity start = Screens.next(list);
        assertNull(start.findViewById(R.id.startRecordingDelay));
        assertFalse(start.findViewById(R.id.startByButton).isEnabled());

        // a logger with radio module (profile 10) and the "Shipping" profile: its delta trigger default 0
        list = read(logger(31, 8, now() - 60));
        Screens.click(list, R.id.startRecordingButton);
        start = Screens.next(list);
        Spinner profiles = start.findViewById(R.id.profilesList);
        // Selected by its label; the idle then lets the selection fill the form's fields from the
        // profile.
        for (int i = 0; i < profiles.getCount(); i++) {
            if (profiles.getItemAtPosition(i).equals("Shipping")) profiles.setSelection(i);
        }
        Screens.idle();
        assertEquals("0", ((TextView) start.findViewById(R.id.deltaTrigger)).getText().toString());
    }

    @Test
    public void aDeltaTriggerInFahrenheitIsWrittenAndShownAsADifference() {
        // Fahrenheit with plain text fields, so the delta trigger is typed as 5.
        SimLogger logger = logger(31, 8, now() - 60);
        RecordingListActivity list = read(logger, "setting_key_input_numbers", "EDITOR",
                "setting_key_delayed_start_recording", "DURATION", "setting_key_temp_unit", "F");
        Screens.click(list, R.id.startRecordingButton);
        StartNewRecordingActivity start = Screens.next(list);
        ((EditText) start.findViewById(R.id.deltaTrigger)).setText("5");
        Screens.clickText(start, start.getString(R.string.start_recording));
        Screens.tap(start, logger);
        // 5 °F of difference are 2.7 °C (in tenths, cut), with no 32-degree offset
        assertEquals(27, logger.activationEnergy);

        shadowOf(list).receiveResult(start.getIntent(), shadowOf(start).getResultCode(), null);
        Screens.finish(start);
        Screens.tap(list, logger);
        Screens.click(list, R.id.recordingDetailsButton);
        String text = Screens.text(Screens.next(list));
        // The details convert back: 27 tenths are 2.7 °C, times 1.8 gives 4.86, shown cut to
        // 4.8°F, again without the 32-degree offset.
        assertTrue(text, text.contains(list.getString(R.string.decisionParamDelta) + "\n4.8°F\n"));
    }

    @Test
    public void finishRecordingAsksThePinAndStopsTheLogger() {
        SimLogger logger = logger(28, 8, 0);
        // A PIN set on the logger, rendered before the first read.
        logger.pinsInfo = 1;
        logger.render();
        RecordingListActivity list = read(logger);
        // a logger whose recording was stopped meanwhile answers F1
        SimLogger stopped = logger(28, 8, now() - 60);
        Screens.click(list, R.id.finishRecordingButton);
        // Confirms the finish question, but the stopped logger is tapped instead, so nothing is
        // finished and recording_no_stoppable shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.tap(list, stopped);
        assertShows(list, R.string.recording_no_stoppable);

        Screens.click(list, R.id.finishRecordingButton);
        // The second try against the PIN-protected logger first asks for authorization; the typed
        // PIN goes out on the next tap.
        assertShows(list, R.string.authorization);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pin.findViewById(R.id.enterPIN)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.tap(list, logger);
        assertShows(list, R.string.recording_was_finished);
        assertTrue(logger.finish > 0);

        // A fresh read shows the FINISHED state and offers a new start again.
        Screens.tap(list, logger);
        assertEquals(RecordingState.FINISHED, TdlLogger.getInstance().getState());
        assertEquals(View.VISIBLE, list.findViewById(R.id.startRecordingButton).getVisibility());
    }

    @Test
    public void restartWritesANewRecordingWithTheLastSettings() {
        SimLogger logger = logger(28, 8, now() - 60);
        RecordingListActivity list = read(logger);
        Screens.click(list, R.id.restartRecordingButton);
        // The restart writes on this tap: a second recording, open with finish 0, a cycle of 600
        // and a start at now, within 30 seconds.
        Screens.tap(list, logger);
        assertShows(list, R.string.new_recording_restarted);
        assertEquals(2, logger.utilizedRecordingsCount);
        assertEquals(0, logger.finish);
        assertEquals(600, logger.cycle);
        assertTrue(Math.abs(logger.start - now()) < 30);

        // Read again, the recording is STARTED and the finish button is offered.
        Screens.tap(list, logger);
        assertEquals(RecordingState.STARTED, TdlLogger.getInstance().getState());
        assertEquals(View.VISIBLE, list.findViewById(R.id.finishRecordingButton).getVisibility());
    }

    @Test
    public void virtualButtonStartsAHighEndLoggerWaitingForItsButton() {
        SimLogger logger = logger(30, 20, 0);
        // An all-ones start and no samples: the list shows that the logger waits for its manual
        // start, and the virtual button then starts it at now, within 30 seconds.
        logger.start = 0xFFFFFFFFL;
        logger.temperatures = new short[0];
        logger.render();
        RecordingListActivity list = read(logger);
        assertShows(list, R.string.waitingForManualStart);
        Screens.click(list, R.id.startRecordingVirtualButton);
        Screens.tap(list, logger);
        assertTrue(Math.abs(logger.start - now()) < 30);
        assertEquals(RecordingState.STARTED, TdlLogger.getInstance().getState());
    }

    @Test
    public void recoverRestoresABrokenAppRecordAndKeepsTheRecording() {
        SimLogger logger = logger(28, 8, 0);
        RecordingListActivity list = read(logger);
        // a command's reply left in place of the app record, as when a write was cut off
        logger.transceive(new byte[]{0, (byte) 0xA4, 0, 0x0C, 2, 0, 1});
        logger.transceive(new byte[]{0, (byte) 0xD6, 0, 0, 3, (byte) 0xF0, 0, 0});
        // The recovery runs from the menu and writes on the next tap; afterwards the recording is
        // still open with finish 0 and reads as STARTED.
        shadowOf(list).clickMenuItem(R.id.recover_aar);
        Screens.tap(list, logger);
        assertShows(list, R.string.aar_recovered);
        assertEquals(0, logger.finish);

        Screens.tap(list, logger);
        assertEquals(RecordingState.STARTED, TdlLogger.getInstance().getState());
    }
}
