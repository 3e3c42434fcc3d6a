package eu.dorvafen.blulib.exception;

// Stands in for the missing exception thrown when no tag is offered in time.
public class TagTimeoutException extends BlulibException {
}
