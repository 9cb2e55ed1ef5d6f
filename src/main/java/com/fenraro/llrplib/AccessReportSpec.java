/*
 * Encodes an AccessReportSpec parameter whose body is a single byte: the ordinal of the chosen
 * report trigger, which defaults to ROReport.
 */
package com.fenraro.llrplib;

public class AccessReportSpec {
	public AccessReportTrigger getAccessReportTrigger() {
		return accessReportTrigger;
	}

	public void setAccessReportTrigger(
			AccessReportTrigger accessReportTrigger) {
		this.accessReportTrigger = accessReportTrigger;
	}

	private static final int LLRP_AccessReportSpec_Type = 239;

	/**
	 * The wire value is the enum ordinal, so ROReport encodes as 0 and EndOfAccessSpec as 1; the
	 * constant order must not change.
	 */
	public byte getTriggerOrdinal() {
		return (byte) accessReportTrigger.ordinal();
	}

	private AccessReportTrigger accessReportTrigger;

	public AccessReportSpec() {
		this(AccessReportTrigger.ROReport);
	}

	public AccessReportSpec(AccessReportTrigger accessReportTrigger) {
		this.accessReportTrigger = accessReportTrigger;
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_AccessReportSpec_Type, buf);
		// The length slot is reserved here and patched after the trigger byte.
		buf.movePosition(2);
		buf.put(getTriggerOrdinal());
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}

	/**
	 * The AccessReportTrigger field specifies when the Reader must send a Tag
	 * Report for a particular AccessSpec.
	 */
	public enum AccessReportTrigger {
		ROReport, EndOfAccessSpec
	}
}
