package eu.dorvafen.blutagcontrol;

import eu.dorvafen.blulib.rest.model.UploadInfo;

/**
 * Immutable upload result: fields are set only by the four-argument constructor and have no
 * setters.
 */
public class UploadState {
    private boolean uploaded;
    private UploadInfo uploadInfo;
    private String reference;

    public UploadState(boolean uploaded, UploadInfo uploadInfo, String reference, long errorsCount) {
        this();
        this.uploaded = uploaded;
        this.uploadInfo = uploadInfo;
        this.reference = reference;
    }

    public UploadState() {
        super();
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public String getReference() {
        return reference;
    }
}
