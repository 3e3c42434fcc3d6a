package eu.dorvafen.blulib.exception;

// Thrown when written data does not read back the same.
public class VerifyException extends BlulibException {
}
