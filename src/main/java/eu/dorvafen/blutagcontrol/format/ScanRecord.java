/*
 * Holds the values of one scan and exports them as a JsonObject keyed by the Field constant names.
 * The setters fill the fields one by one, and toDataMap writes five of them. The ExtLogInfo
 * constant has no matching field and is not written.
 */
package eu.dorvafen.blutagcontrol.format;

import eu.dorvafen.blulib.json.JsonObject;

/** representation of a scan
 */

public class ScanRecord
{
    public static enum Field
    {
        prod, // Product reference
        trackNo, // Tracking no.
        lat, // latitude
        lon, // longitude
        utc, // UTC time
        ExtLogInfo // extended logging info
    }

    private String prod;
    private String trackNo;
    private Double lat;
    private Double lon;
    /**
     * These use wrapper types, so an unset value stays null instead of zero.
     */
    private Long utc;

    public JsonObject toDataMap()
    {
        JsonObject mapValue = new JsonObject();
        mapValue.put(Field.prod.name(), (Object) prod);
        mapValue.put(Field.trackNo.name(), (Object) trackNo);
        mapValue.put(Field.lat.name(), lat);
        mapValue.put(Field.lon.name(), lon);
        mapValue.put(Field.utc.name(), utc);
        return mapValue;
    }

    public void setProd(String prod)
    {
        this.prod = prod;
    }

    public void setTrackNo(String trackNo)
    {
        this.trackNo = trackNo;
    }

    public void setLat(Double lat)
    {
        this.lat = lat;
    }

    public void setLon(Double lon)
    {
        this.lon = lon;
    }

    public void setUtc(Long utc)
    {
        this.utc = utc;
    }

}
