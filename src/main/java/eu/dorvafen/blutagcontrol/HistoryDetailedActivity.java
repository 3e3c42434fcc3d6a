package eu.dorvafen.blutagcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import eu.dorvafen.blulib.datalogger.TagInfo;
import eu.dorvafen.blulib.datalogger.TdlDevice;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.format.DateFormatter;
import eu.dorvafen.blutagcontrol.format.TemperatureFormatter;
import eu.dorvafen.blutagcontrol.model.Meas;
import eu.dorvafen.blutagcontrol.model.Scan;

import io.objectbox.Box;

/**
 * Shows one stored scan, chosen by the SCAN_ID extra, and can chart its measurements.
 */
public class HistoryDetailedActivity extends MainActivity2 {


    private Scan scan;
    private Box<Scan> scanBox;
    /** The logger the app read, made current again when the chart of the stored scan is left. */
    private TdlLogger readLogger;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detailed);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scanBox = BluApp.getApp().getBoxStore().boxFor(Scan.class);
        // The id comes from HistoryActivity. It falls back to 0 when the extra is missing.
        scan = scanBox.get(getIntent().getLongExtra("SCAN_ID", 0));
        showScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (readLogger != null) {
            TdlLogger.setInstance(readLogger);
        }
    }

    /**
     * A null value is shown as empty text rather than passed to setText.
     */
    private void setFieldText(final int id, final String value) {
        final TextView field = findViewById(id);
        field.setText(value != null ? value : "");
    }

    /**
     * Fills the text fields from scan. The status field is always cleared.
     */
    private void showScan() {
        setFieldText(R.id.sensorIDField, scan.getLoggerSerialNo());
        setFieldText(R.id.ship, scan.getShipNo());
        setFieldText(R.id.statusField, null);
        setFieldText(R.id.product, scan.getPackageNo());

        final TemperatureFormatter f = TemperatureFormatter.getInstance();
        final String temperatureField = f.formatTemperature(scan.getLastTemperature());

        setFieldText(R.id.temperatureField, temperatureField);
        setFieldText(R.id.startedField, DateFormatter.getInstance().formatDate(scan.getStarted()));
    }


    /**
     * Rebuilds a logger holding one record from the stored measurements and limits. The chart
     * screen gets no extras, so this data reaches it only as the current TdlLogger instance, which
     * must be set before the start.
     */
    public void showGraph(final View view) {
        final TdlLogger logger = new TdlDevice();
        readLogger = TdlLogger.getInstance();
        TdlLogger.setInstance(logger);
        // The stored scan holds temperatures only; the chart asks the logger for its representation.
        logger.getDataMap().putInt(TagInfo.InfoKey.dataRepresentation.name(), 0);

        final Meas meas = scan.getMeas().getTarget();
        final TemperatureRecord record = new TemperatureRecord();
        logger.getMeasurements().add(record);
        record.setTemperatures(meas.getTemperatures());
        record.setMaxTemp(scan.getMaxTemp());
        record.setMinTemp(scan.getMinTemp());
        record.setStartDate(scan.getStarted());
        record.setMeasurementCycle(scan.getMeasCycle());

        final Intent intent = new Intent(HistoryDetailedActivity.this, ChartActivity.class);
        startActivity(intent);
    }
}
