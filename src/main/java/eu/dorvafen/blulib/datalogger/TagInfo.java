/*
 * Describes a logger's tag data layout as lists of TagParameter entries, each naming a key, a data
 * type and an index. State entries are keyed by InfoKey, while parameter, extra and log entries
 * are keyed by ParamKey. Alongside the lists it holds a recording size, an overall size, a data
 * length and a status. The find methods scan one list in order and return the first entry with the
 * key, or null when none matches; extra entries have no finder.
 */
package eu.dorvafen.blulib.datalogger;

import java.util.ArrayList;

public class TagInfo {

	public static enum DataType {
		UBYTE1, UBYTE2, UBYTE3, UBYTE4, UBYTE5, DATE, ARRAY, SBYTE2
	}

	/**
	 * Each mode carries an integer code that fromCode maps back to it.
	 */
	public static enum BreachMode {
		Cumulative(0), ResetByBreach(1);

        BreachMode(int v) {
            this.code = v;
        }

        private final int code;

        /**
         * Linear scan over the two modes; an unknown code such as 2 gives null rather than an
         * exception.
         */
        public static BreachMode fromCode(int code) {
            for (BreachMode v: BreachMode.values()) {
                if (v.code == code) return v;
            }
            return null;
        }
	}

	public static enum ParamKey {
		registrationStartDate,
		registrationFinishDate,
		measurementCycle,
		minTemp,
		maxTemp,
		decisionParam1,
		decisionParam2,
		decisionParam3,
		pinsInfo,
		readTempPin,
		finishRecordingPin,
		startRecordingDelay,
		filler,
		activationEnergy,
		dateTimeForRTC,
		breachDurationType,
		deltaTrigger,
		limitBreach
	}

	public static enum InfoKey {
		firmware,
		hardware,
		dataRepresentation,
		calibrationDate,
		loggerExpirationDate,
		utilizedRecordingsCount,
		utilizedDaysCount,
		lastRecordingStartDate,
		referenceTemp,
		defaultMeasurementPeriod,
		heartbeatDuration,
		timeToLive,
		hardwareConfig,
		loggerId
	}

	/**
	 * index has package access, so code in this package can change it after construction, while
	 * key and type are set only by the constructor.
	 */
	public static class TagParameter<T extends Enum> {
		int index;
		private T key;
		private DataType type;

		public TagParameter(T key, DataType type, int index) {
			this.key = key;
			this.type = type;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public T getKey() {
			return key;
		}

		public DataType getType() {
			return type;
		}		
	}

	/**
	 * The constructor fills each list with an empty ArrayList, never null.
	 */
	private ArrayList<TagParameter<TagInfo.InfoKey>> stateEntries;
    private ArrayList<TagParameter<TagInfo.ParamKey>> paramEntries;
    private ArrayList<TagParameter<TagInfo.ParamKey>> extraEntries;
    private ArrayList<TagParameter<TagInfo.ParamKey>> logEntries;
    private int loggerType;
    private int recordingSize;
    private int status;
    private int size;
    private int dataLength;

    /**
     * The setters replace a whole list, so a list obtained earlier from a getter no longer
     * reflects the entries after replacement.
     */
    public TagInfo(int loggerType) {
        this.loggerType = loggerType;

        this.stateEntries = new ArrayList<>();
        this.paramEntries = new ArrayList<>();
        this.extraEntries = new ArrayList<>();
        this.logEntries = new ArrayList<>();
    }

    /**
     * Compares by identity, which is exact for enum constants; a second entry with the same key is
     * never returned.
     */
    public TagParameter<InfoKey> findState(InfoKey key) {
        for (TagParameter<InfoKey> p : this.stateEntries) {
        	if (p.getKey() == key) return p;
		}
        return null;
    }

    public TagParameter<ParamKey> findParam(ParamKey key) {
        for (TagParameter<ParamKey> p : this.paramEntries) {
        	if (p.getKey() == key) return p;
		}
        return null;
    }

    public TagParameter<ParamKey> findLog(ParamKey key) {
        for (TagParameter<ParamKey> p : this.logEntries) {
        	if (p.getKey() == key) return p;
		}
        return null;
    }

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getRecordingSize() {
		return recordingSize;
	}

	public void setRecordingSize(int recordingSize) {
		this.recordingSize = recordingSize;
	}

	public ArrayList<TagParameter<TagInfo.InfoKey>> getStateEntries() {
		return stateEntries;
	}

	public ArrayList<TagParameter<TagInfo.ParamKey>> getParamEntries() {
		return paramEntries;
	}

	public void setParamEntries(ArrayList<TagParameter<TagInfo.ParamKey>> paramEntries) {
		this.paramEntries = paramEntries;
	}

	public ArrayList<TagParameter<TagInfo.ParamKey>> getLogEntries() {
		return logEntries;
	}

	public void setLogEntries(ArrayList<TagParameter<TagInfo.ParamKey>> logEntries) {
		this.logEntries = logEntries;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

    public ArrayList<TagParameter<TagInfo.ParamKey>> getExtraEntries() {
        return extraEntries;
    }

    public void setExtraEntries(ArrayList<TagParameter<TagInfo.ParamKey>> extraEntries) {
        this.extraEntries = extraEntries;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }
}
