/*
 * Encodes an AntennaConfiguration for antenna ID 0, followed by RF transmitter settings when they
 * are set and always by an inventory command. The no-argument constructor uses the plain C1G2
 * inventory command, while the rfMode constructor substitutes a MotoC1G2InventoryCommand built
 * from that mode.
 */
package com.fenraro.llrplib;

public class AntennaConfiguration {
	private static final int LLRP_AntennaID_Type = 1;
	private static final int LLR_AntennaConfiguration_type = 222;
	private RFTransmitterSettings transmitterSettings;
	private final short antennaId;
	private final C1G2InventoryCommand inventoryCommand;
	
	{
		// The instance initializer runs before either constructor body, so both constructors share
		// this value.
		antennaId = 0; // read all antennas
	}

	public AntennaConfiguration() {
		this.inventoryCommand = new C1G2InventoryCommand();
	}

	public AntennaConfiguration(short rfMode) {
		this.inventoryCommand = new MotoC1G2InventoryCommand(rfMode);
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLR_AntennaConfiguration_type, buf);
		buf.movePosition(2);
		buf.putShort(antennaId);
		// Transmitter settings are written only when set, so a fresh instance emits only the
		// antenna ID and the inventory command.
		if (transmitterSettings != null) {
			transmitterSettings.serialize(buf);
		}
		inventoryCommand.serialize(buf);
		int paramLength = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramLength, buf);
		return paramLength;
	}

	public C1G2InventoryCommand getInventoryCommand() {
		return inventoryCommand;
	}

	/**
	 * @return the transmitterSettings
	 */
	public RFTransmitterSettings getTransmitterSettings() {
		return transmitterSettings;
	}

	/**
	 * @param transmitterSettings
	 *            the transmitterSettings to set
	 */
	public void setTransmitterSettings(
			RFTransmitterSettings transmitterSettings) {
		this.transmitterSettings = transmitterSettings;
	}
}
