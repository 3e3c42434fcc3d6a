package eu.dorvafen.blutagcontrol;

import android.content.res.Configuration;
import android.os.Bundle;

import com.github.mikephil.charting.data.Entry;

import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.nfc.BluLineChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChartActivity extends MainActivity2
                           implements com.github.mikephil.charting.h.d {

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
        com.github.mikephil.charting.d.c d = new com.github.mikephil.charting.d.c();
        d.a("");
        chart.setDescription(d);

        com.github.mikephil.charting.d.j left = chart.getAxisLeft ();
        String unitSymbol = AppPreferences.getInstance(getApplication()).getTempUnitSymbol();
        // The unit symbol is read once, when the chart is created.
        left.a(new UnitFormatter (unitSymbol));
        chart.getXAxis().a (com.github.mikephil.charting.d.i.a_2.BOTTOM);
        final int labelCount;
        // Landscape gets three x-axis labels, portrait two.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            labelCount = 3;
        else
            labelCount = 2;
        chart.getXAxis().a(labelCount, false);


        new ChartMarkerView (this, R.layout.custom_marker_view);

        chart.setNoDataText(getString(R.string.data_loading_please_wait));

        // The position indexes TdlLogger's measurement list and defaults to 0 when the extra is
        // missing.
        int position = getIntent().getIntExtra(RecordingDetailFragment.ARG_POSITION, 0);
        record = TdlLogger.getInstance().getMeasurements().get(position);

        updateChart();
        chart.invalidate();
    }


    /**
     * Raw values are tenths of a degree Celsius, so 235 becomes 23.5. The range is recorded in the
     * displayed unit, as the limits are. Entries are indexed by sample number, not time.
     */
    protected com.github.mikephil.charting.data.i buildDataSet (short[] temps, String label) {
        ArrayList<Entry> values = new ArrayList<Entry>();
        for (int i = 0; i < temps.length; i ++) {
            float v = temps[i] / 10f;
            if (tempUnit == AppPreferences.TempUnit.F) {
                v = AppPreferences.celsiusToFahrenheit (v);
            }
            tempRange.include (v);
            values.add (new Entry (i, v));
        }

        com.github.mikephil.charting.data.i set = new com.github.mikephil.charting.data.i (values, label);
        set.a (false);
        set.a (com.github.mikephil.charting.d.j.a_2.LEFT);

        return set;
    }


    protected void updateChart () {

        // create a dataset
        com.github.mikephil.charting.data.i set1 = buildDataSet(record.getTemperatures(), getResources ().getString (R.string.temperature));
        set1.f(getResources().getColor(R.color.BluShadow));
        set1.b(getResources().getColor(R.color.BluShadow));
        ArrayList<com.github.mikephil.charting.g.b.e> dataSets = new ArrayList<com.github.mikephil.charting.g.b.e>();
        dataSets.add(set1); // add the data sets

        // add external sensor temperatures if available
        if( record.getExternalTemperatures() != null) {
            com.github.mikephil.charting.data.i set2 = buildDataSet (record.getExternalTemperatures(), getResources().getString(R.string.probeTemp));
            int color = getResources ().getColor(R.color.DeepGreen);
            set2.f(color);
            set2.b(color);
            dataSets.add (set2);
        }

        // Humidity is also stored in tenths, so 455 becomes 45.5. It is plotted against the right
        // axis with its own percent formatter.
        if( TdlLogger.getInstance().isRepresentationOne()){
            // add humidity data
            ArrayList<Entry> values = new ArrayList<Entry>();
            for (int i = 0; i < record.getHumidities().length; i++) {
                float v = record.getHumidities()[i] / 10f;
                values.add(new Entry(i, v));
            }
            com.github.mikephil.charting.data.i set3 = new com.github.mikephil.charting.data.i(values, getResources().getString(R.string.humidity));
            set3.a(false);
            set3.f(getResources().getColor(R.color.DarkOrange));
            set3.b(getResources().getColor(R.color.DarkOrange));
            set3.a(com.github.mikephil.charting.d.j.a_2.RIGHT);


            dataSets.add (set3);

            // "%%" is passed because UnitFormatter splices the unit into a format string, where it
            // prints as "%".
            chart.getAxisRight().a(new UnitFormatter("%%"));


            // get the legend
            com.github.mikephil.charting.d.e l = chart.getLegend();

            l.a(true);
            l.a(com.github.mikephil.charting.d.e.e_2.ABOVE_CHART_CENTER);
            l.a (15f);

        }
        else
            chart.getAxisRight().a( false);


        final com.github.mikephil.charting.data.h data = new com.github.mikephil.charting.data.h(dataSets);

        // Max and min temperature limits
        float maxTemp = record.getMaxTemp () / 10f;
        if (tempUnit == AppPreferences.TempUnit.F) maxTemp = AppPreferences.celsiusToFahrenheit(maxTemp);

        com.github.mikephil.charting.d.g maxTempLimit;
        maxTempLimit = new com.github.mikephil.charting.d.g(maxTemp);
        maxTempLimit.a(2f);
        maxTempLimit.a(getResources().getColor(R.color.maxLimitLine));
        maxTempLimit.a(10f, 10f, 0f);
        maxTempLimit.a(true);
        maxTempLimit.a(String.format("%.1f " + tempUnit, maxTemp));
        maxTempLimit.a(com.github.mikephil.charting.d.g.a_2.RIGHT_TOP);

        float minTemp = record.getMinTemp() / 10f;
        if (tempUnit == AppPreferences.TempUnit.F) minTemp = AppPreferences.celsiusToFahrenheit(minTemp);

        com.github.mikephil.charting.d.g minTempLimit;
        minTempLimit = new com.github.mikephil.charting.d.g(minTemp);
        minTempLimit.a(2f);
        minTempLimit.a(getResources().getColor(R.color.minLimitLine));
        minTempLimit.a(10f, 10f, 0f);
        minTempLimit.a(String.format("%.1f " + tempUnit, minTemp));
        minTempLimit.a(com.github.mikephil.charting.d.g.a_2.RIGHT_TOP);

        com.github.mikephil.charting.d.j yAxis = chart.getAxisLeft();
        yAxis.a(maxTempLimit);
        yAxis.a(minTempLimit);
        // This only applies when a limit lies beyond every plotted temperature.
        if (minTemp < tempRange.getMin())
           yAxis.b (minTemp);
        if (maxTemp > tempRange.getMax())
           yAxis.d(maxTemp);


        com.github.mikephil.charting.e.d formatter = new com.github.mikephil.charting.e.d() {
            long   startMillis = record.getStartDate().getTime();
            DateFormat dateFormat = new SimpleDateFormat ("dd-MM-yyyy HH:mm");

            @Override
            public String a (float value, com.github.mikephil.charting.d.a_2 axis) {
                // Maps a sample index to wall time: start plus index × interval seconds. Index 3
                // at a 60 s interval gives start + 180000 ms. The fraction of the value is
                // dropped.
                long dateMillis = startMillis + (int) value * 1000L * record.getMeasurementInterval ();
                return dateFormat.format (new Date (dateMillis));
            }
        };
        chart.getXAxis ().a (formatter);



        chart.setData(data);
    }


    /**
     * The unit becomes part of the format pattern, so any literal % in it must be doubled.
     */
    public static class UnitFormatter implements com.github.mikephil.charting.e.d  {
        private String unit;

        public UnitFormatter (String unit) {
            this.unit = unit;
        }

        @Override
        public String a (float value, com.github.mikephil.charting.d.a_2 axis) {
            return String.format("%.1f " + unit, value);
        }
    }

    /**
     * Read once when the activity is constructed, and used by every conversion below.
     */
    private AppPreferences.TempUnit tempUnit = AppPreferences.getInstance(getApplication()).getTempUnit();
    private int[] colors =  new int[] {
            com.github.mikephil.charting.j.a_2.e[0],
            com.github.mikephil.charting.j.a_2.e[1],
            com.github.mikephil.charting.j.a_2.e[2],
    };


    private TempRange tempRange = new TempRange ();

    private static class TempRange {
        /**
         * These starting values sit outside any plausible temperature, so the first included value
         * replaces both bounds.
         */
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
    public void a () {
        // Nothing selected
    }

    @Override
    public void a (Entry entry, com.github.mikephil.charting.f.c highlight) {
        // Selected value set
    }

    public com.github.mikephil.charting.c.e getChart () {
        return chart;
    }
}
