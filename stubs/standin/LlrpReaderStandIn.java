/*
 * Stand-in for an LLRP UHF RFID reader (LLRP 1.0.1 / 1.1 over TCP, standard port 5084): the
 * reader the app's LLRP chip timing and tag writer (llrplib) connect to. It keeps
 * ROSpecs, AccessSpecs, transmit settings and the keep-alive period as the app configures them,
 * reads the tags it is given while a ROSpec is active and reports them in RO_ACCESS_REPORTs
 * (EPC-96, AntennaID, PeakRSSI, first/last seen UTC, seen count, as the report spec selects),
 * and carries out C1G2 writes of an enabled AccessSpec on the tag it targets.
 *
 * Tags: EPC hex [@TIME[@ANTENNA[@RSSI]]], more on standard input. Start:
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.LlrpReaderStandIn -Dexec.arguments=5084,E20034120000000000001234
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds ROSpecs, AccessSpecs, transmit settings and rewritten EPCs in fields that the request loop
 * in serve and the readTags thread both use under the object's lock, so a START_ROSPEC takes
 * effect on the thread's next 50 ms poll. Replies carry fewer parameters than a reader sends, as
 * noted below.
 */
public class LlrpReaderStandIn extends StandIn {
    // message types (LLRP 1.1 section 16)
    static final int GET_READER_CAPABILITIES = 1, GET_READER_CONFIG = 2, SET_READER_CONFIG = 3,
            CLOSE_CONNECTION = 14, ADD_ROSPEC = 20, DELETE_ROSPEC = 21, START_ROSPEC = 22,
            STOP_ROSPEC = 23, ENABLE_ROSPEC = 24, DISABLE_ROSPEC = 25, GET_ROSPECS = 26,
            ADD_ACCESSSPEC = 40, DELETE_ACCESSSPEC = 41, ENABLE_ACCESSSPEC = 42,
            DISABLE_ACCESSSPEC = 43, GET_SUPPORTED_VERSION = 46, SET_PROTOCOL_VERSION = 47,
            GET_REPORT = 60, RO_ACCESS_REPORT = 61, KEEPALIVE = 62, READER_EVENT_NOTIFICATION = 63,
            ENABLE_EVENTS_AND_REPORTS = 64, KEEPALIVE_ACK = 72, ERROR_MESSAGE = 100;
    // status codes
    static final int SUCCESS = 0, FIELD_ERROR = 101, UNSUPPORTED_MESSAGE = 109, UNSUPPORTED_VERSION = 110;
    // TagReportContentSelector bits
    static final int ANTENNA_ID = 0x1000, CHANNEL_INDEX = 0x0800, PEAK_RSSI = 0x0400,
            FIRST_SEEN = 0x0200, LAST_SEEN = 0x0100, SEEN_COUNT = 0x0080, ROSPEC_ID = 0x8000,
            SPEC_INDEX = 0x4000, INVENTORY_SPEC_ID = 0x2000, ACCESSSPEC_ID = 0x0040;

    static final int MAX_ANTENNAS = 4;
    static final int MAX_POWER_INDEX = 81; // power table: index i is 10.00 dBm + (i-1) * 0.25 dB

    static final class RoSpec {
        int id;
        int priority;
        int state;            // 0 disabled, 1 inactive, 2 active
        int startTrigger;     // 0 null, 1 immediate, 2 periodic, 3 GPI
        int[] antennas = {0};
        int reportTrigger = 2; // without a report spec: after N tags
        int n = 1;
        int selector = ANTENNA_ID | PEAK_RSSI | FIRST_SEEN | LAST_SEEN | SEEN_COUNT;
    }

    static final class AccessSpec {
        int id;
        int state;            // 0 disabled, 1 active
        int operationCount;   // 0: no limit
        int bank = 1;
        int pointer;          // bits
        byte[] mask = new byte[0];
        byte[] data = new byte[0];
        int opSpecId;
        int writeBank;
        int wordPointer;
        byte[] writeData;
    }

