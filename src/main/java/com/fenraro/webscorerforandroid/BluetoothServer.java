/*
 * Runs the master end of a multi-client Bluetooth link for race timing. start() hands
 * BluetoothManager a receive callback that joins each client's byte fragments into
 * newline-terminated lines and passes each line to processMessage, which turns "#" taps and STATUS
 * lines into TapReceiveFunction calls and, in master auto mode, relays them to the other clients.
 * Outgoing commands are semicolon-separated text ending in "\n" and are broadcast with sendAll.
 * When a client connects, the handler beeps and sends it a TIME greeting. processMessage, sendTag
 * and sendStatus read race, so setRace must come before data arrives.
 */
package com.fenraro.webscorerforandroid;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BluetoothServer implements MessageServerInterface, MessageClientInterface {

	private static final String TAG = "BTSRV";
	private static final String timeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Locale.US keeps the digits in the TIME greeting ASCII whatever the device locale.
	 */
	private final SimpleDateFormat grDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
	private final BluetoothManager bluetoothManager;
	private final SoundPoolPlayer spp;
	/**
	 * message and timeStamp are a working copy for whichever client is being handled; the receive
	 * callback reloads them from the maps on every read, so they mean nothing outside that
	 * callback.
	 */
	private String message;
	private Race race;
	private long timeStamp = 0;
	private TapReceiveFunction tapReceivedFunction;
	/**
	 * Partial line and first-fragment stamp for each client. Both maps are guarded by the
	 * pendingLines lock, and an entry exists only while a client has an unfinished line.
	 */
	private final Map<BluetoothManager.ConnectedThread, String> pendingLines = new HashMap<>();
	private final Map<BluetoothManager.ConnectedThread, Long> pendingStamps = new HashMap<>();

	public BluetoothServer() {
		spp = FenraroApplication.getInstance().getSpp();
		bluetoothManager = new BluetoothManager();
		bluetoothManager.setServiceName("Fenraro.Android.Master");
		bluetoothManager.setServiceUUID("92B89439-68D7-4F98-844F-CF7559F8443F");
		// Lets several remote timers stay connected at once, which is why partial lines are
		// tracked per client.
		bluetoothManager.setMultiClient(true);
	}

    @Override
    public void registerRace() {
	}

    @Override
    public void setRace(Race race) {
		this.race = race;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public Enumeration<String> getClients() {
		return bluetoothManager.getRemoteDevices();
	}

	@Override
	public void start(Object deviceObject, TapReceiveFunction fn) {
	}

    @Override
    public void start(TapReceiveFunction fn) {
		message = "";
		// Drops partial lines left over from an earlier session so they cannot prefix the first
		// new line.
		synchronized (pendingLines) {
			pendingLines.clear();
			pendingStamps.clear();
		}
		tapReceivedFunction = fn;
		// Reads can split or join lines, so each client's fragments build up until a newline arrives.
		// timeStamp is taken from the first fragment of a pending line, so a tap sent without its
		// own time gets the moment its line began arriving.
		bluetoothManager.accept(new BluetoothManagerEventHandler(this),
				(connectedThread, buffer, bytes, retry, stamp) -> {
                  synchronized (pendingLines) {
                    String pendingLine = pendingLines.get(connectedThread);
                    message = (pendingLine != null) ? pendingLine : "";
                    Long pendingStamp = pendingStamps.get(connectedThread);
                    timeStamp = (pendingStamp != null) ? pendingStamp : 0;
                    try {
                        // The retry argument serves as the start offset into buffer and bytes as
                        // the length.
                        String s = new String(buffer, retry, bytes, StandardCharsets.UTF_8);
                        Log.d(TAG, s);
                        message += s;
                        if (timeStamp == 0) {
                            timeStamp = stamp;
                        }
                        if (message.contains("\n")) {
                            // Example: pending "#;a;12;" plus fragment "5\nSTA" gives
                            // "#;a;12;5\nSTA", which splits to ["#;a;12;5","STA"]. The first is
                            // processed and "STA" is kept as the pending line with the existing
                            // timeStamp. If the text ends in "\n", split drops the trailing empty
                            // string, so the last element is a complete line.
                            String[] messages = message.split("\n");
                            for (int i = 0; i < messages.length; i++) {
                                if (i < messages.length - 1) {
                                    processMessage(connectedThread, messages[i]);
                                } else if (message.endsWith("\n")) {
                                    if (messages[i].length() > 0) {
                                        processMessage(connectedThread, messages[i]);
                                    }
                                    message = "";
                                    timeStamp = 0;
                                } else
                                    message = messages[i];
                            }
                        } else if (message.length() > 1024) {
                            Log.e(TAG, "Message length > 1024");
                            message = "";
                            timeStamp = 0;
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, ex.toString());
                        message = "";
                        timeStamp = 0;
                    }
                    // Writes the state back only if something is left over, so a client with
                    // nothing pending has no map entries.
                    if (message.length() > 0 || timeStamp != 0) {
                        pendingLines.put(connectedThread, message);
                        pendingStamps.put(connectedThread, timeStamp);
                    } else {
                        pendingLines.remove(connectedThread);
                        pendingStamps.remove(connectedThread);
                    }
                  }
                });
    }

	@Override
	public void stop() {
		// Clients are told CLOSE before done() is called on the manager.
		String sMsg = "CLOSE\n";
		byte[] message = sMsg.getBytes(StandardCharsets.UTF_8);
		bluetoothManager.sendAll(message, 0, message.length);
		bluetoothManager.done();
	}

	@Override
	public void stop(boolean waitForResponses) {
	}

    @Override
    public void sendStart(long time) {
		Log.d(TAG, ">START");
        // Example: time 12345 is sent as "START;12345\n".
        String sMsg = String.format("START;%d\n", time);
		byte[] message = sMsg.getBytes(StandardCharsets.UTF_8);
		bluetoothManager.sendAll(message, 0, message.length);
	}

    @Override
    public void sendEnd(int dsq) {
		Log.d(TAG, ">END");
        String sMsg = String.format("END;%d\n", dsq);
		byte[] message = sMsg.getBytes(StandardCharsets.UTF_8);
		bluetoothManager.sendAll(message, 0, message.length);
	}

    @Override
    public boolean canDoBatch() {
		return false;
	}

    @Override
    public void sendStartWaves(ArrayList<Wave> waves, long start) {
		// Every wave gets the same start. Example: waves A and B with start 1000 produce
		// "WAVE;A;1000;B;1000\n".
		StringBuilder sb = new StringBuilder("WAVE");
		for (Wave wave : waves) {
            sb.append(String.format(";%s;%d", wave.getName(), start));
        }
        Log.d(TAG, String.format(">%s", sb));
		byte[] message = sb.append("\n").toString().getBytes(StandardCharsets.UTF_8);
		bluetoothManager.sendAll(message, 0, message.length);
	}

	@Override
	public Object getDevice() {
		return null;
	}

	/**
	 * Handles one complete line. Tap lines are "#;x;bib-or-name;time;lap"; tok[1] is not read,
	 * tok[3] may be empty and tok[4] is optional. Example: "#;x;42;90;2" with race start 1000
	 * finds bib 42 and reports time 1090 and lap 2.
	 */
	private void processMessage(BluetoothManager.ConnectedThread client, String message) {

		if (message.startsWith("#")) {
            if (race.isMasterAcceptData()) {
				String[] tok = message.split(";");
				if (tok.length >= 4) {
					// With an empty time field, the tap gets the moment its line began arriving.
					long time = timeStamp;
					if (tok[3].length() > 0) {
						time = parseTime(tok[3]);
					}
					Racer racer;
					if (race.useBibs()) {
						// Alphanumeric bibs are looked up as strings; otherwise the field is
						// parsed as an int and a non-number throws.
						racer = race.findRacerByBib(race.isAlphaNumBibs() ? tok[2] : Integer.parseInt(tok[2]));
					} else {
						racer = race.findRacerByName(tok[2]);
					}
					int lap = -1;
					// A lap is checked only when the racer is known: the tap passes if the racer
					// is not finished, DNS, DNF or DSQ and the lap is negative or not below the
					// current lap. With current lap 3, lap 2 is ignored and laps 3 and 5 pass.
					// With no lap, or no racer found, the tap is passed on with lap -1 and the
					// racer may be null.
					if (racer != null && tok.length >= 5 && tok[4].length() > 0) {
						lap = Integer.parseInt(tok[4]);
						if (!racer.finishedOrDnsDnfDsq() && (lap < 0 || lap >= racer.getCurrentLap()))
						{
							tapReceivedFunction.tapReceived(tok[2], racer, time, lap, client.getDeviceName());
                            if (race.isMasterAutoMode()) {
								byte[] message1 = (message + "\n").getBytes(StandardCharsets.UTF_8);
								// Relays the original line to every client except the one that
								// sent it.
								bluetoothManager.sendAllExcept(client, message1, 0, message1.length);
							}
						}
					} else {
						tapReceivedFunction.tapReceived(tok[2], racer, time, -1, client.getDeviceName());
                        if (race.isMasterAutoMode()) {
							byte[] message1 = (message + "\n").getBytes(StandardCharsets.UTF_8);
							bluetoothManager.sendAllExcept(client, message1, 0, message1.length);
						}
					}
				}
			}
		} else if (message.startsWith("STATUS")) {
            if (race.isMasterAcceptData()) {
				String[] tok = message.split(";");
				if (tok.length >= 3) {
					Racer racer;
					if (race.useBibs()) {
						racer = race.findRacerByBib(race.isAlphaNumBibs() ? tok[1] : Integer.parseInt(tok[1]));
					} else {
						racer = race.findRacerByName(tok[1]);
					}
					if (racer != null && !racer.finishedOrDnsDnfDsq()) {
						int status = Integer.parseInt(tok[2]);
						// The status code travels in the time argument, with a null bib string.
						tapReceivedFunction.tapReceived(null, racer, status, -1, client.getDeviceName());
                        if (race.isMasterAutoMode()) {
							byte[] message1 = (message + "\n").getBytes(StandardCharsets.UTF_8);
							bluetoothManager.sendAllExcept(client, message1, 0, message1.length);
						}
					}
				}
			}
		} else if (message.startsWith("TIME")) {
			// The TIME reply carries a version in tok[1] and a device name in tok[3]. The name is
			// adopted only if the connection has none yet.
			String[] tok = message.split(";");
			if (tok.length >= 2) {
                Log.d(TAG, String.format("Client version:%s", tok[1]));
			}
			if (tok.length >= 4) {
                Log.d(TAG, String.format("Client:%s", tok[3]));
                if (TextUtils.isEmpty(client.getDeviceName())) {
					client.setDeviceName(tok[3]);
				}
			}
		} else if (message.startsWith("CLOSE")) {
			Log.d(TAG, "Client disconnected");
			// Closes only the connection that sent CLOSE.
			client.close();
		}
	}

	@Override
	public boolean sendTag(int bib, String name, long timestamp, int lap) {
		if (race.isMasterAutoMode()) {
			// A negative lap is sent as an empty field. Example: bib 7, "Ann", 500, lap -1 gives
			// "#;7;Ann;500;\n". Outside auto mode nothing is sent, yet true is still returned.
			String sMsg = String.format("#;%d;%s;%d;%s\n", bib, name, timestamp, (lap >= 0) ? Integer.toString(lap) : "");
			byte[] message = sMsg.getBytes(StandardCharsets.UTF_8);
			bluetoothManager.sendAll(message, 0, message.length);
		}
		return true;
	}

    @Override
    public boolean sendTags(ArrayList<Tap> taps) {
		return false;
	}

	@Override
	public boolean sendStatus(String name, int status) {
		if (race.isMasterAutoMode()) {
            String sMsg = String.format("STATUS;%s;%d\n", name, status);
			byte[] message = sMsg.getBytes(StandardCharsets.UTF_8);
			bluetoothManager.sendAll(message, 0, message.length);
		}
		return true;
	}

	/**
	 * Offsets the value by the race start: "90" with start 1000 gives 1090. Text that does not
	 * parse yields the start time itself.
	 */
	private long parseTime(String secs) {
		long time;

		try {
			time = Long.parseLong(secs);
		} catch (NumberFormatException ex) {
			return race.getStartTime();
		}

		return time + race.getStartTime();
	}

    /**
     * Runs on the Handler's looper and reacts only to BTM_MSG_CONNECTED, whose obj is the new
     * connection.
     */
    private static class BluetoothManagerEventHandler extends Handler {
		private final BluetoothServer bluetoothServer;

		public BluetoothManagerEventHandler(BluetoothServer bluetoothServer) {
			this.bluetoothServer =  bluetoothServer;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A client has connected
            if (msg.what == BluetoothManager.BTM_MSG_CONNECTED) {
				BluetoothManager.ConnectedThread client = (BluetoothManager.ConnectedThread)msg.obj;
				Log.d(TAG, String.format("Client '%s' connected", client.getDeviceName()));
                bluetoothServer.spp.beep();
                // Two beeps fire at once and a third fires 500 ms later.
                new Handler().postDelayed(bluetoothServer.spp::beep, 500);
                bluetoothServer.spp.beep();
                // Greets the client with "TIME;1.0;<local time>;<this device's name>\n". The
                // client's own TIME line is what names it in processMessage.
                String sMsg = "TIME;1.0;" + bluetoothServer.grDateFormat.format(new Date()) + ";" + RaceUtils.deviceName() + "\n";
				byte[] message = sMsg.getBytes(StandardCharsets.UTF_8);
				client.write(message, 0, message.length);
			}
		}
	}
}
