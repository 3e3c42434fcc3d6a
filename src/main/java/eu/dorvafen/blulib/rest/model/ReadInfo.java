/*
 * Boxed fields may be null; Gson then omits them from JSON.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;

public class ReadInfo implements Serializable {
    public Double lon;
    public Double lat;
    public Long utc;
}
