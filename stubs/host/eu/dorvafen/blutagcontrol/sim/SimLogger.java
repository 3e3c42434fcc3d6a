// Stand-in for the BluTag NFC logger device: an ISO 7816-4 tag with files E101, E103 and 0001 whose
// MCU runs the mailbox commands the app writes. Its state is plain fields; render() lays out file 0001.
package eu.dorvafen.blutagcontrol.sim;


import eu.dorvafen.blulib.datalogger.ProfileRegistry;
import eu.dorvafen.blulib.datalogger.TagInfo;
import eu.dorvafen.blulib.datalogger.TagInfo.InfoKey;
import eu.dorvafen.blulib.datalogger.TagInfo.ParamKey;
import eu.dorvafen.blulib.datalogger.TagInfo.TagParameter;
import eu.dorvafen.blulib.exception.LoggerException;
import eu.dorvafen.blulib.nfc.NfcTagSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

public class SimLogger {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final int AAR = 43;
    private static final int CHUNK = 1226;

    // bytes 43 and 44 of file 0001, read as setVersion(firmware, hardware)
    public int firmware = 28;
    public int hardware = 8;
    // state block
    public int dataRepresentation;
    public long calibrationDate;
    public long expirationDate;
    public int utilizedRecordingsCount;
    public int heartbeatDuration = 60;
    public int timeToLive = 365;
    public int referenceTemp;
    public long loggerId = 0x12345678L;
    // bytes 10..14 of E101
    public long tagId = 0x0102030405L;
    // last recording (unix seconds; start FFFFFFFF = waits for the button)
    public long start;
    public long finish;
    public int cycle = 600;
    public int minTemp = 20;
    public int maxTemp = 80;
    public int decisionParam1 = 0x01E0;
    public int decisionParam2 = 0x01E0;
    public int decisionParam3 = 0xFFFF;
    // bit 0 finish PIN set, bit 1 read PIN set; the tag adds bit 2 and the page of the newest sample
    public int pinsInfo;
    public int activationEnergy = 83;
    // logistics JSON (null = none, L 0), or the raw [L u16][gzip] block as stored on the tag
    public String logistics;
    public byte[] logisticsBlock;
    // samples in tenths, oldest first (humidities: tenths of %RH, with dataRepresentation 1;
    // externals with 2); pages 5..31 keep the newest that fit (5184, 2592 in pairs), the EEPROM all
    public short[] temperatures = new short[0];
    public short[] humidities;
    public short[] externals;
    public long lastSampleTime;
    // test knobs: a tag whose AAR is not a logger's; the legacy Payload layout of MainActivity
    public boolean aarKnown = true;
    public boolean legacy;
    // test knob: APDUs the tag still answers before it leaves the field (-1: it stays)
    public int lostAfter = -1;

    private final byte[] file = new byte[8192];
    private final byte[] system = new byte[15];
    private final byte[] cc = {0x00, 0x0F, 0x20, 0x00, (byte) 0xF6, 0x00, (byte) 0xF6, 0x04, 0x06, 0x00, 0x01, 0x20, 0x00, 0x00, 0x00};
    private byte[] selected = file;
    private int pending;
    private long rtc;
    private ByteArrayOutputStream chunks = new ByteArrayOutputStream();

    public SimLogger() {
        render();
    }

    /** A logger with one recording: the first sample taken at its start, one a cycle, the last a cycle ago. */
    public static SimLogger recording(int... samples) {
        SimLogger logger = new SimLogger();
        logger.utilizedRecordingsCount = 1;
        logger.lastSampleTime = System.currentTimeMillis() / 1000 - logger.cycle;
        logger.start = logger.lastSampleTime - (long) (samples.length - 1) * logger.cycle;
        logger.temperatures = new short[samples.length];
        for (int i = 0; i < samples.length; i++) logger.temperatures[i] = (short) samples[i];
        logger.render();
        return logger;
    }

    /** Lays out E101, E103 and file 0001 from the fields; call it after changing them. */
    public void render() {
        Arrays.fill(file, (byte) 0);
        put(system, 10, 5, tagId);
        System.arraycopy(aarKnown ? NfcTagSession.appAid1 : NfcTagSession.appAid11, 0, file, 0, AAR);
        file[AAR] = (byte) firmware;
        file[AAR + 1] = (byte) hardware;
        put(cc, 11, 2, file.length);
        if (legacy) {
            renderPayload();
            return;
        }
        TagInfo p = profile();
        if (p == null) return;
        int pos = AAR + 2;
        for (TagParameter<InfoKey> e : p.getStateEntries()) {
            put(file, pos, width(e.getType()), state(e.getKey()));
            pos += width(e.getType());
        }
        int recSize = dataRepresentation == 6 ? 12 : 10;
        int perPage = 240 / recSize * perRecord(recSize);
        int n = Math.min(temperatures.length, 27 * perPage);
        int interval = cycle * (firmware == 200 || (hardware == 8 && firmware == 30) ? 60 : 1);
        int page = 5;
        for (int k = 0; k * perPage < n; k++) {
            page = 5 + k;
            int count = Math.min(perPage, n - k * perPage);
            int from = temperatures.length - n + k * perPage;
            pack(file, page * 256, recSize, from, count, dataRepresentation == 6 ? 0 : referenceTemp * 10);
            put(file, page * 256 + 240, 4, lastSampleTime - (long) (n - k * perPage - count) * interval);
        }
        int r = AAR + p.getSize() + 3;
        pos = r;
        for (TagParameter<ParamKey> e : p.getLogEntries()) {
            put(file, pos, width(e.getType()), e.getKey() == ParamKey.pinsInfo ? (pinsInfo & 3) | 4 | page << 3 : log(e.getKey()));
            pos += width(e.getType());
        }
        byte[] block = logisticsBlock != null ? logisticsBlock : block(logistics);
        System.arraycopy(block, 0, file, r + p.getRecordingSize() - 2, block.length);
    }

