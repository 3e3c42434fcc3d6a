/*
 * Shows a read-only table describing the tag currently held by the TdlLogger singleton.
 * onCreateView inflates a FrameLayout, stores it in the layout field and calls loadBlutagInfo
 * before returning it. loadBlutagInfo reads the logger's identity and state values, builds the
 * rows with a TableBuilder and appends the built view to that layout. Two rows are computed rather
 * than read: the utilized-day count and the remaining time to live, both advanced by the time
 * elapsed since the stored recording start. The hosting activity must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.datalogger.TdlLogger;

import java.text.DateFormat;
import java.util.Date;

/**
 * A {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BlutagInfoFragment.OnFragmentInteractionListener} interface.
 */
public class BlutagInfoFragment extends Fragment {
    private String argument1;
    private String argument2;

    private OnFragmentInteractionListener listener;

    public BlutagInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without a bundle both argument fields stay null.
        if (getArguments() != null) {
            this.argument1 = getArguments().getString("param1");
            this.argument2 = getArguments().getString("param2");
        }
    }

    /**
     * Set in onCreateView and read by loadBlutagInfo, so loadBlutagInfo must not run before the
     * view has been created.
     */
    protected FrameLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = (FrameLayout) inflater.inflate(R.layout.fragment_blutag_info, container, false);
        loadBlutagInfo();
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's name, so a host that lacks the
            // interface fails as soon as it attaches.
            this.listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to an activity that has gone.
        this.listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    public void loadBlutagInfo() {
        final View rootView = this.layout;
        TableBuilder table = new TableBuilder(rootView.getContext());
        TdlLogger logger = TdlLogger.getInstance();
        // A hardware value of 0 means no tag data has been loaded, so the method returns before
        // adding a table, and the frame stays empty.
        if (logger.getHardware() == 0)
            return;

        // The tag id is shown in hexadecimal, for example 255 appears as "ff".
        table.addRow(table.new TextRow(
                getString(R.string.blueTagId, getString(R.string.nfc_device_name)),
                Long.toHexString(logger.getTagId())
        ));
        table.addRow(table.new TextRow(getString(R.string.firmware), Long.toString(logger.getFirmware())));
        table.addRow(table.new TextRow(getString(R.string.hardware), Long.toString(logger.getHardware())));

        final DateFormat format = DateFormat.getDateTimeInstance();
        eu.dorvafen.blulib.datalogger.TagInfo recordFormat = logger.getRecordFormat();
        // Each state entry's index is used as a string resource id for its label, so entries with
        // a negative index have no label and are skipped.
        for (eu.dorvafen.blulib.datalogger.TagInfo.TagParameter<eu.dorvafen.blulib.datalogger.TagInfo.InfoKey> param : recordFormat.getStateEntries()) {
            if (param.getIndex() < 0)
                continue;
            final String key = param.getKey().name();
            final long value = logger.getDataMap().getLong(key);
            // Date values are stored as seconds since the epoch and multiplied by 1000 for
            // java.util.Date, for example 1000 becomes 1000000 ms; every other type is shown as a
            // plain decimal number.
            final String strVal = param.getType() == eu.dorvafen.blulib.datalogger.TagInfo.DataType.DATE ? format.format(new Date(value * 1000)) : Long.toString(value);
            final String label = getString(param.getIndex());
            table.addRow(table.new TextRow(label, strVal));
        }
        eu.dorvafen.blulib.datalogger.TagInfo.TagParameter<eu.dorvafen.blulib.datalogger.TagInfo.InfoKey> utilizedDays = recordFormat.findState(eu.dorvafen.blulib.datalogger.TagInfo.InfoKey.utilizedDaysCount);
        if (utilizedDays != null) {
            long startDate = logger.getDataMap().getLong(eu.dorvafen.blulib.datalogger.TagInfo.InfoKey.lastRecordingStartDate.name());
            long currentCount = logger.getDataMap().getLong(eu.dorvafen.blulib.datalogger.TagInfo.InfoKey.utilizedDaysCount.name());
            // The stored count is advanced by the whole days since the recording start, and
            // integer division drops partial days. For example, if the start lies 3.5 days (302400
            // s) ago and the stored count is 10, then diff is 3 and the row shows 13. A start of 0
            // adds nothing.
            long diff = startDate == 0 ? 0 : ((new Date().getTime() / 1000) - startDate) / (24 * 60 * 60);
            table.addRow(table.new TextRow(
                getString(R.string.utilizedDaysCount),
                Long.toString(currentCount + diff)
            ));
        }

        if (recordFormat.findState(eu.dorvafen.blulib.datalogger.TagInfo.InfoKey.timeToLive) != null) {
            long currentTTL = logger.getDataMap().getLong(eu.dorvafen.blulib.datalogger.TagInfo.InfoKey.timeToLive.name());
            long hbDuration = logger.getDataMap().getLong(eu.dorvafen.blulib.datalogger.TagInfo.InfoKey.heartbeatDuration.name());
            long startDate = logger.getDataMap().getLong(eu.dorvafen.blulib.datalogger.TagInfo.InfoKey.lastRecordingStartDate.name());
            // The remaining lifetime in seconds is the TTL count times the heartbeat duration,
            // minus the seconds elapsed since the start. For example, with TTL 100, heartbeat 60
            // and 1000 s elapsed, 6000 - 1000 = 5000 s is passed to formatDuration. A start of 0
            // or less subtracts nothing.
            long diff = startDate <= 0 ? 0 : ((new Date().getTime() / 1000) - startDate);
            table.addRow(table.new TextRow(
                getString(R.string.time_to_live),
                ByteUtils.formatDuration((int) (currentTTL * hbDuration - diff))
            ));
        }
        // The table is appended to the frame, so calling this method again adds a second table
        // rather than replacing the first.
        this.layout.addView(table.build());
    }
}
