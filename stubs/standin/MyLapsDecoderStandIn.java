/*
 * Stand-in for a MyLaps P3 decoder on TCP (default port 5403), the device behind the app's
 * MyLaps chip timing (mylapslib). Records are little-endian: SOR 0x8E, version 2,
 * length, CRC16, flags, type, fields (id, length, value), EOR 0x8F; 0x8D escapes a special byte
 * inside a record (byte + 0x20). It answers GETTIME (0x24) with its clock, a PING with a STATUS
 * record, sends STATUS every 5 s, and after the first GETTIME of a connection sends a PASSING
 * record (0x01) for each transponder it is given.
 *
 * Transponders: ID[@TIME[@STRENGTH[@HITS]]], more on standard input. Start:
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.MyLapsDecoderStandIn -Dexec.arguments=5403,KX-1234567
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Each connection has a read loop that gathers bytes from SOR to EOR, unescapes them and checks
 * the CRC computed with the CRC field zeroed. A daemon thread sends STATUS every 5 s and, once a
 * GETTIME has set timeAsked, turns pending transponders into PASSING records. send is synchronized
 * because both threads write to the same stream, and passingNumber is not reset in serve, so
 * passing numbers keep counting across connections.
 */
public class MyLapsDecoderStandIn extends StandIn {
    static final int SOR = 0x8E, EOR = 0x8F, ESC = 0x8D;
    static final int PASSING = 0x01, STATUS = 0x02, PING = 0x20, GET_TIME = 0x24, ERROR = 0xFFFF;
    static final int DECODER_ID = 0x00112233;

    private static final int[] TABLE = new int[256];

    static {
        // CRC-16, polynomial 0x1021, MSB first
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int j = 0; j < 8; j++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            TABLE[i] = crc & 0xFFFF;
        }
    }

    private int passingNumber;
    private OutputStream out;
    private volatile boolean timeAsked;

    public MyLapsDecoderStandIn(int port, List<Passing> transponders) {
        super(port, transponders);
    }

    public static void main(String[] args) throws IOException {
        runMain(args, MyLapsDecoderStandIn::new);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        out = socket.getOutputStream();
        timeAsked = false;
        Thread sender = new Thread(() -> sendPassings(socket), "P3 passings");
        sender.setDaemon(true);
        sender.start();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream frame = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == SOR) {
                frame = new ByteArrayOutputStream();
                frame.write(b);
            } else if (frame != null) {
                frame.write(b);
                if (b == EOR) {
                    handle(unescape(frame.toByteArray()));
                    frame = null;
                }
            }
        }
    }

    private void handle(byte[] record) throws IOException {
        if (record.length < 11)
            return;
        int crc = u16(record, 4);
        record[4] = 0;
        record[5] = 0;
        int type = u16(record, 8);
        if (crc(record) != crc) {
            log(String.format("record 0x%02X with a bad CRC", type));
            send(new Record(ERROR).u8(1).u8(2).u16(1).text(2, "CRC error"));
            return;
        }
        switch (type) {
            case GET_TIME: {
                long micros = deviceTime(System.currentTimeMillis()) * 1000;
                log("GETTIME, answered " + micros + " us");
                send(new Record(GET_TIME).u8(0x01).u8(8).u64(micros).u8(0x81).u8(4).u32(DECODER_ID));
                timeAsked = true;
                break;
            }
            case PING:
                log("PING");
                sendStatus();
                break;
            default:
                log(String.format("record type 0x%02X not supported", type));
                send(new Record(ERROR).u8(1).u8(2).u16(2).text(2, "Unsupported record"));
        }
    }

    private void sendPassings(Socket socket) {
        long lastStatus = System.currentTimeMillis();
        try {
            while (!socket.isClosed()) {
                sleep(50);
                if (System.currentTimeMillis() - lastStatus >= 5000) {
                    lastStatus = System.currentTimeMillis();
                    sendStatus();
                }
                if (!timeAsked)
                    continue;
                Passing p;
                while ((p = pending.poll()) != null) {
                    long micros = p.time() * 1000;
                    byte[] id = p.tag.getBytes(StandardCharsets.UTF_8);
                    Record r = new Record(PASSING)
                            .u8(0x01).u8(4).u32(++passingNumber)
                            .u8(0x0A).u8(id.length).bytes(id)
                            .u8(0x04).u8(8).u64(deviceTime(p.time()) * 1000)
                            .u8(0x10).u8(8).u64(micros)
                            .u8(0x05).u8(2).u16(Integer.parseInt(p.more(0, "120")))
                            .u8(0x06).u8(2).u16(Integer.parseInt(p.more(1, "30")))
                            .u8(0x08).u8(2).u16(0)
                            .u8(0x81).u8(4).u32(DECODER_ID);
                    log("PASSING " + passingNumber + " " + p.tag + " at " + p.time());
                    send(r);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void sendStatus() throws IOException {
        send(new Record(STATUS).u8(0x01).u8(2).u16(12).u8(0x07).u8(2).u16(21)
                .u8(0x06).u8(1).u8(0).u8(0x0A).u8(1).u8(0).u8(0x81).u8(4).u32(DECODER_ID));
    }

    private synchronized void send(Record record) throws IOException {
        byte[] r = record.finish();
        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        escaped.write(r[0]);
        for (int i = 1; i < r.length - 1; i++) {
            int b = r[i] & 0xFF;
            if (b == SOR || b == EOR || b == ESC) {
                escaped.write(ESC);
                escaped.write(b + 0x20);
            } else
                escaped.write(b);
        }
        escaped.write(r[r.length - 1]);
        out.write(escaped.toByteArray());
        out.flush();
    }

    static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            int b = frame[i] & 0xFF;
            if (b == ESC && i + 1 < frame.length)
                plain.write((frame[++i] & 0xFF) - 0x20);
            else
                plain.write(b);
        }
        return plain.toByteArray();
    }

    static int crc(byte[] record) {
        int crc = 0xFFFF;
        for (byte b : record)
            crc = ((crc << 8) ^ TABLE[(crc >> 8) & 0xFF] ^ (b & 0xFF)) & 0xFFFF;
        return crc;
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    /** One record being built, little-endian; finish() adds EOR, length and CRC. */
    static final class Record {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Record(int type) {
            u8(SOR).u8(2).u16(0).u16(0).u16(0).u16(type);
        }

        Record u8(int v) {
            out.write(v);
            return this;
        }

        Record u16(int v) {
            out.write(v);
            out.write(v >> 8);
            return this;
        }

        Record u32(int v) {
            u16(v);
            return u16(v >>> 16);
        }

        Record u64(long v) {
            u32((int) v);
            return u32((int) (v >>> 32));
        }

        Record bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        /** A text field: id, length, characters. */
        Record text(int field, String s) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            return u8(field).u8(b.length).bytes(b);
        }

        byte[] finish() {
            out.write(EOR);
            byte[] r = out.toByteArray();
            r[2] = (byte) r.length;
            r[3] = (byte) (r.length >> 8);
            int crc = crc(r);
            r[4] = (byte) crc;
            r[5] = (byte) (crc >> 8);
            return r;
        }
    }
}
