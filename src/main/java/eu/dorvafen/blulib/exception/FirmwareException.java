package eu.dorvafen.blulib.exception;

// Thrown for an unknown tag firmware (AAR).
public class FirmwareException extends BlulibException {
}
