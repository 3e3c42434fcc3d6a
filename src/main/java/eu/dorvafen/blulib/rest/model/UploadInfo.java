/*
 * Pairs an UploadBatch with the scan id, recording number and date bounds kept alongside it.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;
import java.util.Date;

public class UploadInfo implements Serializable {

    public Date lastDownloadedMeasurementDate;
    public Date recordingStartDate;
    public long scanId;
    public int recordingNo;
    public UploadBatch uploadBatch;

    /**
     * Arguments come in a different order from the fields: the recording number sits between the
     * two dates, and the batch comes before scanId.
     */
    public UploadInfo(Date lastDownloadedMeasurementDate, int recordingNo, Date recordingStartDate, UploadBatch uploadBatch, long scanId) {
        this.lastDownloadedMeasurementDate = lastDownloadedMeasurementDate;
        this.recordingNo = recordingNo;
        this.recordingStartDate = recordingStartDate;
        this.uploadBatch = uploadBatch;
        this.scanId = scanId;
    }
}
