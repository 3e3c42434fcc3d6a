/*
 * Request body that RestUploader turns into JSON; each public field name becomes a JSON key, so
 * renaming a field changes what the server receives.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;

public class UploadBatch implements Serializable {
    public AuthData authData;
    public long loggerSerialNo;
    public String genericData;
    public String logisticalData;
    public String recordingData;
    public short[] temps;
    public short[] humids;
    public short[] probeTemps;
    public long firstDownloadedMeasurementDate;
    public ReadInfo readInfo;

    /**
     * Parameter order differs from field order: recordingData comes before logisticalData here, so
     * callers passing the two strings must keep that order.
     */
    public UploadBatch(long loggerSerialNo, AuthData authData, String genericData, String recordingData,
                       String logisticalData, short[] temps, short[] humids, short[] probeTemps,
                       long firstDownloadedMeasurementDate, ReadInfo readInfo) {
        this.authData = authData;
        this.genericData = genericData;
        this.loggerSerialNo = loggerSerialNo;
        this.logisticalData = logisticalData;
        this.recordingData = recordingData;
        this.temps = temps;
        this.humids = humids;
        this.probeTemps = probeTemps;
        this.firstDownloadedMeasurementDate = firstDownloadedMeasurementDate;
        this.readInfo = readInfo;
    }
}
