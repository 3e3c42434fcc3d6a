/*
 * States a logger recording can report; BlutagHandler pages reads for STARTED_BY_BUTTON.
 */
package eu.dorvafen.blulib.datalogger;

public enum RecordingState {
    NEW,
    STARTED,
    STARTED_WITH_DELAY,
    STARTED_BY_BUTTON,
    FINISHED,
    END_OF_LIFE,
    NOT_EXECUTED_WRITE_LOGISTICAL_DATA,
    NO_MEASUREMENTS,
}
