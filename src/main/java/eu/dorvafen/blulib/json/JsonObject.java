/*
 * Stores values in an org.json object through unwrap, so blulib wrappers, text and Java null all
 * land in forms org.json keeps, and wraps what it reads back. The get methods turn JSONException
 * into JsonException, while the opt methods return a fallback or null instead. Nested objects,
 * arrays and null values survive toString followed by the String constructor, which copy relies
 * on.
 */
package eu.dorvafen.blulib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

// The JSON object of blulib: wraps org.json's JSONObject. A null value keeps
// its key (getString gives null), nested values come back as JsonObject/JsonArray, and errors are
// the unchecked JsonException.
public class JsonObject {
    public static final JsonObject EMPTY = new JsonObject();

    final JSONObject object;

    public JsonObject() {
        this(new JSONObject());
    }

    public JsonObject(String json) {
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    JsonObject(JSONObject object) {
        this.object = object;
    }

    static Object unwrap(Object value) {
        if (value == null) {
            // org.json's put with a Java null removes the key, so null is stored as
            // JSONObject.NULL to keep the key present, as the round-trip test checks with
            // keys().hasNext().
            return JSONObject.NULL;
        } else if (value instanceof JsonObject) {
            return ((JsonObject) value).object;
        } else if (value instanceof JsonArray) {
            return ((JsonArray) value).array;
        } else if (value instanceof CharSequence) {
            // A StringBuilder or other CharSequence is stored as its String text, not as the
            // builder object.
            return value.toString();
        }
        return value;
    }

    public JsonObject put(String key, Object value) {
        try {
            object.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return this;
    }

    public JsonObject putLong(String key, long value) {
        return put(key, value);
    }

    public JsonObject putInt(String key, int value) {
        return put(key, value);
    }

    public Object remove(String key) {
        return object.remove(key);
    }

    public Iterator<String> keys() {
        return object.keys();
    }

    public long getLong(String key) {
        try {
            return object.getLong(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public long optLong(String key, long fallback) {
        return object.optLong(key, fallback);
    }

    public int getInt(String key) {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return object.getDouble(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key) {
        try {
            return object.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(String key) {
        try {
            // isNull is true both for a missing key and for JSONObject.NULL, so has tells them
            // apart: a stored null gives null, while a missing key reaches object.getString, which
            // throws and becomes JsonException.
            return object.isNull(key) && object.has(key) ? null : object.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(String key, String fallback) {
        return optString(key, fallback);
    }

    public String optString(String key) {
        return optString(key, null);
    }

    public String optString(String key, String fallback) {
        // A missing key and a stored null both return the fallback here, so a null entry never
        // comes back as a text form of the null marker.
        return object.isNull(key) ? fallback : object.optString(key, fallback);
    }

    public JsonObject getJsonObject(String key) {
        try {
            return new JsonObject(object.getJSONObject(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getJsonArray(String key) {
        try {
            return new JsonArray(object.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray optJsonArray(String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? null : new JsonArray(array);
    }

    public JsonObject copy() {
        // A deep copy made by writing the whole tree to text and parsing it again, so later
        // changes to the copy never reach this object.
        return new JsonObject(object.toString());
    }

    @Override
    public String toString() {
        return object.toString();
    }

    public String toString(int indent) {
        try {
            return object.toString(indent);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }
}
