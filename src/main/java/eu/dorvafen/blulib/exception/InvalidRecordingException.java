package eu.dorvafen.blulib.exception;

// Thrown for a recording (or its logistics) that cannot be decoded.
public class InvalidRecordingException extends BlulibException {
    public InvalidRecordingException() {
    }

    public InvalidRecordingException(Throwable cause) {
        super(cause);
    }
}
