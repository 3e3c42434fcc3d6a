package eu.dorvafen.blulib.exception;

// Thrown when the tag is lost or cannot be read.
public class ReadException extends BlulibException {
}
