/*
 * Abstracts a tag link: open it, exchange raw frames within a timeout, close it, and supply the
 * command templates a caller sends through transceive.
 */
package eu.dorvafen.blulib.nfc;

import java.io.IOException;

public interface NfcTagConnection {

    void connect() throws IOException;

    void setTimeout(int timeout);
    byte[] transceive(byte[] data) throws IOException;
    void close() throws IOException;


    byte[] getSelectAppCommand();

    byte[] getSelectEf0001Command();

    byte[] getSelectCcFileCommand();

    byte[] getSelectSystemFileCommand();

    byte[] getReadBinaryCommand();

    byte[] getReadBinaryAltCommand();

    byte[] getUpdateBinaryCommand();

    int getTimeout();

    String describeTag();
}
