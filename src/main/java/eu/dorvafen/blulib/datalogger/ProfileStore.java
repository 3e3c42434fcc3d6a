/*
 * Keeps the app's configuration profiles (ConfigNode trees) in a lazily created singleton and
 * stores them as one JSON document in the app's files directory. getInstance first tries load,
 * which reads the whole file as UTF-8, parses it and rebuilds the profiles through fromJson. If
 * that throws BlulibException, getInstance builds three built-in profiles instead and does not
 * write them to disk. save serialises through toJson and overwrites the same file, so changes made
 * through getProfiles persist only after save is called.
 */
package eu.dorvafen.blulib.datalogger;

import android.content.Context;

import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonException;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.datalogger.ConfigNode.ConfigItem;
import eu.dorvafen.blulib.datalogger.SettingsRegistry.MeasurementParam;
import eu.dorvafen.blulib.datalogger.SettingsRegistry.ProductField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ProfileStore {

    /**
     * Returns the live list rather than a copy, so adding or removing profiles here changes the
     * singleton directly.
     */
    public ArrayList<ConfigNode> getProfiles() {
        return profiles;
    }

    protected ArrayList<ConfigNode> profiles = new ArrayList<>();


    /**
     * Assigned once by the first getInstance call and reused afterwards, whatever context later
     * calls pass.
     */
    private static ProfileStore instance;

    private ProfileStore() {}

    public static ProfileStore getInstance(Context ctx) {
        if (instance == null) {
            try {
                // An I/O error (including a missing file) or malformed JSON reaches this catch as
                // BlulibException and falls through to the built-in profiles below.
                instance = load(ctx.getApplicationContext());
            } catch (BlulibException ex) {
                ctx.getResources();
                instance = new ProfileStore();
                ConfigNode profile;

                // The "Default" profile lists product fields only and sets no default values on
                // them.
                profile = new ConfigNode("Default");
                ArrayList<ConfigNode.ConfigItem> nodes=profile.getChildren();
                nodes.add(new ConfigItem(ProductField.__productDescription.name()));
                nodes.add(new ConfigItem(ProductField.__producerName.name()));
                nodes.add(new ConfigItem(ProductField.__senderName.name()));
                nodes.add(new ConfigItem(ProductField.__senderEmail.name()));
                nodes.add(new ConfigItem(ProductField.__recipientName.name()));
                nodes.add(new ConfigItem(ProductField.__shippingBill.name()));
                nodes.add(new ConfigItem(ProductField.__tempHistBins.name()));


                instance.profiles.add(profile);

                // "Basic" keeps just the product description and the shipping bill.
                profile = new ConfigNode("Basic");
                nodes=profile.getChildren();
                nodes.add(new ConfigItem(ProductField.__productDescription.name()));
                nodes.add(new ConfigItem(ProductField.__shippingBill.name()));

                instance.profiles.add(profile);

                // "Shipping" adds measurement parameters, and most of them get a preset default
                // string.
                profile = new ConfigNode("Shipping");

                nodes=profile.getChildren();


                //1) Initial *measurement* period
                ConfigItem item = new ConfigItem(MeasurementParam.__measurementCycle.name());
                item.setDefaultValue("600");
                nodes.add(item);

                //2) Min temperature
                item = new ConfigItem(MeasurementParam.__minTemp.name());
                item.setDefaultValue("2");
                nodes.add(item);

                //3) Max temperature
                item = new ConfigItem(MeasurementParam.__maxTemp.name());
                item.setDefaultValue("8");
                nodes.add(item);

                //4) Decision Intervals:
                item = new ConfigItem(MeasurementParam.__decisionParam1.name());
                item.setDefaultValue("480");
                nodes.add(item);
                item = new ConfigItem(MeasurementParam.__decisionParam2.name());
                item.setDefaultValue("480");
                nodes.add(item);
                item = new ConfigItem(MeasurementParam.__decisionParam3.name());
                item.setDefaultValue("480");
                nodes.add(item);

                //5) Change Sensitivity Level:
                ConfigItem activationEnergy = new ConfigItem(MeasurementParam.__activationEnergy.name());
                nodes.add(activationEnergy);
                //Sensitivity Trigger
                item = new ConfigItem(MeasurementParam.__deltaTrigger.name());
                item.setDefaultValue("0");
                nodes.add(item);

                // These three items get an empty string as their default rather than being left
                // unset.
                item = new ConfigItem(ProductField.__tempHistBins.name());
                item.setDefaultValue("");
                nodes.add(item);
                item = new ConfigItem(ProductField.__addTempLimits.name());
                item.setDefaultValue("");
                nodes.add(item);
                item = new ConfigItem(MeasurementParam.__startByButton.name());
                item.setDefaultValue("");
                nodes.add(item);

                // Profiles end up in insertion order: Default, Basic, Shipping.
                instance.profiles.add(profile);


            }
        }
        return instance;
    }

    /**
     * Each profile is converted with ConfigNode.toConfig into the "profiles" array in list order.
     * JsonException is wrapped so callers handle only BlulibException.
     */
    protected JsonObject toJson() throws BlulibException {
        JsonObject obj = new JsonObject();
        try {
            obj.put("", 1);
            JsonArray profiles = new JsonArray();
            for (ConfigNode node : getProfiles()) {
                profiles.put(node.toConfig());
            }
            obj.put("profiles", profiles);
        } catch (JsonException ex) {
            throw new BlulibException(ex);
        }
        return obj;
    }


    public void save(Context ctx) throws BlulibException {
        JsonObject obj = toJson();
        String dataString = obj.toString();
        try {
            // Must match the path in load, or saved profiles are never read back.
            File file = new File(ctx.getFilesDir(), "shared" + "/" + "LogisticalProfiles.btp");
            FileUtils.prepareFile(file);
            // Opening a FileOutputStream truncates the old file. The whole JSON text is written in
            // one call, and the stream is closed in finally even if the write fails.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(dataString.getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new BlulibException(ex);
        }
    }

    protected static ProfileStore load(Context ctx) throws BlulibException {
        try {
            StringBuffer sb = new StringBuffer();
            File in = new File(ctx.getFilesDir(), "shared" + "/" + "LogisticalProfiles.btp");
            FileInputStream inputStream = new FileInputStream(in);
            try {
                Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
                try {
                    BufferedReader br = new BufferedReader(reader);
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine drops line terminators, so lines are joined with no
                            // separator. JSON needs none between tokens, and raw newlines are not
                            // allowed inside string values.
                            sb.append(line);
                        }
                    } finally {
                        // Closing the BufferedReader also closes the reader and stream under it.
                        // The outer finally blocks repeat the close so each resource is still
                        // released if an inner constructor throws.
                        br.close();
                    }
                } finally {
                    reader.close();
                }
            } finally {
                inputStream.close();
            }

            JsonObject obj = new JsonObject(sb.toString());

            return fromJson(obj);
        } catch (IOException | JsonException ex) {
            throw new BlulibException(ex);
        }
    }

    /**
     * Builds a new store (not the singleton) with one ConfigNode per element of the "profiles"
     * array, in array order. An empty array gives an empty store.
     */
    public static ProfileStore fromJson(JsonObject obj) {
        ProfileStore result = new ProfileStore();
        JsonArray pl = obj.getJsonArray("profiles");
        for (int i = 0; i < pl.length(); i++) {
            ConfigNode node = ConfigNode.fromConfig(pl.getJsonObject(i));
            result.getProfiles().add(node);
        }
        return result;
    }

}