    // reader state, kept across connections like a real reader
    private final Map<Integer, RoSpec> roSpecs = new LinkedHashMap<>();
    private final Map<Integer, AccessSpec> accessSpecs = new LinkedHashMap<>();
    private final Map<String, String> writtenTags = new HashMap<>();
    private final List<byte[]> heldTags = new ArrayList<>();
    private int keepAlivePeriod;     // ms, 0: none
    private int hopTable = 1, channelIndex = 1, powerIndex = MAX_POWER_INDEX;
    private final boolean[] gpo = new boolean[5];

    // per connection
    private OutputStream out;
    private int version;
    private int messageId = 1000;

    public LlrpReaderStandIn(int port, List<Passing> tags) {
        super(port, tags);
    }

    public static void main(String[] args) throws IOException {
        runMain(args, LlrpReaderStandIn::new);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        out = socket.getOutputStream();
        version = 1;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reading = new Thread(() -> readTags(socket), "LLRP tags");
        reading.setDaemon(true);
        // the reader announces itself with a ConnectionAttemptEvent (status 0: success)
        send(READER_EVENT_NOTIFICATION, nextId(), new Bytes().tlv(246, new Bytes()
                .tlv(128, new Bytes().u64(System.currentTimeMillis() * 1000))
                .tlv(256, new Bytes().u16(0))));
        reading.start();
        try {
            while (!socket.isClosed()) {
                byte[] header = new byte[10];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                int versionAndType = h.getShort() & 0xFFFF;
                int length = h.getInt();
                int id = h.getInt();
                byte[] body = new byte[length - 10];
                in.readFully(body);
                synchronized (this) {
                    if (!handle((versionAndType >> 10) & 7, versionAndType & 0x3FF, id, ByteBuffer.wrap(body)))
                        socket.close();
                }
            }
        } finally {
            synchronized (this) {
                out = null;
            }
        }
    }

    /** Answers one request; false closes the connection. */
    private boolean handle(int requestVersion, int type, int id, ByteBuffer body) throws IOException {
        switch (type) {
            case GET_SUPPORTED_VERSION:
                log("GET_SUPPORTED_VERSION");
                send(type + 10, id, new Bytes().u8(version).u8(2).add(status(SUCCESS, "")));
                break;
            case SET_PROTOCOL_VERSION: {
                int wanted = body.get() & 0xFF;
                boolean ok = wanted == 1 || wanted == 2;
                if (ok)
                    version = wanted;
                log("SET_PROTOCOL_VERSION " + wanted);
                send(type + 10, id, status(ok ? SUCCESS : UNSUPPORTED_VERSION, ok ? "" : "Unsupported version"));
                break;
            }
            case GET_READER_CAPABILITIES:
                log("GET_READER_CAPABILITIES");
                // Any non-zero RequestedData gets only GeneralDeviceCapabilities, and 0 (all)
                // leaves out LLRPCapabilities and the air protocol capabilities, which a real
                // reader includes.
                send(type + 10, id, capabilities((body.get() & 0xFF) == 0));
                break;
            case GET_READER_CONFIG:
                log("GET_READER_CONFIG");
                // The request body is ignored: this always returns one AntennaConfiguration for
                // antenna 1 holding only RFTransmitter, where a real reader returns what
                // RequestedData and the antenna ID select.
                send(type + 10, id, status(SUCCESS, "").tlv(222, new Bytes().u16(1)
                        .tlv(224, new Bytes().u16(hopTable).u16(channelIndex).u16(powerIndex))));
                break;
            case SET_READER_CONFIG:
                setReaderConfig(body);
                send(type + 10, id, status(SUCCESS, ""));
                break;
            case ADD_ROSPEC:
                send(type + 10, id, addRoSpec(body));
                break;
            case DELETE_ROSPEC:
            case START_ROSPEC:
            case STOP_ROSPEC:
            case ENABLE_ROSPEC:
            case DISABLE_ROSPEC:
                send(type + 10, id, roSpecCommand(type, body.getInt()));
                break;
            case GET_ROSPECS: {
                Bytes reply = status(SUCCESS, "");
                // Each ROSpec comes back with only its id, priority and state, where a real reader
                // returns the whole ROSpec as added, with its boundary, AISpec and report spec
                // parameters.
                for (RoSpec spec : roSpecs.values())
                    reply.tlv(177, new Bytes().u32(spec.id).u8(spec.priority).u8(spec.state));
                send(type + 10, id, reply);
                break;
            }
            case ADD_ACCESSSPEC:
                send(type + 10, id, addAccessSpec(body));
                break;
            case DELETE_ACCESSSPEC:
            case ENABLE_ACCESSSPEC:
            case DISABLE_ACCESSSPEC:
                send(type + 10, id, accessSpecCommand(type, body.getInt()));
                break;
            case GET_REPORT:
                log("GET_REPORT, " + heldTags.size() + " tag report(s) held");
                sendReport(id, heldTags);
                heldTags.clear();
                break;
            case ENABLE_EVENTS_AND_REPORTS:
            case KEEPALIVE_ACK:
                break;
            case CLOSE_CONNECTION:
                log("CLOSE_CONNECTION");
                send(4, id, status(SUCCESS, ""));
                return false;
            default:
                log("unsupported message " + type);
                send(ERROR_MESSAGE, id, status(UNSUPPORTED_MESSAGE, "Unsupported message type " + type));
        }
        return true;
    }

