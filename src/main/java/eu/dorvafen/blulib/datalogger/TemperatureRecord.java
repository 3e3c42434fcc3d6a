/*
 * Holds one logger recording: a JsonObject of tag parameters, a gzip-compressed JSON logistics
 * block, and decoded sample arrays for temperature, humidity and external temperature.
 * parseRecording fills the parameter values by walking the TagInfo layout's log entries in order
 * and reading fixed-width big-endian fields, and encodeLayout writes parameter values back in the
 * same widths, followed by the length-prefixed compressed logistics. decodeSamples fills the
 * sample arrays. computeStatistics then derives min, max, mean, mean kinetic temperature and limit
 * breaches, and keeps the first result it computes. buildCsvReport and exportCsv turn all of this
 * into a report, so startDate, logistics, the limit values and the temperature array must be set
 * before they run.
 */
package eu.dorvafen.blulib.datalogger;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.fields.FieldNames;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.InvalidRecordingException;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.config.AppPreferences.TempUnit;
import eu.dorvafen.blulib.datalogger.SettingsRegistry.ProductField;
import eu.dorvafen.blulib.datalogger.TagInfo.DataType;
import eu.dorvafen.blulib.datalogger.TagInfo.ParamKey;
import eu.dorvafen.blulib.datalogger.TagInfo.TagParameter;

/**
 * Class used to access single temperature recording
 *  
 */
public class TemperatureRecord {
	
	protected static final String TAG = TemperatureRecord.class.getCanonicalName();

		
	/**
	 * Decides the order and width of every field in parseRecording and the encode methods; it must
	 * be set with setLayout before any of them run, as each dereferences it.
	 */
	private TagInfo layout;
	

	/**
	 * Returns null until computeStatistics has run, and also after it when the temperature array
	 * is null or empty.
	 */
	public Statistics getTemperatureStats() {
		return temperatureStats;
	}

	public Statistics getExternalStats() {
		return externalStats;
	}

	public Statistics getHumidityStats() {
		return humidityStats;
	}

	/**
	 * Parameter values keyed by ParamKey name. The constructor seeds two keys with zero, and
	 * parseRecording overwrites each key present in the layout.
	 */
	protected JsonObject values = new JsonObject();
	/**
	 * Filled by computeStatistics; each stays null when its sample array is null or empty.
	 */
	private Statistics externalStats;
	private Statistics temperatureStats;
	private Statistics humidityStats;

		

	public int getPageNumber() throws BlulibException {
		int flags = values.getInt(ParamKey.pinsInfo.name());

		// Bit 2 of pinsInfo says whether the page number is available, and bits 3 to 7 hold the
		// number, so it ranges 0 to 31. For example 0x2C has bit 2 set and gives (0x2C >> 3) & 0x1f
		// = 5.
		if ((flags & 4) != 4) {
			throw new BlulibException("Operation not supported by version of your logger");
		}
		
		return (flags >> 3) & 0x1f;
	}

	/**
	 * Reads the layout's log entries from record in sequence, each at the offset left by the
	 * previous one, so record must hold at least the sum of their widths. Every value is stored as
	 * a long under its key name.
	 */
	public void parseRecording(byte[] record) {
		
		Log.i("recording",ByteUtils.toHex(record,' '));
		
		long intValue = 0;
		int offset = 0;
		int flags = 0;

		for (TagParameter<ParamKey> entry : layout.getLogEntries()) {
			ParamKey paramKey = entry.getKey();
			DataType type = entry.getType();
			
			switch (type) {
			case UBYTE1:
				intValue = ByteUtils.readUnsigned(record, offset, 1);
				offset += 1;
				break;
			case UBYTE2:
				intValue = ByteUtils.readUnsigned(record, offset, 2);
				offset += 2;
				break;
			case SBYTE2:
				intValue = ByteUtils.readUnsigned(record, offset, 2);
				// Sign-extends the 16-bit field: bytes FF FE read as 0xFFFE, bit 15 is set, the
				// upper 48 bits are filled, and the stored long is -2.
				if ((intValue & 0x8000L) == 0x8000L) {
					intValue = intValue | 0xFFFFFFFFFFFF0000L;
				}
				offset += 2;
				break;
			case UBYTE3:
				intValue = ByteUtils.readUnsigned(record, offset, 3);
				offset += 3;
				break;
			case UBYTE4:
				intValue = ByteUtils.readUnsigned(record, offset, 4);
				offset += 4;
				break;
			case UBYTE5:
				intValue = ByteUtils.readUnsigned(record, offset, 5);
				offset += 5;
				break;
			case DATE:
				// Dates are four-byte counts of seconds, which getRegistrationStartDate multiplies
				// by 1000.
				intValue = ByteUtils.readUnsigned(record, offset, 4);
				offset += 4;
				break;
				}

			// The top bit of decisionParam1 and decisionParam2 is moved into flags as 1 and 2.
			// Example: a decisionParam1 field of 0x8123 sets flags to 1 and stores 0x0123.
			if (paramKey == ParamKey.decisionParam1) {
				if ((intValue & 0x8000L) == 0x8000L) {
					flags = 1;
				}
				intValue = intValue & 0x7fff;
			} else if (paramKey == ParamKey.decisionParam2) {
				if ((intValue & 0x8000L) == 0x8000L) {
					flags += 2;
				}
				intValue = intValue & 0x7fff;
			}

			values.putLong(paramKey.name(), intValue);
		}
		
		// Written after the loop, so breachDurationType is always present, and it is 0 when
		// neither decision parameter had its top bit set.
		values.putInt(ParamKey.breachDurationType.name(),flags);

		Log.i("recording", values.toString());
	}

