/*
 * Tracks one data logger's identity, version, decoded status values and temperature records, and
 * derives its recording state from them. setVersion must run before decode, because it looks up
 * the record profile. The profile's ordered entries tell decode how many bytes each value takes
 * and under which key the value goes into dataMap. A single process-wide object is created on
 * demand by getInstance or replaced through setInstance, and getCurrentState evaluates that shared
 * object.
 */
package eu.dorvafen.blulib.datalogger;

import android.location.Location;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.exception.LoggerException;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.datalogger.TagInfo.DataType;
import eu.dorvafen.blulib.datalogger.TagInfo.InfoKey;
import eu.dorvafen.blulib.datalogger.TagInfo.TagParameter;

import java.util.ArrayList;
import java.util.Date;

public class TdlLogger {
    private static TdlLogger instance;

    private static final String CANONICAL_NAME = TdlLogger.class.getCanonicalName();

    protected long tagId;
    private Location location;
    /**
     * Profile from ProfileRegistry for the current firmware and hardware; null until setVersion
     * succeeds.
     */
    TagInfo recordFormat;
    private RecordingState state;
    long lastValue;
    private boolean connected = false;
    private boolean logisticalDataPending = false;

    protected int firmware = 0;
    protected int hardware = 0;

    protected JsonObject dataMap = new JsonObject();
    protected ArrayList<TemperatureRecord> measurements = new ArrayList<TemperatureRecord>();


    TdlLogger() {
    }


    /**
     * Get state according to logger properties
     *
     * @return Recording state
     */
    public RecordingState getCurrentState() {
        // Uses the shared instance rather than this object, so getInstance or setInstance must
        // have supplied one first.
        return computeState(instance);
    }

    /**
     * Get state according to logger properties.
     * @return Recording state
     */
    public RecordingState computeState(TdlLogger tdlLogger) {
        // Checks run in priority order, and the pending flag is read from this object while the
        // others use the argument; optLong yields -1 for a missing timeToLive, so only a stored
        // zero means end of life.
        if (logisticalDataPending)
            state = RecordingState.NOT_EXECUTED_WRITE_LOGISTICAL_DATA;
        else if (tdlLogger.getDataMap().optLong(InfoKey.timeToLive.name(), -1) == 0)
            state = RecordingState.END_OF_LIFE;
        else if (tdlLogger.getMeasurements() == null
                || tdlLogger.getMeasurements().size() == 0) {
            state = RecordingState.NEW;
        } else {
            TemperatureRecord readings = tdlLogger.getMeasurements().get(0);
            // Only the first record decides. A non-zero finish date gives FINISHED and a start
            // already past gives STARTED. A future start below 2147483647000 ms, the largest
            // signed 32-bit seconds count in milliseconds, gives STARTED_WITH_DELAY, and anything
            // later gives STARTED_BY_BUTTON. The long cast keeps that product from overflowing
            // int.
            if (readings.getRegistrationFinishDate() != null && readings.getRegistrationFinishDate().getTime() != 0)
                state = RecordingState.FINISHED;
            else if (readings.getRegistrationStartDate().getTime() < new Date().getTime())
                state = RecordingState.STARTED;
            else if (readings.getRegistrationStartDate().getTime() < (long) Integer.MAX_VALUE * 1000)
                state = RecordingState.STARTED_WITH_DELAY;
            else
                state = RecordingState.STARTED_BY_BUTTON;
        }
        // The result is also kept in state, which getState returns without recomputing.
        return state;
    }

    public RecordingState getState() {
        return state;
    }

    public void setState(RecordingState state) {
        this.state = state;
    }


    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized Location getLocation() {
        return location;
    }

    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    public boolean isVersionAtMost(int targetFirmware, int targetHardware) {
        // True when the logger's hardware is older than the target, or equal with firmware not
        // newer. Example: for firmware 10 on hardware 3, targets (12, 3) and (1, 4) give true and
        // (9, 3) gives false.
        return (targetHardware >= hardware && (targetHardware != hardware || targetFirmware >= firmware));
    }

