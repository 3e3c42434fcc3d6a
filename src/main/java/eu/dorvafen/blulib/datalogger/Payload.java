/*
 * Holds a logger memory area decoded into typed fields and moves it between Android components as
 * a Parcelable. parse reads fixed byte offsets for the version bytes, three UTF-16 text fields, a
 * measurement cycle, two dates, thresholds and parameters. It then unpacks the remaining bytes as
 * 9-bit samples offset by ten times the reference temperature. writeToParcel and the private
 * Parcel constructor must write and read the fields in the same order and with the same widths.
 */
package eu.dorvafen.blulib.datalogger;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import eu.dorvafen.blulib.ByteUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

public class Payload implements Parcelable {
    public static final String CANONICAL_NAME = Payload.class.getCanonicalName();
    /**
     * Android calls this to rebuild a Payload from a Parcel, delegating to the private
     * constructor.
     */
    public static final Creator<Payload> CREATOR = new Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel source) {
            return new Payload(source);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };

    protected int measurementCycle;
    protected short firmware;
    protected short hardware;
    protected short dataRepresentation;
    protected short additionalFlags;

    protected String areaDescription;
    protected String senderName;
    protected String recipientName;

    protected Date productionDate;
    protected Date registrationStartDate;
    protected int minTemp;
    protected int maxTemp;
    protected int decisionParam1;
    protected int decisionParam2;
    protected int decisionParam3;

    protected short maxTimeWork;
    protected short referenceTemp;

    /**
     * Samples from parse, one per 9-bit field, already shifted by referenceTemp * 10.
     */
    protected short[] readings;

    /**
     * Expects at least 154 bytes: everything before offset 154 is header, and the copies throw if
     * the array ends earlier.
     */
    public void parse(byte[] memArea) {
        // Bytes are signed in Java, so a header byte of 0x80 is stored as -128.
        firmware = memArea[0];
        hardware = memArea[1];
        dataRepresentation = memArea[2];
        additionalFlags = memArea[3];

        // Takes the 60 bytes from offset 4 up to, but not including, 64; Java's UTF-16 decoder
        // honours a byte-order mark and otherwise reads big-endian.
        byte[] areaDescriptionArr = Arrays.copyOfRange(memArea, 4, 64);
        areaDescription = new String(areaDescriptionArr, Charset.forName("UTF-16"));

        byte[] recipientNameArr = new byte[32];
        System.arraycopy(memArea, 68, recipientNameArr, 0, 32);
        senderName = new String(recipientNameArr, Charset.forName("UTF-16"));

        // The 32-byte buffer can be reused because the previous String has already decoded its
        // bytes.
        System.arraycopy(memArea, 100, recipientNameArr, 0, 32);
        recipientName = new String(recipientNameArr, Charset.forName("UTF-16"));

        measurementCycle = (short) ByteUtils.readUnsigned(memArea, 132, 2);

        // read dates as unix times --- multiply by 1000 to get Java representation (milliseconds since the epoch)
        productionDate = new Date(1000L * ByteUtils.readUnsigned(memArea, 134, 4));
        registrationStartDate = new Date(1000L * ByteUtils.readUnsigned(memArea, 138, 4));

        maxTimeWork = memArea[142];
        referenceTemp = memArea[143];

        // The short cast reinterprets each 16-bit read as signed, so a read of 0xFFF6 is stored as
        // -10.
        minTemp = (short) ByteUtils.readUnsigned(memArea, 144, 2);
        maxTemp = (short) ByteUtils.readUnsigned(memArea, 146, 2);
        decisionParam1 = (short) ByteUtils.readUnsigned(memArea, 148, 2);
        decisionParam2 = (short) ByteUtils.readUnsigned(memArea, 150, 2);
        decisionParam3 = (short) ByteUtils.readUnsigned(memArea, 152, 2);

        // All bytes from offset 154 to the end are sample data; an array of exactly 154 bytes
        // gives an empty readings array.
        byte[] measurements = new byte[memArea.length - 154];
        System.arraycopy(memArea, 154, measurements, 0, memArea.length - 154);

        Log.d("meas", ByteUtils.toHex(measurements, ' '));

        readings = unpackSamples(measurements, (short) (referenceTemp * 10));
    }


    @Override
    public String toString() {
        return "firmware: " + firmware + "\n"
                + "hardware: " + hardware + "\n"
                + "dataRepresentation: " + dataRepresentation + "\n"
                + "additionalFlags: " + additionalFlags + "\n"
                + "areaDescription: " + areaDescription + "\n"
                + "senderName: " + senderName + "\n"
                + "recipientName: " + recipientName + "\n"
                + "measurementCycle: " + measurementCycle + "\n"
                + "productionDate: " + productionDate + "\n"
                + "registrationStartDate: " + registrationStartDate + "\n"
                + "maxTimeWork: " + maxTimeWork + "\n"
                + "referenceTemp: " + referenceTemp + "\n"
                + "minTemp: " + minTemp + "\n"
                + "maxTemp: " + maxTemp + "\n"
                + "decisionParam1: " + decisionParam1 + "\n"
                + "decisionParam2: " + decisionParam2 + "\n"
                + "decisionParam3: " + decisionParam3;
    }

    /**
     * Splits a stream of 9-bit little-endian fields. Each byte supplies its low bits to finish the
     * pending sample, and its high bits are kept in lastByte for the next sample, with offset
     * counting the bits already carried. After eight samples offset returns to 0 and the next byte
     * starts fresh, so every 9 bytes yield exactly 8 samples.
     */
    public static short[] unpackSamples(byte[] data, short baseTemp) {
        // Only whole samples count. Example: 9 bytes give 72 bits and 8 samples, and 10 bytes
        // give 80 bits and still 8 samples.
        int numSamples = data.length * 8 / 9;

        int offset = 0;
        int sampleNo = 0;
        short[] samples = new short[numSamples];
        byte lastByte = 0;

        for (int ii = 0; ii < data.length; ii++) {
            if (offset == 0) {
                lastByte = data[ii];
                offset++;
                offset %= 9;
            } else {
                // mask covers the bits of this byte that belong to the next sample; the byte cast
                // on its complement keeps only the low offset bits, which become the top of the
                // current sample.
                int mask = 511 << offset;
                int data1 = (byte) (data[ii] & ~mask) << (9 - offset);
                // little endian
                samples[sampleNo] = (short) ((lastByte & 0xFF) | data1);

                // Bit 8 is the sign of the 9-bit value, so it is extended through the upper byte:
                // 0x1FF becomes -1 and, with a base of 200, is stored as 199.
                if ((samples[sampleNo] & 256) == 256)
                    samples[sampleNo] |= 0xFF00;
                samples[sampleNo++] += baseTemp;
                // Keeps this byte's remaining high bits, shifted down to bit 0, as the low part of
                // the next sample.
                lastByte = (byte) (data[ii] & mask);
                lastByte = (byte) ((lastByte & 0xFF) >> offset);
                offset++;
                offset %= 9;
            }
        }
        return samples;
    }

    /**
     * Dates are written as milliseconds, with -1 meaning null, and readings go as an int array;
     * the constructor below reads them back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(firmware);
        dest.writeInt(hardware);
        dest.writeInt(dataRepresentation);
        dest.writeInt(additionalFlags);

        dest.writeString(areaDescription);
        dest.writeString(senderName);
        dest.writeString(recipientName);

        dest.writeInt(measurementCycle);

        dest.writeLong(productionDate != null ? productionDate.getTime() : -1);
        dest.writeLong(registrationStartDate != null ? registrationStartDate.getTime() : -1);

        dest.writeInt(maxTimeWork);
        dest.writeInt(referenceTemp);

        dest.writeInt(minTemp);
        dest.writeInt(maxTemp);
        dest.writeInt(decisionParam1);
        dest.writeInt(decisionParam2);
        dest.writeInt(decisionParam3);

        dest.writeIntArray(ByteUtils.shortsToInts(readings));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Payload() {
    }

    private Payload(Parcel in) {

        firmware = (short) in.readInt();
        hardware = (short) in.readInt();
        dataRepresentation = (short) in.readInt();
        additionalFlags = (short) in.readInt();

        areaDescription = in.readString();
        senderName = in.readString();
        recipientName = in.readString();

        measurementCycle = in.readInt();

        long pdLong = in.readLong();
        productionDate = pdLong == -1 ? null : new Date(pdLong);
        long rsdLong = in.readLong();
        registrationStartDate = rsdLong == -1 ? null : new Date(rsdLong);

        maxTimeWork = (short) in.readInt();
        referenceTemp = (short) in.readInt();

        minTemp = in.readInt();
        maxTemp = in.readInt();
        decisionParam1 = in.readInt();
        decisionParam2 = in.readInt();
        decisionParam3 = in.readInt();

        int[] intReadings = in.createIntArray();
        readings = ByteUtils.intsToShorts(intReadings);
    }
}
