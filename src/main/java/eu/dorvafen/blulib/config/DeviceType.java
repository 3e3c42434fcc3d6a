/*
 * Lists the device kinds; fromName throws IllegalArgumentException for unknown or
 * differently-cased names, and NullPointerException for null.
 */
package eu.dorvafen.blulib.config;

public enum DeviceType {
    blutag,
    tracecold,
    justtrack,
    packid,
    thermolabo,
    ulmonitor,
    loyaltag,
    dhltag,
    healthtag,
    biotraq,
    kayetrack,
    c2ai,
    trutag,
    blutag_ei;

    public static DeviceType fromName(String name) {
        return DeviceType.valueOf(name);
    }

}
