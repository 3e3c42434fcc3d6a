/*
 * Implements the tag connection over Android's NfcA technology, forwarding connect, transceive,
 * timeout and close to the wrapped object. Instances come only from open, which fails when the tag
 * lacks NfcA.
 */
package eu.dorvafen.blulib.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.util.Log;

import eu.dorvafen.blulib.exception.BlulibException;

import java.io.IOException;

public class NfcaWrapper implements NfcTagConnection {

    public static byte[] sendInterruptCommand = {(byte) 0xA2, (byte) 0xD6, 0x00, 0x1E, 0x00};
    /**
     * The select commands are static, so every instance shares one array of each; the getters hand
     * out these arrays themselves, so changing a returned array changes it for all later callers.
     */
    protected static byte[] selectAppCommand = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xD2, 0x76, 0x00, 0x00,
            (byte) 0x85, 0x01, 0x01, 0};
    protected static byte[] selectEf0001Command = {0x00, (byte) 0xA4, 0, 0x0C, 0x02, 0x00, 0x01};
    protected static byte[] selectCcFileCommand = {0x00, (byte) 0xA4, 0, 0x0C, 0x02, (byte) 0xE1, (byte) 0x03};
    protected static byte[] selectSystemFileCommand = {0x00, (byte) 0xA4, 0, 0x0C, 0x02, (byte) 0xE1, 0x01};

    protected static byte[] lastResponse = null;

    /**
     * The read and update templates belong to each instance, so editing them affects only this
     * connection.
     */
    protected byte[] readBinaryCommand = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};
    protected byte[] readBinaryAltCommand = {(byte) 0xA2, (byte) 0xB0, 0x00, 0x00, 0x00};
    protected byte[] updateBinaryCommand = {0x00, (byte) 0xD6, 0x00, 0x00, 0x00};
    protected NfcA nfcA;

    @Override
    public byte[] getSelectAppCommand() {
        return selectAppCommand;
    }

    @Override
    public byte[] getSelectEf0001Command() {
        return selectEf0001Command;
    }

    @Override
    public byte[] getSelectCcFileCommand() {
        return selectCcFileCommand;
    }

    @Override
    public byte[] getSelectSystemFileCommand() {
        return selectSystemFileCommand;
    }

    @Override
    public byte[] getReadBinaryCommand() {
        return readBinaryCommand;
    }


    @Override
    public byte[] getReadBinaryAltCommand() {
        return readBinaryAltCommand;
    }

    @Override
    public byte[] getUpdateBinaryCommand() {
        return updateBinaryCommand;
    }

    @Override
    public int getTimeout() {
        return nfcA.getTimeout();
    }

    @Override
    public void setTimeout(int timeout) {
        nfcA.setTimeout(timeout);
    }


    private NfcaWrapper(NfcA nfcA) {
        this.nfcA = nfcA;
    }

    /**
     * Throws BlulibException instead of returning a wrapper when NfcA.get finds no NfcA support.
     */
    public static NfcaWrapper open(Tag tag) throws BlulibException {
        NfcA nfcA = NfcA.get(tag);
        if (nfcA == null) {
            throw new BlulibException("Tag does not support NfcA");
        }
        return new NfcaWrapper(nfcA);
    }

    @Override
    public void connect() throws IOException {
        // The log lines bracket connect, which blocks until the tag answers or the attempt fails
        // with IOException.
        Log.i("NfcaWrapper-connect", "before");
        nfcA.connect();
        Log.i("NfcaWrapper-connect", "after");
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        return nfcA.transceive(data);
    }

    @Override
    public void close() throws IOException {
        nfcA.close();
    }

    @Override
    public String describeTag() {
        // Identifies the Tag object in this process by class name and identity hash, not by the
        // tag's own ID, so the same physical tag scanned twice can describe differently.
        return nfcA.getTag().getClass().getName() + ":" + Integer.toString(System.identityHashCode(nfcA.getTag()));
    }
}
