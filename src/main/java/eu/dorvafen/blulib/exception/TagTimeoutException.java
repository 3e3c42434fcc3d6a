package eu.dorvafen.blulib.exception;

// Thrown when no tag is offered in time.
public class TagTimeoutException extends BlulibException {
}
