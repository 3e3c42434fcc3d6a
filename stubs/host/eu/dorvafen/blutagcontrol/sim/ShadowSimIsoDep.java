// Stand-in for the NFC radio link to the BluTag NFC logger device: a Robolectric shadow of IsoDep
// that hands each APDU to the SimLogger registered for the tag (see SimTags). connect and close
// reach BasicTagTechnology, whose Robolectric shadow this one must extend.
package eu.dorvafen.blutagcontrol.sim;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(IsoDep.class)
public class ShadowSimIsoDep extends ShadowBasicTagTechnology {
    @RealObject
    private IsoDep realIsoDep;
    private int timeout;

    @Implementation
    protected byte[] transceive(byte[] data) throws TagLostException {
        SimLogger logger = SimTags.logger(realIsoDep.getTag());
        // the tag leaves the field after lostAfter answers
        if (logger.lostAfter == 0) throw new TagLostException();
        if (logger.lostAfter > 0) logger.lostAfter--;
        return logger.transceive(data);
    }

    @Implementation
    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }
}
