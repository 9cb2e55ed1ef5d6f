/*
 * Builds an 11-byte version request. The header always carries defaultVersion, and the requested
 * version goes in the single body byte that serialize appends.
 */
package com.fenraro.llrplib;

public class LLRPSetVersion extends LLRPHeader {
    public static final int MSG_TYPE = 47;
    private byte protocolVersion;

    public LLRPSetVersion(byte ver, int msgId) {
        super(defaultVersion, MSG_TYPE, HEADER_LENGTH + 1, msgId);
        protocolVersion = ver;
    }

    @Override
    public void serialize(DataBuffer buffer) {
        super.serialize(buffer);
        buffer.put(protocolVersion);
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
