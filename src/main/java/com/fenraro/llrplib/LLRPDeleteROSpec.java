/*
 * Builds a delete-ROSpec request: the header followed by the 4-byte ROSpec id, giving the declared
 * 14 bytes.
 */
package com.fenraro.llrplib;

public class LLRPDeleteROSpec extends LLRPHeader {
    public static final int MSG_TYPE = 21;
    private final int roSpecId;

    public LLRPDeleteROSpec(byte version, int roSpecId, int messageId) {
        super(version, MSG_TYPE, 14, messageId);
        this.roSpecId = roSpecId;
    }

    @Override
    public void serialize(DataBuffer data) {
        super.serialize(data);
        data.putInt(roSpecId);
    }
}
