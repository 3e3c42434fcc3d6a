/*
 * Reads and writes a data-logger tag over NFC through an NfcTagSession and a TagReader, and fills
 * a TdlLogger with what it reads. A read first checks the application id and stores the two
 * version bytes, then decodes the generic tag info block after them. If the tag has recordings, it
 * then parses the last recording, its full history or one page, and the logistics block that
 * follows. The write paths decode the tag into a separate TdlLogger and compare its id with the
 * shared instance, so a read of the same tag must come first. The handler, the session and the
 * logger are reached as shared instances, so state set by one call carries into the next.
 */
package eu.dorvafen.blulib.datalogger;

import android.location.Location;
import android.nfc.Tag;
import android.util.Log;

import java.util.Date;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.FirmwareException;
import eu.dorvafen.blulib.exception.InvalidRecordingException;
import eu.dorvafen.blulib.exception.LoggerMismatchException;
import eu.dorvafen.blulib.exception.ReadException;
import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.config.DeviceType;
import eu.dorvafen.blulib.nfc.NfcTagSession;

public class BlutagHandler {

    /**
     * Created lazily by getInstance; the flags below live as long as this single instance.
     */
    private static BlutagHandler instance;

    /**
     * When false the id check is skipped, so every tag counts as current firmware with no pending
     * logistical data.
     */
    private boolean checkEnabled = true;
	/**
	 * When true, an unknown application id that matches isKnownAidMessage is accepted and marked
	 * as having logistical data pending, instead of being rejected.
	 */
	private boolean legacyCheck = false;
    /**
     * Set through setTagType; null counts as any type other than thermolabo in readTagData.
     */
    private DeviceType tagType = null;

    private BlutagHandler() {
    }

    public static BlutagHandler getInstance() {
        if (instance == null) {
            instance = new BlutagHandler();
        }
        return instance;
    }

    /**
     * Clears the shared logger's measurements before reading.
     */
    protected void readFirmwareInfo(NfcTagSession bluTag)  throws BlulibException {
        readFirmwareInfo(bluTag, true);
    }
    
    /**
     * Works on the shared TdlLogger; the write paths call the three-argument form with their own
     * logger instead.
     */
    protected void readFirmwareInfo(NfcTagSession bluTag, boolean clearMeasurements) throws BlulibException {
        readFirmwareInfo(bluTag, TdlLogger.getInstance(), clearMeasurements);
    }

    /**
     * Connects, reads the tag timestamp as a provisional tag id, checks the application id at
     * offset 0 and reads the two version bytes that follow it. The finally block always
     * disconnects, so every caller must connect and select the NDEF file again before reading
     * further.
     */
    protected void readFirmwareInfo(NfcTagSession bluTag, TdlLogger bluLogger, boolean clearMeasurements) throws BlulibException {
        try {
            bluTag.connectTag();

            // The timestamp serves as the tag id until readTagData or the write paths replace it
            // with loggerId on post-firmware profiles.
            long time = bluTag.readTimestamp();
            if (clearMeasurements) {
            	bluLogger.getMeasurements().clear();
            }
            bluLogger.setTagId(time);
            
            bluTag.selectNdefFile();
            byte[] rawBytes;
			// validate AID
			rawBytes = bluTag.readBytes((short) 0, NfcTagSession.appAid1.length);

            // Example: with checks on and legacyCheck off, an unknown id gives isOldFirmware true
            // and a FirmwareException; with legacyCheck on and a matching id message, the pending
            // flag is set and no exception is thrown.
            boolean isOldFirmware = false;
            boolean isLogisticalDataPending = false;
            if (checkEnabled) {
                isOldFirmware = !NfcTagSession.isKnownAid(rawBytes);
                if (isOldFirmware && legacyCheck) {
                    isLogisticalDataPending = NfcTagSession.isKnownAidMessage(rawBytes);
                    isOldFirmware = !isLogisticalDataPending;
                }
            }
            // Set before the firmware check can throw, so a rejected tag still clears any pending
            // flag left by an earlier tag.
            bluLogger.setLogisticalDataPending(isLogisticalDataPending);
            if (isOldFirmware) {
                throw(new FirmwareException());
            }

			// get firmware info
			rawBytes = bluTag.readBytes((short) NfcTagSession.appAid1.length, 2);
			Log.i("hardware,firmware(hex)", ByteUtils.toHex(rawBytes, ' '));
			// Masked to unsigned 0 to 255 and passed as firmware (byte 0), then hardware (byte 1),
			// the reverse of the log line's label.
			bluLogger.setVersion(rawBytes[0] & 0xff, rawBytes[1] & 0xff);
        } finally {
            bluTag.disconnect();
        }
    }
    
