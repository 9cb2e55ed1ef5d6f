/*
 * Builds an add-access-spec request: a 10-byte header followed by one serialized AccessSpec
 * parameter.
 */
package com.fenraro.llrplib;

public class LLRPAddAccessSpec extends LLRPHeader {
	public static final int MSG_TYPE = 40;
	private final AccessSpec accessSpec;
	private int basePosition;

	public LLRPAddAccessSpec(byte version, AccessSpec accessSpec, int msgId) {
		super(version, MSG_TYPE, 10, msgId);
		this.accessSpec = accessSpec;
	}

	public void serialize(DataBuffer buffer) {
		super.serialize(buffer);
		basePosition = buffer.position();
		accessSpec.serialize(buffer);
		// The parameter length is backfilled first; the message length then adds the 10 header
		// bytes.
		int length = buffer.position() - basePosition;
		LLRPHeader.setParamByteLength(basePosition, length, buffer);
		setByteLength(length + 10, buffer);
	}
}
