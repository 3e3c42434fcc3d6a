/*
 * Holds a TagInfo template for each known data logger variant, describing tag sizes and the
 * ordered state, log, parameter and extra entries, and answers feature questions about the
 * currently connected logger. The static predicates read the hardware and firmware numbers from
 * the TdlLogger singleton on every call, so their answers follow whatever device that logger
 * currently reports. getProfile builds one registry on first use. initProfiles first fills a table
 * from a combined version/identifier key to a profile number, then builds profiles #6 to #10.
 * Profile #8 reuses #7's lists, while #9 and #10 copy #8's lists and swap single entries.
 */
package eu.dorvafen.blulib.datalogger;

import java.util.ArrayList;
import java.util.HashMap;

import eu.dorvafen.blulib.exception.LoggerException;
import eu.dorvafen.blulib.fields.FieldNames;

/** This class provides <em>TagInfo</em> templates (profiles) for different data logger
 *  models, along with methods to get a profile for specific data logger model,
 *  represented by HW identifier, FW identifier.
 *  <br>The profiles describe particular data logger model parameters
 *  (tag size, available parameters).
 */
public class ProfileRegistry {

    /**
     * Created by initProfiles on the first getProfile call and kept from then on; it stays null
     * until that call.
     */
    private static ProfileRegistry instance;
    /**
     * Maps a profile number (6 to 10) to its TagInfo template.
     */
    private HashMap<Integer, TagInfo> profiles = new HashMap<>();
    /**
     * Maps the lookup key (version << 8) + identifier to a profile number; many keys share one
     * profile.
     */
    private HashMap<Integer, Integer> profileIds = new HashMap<>();

    private ProfileRegistry() { }

    public static int getRecordingPeriod() {
        // For example, firmware 200 gives 60, while hardware 8 with firmware 29 gives 1.
        return ProfileRegistry.isEnhancedFirmware() ? 60 : 1;
    }

    public static boolean isEnhancedFirmware() {
        // True for firmware 200 on any hardware, or for hardware 8 running firmware 30; hardware 8
        // with firmware 31 is false.
        return TdlLogger.getInstance().getFirmware() == 200
                || (TdlLogger.getInstance().getHardware() == 8
                && TdlLogger.getInstance().getFirmware() == 30);
    }

    public static boolean supportsPostFirmware() {
        // Gives the same answer as hasNewFirmware for every device.
        return ProfileRegistry.hasNewFirmware();
    }

    public static boolean isHighEndModel() {
        // Both limits are inclusive, so hardware 20 with firmware 30 qualifies, but hardware 19 or
        // firmware 29 does not.
        return TdlLogger.getInstance().getHardware() >= 20 && TdlLogger.getInstance().getFirmware() >= 30;
    }

    public static boolean hasRadioModule() {
        // Only hardware 8 with firmware 31, 32 or 33 returns true; any other hardware is false
        // whatever its firmware.
        return (TdlLogger.getInstance().getHardware() == 8
                && (TdlLogger.getInstance().getFirmware() == 31
                || TdlLogger.getInstance().getFirmware() == 32
                || TdlLogger.getInstance().getFirmware() == 33));
    }

    public static boolean isPremiumModel() {
        // Uses the same inclusive hardware and firmware limits as isHighEndModel.
        return TdlLogger.getInstance().getHardware() >= 20 && TdlLogger.getInstance().getFirmware() >= 30;
    }

    public static boolean hasNewFirmware() {
        // && binds tighter than ||, so this reads hw > 8 || (hw == 8 && fw >= 28). Any hardware
        // above 8 qualifies whatever its firmware, hardware 8 needs firmware 28 or higher, and
        // hardware below 8 never qualifies.
        return (TdlLogger.getInstance().getHardware() > 8
                || TdlLogger.getInstance().getHardware() == 8
                && TdlLogger.getInstance().getFirmware() >= 28);
    }