    /**
     * Resets the session before offering the tag, then reads the whole history rather than a
     * single page.
     */
    public void read(Tag tag) throws BlulibException {
        prepareRead(tag, false);
    }

    private void prepareRead(Tag tag, boolean readPaged) throws BlulibException {
        NfcTagSession bluTag = NfcTagSession.getInstance();
        bluTag.resetState();
        bluTag.offerTag(tag);
        readTagInfo(readPaged);
    }    

    /**
     * Unlike prepareRead this keeps the session's earlier state, so a read can follow a write on
     * the same session.
     */
    private void prepareAndRead(Tag tag, boolean readPaged, boolean skipFirmCheck) throws BlulibException {
        NfcTagSession bluTag = NfcTagSession.getInstance();
        bluTag.offerTag(tag);
        readTagData(readPaged, skipFirmCheck);
    }    

    /**
     * Only RuntimeExceptions are logged and turned into ReadException; a BlulibException from the
     * read passes through unchanged.
     */
    public void readTagInfo(boolean readPaged) throws BlulibException {
        try {
            readTagData(readPaged, false);
        } catch (RuntimeException e) {
            Log.e("readBlutag", e.getMessage(), e);
            throw(new ReadException());
        }
    }
    
    /**
     * Works on the shared session and shared logger, with tag info at offset A+2 (A is the
     * application id length), the last recording at A+lMin+3 and the logistics block right after
     * that recording.
     */
    public void readTagData(boolean readPaged, boolean skipFirmCheck) throws BlulibException {
        NfcTagSession bluTag = NfcTagSession.getInstance();
        TagReader tagReader = new TagReader(bluTag);
        try {
            bluTag.getTagWrapper();
            TdlLogger bluLogger = TdlLogger.getInstance();

            // With skipFirmCheck the id check and version read are skipped, and the shared logger
            // keeps the version it already holds.
            if (!skipFirmCheck) {
                readFirmwareInfo(bluTag);
            }
            // readFirmwareInfo disconnected in its finally block, so the tag is reconnected and
            // the file selected again here.
            bluTag.connectTag();
            bluTag.selectNdefFile();

            byte[] rawBytes;

            // read generic tag info
            int tagInfoOffset =  NfcTagSession.appAid1.length + 2;
            int lMin = bluLogger.getRecordFormat().getSize();
            // Reads lMin - 2 bytes, so the block ends at offset A + lMin, three bytes before the
            // recording.
            bluLogger.decode(bluTag.readBytes((short) tagInfoOffset, lMin - 2));
            Log.i("generic tag info", bluLogger.toString());

            if (ProfileRegistry.supportsPostFirmware()) {
                long id = bluLogger.getDataMap().getLong(TagInfo.InfoKey.loggerId.name());
                bluLogger.setTagId(id);
            }

            // Zero or negative means no recording, so nothing past the tag info is read and the
            // measurement list is left as it was.
            long utilized = bluLogger.getDataMap().getLong(TagInfo.InfoKey.utilizedRecordingsCount.name());
            if (utilized > 0) {
                // read last recording
                int recordSize = bluLogger.getRecordFormat().getRecordingSize();
                // Example: with A = 7, lMin = 40 and recordSize = 30 the recording spans offsets
                // 50 to 79.
                rawBytes = bluTag.readBytes((short) (NfcTagSession.appAid1.length + lMin + 3), recordSize);
                
                TemperatureRecord record = new TemperatureRecord();
                record.setLayout(bluLogger.getRecordFormat());
                record.parseRecording(rawBytes);
                // The list holds only this last recording when the history or page read begins.
                bluLogger.getMeasurements().clear();
                bluLogger.getMeasurements().add(record);
              
                // Reference temperature in tenths: 25 becomes 250. Representation 6 keeps 0.
                short refTemp = 0;
                if (bluLogger.getDataMap().getInt(TagInfo.InfoKey.dataRepresentation.name()) != 6) {
                    long temp = bluLogger.getDataMap().getLong(TagInfo.InfoKey.referenceTemp.name());
                    refTemp = (short)(temp * 10L);
                }

                // A paged read fetches only the page whose number the last recording carries.
                if (readPaged) {
                    tagReader.readPage(bluLogger, record, refTemp, record.getPageNumber());
                } else {
                    tagReader.readHistory(bluLogger, record, refTemp);
                }
                // Only the logger's flag changes; the session stays connected for the logistics
                // read below.
                TdlLogger.getInstance().setConnected(false);

                Log.i("recording", ByteUtils.toHex(rawBytes, ' '));
                // The last two bytes of the recording give the logistics length. A value of 32768
                // or more turns negative in the short cast, so it fails the check along with
                // anything over 1024.
                short logisticalData = (short) ByteUtils.readUnsigned(rawBytes, rawBytes.length - 2, 2);
                if (logisticalData < 0 || logisticalData > 1024) {
                    throw new InvalidRecordingException();
                }
                // Example: with A = 7, lMin = 40 and recordSize = 30 the block starts at 80, right
                // after the two-byte length field at 78.
                short logisticalDataAddr = (short) (NfcTagSession.appAid1.length + recordSize + lMin + 3);
                rawBytes = bluTag.readBytes(logisticalDataAddr, logisticalData);
                record.loadLogistics(rawBytes);
                // A position is added only when the firmware check ran in this call and the tag
                // type is not thermolabo.
                if (!skipFirmCheck && DeviceType.thermolabo != tagType) {
                    Location loc = null;
                    // update note if the location is not set yet and the new location is available and the tag is not registered
                    boolean isNotRegistered = false;
                    // A position is wanted only when the finish date is missing or zero, a
                    // recording has started (ts > 0), and the start date is positive, in the past
                    // and below Integer.MAX_VALUE seconds counted in milliseconds.
                    long ts = bluLogger.getDataMap().getLong(TagInfo.InfoKey.lastRecordingStartDate.name());
                    if (record.getRegistrationFinishDate() == null || record.getRegistrationFinishDate().getTime() == 0) {
                        if (ts > 0 && ((record.getRegistrationStartDate().getTime() < ((long) Integer.MAX_VALUE) * 1000) || (record.getRegistrationStartDate().getTime() == 0))) {
                            Date now = new Date();
                            if (record.getRegistrationStartDate().getTime() > 0 && record.getRegistrationStartDate().getTime() < now.getTime()) {
                                isNotRegistered = true;
                            }
                        }
                    }                                
                    if (isNotRegistered) {
                        Location logLocation = bluLogger.getLocation();
                        if (logLocation != null) {
                            loc = logLocation;
                        }
                    }
                    if (loc != null) {
                    	// Each position stores the logger's location with the current time in Unix
                    	// seconds under "d".
                    	JsonObject position = new JsonObject();
                    	position.put("lat", loc.getLatitude());
                    	position.put("lon", loc.getLongitude());
                    	Date locDate = new Date();
                    	position.putLong("d", locDate.getTime()/1000);
                    	JsonObject jsonRecord = record.getLogistics();
                    	JsonArray positions = jsonRecord.optJsonArray("$$pos");
                    	if (positions == null) {
                    		positions = new JsonArray();
                            positions.put(position);
                            jsonRecord.put("$$pos", positions);
                    	} else {
                    		// A position is appended only when it comes more than 10 seconds after
                    		// the last stored one. With a last d of 1000, a new d of 1005 is
                    		// dropped, while 1011 is added.
                    		JsonObject last = positions.getJsonObject(positions.length() - 1);
                    		long delta = position.getLong("d") - last.getLong("d");
                    		if (delta > 10) {
                    			positions.put(position);
                    		}
                    	}
                    	Log.i("logisticalData", jsonRecord.toString(1));
                    }
                    // The write starts at logisticalDataAddr - 2, the length field, so the length
                    // and the logistics are written together; this runs even when the position was
                    // dropped as too recent.
                    if (loc != null) {
                    	Log.i("recording", "saving logisticalData");
                        tagReader.writeBlock(record, logisticalDataAddr-2);
                    	tagReader.activateIfNeeded();
                    }
                }
            }
        } finally {
            // With skipFirmCheck the caller's connection is left open.
            if (!skipFirmCheck) {
                bluTag.disconnect();
            }
        }
    }

