/*
 * Checks blulib's JSON wrappers, the big-endian byte helpers, packed sample decoding and the
 * temperature statistics, each test building its input by hand. The record helper packs samples in
 * the bit order decodeReadings unpacks, so the decode test holds only while both agree.
 */
package eu.dorvafen.blulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.dorvafen.blulib.datalogger.ReadingSet;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonException;
import eu.dorvafen.blulib.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BlulibRulesTest {

    @Test
    public void jsonKeepsNullDefaultsAndNestedTypesThroughText() {
        JsonObject item = new JsonObject();
        item.put("defVal", (Object) null);
        JsonArray list = new JsonArray();
        list.put(item);
        JsonObject root = new JsonObject();
        root.put("items", list);

        // Goes through text so the null value and the nested array and object must survive
        // serialization, not only live in memory.
        JsonObject back = new JsonObject(root.toString());
        JsonObject again = back.getJsonArray("items").getJsonObject(0);
        assertTrue(again.keys().hasNext());
        assertNull(again.getString("defVal"));
        try {
            again.getString("missing");
            throw new AssertionError("a missing key must throw");
        } catch (JsonException expected) {
        }
    }

    @Test
    public void bytesAreBigEndian() {
        assertArrayEquals(new byte[]{0x01, 0x23, 0x45}, ByteUtils.toBytes(0x012345, 3));
        byte[] five = {0, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A};
        // Five bytes from offset 1 shift in as 0x12, 0x34, 0x56, 0x78, 0x9A, giving 0x123456789A.
        assertEquals(0x123456789AL, ByteUtils.readUnsigned(five, 1, 5));
        // Each byte is masked with 0xFF before joining a long, so four 0xFF bytes give 4294967295
        // rather than -1.
        assertEquals(0xFFFFFFFFL, ByteUtils.readUnsigned(new byte[]{-1, -1, -1, -1}, 0, 4));
    }

    /** Packs 9-bit two's-complement samples least significant bit first after the count byte. */
    private static byte[] record(int size, int... samples) {
        byte[] r = new byte[size];
        r[0] = (byte) samples.length;
        for (int i = 0; i < samples.length; i++) {
            for (int bit = 0; bit < 9; bit++) {
                if (((samples[i] >> bit) & 1) != 0) {
                    int pos = i * 9 + bit;
                    r[1 + pos / 8] |= 1 << (pos % 8);
                }
            }
        }
        return r;
    }

    @Test
    public void samplePagesDecodeCountedSlotsAroundTheBase() {
        byte[] page = new byte[240];
        // A 10-byte record holds (10 - 1) * 8 / 9 = 8 slots; the other 22 records of the page stay
        // zero, so their count of 0 adds nothing.
        System.arraycopy(record(10, 5, -3, 255), 0, page, 0, 10);
        System.arraycopy(record(10, -256), 0, page, 10, 10);
        ReadingSet set = ByteUtils.decodeReadings(page, 10, (short) 50, false, false);
        // Base 50 plus each signed sample: 5 gives 55, -3 gives 47, 255 gives 305, and -256 is
        // packed as raw 256, which decodes as 256 - 512 = -256 and gives -206.
        assertArrayEquals(new short[]{55, 47, 305, -206}, set.getValues());

        // With hasMin the slots pair up: 20 is a temperature giving 70, and 225 is read unsigned
        // and doubled to 450.
        ReadingSet humid = ByteUtils.decodeReadings(record(10, 20, 225), 10, (short) 50, true, false);
        assertArrayEquals(new short[]{70}, humid.getValues());
        assertArrayEquals(new short[]{450}, humid.getMinValues());

        assertEquals(0, ByteUtils.decodeReadings(new byte[240], 10, (short) 50, false, false).size());
    }

    @Test
    public void statisticsCountBreachesAndKineticMean() {
        TemperatureRecord record = new TemperatureRecord();
        record.setMinTemp(20);
        record.setMaxTemp(80);
        record.setMeasurementCycle(60);
        record.setStartDate(new Date(1700000000000L));
        record.setTemperatures(new short[]{50, 90, 100, 60, 10, 50});
        record.computeStatistics();
        TemperatureRecord.Statistics stats = record.getTemperatureStats();
        assertEquals(10, stats.getMin());
        assertEquals(100, stats.getMax());
        assertEquals(6.0, stats.getMean(), 1e-9);
        // Samples and limits share tenths of a degree: the mean 360 / 6 = 60 is 6.0, and the
        // breaches are the run 90, 100 above 80 and the single 10 below 20, so two runs rather
        // than three samples.
        assertEquals(2, stats.getBreachCount());

        TemperatureRecord kinetic = new TemperatureRecord();
        kinetic.setMinTemp(-100);
        kinetic.setMaxTemp(500);
        kinetic.setMeasurementCycle(60);
        kinetic.setStartDate(new Date(1700000000000L));
        kinetic.setTemperatures(new short[]{200, 400});
        kinetic.computeStatistics();
        assertEquals(34.35, kinetic.getTemperatureStats().getMkt(), 0.01);
    }
}
