/*
 * Runs file exchanges with an NFC Type 4 application over an NfcTagConnection. Tags passed to
 * offerTag are queued, getTagWrapper takes one as the current connection, and connectTag opens it
 * and selects the application. The select, read and write methods then exchange APDUs whose status
 * words checkStatusWord verifies. Reads and writes are split into chunks and retried with smaller
 * chunks on failure. The class also keeps state shared across calls (active and detected flags,
 * saved bytes, progress counters, an optional progress dialog), which resetState partly clears
 * between runs.
 */
package eu.dorvafen.blulib.nfc;

import android.app.ProgressDialog;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.util.Log;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.CommException;
import eu.dorvafen.blulib.exception.ReadException;
import eu.dorvafen.blulib.exception.TagTimeoutException;
import eu.dorvafen.blulib.datalogger.TagReader;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NfcTagSession <T extends NfcTagConnection> {
    private static final String logTag = NfcTagSession.class.getCanonicalName();

    // NDEF Android application records (type "android.com:pkg") of known apps,
    // each with a two-byte length prefix and zero padding
    public static byte[] appAid1 =      { 0x00, 0x29, (byte)0xd4, 0x0f, 0x17, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x65, 0x75, 0x2e, (byte)0x62, (byte)0x6c, (byte)0x75, (byte)0x6c,(byte)0x6f,(byte)0x67, 0x2e, (byte)0x62,(byte)0x6c, (byte)0x75, (byte)0x74, 0x61, 0x67, (byte)0x63, (byte)0x6f, (byte)0x6e, (byte)0x74, (byte)0x72, (byte)0x6f, (byte)0x6c
    };

    public static byte[] appAid2 =      { 0x00, 0x28, (byte)0xd4, 0x0f, 0x16, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x74, 0x68, 0x65, (byte)0x72, (byte)0x6d, (byte)0x6f, 0x2e, (byte)0x73,(byte)0x63,(byte)0x61, 0x6e, 0x2e, 0x74,(byte)0x68, 0x65, 0x72, (byte)0x6d, (byte)0x6f, (byte)0x73,(byte)0x63,(byte)0x61, 0x6e, 0x00
    };

    public static byte[] appAid3 =      { 0x00, 0x23, (byte)0xd4, 0x0f, 0x11, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, (byte)0x61,(byte)0x78, (byte)0x79, 0x6c, (byte)0x6f, 0x67,0x2e, 0x74, 0x73, (byte)0x6d,(byte)0x61,(byte)0x72,(byte)0x74, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid4 =      { 0x00, 0x22, (byte)0xd4, 0x0f, 0x10, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x70, 0x74, 0x2e, (byte)0x76, (byte)0x69, (byte)0x67, 0x69,(byte)0x65, 0x2e,(byte)0x76,(byte)0x69,(byte)0x67,(byte)0x69,(byte)0x65,(byte)0x67,(byte)0x6f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid5 =      { 0x00, 0x25, (byte)0xd4, 0x0f, 0x13, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x66, 0x72, 0x2e, 0x68, (byte)0x75, 0x62,(byte)0x6f,(byte)0x6e,(byte)0x65, 0x2e, (byte)0x74,(byte)0x72, (byte)0x61, 0x63, 0x65, 0x63, 0x6f, 0x6c, 0x64, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid6 =      { 0x00, 0x28, (byte)0xd4, 0x0f, 0x16, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x69, 0x74, 0x2e, 0x6a, 0x75, 0x73,(byte)0x74,(byte)0x69, 0x74,(byte)0x61,(byte)0x6c,(byte)0x79,(byte)0x2e,(byte)0x6a,(byte)0x75,(byte)0x73,(byte)0x74,(byte)0x74,(byte)0x72,(byte)0x61,(byte)0x63,(byte)0x6b, 0x00
    };

    public static byte[] appAid7 =      { 0x00, 0x22, (byte)0xd4, 0x0f, 0x10, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x62, 0x72, 0x2e, 0x63, (byte)0x6f, 0x6d,(byte)0x2e,(byte)0x70, 0x61,(byte)0x63,(byte)0x6b,(byte)0x69,(byte)0x64,(byte)0x74,(byte)0x61,(byte)0x67,(byte)0x74,(byte)0x74,(byte)0x72,(byte)0x61,(byte)0x63,(byte)0x6b, 0x00
    };

    public static byte[] appAid8 =      { 0x00, 0x27, (byte)0xd4, 0x0f, 0x15, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, (byte)0x74, (byte)0x68, 0x65,(byte)0x72,(byte)0x6d,(byte)0x6f,(byte)0x6c,(byte)0x61,(byte)0x62, 0x6f, 0x2e, 0x74, 0x61, 0x67, 0x63, 0x74, 0x6c, 0x00, 0x00
    };

    public static byte[] appAid9 =      { 0x00, 0x25, (byte)0xd4, 0x0f, 0x13, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x70, 0x6c, 0x2e,(byte)0x75, 0x6c, 0x6d, 0x6f,(byte)0x6e,(byte)0x69,(byte)0x74, 0x6f,(byte)0x72, 0x2e, 0x74, 0x61, 0x67, 0x63, 0x74, 0x6c, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid10 =      { 0x00, 0x27, (byte)0xd4, 0x0f, 0x15, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, (byte)0x6c, 0x6f, 0x79,(byte)0x61,(byte)0x6c, 0x77,(byte)0x69,(byte)0x6e,(byte)0x65,(byte)0x73,(byte)0x2e,(byte)0x74,(byte)0x61,(byte)0x67,(byte)0x63,(byte)0x74,(byte)0x6c, 0x00, 0x00
    };

    public static byte[] appAid11 =      { 0x00, 0x20, (byte)0xd4, 0x0f, 0x0e, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, (byte)0x64, 0x68, 0x6c,(byte)0x2e,(byte)0x6e,(byte)0x66,(byte)0x63,(byte)0x74,(byte)0x61,(byte)0x67, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid12 =      { 0x00, 0x25, (byte)0xd4, 0x0f, 0x13, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, 0x74,(byte)0x65,(byte)0x6d,(byte)0x70,(byte)0x64,(byte)0x6c,(byte)0x74,(byte)0x68,(byte)0x2e,(byte)0x74,(byte)0x61,(byte)0x67,(byte)0x63,(byte)0x74,(byte)0x6c, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid13 =      { 0x00, 0x25, (byte)0xd4, 0x0f, 0x13, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, 0x62,0x69,0x6f, 0x74, 0x72, 0x61,0x71,0x2e,0x74,0x61,0x67,0x63,0x74,0x72,0x6c, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid14 =      { 0x00, 0x26, (byte)0xd4, 0x0f, 0x14, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, 0x6b,0x61,0x79,0x65,0x74,0x72,0x61,0x63,0x6b,0x2e,0x74,0x61,0x67,0x63,0x74,0x6c, 0x00, 0x00, 0x00
    };

    public static byte[] appAid15 =      { 0x00, 0x20, (byte)0xd4, 0x0f, 0x0e, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, (byte)0x64, 0x68, 0x6c,(byte)0x2e,0x74,(byte)0x61,(byte)0x67,(byte)0x63,(byte)0x74,(byte)0x6c, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid16 =      { 0x00, 0x21, (byte)0xd4, 0x0f, 0x0f, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, 0x63, 0x32, 0x61, 0x69, 0x2e,(byte)0x74,(byte)0x61,(byte)0x67,(byte)0x63,(byte)0x74,(byte)0x6c, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public static byte[] appAid17 =      { 0x00, 0x28, (byte)0xd4, 0x0f, 0x16, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x6c, 0x69, 0x76, 0x65, 0x2e, 0x74, 0x72, 0x75, 0x63, 0x6f, 0x6e,(byte)0x73,(byte)0x6f,(byte)0x6c,(byte)0x65,(byte)0x2e,(byte)0x74,(byte)0x61,(byte)0x67,(byte)0x63,(byte)0x74,(byte)0x6c, 0x00
    };

    public static byte[] appAid18 =      { 0x00, 0x26, (byte)0xd4, 0x0f, 0x14, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x63, 0x6f, 0x6d, 0x2e, 0x65, 0x6d, 0x62,(byte)0x61,(byte)0x6c,(byte)0x6c,(byte)0x69,(byte)0x73,(byte)0x6f,(byte)0x2e,(byte)0x74,(byte)0x61,(byte)0x67,(byte)0x63,(byte)0x74,(byte)0x6c, 0x00, 0x00, 0x00
    };

    public static byte[] appAid19 =      { 0x00, 0x25, (byte)0xd4, 0x0f, 0x13, (byte)0x61, (byte)0x6e, (byte)0x64, (byte)0x72, (byte)0x6f, (byte)0x69, (byte)0x64, 0x2e, (byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x3a,(byte)0x70,(byte)0x6b,(byte)0x67,(byte)0x6e, 0x6c, 0x2e, 0x74, 0x72, 0x61, 0x63, 0x6b, 0x63,(byte)0x6f,(byte)0x6c,(byte)0x2e,(byte)0x73,(byte)0x63,(byte)0x61,(byte)0x6e,(byte)0x6e,(byte)0x65,(byte)0x72, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Filled when the class loads by an instance initializer of an anonymous ArrayList subclass;
     * isKnownAid and isKnownAidMessage scan it in this order and stop at the first match, so the
     * order only affects how soon a match is found.
     */
    public static ArrayList<byte[]> knownAids = new ArrayList<byte[]>(15)
    {
        {
            add(appAid5);
            add(appAid1);
            add(appAid2);
            add(appAid3);
            add(appAid4);
            add(appAid6);
            add(appAid7);
            add(appAid8);
            add(appAid9);
            add(appAid10);
            add(appAid12);
            add(NfcTagSession.appAid13);
            add(NfcTagSession.appAid14);
            add(NfcTagSession.appAid15);
            add(NfcTagSession.appAid16);
            add(NfcTagSession.appAid17);
            add(NfcTagSession.appAid19);
        }
    };

    /**
     * Compares whole arrays, so a candidate must equal a listed record byte for byte, including
     * its length prefix and zero padding; a null candidate matches nothing.
     */
    public static boolean isKnownAid(byte[] checkAid)
    {
        for (byte[] aid : knownAids)
        {
            if (Arrays.equals(checkAid, aid)) return (true);
        }
        return (false);
    }

    /**
     * Accepts a message whose first two bytes are 0x80 0x00 or 0x30 0x00; the third byte of each
     * prefix array is never compared because the range ends at index 2. The message's bytes from
     * index 3 up to but excluding its last byte are then compared with a listed record at the same
     * indices. Example: a 44-byte message is compared over indices 3 to 42. The message needs at
     * least two bytes, and a record must be at least message.length - 1 long for the comparison to
     * stay in range.
     */
    public static boolean isKnownAidMessage(byte[] message)
    {
        byte[] altAid1 = { (byte)0x80, 0x00, 0x0};
        byte[] altAid2 = { (byte)0x30, 0x00, 0x0};

        if (regionEquals(altAid1, message, 0, 2) || regionEquals(altAid2, message, 0, 2))
        {
            for (byte[] aid : knownAids)
            {
                if (regionEquals(message, aid, 3, message.length - 1))
                {
                    return (true);
                }
            }
        }

        return (false);
    }

    /**
     * Compares the two arrays at the same indices, from begin up to end - 1; an empty range (begin
     * >= end) returns true. Both arrays must be at least end long, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static boolean regionEquals(byte[] listRegion, byte[] requestMsg, int begin, int end)
    {
        for (int i = begin; i < end; i++)
        {
            if (listRegion[i] != requestMsg[i]) return false;
        }
        return (true);
    }

    /**
     * Starting read slice of 246 bytes. It has to fit the single length byte of the read command,
     * which holds at most 255. readBytes lowers it by 20 after each failure.
     */
    public static short readChunkSize = 256 - 10;
    /**
     * Starting write slice; writeAtWithLength lowers it by 10 after each failure.
     */
    public static short writeChunkSize = 200;
    /**
     * Floor for both retry loops. Reads try 246, 226, 206, 186, 166 and 146 bytes and rethrow when
     * the next size would be 126. Writes try 200 down to 130 in steps of 10 and rethrow at 120.
     */
    public static short minChunkSize = 128;

    /**
     * Lazy implementation of Singleton pattern.
     */
    private static NfcTagSession instance = null;
    /**
     * Byte buffer kept for callers across runs; resetState drops it only while no tag is detected.
     */
    private byte[] savedBytes;
    /**
     * Holds at most three connections: put in offerTag blocks while it is full, and getTagWrapper
     * takes from the head.
     */
    private LinkedBlockingQueue<T> tagQueue = new LinkedBlockingQueue<T>(3);
    /**
     * Connection used by every exchange method; set by the constructor or replaced on each
     * getTagWrapper call, including with null on timeout.
     */
    protected T tagWrapper;
    /**
     * -1 means no progress yet; updateProgressBar adds 1 to both counters, so -1 displays as 0.
     */
    private int currentProgress = -1;
    private int maxProgress = -1;
    private boolean active = true;
    private boolean tagDetected = false;
    /**
     * Optional; both progress-bar methods do nothing while it is null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Lazily creates the shared session without a connection; its tagWrapper stays null until
     * getTagWrapper fills it.
     */
    public static NfcTagSession getInstance() {
        if (instance == null) {
            instance = new NfcTagSession();
        }
        return instance;
    }

    public NfcTagSession()  {
    }

    /**
     * Binds a connection directly, bypassing the queue, so connectTag can be called without
     * getTagWrapper.
     */
    public NfcTagSession(T wrapper)  {
        tagWrapper = wrapper;
    }

    /**
     * Connects and selects the Type 4 application, making up to 10 attempts. An IOException waits
     * tries * 20 ms (20, 40, ... 180 ms) before the next attempt and becomes a ReadException on
     * the tenth. The message "NFC service died" ends it at once as a BlulibException. The 100 ms
     * timeout is set once before the first connect.
     */
    public void connectTag() throws BlulibException {
        if (tagWrapper == null) throw new BlulibException("tagHandler is null");

        int triesRemaining = 10;
        int tries = 1;
        // When IsoDep reports "NFC service died", reconnecting would be useless, so give up at once.
        tagWrapper.setTimeout(100);
        while (tries <= triesRemaining) {
            try {
                Log.i("connect", "connect to tagHandler");
                tagWrapper.connect();
                Log.i("connect", "SelectNfcT4Application");
                byte[] response = tagWrapper.transceive(tagWrapper.getSelectAppCommand());
                Log.i("connect", "testResponse");
                checkStatusWord("SelectNfcT4App", response);
                break;
            } catch (IOException e) {
                Log.i("IOException", ">" + e.getMessage() + "<");
                // Checked before the attempt limit, so this case is never retried.
                if ("NFC service died".equals(e.getMessage())) throw new BlulibException(e);
                if (tries == triesRemaining) throw new ReadException();
                int delay = tries * 20;
                Log.i("connect", "retry to reconnect to Blutag, waiting: " + Integer.toString(delay));
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                tries++;
            } catch (IllegalStateException e) {
                // A still-open connection to the same tag is closed and the loop tries again,
                // counting an attempt. If the close fails, a ReadException is thrown. Any other
                // IllegalStateException leaves the loop and the method returns without throwing.
                if (e.getMessage().equals("Close other technology first!")) {
                    // we must close before we reconnect
                    Log.w("reconnect", e.getMessage());
                    try {
                        tagWrapper.close();
                    } catch (IOException closeError) {
                        Log.w("reconnect", closeError.getMessage());
                        throw new ReadException();
                    }
                    // try again now
                    tries++;
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Closes the current connection if there is one; an IOException is only logged, so callers
     * cannot see whether the close worked.
     */
    public void disconnect() {
        try {
            if (tagWrapper != null) tagWrapper.close();
        } catch (IOException e) {
            Log.w(logTag, e);
        }
    }

    /**
     * Same behaviour as disconnect.
     */
    public void closeTag() {
        try {
            if (tagWrapper != null) tagWrapper.close();
        } catch (IOException e) {
            Log.w(logTag, e);
        }
    }

    /**
     * Builds a file image of two length bytes from ByteUtils.toBytes followed by an NDEF message
     * holding one Android application record for appId. It writes the image at offset 0 of
     * whichever file was selected last and returns its size. Example: a 30-byte message gives a
     * 32-byte image whose first two bytes encode 30.
     */
    public int writeAppRecord(String appId) throws CommException, ReadException {
        NdefRecord appRecord = NdefRecord.createApplicationRecord(appId);
        NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{appRecord});

        byte[] wireMessage = ndefMessage.toByteArray();
        byte[] fileArray = new byte[wireMessage.length + 2];
        System.arraycopy(ByteUtils.toBytes(wireMessage.length, 2), 0, fileArray, 0, 2);
        System.arraycopy(wireMessage, 0, fileArray, 2, wireMessage.length);
        Log.i(logTag, ByteUtils.toHex(fileArray, ' '));
        writeAt(0, fileArray);
        return (fileArray.length);
    }

    /**
     * Sends caller-built bytes unchanged and requires status 90 00. A lost tag or any other
     * IOException becomes a ReadException. A bad status word becomes a CommException named by the
     * command's hex.
     */
    public void sendRawCommand(byte[] hexCommand) throws CommException, ReadException {
        try {
            byte[] response = tagWrapper.transceive(hexCommand);
            checkStatusWord(ByteUtils.toHex(hexCommand, ' '), response);
        } catch (TagLostException e) {
            throw new ReadException();
        } catch (IOException e) {
            throw new ReadException();
        }
    }

    /**
     * Selects file 0001 inside the application, so connectTag must have selected the application
     * first. Later reads and writes go to this file.
     */
    public void selectNdefFile() throws CommException, ReadException {
        try {
            byte[] response = tagWrapper.transceive(tagWrapper.getSelectEf0001Command());
            checkStatusWord("SelectNDEFfile", response);
        } catch (TagLostException e) {
            throw new ReadException();
        } catch (IOException e) {
            throw new ReadException();
        }
    }

    /**
     * Selects file E103; readNdefFileSize relies on this before its read.
     */
    public void selectCcFile() throws CommException, ReadException {
        try {
            byte[] response = tagWrapper.transceive(tagWrapper.getSelectCcFileCommand());
            checkStatusWord("SelectCCfile", response);
        } catch (TagLostException e) {
            throw new ReadException();
        } catch (IOException e) {
            throw new ReadException();
        }
    }

    /**
     * Selects file E101; readTimestamp and sendInterruptCommand call this before their own
     * command.
     */
    public void selectSystemFile() throws CommException, ReadException {
        try {
            byte[] response = tagWrapper.transceive(tagWrapper.getSelectSystemFileCommand());
            checkStatusWord("SelectSystemfile", response);
        } catch (TagLostException e) {
            throw new ReadException();
        } catch (IOException e) {
            throw new ReadException();
        }
    }

    /**
     * Reads 5 bytes at offset 10 of the system file with the plain read command and returns them
     * as one unsigned number through ByteUtils.readUnsigned.
     */
    public long readTimestamp() throws  BlulibException {
        selectSystemFile();
        byte[] rawData = readFileChunk(10, 5, false);
        return (ByteUtils.readUnsigned(rawData, 0, 5));
    }

    /**
     * Reads the two-byte value at offset 11 of the capability container file.
     */
    public int readNdefFileSize() throws BlulibException {
        // Reads the first 15 bytes so offsets 11 and 12 are covered. It leaves the CC file
        // selected, so the NDEF file must be selected again before NDEF reads.
        selectCcFile();
        byte[] rawData = readFileChunk(0, 15, false);
        return ((int) ByteUtils.readUnsigned(rawData, 11, 2));
    }

    /**
     * Reads countBytes from startAddress of the selected file. After each CommException it pauses
     * 200 ms and restarts the whole range with a slice 20 bytes smaller, re-reading slices that
     * had already succeeded. Only CommException triggers a retry.
     */
    public byte[] readBytes(short startAddress, int countBytes) throws BlulibException{
        byte[] fileBytes = null;
        int chunkSize = readChunkSize;
        boolean noSuccess = true;

        // noSuccess is cleared before each attempt, so only the catch branch can cause another
        // pass.
        while (noSuccess == true) {
            try {
                noSuccess = false;
                fileBytes = readBytesChunked(startAddress, countBytes, chunkSize);
                Log.w("readBytes", "after successfull read, chunkSize:" + Integer.toString(chunkSize));
            } catch (CommException e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                chunkSize -= 20;
                if (chunkSize < minChunkSize) throw e;
                noSuccess = true;
            }
        }

        return fileBytes;
    }

    /**
     * Fills a countBytes buffer with consecutive slices of at most chunkSize, read with the
     * alternate command. Example: 500 bytes with chunk 246 reads 246 at +0, 246 at +246 and 8 at
     * +492. countBytes 0 returns an empty array without any exchange.
     */
    public byte[] readBytesChunked(short startAddress, int countBytes, int chunkSize) throws BlulibException{
        byte[] fileBytes = new byte[countBytes];
        int fileReadBytes = 0;

        while (fileReadBytes < countBytes){
            int restBytes = countBytes - fileReadBytes;
            int readBytes = restBytes >= chunkSize ? chunkSize : restBytes;

            byte[] readBuffer = readFileBytes(startAddress + fileReadBytes, readBytes);
            System.arraycopy(readBuffer, 0, fileBytes, fileReadBytes, readBytes);
            fileReadBytes += chunkSize;
        }

        return fileBytes;
    }

    public void writeAt(int startAddress, byte[] message) throws CommException, ReadException {
        writeAtWithLength(startAddress, message, message.length);
    }

    /**
     * Writes the first length bytes of message at startAddress. After any BlulibException it
     * pauses 200 ms and retries the whole range with a slice 10 bytes smaller, rewriting slices
     * that had already succeeded. The last failure is rethrown once the slice would drop below
     * minChunkSize.
     */
    public void writeAtWithLength(int startAddress, byte[] message, int length) throws CommException, ReadException {
        int chunkSize = writeChunkSize;
        boolean noSuccess = true;

        while (noSuccess == true) {
            try {
                noSuccess = false;
                writeInChunks(startAddress, message, length, chunkSize);
                Log.w("writeBytes", "after successfull write, chunkSize:" + Integer.toString(chunkSize));
            } catch (BlulibException e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                chunkSize -= 10;
                if (chunkSize < minChunkSize) throw e;
                noSuccess = true;
            }
        }
    }

    /**
     * Sends slices of at most iChunkSize through writeFileData, each to startAddress plus its
     * offset. Example: length 450 with chunk 200 writes 200 at +0, 200 at +200 and 50 at +400. A
     * length larger than message.length makes copyOfRange pad the tail with zero bytes.
     */
    public void writeInChunks(int startAddress, byte[] message, int length, int iChunkSize) throws CommException, ReadException {
        int fileCursor = 0;

        while (fileCursor < length){
            int useLength = length - fileCursor;
            useLength = useLength >= iChunkSize ? iChunkSize : useLength;

            Log.i("writeBytes", "before write, size:" + Integer.toString(useLength));
            writeFileData(startAddress + fileCursor, Arrays.copyOfRange(message, fileCursor, useLength + fileCursor));
            Log.i("writeBytes", "after write");
            fileCursor += useLength;
        }
    }

    public byte[] readFileBytes(int filePos, int countBytes) throws BlulibException {
        return(readFileChunk(filePos, countBytes, true));
    }

    /**
     * Writes offset and length into the connection's own read template, so the patched bytes
     * remain in that array after the call, then sends it. Example: filePos 0x012C and countBytes
     * 246 set bytes 2 to 4 to 0x01, 0x2C and 0xF6.
     */
    public byte[] readFileChunk(int filePos, int countBytes, boolean useAltReadCommand) throws BlulibException {
        try {
            byte[] cmd;
            if (useAltReadCommand)
                cmd = tagWrapper.getReadBinaryAltCommand();
            else
                cmd = tagWrapper.getReadBinaryCommand();

            cmd[2] =  (byte)((filePos >> 8) & 0xFF);
            cmd[3] =  (byte)(filePos & 0xFF);
            // Only the low byte of countBytes is sent, so counts above 255 wrap (256 becomes 0)
            // and then fail the length check below.
            cmd[4] = (byte)countBytes;

            byte[] response = null;
            boolean retried = true;
            int tries = 3;
            while (retried == true) {
                try {
                    response = tagWrapper.transceive(cmd);
                    retried = false;
                } catch (IOException e) {
                    // The non-short-circuit | checks both conditions. Any other message, or
                    // running out of tries, rethrows and becomes a ReadException below. Starting
                    // from 3 tries, up to four transceive calls are made.
                    if (!("Transceive failed".equals(e.getMessage())) | tries <= 0) throw e;
                    Log.e("readBytesChunk", "retry >" + e.getMessage() + "<");
                    tries--;
                }
            }
            checkStatusWord("ExtendedReadFile:" + useAltReadCommand, response);
            // The answer must be exactly the data plus the two status bytes; a shorter or longer
            // answer is a BlulibException rather than a ReadException.
            if (response.length - 2 != countBytes) {
                throw new BlulibException("NFC problem, requested: " + Integer.toString(countBytes) + " bytes, read: " + Integer.toString(response.length - 2) + " bytes");
            }
            byte[] fileData = new byte[countBytes];
            // Copies the leading data bytes and drops the trailing status word.
            System.arraycopy(response, 0, fileData, 0, countBytes);
            return fileData;
        } catch (TagLostException e) {
            throw new ReadException();
        } catch (IOException e) {
            throw new ReadException();
        }
    }

    /**
     * Builds update-binary as the connection's five-byte header, with offset and length written
     * into bytes 2 to 4, followed by the data. Data longer than 255 bytes would have only its low
     * length byte sent.
     */
    public void writeFileData(int filePos, byte[] fileData) throws CommException, ReadException {
        try {
            byte[] header = tagWrapper.getUpdateBinaryCommand();
            header[2] =  (byte)((filePos >> 8) & 0xFF);
            header[3] =  (byte)(filePos & 0xFF);
            header[4] = (byte) fileData.length;
            byte[] writeFileCmd = new byte[fileData.length + header.length];
            System.arraycopy(header, 0, writeFileCmd, 0, header.length);
            System.arraycopy(fileData, 0, writeFileCmd, header.length, fileData.length);
            byte[] response = tagWrapper.transceive(writeFileCmd);
            checkStatusWord("writeFile", response);
        } catch (TagLostException e) {
            throw new ReadException();
        } catch (IOException e) {
            throw new ReadException();
        }
    }

    protected static void checkStatusWord(String commandName, byte[] response) throws CommException {
        // Requires the last two bytes to be 0x90 0x00, the ISO 7816-4 success status. The bytes
        // are sign-extended when passed on, so 0x6A 0x82 arrives as 106 and -126. A response
        // shorter than two bytes throws ArrayIndexOutOfBoundsException.
        if ((response[response.length - 2] != (byte) 0x90) | (response[response.length - 1] != (byte) 0x00))
            throw new CommException(commandName, (short) response[response.length - 2], (short) response[response.length - 1]);
    }

    /**
     * Selects the system file, then sends the fixed static command through sendRawCommand so its
     * status word is checked.
     */
    public void sendInterruptCommand() throws CommException, ReadException {
        selectSystemFile();
        sendRawCommand(IsoDepWrapper.sendInterruptCommand);
    }

    public void setSavedBytes(byte[] savedBytes) {
        this.savedBytes = savedBytes;
    }

    public byte[] getSavedBytes() {
        return savedBytes;
    }

    /**
     * Discards queued connections and marks the session active. Progress counters and saved bytes
     * survive only while a tag is detected; setupInitialProgressBar then shows those kept counters
     * instead of a new estimate.
     */
    public void resetState() {
        clearQueue();
        setActive(true);

        if (!(isTagDetected())) {
            setCurrentProgress(-1);
            setMaxProgress(-1);
            savedBytes = null;
        }

        return;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTagDetected(boolean tagDetected) {
        this.tagDetected = tagDetected;
    }

    public boolean isTagDetected() {
        return tagDetected;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Needs a current connection; with tagWrapper null this throws NullPointerException, as do
     * setTimeout and getTagName.
     */
    public int getTimeout() {
        return (tagWrapper.getTimeout());
    }

    public void setTimeout(int timeout) {
        tagWrapper.setTimeout(timeout);
    }

    public String getTagName()
    {
        return (tagWrapper.describeTag());
    }

    /**
     * Opens a transport for the tag through TagReader.openTransport and queues it; put blocks the
     * caller while three connections are already waiting. Failures are only printed, leaving the
     * queue unchanged. The raw cast lets the returned object be queued without a check against T.
     */
    public void offerTag(Tag tag)
    {
        try {
            ((LinkedBlockingQueue) tagQueue).put(TagReader.openTransport(tag));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BlulibException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Waits up to 20 seconds for a tag to be offered.
     */
    public T getTagWrapper() throws TagTimeoutException
    {
        // The poll result is stored in tagWrapper, so a timeout leaves it null until the next tag.
        // An interrupt returns null and leaves tagWrapper unchanged.
        try {
            Log.i("getTechTagWrapper", "wait for new intent");
            // Blocks the calling thread for up to 20 seconds.
            tagWrapper = tagQueue.poll(20, TimeUnit.SECONDS);
            if (tagWrapper == null) {
                throw new TagTimeoutException();
            }
            return tagWrapper;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearQueue()
    {
        tagQueue.clear();
        return;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    /**
     * Shows the zero-based counters as one-based: currentProgress 4 with maxProgress 9 displays 5
     * of 10.
     */
    public void updateProgressBar()
    {
        if (progressDialog != null) {
            progressDialog.setMax(maxProgress + 1);
            progressDialog.setProgress(currentProgress + 1);
        }
    }

    /**
     * With a detected tag it restores the kept counters. Otherwise it estimates the number of read
     * cycles from the first measurement record's registration span, using the current time when no
     * finish date is set. It needs at least one measurement and a nonzero interval, or get(0) or
     * the division throws.
     */
    public void setupInitialProgressBar()
    {
         if (progressDialog != null) {
            if (isTagDetected()) {
                progressDialog.setMax(maxProgress + 1);
                progressDialog.setProgress(currentProgress + 1);
            }
            else {
                Log.i("progressbar", "setupInitialProgressBar");
                // Example: a 172800 s span with an interval of 300 gives 576 intervals; 576 / 192
                // = 3, plus 1, so the bar maximum is 4 cycles.
                int samplesPerCycle = 192;
                TemperatureRecord firstRecord = TdlLogger.getInstance().getMeasurements().get(0);
                Date startDate = firstRecord.getRegistrationStartDate();
                Date endDate = firstRecord.getRegistrationFinishDate();
                if (endDate == null) {
                    endDate = new Date();
                }
                long durationMillis = endDate.getTime() - startDate.getTime();
                long durationSeconds = durationMillis / 1000;
                long intervalsNumber = durationSeconds / firstRecord.getMeasurementInterval();
                long maxReadCycles = (int) (intervalsNumber / samplesPerCycle) + 1;
                progressDialog.setMax((int) maxReadCycles);
                progressDialog.setProgress(0);
            }
        }
        return;
    }

}
