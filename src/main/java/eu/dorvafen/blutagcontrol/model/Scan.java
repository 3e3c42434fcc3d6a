/*
 * Holds one scan record: text identifiers, timestamps, temperature figures, upload and report
 * flags, and a to-one link to the Meas holding its readings. ScanCursor.put reads every field
 * through the getters and stores null strings and dates as absent properties. After storing, put
 * sets the id and __boxStore.
 */
package eu.dorvafen.blutagcontrol.model;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.relation.ToOne;

import java.util.Date;

@Entity
public class Scan {

    private long id;

    /**
     * Indexed in the schema, as are scanned and downloadReportId.
     */
    private String loggerSerialNo;
    private Date scanned;
    private String shipNo;
    private String packageNo;
    private int lastTemperature;
    private int minTemp;
    private int measCycle;
    private int maxTemp;

    /**
     * A null date is stored as absent; a non-null date is written as epoch milliseconds.
     */
    private Date started;
    private Date lastMeasurementDate;
    /**
     * Stored as 1 or 0, as are uploadForReport and reportAlreadyDownloaded.
     */
    private boolean uploaded;

    private boolean uploadForReport;

    private long downloadReportId;

    private boolean reportAlreadyDownloaded = false;

    /**
     * Has no setter; the target is changed through the object returned by getMeas, and ScanCursor
     * reads its target id when the scan is stored.
     */
    private ToOne<Meas> meas;

    /** Set by the cursor when the entity is put. */
    transient BoxStore __boxStore;

    public Scan() {
        // Every Scan must come through this constructor before being stored, because
        // ScanCursor.put calls getMeas().getTargetId() without a null check.
        meas = new ToOne<>(this, ScanInfo.measRelation);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLoggerSerialNo() {
        return loggerSerialNo;
    }

    public void setLoggerSerialNo(String loggerSerialNo) {
        this.loggerSerialNo = loggerSerialNo;
    }

    public Date getScanned() {
        return scanned;
    }

    public void setScanned(Date scanned) {
        this.scanned = scanned;
    }

    public String getShipNo() {
        return shipNo;
    }

    public void setShipNo(String shipNo) {
        this.shipNo = shipNo;
    }

    public String getPackageNo() {
        return packageNo;
    }

    public void setPackageNo(String packageNo) {
        this.packageNo = packageNo;
    }

    public int getLastTemperature() {
        return lastTemperature;
    }

    public void setLastTemperature(int lastTemperature) {
        this.lastTemperature = lastTemperature;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * Returns the relation object held in the field, which the constructor bound to this entity.
     */
    public ToOne<Meas> getMeas() {
        return meas;
    }

    public int getMeasCycle() {
        return measCycle;
    }

    public void setMeasCycle(int measCycle) {
        this.measCycle = measCycle;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public Date getLastMeasurementDate() {
        return lastMeasurementDate;
    }

    public void setLastMeasurementDate(Date lastMeasurementDate) {
        this.lastMeasurementDate = lastMeasurementDate;
    }

    public boolean isUploadForReport() {
        return uploadForReport;
    }

    public void setUploadForReport(boolean uploadForReport) {
        this.uploadForReport = uploadForReport;
    }

    public long getDownloadReportId() {
        return downloadReportId;
    }

    public void setDownloadReportId(long downloadReportId) {
        this.downloadReportId = downloadReportId;
    }

    public boolean isReportAlreadyDownloaded() {
        return reportAlreadyDownloaded;
    }

    public void setReportAlreadyDownloaded(boolean reportAlreadyDownloaded) {
        this.reportAlreadyDownloaded = reportAlreadyDownloaded;
    }

}
