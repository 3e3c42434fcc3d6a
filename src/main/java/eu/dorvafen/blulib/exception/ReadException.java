package eu.dorvafen.blulib.exception;

// Stands in for the missing exception thrown when the tag is lost or cannot be read.
public class ReadException extends BlulibException {
}
