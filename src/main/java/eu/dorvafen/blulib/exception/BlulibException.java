package eu.dorvafen.blulib.exception;

// The base exception of blulib: checked, with an optional error code
// (the tag's response byte when a command is refused); one thrown without a message names its class.
public class BlulibException extends Exception {
    private int errorCode;

    protected BlulibException() {
    }

    public BlulibException(String message) {
        super(message);
    }

    public BlulibException(Throwable cause) {
        super(cause);
    }

    public BlulibException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The message given, or else the class's simple name, so that no failure reads as success. */
    @Override
    public String getMessage() {
        return super.getMessage() != null ? super.getMessage() : getClass().getSimpleName();
    }
}
