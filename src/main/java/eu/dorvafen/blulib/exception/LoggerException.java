package eu.dorvafen.blulib.exception;

// Thrown for a firmware/hardware version pair with no known profile.
public class LoggerException extends BlulibException {
    public LoggerException(int version, int identifier) {
        super("Unknown logger version " + version + "/" + identifier);
    }
}