    /** Answers one APDU as the tag does. */
    public byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
        if (ins == 0xA4) {
            if (apdu[2] == 4) {
                pending = 0;
            } else {
                int id = (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF);
                selected = id == 0xE101 ? system : id == 0xE103 ? cc : file;
            }
            return OK;
        }
        if (ins == 0xB0) {
            byte[] answer = Arrays.copyOfRange(selected, offset, offset + (apdu[4] & 0xFF) + 2);
            System.arraycopy(OK, 0, answer, answer.length - 2, 2);
            return answer;
        }
        if (ins == 0xD6 && apdu[0] == (byte) 0xA2) {
            interrupt();
            return OK;
        }
        if (ins == 0xD6) {
            System.arraycopy(apdu, 5, selected, offset, apdu[4] & 0xFF);
            if (offset == 0 && selected == file) pending = apdu[4] == 0 ? 1 : 2;
            return OK;
        }
        return new byte[]{0x6D, 0x00};
    }

    // The MCU: a command written at 0 runs; an empty write at 0 restores the image when it holds a
    // reply (or any non-logger AAR) and else finishes the recording; no write at 0 is "activate".
    private void interrupt() {
        if (pending == 2) {
            command(file[0] & 0xFF);
        } else if (pending == 1) {
            if (!NfcTagSession.isKnownAid(Arrays.copyOf(file, AAR))) {
                render();
            } else if (utilizedRecordingsCount > 0 && finish == 0) {
                finish = now();
                reply(0xF0);
            } else {
                reply(0xF1);
            }
        } else {
            TagInfo p = profile();
            if (p != null && NfcTagSession.isKnownAid(Arrays.copyOf(file, AAR))) {
                int at = AAR + p.getSize() + 3 + p.getRecordingSize() - 2;
                logisticsBlock = Arrays.copyOfRange(file, at, at + 2 + (int) get(file, at, 2));
            }
            if (start == 0xFFFFFFFFL) start = now();
            render();
        }
        pending = 0;
    }

    private void command(int cmd) {
        if (cmd == 0x40) {
            rtc = get(file, 3, 4);
            reply(0xF0);
        } else if (cmd == 0x70 || cmd == 0x00) {
            if (file[1] == 0) chunks.reset();
            chunks.write(file, 4, CHUNK);
            if (file[1] == file[2]) {
                TagInfo p = profile();
                start(chunks.toByteArray(), cmd == 0x70 ? p.getExtraEntries() : p.getParamEntries());
            }
            reply(0xF0);
        } else if (cmd == 0x20) {
            eeprom((int) get(file, 1, 2));
        }
    }

    // A new recording from the settings (70) or parameters (00) payload: fields, then [L][gzip].
    private void start(byte[] payload, ArrayList<TagParameter<ParamKey>> entries) {
        int pos = 0;
        long readPin = 0xFFFF, finishPin = 0xFFFF, delay = 0;
        for (TagParameter<ParamKey> e : entries) {
            long v = get(payload, pos, width(e.getType()));
            pos += width(e.getType());
            switch (e.getKey()) {
                case measurementCycle: cycle = (int) v; break;
                case minTemp: minTemp = (short) v; break;
                case maxTemp: maxTemp = (short) v; break;
                case decisionParam1: decisionParam1 = (int) v; break;
                case decisionParam2: decisionParam2 = (int) v; break;
                case decisionParam3: decisionParam3 = (int) v; break;
                case readTempPin: readPin = v; break;
                case finishRecordingPin: finishPin = v; break;
                case startRecordingDelay: delay = v; break;
                case activationEnergy: case deltaTrigger: activationEnergy = (int) v; break;
                case dateTimeForRTC: rtc = v; break;
                default: break;
            }
        }
        logisticsBlock = Arrays.copyOfRange(payload, pos, pos + 2 + (int) get(payload, pos, 2));
        utilizedRecordingsCount++;
        start = delay == 0x8000 ? 0xFFFFFFFFL : rtc + delay * 60;
        finish = 0;
        pinsInfo = (finishPin != 0xFFFF ? 1 : 0) | (readPin != 0xFFFF ? 2 : 0);
        temperatures = new short[0];
        humidities = null;
        externals = null;
        lastSampleTime = 0;
    }

    // EEPROM read: from chunk `first` on, up to 32 pages of F0, chunkNo, maxChunk, 241 payload bytes
    // (one sample record of 241 bytes each).
    private void eeprom(int first) {
        int per = perRecord(241);
        int max = Math.max(1, (temperatures.length + per - 1) / per) - 1;
        byte[] all = new byte[(max + 1) * 241];
        pack(all, 0, 241, 0, temperatures.length, referenceTemp * 10);
        for (int k = 0; k < 32 && first + k <= max; k++) {
            file[k * 256] = (byte) 0xF0;
            put(file, k * 256 + 1, 2, first + k);
            put(file, k * 256 + 3, 2, max);
            System.arraycopy(all, (first + k) * 241, file, k * 256 + 5, 241);
        }
    }

    // Legacy layout: NLEN + AAR, then the Payload at 43 (fw, hw, ..., 9-bit deltas from 154).
    private void renderPayload() {
        int at = AAR;
        file[at + 2] = (byte) dataRepresentation;
        put(file, at + 132, 2, cycle);
        put(file, at + 134, 4, calibrationDate);
        put(file, at + 138, 4, start);
        file[at + 143] = (byte) referenceTemp;
        put(file, at + 144, 2, minTemp);
        put(file, at + 146, 2, maxTemp);
        put(file, at + 148, 2, decisionParam1);
        put(file, at + 150, 2, decisionParam2);
        put(file, at + 152, 2, decisionParam3);
        for (int i = 0; i < temperatures.length; i++) {
            put9(file, at + 154, i, temperatures[i] - referenceTemp * 10);
        }
        put(cc, 11, 2, at + 154 + (temperatures.length * 9 + 7) / 8);
    }

    private void reply(int code) {
        file[0] = (byte) code;
        file[1] = 0;
        file[2] = 0;
    }

    private TagInfo profile() {
        try {
            return ProfileRegistry.getProfile(firmware, hardware);
        } catch (LoggerException e) {
            return null;
        }
    }

    private long state(InfoKey key) {
        switch (key) {
            case dataRepresentation: return dataRepresentation;
            case calibrationDate: return calibrationDate;
            case loggerExpirationDate: return expirationDate;
            case utilizedRecordingsCount: return utilizedRecordingsCount;
            case heartbeatDuration: return heartbeatDuration;
            case timeToLive: return timeToLive;
            case lastRecordingStartDate: return start;
            case referenceTemp: return referenceTemp;
            case loggerId: return loggerId;
            default: return 0;
        }
    }

    private long log(ParamKey key) {
        switch (key) {
            case registrationStartDate: return start;
            case registrationFinishDate: return finish;
            case measurementCycle: return cycle;
            case minTemp: return minTemp;
            case maxTemp: return maxTemp;
            case decisionParam1: return decisionParam1;
            case decisionParam2: return decisionParam2;
            case decisionParam3: return decisionParam3;
            case activationEnergy: case deltaTrigger: return activationEnergy;
            default: return 0;
        }
    }

    // Sample records: byte 0 = used slots, then 9-bit two's-complement slots packed LSB first;
    // with humidity (slot = %RH tenths / 2, unsigned) or external probe the slots go in pairs.
    private int perRecord(int recSize) {
        return (recSize - 1) * 8 / 9 / (dataRepresentation == 1 || dataRepresentation == 2 ? 2 : 1);
    }

    private void pack(byte[] out, int off, int recSize, int from, int count, int base) {
        int pairs = dataRepresentation == 1 || dataRepresentation == 2 ? 2 : 1;
        int per = perRecord(recSize);
        for (int i = 0; i < count; i++) {
            int rec = off + i / per * recSize;
            int slot = i % per * pairs;
            out[rec] = (byte) (slot + pairs);
            put9(out, rec + 1, slot, temperatures[from + i] - base);
            if (pairs == 2) {
                put9(out, rec + 1, slot + 1, dataRepresentation == 1 ? humidities[from + i] / 2 : externals[from + i] - base);
            }
        }
    }

    private static void put9(byte[] out, int off, int slot, int value) {
        for (int bit = 0; bit < 9; bit++) {
            int p = slot * 9 + bit;
            if ((value >> bit & 1) != 0) out[off + p / 8] |= (byte) (1 << p % 8);
        }
    }

    private static byte[] block(String json) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        if (json != null) {
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        byte[] b = out.toByteArray();
        put(b, 0, 2, b.length - 2);
        return b;
    }

    private static int width(TagInfo.DataType type) {
        switch (type) {
            case UBYTE1: return 1;
            case UBYTE2: case SBYTE2: return 2;
            case UBYTE3: return 3;
            case UBYTE4: case DATE: return 4;
            case UBYTE5: return 5;
            default: return 0;
        }
    }

    private static void put(byte[] b, int off, int size, long value) {
        for (int i = size - 1; i >= 0; i--, value >>= 8) b[off + i] = (byte) value;
    }

    private static long get(byte[] b, int off, int size) {
        long v = 0;
        for (int i = 0; i < size; i++) v = v << 8 | (b[off + i] & 0xFF);
        return v;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