    /**
     * Despite its name, this writes the first measurement of the shared logger back to the tag's
     * logistics block. It uses a fresh session and logger, so the shared logger is not
     * overwritten, and it needs a measurement from an earlier read.
     */
    public void readLogisticalData(Tag theTag)  throws BlulibException {

        TdlLogger origLogger = TdlLogger.getInstance();

        NfcTagSession bluTag = new NfcTagSession();
        if (theTag != null) {
        	bluTag.resetState();
        	bluTag.offerTag(theTag);
        }

        TagReader tagReader = new TagReader(bluTag);
        try {
            bluTag.getTagWrapper();
            TdlLogger bluLogger = new TdlLogger();

            // tag info + check aid
            readFirmwareInfo(bluTag, bluLogger, false);
            bluTag.connectTag();
            bluTag.selectNdefFile();

			// read generic tag info
            int tagInfoOffset =  NfcTagSession.appAid1.length + 2;
            int lMin = bluLogger.getRecordFormat().getSize();
			bluLogger.decode(bluTag.readBytes((short) tagInfoOffset, lMin - 2));
            Log.i("generic tag info", bluLogger.toString());
            
			if (ProfileRegistry.supportsPostFirmware()) {
                long id = bluLogger.getDataMap().getLong(TagInfo.InfoKey.loggerId.name());
                bluLogger.setTagId(id);
			}

			// A different id means another tag than the one read earlier, so nothing is written.
			if (bluLogger.getTagId() != origLogger.getTagId()) {
				throw new LoggerMismatchException();
			}

            Log.i("recording", "saving logisticalData");
            int recordSize = bluLogger.getRecordFormat().getRecordingSize();
            // The same address as in readTagData; the write begins at the two-byte length field
            // before it.
            short logisticalDataAddr = (short) (NfcTagSession.appAid1.length + lMin + 3 + recordSize);
            tagReader.writeBlock(origLogger.getMeasurements().get(0), logisticalDataAddr - 2);
            tagReader.activateIfNeeded();

        } finally {
            bluTag.disconnect();
        }
    }