    private Bytes capabilities(boolean all) {
        byte[] firmware = "stand-in 1.0".getBytes(StandardCharsets.US_ASCII);
        // GeneralDeviceCapabilities: max antennas, flags (UTC clock), manufacturer 0, model 0
        Bytes reply = status(SUCCESS, "").tlv(137, new Bytes().u16(MAX_ANTENNAS).u16(0x4000)
                .u32(0).u32(0).u16(firmware.length).add(firmware));
        if (all) {
            reply.tlv(141, new Bytes().u16(4).u16(gpo.length - 1));
            Bytes table = new Bytes();
            for (int i = 1; i <= MAX_POWER_INDEX; i++)
                table.tlv(145, new Bytes().u16(i).u16(1000 + (i - 1) * 25));
            reply.tlv(143, new Bytes().u16(840).u16(1).tlv(144, table));
        }
        return reply;
    }

    private void setReaderConfig(ByteBuffer body) {
        // ResetToFactoryDefault is read and ignored, where a real reader first resets its
        // configuration when it is set; the AntennaConfiguration's antenna ID is skipped too, so
        // one transmit setting serves every antenna.
        body.get(); // ResetToFactoryDefault
        forEachParam(body, (type, p) -> {
            if (type == 222) {              // AntennaConfiguration
                p.getShort();
                forEachParam(p, (sub, q) -> {
                    if (sub == 224) {       // RFTransmitter
                        hopTable = q.getShort();
                        channelIndex = q.getShort();
                        powerIndex = q.getShort();
                        log("transmit power index " + powerIndex + ", hop table " + hopTable + ", channel " + channelIndex);
                    }
                });
            } else if (type == 220) {       // KeepaliveSpec
                int trigger = p.get();
                int period = p.getInt();
                keepAlivePeriod = trigger == 1 ? period : 0;
                log("keep-alive every " + keepAlivePeriod + " ms");
            } else if (type == 219) {       // GPOWriteData
                int port = p.getShort();
                boolean on = (p.get() & 0x80) != 0;
                if (port > 0 && port < gpo.length)
                    gpo[port] = on;
                log("GPO " + port + (on ? " on" : " off"));
            }
        });
    }

    private Bytes addRoSpec(ByteBuffer body) {
        if ((body.getShort() & 0x3FF) != 177)
            return status(FIELD_ERROR, "ROSpec parameter missing");
        int length = body.getShort() & 0xFFFF;
        ByteBuffer p = body.slice();
        p.limit(Math.min(length - 4, p.remaining()));
        RoSpec spec = new RoSpec();
        spec.id = p.getInt();
        spec.priority = p.get() & 0xFF;
        spec.state = p.get() & 0xFF;
        if (spec.state != 0)
            return status(FIELD_ERROR, "A new ROSpec must be disabled");
        if (roSpecs.containsKey(spec.id))
            return status(FIELD_ERROR, "ROSpec " + spec.id + " exists");
        // Stop triggers are not kept, so a ROSpec stays active until STOP_ROSPEC or
        // DISABLE_ROSPEC, and priority is stored but never orders anything, where a real reader
        // honours both.
        forEachParam(p, (type, q) -> {
            if (type == 178)                // ROBoundarySpec
                forEachParam(q, (sub, r) -> {
                    if (sub == 179)
                        spec.startTrigger = r.get();
                });
            else if (type == 183) {         // AISpec
                spec.antennas = new int[q.getShort()];
                for (int i = 0; i < spec.antennas.length; i++)
                    spec.antennas[i] = q.getShort();
            } else if (type == 237) {       // ROReportSpec
                spec.reportTrigger = q.get();
                spec.n = q.getShort();
                forEachParam(q, (sub, r) -> {
                    if (sub == 238)
                        spec.selector = r.getShort() & 0xFFFF;
                });
            }
        });
        roSpecs.put(spec.id, spec);
        log("ADD_ROSPEC " + spec.id + ", start trigger " + spec.startTrigger + ", report trigger "
                + spec.reportTrigger + ", N " + spec.n + ", content 0x" + Integer.toHexString(spec.selector));
        return status(SUCCESS, "");
    }

