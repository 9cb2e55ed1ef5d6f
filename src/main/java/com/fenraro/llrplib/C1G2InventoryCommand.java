/*
 * Encodes a C1G2 inventory command: the header, a reserved length and the
 * tag-inventory-state-aware byte, followed by RF control and singulation control children, each
 * gated by its flag. By default singulation control is written and RF control is not. Subclasses
 * override _serialize to change the body, while serialize keeps ownership of the start position
 * and the length back-patch.
 */
package com.fenraro.llrplib;

public class C1G2InventoryCommand {
	protected static final int LLRP_InventoryCommand_Type = 330;
	protected boolean useRfControl = false;
	protected boolean useSingulationControl = true;
	protected byte tagInventoryStateAware = 0;
	protected C1G2RFControl rfControl = new C1G2RFControl();
	protected C1G2SingulationControl singulationControl = new C1G2SingulationControl();

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		// The start position is captured before _serialize, so the patched length covers whatever
		// a subclass writes.
		_serialize(buf);
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}

	protected void _serialize(DataBuffer buf) {
		LLRPHeader.encodeType(LLRP_InventoryCommand_Type, buf);
		buf.movePosition(2);
		// The byte is written unchanged, so callers must supply the exact bit layout.
		buf.put(tagInventoryStateAware);
		if (useRfControl)
			rfControl.serialize(buf);
		if (useSingulationControl)
			singulationControl.serialize(buf);
	}

	public boolean isUseRfControl() {
		return useRfControl;
	}

	public void setUseRfControl(boolean useRfControl) {
		this.useRfControl = useRfControl;
	}

	public boolean isUseSingulationControl() {
		return useSingulationControl;
	}

	public void setUseSingulationControl(boolean useSingulationControl) {
		this.useSingulationControl = useSingulationControl;
	}

	public byte getTagInventoryStateAware() {
		return tagInventoryStateAware;
	}

	public void setTagInventoryStateAware(byte tagInventoryStateAware) {
		this.tagInventoryStateAware = tagInventoryStateAware;
	}

	public C1G2SingulationControl getSingulationControl() {
		return singulationControl;
	}

	/**
	 * @return the rfControl
	 */
	public C1G2RFControl getRfControl() {
		return rfControl;
	}
}