	/**
	 * JSON of logistics fields such as product description and shipping bill, which the report
	 * reads with empty-string defaults; null until loadLogistics or setLogistics runs.
	 */
	protected JsonObject logistics;
	/**
	 * Samples in tenths, as the getters document: temperatures in tenths of a degree Celsius,
	 * humidities in tenths of a percent.
	 */
	protected short[] temperatures;
	protected short[] humidities;
	protected short[] externalTemperatures;
	/**
	 * Base time for the report's row timestamps and for breach start times in analyzeSamples.
	 */
	protected Date startDate;
	protected Date endDate;

	/**
	 * Takes the raw gzip bytes, without the two-byte length prefix that encodeLogistics adds. When
	 * decoding fails, logistics is reset to an empty object before the exception is rethrown, so
	 * later encode and report calls still find an object.
	 */
	public void loadLogistics(byte[] data) throws InvalidRecordingException {
		try {
			if (data.length == 0) {
				logistics = new JsonObject();
			} else {
				logistics = new JsonObject(decompress(data));
			}
		} catch (BlulibException e) {
			logistics = new JsonObject();
			throw e;
		}
	}

	@Override
	public String toString() {
		return values.toString();
	}

	/**
	 * Writes length prefix and data to specified byte array
	 * 
	 * @param data Source data
	 * @param destination Target array
	 * @param pos Position of length prefix
	 */
	protected void writeLengthPrefixed(byte[] data, byte[] destination, int[] pos) {
		// pos is a one-element array so the caller sees the advanced position, which ends just
		// past the data. destination must have room for 2 + data.length bytes from pos[0], or the
		// writes throw.
		byte[] lengthBytes = ByteUtils.toBytes(data.length, 2);
		destination[pos[0]] = lengthBytes[0];
		destination[pos[0]+1] = lengthBytes[1];
		pos[0] += 2;
		
		System.arraycopy(data, 0, destination, pos[0], data.length);
		pos[0] += data.length;
	}

	/**
	 * Encodes logistical information <code>logistics.toString()</code> into gzip compressed 
	 * byte sequence. Length prefix is added.
	 * @throws BlulibException if the compressed data exceeds 1024 bytes
	 */
	public byte[] encodeLogistics() throws BlulibException {
		byte[] log = compress(logistics.toString());
		if (log.length > 1024) {
			throw new BlulibException("Logistical data exceeds max size of 1024");
		}
		
		// Example: 300 compressed bytes give a 302-byte array, with the length in the first two
		// bytes.
		byte[] b = new byte[log.length +2];
		
		writeLengthPrefixed(log, b, new int[] { 0 });
		
		return b;
	}
	
	public byte[] encodeRecordHeader() throws BlulibException {
		// The layout's data length is passed as the byte count reserved for the extra entries.
		return encodeLayout(layout.getDataLength(), layout.getExtraEntries());
	}
	
	public byte[] encodeParams() throws BlulibException {
		// Sizes the parameter area from layout.getStatus() plus two.
		return encodeLayout(layout.getStatus() + 2, layout.getParamEntries());
	}
	
	/**
	 * Writes each entry's value big-endian in the same widths parseRecording reads, then the
	 * length-prefixed compressed logistics directly after the last entry. The array is size +
	 * compressed length + 2 bytes and the prefix lands at the sum of entry widths, so size must be
	 * at least that sum.
	 */
	public byte[] encodeLayout(int size, ArrayList<TagParameter<ParamKey>> layout) throws BlulibException {
		byte[] log = compress(logistics.toString());
		
		byte[] b = new byte[size + log.length + 2];
		int bytes = 0;
		int pos = 0;
		
		for (TagParameter<ParamKey> entry : layout) {
			ParamKey key = entry.getKey();
			DataType type = entry.getType();
			
			switch (type) {
			case UBYTE1:
				bytes = 1;
				break;
			case UBYTE2:
				bytes = 2;
				break;
			case SBYTE2:
				bytes = 2;
				break;
			case UBYTE3:
				bytes = 3;
				break;
			case UBYTE4:
				bytes = 4;
				break;
			case UBYTE5:
				bytes = 5;
				break;
			case DATE:
				bytes = 4;
				break;
				}
			
			// SBYTE2 values are negative longs after parsing; writeUnsigned keeps only their low
			// two bytes, so -2 becomes FF FE, which parseRecording sign-extends back to -2.
			writeUnsigned(values.getLong(key.name()), b, pos, bytes);
			pos += bytes;
		}
		
		writeLengthPrefixed(log, b, new int[] { pos });
		return b;
	}
	