    private Bytes roSpecCommand(int type, int id) {
        String[] names = {"DELETE_ROSPEC", "START_ROSPEC", "STOP_ROSPEC", "ENABLE_ROSPEC", "DISABLE_ROSPEC"};
        log(names[type - DELETE_ROSPEC] + " " + id);
        // Only DELETE treats id 0 as all ROSpecs; in LLRP, ENABLE_ROSPEC and DISABLE_ROSPEC with
        // id 0 also act on all of them, which gives a field error here.
        if (type == DELETE_ROSPEC && id == 0) {
            roSpecs.clear();
            return status(SUCCESS, "");
        }
        RoSpec spec = roSpecs.get(id);
        if (spec == null)
            return status(FIELD_ERROR, "No ROSpec " + id);
        switch (type) {
            case DELETE_ROSPEC:
                roSpecs.remove(id);
                break;
            case START_ROSPEC:
                if (spec.state == 0)
                    return status(FIELD_ERROR, "ROSpec " + id + " is disabled");
                spec.state = 2;
                break;
            case STOP_ROSPEC:
                if (spec.state != 2)
                    return status(FIELD_ERROR, "ROSpec " + id + " is not active");
                spec.state = 1;
                break;
            case ENABLE_ROSPEC:
                // an immediate start trigger starts it at once
                spec.state = spec.startTrigger == 1 ? 2 : 1;
                break;
            default:
                spec.state = 0;
        }
        return status(SUCCESS, "");
    }

    private Bytes addAccessSpec(ByteBuffer body) {
        if ((body.getShort() & 0x3FF) != 207)
            return status(FIELD_ERROR, "AccessSpec parameter missing");
        body.getShort();
        AccessSpec spec = new AccessSpec();
        spec.id = body.getInt();
        // Antenna and ROSpec id are skipped, so the AccessSpec applies to reads from any antenna
        // and ROSpec, where a reader limits it to the ones named (0: any); an AccessSpec added as
        // active is also accepted, though LLRP requires it to be added disabled.
        body.getShort();                    // antenna
        body.get();                         // air protocol
        spec.state = body.get();
        body.getInt();                      // ROSpec id, 0: any
        forEachParam(body, (type, p) -> {
            if (type == 208) {              // AccessSpecStopTrigger
                int trigger = p.get();
                int count = p.getShort();
                spec.operationCount = trigger == 1 ? count : 0;
            } else if (type == 209)         // AccessCommand
                forEachParam(p, (sub, q) -> {
                    if (sub == 338)         // C1G2TagSpec
                        forEachParam(q, (t, r) -> {
                            if (t == 339) { // C1G2TargetTag
                                spec.bank = (r.get() & 0xC0) >> 6;
                                spec.pointer = r.getShort();
                                spec.mask = new byte[(r.getShort() + 7) / 8];
                                r.get(spec.mask);
                                spec.data = new byte[(r.getShort() + 7) / 8];
                                r.get(spec.data);
                            }
                        });
                    else if (sub == 342) {  // C1G2Write
                        spec.opSpecId = q.getShort();
                        q.getInt();         // access password
                        spec.writeBank = (q.get() & 0xC0) >> 6;
                        spec.wordPointer = q.getShort();
                        spec.writeData = new byte[q.getShort() * 2];
                        q.get(spec.writeData);
                    }
                });
        });
        if (accessSpecs.containsKey(spec.id))
            return status(FIELD_ERROR, "AccessSpec " + spec.id + " exists");
        accessSpecs.put(spec.id, spec);
        log("ADD_ACCESSSPEC " + spec.id + ", target " + hex(spec.data)
                + (spec.writeData != null ? ", write " + hex(spec.writeData) : ""));
        return status(SUCCESS, "");
    }

