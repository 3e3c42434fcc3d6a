/*
 * Drives an NFC data logger through an NfcTagSession: it reads history pages, writes settings,
 * alarms and the clock, and downloads recordings chunk by chunk. Most commands use the same
 * exchange: connect, select the NDEF file, write a command, send an interrupt, close and reopen
 * the tag, then read a reply whose first byte must be 0xf0. Chunked downloads collect into the
 * session's saved-bytes buffer and report progress through the session as they go.
 */
package eu.dorvafen.blulib.datalogger;

import android.nfc.Tag;
import android.util.Log;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.exception.CommException;
import eu.dorvafen.blulib.exception.ReadException;
import eu.dorvafen.blulib.exception.VerifyException;
import eu.dorvafen.blulib.nfc.IsoDepWrapper;
import eu.dorvafen.blulib.nfc.NfcTagConnection;
import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blulib.nfc.NfcaWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class TagReader {

    /**
     * Multiplier on readChunkSize for write frames. With 5, each full frame is 5*readChunkSize
     * bytes, and 4 of them are header.
     */
    public int chunkFactor = 5;

    protected NfcTagSession<? extends NfcTagConnection> transport;


    public enum TagType {
        NfcA,
        IsoDep;
    }

    /**
     * Set to IsoDep by the static block, and nothing in this class changes it afterwards.
     */
    private static TagType tagType;

    static {
        tagType = TagType.IsoDep;
    }

    public static NfcTagConnection openTransport(Tag tag) throws BlulibException {
        if (tagType == TagType.IsoDep) {
            return IsoDepWrapper.fromTag(tag);
        } else {
            return NfcaWrapper.open(tag);
        }
    }

    public TagReader(NfcTagSession<? extends NfcTagConnection> transport) {
        super();
        this.transport = transport;
    }


    /**
     * Reads one page at byte offset page*256. The first 240 bytes are sample records, and the 4
     * bytes after them hold the last sample's time in Unix seconds. The start is worked back from
     * the interval: 10 samples at interval 600 ending at 100000 give 100000-9*600=94600. Min
     * values become humidities; max values are not used here.
     */
    public void readPage(TdlLogger logger, TemperatureRecord record, short refTempTenths, int page) throws BlulibException {


        int chunkSize = NfcTagSession.readChunkSize;

        byte[] mbytes = new byte[240];
        int dateBytes;
        boolean hminmax = logger.isRepresentationOne();
        boolean eminmax = logger.isRepresentationTwo();
        // readChunkSize must be at least 244 so the 4-byte timestamp at offset 240 is inside the
        // reply.
        byte[] recs25 = transport.readBytes((short)(page*256), chunkSize);
        Log.i("meas",ByteUtils.toHex(recs25,' '));
        dateBytes = 4;
        int lastDate = (int)ByteUtils.readUnsigned(recs25, mbytes.length,dateBytes);
        Log.i("lastDate",(new Date(((long)lastDate)*1000)).toString());
        System.arraycopy(recs25, 0, mbytes, 0, mbytes.length);
        ReadingSet data25 = ByteUtils.decodeReadings(mbytes, logger.getRecordSize(), refTempTenths, hminmax, eminmax);
        record.setTemperatures(data25.getValues());
        record.setHumidities(data25.getMinValues());
        int firstDate = lastDate-(data25.size()-1)*record.getMeasurementInterval();
        record.setStartDate(new Date(firstDate*1000L));
        record.setEndDate(new Date(lastDate*1000L));
    }

    /**
     * Scans pages 5 through 31 and keeps every page with samples at or after the registration
     * start. It sorts them by timestamp and concatenates them into the record.
     */
    public void readHistory(TdlLogger logger, TemperatureRecord record, short refTempTenths) throws BlulibException {
        int page = 5;

        int chunkSize = NfcTagSession.readChunkSize;

        byte[] mbytes = new byte[240];
        int dateBytes;
        ArrayList<TimedReading> samples = new ArrayList<>(16);
        int startSeconds = (int)(record.getRegistrationStartDate().getTime()/1000);
        boolean hminmax = logger.isRepresentationOne();
        boolean eminmax = logger.isRepresentationTwo();
        int totalSamples = 0;
        while (page < 32) {
            byte[] recs25 = transport.readBytes((short) (page * 256), chunkSize);
            // On firmware above 5.4, a page starting with 0xf0, 0 is skipped; on 5.4 or older this
            // test is off.
            if (recs25[0]== (byte) 240 && recs25[1]==0 && !logger.isVersionAtMost(5,4)) {
                ++page;
                continue;
            }
            dateBytes = 4;
            int lastDate = (int) ByteUtils.readUnsigned(recs25, mbytes.length, dateBytes);
            Log.i("lastDate", (new Date(((long) lastDate) * 1000)).toString() + "UTCseconds: " + Integer.toString(lastDate));
            // On firmware 5.4 or older, the first page older than the registration start ends the
            // scan; newer firmware skips that page and keeps going.
            if (lastDate < startSeconds) {
                if (logger.isVersionAtMost(5, 4)) {
                    break;
                }
                ++page;
                continue;
            }
            System.arraycopy(recs25, 0, mbytes, 0, mbytes.length);
            ReadingSet data25 = ByteUtils.decodeReadings(mbytes, logger.getRecordSize(), refTempTenths, hminmax, eminmax);
            // Empty pages follow the same rule: older firmware stops, newer firmware skips.
            if (data25.size() == 0) {
                if (logger.isVersionAtMost(5, 4)) {
                    break;
                }
                ++page;
                continue;
            }
            totalSamples += data25.size();
            samples.add(new TimedReading(lastDate, data25));
            ++page;
        }
        if (samples.size() == 0) {
            return;
        }
        // Sorting by timestamp makes the concatenated arrays chronological whatever order the
        // pages were stored in.
        Collections.sort(samples);
        {
            // The start is worked back from the earliest page with the same formula as readPage;
            // the end is the latest page's timestamp.
            int firstDate = samples.get(0).timestamp - (samples.get(0).data.size() - 1) * record.getMeasurementInterval();
            int lastDate = samples.get(samples.size()-1).timestamp;
            record.setStartDate(new Date(firstDate * 1000L));
            record.setEndDate(new Date(lastDate * 1000L));
        }
        // totalSamples is the exact sum of the kept pages' sizes, which meets fill's size
        // precondition.
        ReadingSet finalData = new ReadingSet(samples, totalSamples, hminmax ,eminmax);
        record.setTemperatures(finalData.getValues());
        record.setHumidities(finalData.getMinValues());
        record.setExternalTemperatures(finalData.getMaxValues());
    }

    /**
     * Settings use command byte 0x70 and alarms 0x00; both go through the chunked write protocol.
     */
    public void writeSettings(TemperatureRecord record) throws BlulibException {
        writeChunks((byte) 0x70, record.encodeRecordHeader());

    }
    public void writeAlarms(TemperatureRecord record) throws BlulibException {
        writeChunks((byte) 0x00, record.encodeParams());
    }

    /**
     * Empty write at offset 0 followed by an interrupt; reset sends exactly the same sequence.
     */
    public void activate() throws CommException, ReadException {
        transport.writeAt(0,new byte[]{});
        transport.sendInterruptCommand();
    }


    public void reset() throws CommException, ReadException {
        transport.writeAt(0, new byte[]{});
        transport.sendInterruptCommand();
    }

    /**
     * Each frame carries payload chunkSize = readChunkSize*chunkFactor-4. With a chunkSize of 100,
     * 250 bytes give 3 frames, the last carrying 50; 200 bytes give 2 frames, the last a full 100.
     */
    public void writeChunks(byte cmd, byte[] data) throws BlulibException {
        try {
            int chunkSize = NfcTagSession.readChunkSize*chunkFactor - 4;

            int numOfChunks = data.length / chunkSize;
            int lastChunkSize = data.length % chunkSize;
            if (lastChunkSize > 0) {
                ++numOfChunks;
            } else {
                lastChunkSize = chunkSize;
            }
            // Full frames reuse one buffer; only a short last frame gets its own smaller array.
            byte[] chunkRaw = new byte[NfcTagSession.readChunkSize *chunkFactor];
            for (int currentChunk = 0; currentChunk < numOfChunks; ++currentChunk) {
                transport.connectTag();
                transport.selectNdefFile();
                int size;
                if (currentChunk < numOfChunks - 1) {
                    size = NfcTagSession.readChunkSize *chunkFactor;
                } else {
                    size = 4 + lastChunkSize;
                }
                if (size != NfcTagSession.readChunkSize *chunkFactor) {
                    chunkRaw = new byte[size];
                }

                // Header: command, frame index, last frame index, payload length. The byte casts
                // keep only the low 8 bits, so indexes and lengths must stay below 256.
                chunkRaw[0] = cmd;
                chunkRaw[1] = (byte) currentChunk;
                chunkRaw[2] = (byte)(numOfChunks - 1);
                chunkRaw[3] = (byte)(size - 4);
                System.arraycopy(data, chunkSize*currentChunk, chunkRaw, 4,
                        currentChunk < numOfChunks - 1 ? chunkSize : lastChunkSize);
                Log.i("chunk", ByteUtils.toHex(chunkRaw,','));
                transport.writeAt(0,chunkRaw);
                {
                    Log.i("chunk","sendInterruptCommand()");

                    transport.sendInterruptCommand();

                    Log.i("timing","start close");

                    // After the interrupt, the tag is closed and reopened before the 3-byte reply
                    // is read. Any first byte other than 0xf0 aborts the remaining frames and
                    // carries that status in the exception.
                    transport.closeTag();
                    Log.i("timing","post close");
                    transport.getTagWrapper();
                    Log.i("timing","post sleep");
                    transport.connectTag();
                    transport.selectNdefFile();
                    byte[] resp = transport.readBytes((short)0, 3);
                    Log.i("resp",ByteUtils.toHex(resp,','));
                    if ((resp[0] & 0xff) != 0xf0) {
                        throw new BlulibException("Unexpected response: " + Integer.toHexString(resp[0] & 0xff), resp[0] & 0xff);
                    }


                }
            }
        } finally {
            // Runs on success and on failure, so every call leaves the transport disconnected.
            transport.disconnect();
        }
    }

    /**
     * Sends a 7-byte command: 0x40, two zero bytes, then the date in whole seconds since the epoch
     * as 4 bytes. Milliseconds are dropped by the division.
     */
    public void setDateTime(Date date) throws BlulibException {
        try {
            transport.connectTag();
            transport.selectNdefFile();


            byte[] dataToSend = new byte[7];
            dataToSend[0] = 0x40;
            dataToSend[1] = 0;
            dataToSend[2] = 0;
            System.arraycopy(ByteUtils.toBytes(date.getTime()/1000,4),0,dataToSend,3,4);
            Log.i("command",ByteUtils.toHex(dataToSend,','));

            transport.writeFileData(0, dataToSend);

            {
                Log.i("setDateTime","sendInterruptCommand");
                transport.sendInterruptCommand();
                Log.i("setDateTime","close");
                transport.closeTag();
                Log.i("setDateTime","sleep");
                transport.getTagWrapper();
                Log.i("setDateTime","connect");
                transport.connectTag();
                Log.i("setDateTime","selectNDEFfile");
                transport.selectNdefFile();
                Log.i("setDateTime","readResponse");
                // Seven bytes are read, but only the status byte is checked.
                byte[] response = transport.readBytes((short) 0, 7);
                Log.i("response",ByteUtils.toHex(response,','));
                if ((response[0] & 0xff) != 0xf0) {
                    throw new BlulibException("Unexpected response: " + (response[0] & 0xff), response[0] & 0xff);
                }
            }

        } finally {
            transport.disconnect();
        }
    }

    /**
     * Ends the session with an empty write and an interrupt. The tag is always closed and followed
     * by a 200 ms pause, and an interrupt during the pause is ignored.
     */
    public void finishInteraction() throws BlulibException {
        Log.i("timing","finish interaction");
        try {
            transport.connectTag();
            transport.selectNdefFile();
            byte[] dataToSend = new byte[]{};
            transport.writeFileData(0, dataToSend);
            transport.sendInterruptCommand();
        } finally {
            transport.closeTag();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                // ignore
            }
        }
    }

    /**
     * Downloads with command 0x20 and a 2-byte address field. The reference temperature is scaled
     * by 10 into tenths for decoding. A null result, returned when the transport is inactive,
     * leaves the record untouched.
     */
    public void readRecord(int recordingIndex, int bytesToRead, TdlLogger logger) throws BlulibException {
        byte[] rawmeas = readWithRetry((byte) 0x20, recordingIndex, bytesToRead, 2);
        if (rawmeas != null) {
            TemperatureRecord rec = logger.getMeasurements().get(recordingIndex);
            rec.decodeSamples(rawmeas, (short) (logger.dataMap.getLong(TagInfo.InfoKey.referenceTemp.name()) * 10));
            rec.setStartDate(rec.getRegistrationStartDate());
        }
    }

    /**
     * Same close/reopen exchange as writeChunks, with an empty command; the reply must start with
     * 0xf0.
     */
    public void finishRecording(int finalAddr) throws BlulibException {
        try {
            transport.getTagWrapper();
            transport.connectTag();
            transport.selectNdefFile();
            byte[] dataToSend = new byte[0];
            transport.writeFileData(0, dataToSend);
            transport.sendInterruptCommand();
            transport.closeTag();
            Log.i("finishRecording", "przed slepp");
            transport.getTagWrapper();

            Log.i("finishRecording", "po slepp");
            transport.connectTag();
            transport.selectNdefFile();
            byte[] resp = transport.readBytes((short)0, 3);
            if ((resp[0] & 0xff) != 0xf0) {
                throw new BlulibException("Unexpected response: " + Integer.toHexString(resp[0] & 0xff), resp[0] & 0xff);
            }
        } finally {
            transport.disconnect();
        }

    }

    /**
     * Lets Collections.sort order pages by timestamp. Equality also compares only timestamps.
     */
    static class TimedReading implements Comparable {
        int timestamp;
        ReadingSet data;

        @Override
        public int compareTo(Object o) {
            return compareByTimestamp((TimedReading)o);
        }

        public TimedReading(int timestamp, ReadingSet data) {
            this.timestamp = timestamp;
            this.data = data;
        }

        public int compareByTimestamp(TimedReading o) {
            // Negative when this reading is earlier, giving ascending order.
            return this.timestamp - o.timestamp;
        }

        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            return timestamp == ((TimedReading) o).timestamp;
        }
    }

    /**
     * Runs only while the transport is active and marks it inactive before each attempt.
     * readBlocks sets it active again after every chunk, and a failure sets it active in the
     * catch. With retriesLeft starting at 3, a fourth failure is rethrown. Each attempt starts
     * from the chunk after the session's current progress.
     */
    protected byte[] readWithRetry(byte cmd, int addr, int maxbytes, int addrSize) throws BlulibException {
        try {
            int retriesLeft = 3;
            while (transport.isActive()) {
                try {
                    transport.setActive(false);

                    return readBlocks(cmd, addr, maxbytes, addrSize, NfcTagSession.getInstance().getCurrentProgress()+1);
                } catch (BlulibException ex) {
                    transport.setActive(true);
                    if (retriesLeft == 0) {
                        throw ex;
                    }
                }
                --retriesLeft;
            }
        } finally {
            // Clears the progress dialog whether the read succeeded, failed or never started.
            transport.setProgressDialog(null);
        }
        return null;
    }

    /**
     * The command frame is cmd, a 2-byte start chunk, the address in addrSize bytes, then 2 bytes
     * of maxbytes. With addrSize 2 that is 1+2+2+2=7 bytes, matching 2*addrSize+3.
     */
    protected byte[] readBlocks(byte cmd, int addr, int maxbytes, int addrSize, int initialProgress) throws BlulibException {
        try {
            transport.setupInitialProgressBar();
            transport.getTagWrapper();
            Log.i("tagId:", transport.getTagName());
            transport.connectTag();
            transport.selectNdefFile();
            byte[] dataToSend = new byte[2*addrSize + 3];
            dataToSend[0] = cmd;
            byte[] nextChunkBytes = ByteUtils.toBytes(initialProgress, 2);
            dataToSend[1] = nextChunkBytes[0];
            dataToSend[2] = nextChunkBytes[1];
            System.arraycopy(ByteUtils.toBytes(addr, addrSize), 0, dataToSend, 3, addrSize);
            System.arraycopy(ByteUtils.toBytes(maxbytes, 2), 0, dataToSend, 3 + addrSize, 2);
            int timeout = transport.getTimeout();
            while (true) {
                Log.i("timing","start");
                transport.writeFileData(0, dataToSend);
                Log.i("timing","post write command");
                transport.sendInterruptCommand();
                Log.i("timing","post sendInterruptCommand");

                // The timeout is cut to 1 while the tag is closed and reopened, then restored
                // right after reconnecting.
                transport.setTimeout(1);
                Log.i("timing","setTimeout");

                transport.closeTag();
                Log.i("timing","post close");
                Log.i("command",ByteUtils.toHex(dataToSend,','));

                transport.getTagWrapper();
                Log.i("timing","post wait");
                transport.connectTag();
                transport.setTimeout(timeout);
                Log.i("timing","post connect");

                transport.selectNdefFile();
                Log.i("timing","post selectNDEFfile");



                int currentChunk = 0;
                int chunkNo;
                int maxChunk;

                while (true) {
                    byte[] recs25 = transport.readBytes((short)(currentChunk*256), NfcTagSession.readChunkSize);
                    transport.setActive(true);
                    Log.i("timing","post read data");

                    Log.i("chunk",ByteUtils.toHex(recs25,' '));

                    // Each reply starts with status 0xf0, then chunkNo and maxChunk, each addrSize
                    // bytes wide, then the payload. With addrSize 2, the payload starts at byte 5
                    // and chunk n lands at n*(readChunkSize-5) in the buffer.
                    if ((recs25[0] & 0xff) != 0xf0) {
                        Log.w("Unexpected response: ", Integer.toHexString(recs25[0] & 0xff));
                        throw new BlulibException("Unexpected response: " + (recs25[0] & 0xff), recs25[0] & 0xff);
                    }
                    chunkNo = (int)ByteUtils.readUnsigned(recs25, 1,addrSize);
                    maxChunk = (int)ByteUtils.readUnsigned(recs25, 1+addrSize,addrSize);
                    int chunkPayload = NfcTagSession.readChunkSize - 1 - 2*addrSize;
                    // Rejects chunk numbers outside 0..maxChunk and totals whose buffer size would
                    // not fit in an int.
                    if (maxChunk < 0 || chunkNo < 0 || chunkNo > maxChunk
                            || (long) chunkPayload * (maxChunk + 1L) > Integer.MAX_VALUE) {
                        throw new BlulibException("Invalid chunk number: " + chunkNo + "/" + maxChunk);
                    }
                    transport.setCurrentProgress(chunkNo);
                    transport.setMaxProgress(maxChunk);
                    transport.updateProgressBar();

                    // The buffer is sized once from the first reply's maxChunk and kept in the
                    // session, so chunks from earlier attempts survive retries. The check below
                    // rejects chunks that would fall past its end.
                    if (transport.getSavedBytes() == null) {
                        byte[] bintmp = new byte[(NfcTagSession.readChunkSize - 1 - 2*addrSize)*(maxChunk+1)];
                        transport.setSavedBytes(bintmp);
                    }
                    if ((long) chunkPayload * chunkNo + chunkPayload > transport.getSavedBytes().length) {
                        throw new BlulibException("Invalid chunk number: " + chunkNo + "/" + maxChunk);
                    }
                    System.arraycopy(recs25, addrSize*2+1, transport.getSavedBytes(),
                            (NfcTagSession.readChunkSize -1 - 2*addrSize)*chunkNo, NfcTagSession.readChunkSize  -1 - 2*addrSize);

                    ++currentChunk;
                    // at most 32 chunks are read per command before it is resent
                    if (chunkNo >= maxChunk || currentChunk >= 32)
                    {
                        // After the last chunk, or after 32 reads, the start-chunk field is set to
                        // chunkNo+1 so a resent command continues where this pass stopped.
                        nextChunkBytes = ByteUtils.toBytes(chunkNo+1, addrSize);
                        System.arraycopy(nextChunkBytes, 0, dataToSend, 1, addrSize);
                        break;
                    }
                }
                Log.i("timing","post processing");
                // Unless the final chunk has arrived, the outer loop sends the command again.
                if (chunkNo >= maxChunk) {
                    break;
                }
            }
        } finally {
            try {
                // Disconnect errors are swallowed so they cannot replace an exception from the
                // read.
                transport.disconnect();
            } catch (Exception ex) {
                // ignore
            }
        }

        // Returns the whole session buffer, including chunks gathered in earlier attempts.
        return transport.getSavedBytes();
    }

    public void restart() throws BlulibException {
        transport.getTagWrapper();
        finishInteraction();
    }

    /**
     * After finishing the interaction, reads back as many bytes as appAid1 holds and requires them
     * to match a known AID.
     */
    public void recoverAar() throws BlulibException {
        transport.getTagWrapper();
        finishInteraction();
        transport.getTagWrapper();
        transport.connectTag();
        transport.selectNdefFile();

        byte[] aar = transport.readBytes((short)0,NfcTagSession.appAid1.length);
        if (!NfcTagSession.isKnownAid(aar)) {
            throw new BlulibException("Recovery of AAR failed");
        }

    }


    /**
     * Activation is sent only when long recording is supported.
     */
    public void activateIfNeeded() throws CommException, ReadException {
        if (ProfileRegistry.supportsLongRecording()) {
            activate();
        }
    }

    /**
     * Writes the encoded logistics block, then reads back the same length from the same address.
     * Any difference throws VerifyException.
     */
    public void writeBlock(TemperatureRecord rec, int addr) throws BlulibException {
        byte[] encoded = rec.encodeLogistics();
        transport.writeAt(addr, encoded);
        byte[] ret = transport.readBytes((short)addr, encoded.length);
        if (!Arrays.equals(encoded, ret)) {
            throw new VerifyException();
        }
    }
}
