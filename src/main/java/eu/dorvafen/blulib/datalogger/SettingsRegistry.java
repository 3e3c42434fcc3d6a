/*
 * Maps integer field ids to the enum constants that name product and measurement settings, all
 * held in one shared instance that is created lazily. The constructor fills a map that keeps
 * insertion order. getKey and indexOf translate between a position in that order and a key, so
 * positions follow the order of the put calls, not the id values. parseKey resolves a constant
 * name without the registry, trying product fields before measurement parameters.
 */
package eu.dorvafen.blulib.datalogger;

import eu.dorvafen.blulib.fields.FieldNames;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Singleton that maps field ids to measurement and product setting keys
 */
public class SettingsRegistry {

    /**
     * Enum constants satisfy name() through Enum.name(), so a key's name is the exact constant
     * text that parseKey accepts.
     */
    public interface ParamKey {
        public String name();
    }

    public enum ProductField implements ParamKey {
        __productDescription,
        __producerName,
        __senderName, __recipientName, __shippingBill,

        __location,

        __description, __carrier, __senderEmail,

        __refrigerationType, __tempHistBins, __addTempLimits;
    }


    public enum MeasurementParam implements ParamKey {
        __measurementCycle,

        __minTemp,
        __maxTemp,

        __decisionParam1,
        __decisionParam2,
        __decisionParam3,

        __startByButton,
        __startRecordingDelay,

        __readTempPin,
        __finishRecordingPin,
        __activationEnergy,
        __deltaTrigger;
    }


    /**
     * A name found in neither enum ends in the IllegalArgumentException from
     * MeasurementParam.valueOf. A null symbol throws NullPointerException from the first valueOf,
     * which is not caught.
     */
    public static ParamKey parseKey(String symbol) {
        try {
            return ProductField.valueOf(symbol);
        } catch (IllegalArgumentException ignore) {
        }
        return MeasurementParam.valueOf(symbol);
    }


    /**
     * Walks entries in insertion order and stops after index+1 of them, so index 2 returns the
     * third key put and an index at or past the size returns the last key.
     */
    public ParamKey getKey(int index) {
        Iterator<Map.Entry<Integer, ParamKey>> it = keysByIndex.entrySet().iterator();
        Map.Entry<Integer, ParamKey>           e  = null;
        int                                    i  = 0;
        while (it.hasNext() && i <= index) {
            e = it.next();
            i++;
        }
        return e.getValue();
    }


    /**
     * Counts position in insertion order, not by id; a key that is not in the map also gives 0,
     * the same as the first entry.
     */
    public int indexOf(ParamKey key) {
        int i = 0;
        for (Map.Entry<Integer, ParamKey> entry : keysByIndex.entrySet()) {
            if (entry.getValue().equals(key)) return i;
            i++;
        }
        return 0;
    }

    private static SettingsRegistry instance;

    public static SettingsRegistry getInstance() {
        if (instance == null) {
            instance = new SettingsRegistry();
        }
        return instance;
     }

    /**
     * The put order here fixes the positions used by getKey and indexOf. If two ids were equal,
     * the later put would replace the key but keep the first position.
     */
    private SettingsRegistry () {
        keysByIndex.put (FieldNames.__productDescription, ProductField.__productDescription);
        keysByIndex.put (FieldNames.__producerName, ProductField.__producerName);
        keysByIndex.put (FieldNames.__senderName, ProductField.__senderName);
        keysByIndex.put (FieldNames.__recipientName, ProductField.__recipientName);
        keysByIndex.put (FieldNames.__shippingBill, ProductField.__shippingBill);
        keysByIndex.put (FieldNames.__location, ProductField.__location);
        keysByIndex.put (FieldNames.__description, ProductField.__description);
        keysByIndex.put (FieldNames.__carrier, ProductField.__carrier);
        keysByIndex.put (FieldNames.__senderEmail, ProductField.__senderEmail);
        keysByIndex.put (FieldNames.__refrigerationType, ProductField.__refrigerationType);
        keysByIndex.put (FieldNames.__tempHistBins, ProductField.__tempHistBins);

        keysByIndex.put (FieldNames.__measurementCycle, MeasurementParam.__measurementCycle);
        keysByIndex.put (FieldNames.__minTemp, MeasurementParam.__minTemp);
        keysByIndex.put (FieldNames.__maxTemp, MeasurementParam.__maxTemp);
        keysByIndex.put (FieldNames.__decisionParam1, MeasurementParam.__decisionParam1);
        keysByIndex.put (FieldNames.__decisionParam2, MeasurementParam.__decisionParam2);
        keysByIndex.put (FieldNames.__decisionParam3, MeasurementParam.__decisionParam3);
        keysByIndex.put (FieldNames.__startByButton, MeasurementParam.__startByButton);
        keysByIndex.put (FieldNames.__startRecordingDelay, MeasurementParam.__startRecordingDelay);
    }


    /**
     * Returns the map itself, so changes made through it also change what getKey and indexOf see.
     */
    public LinkedHashMap<Integer, ParamKey> getKeysByIndex () {
        return keysByIndex;
    }


    /**
     * Field initialisers run before the constructor body, so the map exists by the time the
     * constructor fills it.
     */
    protected LinkedHashMap<Integer, ParamKey> keysByIndex = new LinkedHashMap<Integer, ParamKey> ();

}