    private Bytes accessSpecCommand(int type, int id) {
        log((type == DELETE_ACCESSSPEC ? "DELETE" : type == ENABLE_ACCESSSPEC ? "ENABLE" : "DISABLE") + "_ACCESSSPEC " + id);
        if (type == DELETE_ACCESSSPEC && id == 0) {
            accessSpecs.clear();
            return status(SUCCESS, "");
        }
        AccessSpec spec = accessSpecs.get(id);
        if (spec == null)
            return status(FIELD_ERROR, "No AccessSpec " + id);
        if (type == DELETE_ACCESSSPEC)
            accessSpecs.remove(id);
        else
            spec.state = type == ENABLE_ACCESSSPEC ? 1 : 0;
        return status(SUCCESS, "");
    }

    /** Reads the given tags while a ROSpec is active; sends keep-alives as configured. */
    private void readTags(Socket socket) {
        long lastKeepAlive = System.currentTimeMillis();
        while (!socket.isClosed()) {
            sleep(50);
            synchronized (this) {
                if (out == null)
                    return;
                try {
                    if (keepAlivePeriod > 0 && System.currentTimeMillis() - lastKeepAlive >= keepAlivePeriod) {
                        lastKeepAlive = System.currentTimeMillis();
                        send(KEEPALIVE, nextId(), new Bytes());
                    }
                    RoSpec active = null;
                    for (RoSpec spec : roSpecs.values())
                        if (spec.state == 2)
                            active = spec;
                    if (active == null)
                        continue;
                    Passing tag;
                    while ((tag = pending.poll()) != null) {
                        byte[] data = tagReport(active, tag);
                        // N is ignored: each read goes out at once in its own RO_ACCESS_REPORT,
                        // where a real reader gathers up to N tag reports (N 0: until the spec
                        // ends) before sending.
                        if (active.reportTrigger == 0) {
                            heldTags.add(data);
                        } else {
                            List<byte[]> one = new ArrayList<>();
                            one.add(data);
                            sendReport(nextId(), one);
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    /** TagReportData for one read, running a matching write AccessSpec on the tag. */
    private byte[] tagReport(RoSpec spec, Passing tag) {
        String epcHex = writtenTags.getOrDefault(tag.tag.toUpperCase(), tag.tag.toUpperCase());
        byte[] epc = bytes(epcHex);
        int antenna = Integer.parseInt(tag.more(0, String.valueOf(spec.antennas[0] == 0 ? 1 : spec.antennas[0])));
        int rssi = Integer.parseInt(tag.more(1, "-55"));
        long micros = tag.time() * 1000;
        Bytes data = new Bytes();
        if (epc.length == 12)
            data.u8(0x80 | 13).add(epc);                            // EPC-96
        else
            data.tlv(241, new Bytes().u16(epc.length * 8).add(epc)); // EPCData
        int selector = spec.selector;
        if ((selector & ROSPEC_ID) != 0)
            data.u8(0x80 | 9).u32(spec.id);
        if ((selector & SPEC_INDEX) != 0)
            data.u8(0x80 | 14).u16(1);
        if ((selector & INVENTORY_SPEC_ID) != 0)
            data.u8(0x80 | 10).u16(1);
        if ((selector & ANTENNA_ID) != 0)
            data.u8(0x80 | 1).u16(antenna);
        if ((selector & PEAK_RSSI) != 0)
            data.u8(0x80 | 6).u8(rssi);
        if ((selector & CHANNEL_INDEX) != 0)
            data.u8(0x80 | 7).u16(channelIndex);
        if ((selector & FIRST_SEEN) != 0)
            data.u8(0x80 | 2).u64(micros);
        if ((selector & LAST_SEEN) != 0)
            data.u8(0x80 | 4).u64(micros);
        if ((selector & SEEN_COUNT) != 0)
            data.u8(0x80 | 8).u16(1);
        for (AccessSpec access : new ArrayList<>(accessSpecs.values())) {
            if (access.state != 1 || access.writeData == null || !matches(access, epc))
                continue;
            if ((selector & ACCESSSPEC_ID) != 0)
                data.u8(0x80 | 16).u32(access.id);
            byte[] written = epc.clone();
            int offset = (access.wordPointer - 2) * 2;   // EPC bank: words 0-1 are CRC and PC
            int words = 0;
            // Only writes to the EPC bank that fall inside the EPC are carried out; any other bank
            // or range is reported as a memory overrun, where a real tag writes any bank within
            // its memory.
            if (access.writeBank == 1 && offset >= 0 && offset + access.writeData.length <= written.length) {
                System.arraycopy(access.writeData, 0, written, offset, access.writeData.length);
                words = access.writeData.length / 2;
                writtenTags.put(tag.tag.toUpperCase(), hex(written));
                log("wrote " + hex(written) + " over " + epcHex);
            }
            // C1G2WriteOpSpecResult: 0 success, 1 tag memory overrun
            data.tlv(350, new Bytes().u8(words > 0 ? 0 : 1).u16(access.opSpecId).u16(words));
            if (access.operationCount > 0 && --access.operationCount == 0)
                accessSpecs.remove(access.id);
            break;
        }
        log("tag " + epcHex + " at " + tag.time() + ", antenna " + antenna + ", RSSI " + rssi);
        return new Bytes().tlv(240, new Bytes().add(data.toBytes())).toBytes();
    }

    private static boolean matches(AccessSpec access, byte[] epc) {
        // Only a target in the EPC bank starting at bit 32 can match, where a reader matches
        // whatever bank and bit pointer the AccessSpec gives.
        if (access.bank != 1 || access.pointer != 32)
            return false;
        for (int i = 0; i < access.data.length; i++) {
            int mask = i < access.mask.length ? access.mask[i] : 0xFF;
            int value = i < epc.length ? epc[i] : 0;
            if (((value ^ access.data[i]) & mask) != 0)
                return false;
        }
        return true;
    }

    private void sendReport(int id, List<byte[]> tagReports) throws IOException {
        Bytes body = new Bytes();
        for (byte[] report : tagReports)
            body.add(report);
        send(RO_ACCESS_REPORT, id, body);
    }

    private Bytes status(int code, String description) {
        byte[] text = description.getBytes(StandardCharsets.UTF_8);
        return new Bytes().tlv(287, new Bytes().u16(code).u16(text.length).add(text));
    }

    private int nextId() {
        return messageId++;
    }

    private synchronized void send(int type, int id, Bytes body) throws IOException {
        if (out == null)
            return;
        byte[] b = body.toBytes();
        Bytes message = new Bytes().u16((version << 10) | type).u32(10 + b.length).u32(id).add(b);
        out.write(message.toBytes());
        out.flush();
    }

    interface ParamHandler {
        void param(int type, ByteBuffer body);
    }

    /** Calls back for each TLV parameter from the position to the limit. */
    static void forEachParam(ByteBuffer buffer, ParamHandler handler) {
        while (buffer.remaining() >= 4) {
            int start = buffer.position();
            int type = buffer.getShort() & 0x3FF;
            int length = buffer.getShort() & 0xFFFF;
            if (length < 4 || start + length > buffer.limit())
                return;
            ByteBuffer body = buffer.slice();
            body.limit(length - 4);
            handler.param(type, body);
            buffer.position(start + length);
        }
    }

    static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0)
            hex = "0" + hex;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    /** Big-endian message builder. */
    static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v);
            return this;
        }

        Bytes u16(int v) {
            out.write(v >> 8);
            out.write(v);
            return this;
        }

        Bytes u32(int v) {
            u16(v >>> 16);
            return u16(v);
        }

        Bytes u64(long v) {
            u32((int) (v >>> 32));
            return u32((int) v);
        }

        Bytes add(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Bytes add(Bytes b) {
            return add(b.toBytes());
        }

        /** A TLV parameter: type, length (with its 4-byte header), value. */
        Bytes tlv(int type, Bytes value) {
            byte[] v = value.toBytes();
            return u16(type & 0x3FF).u16(4 + v.length).add(v);
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }
}
