/*
 * Carries upload credentials and an optional preferred zone name inside an UploadBatch; Gson
 * serializes its package-private fields under their own names.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;

public class AuthData implements Serializable {

    public static final String ANON = "anon";

    String uname;
    String upass;
    String prefZoneName;

    public AuthData(String uname, String upass) {
        this.uname = uname;
        this.upass = upass;
    }

    public AuthData(String uname, String upass, String prefZoneName) {
        this.uname = uname;
        this.upass = upass;
        this.prefZoneName = prefZoneName;
    }

    public AuthData() {
    }

    public boolean isAnon() {
        // Anonymous only when both name and password are exactly anon; a null name or password
        // gives false.
        return ANON.equals(uname) && ANON.equals(upass);
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUpass() {
        return upass;
    }

    public void setUpass(String upass) {
        this.upass = upass;
    }

    public String getPrefZoneName() {
        return prefZoneName;
    }

    public void setPrefZoneName(String prefZoneName) {
        this.prefZoneName = prefZoneName;
    }
}
