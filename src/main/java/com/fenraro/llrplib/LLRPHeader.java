/*
 * Reads and writes the fixed 10-byte message header, plus the small parameter encodings that
 * message classes build on. The DataBuffer constructor records where the header began in
 * startPosition, which decoding subclasses use to tell how far into the message they are.
 * serialize writes the same four fields back out. Outgoing messages whose length is known only
 * after writing call setByteLength or setParamByteLength to patch a length field written earlier.
 */
package com.fenraro.llrplib;

public class LLRPHeader {
    public static final byte defaultVersion = 2;
    /**
     * Header size on the wire: 2 bytes of version and type, 4 bytes of length, 4 bytes of message
     * id.
     */
    public static final int HEADER_LENGTH = 10;
    public static final int TVPARAM_HEADER_LENGTH = 1;
    public static final int LVPARAM_HEADER_LENGTH = 1;
    /**
     * A TLV parameter header is a 2-byte type followed by a 2-byte total length that counts these
     * 4 bytes.
     */
    public static final int PARAM_HEADER_LENGTH = 4;

    public static final int Moto_Vendor_Identifier = 161;
    public static final int CustomParam_Type = 1023;


    public static final int MOTOROLA = 0xA1;
    public static final int SIRIT = 0x60FF;
    public static final int NORDICID = 0x9610;
    public static final int ALIEN_TECHNOLOGY = 0x464C;
    public static final int IMPINJ = 0x651A;
    public static final int ZEBRA_TECHNOLOGIES = 0x2992;
    public static final int RADIANT_SENSORS = 0xAAAA;
    public static final int THING_MAGIC = 0x67BA;

    private static final int MSG_LENGTH_POSITION = 2;
    private static final int PARAM_LENGTH_POSITION = 2;

    /**
     * Buffer position of the first header byte when decoded; subclasses compare buffer.position()
     * minus this against the message length to find the message end.
     */
    protected int startPosition;
    private byte version;

    private int msgType;
    private int msgLength;
    private int msgId;

    public LLRPHeader() {
        version = defaultVersion;
    }

    public LLRPHeader(byte version, int msgType, int msgLength, int msgId) {
        this.version = version;
        this.msgType = msgType;
        this.msgLength = msgLength;
        this.msgId = msgId;
    }

    public LLRPHeader(DataBuffer buffer) {
        startPosition = buffer.position();
        int vt = buffer.getUnsignedByte();
        int t = buffer.getUnsignedByte();
        // The first byte holds the version above its low two bits, and those two bits are the top
        // of the 10-bit type; for bytes 0x08 0x3D, version is 8 >> 2 = 2 and msgType is (8 & 3) <<
        // 8 | 0x3D = 61.
        version = (byte) (vt >> 2);
        msgType = (vt & 0x0003) << 8 | t;
        msgLength = buffer.getInt();
        msgId = buffer.getInt();
    }

    public void serialize(DataBuffer buffer) {
        // Mirrors the decoding: version 2 and type 61 give 0x08 (2 << 2, plus 61 >> 8 = 0) then
        // 0x3D; the 0x03FF mask keeps larger types from spilling into the version bits.
        byte vt = (byte) (version << 2);
        vt |= (byte) ((msgType & 0x03FF) >> 8);
        buffer.put(vt);
        vt = (byte) (msgType & 0x00FF);
        buffer.put(vt);

        buffer.putInt(msgLength);
        buffer.putInt(msgId);
    }

    /**
     * Writes at absolute index 2, the length field of a header starting at buffer index 0, so the
     * message must be serialized from the start of the buffer.
     */
    public static void setByteLength(int length, DataBuffer buffer) {
        buffer.putInt(MSG_LENGTH_POSITION, length);
    }

    /**
     * Fills the 2-byte length slot that follows the 2-byte type of a parameter starting at
     * startPosition; callers reserve that slot first and fill it once the size is known.
     */
    public static void setParamByteLength(int startPosition, int length, DataBuffer buffer) {
        buffer.putShort(PARAM_LENGTH_POSITION + startPosition, (short) length);
    }

    /**
     * Writes a TLV parameter (type, total length, value) and returns its total size, here 4 + 8 =
     * 12; the overloads below give 6 for a short, 5 for a byte and 4 plus the array length for a
     * byte array.
     */
    public int encodeParam(int paramType, long value, DataBuffer buffer) {
        int paramLen = PARAM_HEADER_LENGTH + Long.SIZE / Byte.SIZE;
        encodeType(paramType, buffer);
        buffer.putShort((short) paramLen);
        buffer.putLong(value);

        return paramLen;
    }

    public int encodeParam(int paramType, short value, DataBuffer buffer) {
        int paramLen = PARAM_HEADER_LENGTH + Short.SIZE / Byte.SIZE;
        encodeType(paramType, buffer);
        buffer.putShort((short) paramLen);
        buffer.putShort(value);

        return paramLen;
    }

    public int encodeParam(int paramType, byte value, DataBuffer buffer) {
        int paramLen = PARAM_HEADER_LENGTH + Byte.SIZE / Byte.SIZE;
        encodeType(paramType, buffer);
        buffer.putShort((short) paramLen);
        buffer.put(value);

        return paramLen;
    }

    public int encodeParam(int paramType, byte[] value, DataBuffer buffer) {
        int paramLen = PARAM_HEADER_LENGTH + value.length;
        encodeType(paramType, buffer);
        buffer.putShort((short) paramLen);
        buffer.put(value);

        return paramLen;
    }

    /**
     * Writes a TV parameter: a type byte with its top bit set to mark TV encoding, then the value
     * with no length field; returns 2 here and 3 for the short overload, and the type must fit in
     * 7 bits.
     */
    public static int tvencodeParam(int paramType, byte value, DataBuffer buffer) {
        int paramLen = TVPARAM_HEADER_LENGTH + Byte.SIZE / Byte.SIZE;
        buffer.put((byte) (paramType | 0x80));
        buffer.put(value);

        return paramLen;
    }

    public static int tvencodeParam(int paramType, short value, DataBuffer buffer) {
        int paramLen = TVPARAM_HEADER_LENGTH + Short.SIZE / Byte.SIZE;
        buffer.put((byte) (paramType | 0x80));
        buffer.putShort(value);

        return paramLen;
    }

    /**
     * Splits a 10-bit type over two bytes, with the top two bits in the first byte and that byte's
     * other bits zero; e.g. 220 gives 0x00 0xDC.
     */
    public static void encodeType(int type, DataBuffer buffer) {
        buffer.put((byte) ((type >> 8) & 0x3));
        buffer.put((byte) (type & 0xFF));
    }

    public static LLRPHeader fromByteBuffer(DataBuffer buffer) {
        return new LLRPHeader(buffer);
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public int getMsgLength() {
        return msgLength;
    }

    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }
}
