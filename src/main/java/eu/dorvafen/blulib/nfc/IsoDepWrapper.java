/*
 * Adapts an Android IsoDep tag technology to the NfcTagConnection interface. fromTag obtains the
 * IsoDep for a discovered tag. connect, transceive, close and the timeout accessors pass straight
 * through to that handle, and the getters hand out the APDU templates a session sends. The SELECT
 * templates are static and shared by every instance. The read and update templates are
 * per-instance buffers whose offset and length bytes a caller fills in before each send.
 */
package eu.dorvafen.blulib.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import eu.dorvafen.blulib.exception.BlulibException;

import java.io.IOException;

public class IsoDepWrapper implements NfcTagConnection  {
    protected IsoDep isoDep;

    protected static byte[] selectAppCommand =
            {   0x00, (byte)0xA4, 0x04, 0x00, // ISO/IEC 7816-4 SELECT by DF name
                    0x07,
                    (byte)0xd2,0x76, 0x00, 0x00,(byte)0x85, 0x01, 0x01, // Nfc T4 application (CC and NDEF files) ID
                    0x00
            };

    protected static byte[] selectEf0001Command =
            {   0x00, (byte)0xA4, 0x00, 0x0c, // ISO/IEC 7816-4 SELECT by file identifier
                    0x02,
                    0x00, 0x01 // File id 0001, selected as NDEF file
            };

    protected static byte[] selectCcFileCommand =
            {   0x00, (byte)0xA4, 0x00, 0x0c, // ISO/IEC 7816-4 SELECT by file identifier
                    0x02,
                    (byte)0xe1, 0x03 // File id E103, selected as capability container file
            };

    protected static byte[] selectSystemFileCommand =
            {   0x00, (byte)0xA4, 0x00, 0x0c, // ISO/IEC 7816-4 SELECT by file identifier
                    0x02,
                    (byte)0xe1, 0x01 // File id E101, selected as system file
            };

    /**
     * Read-binary template: bytes 2 and 3 take the file offset (high, low) and byte 4 the expected
     * length. They start at zero and the caller overwrites them before each send.
     */
    protected byte[] readBinaryCommand =
            {   0x00, (byte)0xB0, 0x00, 0x00, 0x00
            };

    /**
     * Same five-byte layout as readBinaryCommand but with a different class byte;
     * getReadBinaryAltCommand hands it out and it is patched the same way.
     */
    protected byte[] wrappedReadCommand =
            {   (byte)0xA2, (byte)0xB0, 0x00, 0x00, 0x00
            };

    /**
     * Header only: the caller writes offset and length into bytes 2 to 4 and appends the data
     * bytes after these five bytes.
     */
    protected byte[] updateBinaryCommand =
            {   0x00, (byte)0xD6, 0x00, 0x00, 0x00
            };

    public static byte[] sendInterruptCommand =
            {   (byte)0xA2, (byte)0xD6, 0x00, 0x1e, 0x00
            };

    protected static byte[] cachedTag = null;

    private IsoDepWrapper(IsoDep newIsoDep)
    {
        isoDep = newIsoDep;
    }

    /**
     * IsoDep.get returns null when the tag does not offer ISO-DEP, and that case becomes a
     * BlulibException, so a wrapper never holds a null handle.
     */
    public static IsoDepWrapper fromTag(Tag tag) throws BlulibException {
        IsoDep isoDepMaybeNull = IsoDep.get(tag);
        if (isoDepMaybeNull == null) {
            throw new BlulibException("Tag does not support IsoDep");
        }
        return (new IsoDepWrapper(isoDepMaybeNull));
    }

    @Override
    public void connect() throws IOException {
        Log.i("IsoDepWrapper-connect", "before");
        isoDep.connect();
        Log.i("IsoDepWrapper-connect", "after");
    }

    @Override
    public byte[] transceive(byte[] sendBytes) throws IOException {
        return (isoDep.transceive(sendBytes));
    }

    @Override
    public void close() throws IOException {
        isoDep.close();
    }

    @Override
    public byte[] getSelectAppCommand() {
        return(selectAppCommand);
    }

    @Override
    public byte[] getSelectEf0001Command() {
        return(selectEf0001Command);
    }

    @Override
    public byte[] getSelectCcFileCommand() {
        return(selectCcFileCommand);
    }

    @Override
    public byte[] getSelectSystemFileCommand() {
        return(selectSystemFileCommand);
    }

    /**
     * Returns the field itself, not a copy, so bytes a caller writes into it stay there for the
     * next call.
     */
    @Override
    public byte[] getReadBinaryCommand() {
        return(readBinaryCommand);
    }

    @Override
    public byte[] getReadBinaryAltCommand() {
        return(wrappedReadCommand);
    }

    @Override
    public byte[] getUpdateBinaryCommand() {
        return(updateBinaryCommand);
    }

    @Override
    public int getTimeout() {
        return(isoDep.getTimeout());
    }

    @Override
    public void setTimeout(int iTimeout) {
        isoDep.setTimeout(iTimeout);
    }

    @Override
    public String describeTag()
    {
        // Label made of the Tag object's class name, a colon and its identity hash in decimal; it
        // tells Tag instances apart rather than reading anything from the card.
        return (isoDep.getTag().getClass().getName() + ":" + Integer.toString(System.identityHashCode(isoDep.getTag())));
    }


}