	/**
	 * The three arrays replace any earlier samples, but statistics already computed stay as they
	 * were, because computeStatistics returns early once temperatureStats is set.
	 */
	public void decodeSamples(byte[] data, short refTempTenths) {
	    // Readings are decoded in chunks of NfcTagSession.readChunkSize - 5. Values become
	    // temperatures, min values become humidities and max values external temperatures, as in the short read.
	    ReadingSet reading = ByteUtils.decodeReadings(data, NfcTagSession.readChunkSize - 5, refTempTenths, TdlLogger.getInstance().isRepresentationOne(), TdlLogger.getInstance().isRepresentationTwo());
		temperatures = reading.getValues();
        humidities = reading.getMinValues();
        externalTemperatures = reading.getMaxValues();
	}

	/**
	 * Writes bytes to data array of given size (1 to 8) bytes (bytes above 8 will be ignored)
	 * 
	 * @param value	Value to write, big-endian
	 * @param values	Output array
	 * @param offset	Offset to write at
	 * @param size		Size limited to 1 to 8 bytes
	 */
	protected void writeUnsigned(long value, byte[] values, final int offset, final int size) {
		// Fills the field from its last byte backwards, shifting value right by eight each step.
		// Example: 0x1234 with size 3 at offset 0 writes 00 12 34, while 0x12345 with size 2 keeps
		// only 23 45. For a size above 8, only the last eight bytes of the field are written.
		for(int i = 0 ; i < size && i < 8; i++) {
			values[offset + size - 1 - i] = (byte)(0x000000FFL & value);
			value = value >>>8;    
		};
	}
	
	/**
	 * Seeds filler and decisionParam3 with zero so both keys exist before any parse or encode.
	 */
	public TemperatureRecord() {
		values.putInt(ParamKey.filler.name(), 0);
		values.putInt(ParamKey.decisionParam3.name(), 0);
	}
	
	public TagInfo getLayout() {
		return layout;
	}

	public JsonObject getValues() {
		return values;
	}

	public void setLayout(TagInfo layout) {
		this.layout = layout;
	}
	
	/**
	 * Date when the recording has started
	 */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Last temperature sample
	 * @return Temperature in degree celsius * 10 
	 */
	public int getLastTemperature() {
		// Throws when the temperature array is empty or not yet set.
		return getTemperatures()[getTemperatures().length - 1];
	}

	public int getLastExternalTemperature() {
		return getExternalTemperatures()[getExternalTemperatures().length - 1];
	}

	/**
	 * Last humidity sample
	 * @return Humidity in percents * 10
	 */
	public int getLastHumidity() {
		return getHumidities()[getHumidities().length - 1];
	}

	/**
	 * Registration start date
	 * @return Registration start date, or null if not set
	 */
	public Date getRegistrationStartDate() {
		// Stored as seconds, with zero meaning unset. Example: 1000 gives a Date one million
		// milliseconds after the epoch.
		long time = values.getLong(ParamKey.registrationStartDate.name());
		if (time == 0) {
			return null;
		}
		return new Date(time * 1000);
	}

	/**
	 * Registration finish date
	 * @return Registration finish date, or null if not set
	 */
	public Date getRegistrationFinishDate() {
		long time = values.getLong(ParamKey.registrationFinishDate.name());
		if (time == 0) {
			return null;
		}
		return new Date(time * 1000);
	}

	public void setRegistrationFinishDate(Date date) {
		// Integer division drops the milliseconds, so a date read back through
		// getRegistrationFinishDate is truncated to whole seconds.
		values.putLong(ParamKey.registrationFinishDate.name(), date.getTime() / 1000);
	}

	/**
	 * Time between two consecutive measurements during recording
	 * @return Time in seconds
	 */
	public int getMeasurementInterval() {
		// measurementCycle counts recording periods. Example: cycle 6 with a period of 10 gives 60
		// seconds.
		return (int)values.getLong(ParamKey.measurementCycle.name()) * ProfileRegistry.getRecordingPeriod();
	}

	public void setMeasurementCycle(int value) {
		values.putInt(ParamKey.measurementCycle.name(),value);
	}
	
	/**
	 * Minimal threshold temperature
	 * @return Temperature in degree celsius * 10 
	 */
	public int getMinTemp() {
		return (int)values.getLong(ParamKey.minTemp.name());
	}

	public void setMinTemp(int value) {
		values.putInt(ParamKey.minTemp.name(),value);
	}
	
	/**
	 * Maximal threshold temperature
	 * @return Temperature in degree celsius * 10 
	 */
	public int getMaxTemp() {
		return (int)values.getLong(ParamKey.maxTemp.name());
	}

