// Stand-in for the phone's NFC controller meeting the BluTag NFC logger device: builds the Tag a
// SimLogger presents (IsoDep, id from its E101 id) and the intent a tap delivers.
package eu.dorvafen.blutagcontrol.sim;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimTags {
    private static final Map<String, SimLogger> loggers = new HashMap<>();

    /** The Tag of this logger; ShadowSimIsoDep sends its APDUs to the logger. */
    public static Tag tag(SimLogger logger) {
        byte[] id = new byte[7];
        for (int i = 0; i < 7; i++) id[6 - i] = (byte) (logger.tagId >> 8 * i);
        loggers.put(Arrays.toString(id), logger);
        return Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    /** A fresh tap: ACTION_TAG_DISCOVERED with EXTRA_TAG and EXTRA_ID. */
    public static Intent intent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    static SimLogger logger(Tag tag) {
        return loggers.get(Arrays.toString(tag.getId()));
    }
}
