/*
 * Encodes a C1G2 tag spec that wraps an optional target tag filter, back-patching its length
 * afterward.
 */
package com.fenraro.llrplib;

public class C1G2TagSpec {
	private static final int LLRP_C1G2TagSpec_Type = 338;
	private C1G2TargetTag targetTag;

	public C1G2TagSpec() {
		this(null);
	}

	public C1G2TagSpec(C1G2TargetTag targetTag) {
		this.targetTag = targetTag;
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_C1G2TagSpec_Type, buf);
		buf.movePosition(2);
		// With no target tag, as after the no-argument constructor, only the header and length are
		// written.
		if (targetTag != null)
			targetTag.serialize(buf);
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}
}
