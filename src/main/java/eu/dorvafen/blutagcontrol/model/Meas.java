/*
 * Stores a series of 16-bit temperature readings as one byte array, so the entity persists a
 * single blob besides its id. setTemperatures packs each short into two bytes and getTemperatures
 * unpacks them in the same order.
 */
package eu.dorvafen.blutagcontrol.model;

import io.objectbox.annotation.Entity;

@Entity
public class Meas {

    private long id;

    /**
     * Holds two bytes per reading, high byte first; MeasCursor writes this array, not a short
     * array.
     */
    private byte[] temps;

    public Meas() {
    }

    public byte[] getTemps() {
        return temps;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTemperatures(short[] data) {
        if (data == null) {
            // A null input stores an empty array, so getTemperatures then returns an empty array.
            temps = new byte[0];
            return;
        }

        temps = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            encodeShort(data, i, temps, 2 * i);
        }
    }

    public short[] getTemperatures() {
        // An odd byte count drops the last byte because the division truncates.
        short[] data = new short[temps.length / 2];
        for (int i = 0; i < data.length; i++) {
            decodeShort(temps, 2 * i, data, i);
        }
        return data;
    }

    public void encodeShort(short[] data, int src_offset, byte[] dst, int dst_offset) {
        int i;
        byte tmp;

        for (i = 0; i < 2; i++) {
            // Example: -5 is 0xFFFB; i=0 writes 0xFB to dst_offset+1 and i=1 writes 0xFF to
            // dst_offset.
            tmp = (byte) ((data[src_offset] >>> (8 * i)) & 0xFF);
            dst[dst_offset + 1 - i] = tmp;
        }
    }

    public static void decodeShort(byte[] cmd, int offset, short[] data, int data_offset) {
        int i;
        int word = 0;

        for (i = offset; i < offset + 2; i++) {
            word <<= 8;
            word |= cmd[i] & 0xFF;
        }
        // Continuing the example, bytes FF FB build word 0xFFFB (65531), and the cast back to
        // short yields -5.
        data[data_offset] = (short) word;
    }
}
