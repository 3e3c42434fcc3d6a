/*
 * Reply fields that RestUploader decodes from a successful upload response.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;

public class RestStatus implements Serializable {

    public boolean anonymousUpload;
    public int errCode;
}
