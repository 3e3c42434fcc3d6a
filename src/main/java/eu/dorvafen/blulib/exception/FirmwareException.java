package eu.dorvafen.blulib.exception;

// Stands in for the missing exception for an unknown tag firmware (AAR).
public class FirmwareException extends BlulibException {
}
