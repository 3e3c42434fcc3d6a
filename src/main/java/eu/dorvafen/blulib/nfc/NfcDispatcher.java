/*
 * Routes NFC tag discoveries to the given activity while it is in the foreground, and stops that
 * routing. Each enable call needs a matching disable, since Android requires foreground dispatch
 * to be turned off before the activity pauses.
 */
package eu.dorvafen.blulib.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

public class NfcDispatcher {

    public static boolean enableNfcForeground(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

        // Returns false without registering when the device has no NFC or NFC is off.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            return false;
        }

        // SINGLE_TOP delivers the tag intent to the running activity as a new intent instead of
        // starting another copy.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter[] intentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };

        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, null);

        return true;
    }

    public static void disableNfcForeground(Activity activity) {

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(activity);
    }


}
