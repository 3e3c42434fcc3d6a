package eu.dorvafen.blulib.exception;

// Stands in for the missing exception for a firmware/hardware version pair with no known profile.
public class LoggerException extends BlulibException {
    public LoggerException(int version, int identifier) {
        super("Unknown logger version " + version + "/" + identifier);
    }
}