	public void setMaxTemp(int value) {
		values.putInt(ParamKey.maxTemp.name(),value);
	}

	public void setDeltaTrigger(int value) {
		values.putInt(ParamKey.deltaTrigger.name(),value);
	}
	
	public void setDecisionParam1(int value) {
		values.putInt(ParamKey.decisionParam1.name(),value);
	}

	public void setDecisionParam2(int value) {
		values.putInt(ParamKey.decisionParam2.name(),value);
	}
	
	public int getDecisionParam3() {
		return (int)values.getLong(ParamKey.decisionParam3.name());

	}
	
	public void setDecisionParam3(int value) {
		values.putInt(ParamKey.decisionParam3.name(),value);
	}
	
	public void setReadTempPin(int value) {
		values.putInt(ParamKey.readTempPin.name(),value);
	}
	
	public void setFinishRecordingPin(int value) {
		values.putInt(ParamKey.finishRecordingPin.name(),value);
	}


	public short[] getTemperatures() {
		return temperatures;
	}
	
	public void setTemperatures(short[] temperatures) {
		this.temperatures = temperatures;
	}
	
	public short[] getHumidities() {
		return humidities;
	}

	public void setHumidities(short[] humidities) {
		this.humidities = humidities;
	}

	public short[] getExternalTemperatures() {
		return externalTemperatures;
	}

	public void setExternalTemperatures(short[] externalTemperatures) {
		this.externalTemperatures = externalTemperatures;
	}

	/**
	 * Checks bit 0 of the pins info flags
	 */
	public boolean isStarted() {
		return ((values.getLong(ParamKey.pinsInfo.name()) & 1L) == 1L);
	}

	/**
	 * Sets the delay before recording starts
	 * @param value Delay
	 */
	public void setStartRecordingDelay(int value) {
		values.putInt(ParamKey.startRecordingDelay.name(), value);
	}

	public JsonObject getLogistics() {
		return logistics;
	}

	public void setLogistics(JsonObject logistics) {
		this.logistics = logistics;
	}

	public void setActivationEnergy(int value) {
		values.putInt(ParamKey.activationEnergy.name(), value);
		
	}
	
	/**
	 * Compress string using GZIP
	 *
	 * @param str String to compress
	 * @return	byte array representing compressed string
	 * @throws BlulibException on I/O error
	 */
	protected byte[] compress(String str) throws BlulibException {
	  try {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try (ByteArrayOutputStream out = os;
				GZIPOutputStream gos = new GZIPOutputStream(out);
				OutputStreamWriter osw = new OutputStreamWriter(gos,Charset.forName("UTF-8"));
				BufferedWriter bw = new BufferedWriter(osw)) {
			bw.write(str);
			// Adds a trailing line break after the text.
			bw.newLine();
		}
		// Bytes are read only after the gzip stream has been closed and its trailer written
		return os.toByteArray();
	} catch (IOException e) {
		throw new BlulibException(e);
	}
  }
	
  /**
   * Uncompress gziped byte array to string
   * @param compressed GZIP compressed data
   * @return string from uncompressed data
   * @throws InvalidRecordingException on I/O or format error
   */
  protected String decompress(byte[] compressed) throws InvalidRecordingException {
	try {
		StringBuffer str = new StringBuffer();
		try (ByteArrayInputStream is = new ByteArrayInputStream(compressed);
				GZIPInputStream gis = new GZIPInputStream(is);
				InputStreamReader isr = new InputStreamReader(gis,Charset.forName("UTF-8"));
				BufferedReader br = new BufferedReader(isr)) {
			String entry;
			// Lines are joined without separators, so line breaks in the text are lost; a
			// single-line string from compress comes back unchanged.
			while ((entry = br.readLine()) != null) {
				str.append(entry);
			}
		}
		return str.toString();
	} catch (IOException e) {
		throw new InvalidRecordingException(e);
	}
  }