    /**
     * Resets the session before writing, because cleanSession is true.
     */
    public void writeRecording(Tag theTag, TemperatureRecord newRecord) throws BlulibException {
        writeRecordingData(theTag, newRecord, true);
    }
    
    public void writeRecording(Tag theTag, boolean setDate)  throws BlulibException {
    	writeRecording(theTag, setDate, false);
    }
    
    /**
     * Decodes the tag into a fresh logger, checks that its id matches the shared logger and
     * computes its recording state. It then reads the tag again in paged mode through the shared
     * session.
     */
    public void writeRecording(Tag theTag, boolean setDate, boolean skipFirmCheck) throws BlulibException {

        TdlLogger origLogger = TdlLogger.getInstance();

        // With no tag given, the shared session and the tag it already holds are used.
        NfcTagSession bluTag;
        if (theTag != null) {
        	bluTag = new NfcTagSession();
        	bluTag.resetState();
        	bluTag.offerTag(theTag);
        }
        else {
        	bluTag = NfcTagSession.getInstance();
        }

        TagReader tagReader = new TagReader(bluTag);
        boolean readPagedData = false;
        try {
            bluTag.getTagWrapper();
            TdlLogger bluLogger = new TdlLogger();

            // tag info + check aid
            readFirmwareInfo(bluTag, bluLogger, false);
	        // Checked only after readFirmwareInfo has read the version bytes from this tag.
	        if (!ProfileRegistry.isHighEndModel()) {
	            throw new BlulibException("Operation is not supported by this Blutag version");
	        }

            bluTag.connectTag();
            bluTag.selectNdefFile();

            byte[] rawBytes;

			// read generic tag info
            int tagInfoOffset =  NfcTagSession.appAid1.length + 2;
            int lMin = bluLogger.getRecordFormat().getSize();
			bluLogger.decode(bluTag.readBytes((short) tagInfoOffset, lMin - 2));
            Log.i("generic tag info", bluLogger.toString());
            
			if (ProfileRegistry.supportsPostFirmware()) {
                long id = bluLogger.getDataMap().getLong(TagInfo.InfoKey.loggerId.name());
                bluLogger.setTagId(id);
			}

			if (bluLogger.getTagId() != origLogger.getTagId()) {
                // restore the original logger instance
                TdlLogger.setInstance(origLogger);
                throw new LoggerMismatchException();
			}

            // read recording
            long utilized = bluLogger.getDataMap().getLong(TagInfo.InfoKey.utilizedRecordingsCount.name());
            if (utilized > 0) {
                // read last recording
                int recordSize = bluLogger.getRecordFormat().getRecordingSize();
                rawBytes = bluTag.readBytes((short) (NfcTagSession.appAid1.length + lMin + 3), recordSize);

                TemperatureRecord mr = new TemperatureRecord();
                mr.setLayout(bluLogger.getRecordFormat());
                mr.parseRecording(rawBytes);
                bluLogger.getMeasurements().clear();
                bluLogger.getMeasurements().add(mr);
            }

            // compute immediate state when writing registration
            bluLogger.computeState(bluLogger);
            // For a recording started by button the reader is reset and the paged read below
            // reuses the shared session as it stands.
            readPagedData = bluLogger.getState() == RecordingState.STARTED_BY_BUTTON;

            if (readPagedData) {
            	tagReader.reset();
            }
            
        } finally {
            // A failed disconnect is only logged, so the paged read below still runs; an exception
            // from the try block still propagates.
            try {
                bluTag.disconnect();
            } catch (Exception ex) {
            	Log.w("BlutagHandler","Unsuccessful bluTag.close");
            }            
        }
        // readTagData uses the shared session, not a separate session built above; prepareAndRead
        // offers theTag to the shared session first, without a reset.
        if (readPagedData) {
            readTagData(true, skipFirmCheck);
        } else {
            prepareAndRead(theTag, true, skipFirmCheck);
        }
    }

