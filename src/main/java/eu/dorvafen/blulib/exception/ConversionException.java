package eu.dorvafen.blulib.exception;

// Thrown for a profile that cannot be converted to JSON.
public class ConversionException extends BlulibException {
    public ConversionException(Throwable cause) {
        super(cause);
    }
}
