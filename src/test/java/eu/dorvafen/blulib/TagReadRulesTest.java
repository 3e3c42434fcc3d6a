/*
 * Drives the tag read path end to end with a simulated logger and checks the legacy payload
 * parser. The read helper renders the simulator's fields into a tag image, hands it to the
 * BlutagHandler singleton and returns the state the TdlLogger singleton was left in, so each call
 * reflects every field set so far on the same SimLogger.
 */
package eu.dorvafen.blulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import eu.dorvafen.blulib.datalogger.BlutagHandler;
import eu.dorvafen.blulib.datalogger.Payload;
import eu.dorvafen.blulib.datalogger.RecordingState;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.InvalidRecordingException;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;
import eu.dorvafen.blutagcontrol.sim.SimTags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TagReadRulesTest {

    private static RecordingState read(SimLogger logger) throws BlulibException {
        // Renders again on every call so the read sees the fields as they stand now.
        logger.render();
        BlutagHandler.getInstance().read(SimTags.tag(logger));
        return TdlLogger.getInstance().getCurrentState();
    }

    @Test
    public void theImageGivesTheStateAndBrokenLogisticsFailTheRead() throws BlulibException {
        Screens.nfcPhone();
        long now = System.currentTimeMillis() / 1000;
        SimLogger logger = new SimLogger();
        // A fresh simulator with no recording set reads as NEW.
        assertEquals(RecordingState.NEW, read(logger));

        logger.utilizedRecordingsCount = 1;
        // Started 1200 s ago with its last sample 600 s ago, so the recording reads as running,
        // and its logistics JSON comes back through the first measurement.
        logger.start = now - 1200;
        logger.temperatures = new short[]{50, 60};
        logger.lastSampleTime = now - 600;
        logger.logistics = "{\"__shippingBill\":\"SB-1\"}";
        assertEquals(RecordingState.STARTED, read(logger));
        assertEquals("SB-1", TdlLogger.getInstance().getMeasurements().get(0).getLogistics().getString("__shippingBill"));
        logger.start = now + 3600;
        assertEquals(RecordingState.STARTED_WITH_DELAY, read(logger));
        // Though as a time it lies far in the future, an all-ones 32-bit start reads as
        // STARTED_BY_BUTTON, not STARTED_WITH_DELAY.
        logger.start = 0xFFFFFFFFL;
        assertEquals(RecordingState.STARTED_BY_BUTTON, read(logger));
        logger.start = now - 1200;
        // A finish time next to the past start gives FINISHED.
        logger.finish = now;
        assertEquals(RecordingState.FINISHED, read(logger));

        // Each malformed logistics block must fail the whole read with InvalidRecordingException
        // instead of giving a state.
        for (byte[] block : new byte[][]{{0x04, 0x01}, {0x00, 0x03, 0x1F, 0x00, 0x00}}) {
            logger.logisticsBlock = block;
            try {
                read(logger);
                fail("logistics " + Arrays.toString(block) + " must not read");
            } catch (InvalidRecordingException expected) {
            }
        }
    }

    @Test
    public void payloadParsesTheLegacyAreaAndKeepsItThroughAParcel() {
        // A 154-byte header followed by 9 sample bytes, 72 bits, room for exactly eight 9-bit
        // samples.
        byte[] area = new byte[154 + 9];
        area[0] = 28;
        area[1] = 8;
        area[133] = 60;
        area[143] = 2;
        area[144] = (byte) 0xFF;
        area[145] = (byte) 0xEC;
        // 9-bit deltas from 20 (2.0 °C), least significant bit first: +5, -1, then six zeros
        area[154] = 5;
        area[155] = (byte) 0xFE;
        area[156] = 0x03;
        Payload payload = new Payload();
        payload.parse(area);
        String text = payload.toString();
        assertTrue(text, text.startsWith("firmware: 28\nhardware: 8\n"));
        assertTrue(text, text.contains("measurementCycle: 60\n") && text.contains("referenceTemp: 2\nminTemp: -20\n"));
        assertEquals(25, Payload.unpackSamples(Arrays.copyOfRange(area, 154, 163), (short) 20)[0]);
        // The second sample's bits 9 to 17 are the top seven bits of 0xFE and the low two of 0x03,
        // raw 511, which as 9-bit two's complement is -1, so 20 - 1 = 19.
        assertEquals(19, Payload.unpackSamples(Arrays.copyOfRange(area, 154, 163), (short) 20)[1]);
        // a tenth byte starts a ninth sample that never ends: eight samples, all around the base
        assertArrayEquals(new short[]{20, 20, 20, 20, 20, 20, 20, 20}, Payload.unpackSamples(new byte[10], (short) 20));

        Parcel parcel = Parcel.obtain();
        payload.writeToParcel(parcel, 0);
        // Rewinds the parcel, since reading starts at the current position and writing left it at
        // the end.
        parcel.setDataPosition(0);
        Payload copy = Payload.CREATOR.createFromParcel(parcel);
        assertEquals(text, copy.toString());
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // The copy must write the same bytes, so no field is lost or changed by a round trip.
        assertTrue(Arrays.equals(parcel.marshall(), again.marshall()));
    }
}
