/*
 * Encodes an AccessCommand parameter that wraps a required tag spec and an optional C1G2 write
 * operation, back-patching its length after both children are written.
 */
package com.fenraro.llrplib;

public class AccessCommand {
	public C1G2Write getWriteSpec() {
		return writeSpec;
	}

	public void setWriteSpec(C1G2Write writeOpSpec) {
		this.writeSpec = writeOpSpec;
	}

	private static final int LLRP_AccessCommand_Type = 209;
	private C1G2TagSpec tagSpec;
	private C1G2Write writeSpec;

	public AccessCommand(C1G2TagSpec tagSpec) {
		this.tagSpec = tagSpec;
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_AccessCommand_Type, buf);
		buf.movePosition(2);
		tagSpec.serialize(buf);
		// The write operation is optional; when none is set, only the tag spec is emitted.
		if (writeSpec != null)
			writeSpec.serialize(buf);
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}
}