    /**
     * Reads the firmware info, requires new firmware, stamps the record with the current time and
     * writes its settings. With cleanSession the session is reset and the measurements are cleared
     * first. finishInteraction always runs afterward, and its failures are only logged.
     */
    public void writeRecordingData(Tag theTag, TemperatureRecord newRecord, boolean cleanSession) throws BlulibException {

        NfcTagSession bluTag = NfcTagSession.getInstance();
        if (cleanSession) {
        	bluTag.resetState();
        }
        bluTag.offerTag(theTag);

        TagReader tagReader = new TagReader(bluTag);
        try {
            bluTag.getTagWrapper();
            readFirmwareInfo(bluTag, cleanSession);

            TdlLogger.getInstance();
            if (!ProfileRegistry.hasNewFirmware()) {
                throw(new BlulibException("Operation is not supported by this Blutag version"));
            }

            newRecord.setLayout(TdlLogger.getInstance().getRecordFormat());

            Date date = new Date();
            // Unix seconds with integer division: 12345 ms becomes 12.
            long dDate = date.getTime()/1000;
            JsonObject registrationValues = newRecord.getValues();

            registrationValues.putLong(TagInfo.ParamKey.dateTimeForRTC.name(),dDate);
            tagReader.writeSettings(newRecord);
        } finally {
            try {
                tagReader.finishInteraction();
            } catch (Exception ex) {
            	Log.w("BlutagHanler","Unsuccessful finish of interaction");
            }            
        }
    }

