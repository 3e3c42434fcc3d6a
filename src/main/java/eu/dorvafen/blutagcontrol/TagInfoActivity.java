/*
 * Lists the tag's identity and state in a table built from TdlLogger's current data. The tag id is
 * shown in hex and firmware and hardware as numbers, followed by each state entry of the record
 * format under its label resource, with date entries formatted as local date and time. Utilized
 * days and remaining time to live are then computed from stored values and the current clock, and
 * the finished table is added to the scroll view.
 */
package eu.dorvafen.blutagcontrol;

import android.os.Bundle;
import android.widget.ScrollView;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.datalogger.TagInfo;
import eu.dorvafen.blulib.datalogger.TagInfo.DataType;
import eu.dorvafen.blulib.datalogger.TagInfo.InfoKey;
import eu.dorvafen.blulib.datalogger.TagInfo.TagParameter;
import eu.dorvafen.blulib.datalogger.TdlLogger;

import java.text.DateFormat;
import java.util.Date;

public class TagInfoActivity extends MainActivity2 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_info);
		populateInfo(findViewById(R.id.bluTagInfoContainer));
		setupActionBar();
	}

	public void populateInfo(ScrollView infoLayout) {
		TableBuilder tableBuilder = new TableBuilder(this);
		TdlLogger logger = TdlLogger.getInstance();
		// A hardware value of 0 leaves the view empty: no table is built or added.
		if (logger.getHardware() == 0) {
			return;
		}

		tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.blueTagId, getString(R.string.nfc_device_name)),
						Long.toHexString(logger.getTagId())));
		tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.firmware), Long.toString(logger.getFirmware())));
		tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.hardware), Long.toString(logger.getHardware())));
		DateFormat df = DateFormat.getDateTimeInstance();
		TagInfo recordFormat = logger.getRecordFormat();
		for (TagParameter<InfoKey> param : recordFormat.getStateEntries()) {
			// The index doubles as the label's string resource, so entries without one are
			// skipped.
			if (param.getIndex() < 0) {
				continue;
			}
			String key = param.getKey().name();
			long value = logger.getDataMap().getLong(key);
			String formattedValue;
			if (param.getType() == DataType.DATE) {
				// Stored dates are in seconds; multiplying by 1000 gives milliseconds for Date.
				formattedValue = df.format(new Date(value * 1000));
			}
			else {
				formattedValue = Long.toString(value);
			}
			tableBuilder.addRow(tableBuilder.new TextRow(getString(param.getIndex()), formattedValue));
		}
		TagParameter<InfoKey> utilizedDaysCount = recordFormat.findState(InfoKey.utilizedDaysCount);
		if (utilizedDaysCount != null) {
			long lastRecordingStartDate = logger.getDataMap().getLong(InfoKey.lastRecordingStartDate.name());
			long utilizedDaysCountValue = logger.getDataMap().getLong(InfoKey.utilizedDaysCount.name());
			// Whole days since the last recording started are added to the stored count. For
			// example, a start 3 days and 5 hours ago adds 3. A start date of 0 or below, or
			// Integer.MAX_VALUE (no running recording), adds nothing.
			long daysWithLast = lastRecordingStartDate <= 0 || lastRecordingStartDate == Integer.MAX_VALUE ?
					0 : ((new Date().getTime() / 1000 - lastRecordingStartDate) / (24 * 60 * 60));
			final long utilizedDays = utilizedDaysCountValue + daysWithLast;
			tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.utilizedDaysCount), Long.toString(utilizedDays)));
		}
		TagParameter<InfoKey> ttl = recordFormat.findState(InfoKey.timeToLive);
		if (ttl != null) {
			long ttlValue = logger.getDataMap().getLong(InfoKey.timeToLive.name());
			long intervalValue = logger.getDataMap().getLong(InfoKey.heartbeatDuration.name());
			long lastRecordingStartDate = logger.getDataMap().getLong(InfoKey.lastRecordingStartDate.name());
			// Seconds elapsed since the running recording started, or 0 when there is none, by the
			// same test as for utilized days.
			long timeDiff = lastRecordingStartDate <= 0 || lastRecordingStartDate == Integer.MAX_VALUE ?
					0 : (new Date().getTime() / 1000 - lastRecordingStartDate);
			// Remaining seconds are ttlValue times intervalValue, less the elapsed time; for
			// example 100 × 60 = 6000, minus 1000 elapsed, gives 5000. The arithmetic is done in
			// long before the int cast.
			int timeToLive = (int) (ttlValue * intervalValue - timeDiff);
			tableBuilder.addRow(tableBuilder.new TextRow(getString(R.string.time_to_live), ByteUtils.formatDuration(timeToLive)));
		}
		infoLayout.addView(tableBuilder.build());
	}
}
