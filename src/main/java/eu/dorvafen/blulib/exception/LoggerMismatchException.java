package eu.dorvafen.blulib.exception;

// Thrown for a tag that is not the logger the operation began with;
// the app compares its message with the class's simple name.
public class LoggerMismatchException extends BlulibException {
    public LoggerMismatchException() {
        super("LoggerMismatchException");
    }
}
