/*
 * Defines the common ten-byte header of decoder records, the record type codes and the framing
 * bytes. It writes the header for outgoing records, reads it from incoming ones, and lets callers
 * read the type without parsing.
 */
package com.fenraro.mylapslib;

import com.fenraro.llrplib.DataBuffer;

public class P3Header {
    public static final byte P3VERSION = 2;
    public static final short LONG_FIELD_LENGTH = 1;  // Flag
    public static final byte DECODER_ID = (byte)0x81;
    public static final byte REQUEST_ID = (byte)0x85;
    public static final int HEADER_LENGTH = 10;
    /**
     * Layout: SOR at 0, version at 1, a two-byte field written as 0 and skipped on read, CRC at 4,
     * flags at 6 and type at 8, for 10 bytes in all.
     */
    public static final int CRC_OFFSET = 4;

    public static final short PASSING = 1;
    public static final short STATUS = 2;
    public static final short ERROR = -1;
    public static final short PING = 32;
    public static final short GET_TIME = 36;

    public static final byte SOR = (byte)0x8E;
    public static final byte EOR = (byte)0x8F;
    public static final byte ESC = (byte)0x8D;

    public static byte[] SOREORESC = new byte[] {SOR, EOR, ESC};

    private static final int TOR_OFFSET = 8;

    public byte version;  	// (1 byte)
    public short crc;		// (2 bytes)
    public short flags; 	// (2 bytes)
    public short type;  	// (2 bytes)

    public P3Header() {
        this.version = P3VERSION;
        this.crc = 0;
        this.flags = 0;
        this.type = 0;
    }

    /**
     * Expects the position at SOR and leaves it at offset 10, where the fields begin.
     */
    public P3Header(DataBuffer buffer) {
        buffer.get();   // SOR
        this.version = buffer.get();
        buffer.getShort();
        this.crc = buffer.getShort();
        this.flags = buffer.getShort();
        this.type = buffer.getShort();
    }

    public void serialize (DataBuffer buffer) {
        buffer.put(P3Header.SOR);
        buffer.put(version);
        buffer.putShort((short)0);
        buffer.putShort(crc);
        buffer.putShort(flags);
        buffer.putShort(type);
    }

    public static short peekRecordType (DataBuffer buffer) {
        // Reads at absolute offset 8 without moving the position, so the same buffer can then go
        // to a record constructor.
        return buffer.getShort(TOR_OFFSET);
    }

    /**
     * Bit 0 of flags selects four-byte field lengths instead of one-byte ones.
     */
    public boolean hasLongFields() {
        return (this.flags & P3Header.LONG_FIELD_LENGTH) != 0;
    }

}
