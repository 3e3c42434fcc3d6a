package eu.dorvafen.blulib.exception;

// Stands in for the missing exception for a failed tag read (caught only, never thrown).
public class TagReadException extends BlulibException {
}