	/**
	 * Build CSV style report of measurements
	 * 
	 * @return StringBuilder containing formatted report
	 */
	public StringBuilder buildCsvReport(Context context, boolean localization) {
		// Statistics are computed first because the report reads temperatureStats, which must end
		// up non-null, so the temperature array must be non-empty.
		computeStatistics();
		
		StringBuilder sb = new StringBuilder();
		DateFormat df   = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		NumberFormat nft, nfh;
		char delim;
		String sdelim;
		
		
		// Localized output uses the default locale's number format, whose decimal separator may be
		// a comma, so ';' separates fields. Otherwise ',' is used with English numbers.
		if (localization) {
			delim = ';';
			sdelim = ";;";
			nft = NumberFormat.getInstance();
			nfh = NumberFormat.getInstance();
		} else {
			delim = ',';
			sdelim = ",";
			nft = NumberFormat.getInstance(Locale.ENGLISH);
			nfh = NumberFormat.getInstance(Locale.ENGLISH);
		}

		// One decimal place matches the tenth-unit resolution of the samples.
		nft.setMaximumFractionDigits(1);
		nfh.setMaximumFractionDigits(1);
		
		TempUnit unit = AppPreferences.getInstance(context).getTempUnit();

		Resources strings = context.getResources();
		
		sb.append(strings.getString(FieldNames.full_temperature_report)).append('\n');
		sb.append(strings.getString(FieldNames.model)).append(delim).append("TDL2").append(delim);
		sb.append("ID").append(delim).append(Long.toHexString(TdlLogger.getInstance().getTagId()).toUpperCase()) .append('\n');
		
		sb.append(strings.getString(FieldNames.__productDescription)).append(delim).append(
				logistics.getString(ProductField.__productDescription.name(), "")).append(delim);
		sb.append(strings.getString(FieldNames.__shippingBill)).append(delim).append(
				logistics.getString(ProductField.__shippingBill.name(), "")).append('\n');
		
		sb.append(strings.getString(FieldNames.minTemp)).append(delim);
		// Limits are in tenths of a degree Celsius. Example: a stored -25 prints as -2.5 before
		// any Fahrenheit conversion.
		float temp = getMinTemp() / 10f;
		if (unit == TempUnit.F) {
			temp = AppPreferences.celsiusToFahrenheit(temp);
		}
		sb.append(nft.format(temp)).append(delim);
		sb.append(strings.getString(FieldNames.maxTemp)).append(delim);
		temp = getMaxTemp() / 10f;
		if (unit == TempUnit.F) {
			temp = AppPreferences.celsiusToFahrenheit(temp);
		}
		sb.append(nft.format(temp)).append(delim).append('\n'); 
		
		sb.append(strings.getString(FieldNames.start_time)).append(delim).append(df.format(startDate)).append(delim);
		sb.append(strings.getString(FieldNames.end_time)).append(delim);
		// The end time cell stays empty while the finish date is unset.
		if (getRegistrationFinishDate() != null && getRegistrationFinishDate().getTime() != 0) {
			sb.append(df.format(getRegistrationFinishDate()));
		}
		sb.append('\n');
		long endTime;
		// Without a finish date, the duration runs to the current time. Example: start 10:00:00
		// and finish 12:30:00 give 9000 seconds for formatDuration.
		if (getRegistrationFinishDate() == null || getRegistrationFinishDate().getTime() == 0) {
			endTime = new Date().getTime();
		} else {
			endTime = getRegistrationFinishDate().getTime();
		}
		sb.append(strings.getString(FieldNames.total_duration)).append(delim).append(ByteUtils.formatDuration((int)((endTime - startDate.getTime())/ 1000))).append(delim);
		sb.append(strings.getString(FieldNames.MKT)).append(delim);
		// Mean kinetic temperature and mean are already in degrees, so unlike min and max they are
		// not divided by ten.
		temp = (float)temperatureStats.getMkt();
		if (unit == TempUnit.F) {
			temp = AppPreferences.celsiusToFahrenheit(temp);
		}

		sb.append(nft.format(temp)).append('\n');
		
		sb.append(strings.getString(FieldNames.min_temp_recorded)).append(delim);
		temp = temperatureStats.getMin() / 10f;
		if (unit == TempUnit.F) {
			temp = AppPreferences.celsiusToFahrenheit(temp); 
		}
		sb.append(nft.format(temp)).append(delim);
		sb.append(strings.getString(FieldNames.max_temp_recorded)).append(delim);
		temp = temperatureStats.getMax() / 10f;
		if (unit == TempUnit.F) {
			temp = AppPreferences.celsiusToFahrenheit(temp); 
		}
		sb.append(nft.format(temp)).append('\n');
		sb.append(strings.getString(FieldNames.avg_temp_recorded)).append(delim);
		temp = (float)temperatureStats.getMean();
		if (unit == TempUnit.F) {
			temp = AppPreferences.celsiusToFahrenheit(temp); 
		}
		sb.append(nft.format(temp)).append(delim);
		
		sb.append(strings.getString(FieldNames.breaches_count)).append(delim).append(temperatureStats.getBreachCount()).append('\n');
		sb.append(strings.getString(FieldNames.breaches_duration)).append(delim).append(ByteUtils.formatDuration(temperatureStats.getBreachDuration())).append(delim);
		// The queue holds at most the five longest breaches. Sorting is ascending by duration, so
		// the last element is the longest.
		Object[] breaches = temperatureStats.getBreaches().toArray();
		Arrays.sort(breaches);
		sb.append(strings.getString(FieldNames.longest_breach_duration)).append(delim);
		if (breaches.length > 0) {
			sb.append(ByteUtils.formatDuration(((Breach)breaches[breaches.length - 1]).duration));
		}
		sb.append('\n');
		sb.append('\n');
		sb.append(strings.getString(FieldNames.limit_breached)).append(delim);
		sb.append(strings.getString(FieldNames.start_time)).append(delim);
		sb.append(strings.getString(FieldNames.end_time)).append(delim);
		sb.append(strings.getString(FieldNames.duration)).append(delim);
		sb.append(strings.getString(FieldNames.avg_temp)).append(delim);
		sb.append(strings.getString(FieldNames.ext_temp)).append('\n');
		// Rows run from the longest kept breach down to the shortest.
		for (int i = breaches.length - 1; i >= 0; i--) {
			Breach b = (Breach) breaches[i];
			if (b.type == BreachType.MIN) {
				sb.append(strings.getString(FieldNames.minTemp));
			} else {
				sb.append(strings.getString(FieldNames.maxTemp));
			}
			sb.append(delim);
			sb.append(df.format(b.startTime)).append(delim);
			sb.append(df.format(b.endTime)).append(delim);
			sb.append(ByteUtils.formatDuration(b.duration)).append(delim);
			temp = (float)b.averageTemp;
			if (unit == TempUnit.F) {
				temp = AppPreferences.celsiusToFahrenheit(temp); 
			}
			sb.append(nft.format(temp)).append(delim);
			// extremeTemp is still in tenths, while averageTemp above is already in degrees.
			temp = (float)b.extremeTemp / 10f;
			if (unit == TempUnit.F) {
				temp = AppPreferences.celsiusToFahrenheit(temp); 
			}
			sb.append(nft.format(temp)).append('\n');
		}
		
		sb.append('\n');
		
		long date = startDate.getTime();
		
		short[] humidities = getHumidities();
		
		// Writes the column header once; the humidity column appears only when humidity samples
		// exist.
		for (int k = 0; k < 1; k++) {
			
			sb.append(strings.getString(FieldNames.time)).append(delim);
			sb.append(strings.getString(FieldNames.temperature));
			
			if (humidities != null ) {
				sb.append(delim).append(strings.getString(FieldNames.humidity));
			}
			
			if (k < 0) {
				sb.append(sdelim);
			} else {
				sb.append('\n');
			}
		}
		int count = ByteUtils.ceilDiv(temperatures.length, 1);

		int cycle = -1;
		
		for (int i = 0; i < count; i++) {
			for (int k = 0; k < 1; k++) {
				
				cycle++;
				
				if (cycle == temperatures.length) {
					sb.append('\n');
					return sb;
				}
				
				int j = i + k * count;
				// Each row's time is startDate plus j measurement intervals. Example: with a
				// 60-second interval, row 3 is 180 seconds after the start.
				sb.append(df.format(new Date(date + j * 1000L * getMeasurementInterval()))).append(delim);
				
				if (j < temperatures.length) {
					temp = temperatures[j] / 10f;
					if (unit == TempUnit.F) {
						temp = AppPreferences.celsiusToFahrenheit(temp);
					}
					sb.append(nft.format(temp));
					
					if (humidities != null) {
						// Humidity is read with the same index j, so the humidity array must be at
						// least as long as the temperature array.
						sb.append(delim).append(nfh.format(humidities[j] / 10f)); 
					}
				}
				
				if (k < 0) {
					sb.append(sdelim);
				} else {
					sb.append('\n');
				}
			}
		}
		return sb;
	}
	

