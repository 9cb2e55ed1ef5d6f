/*
 * Builds an add-ROSpec request by writing the ROSpec parameter inline. The parameter holds the id,
 * priority, state ordinal, boundary spec and AI spec, plus a report spec only when one is set.
 * Both the parameter length and the message length, which includes the 10-byte header, are
 * backfilled after writing.
 */
package com.fenraro.llrplib;

public class LLRPAddROSpec extends LLRPHeader {
	public static final int MSG_TYPE = 20;
	public static final int LLRP_ROSpec_Type = 177;
	private final ROSpec roSpec;
	private int basePosition;

	public LLRPAddROSpec(byte version, ROSpec roSpec, int msgId) {
		super(version, MSG_TYPE, 10, msgId);
		this.roSpec = roSpec;
	}

	public ROSpec getRoSpec() {
		return roSpec;
	}

	public void serialize(DataBuffer buffer) {
		super.serialize(buffer);
		basePosition = buffer.position();
		LLRPHeader.encodeType(LLRP_ROSpec_Type, buffer);
		// Reserves the two-byte parameter length that setParamByteLength fills in below.
		buffer.movePosition(2);
		buffer.putInt(roSpec.getId());
		buffer.put(roSpec.getPriority());
		buffer.put((byte) roSpec.getState().ordinal());
		roSpec.getBoundarySpec().serialize(buffer);
		roSpec.getAiSpec().serialize(buffer);
		if (roSpec.getReportSpec() != null)
			roSpec.getReportSpec().serialize(buffer);
		int length = buffer.position() - basePosition;
		LLRPHeader.setParamByteLength(basePosition, length, buffer);
		setByteLength(length + 10, buffer);
	}
}
