/*
 * Holds an org.json array and converts values on the way in and out: put unwraps blulib wrappers
 * and Java null through JsonObject.unwrap, reads wrap nested org.json objects, and JSONException
 * becomes the unchecked JsonException.
 */
package eu.dorvafen.blulib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The JSON array of blulib: wraps org.json's JSONArray; nested objects come
// back as JsonObject.
public class JsonArray {
    /**
     * Package-private so JsonObject.unwrap can store the raw array inside a parent object.
     */
    final JSONArray array;

    public JsonArray() {
        this(new JSONArray());
    }

    JsonArray(JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public JsonArray put(Object value) {
        array.put(JsonObject.unwrap(value));
        return this;
    }

    public JsonArray put(int index, Object value) {
        try {
            array.put(index, JsonObject.unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return this;
    }

    public JsonObject getJsonObject(int index) {
        try {
            return new JsonObject(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject optJsonObject(int index) {
        JSONObject object = array.optJSONObject(index);
        // Null for an index out of range or an entry that is not an object, where getJsonObject
        // throws.
        return object == null ? null : new JsonObject(object);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
