package eu.dorvafen.blulib;

import eu.dorvafen.blulib.datalogger.ReadingSet;

import java.util.Arrays;

// Byte helpers of blulib: big-endian numbers, hex dumps, sample-record
// decoding and duration text.
public class ByteUtils {

    public static long readUnsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static long readUnsigned(byte[] data, int length) { return readUnsigned(data, 0, length); }

    public static byte[] toBytes(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    public static String toHex(byte[] data, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Splits data into records of recordSize bytes: byte 0 is the count of used 9-bit slots, the
     * rest holds the slots packed least significant bit first (as Payload.unpackSamples). With
     * hasMin or hasMax the slots go in pairs: temperature, then humidity (unsigned, x2) or
     * external temperature. Temperatures are in tenths of a degree, base + signed sample.
     */
    public static ReadingSet decodeReadings(byte[] data, int recordSize, short base, boolean hasMin, boolean hasMax) {
        boolean paired = hasMin || hasMax;
        short[] values = new short[data.length / recordSize * ((recordSize - 1) * 8 / 9)];
        short[] others = new short[values.length];
        int count = 0;
        for (int r = 0; r + recordSize <= data.length; r += recordSize) {
            int used = Math.min(data[r] & 0xFF, (recordSize - 1) * 8 / 9);
            if (paired) {
                used -= used % 2;
            }
            for (int slot = 0; slot < used; slot++) {
                int raw = 0;
                for (int bit = 0; bit < 9; bit++) {
                    int pos = slot * 9 + bit;
                    raw |= ((data[r + 1 + pos / 8] >> (pos % 8)) & 1) << bit;
                }
                int signed = raw >= 256 ? raw - 512 : raw;
                if (!paired) {
                    values[count++] = (short) (base + signed);
                } else if (slot % 2 == 0) {
                    values[count] = (short) (base + signed);
                } else {
                    others[count++] = (short) (hasMin ? raw * 2 : base + signed);
                }
            }
        }
        ReadingSet set = new ReadingSet();
        set.setValues(Arrays.copyOf(values, count));
        if (hasMin) {
            set.setMinValues(Arrays.copyOf(others, count));
        }
        if (hasMax) {
            set.setMaxValues(Arrays.copyOf(others, count));
        }
        return set;
    }

    public static String formatDuration(int seconds) { return formatDuration(seconds, false); }

    /**
     * Days, hours, minutes and seconds, leaving out zero parts; rounded leaves out the seconds.
     */
    public static String formatDuration(long seconds, boolean rounded) {
        StringBuilder sb = new StringBuilder();
        long[] parts = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
        String[] units = { "d", "h", "min", "s" };
        int last = rounded ? 2 : 3;
        for (int i = 0; i <= last; i++) {
            if (parts[i] != 0) {
                sb.append(sb.length() == 0 ? "" : " ").append(parts[i]).append(units[i]);
            }
        }
        return sb.length() == 0 ? "0" + units[last] : sb.toString();
    }

    public static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /** The argument is already a number of seconds (interval x fraction). */
    public static int toSeconds(int seconds) {
        return seconds;
    }

    public static int[] shortsToInts(short[] values) {
        if (values == null) {
            return null;
        }
        int[] ints = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            ints[i] = values[i];
        }
        return ints;
    }

    public static short[] intsToShorts(int[] values) {
        if (values == null) {
            return null;
        }
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            shorts[i] = (short) values[i];
        }
        return shorts;
    }
}
