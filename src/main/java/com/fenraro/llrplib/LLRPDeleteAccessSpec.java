/*
 * Builds a delete-AccessSpec request: the 10-byte header followed by the 4-byte AccessSpec id, 14
 * bytes in all.
 */
package com.fenraro.llrplib;

public class LLRPDeleteAccessSpec extends LLRPHeader {
    public static final int MSG_TYPE = 41;
    private final int accessSpecId;

    public LLRPDeleteAccessSpec(byte version, int accessSpecId, int messageId) {
        super(version, MSG_TYPE, 14, messageId);
        this.accessSpecId = accessSpecId;
    }

    @Override
    public void serialize(DataBuffer data) {
        super.serialize(data);
        data.putInt(accessSpecId);
    }
}
