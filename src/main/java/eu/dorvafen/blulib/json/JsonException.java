package eu.dorvafen.blulib.json;

// The JSON error of blulib: an unchecked wrapper of org.json's JSONException.
public class JsonException extends RuntimeException {
    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
