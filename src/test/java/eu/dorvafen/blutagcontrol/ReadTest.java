/*
 * Reads simulated loggers on the recording list and checks the summary rows and which action
 * buttons show for each logger state. It covers an unknown tag, a delayed start, a manual start, a
 * finished recording, a never-used logger, the finish-after-read setting and the logger details
 * screen. buttons turns the visibility of six buttons into a digit string, so one assert covers
 * them all.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    /**
     * In seconds, because the simulated logger's start and finish times are set in seconds.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    /**
     * The order here sets the digit order in buttons, so "010111" means restart, finish, details
     * and link are shown.
     */
    private static final int[] BUTTONS = {R.id.startRecordingButton, R.id.restartRecordingButton,
            R.id.startRecordingVirtualButton, R.id.finishRecordingButton, R.id.recordingDetailsButton,
            R.id.linkExternalInfoButton};

    /** Which of start, restart, start now, finish, details, link show: 1 shown, 0 not. */
    private static String buttons(Activity list) {
        StringBuilder shown = new StringBuilder();
        for (int id : BUTTONS) shown.append(list.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return shown.toString();
    }

    @Test
    public void tapOnTheListShowsTheSummaryAndAnUnknownTagFailsWithoutHarm() {
        Activity list = Screens.open(RecordingListActivity.class);
        assertEquals("000000", buttons(list));
        // With aarKnown false, the tag does not look like one of the app's loggers. The list must
        // show the not-detected message and keep every button hidden.
        SimLogger stranger = SimLogger.recording(50);
        stranger.aarKnown = false;
        stranger.render();
        Screens.tap(list, stranger);
        assertTrue(Screens.text(list).contains(list.getString(R.string.noBlutagDedected, list.getString(R.string.nfc_device_name))));
        assertEquals("000000", buttons(list));

        // limits 2.0..8.0 °C: one breach above, from 3/4 into the second cycle to 1/6 into the third
        Screens.tap(list, SimLogger.recording(50, 90, 30, 60));
        // The samples read as 5.0, 9.0, 3.0 and 6.0 °C over 10 min cycles, which gives an average
        // of 5.75, shown as 5.8. Crossing 8.0 at 3/4 and 1/6 of a cycle gives 150 s plus 100 s, so
        // 4min 10s.
        String text = Screens.text(list);
        assertTrue(text, text.contains("Last temperature\n6.0°C\nLowest temperature\n3.0°C\nHighest temperature\n9.0°C\n"
                + "Average temperature\n5.8°C\nMKT\n6.0°C\nTotal breach duration\n4min 10s\nNumber of limit breaches\n1\n"));
        assertTrue(text.contains(list.getString(R.string.operation_successfully_completed)));
        // An active recording shows restart, finish, details and link, but not start or start now.
        assertEquals("010111", buttons(list));
    }

    @Test
    public void waitingLoggersShowTheirRowsAndButtonsFollowTheState() {
        Activity list = Screens.open(RecordingListActivity.class);
        SimLogger delayed = SimLogger.recording();
        // A start one hour after NOW is a delayed start. The list shows it as waiting, and only
        // finish is offered.
        delayed.start = NOW + 3600;
        delayed.render();
        Screens.tap(list, delayed);
        assertTrue(Screens.text(list).contains(list.getString(R.string.waitingForDelayedStart)));
        assertEquals("000100", buttons(list));

        SimLogger button = SimLogger.recording();
        // The all-ones start value makes the list show a wait for a manual start. The cycle row
        // still appears, and finish and link are offered.
        button.start = 0xFFFFFFFFL;
        button.render();
        Screens.tap(list, button);
        String text = Screens.text(list);
        assertTrue(text, text.contains(list.getString(R.string.waitingForManualStart) + "\n"
                + list.getString(R.string.measurementCycle) + "\n10min\n"));
        assertEquals("000101", buttons(list));

        SimLogger finished = SimLogger.recording(50, 60);
        // A finish time before NOW marks the recording as finished. Start, restart and details
        // show, but not finish.
        finished.finish = NOW - 60;
        finished.render();
        Screens.tap(list, finished);
        assertEquals("110010", buttons(list));

        Screens.tap(list, new SimLogger());
        // A logger with no recording offers only start.
        assertEquals("100000", buttons(list));
    }

    @Test
    public void finishAfterReadFinishesAnOpenRecording() {
        // With finish after read on, each read also finishes the open recording and shows the
        // dismiss-reader message.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_key_finish_after_read", true).commit();
        Activity list = Screens.open(RecordingListActivity.class);
        // a logger that never recorded: read, with nothing to finish
        Screens.tap(list, new SimLogger());
        // The dialog is taken before it is dismissed, because the button press below needs that
        // same dialog.
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Screens.text(list).contains(list.getString(R.string.operation_successfully_completed_dismiss_reader)));
        assertEquals("100000", buttons(list));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets delayed work from that dialog run before the next tap.
        Screens.later(6000);

        SimLogger logger = SimLogger.recording(50, 60);
        Screens.tap(list, logger);
        done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Screens.text(list).contains(list.getString(R.string.operation_successfully_completed_dismiss_reader)));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The same SimLogger object is read again in a new run, so the finish written by the app
        // must persist on the simulated logger.
        Screens.finish(list);

        // a plain read in a new run finds the recording finished on the logger
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_key_finish_after_read", false).commit();
        list = Screens.open(RecordingListActivity.class);
        Screens.tap(list, logger);
        // A plain read now sees the recording as finished, which proves the earlier read wrote the
        // finish to the logger.
        assertEquals("110010", buttons(list));
    }

    @Test
    public void loggerDetailsShowIdVersionsAndState() {
        Activity list = Screens.open(RecordingListActivity.class);
        Screens.tap(list, SimLogger.recording(50));
        Screens.click(list, R.id.blutagDetailsButton);
        Activity info = Screens.next(list);
        assertTrue(info instanceof TagInfoActivity);
        String text = Screens.text(info);
        // The default simulated recording shows these ID, firmware and hardware rows, with one
        // recording used.
        assertTrue(text, text.contains("BluTag ID\n12345678\nFirmware\n28\nHardware\n8\n"));
        assertTrue(text, text.contains(info.getString(R.string.utilizedRecordingsCount) + "\n1\n"));

        // a profile 6 logger whose last recording waits for its button: no days of it are counted
        SimLogger waiting = SimLogger.recording();
        waiting.firmware = 3;
        waiting.hardware = 3;
        // The start is set to Integer.MAX_VALUE, so the last recording has not begun and none of
        // its days should be counted.
        waiting.start = Integer.MAX_VALUE;
        waiting.render();
        Screens.finish(info);
        Screens.tap(list, waiting);
        Screens.click(list, R.id.blutagDetailsButton);
        text = Screens.text(Screens.next(list));
        assertTrue(text, text.contains(info.getString(R.string.utilizedDaysCount) + "\n0\n"));
    }
}
