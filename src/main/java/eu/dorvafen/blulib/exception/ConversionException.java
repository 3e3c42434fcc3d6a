package eu.dorvafen.blulib.exception;

// Stands in for the missing exception for a profile that cannot be converted to JSON.
public class ConversionException extends BlulibException {
    public ConversionException(Throwable cause) {
        super(cause);
    }
}