    public static boolean supportsAlarmMode() {
        // Firmware 29 or higher is needed on hardware 8 or on hardware 10 and above; hardware 9
        // and hardware below 8 are false even with newer firmware.
        return (TdlLogger.getInstance().getHardware() == 8
                && TdlLogger.getInstance().getFirmware() >= 29)
                || (TdlLogger.getInstance().getHardware() >= 10
                && TdlLogger.getInstance().getFirmware() >= 29);
    }
    public static boolean supportsLongRecording() {
        // Same condition as hasNewFirmware: hardware 9 with firmware 1 is true, while hardware 8
        // with firmware 27 is false.
        return (TdlLogger.getInstance().getHardware() > 8
                || TdlLogger.getInstance().getHardware() == 8
                && TdlLogger.getInstance().getFirmware() >= 28);
    }

    public static boolean supportsExtendedMemory() {
        // Hardware 4 is always false, and hardware 8 qualifies only with firmware 3 or 28. So
        // hardware 8 with firmware 29 returns false, while hardware 10 with any firmware returns
        // true.
        return (TdlLogger.getInstance().getHardware() != 4)
                && ((TdlLogger.getInstance().getHardware() != 8)
                || (TdlLogger.getInstance().getFirmware() == 3)
                || (TdlLogger.getInstance().getFirmware() == 28))
                ;
    }

    public static boolean isNotModelType3() {
        return TdlLogger.getInstance().getHardware() != 3;
    }

    public static boolean supportsMinTempRange() {
        // Hardware 6 and above qualify except for the single combination of hardware 8 with
        // firmware 30; hardware 5 is false.
        return TdlLogger.getInstance().getHardware() >= 6
                && (TdlLogger.getInstance().getHardware() != 8
                || TdlLogger.getInstance().getFirmware() != 30);
    }

    public static String getLowTempLimit() {
        // The result is a decimal string, not a number, and stays null for any hardware 8 firmware
        // value not listed in the switch.
        String low = null;
        // Any hardware other than 8 has no fixed limit and returns null before the firmware is
        // read.
        if (TdlLogger.getInstance().getHardware() != 8) {
            return null;
        }
        // Firmware 5 and 10 share one limit through a fall-through case, as do 6 and 8.
        switch (TdlLogger.getInstance().getFirmware()) {
            case 2:
                low = "2.0"; break;
            case 5:
            case 10:
                low = "-30.0"; break;
            case 6:
            case 8:
                low = "15.0"; break;
            case 7:
                low = "-25.0"; break;
            default:
                break;
        }
        return low;
    }

    public static String getHighTempLimit() {
        // Pairs with getLowTempLimit: the same hardware check and firmware cases pick the upper
        // bound, so firmware 2 gives the range 2.0 to 8.0, and firmware 7 gives -25.0 to -15.0.
        String high = null;
        if (TdlLogger.getInstance().getHardware() != 8) {
            return null;
        }
        switch (TdlLogger.getInstance().getFirmware()) {
            case 2:
                high = "8.0"; break;
            case 5:
            case 10:
                high = "70.0"; break;
            case 6:
            case 8:
                high = "25.0"; break;
            case 7:
                high = "-15.0"; break;
            default:
                break;
        }
        return high;
    }

    public static boolean isNotTypeOneVariant() {
        // False only for hardware 8 with firmware 1; every other combination is true.
        return TdlLogger.getInstance().getHardware() != 8
                || TdlLogger.getInstance().getFirmware() != 1;
    }

    public static TagInfo getProfile(int version, int identifier) throws LoggerException {
        // The null check builds the tables once; later calls go straight to the lookup.
        if (instance == null) {
            // Initialize profiles on the first access 
            initProfiles();
        }
        // The version is shifted into the second byte and the identifier is added into the low
        // byte. For example, version 28 with identifier 8 gives 28 * 256 + 8 = 0x1C08, which maps
        // to profile 8. An identifier of 256 or more spills into the version byte and can land on
        // another key.
        Integer profileId = instance.profileIds.get((version << 8) + identifier);
        if (profileId == null) {
            // Unmapped combinations raise a LoggerException carrying both numbers rather than
            // returning null.
            throw new LoggerException(version, identifier);
        }
        // Returns the template object stored in the map, so every caller asking for the same
        // profile number receives the same TagInfo instance.
        return instance.profiles.get(profileId);
    }