	/**
	 * file must be an existing directory, since the loop iterates listFiles() directly; only its
	 * direct entries are deleted.
	 */
	private static void deleteFiles(File file) {
		File[] fileList = file.listFiles();
		for (File entry : fileList) {
			entry.delete();
		}
	}

	/**
	 * Saves CSV file to file storage
	 * 
	 * @param context Context whose files directory is used
	 * @return Path to the output file, relative to the files directory
	 * @throws BlulibException on I/O error
	 */
	public String exportCsv(Context context) throws BlulibException {
		// Uses the localized report, so fields are separated by semicolons.
		String data = buildCsvReport(context, true).toString();

		DateFormat dfm = new SimpleDateFormat("yyyyMMddHHmm");
		
		// The name combines the tag id in lower-case hexadecimal with the current time to the
		// minute, under shared/csv in the app's files directory.
		String shortPath = "shared/csv/" + "TDL2" + "_" + Long.toHexString(TdlLogger.getInstance().getTagId()) + "_" + dfm.format(new Date()) + ".csv"; 

		try {
			File file = new File(context.getFilesDir(),shortPath);
			FileUtils.prepareFile(file);
			// Entries in shared/csv are deleted before writing, so earlier exports are removed and
			// the new file is created by the stream below.
			deleteFiles(new File(context.getFilesDir(), "shared/csv/"));
			
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data.getBytes(Charset.forName("UTF-8")));
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			throw new BlulibException(e);
		}