    public void setVersion(int firmware, int hardware) throws LoggerException {
        // The profile lookup runs first, so if it throws LoggerException the stored firmware and
        // hardware keep their old values.
        this.recordFormat = ProfileRegistry.getProfile(firmware, hardware);
        this.firmware = firmware;
        this.hardware = hardware;
    }

    public int getRecordSize() {
        // Representation 6 uses 12-byte records; every other value uses 10.
        if (dataMap.getInt(InfoKey.dataRepresentation.name()) == 6) {
            return 12;
        }
        return 10;
    }

    /**
     * Reads the record front to back in profile order, advancing offset by each entry's width, and
     * stores each value as a long in dataMap under the key's name. The record needs at least as
     * many bytes as the widths add up to.
     */
    public void decode(byte[] record) {
        DataType type;
        int offset = 0;

        for (TagParameter<InfoKey> ie : recordFormat.getStateEntries()) {
            InfoKey key = ie.getKey();
            type = ie.getType();

            switch (type) {
                case UBYTE1:
                    lastValue = ByteUtils.readUnsigned(record, offset, 1);
                    offset++;
                    break;
                case UBYTE2:
                    lastValue = ByteUtils.readUnsigned(record, offset, 2);
                    offset += 2;
                    break;
                case SBYTE2:
                    lastValue = ByteUtils.readUnsigned(record, offset, 2);
                    // sign-extend the 16-bit value
                    if ((lastValue & 0x8000) == 0x8000) {
                        // Example: 0xFFFE has bit 15 set, so the upper bits are filled and the
                        // stored value is -2.
                        lastValue = lastValue | 0xFFFFFFFFFFFF0000L;
                    }
                    offset += 2;
                    break;
                case UBYTE3:
                    lastValue = ByteUtils.readUnsigned(record, offset, 3);
                    offset += 3;
                    break;
                case UBYTE4:
                    lastValue = ByteUtils.readUnsigned(record, offset, 4);
                    offset += 4;
                    break;
                case UBYTE5:
                    lastValue = ByteUtils.readUnsigned(record, offset, 5);
                    offset += 5;
                    break;
                // Dates are kept as the raw 4-byte count, without the multiplication by 1000 that
                // Payload applies.
                case DATE:
                    lastValue = ByteUtils.readUnsigned(record, offset, 4);
                    offset += 4;
                    break;
                default:
                    break;
            }

            dataMap.put(key.name(), lastValue);
        }
    }

    @Override
    public String toString() {
        String info;
        info = "blueTagId: " + tagId + "\n";
        info += "firmware: " + firmware + "\n";
        info += "hardware: " + hardware;
        info += dataMap.toString();
        return info;
    }

    public JsonObject getDataMap() {
        return dataMap;
    }

    public int getFirmware() {
        return firmware;
    }

    public int getHardware() {
        return hardware;
    }


    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public ArrayList<TemperatureRecord> getMeasurements() {
        return measurements;
    }


    public TagInfo getRecordFormat() {
        return recordFormat;
    }

    public static TdlLogger getInstance() {
        // Created lazily on first call; setInstance can replace it, for example with a TdlDevice.
        if (instance == null) {
            instance = new TdlLogger();
        }
        return instance;
    }

    public boolean isRepresentationOne() {
        return dataMap.getInt(InfoKey.dataRepresentation.name()) == 1;
    }

    public boolean isRepresentationTwo() {
        return dataMap.getInt(InfoKey.dataRepresentation.name()) == 2;
    }

    public static void setInstance(TdlLogger tdlLogger) {
        instance = tdlLogger;
    }

    public void setLogisticalDataPending(boolean logisticalDataPending) {
        this.logisticalDataPending = logisticalDataPending;
    }
}
