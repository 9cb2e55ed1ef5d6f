/*
 * Encodes an AccessSpec: the ID, antenna, air protocol and state ordinals and ROSpec ID, followed
 * by the stop trigger, access command and report spec children. The constructor presets antenna 1,
 * Class2Gen1, ROSpec wildcard 0, a one-operation stop trigger and an end-of-spec report.
 * setAccessCommand must be called before serialize.
 */
package com.fenraro.llrplib;

public class AccessSpec {
	private static final int LLRP_AccessSpec_Type = 207;
	private AccessSpecState state = AccessSpecState.Disabled;
	private AccessCommand accessCommand;
	private int id;
	private short antennaId;
	private AirProtocol protocolId;
	private int rospecId;
	private AccessSpecStopTrigger stopTrigger;
	private AccessReportSpec reportSpec;

	public AccessSpec(int id) {
		this.id = id;
		antennaId = 1;
		protocolId = AirProtocol.Class2Gen1;
		rospecId = 0; // wildcard - any ROSpec
		stopTrigger = new AccessSpecStopTrigger(
				AccessSpecStopTrigger.AccessSpecStopTriggerType.OperationCount);
		stopTrigger.setOperationCount((short) 1);
		reportSpec = new AccessReportSpec(
				AccessReportSpec.AccessReportTrigger.EndOfAccessSpec);
	}

	public byte getAccessSpecStateOrdinal() {
		return (byte) state.ordinal();
	}

	public byte getAirProtocolOrdinal() {
		return (byte) protocolId.ordinal();
	}

	public AccessCommand getAccessCommand() {
		return accessCommand;
	}

	public void setAccessCommand(AccessCommand accessCommand) {
		this.accessCommand = accessCommand;
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_AccessSpec_Type, buf);
		buf.movePosition(2);
		buf.putInt(id);
		buf.putShort(antennaId);
		// Protocol and state are written as enum ordinals, so Class2Gen1 is 1 and the default
		// Disabled state is 0.
		buf.put(getAirProtocolOrdinal());
		buf.put(getAccessSpecStateOrdinal());
		buf.putInt(rospecId);
		stopTrigger.serialize(buf);
		// Throws NullPointerException if setAccessCommand was never called, because there is no
		// default.
		accessCommand.serialize(buf);
		if (reportSpec != null)
			reportSpec.serialize(buf);
		
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}

	public enum AirProtocol {
		Unspecified, Class2Gen1, Reserved
	}

	public enum AccessSpecState {
		Disabled, Inactive, Active
	}
}