		return shortPath;
	}
	
	/**
	 * A non-null temperatureStats makes later calls return at once, even after new samples are
	 * loaded. Humidity is analyzed without breach detection or mean kinetic temperature.
	 */
	public void computeStatistics() {
		
		if (temperatureStats != null) {
			return;
		}
		
		temperatureStats = analyzeTemperatures(temperatures);
		externalStats = analyzeTemperatures(externalTemperatures);
		humidityStats = analyzeSamples(humidities, false);
	}

	/**
	 * Results of analyzeSamples. min and max start at 10000 and -10000 so the first sample
	 * replaces both.
	 */
	public static class Statistics {
		private double mean;
		private int max = -10000;
		private int min = 10000;
		/**
		 * breachCount and breachDuration cover every breach, while the queue keeps only five.
		 */
		private int breachCount = 0;
		private int breachDuration = 0;
		
		private PriorityQueue<Breach> breaches = new PriorityQueue<Breach>();
		
		private double mkt;
		
		/**
		 * The queue head is the shortest breach by compareTo, so polling after a sixth insert
		 * keeps the five longest. Example: durations 10, 20, 30, 40, 50 and then 5 leaves 10 to
		 * 50.
		 */
		public void addBreach(Breach b) {
			breaches.add(b);
			if (breaches.size() > 5) {
				breaches.poll();
			}
		}
		
		public int getBreachDuration() {
			return breachDuration;
		}
		
		public double getMean() {
			return mean;
		}
		
		public int getMax() {
			return max;
		}
		
		public int getMin() {
			return min;
		}
		
		public double getMkt() {
			return mkt;
		}
		
		public int getBreachCount() {
			return breachCount;
		}
		
		public PriorityQueue<Breach> getBreaches() {
			return breaches;
		}
		
	}
	
	private Statistics analyzeTemperatures(short[] temperatures) {
		return analyzeSamples(temperatures, true);
	}
	
	/**
	 * Walks the samples once, summing for the mean and, when detectBreaches is set, for mean
	 * kinetic temperature and for a NONE, MIN and MAX state machine against the limits. Each new
	 * breach gets the sample before it and its first out-of-limit sample, so Breach can
	 * interpolate the crossing time. Returns null for null or empty input.
	 */
	private Statistics analyzeSamples(short[] samples, boolean detectBreaches) {
		
		Statistics stats = new Statistics();
		
		// startDate must be set when breaches are detected, since a breach start dereferences it.
		Date date = startDate;
		BreachType breachType = BreachType.NONE;
	
		int minTemp = getMinTemp();
		int maxTemp = getMaxTemp();
		int measurementInterval = getMeasurementInterval();
		
		if (samples == null || samples.length == 0) {
			return null;
		}

		double mktSum = 0;
		double tempSum = 0;
		// 10000 marks that no earlier sample exists, which makes Breach skip start interpolation.
		short lastTemp = 10000;

		Breach breach = null;
		
		for (int i = 0; i < samples.length; i++ ) {
			tempSum += samples[i];
			if (detectBreaches) {
				// Mean kinetic temperature term, samples are in tenths of a degree
				mktSum += Math.exp(-99825.94204418512 / (samples[i] + 2731.5));
			}
			
			// Min/max
			if (samples[i] < stats.min) {
				stats.min = samples[i];
			}
			
			if (samples[i] > stats.max) {
				stats.max = samples[i];
			}
			
			// Breach start and end, against the temperature limits
			if (detectBreaches) switch (breachType) {
			case NONE:
				if (samples[i] < minTemp) {
					breachType = BreachType.MIN;
				} else if (samples[i] > maxTemp) {
					breachType = BreachType.MAX;
				}
				
				if (breachType != BreachType.NONE) {
					stats.breachCount++;
					// Start time in seconds is startDate plus i intervals. Example: i = 4 with a
					// 60-second interval starts 240 seconds after startDate.
					breach = new Breach(breachType, lastTemp, samples[i], date.getTime() / 1000 + i * measurementInterval, measurementInterval);
				}
				break;
			case MAX:
				// The first sample back at or under the limit closes the breach and serves as its
				// exit sample for end interpolation.
				if (samples[i] <= maxTemp) {
					breach.finishBreach(samples[i], minTemp, maxTemp);
					stats.addBreach(breach);
					stats.breachDuration += breach.duration;

					// Jumped to the opposite limit, otherwise back to normal
					if (samples[i] < minTemp) {
						breachType = BreachType.MIN;
						stats.breachCount++;
						breach = new Breach(breachType, lastTemp, samples[i], date.getTime() / 1000 + i * measurementInterval, measurementInterval);
					} else {
						breachType = BreachType.NONE;
					}
				}
				break;
			case MIN:
				if (samples[i] >= minTemp) {
					breach.finishBreach(samples[i], minTemp, maxTemp);
					stats.addBreach(breach);
					stats.breachDuration += breach.duration;
	
					// Jumped to the opposite limit, otherwise back to normal
					if (samples[i] > maxTemp) {
						breachType = BreachType.MAX;
						stats.breachCount++;
						breach = new Breach(breachType, lastTemp, samples[i], date.getTime() / 1000 + i * measurementInterval, measurementInterval);
					} else {
						breachType = BreachType.NONE;
					}
				}
				break;
			}
			
			// Also adds the sample that opened the breach, so count equals the number of
			// out-of-limit samples.
			if (breachType != BreachType.NONE) {
				breach.addReading(samples[i]);
			} 
			
			lastTemp = samples[i];
		}
		
		// A breach still open after the last sample is closed with 10000, which tells finishBreach
		// not to extend its end past that sample.
		if (breachType != BreachType.NONE) {
			breach.finishBreach((short)10000, minTemp, maxTemp);
			stats.addBreach(breach);
			stats.breachDuration += breach.duration;
		}
		
		// tempSum is in tenths. Example: samples 200 and 220 give 420 / 10 / 2 = 21.0.
		stats.mean = (tempSum / 10) / samples.length;
		
		if (detectBreaches) {
			// Inverts the exponential average back into a temperature and converts tenths to
			// degrees. For constant samples of 250, the log gives the constant over 2981.5, and
			// the result is 2981.5 - 2731.5 = 250 tenths, or 25.0.
			stats.mkt = (-99825.94204418512 / Math.log(mktSum / samples.length) - 2731.5) / 10;
		}
		
		return stats;
	}
	
	public enum BreachType {
		MIN,
		NONE,
		MAX
	}
	
	/**
	 * Ordering and equals both use duration alone, so two breaches of equal length are equal.
	 * Times are in seconds; extremeTemp and the stored readings are tenths, while averageTemp is
	 * in degrees.
	 */
	public static class Breach implements Comparable {
		private Date startTime;
		private Date endTime;
		private int duration;
		private double averageTemp;
		private double extremeTemp;
		private double sum;
		private int count = 0;
		private BreachType type;
		/**
		 * 10000 means no reading has been added yet.
		 */
		private short lastTemp = 10000;
		private int previousTemp;
		private int finishTemp;
		private int interval;
		private long startSeconds;

		@Override
		public int compareTo(Object o) {
			return compareByDuration((Breach)o);
		}
		/**
		 * extremeTemp starts at the opposite sentinel so the first reading replaces it. nextTemp
		 * is the first out-of-limit sample, kept as finishTemp for start interpolation.
		 */
		public Breach(BreachType type, int previousTemp, int nextTemp, long startSeconds, int interval) {
			this.type = type;
			if (type == BreachType.MAX) {
				this.extremeTemp = -10000;
			} else {
				this.extremeTemp = 10000;
			}
			this.previousTemp = previousTemp;
			this.startSeconds = startSeconds;
			this.interval = interval;
			this.finishTemp = nextTemp;
		}
		
		public void addReading(short temp) {
			count++;
			sum += temp;
			lastTemp = temp;
			
			if (type == BreachType.MAX & temp > extremeTemp) {
				extremeTemp = temp;
			}
			 if (type == BreachType.MIN & temp < extremeTemp) {
				extremeTemp = temp;
			 }
			
		}
		
		/**
		 * Estimates each limit crossing by linear interpolation between one sample inside and one
		 * outside the limit, so the divisors are never zero. duration is the two offsets plus
		 * (count - 1) intervals; for example, three readings at 60 seconds give 120 plus the
		 * offsets.
		 */
		public void finishBreach(short temp, int minLimit, int maxLimit) {
			
			int breachMedian;
			int startOffset = 0;
			int endOffset = 0;
			
			if (previousTemp != 10000) {
				if (type == BreachType.MAX) {
					// Example for MAX with limit 80, previous 70, first breach sample 90 and
					// interval 60: (90 - 80) * 60 / (90 - 70) = 30, which toSeconds converts into
					// the shift of the start time.
					startOffset = ByteUtils.toSeconds((finishTemp - maxLimit) * interval /(finishTemp - previousTemp));
					breachMedian = (finishTemp + maxLimit) / 2;
				} else {
					startOffset = ByteUtils.toSeconds((finishTemp - minLimit) * interval /(finishTemp - previousTemp));
					breachMedian = (finishTemp + minLimit) / 2;
				}
			} else {
				startOffset = 0;
			}
			if (temp != 10000 && lastTemp != 10000) {
				if (type == BreachType.MAX) {
					// Same interpolation at the exit. Example: last breach sample 90, exit 70 and
					// limit 80 give 30, added after the last breach sample.
					endOffset = ByteUtils.toSeconds((lastTemp - maxLimit) * interval /(lastTemp - temp));
					breachMedian = (lastTemp + maxLimit) / 2;
				} else {
					endOffset = ByteUtils.toSeconds((lastTemp - minLimit) * interval /(lastTemp - temp));
					breachMedian = (lastTemp + minLimit) / 2;
				}
			} else {
				endOffset = 0;
			}
			
			startTime = new Date((startSeconds - startOffset) * 1000L); 
			endTime = new Date((startSeconds + endOffset + (count - 1) * interval) * 1000L);
			duration = startOffset + endOffset + (count - 1) * interval;
			averageTemp = (sum / count) / 10;
		}
		
		/**
		 * Negative when this breach is shorter, which puts the shortest breach at the head of a
		 * PriorityQueue.
		 */
		public int compareByDuration(Breach o) {
			return this.duration - o.duration;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			
			return ((Breach)obj).duration == duration;
		}
	}
}
