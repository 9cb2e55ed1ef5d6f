/*
 * Encodes an AccessSpec stop trigger: the trigger kind as its enum ordinal followed by a 16-bit
 * operation count, with the length back-patched after the body.
 */
package com.fenraro.llrplib;

public class AccessSpecStopTrigger {
	private static final int LLRP_AccessSpecStopTrigger_Type = 208;
	private AccessSpecStopTriggerType type;
	/**
	 * Defaults to 0; the AccessSpec constructor sets it to 1 together with the OperationCount
	 * type.
	 */
	private short operationCount = 0;

	public AccessSpecStopTrigger(AccessSpecStopTriggerType type) {
		this.type = type;
	}

	public short getOperationCount() {
		return operationCount;
	}

	public void setOperationCount(short operationCount) {
		this.operationCount = operationCount;
	}

	public AccessSpecStopTrigger() {
		this(AccessSpecStopTriggerType.Null);
	}

	public byte getTypeOrdinal() {
		return (byte) type.ordinal();
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_AccessSpecStopTrigger_Type, buf);
		buf.movePosition(2);
		buf.put(getTypeOrdinal());
		buf.putShort(operationCount);

		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}

	public enum AccessSpecStopTriggerType {
		Null, OperationCount
	}
}
