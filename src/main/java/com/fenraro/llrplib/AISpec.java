/*
 * Encodes an LLRP AISpec parameter. It writes the type header, a reserved length slot, the antenna
 * ID list, the nested stop trigger and the inventory parameter spec, then back-patches the length.
 * The antenna list defaults to a single zero entry.
 */
package com.fenraro.llrplib;

public class AISpec {
	private static final int LLRP_AISpec_Type = 183;
	private AISpecStopTrigger stopTrigger = new AISpecStopTrigger();
	private InventoryParameterSpec inventoryParameterSpec = new InventoryParameterSpec();

	private short[] antennaIDs;

	{
		antennaIDs = new short[1];
		antennaIDs[0] = 0;
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_AISpec_Type, buf);
		// Reserves the two length bytes, which setParamByteLength fills at startPos once the
		// children are written.
		buf.movePosition(2);

		// The antenna count comes before the IDs, so the default list gives count 1 followed by ID
		// 0.
		buf.putShort((short) antennaIDs.length);
		for (short id : antennaIDs)
			buf.putShort(id);

		stopTrigger.serialize(buf);
		inventoryParameterSpec.serialize(buf);

		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}

	/**
	 * @return the stopTrigger
	 */
	public AISpecStopTrigger getStopTrigger() {
		return stopTrigger;
	}

	/**
	 * @param durationStopTrigger
	 *            the stopTrigger to set
	 */
	public void setStopTrigger(AISpecStopTrigger durationStopTrigger) {
		this.stopTrigger = durationStopTrigger;
	}

	/**
	 * @return the inventoryParameterSpec
	 */
	public InventoryParameterSpec getInventoryParameterSpec() {
		return inventoryParameterSpec;
	}

	/**
	 * @param inventoryParameterSpec
	 *            the inventoryParameterSpec to set
	 */
	public void setInventoryParameterSpec(
			InventoryParameterSpec inventoryParameterSpec) {
		this.inventoryParameterSpec = inventoryParameterSpec;
	}

	public short[] getAntennaIDs() {
		return antennaIDs;
	}

	public void setAntennaIDs(short[] antennaIDs) {
		// Copies the array so that later changes by the caller do not alter what is serialized.
		this.antennaIDs = new short[antennaIDs.length];
		System.arraycopy(antennaIDs, 0, this.antennaIDs, 0, antennaIDs.length);
	}
}
