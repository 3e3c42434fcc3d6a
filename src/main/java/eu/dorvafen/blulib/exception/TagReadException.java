package eu.dorvafen.blulib.exception;

// Exception for a failed tag read (caught only, never thrown).
public class TagReadException extends BlulibException {
}
