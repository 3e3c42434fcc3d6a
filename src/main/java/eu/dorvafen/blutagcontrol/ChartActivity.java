/*
 * Shows one stored temperature recording as a line chart. onCreate sets up the chart and axes,
 * picks the recording from the shared logger list by the position passed in the intent, and calls
 * updateChart. updateChart builds the internal temperature series, an external probe series when
 * present, and a humidity series on the right axis when the logger reports that representation.
 * Both temperature series feed a shared running range, which decides whether the dashed min and
 * max limit lines need the left axis stretched. The x axis turns sample indexes back into dates
 * from the recording's start and interval.
 */
package eu.dorvafen.blutagcontrol;

import android.content.res.Configuration;
import android.os.Bundle;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.nfc.BluLineChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChartActivity extends MainActivity2
                           implements OnChartValueSelectedListener {

    private TemperatureRecord record;

    protected BluLineChart chart;


    @Override
    protected void onCreate (Bundle extras) {
        super.onCreate (extras);

        setContentView(R.layout.activity_chart);
        setupActionBar();


        chart = findViewById(R.id.chart);
        chart.setOnChartValueSelectedListener(this);

        // no grid background
        chart.setDrawGridBackground(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);
        Description d = new Description();
        d.setText("");
        chart.setDescription(d);

        YAxis left = chart.getAxisLeft ();
        String unitSymbol = AppPreferences.getInstance(getApplication()).getTempUnitSymbol();
        left.setValueFormatter(new UnitFormatter (unitSymbol));
        chart.getXAxis().setPosition (XAxis.XAxisPosition.BOTTOM);
        final int labelCount;
        // Allows three x labels in landscape and two otherwise; false lets the chart pick fewer
        // rather than forcing the exact count.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            labelCount = 3;
        else
            labelCount = 2;
        chart.getXAxis().setLabelCount(labelCount, false);


        new ChartMarkerView (this, R.layout.custom_marker_view);

        chart.setNoDataText(getString(R.string.data_loading_please_wait));

        // Defaults to the first recording; a position outside the list throws from List.get.
        int position = getIntent().getIntExtra(RecordingDetailFragment.ARG_POSITION, 0);
        record = TdlLogger.getInstance().getMeasurements().get(position);

        // invalidate follows updateChart so the chart redraws with the data just set.
        updateChart();
        chart.invalidate();
    }


    /**
     * Raw values are tenths of a degree Celsius, so 235 becomes 23.5. The range is recorded in the
     * displayed unit, as the limits are. Entries are indexed by sample number, not time.
     */
    protected LineDataSet buildDataSet (short[] temps, String label) {
        ArrayList<Entry> values = new ArrayList<Entry>();
        for (int i = 0; i < temps.length; i ++) {
            float v = temps[i] / 10f;
            if (tempUnit == AppPreferences.TempUnit.F) {
                v = AppPreferences.celsiusToFahrenheit (v);
            }
            // tempRange is shared across calls, so after both temperature series it holds the
            // extremes of both together.
            tempRange.include (v);
            values.add (new Entry (i, v));
        }

        LineDataSet set = new LineDataSet (values, label);
        set.setDrawCircles (false);
        set.setAxisDependency (YAxis.AxisDependency.LEFT);

        return set;
    }


    protected void updateChart () {

        // create a dataset
        LineDataSet set1 = buildDataSet(record.getTemperatures(), getResources ().getString (R.string.temperature));
        set1.setColor(getResources().getColor(R.color.BluShadow));
        set1.setCircleColor(getResources().getColor(R.color.BluShadow));
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the data sets

        // add external sensor temperatures if available
        if( record.getExternalTemperatures() != null) {
            LineDataSet set2 = buildDataSet (record.getExternalTemperatures(), getResources().getString(R.string.probeTemp));
            int color = getResources ().getColor(R.color.DeepGreen);
            set2.setColor(color);
            set2.setCircleColor(color);
            dataSets.add (set2);
        }

        // Humidity uses the same tenths scale, so 555 gives 55.5. It skips unit conversion and the
        // temperature range because it is drawn on the right axis.
        if( TdlLogger.getInstance().isRepresentationOne()){
            // add humidity data
            ArrayList<Entry> values = new ArrayList<Entry>();
            for (int i = 0; i < record.getHumidities().length; i++) {
                float v = record.getHumidities()[i] / 10f;
                values.add(new Entry(i, v));
            }
            LineDataSet set3 = new LineDataSet(values, getResources().getString(R.string.humidity));
            set3.setDrawCircles(false);
            set3.setColor(getResources().getColor(R.color.DarkOrange));
            set3.setCircleColor(getResources().getColor(R.color.DarkOrange));
            set3.setAxisDependency(YAxis.AxisDependency.RIGHT);


            dataSets.add (set3);

            // The percent is doubled because UnitFormatter splices the unit into a format string,
            // so 55.5 is shown as "55.5 %".
            chart.getAxisRight().setValueFormatter(new UnitFormatter("%%"));


            // get the legend
            Legend l = chart.getLegend();

            l.setEnabled(true);
            l.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
            l.setTextSize (15f);

        }
        else
            chart.getAxisRight().setEnabled( false);


        final LineData data = new LineData(dataSets);

        // Max and min temperature limits
        float maxTemp = record.getMaxTemp () / 10f;
        if (tempUnit == AppPreferences.TempUnit.F) maxTemp = AppPreferences.celsiusToFahrenheit(maxTemp);

        LimitLine maxTempLimit;
        maxTempLimit = new LimitLine(maxTemp);
        maxTempLimit.setLineWidth(2f);
        maxTempLimit.setLineColor(getResources().getColor(R.color.maxLimitLine));
        maxTempLimit.enableDashedLine(10f, 10f, 0f);
        maxTempLimit.setEnabled(true);
        // String.format uses the default locale, so the decimal separator may be a comma; the unit
        // part is the enum's string form.
        maxTempLimit.setLabel(String.format("%.1f " + tempUnit, maxTemp));
        maxTempLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);

        float minTemp = record.getMinTemp() / 10f;
        if (tempUnit == AppPreferences.TempUnit.F) minTemp = AppPreferences.celsiusToFahrenheit(minTemp);

        LimitLine minTempLimit;
        minTempLimit = new LimitLine(minTemp);
        minTempLimit.setLineWidth(2f);
        minTempLimit.setLineColor(getResources().getColor(R.color.minLimitLine));
        minTempLimit.enableDashedLine(10f, 10f, 0f);
        minTempLimit.setLabel(String.format("%.1f " + tempUnit, minTemp));
        minTempLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.addLimitLine(maxTempLimit);
        yAxis.addLimitLine(minTempLimit);
        // The axis is pinned only when a limit lies beyond the data. For example, samples from 2.0
        // to 8.0 with a minimum limit of 0.0 set the axis minimum to 0.0. Otherwise the chart
        // keeps its automatic scaling.
        if (minTemp < tempRange.getMin())
           yAxis.setAxisMinimum (minTemp);
        if (maxTemp > tempRange.getMax())
           yAxis.setAxisMaximum(maxTemp);


        // Fields are set when the formatter is created, so the start time is read once; the date
        // format uses the device's default time zone.
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            long   startMillis = record.getStartDate().getTime();
            DateFormat dateFormat = new SimpleDateFormat ("dd-MM-yyyy HH:mm");

            @Override
            public String getFormattedValue (float value, AxisBase axis) {
                // The cast drops the fraction of a position between samples, and 1000L makes the
                // product a long and treats the interval as seconds. With a 60 s interval, index
                // 10 is 600000 ms after the start.
                long dateMillis = startMillis + (int) value * 1000L * record.getMeasurementInterval ();
                return dateFormat.format (new Date (dateMillis));
            }
        };
        chart.getXAxis ().setValueFormatter (formatter);



        // Data is set last, after the axes, limit lines and formatters are configured.
        chart.setData(data);
    }


    /**
     * The unit is appended to the format pattern itself, so any literal percent sign in it must be
     * written as %%.
     */
    public static class UnitFormatter implements IAxisValueFormatter  {
        private String unit;

        public UnitFormatter (String unit) {
            this.unit = unit;
        }

        @Override
        public String getFormattedValue (float value, AxisBase axis) {
            return String.format("%.1f " + unit, value);
        }
    }

    /**
     * Read once when the activity object is constructed; buildDataSet and updateChart convert and
     * label with it.
     */
    private AppPreferences.TempUnit tempUnit = AppPreferences.getInstance(getApplication()).getTempUnit();
    private int[] colors =  new int[] {
            ColorTemplate.MATERIAL_COLORS[0],
            ColorTemplate.MATERIAL_COLORS[1],
            ColorTemplate.MATERIAL_COLORS[2],
    };


    private TempRange tempRange = new TempRange ();

    /**
     * Starts with min 1000 and max -1000 so the first included value sets both. If nothing was
     * included, any limit below 1000 or above -1000 pins the axis.
     */
    private static class TempRange {
        private float min = 1000f;
        private float max = -1000f;


        public void include (float t) {
            if (t > max) max = t;
            if (t < min ) min = t;
        }

        public float getMin () {
            return min;
        }

        public float getMax () {
            return max;
        }
    }



    @Override
    public void onNothingSelected () {
        // Nothing selected
    }

    @Override
    public void onValueSelected (Entry entry, Highlight highlight) {
        // Selected value set
    }

    public LineChart getChart () {
        return chart;
    }
}
