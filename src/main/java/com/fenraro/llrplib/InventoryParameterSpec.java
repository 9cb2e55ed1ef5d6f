/*
 * Encodes an inventory parameter spec as a TLV parameter. serialize() writes the type, skips a
 * two-byte length slot and writes the spec id as a TV parameter. It then writes the air protocol
 * as its enum ordinal, adds the antenna configuration only when enabled, and finally backfills the
 * total byte length.
 */
package com.fenraro.llrplib;

public class InventoryParameterSpec {
	private static final int LLRP_InventorySpec_Type = 186;
	private static final int LLRP_InventorySpecID_Type = 10;

	/**
	 * The ordinal is written to the wire, so Unspecified is 0 and Gen2 is 1; reordering these
	 * constants changes the encoding.
	 */
	public enum AirProtocol {
		Unspecified,
		Gen2
	}

	private boolean useAntennaConfig = false;
	private byte inventoryParameterSpecID = 1;
	private AirProtocol protocolID = AirProtocol.Gen2;
	private final AntennaConfiguration antennaConfiguration = new AntennaConfiguration();

	public int serialize(DataBuffer buffer) {
		int basePosition = buffer.position();
		LLRPHeader.encodeType(LLRP_InventorySpec_Type, buffer);
		// Leaves room for the length, which setParamByteLength fills in once the body size is
		// known.
		buffer.movePosition(2);
		LLRPHeader.tvencodeParam((byte) LLRP_InventorySpecID_Type, inventoryParameterSpecID, buffer);
		buffer.put((byte) protocolID.ordinal());
		if (useAntennaConfig)
			antennaConfiguration.serialize(buffer);
		int byteLength = buffer.position() - basePosition;
		LLRPHeader.setParamByteLength(basePosition, byteLength, buffer);
		return byteLength;
	}

	public short getInventoryParameterSpecID() {
		return inventoryParameterSpecID;
	}

	public void setInventoryParameterSpecID(byte inventoryParameterSpecID) {
		this.inventoryParameterSpecID = inventoryParameterSpecID;
	}

	public AirProtocol getProtocolID() {
		return protocolID;
	}

	public void setProtocolID(AirProtocol protocolID) {
		this.protocolID = protocolID;
	}

	public AntennaConfiguration getAntennaConfiguration() {
		return antennaConfiguration;
	}

	public boolean isUseAntennaConfig() {
		return useAntennaConfig;
	}

	public void setUseAntennaConfig(boolean useAntennaConfig) {
		this.useAntennaConfig = useAntennaConfig;
	}
}
