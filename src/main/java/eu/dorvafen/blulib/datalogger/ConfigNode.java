/*
 * Converts a named list of items, each with a default value and a predefined flag, to and from a
 * nested JSON shape of the form {name: [{itemName: {"defVal": ..., "preDef": ...}}, ...]}.
 * ConfigNode.toConfig builds the array by calling ConfigItem.toConfig on each child in list order.
 * ConfigNode.fromConfig reverses this by calling ConfigItem.fromConfig on each array element. JSON
 * errors while building are wrapped in ConversionException; the reading methods declare no checked
 * exception.
 */
package eu.dorvafen.blulib.datalogger;

import eu.dorvafen.blulib.exception.ConversionException;
import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonException;
import eu.dorvafen.blulib.json.JsonObject;

import java.util.ArrayList;

/** Named configuration node holding a list of items, convertible
 *  to and from a config object.
 */
public class ConfigNode {

    /** Node name **/
    protected String name;
    /** List of sub-items (properties) **/
    protected ArrayList<ConfigItem> children = new ArrayList<>();

    public ConfigNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so callers add or remove items on it directly; fromConfig fills a new
     * node this way.
     */
    public ArrayList<ConfigItem> getChildren() {
        return children;
    }

    /** Returns a config object representing this node */
    JsonObject toConfig() throws ConversionException {
        // The node becomes a one-key object whose value is the item array, so a node named "units"
        // with two items yields {"units": [item1, item2]}.
        JsonObject cfg = new JsonObject();
        try {
            JsonArray a = new JsonArray();
            for (ConfigItem i : children) {
                a.put(i.toConfig());
            }
            cfg.put(name, a);
        } catch (JsonException ex) {
            throw new ConversionException(ex);
        }
        return cfg;
    }

    /** Create a new node instance from config object. */
    static ConfigNode fromConfig(JsonObject cfg) {
        // Only the first key returned by keys() is read, so the object is expected to hold exactly
        // one node; any other keys are ignored.
        String key = cfg.keys().next();
        ConfigNode cn = new ConfigNode(key);
        JsonArray a = cfg.getJsonArray(key);
        // Items are appended in array order, so a toConfig then fromConfig round trip keeps the
        // order of the children.
        for (int i = 0; i < a.length(); i++) {
            ConfigItem ci = ConfigItem.fromConfig(a.getJsonObject(i));
            cn.getChildren().add(ci);
        }
        return cn;
    }

    @Override
    public String toString() {
        return name;
    }

    /** A single configuration item with a default value. */
    public static class ConfigItem {

        /** Name of the item. */
        protected String name;
        /** Default value of the item. */
        protected String defaultValue;
        /** Whether the item is predefined. */
        protected boolean preDefined = true;

        public ConfigItem(String name) {
            this.name = name;
        }

        /** Returns a config object representing this item. */
        JsonObject toConfig() throws ConversionException {
            JsonObject cfg = new JsonObject();
            try {
                JsonObject ccfg = new JsonObject();
                // The cast selects the put overload that takes an Object for the default value
                // string.
                ccfg.put("defVal", (Object) defaultValue);
                ccfg.put("preDef", preDefined);
                cfg.put(name, ccfg);
            } catch (JsonException ex) {
                throw new ConversionException(ex);
            }
            return cfg;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public boolean isPreDefined() {
            return preDefined;
        }

        public void setPreDefined(boolean preDefined) {
            this.preDefined = preDefined;
        }

        static ConfigItem fromConfig(JsonObject cfg) {
            // As in the node reader, only the first key is taken as the item name, and its value
            // must be an object holding both "defVal" and "preDef".
            String key = cfg.keys().next();
            ConfigItem item = new ConfigItem(key);
            JsonObject cfgItem = cfg.getJsonObject(key);
            item.setDefaultValue(cfgItem.getString("defVal"));
            item.setPreDefined(cfgItem.getBoolean("preDef"));
            return item;
        }
    }
}
