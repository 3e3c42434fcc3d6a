/*
 * Detail screen for one recording in the TdlLogger singleton's measurement list, chosen by its
 * position. newInstance stores the position as an argument, onCreate resolves it to a
 * TemperatureRecord, and onCreateView inflates the layout and calls showRecording. showRecording
 * fills the scroll container with a table in this order: logistics fields from JSON, then the
 * recording's log parameters formatted by type or key, then the breach mode and, when present, the
 * pin flags. Temperatures go through formatValue and the user's unit preference.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.config.AppPreferences.TempUnit;
import eu.dorvafen.blulib.datalogger.ProfileRegistry;
import eu.dorvafen.blulib.datalogger.TagInfo;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.format.ScanRecord;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * A fragment representing a single Recording detail screen.
 */
public class RecordingDetailFragment extends Fragment {
    /**
     * The class's canonical name serves as the argument key, and the list screen uses it too when
     * it passes the position.
     */
    public static final String ARG_POSITION = RecordingDetailFragment.class.getCanonicalName();

    protected TemperatureRecord recording;

    protected ViewGroup scrollContainer;

    public static RecordingDetailFragment newInstance(int recordId) {
        Bundle args = new Bundle();
        // The position is stored boxed as a Serializable and unboxed again in onCreate.
        args.putSerializable(ARG_POSITION, recordId);
        RecordingDetailFragment fragment = new RecordingDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecordingDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This expects the arguments set by newInstance. A position beyond the current list leaves
        // recording null, and the screen then shows no table.
        int index = (int) getArguments().getSerializable(ARG_POSITION);
        if (index < TdlLogger.getInstance().getMeasurements().size())
            recording = TdlLogger.getInstance().getMeasurements().get(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_recording_detail, container, false);
        scrollContainer = rootView.findViewById(R.id.scrollView);

        // The finish-recording button is removed from its parent layout unless
        // ProfileRegistry.isNotModelType3() returns true.
        if (!ProfileRegistry.isNotModelType3()) {
            View finishButton = rootView.findViewById(R.id.finishRecordingButton);
            ((LinearLayout)finishButton.getParent()).removeView(finishButton);
        }
        if (recording != null)
            showRecording(recording);

        return rootView;
    }

    /**
     * Shows details of one recording
     *
     * @param recording Recording to be shown
     */
    public void showRecording(TemperatureRecord recording) {
        final DateFormat format = DateFormat.getDateTimeInstance();

        // Clearing first means a repeated call replaces the table rather than stacking a second
        // one.
        scrollContainer.removeAllViews();
        TableBuilder tableBuilder = new TableBuilder(scrollContainer.getContext());
        tableBuilder.setRightTextSize(16);

        JsonObject logisticsJson = recording.getLogistics();

        if (logisticsJson != null) {
            final Iterator<String> iterator = logisticsJson.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                // The "$$pos" key and the ExtLogInfo field are left out of the table.
                if("$$pos".equals(key)) continue;
                if(ScanRecord.Field.ExtLogInfo.name().equals(key)) continue;
                final String value = logisticsJson.optString(key);
                if(value != null) {
                    // A logistics key is labelled with the string resource of the same name when
                    // one exists; getIdentifier returns 0 otherwise, and the raw key is shown.
                    int stringResource = getResources().getIdentifier(key, "string", getActivity().getPackageName());
                    String header = (stringResource != 0) ? getString(stringResource) : key;
                    tableBuilder.addRow(tableBuilder.new TextRow(
                        header,
                        value));
                }
            }
        }

