/*
 * Abstract base for an LLRP reader client, where subclasses supply the connection callbacks. run()
 * stores the host details and opens a Connection that reports back to this object. Each protected
 * helper records the message type in lastMessage, builds a request stamped with the shared version
 * and the next msgId, serializes it into a DataBuffer and sends it. Because they all use
 * connection, run() must have been called first. decode() is the Connection's hook for cutting one
 * message at a time out of the incoming bytes and turning it into a response object.
 */
package com.fenraro.llrplib;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class EndPoint implements Connection.ConnectionListener {
	// General
	public enum EndpointState {
		Stopped,
		Disconnected,
		Negotiating,
		Connected,
		Active
	}

	/**
	 * Two codes share one name, and an unknown code comes back as its decimal text, so 0x1234
	 * gives "4660".
	 */
	public static String ManufacturerNameFromCode(int code) {
		switch (code) {
			case 0xA1:
			case 0x60FF:
				return "Motorola";
			case 0x67BA:
				return "ThingMagic";
			case 0x2992:
				return "Zebra";
			case 0x651A:
				return "Impinj";
			case 0x464C:
				return "Alien";
			case 0x9610:
				return "Nordic ID";
			case 0xAAAA:
				return "Radiant";
			default:
				return Integer.toString(code);
		}
	}

	protected Connection connection;
	/**
	 * Starts as Disconnected, and run() resets it to Disconnected each time it is called.
	 */
	protected EndpointState state = EndpointState.Disconnected;
	protected String hostAddress;
	protected int hostPort;
	protected long localTime;
	/**
	 * Sent in the reserved field of the set-config request only when manufacturer is 161.
	 */
	protected int dwellTime = 100;
	/**
	 * A percentage from 0 to 100, because powerLevelToIndex divides it by 100; 0 means no transmit
	 * power is sent.
	 */
	protected int powerLevel = 0;
	protected int maxTransmitPowerIndex = 0;
	protected int minTransmitPowerIndex = 0;
	protected boolean fileTrace;
	protected int manufacturer;
	protected int antennaCount;
	protected int maxAntennas;
	/**
	 * Written into the header of every outgoing request.
	 */
	protected byte version = 2;
	protected Object context;
	protected String id = "";
	protected boolean closing;
	protected int lastMessage;
	protected boolean userDisconnect;
	protected boolean connectFailed;
	/**
	 * Atomic, so ids stay unique even when requests are sent from several threads; the first id is
	 * 1.
	 */
	protected final AtomicInteger msgId = new AtomicInteger(1);

	protected  static final int KEEP_ALIVE_PERIOD = 30000;

	// End of General

	public EndpointState getState() {
		return state;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public int getManufacturer() {
		return manufacturer;
	}

	public boolean isConnectionActive() {
		return (connection != null && connection.isRunning());
	}

	public void run(String hostname, int port, Object context) {
		userDisconnect = false;
		hostAddress = hostname;
		hostPort = port;
		this.context = context;
		state = EndpointState.Disconnected;
		String[] parts = hostname.split("\\.");
		if (parts.length > 0) {
			id = parts[parts.length - 1];
		}
		connection = new Connection(hostname, hostPort, this);
		connection.connect();
	}

	/**
	 * Sets Stopped before disconnecting, whereas pause() disconnects first and sets Stopped
	 * afterwards.
	 */
	public void stop() {
		state = EndpointState.Stopped;
		if (connection != null)
			connection.disconnect();
	}

	public void pause() {
		if (connection != null)
			connection.disconnect();
		state = EndpointState.Stopped;
	}

	/**
	 * The base version writes nothing and always returns false.
	 */
	public boolean writeGPOData(int port, boolean b) {
		return false;
	}

	public long getLocalTime() {
		return localTime;
	}

	public boolean isFileTrace() {
		return fileTrace;
	}

	public void setFileTrace(boolean fileTrace) {
		this.fileTrace = fileTrace;
	}

	public int getNextMsgId() {
		return msgId.getAndIncrement();
	}

	/**
	 * Maps a percentage linearly onto the reader's index range, and the cast truncates. For
	 * example, with min 1, max 201 and 50%, the result is 1 + 0.5 × 200 = 101.
	 */
	protected short powerLevelToIndex(int powerLevel) {
		return (short) (minTransmitPowerIndex + (powerLevel / 100.0) * (maxTransmitPowerIndex - minTransmitPowerIndex));
	}

	protected void closeConnection() {
		// closing is set before the request is sent.
		closing = true;
		lastMessage = 14;
		LLRPCloseConnection closeConnection = new LLRPCloseConnection(version, getNextMsgId());
		DataBuffer buffer = new DataBuffer(256);
		closeConnection.serialize(buffer);
		connection.send(buffer);
	}

	protected void getReaderConfig() {
		lastMessage = 2;
		LLRPGetReaderConfig getReaderConfig = new LLRPGetReaderConfig(version, getNextMsgId());
		DataBuffer buffer = new DataBuffer(256);
		getReaderConfig.serialize(buffer);
		connection.send(buffer);
	}

	protected void setReaderConfig(short antennaID, short inventorySpecID, boolean maxPower) {
		lastMessage = 3;
		// Motorola readers take the dwell time in the reserved field
		int reserved = manufacturer == 161 ? dwellTime : 0;
		LLRPSetReaderConfig setReaderConfig = new LLRPSetReaderConfig(version, getNextMsgId(),  (short) reserved);
		setReaderConfig.setKeepAliveTrigger(LLRPSetReaderConfig.KeepAliveTrigger.Periodic);
		setReaderConfig.setTimePeriod(KEEP_ALIVE_PERIOD);
		// The antenna fields are sent only to the reader with code 43690, which is 0xAAAA, and
		// only once antennaCount is known.
		if (antennaCount > 0 && manufacturer == 43690) {
			setReaderConfig.setMaxAntennas(maxAntennas);
			setReaderConfig.setAntennaCount(antennaCount);
		}
		// Power is sent only when the index range is known and powerLevel is above zero. This
		// holds even when maxPower is true; maxPower only swaps the level for 100, which maps to
		// maxTransmitPowerIndex.
		if (maxTransmitPowerIndex > 0 && powerLevel > 0) {
			short powerIndex = powerLevelToIndex(maxPower ? 100 : powerLevel);
			FileLog.d("setConfig", String.format("Set power level to %d (%d%%)", powerIndex, maxPower ? 100 : powerLevel));
			setReaderConfig.setTransmitPower(powerIndex, antennaID, inventorySpecID);
		}
		DataBuffer buffer = new DataBuffer(256);
		setReaderConfig.serialize(buffer);
		connection.send(buffer);
	}

	protected void addAccessSpec(int transitionState, String tagID, byte[] writeData) {
		lastMessage = LLRPAddAccessSpec.MSG_TYPE;
		AccessSpec accessSpec = new AccessSpec(transitionState);
		C1G2TargetTag targetTag = new C1G2TargetTag(LLRPUtils.hexStringToBytes(tagID));
		C1G2TagSpec tagSpec = new C1G2TagSpec(targetTag);
		AccessCommand accessCommand = new AccessCommand(tagSpec);
		accessSpec.setAccessCommand(accessCommand);
		C1G2Write write1G2 = new C1G2Write(writeData);
		accessSpec.getAccessCommand().setWriteSpec(write1G2);
		LLRPAddAccessSpec addAccessSpec = new LLRPAddAccessSpec(version, accessSpec, getNextMsgId());
		// This buffer is larger than the others because the access spec nests a target tag and
		// write data.
		DataBuffer buffer = new DataBuffer(1024);
		addAccessSpec.serialize(buffer);
		connection.send(buffer);
	}

	protected void enableAccessSpec(int accessSpecID) {
		lastMessage = 42;
		LLRPEnableAccessSpec enableAccessSpec = new LLRPEnableAccessSpec(version, accessSpecID, getNextMsgId());
		DataBuffer buffer = new DataBuffer(256);
		enableAccessSpec.serialize(buffer);
		connection.send(buffer);
	}

	protected void deleteAccessSpecs() {
		lastMessage = 41;
		// Id 0 addresses every access spec in LLRP, so the reader removes all of them.
		LLRPDeleteAccessSpec deleteAccessSpec = new LLRPDeleteAccessSpec(version, 0, getNextMsgId());
		DataBuffer buffer = new DataBuffer(256);
		deleteAccessSpec.serialize(buffer);
		connection.send(buffer);
	}

	protected ROSpec addROSpecOneAntenna(int roSpecID, boolean periodic) {
		lastMessage = LLRPAddROSpec.MSG_TYPE;
		ROSpec roSpec = new ROSpec(roSpecID, false);
		// With no report spec, LLRPAddROSpec.serialize leaves that parameter out of the message.
		if (periodic) {
			roSpec.setReportSpec(null);
		}
		LLRPAddROSpec addROSpec = new LLRPAddROSpec(version, roSpec, getNextMsgId());
		DataBuffer buffer = new DataBuffer(1024);
		addROSpec.serialize(buffer);
		connection.send(buffer);
		// The caller gets the spec back to keep its id and settings.
		return roSpec;
	}

	protected void deleteROSpecs() {
		lastMessage = 21;
		// Id 0 asks the reader to delete every ROSpec.
		LLRPDeleteROSpec deleteROSpec = new LLRPDeleteROSpec(version, 0, getNextMsgId());
		DataBuffer buffer = new DataBuffer(256);
		deleteROSpec.serialize(buffer);
		connection.send(buffer);
	}

	protected void enableROSpecs(int roSpecID) {
		lastMessage = 24;
		LLRPEnableROSpec enableROSpec = new LLRPEnableROSpec(version, roSpecID, getNextMsgId());
		DataBuffer buffer = new DataBuffer(256);
		enableROSpec.serialize(buffer);
		connection.send(buffer);
	}

	protected void startROSpecs(int roSpecID) {
		lastMessage = 22;
		LLRPStartROSpec startROSpec = new LLRPStartROSpec(version, roSpecID, getNextMsgId());
		DataBuffer buffer = new DataBuffer(256);
		startROSpec.serialize(buffer);
		connection.send(buffer);
	}

	@Override
	public void decode(Connection connection, Object context, DataBuffer buffer, List<Object> messages) {
		// Ten bytes is the header size that the requests pass to LLRPHeader. Less than that cannot
		// hold a header, so nothing is consumed.
		if (buffer.remaining() < 10)
			return;
		int position = buffer.position();
		LLRPHeader header = new LLRPHeader(buffer);
		// Rewinds so each message constructor parses from the start of its own header. An
		// incomplete message therefore leaves the buffer exactly as it was found.
		buffer.position(position);
		if (header.getMsgLength() > buffer.remaining())
			return;
		try {
			switch (header.getMsgType()) {
				case 62:
					messages.add(new LLRPKeepAlive(buffer));
					break;
				case 4:
					messages.add(new LLRPCloseConnectionResponse(buffer));
					break;
				case 56:
					messages.add(new LLRPGetSupportedVersionsResponse(buffer));
					break;
				case 57:
					messages.add(new LLRPSetVersionResponse(buffer));
					break;
				case 11:
					messages.add(new LLRPGetCapabilitiesResponse(buffer));
					break;
				case 12:
					messages.add(new LLRPGetReaderConfigResponse(buffer));
					break;
				case 13:
					messages.add(new LLRPSetReaderConfigResponse(buffer));
					break;
				case LLRPAddROSpecResponse.MSG_TYPE:
					messages.add(new LLRPAddROSpecResponse(buffer));
					break;
				case 31:
					messages.add(new LLRPDeleteROSpecResponse(buffer));
					break;
				case 32:
					messages.add(new LLRPStartROSpecResponse(buffer));
					break;
				case 33:
					messages.add(new LLRPStopROSpecResponse(buffer));
					break;
				case 34:
					messages.add(new LLRPEnableROSpecResponse(buffer));
					break;
				case 61:
					messages.add(new LLRPROAccessReport(buffer));
					break;
				case 63:
					messages.add(new LLRPReaderEvent(buffer));
					break;
				case LLRPAddAccessSpecResponse.MSG_TYPE:
					messages.add(new LLRPAddAccessSpecResponse(buffer));
					break;
				case 51:
					messages.add(new LLRPDeleteAccessSpecResponse(buffer));
					break;
				case 52:
					messages.add(new LLRPEnableAccessSpecResponse(buffer));
					break;
				case 36:
					messages.add(new LLRPGetROSpecsResponse(buffer));
					break;
				case 100:
					messages.add(new LLRPErrorResponse(buffer));
					break;
				default:
					// Unknown types are logged and then skipped over by the position update at the
					// end.
					FileLog.d("decode" + id, String.format("Unknown message %d", header.getMsgType()));
			}
		} catch (Exception e) {
			// A parse failure is logged and does not stop decoding.
			FileLog.d("decode" + id, e.toString());
		}
		// Always jumps by the declared length, whatever the constructor consumed, so bad or
		// unknown messages are skipped cleanly. For example, a message at 0 with length 18 leaves
		// the buffer at 18 for the next one.
		buffer.position(position + header.getMsgLength());
	}

	public abstract void onReceiveMessage(Connection connection, Object context, Object message);

	public abstract void onConnectFailed(Connection connection, Object context, IOException e);

	public abstract void onDisconnected(Connection connection, Object context, Exception e);

	public abstract void onConnected(Connection connection, Object context);
}
