/*
 * Encodes the fixed-size AISpec stop trigger: a header, a hard-coded length, the trigger kind as
 * its enum ordinal, and a 32-bit duration value.
 */
package com.fenraro.llrplib;

public class AISpecStopTrigger {
	private static final int LLRP_AIStopTrigger_Type = 184;

	private AIStopTriggerType type;
	private int durationTriggerValue;
	
	public AISpecStopTrigger() {
		this(AIStopTriggerType.Null);
	}
	
	public AISpecStopTrigger(AIStopTriggerType type) {
		this.type = type;
		durationTriggerValue = 0;
	}

	public int serialize(DataBuffer buf) {
		LLRPHeader.encodeType(LLRP_AIStopTrigger_Type, buf);
		// The length is summed inline from the type and length fields, one trigger byte and four
		// duration bytes, so new fields require updating both this sum and the returned 9.
		buf.putShort((short) (2 + 2 + 1 + 4));
		buf.put(getTypeOrdinal());
		buf.putInt(durationTriggerValue);
		return 9;
	}

	/**
	 * The wire value is the enum ordinal, so the order of the AIStopTriggerType constants matters.
	 */
	public byte getTypeOrdinal() {
		return (byte) type.ordinal();
	}

	public AIStopTriggerType getType() {
		return type;
	}

	public void setType(AIStopTriggerType type) {
		this.type = type;
	}

	public int getDurationTriggerValue() {
		return durationTriggerValue;
	}

	public void setDurationTriggerValue(int durationTriggerValue) {
		this.durationTriggerValue = durationTriggerValue;
	}

	public enum AIStopTriggerType {
		Null, Duration, GPI, Tag
	}
}