    /**
     * Despite its name, this writes the current date and time and the record's alarms. It always
     * starts from a reset session, and its firmware read clears the shared measurements.
     */
    public void writeLogisticalData(Tag theTag, TemperatureRecord newRecord) throws BlulibException {

        NfcTagSession bluTag = NfcTagSession.getInstance();
        bluTag.resetState();
        bluTag.offerTag(theTag);

        TagReader tagReader = new TagReader(bluTag);
        try {
            bluTag.getTagWrapper();
            readFirmwareInfo(bluTag);

            newRecord.setLayout(TdlLogger.getInstance().getRecordFormat());
            Date send = new Date();
            tagReader.setDateTime(send);
            tagReader.writeAlarms(newRecord);
        } finally {
            try {
            	tagReader.finishInteraction();
            } catch (Exception ex) {
            	Log.w("BlutagHanler","Unsuccessful finish of interaction");
            }
        	
        }
    }

	/**
	 * Resets the shared session and ends the recording through the reader, then always attempts
	 * finishInteraction.
	 */
	public void eraseTag(Tag theTag) throws BlulibException {
        NfcTagSession.getInstance().resetState();
        NfcTagSession.getInstance().offerTag(theTag);
        TagReader reader = new TagReader(NfcTagSession.getInstance());
        try {
        	reader.finishRecording(65535);
        } finally {
            try {
            	reader.finishInteraction();
            } catch (Exception ex) {
            	Log.w("BlutagHanler","Unsuccessful finish of interaction");
            }            
        }
    }

	/**
	 * Reads the recording at recordingIndex into the shared logger, then clears the session's
	 * tag-detected flag through setEnabled(false).
	 */
	public void sendCommand(Tag theTag, int recordingIndex) throws BlulibException {
        NfcTagSession.getInstance().resetState();
        NfcTagSession.getInstance().offerTag(theTag);
        TagReader reader = new TagReader(NfcTagSession.getInstance());
        try {
        	reader.readRecord(recordingIndex, 65535, TdlLogger.getInstance());
        	setEnabled(false);
        } finally {
            try {
            	reader.finishInteraction();
            } catch (Exception ex) {
            	Log.w("BlutagHanler","Unsuccessful finish of interaction");
            }            
        }
    }

    /**
     * Offers the tag without resetting the session first.
     */
    public void resetTag(Tag theTag) throws BlulibException {
        NfcTagSession.getInstance().offerTag(theTag);
        TagReader reader = new TagReader(NfcTagSession.getInstance());
        reader.recoverAar();
    }

    /**
     * Offers the tag without resetting the session first.
     */
    public void startTag(Tag theTag) throws BlulibException {
        NfcTagSession.getInstance().offerTag(theTag);
        TagReader reader = new TagReader(NfcTagSession.getInstance());
        reader.restart();
    }

    public void connectTag(Tag tag) {
        NfcTagSession.getInstance().offerTag(tag);
    }
    
    /**
     * Returns 0 when the maximum is -1 or 0; otherwise an integer percentage, for example current
     * 4 and max 9 give 5 * 100 / 10 = 50.
     */
    public int getProgress() {
    	NfcTagSession bluTag = NfcTagSession.getInstance();
    	if (bluTag.getMaxProgress() == -1 || bluTag.getMaxProgress() == 0) return 0;
    	return (bluTag.getCurrentProgress() + 1)*100/(bluTag.getMaxProgress()+1);
    }
    
    /**
     * Changes only the session's tag-detected flag, not checkEnabled.
     */
    public void setEnabled(boolean b) {
        NfcTagSession.getInstance().setTagDetected(b);
    }    

	public void setTagType(DeviceType tagType) {
        this.tagType = tagType;
	}

}