    /** Function for initialization of all known profiles. */
    private static void initProfiles() {
        // Creating the instance first lets the rest of this method fill its maps through the
        // static field.
        instance = new ProfileRegistry();
        // Make assignment of firmware identifier to the profile identifier
        instance.profileIds.put(0x303, 6);
        // Each key is read as a version in the high byte and an identifier in the low byte; for
        // example, 0x403 is version 4 with identifier 3.
        instance.profileIds.put(0x403, 6);
        instance.profileIds.put(0x404, 6);
        instance.profileIds.put(0x504, 7);
        instance.profileIds.put(0x106, 7);
        instance.profileIds.put(0x107, 7);
        instance.profileIds.put(0x108, 7);
        instance.profileIds.put(0x208, 7);
        instance.profileIds.put(0x308, 7);
        instance.profileIds.put(0x408, 7);
        instance.profileIds.put(0x508, 7);
        instance.profileIds.put(0x608, 7);
        instance.profileIds.put(0x708, 7);
        instance.profileIds.put(0x808, 7);
        instance.profileIds.put(0xA08, 7);
        instance.profileIds.put(0xB08, 7);
        instance.profileIds.put(0xC08, 7);
        instance.profileIds.put(0xD08, 7);
        // With identifier 8, versions 28 to 30 (0x1C to 0x1E) map to profile 8, and versions 31 to
        // 33 (0x1F to 0x21) map to profile 10.
        instance.profileIds.put(0x1C08, 8);
        instance.profileIds.put(0x1D08, 8);
        instance.profileIds.put(0x1E08, 8);
        instance.profileIds.put(0x1F08, 10);
        instance.profileIds.put(0x2008, 10);
        instance.profileIds.put(0x2108, 10);
        instance.profileIds.put(0x1C0A, 8);
        instance.profileIds.put(0x1C0C, 8);
        instance.profileIds.put(0x1C0D, 8);
        instance.profileIds.put(0x1D0D, 8);
        instance.profileIds.put(0x010E, 8);
        instance.profileIds.put(0x1D0A, 8);
        instance.profileIds.put(0xC808, 8);
        // Keys with low byte 0x14 to 0x18 map to profile 9.
        instance.profileIds.put(0x1E14, 9);
        instance.profileIds.put(0x1F14, 9);
        instance.profileIds.put(0x2115, 9);
        instance.profileIds.put(0x2215, 9);
        instance.profileIds.put(0x2315, 9);
        instance.profileIds.put(0x0118, 9);
        instance.profileIds.put(0x2416, 9);
        instance.profileIds.put(0x2516, 9);
        instance.profileIds.put(0x2017, 9);
        instance.profileIds.put(0x2018, 9);
        instance.profileIds.put(0x2117, 9);
        instance.profileIds.put(0x2118, 9);
        instance.profileIds.put(0x2217, 9);
        instance.profileIds.put(0x2218, 9);
        instance.profileIds.put(0x2317, 9);
        instance.profileIds.put(0x2318, 9);
        instance.profileIds.put(0x2417, 9);
        instance.profileIds.put(0x2418, 9);
        instance.profileIds.put(0x2517, 9);
        instance.profileIds.put(0x2518, 9);
        // Tag Profile #6
        // Init profile general properties (profile size, recording size)
        final TagInfo pFw4 = new TagInfo(6);
        // Profile #6 sets size, recording size and status but no data length, unlike the profiles
        // built after it.
        pFw4.setSize(18);
        pFw4.setRecordingSize(23);
        pFw4.setStatus(18);
        instance.profiles.put(6, pFw4);
        final ArrayList<TagInfo.TagParameter<TagInfo.InfoKey>> pFw4States = pFw4.getStateEntries();
        // Entries are positional, so list order matters. A -1 in place of a FieldNames constant
        // leaves the entry without a field mapping, which profile #9 later changes for
        // decisionParam3.
        pFw4States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.dataRepresentation, TagInfo.DataType.UBYTE1, -1));
        pFw4States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.calibrationDate, TagInfo.DataType.DATE, FieldNames.calibrationDate));
        pFw4States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.loggerExpirationDate, TagInfo.DataType.DATE, FieldNames.loggerExpirationDate));
        pFw4States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.utilizedRecordingsCount, TagInfo.DataType.UBYTE1, FieldNames.utilizedRecordingsCount));
        pFw4States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.utilizedDaysCount, TagInfo.DataType.UBYTE1, -1));
        pFw4States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.lastRecordingStartDate, TagInfo.DataType.DATE, -1));
        pFw4States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.referenceTemp, TagInfo.DataType.UBYTE1, -1));
        final ArrayList<TagInfo.TagParameter<TagInfo.ParamKey>> pFw4Logs = pFw4.getLogEntries();
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.registrationStartDate, TagInfo.DataType.DATE, FieldNames.registrationStartDate));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.registrationFinishDate, TagInfo.DataType.DATE, FieldNames.registrationFinishDate));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.measurementCycle, TagInfo.DataType.UBYTE2, FieldNames.measurementCycle));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.minTemp, TagInfo.DataType.SBYTE2, FieldNames.minTemp));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.maxTemp, TagInfo.DataType.SBYTE2, FieldNames.maxTemp));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam1, TagInfo.DataType.UBYTE2, FieldNames.decisionParam1));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam2, TagInfo.DataType.UBYTE2, FieldNames.decisionParam2));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam3, TagInfo.DataType.UBYTE2, -1));
        pFw4Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.pinsInfo, TagInfo.DataType.UBYTE1, -1));
        final ArrayList<TagInfo.TagParameter<TagInfo.ParamKey>> pFw4Params = pFw4.getParamEntries();
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.measurementCycle, TagInfo.DataType.UBYTE2, FieldNames.measurementCycle));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.minTemp, TagInfo.DataType.SBYTE2, FieldNames.minTemp));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.maxTemp, TagInfo.DataType.SBYTE2, FieldNames.maxTemp));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam1, TagInfo.DataType.UBYTE2, FieldNames.decisionParam1));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam2, TagInfo.DataType.UBYTE2, FieldNames.decisionParam2));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam3, TagInfo.DataType.UBYTE2, -1));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.readTempPin, TagInfo.DataType.UBYTE2, FieldNames.readTempPin));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.finishRecordingPin, TagInfo.DataType.UBYTE2, FieldNames.finishRecordingPin));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.startRecordingDelay, TagInfo.DataType.UBYTE2, FieldNames.startRecordingDelay));
        pFw4Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.filler, TagInfo.DataType.UBYTE2, -1));
        // Tag Profile #7
        final TagInfo pFw5 = new TagInfo(7);
        pFw5.setSize(24);
        pFw5.setRecordingSize(24);
        pFw5.setStatus(19);
        // Data length is derived from the status value: 19 + 4 = 23.
        int dataLength = pFw5.getStatus() + 4;
        pFw5.setDataLength(dataLength);
        instance.profiles.put(7, pFw5);
        final ArrayList<TagInfo.TagParameter<TagInfo.InfoKey>> pFw5States = pFw5.getStateEntries();
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.dataRepresentation, TagInfo.DataType.UBYTE1, -1));
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.calibrationDate, TagInfo.DataType.DATE, FieldNames.calibrationDate));
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.loggerExpirationDate, TagInfo.DataType.DATE, FieldNames.loggerExpirationDate));
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.utilizedRecordingsCount, TagInfo.DataType.UBYTE2, FieldNames.utilizedRecordingsCount));
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.heartbeatDuration, TagInfo.DataType.UBYTE1, -1));
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.timeToLive, TagInfo.DataType.UBYTE3, -1));
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.lastRecordingStartDate, TagInfo.DataType.DATE, -1));
        pFw5States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.referenceTemp, TagInfo.DataType.UBYTE1, -1));
        final ArrayList<TagInfo.TagParameter<TagInfo.ParamKey>> pFw5Logs = pFw5.getLogEntries();
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.registrationStartDate, TagInfo.DataType.DATE, FieldNames.registrationStartDate));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.registrationFinishDate, TagInfo.DataType.DATE, FieldNames.registrationFinishDate));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.measurementCycle, TagInfo.DataType.UBYTE2, FieldNames.measurementCycle));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.minTemp, TagInfo.DataType.SBYTE2, FieldNames.minTemp));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.maxTemp, TagInfo.DataType.SBYTE2, FieldNames.maxTemp));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam1, TagInfo.DataType.UBYTE2, FieldNames.decisionParam1));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam2, TagInfo.DataType.UBYTE2, FieldNames.decisionParam2));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam3, TagInfo.DataType.UBYTE2, -1));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.pinsInfo, TagInfo.DataType.UBYTE1, -1));
        pFw5Logs.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.activationEnergy, TagInfo.DataType.UBYTE1, FieldNames.activationEnergy));
        final ArrayList<TagInfo.TagParameter<TagInfo.ParamKey>> pFw5Params = pFw5.getParamEntries();
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.measurementCycle, TagInfo.DataType.UBYTE2, FieldNames.measurementCycle));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.minTemp, TagInfo.DataType.SBYTE2, FieldNames.minTemp));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.maxTemp, TagInfo.DataType.SBYTE2, FieldNames.maxTemp));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam1, TagInfo.DataType.UBYTE2, FieldNames.decisionParam1));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam2, TagInfo.DataType.UBYTE2, FieldNames.decisionParam2));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.decisionParam3, TagInfo.DataType.UBYTE2, -1));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.readTempPin, TagInfo.DataType.UBYTE2, FieldNames.readTempPin));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.finishRecordingPin, TagInfo.DataType.UBYTE2, FieldNames.finishRecordingPin));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.startRecordingDelay, TagInfo.DataType.UBYTE2, FieldNames.startRecordingDelay));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.filler, TagInfo.DataType.UBYTE2, -1));
        pFw5Params.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.activationEnergy, TagInfo.DataType.UBYTE1, FieldNames.activationEnergy));
        final ArrayList<TagInfo.TagParameter<TagInfo.ParamKey>> pFw5Extras = pFw5.getExtraEntries();
        // Extras start as the parameter entries in the same order, followed by the RTC date. An
        // index that is valid in the parameter list therefore points to the same entry here, which
        // the index-based replacements for profile #9 rely on.
        pFw5Extras.addAll(pFw5Params);
        pFw5Extras.add(new TagInfo.TagParameter<>(TagInfo.ParamKey.dateTimeForRTC, TagInfo.DataType.DATE, -1));
        // Tag Profile #8 (derived from profile #7), init of general properties
        final TagInfo pFw6 = new TagInfo(8);
        // Profile #8 grows the tag size from 24 to 30 while keeping profile #7's recording size
        // and status.
        pFw6.setSize(30);
        pFw6.setRecordingSize(24);
        pFw6.setStatus(19);
        // This is two more than profile #7: 19 + 4 + 2 = 25.
        dataLength = pFw6.getStatus() + 4 + 2;
        pFw6.setDataLength(dataLength);
        instance.profiles.put(8, pFw6);
        // Profile #7's eight state entries come first, followed by the default measurement period,
        // the hardware config and the logger id, for eleven in total.
        pFw6.getStateEntries().addAll(pFw5States);
        final ArrayList<TagInfo.TagParameter<TagInfo.InfoKey>> pFw6States = pFw6.getStateEntries();
        pFw6States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.defaultMeasurementPeriod, TagInfo.DataType.UBYTE2, -1));
        pFw6States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.hardwareConfig, TagInfo.DataType.UBYTE1, -1));
        pFw6States.add(new TagInfo.TagParameter<>(TagInfo.InfoKey.loggerId, TagInfo.DataType.UBYTE5, -1));
        // Log, parameter and extra entries are taken over from profile #7 instead of being built
        // again.
        pFw6.setLogEntries(pFw5Logs);
        pFw6.setParamEntries(pFw5Params);
        pFw6.setExtraEntries(pFw5Extras);
        // Tag Profile #9 (derived from profile #8)
        final TagInfo pFw8 = new TagInfo(9);
        pFw8.setSize(30);
        pFw8.setRecordingSize(24);
        pFw8.setStatus(19);
        // Reads profile #8's status, which is also 19, and so gives the same 25.
        dataLength = pFw6.getStatus() + 4 + 2;
        pFw8.setDataLength(dataLength);
        instance.profiles.put(9, pFw8);
        pFw8.getStateEntries().addAll(pFw6.getStateEntries());
        // - decisionParam3 gets a field mapping
        final TagInfo.TagParameter<TagInfo.ParamKey> decisionParam3Entry = new TagInfo.TagParameter<>(
                TagInfo.ParamKey.decisionParam3, TagInfo.DataType.UBYTE2, FieldNames.decisionParam3);
        pFw8.getLogEntries().addAll(pFw6.getLogEntries());
        // In the inherited log list, index 7 is decisionParam3 (after the two dates, measurement
        // cycle, min and max temperature, and decision parameters 1 and 2), so only that entry
        // gains a field mapping.
        pFw8.getLogEntries().set(7, decisionParam3Entry);
        pFw8.getParamEntries().addAll(pFw6.getParamEntries());
        // In the parameter and extra lists, decisionParam3 sits at index 5, after measurement
        // cycle, min and max temperature, and decision parameters 1 and 2.
        pFw8.getParamEntries().set(5, decisionParam3Entry);
        pFw8.getExtraEntries().addAll(pFw6.getExtraEntries());
        pFw8.getExtraEntries().set(5, decisionParam3Entry);
        // Tag Profile #10 (derived from profile #8) with delta trigger parameter
        final TagInfo pFw7 = new TagInfo(10);
        pFw7.setSize(30);
        pFw7.setRecordingSize(24);
        pFw7.setStatus(19);
        dataLength = pFw6.getStatus() + 4 + 2;
        pFw7.setDataLength(dataLength);
        instance.profiles.put(10, pFw7);
        // States are copied from profile #8 unchanged, so profile #10 has the same eleven state
        // entries.
        pFw7.getStateEntries().addAll(pFw6.getStateEntries());
        // - activation energy param is replaced by the delta trigger
        final TagInfo.TagParameter<TagInfo.ParamKey> deltaTriggerEntry = new TagInfo.TagParameter<>(
                TagInfo.ParamKey.deltaTrigger, TagInfo.DataType.UBYTE1, FieldNames.decisionParamDelta);
        pFw7.getLogEntries().addAll(pFw6.getLogEntries());
        // The entry is found by key rather than by index: activationEnergy is last in the log list
        // (index 9) and at index 10 in the parameter and extra lists. Because these entries come
        // from #8 and not #9, decisionParam3 keeps its -1 mapping in profile #10.
        replaceParam(pFw7.getLogEntries(), TagInfo.ParamKey.activationEnergy, deltaTriggerEntry);
        pFw7.getParamEntries().addAll(pFw6.getParamEntries());
        replaceParam(pFw7.getParamEntries(), TagInfo.ParamKey.activationEnergy, deltaTriggerEntry);
        pFw7.getExtraEntries().addAll(pFw6.getExtraEntries());
        replaceParam(pFw7.getExtraEntries(), TagInfo.ParamKey.activationEnergy, deltaTriggerEntry);
    }

    /** Find first param with given key in given list of params and replace it by new param. */
    private static void replaceParam(ArrayList<TagInfo.TagParameter<TagInfo.ParamKey>> params,
            TagInfo.ParamKey findKey, TagInfo.TagParameter<TagInfo.ParamKey> replacement) {
        // The loop stops after the first match and places the same replacement object in the list.
        // If no entry has the key, the list is left unchanged.
        for (int i = 0; i < params.size(); i++) {
            TagInfo.ParamKey k = params.get(i).getKey();
            if (k == findKey) {
                params.set(i, replacement);
                break;
            }
        }
    }
}
