package eu.dorvafen.blulib.exception;

// Stands in for the missing exception thrown when written data does not read back the same.
public class VerifyException extends BlulibException {
}
