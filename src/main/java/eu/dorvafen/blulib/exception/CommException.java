package eu.dorvafen.blulib.exception;

// Thrown for a command answered with a status word other than 90 00.
public class CommException extends BlulibException {
    public CommException(String command, short sw1, short sw2) {
        super(command + " failed: " + String.format("%02X %02X", sw1 & 0xff, sw2 & 0xff));
    }
}