        TagInfo layout = recording.getLayout();
        for (TagInfo.TagParameter<TagInfo.ParamKey> param : layout.getLogEntries()) {
            if (param.getIndex() < 0)
                continue;
            // decisionParam3 is shown only on premium models.
            if(param.getKey() == TagInfo.ParamKey.decisionParam3 && !ProfileRegistry.isPremiumModel())
                continue;
            final String key = param.getKey().name();
            final long value = recording.getValues().getLong(key);
            String displayedValue;
            TempUnit unit = AppPreferences.getInstance(getActivity().getApplication()).getTempUnit();
            if (param.getType() == TagInfo.DataType.DATE) {
                // Dates are in seconds; a value of 0 or less shows an empty cell.
                displayedValue = value > 0 ? format.format(new Date(value * 1000)) : "";
            } else if (param.getKey() == TagInfo.ParamKey.minTemp || param.getKey() == TagInfo.ParamKey.maxTemp || param.getKey() == TagInfo.ParamKey.deltaTrigger) {
                // Temperatures are stored as tenths of a degree Celsius and shown in the user's
                // chosen unit with its symbol. The delta trigger is a difference: in °F it is only
                // scaled by 9/5, with no 32-degree offset.
                displayedValue = (param.getKey() == TagInfo.ParamKey.deltaTrigger && unit == TempUnit.F
                        ? formatValue((int) value * 9 / 5, TempUnit.C) : formatValue((int)value, unit))
                        + AppPreferences.getInstance(getActivity().getApplication()).getTempUnitSymbol();
            } else if (param.getKey() == TagInfo.ParamKey.decisionParam1 || param.getKey() == TagInfo.ParamKey.decisionParam2) {
                // Only the low 15 bits are shown, so, for example, 0x8005 displays as 5.
                displayedValue = Long.toString(value & 0x7fff);
            } else if (param.getKey() == TagInfo.ParamKey.measurementCycle) {
                // This row uses the recording's measurement interval formatted as a duration, not
                // the raw stored value.
                displayedValue = ByteUtils.formatDuration(recording.getMeasurementInterval());
            } else {
                displayedValue = Long.toString(value);
            }
            final String label = getString(param.getIndex());

            tableBuilder.addRow(tableBuilder.new TextRow(label, displayedValue));
        }

        int value = (int)recording.getValues().getLong(TagInfo.ParamKey.breachDurationType.name());
        TagInfo.BreachMode mode = TagInfo.BreachMode.fromCode(value);
        final String label = getString(R.string.cumulativeBreachDurationTime);
        // Any breach mode other than Cumulative, including an unknown code, shows "no".
        final String valueStr = (mode == TagInfo.BreachMode.Cumulative) ? getString(R.string.yes) : getString(R.string.no);
        tableBuilder.addRow(tableBuilder.new TextRow(label, valueStr));

        // Pin rows appear only when the layout defines pinsInfo. Bit value 2 feeds the
        // read-temperature row and bit value 1 feeds the finish-recording row, so 3 shows "yes"
        // for both.
        if(layout.findLog(TagInfo.ParamKey.pinsInfo) != null) {
            long pinBits = recording.getValues().getLong(TagInfo.ParamKey.pinsInfo.name());
            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.readTempPinUsed),
                    (pinBits & 2) == 2 ? getString(R.string.yes) : getString(R.string.no)
            ));
            tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.finishRecordingPinUsed),
                    (pinBits & 1) == 1 ? getString(R.string.yes) : getString(R.string.no)
            ));
        }

        scrollContainer.addView(tableBuilder.build());
    }

    /**
     * Converts tenths of a degree Celsius to a display string, for example 255 becomes "25.5" and
     * 250 becomes "25", because no fraction digits are forced. The delta-trigger caller passes an
     * already scaled value with unit C, for example 20 × 9 / 5 = 36, which becomes "3.6". The
     * English locale keeps '.' as the decimal separator on every device.
     */
    protected static String formatValue(int minTemp, TempUnit unit) {
        float minTempVal = minTemp / 10.f;
        if (unit == TempUnit.F) {
            minTempVal = AppPreferences.celsiusToFahrenheit(minTempVal);
        }
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(1);
        return nf.format(minTempVal);
    }
}
