package eu.dorvafen.blulib.exception;

// Stands in for the missing exception for a recording (or its logistics) that cannot be decoded.
public class InvalidRecordingException extends BlulibException {
    public InvalidRecordingException() {
    }

    public InvalidRecordingException(Throwable cause) {
        super(cause);
    }
}
