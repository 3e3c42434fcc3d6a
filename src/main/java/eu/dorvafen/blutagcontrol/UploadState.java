/*
 * Holds the settings for one upload: whether it is anonymous, its UploadInfo and the temperature
 * unit. The full constructor sets the values once and getters read them. The no-argument
 * constructor leaves false and nulls.
 */
package eu.dorvafen.blutagcontrol;

import eu.dorvafen.blulib.rest.model.UploadInfo;

public class UploadState {
    private boolean anonymousUpload;
    private UploadInfo uploadInfo;
    private String tempUnit;

    public UploadState(boolean anonymousUpload, UploadInfo uploadInfo, String tempUnit, long scanId) {
        this();
        this.anonymousUpload = anonymousUpload;
        this.uploadInfo = uploadInfo;
        this.tempUnit = tempUnit;
    }

    public UploadState() {
        super();
    }

    public boolean getAnonymousUpload() {
        return anonymousUpload;
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public String getTempUnit() {
        return tempUnit;
    }
}
