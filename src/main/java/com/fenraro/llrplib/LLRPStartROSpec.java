/*
 * Builds a 14-byte message: the 10-byte header followed by the 4-byte roSpecId that serialize
 * appends after it.
 */
package com.fenraro.llrplib;

public class LLRPStartROSpec extends LLRPHeader {
    public static final int MSG_TYPE = 22;

    private final int roSpecId;

    public LLRPStartROSpec(byte version, int roSpecId, int msgId) {
        super(version, MSG_TYPE, HEADER_LENGTH + Integer.SIZE / Byte.SIZE, msgId);
        this.roSpecId = roSpecId;
    }

    @Override
    public void serialize(DataBuffer buffer) {
        super.serialize(buffer);
        buffer.putInt(roSpecId);
    }
}
