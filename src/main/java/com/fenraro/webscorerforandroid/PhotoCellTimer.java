/*
 * Receives hit times from photocell timing equipment and passes them to the race code over one
 * link chosen by race.getPcConnectionType(): a TCP socket for 1, Bluetooth LE GATT for 2, and a
 * USB accessory for any other value. start() builds that link and registers its reader in
 * readerThreads under lock. Each reader turns raw lines or byte records into TimeDetect objects
 * through the type-specific parsers in PhotoCellReaderThread. timeDetected() then sends each hit
 * out as a broadcast, to plain listeners on the reader's own thread, and to UI listeners through
 * handler. isStarted and isConnected read the same shared tables, and stop() has to be called to
 * unregister receivers, close links and drop every listener.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.fenraro.llrplib.DataBuffer;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PhotoCellTimer implements DeviceStatus.DeviceStatusInterface {

	private static String FDSTBOX = "FDS-TBOX";
	/**
	 * Name prefix that addDevice compares against upper-cased Bluetooth device names to accept a
	 * Cronopic timer during LE scanning.
	 */
	private static String CRONOPIC = "CRONOPIC";
	/**
	 * Action of the PendingIntent that UsbManager fires with the permission result; mUsbReceiver
	 * is registered for exactly this action.
	 */
	private static final String ACTION_USB_PERMISSION = "com.fenraro.webscorerforandroid.USB_PERMISSION";
	private static final int REQUEST_ACCESS_LOCATION = 1;

	/** Photocell types */
	public static enum PhotoCellType {
		AlgeTiming(0) {
			@Override
			String myName() {
				return "Alge Timing";
			}
		}, TagHeuer(1) {
			@Override
			String myName() {
				return "Tag Heuer";
			}
		}, SummitSystems(2) {
			@Override
			String myName() {
				return "Summit Systems";
			}
		}, Microgate(3) {
			@Override
			String myName() {
				return "Microgate";
			}
		}, FDS(4) {
			@Override
			String myName() {
				return "FDS-Timing Solutions";
			}
		}, Cronopic(5) {
			@Override
			String myName() {
				return "Cronopic";
			}
		}, GroTiming(6) {
			@Override
			String myName() {
				return "Gro-Timing";
			}
		};

		/**
		 * Numeric code of the type, used as the key by fromInteger; the constants have codes 0 to
		 * 6 in declaration order.
		 */
		private final int intValue;
		/**
		 * Both tables are filled once in the static block below. stringToEnum is keyed by
		 * toString(), which returns the display name, so fromString("Tag Heuer") finds TagHeuer
		 * while fromString("TagHeuer") returns null.
		 */
		private static final Map<Integer, PhotoCellType> intToEnum = new HashMap<Integer, PhotoCellType>();
		private static final Map<String, PhotoCellType> stringToEnum = new HashMap<String, PhotoCellType>();

		public int toInteger() {
			return intValue;
		}

		static {
			for (PhotoCellType type : PhotoCellType.values()) {
				intToEnum.put(type.toInteger(), type);
				stringToEnum.put(type.toString(), type);
			}
		}

		PhotoCellType(int val) {
			this.intValue = val;
		}

		// Lookup table
		public static PhotoCellType fromInteger(int type) {
			// Returns null for a code with no constant, for example 7.
			return intToEnum.get(type);
		}

		public static PhotoCellType fromString(String name) {
			return stringToEnum.get(name);
		}

		@Override
		public String toString() {
			return myName();
		}

		// Each will have its own method to convert to string
		abstract String myName();
	}

	/** Photocell channels */
	public static enum PhotoCellChannel {
		/**
		 * Start has code 0 and Finish code 1; timeDetected puts this code in the "Channel" extra
		 * of the start broadcast.
		 */
		Start(0), Finish(1);
		private final int intValue;
		private static final Map<Integer, PhotoCellChannel> intToEnum = new HashMap<Integer, PhotoCellChannel>();
		static {
			for (PhotoCellChannel channel : PhotoCellChannel.values()) {
				intToEnum.put(channel.toInteger(), channel);
			}
		}
		PhotoCellChannel(int val) {
			this.intValue = val;
		}

		public int toInteger() {
			return intValue;
		}

		// Lookup table
		public static PhotoCellChannel fromInteger(int type) {
			// Returns null for any code other than 0 or 1.
			return intToEnum.get(type);
		}
	}

	/**
	 * Call back interface used to return information of detected times to the
	 * app
	 * */
	public static abstract class OnDetectedListener {
		/**
		 * hsec receives TimeDetect.time in milliseconds, cp545 receives the TimeDetect netTime
		 * flag, and localTime is the device clock reading taken when the data arrived. Plain
		 * listeners are called on the reader's thread; UI listeners are called on handler's
		 * thread.
		 */
		public abstract void onTimeDetected(PhotoCellTimer fragment,
				long hsec, PhotoCellChannel channel, boolean cp545,
				long localTime);

		public abstract void onConnected(PhotoCellTimer fragment);

		public abstract void onPermissionGranted(PhotoCellTimer fragment,
				boolean granted);

		public abstract void onDisconnected(PhotoCellTimer fragment);
	}

	/**
	 * One instance per BLE device. It owns that device's BluetoothGatt, sets up notifications and,
	 * once they are set up, feeds each notification into its own PhotoCellGattReaderThread. A
	 * disconnect makes it reconnect itself until stop() sets stopped.
	 */
	private final class BluetoothGattReceiver extends BluetoothGattCallback {
		private static final String FDS_SERVICE_UUID = "09830001-A35C-11E5-BF7F-FEFF819CDC9F";
		private static final String FDS_RX_CHARACTERISTIC_UUID = "09830002-A35C-11E5-BF7F-FEFF819CDC9F";
		private static final String FDS_TX_CHARACTERISTIC_UUID = "09830003-A35C-11E5-BF7F-FEFF819CDC9F";
		/**
		 * Standard Client Characteristic Configuration descriptor; writing it switches
		 * notifications or indications on for the characteristic.
		 */
		private static final String CCC_UUID = "00002902-0000-1000-8000-00805f9b34fb";
		private static final String CUSTOM_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
		private static final String CUSTOM_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
		public BluetoothDevice bluetoothDevice;
		public BluetoothGatt bluetoothGatt;
		/**
		 * Set by startGattReader and cleared on disconnect. While it is null,
		 * onCharacteristicChanged ignores incoming data.
		 */
		private PhotoCellGattReaderThread gattReaderThread;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A successful connect only starts service discovery; the reader is not registered
			// until onServicesDiscovered has found the expected characteristic.
			if ((newState == BluetoothProfile.STATE_CONNECTED)
					&& (status == BluetoothGatt.GATT_SUCCESS)) {
				Log.d("GATT",
						String.format("Connected %s, discover services",
								bluetoothDevice.getAddress()));
				gatt.discoverServices();
			} else if ((newState != BluetoothProfile.STATE_DISCONNECTED)
					&& (status == BluetoothGatt.GATT_SUCCESS)) {
				return;
			} else {
				Log.d("GATT", "Disconnected/Error:" + status);
				// The reader is removed from readerThreads under lock, so isConnected and
				// isStarted stop counting this device at once.
				synchronized (lock) {
					readerThreads.remove(bluetoothDevice.getAddress());
					gattReaderThread = null;
					gatt.close();
					bluetoothGatt = null;
					// After stop() there is no "disconnected" broadcast and no reconnect attempt.
					if (stopped) {
						return;
					}
				}
				Intent intent = new Intent(PhotoCellTimer.class.getName());
				intent.putExtra("status", "disconnected");
				FenraroApplication.getInstance().sendBroadcast(intent);

				// Reconnects after 2000 ms through this same receiver, so bluetoothGatt is
				// replaced in place. The stopped check is repeated because stop() may run during
				// the delay.
				handler.postDelayed(() -> {
					if (!stopped) {
						Log.d("GATT", "Reconnecting to:"
								+ bluetoothDevice.getAddress());
						if (Build.VERSION.SDK_INT >= 23) {
							bluetoothGatt = bluetoothDevice.connectGatt(
									FenraroApplication.getContext(), false,
									this, BluetoothDevice.TRANSPORT_LE);
						} else {
							bluetoothGatt = bluetoothDevice.connectGatt(
									FenraroApplication.getContext(), false, this);
						}
					}
				}, 2000);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Cronopic devices send their data as notifications on characteristic FFE1 of
				// service FFE0. Any missing piece drops the device.
				if (type == PhotoCellType.Cronopic) {
					BluetoothGattService service = gatt
							.getService(UUID.fromString(CUSTOM_SERVICE_UUID));
					if (service != null) {
						Log.d("GATT", "Found service FFE0");
						BluetoothGattCharacteristic rxCharacteristic = service
								.getCharacteristic(UUID
										.fromString(CUSTOM_CHARACTERISTIC_UUID));
						if (rxCharacteristic != null) {
							Log.d("GATT", "Enable characteristic FFE1 notifications");
							if (gatt.setCharacteristicNotification(
									rxCharacteristic, true)) {
								enableNotificationsAndStartGattReader(rxCharacteristic);
							} else {
								Log.d("GATT", "Device does not support characteristic notifications");
								dropDevice();
							}
						} else {
							Log.d("GATT", "Device does not support characteristic FFE1");
							dropDevice();
						}
					} else {
						Log.d("GATT", "Device does not support service FFE0");
						dropDevice();
					}
				} else if (type == PhotoCellType.FDS) {
					BluetoothGattService service = gatt
							.getService(UUID.fromString(FDS_SERVICE_UUID));
					if (service != null) {
						Log.d("GATT", "Found FDS service UUID");
						BluetoothGattCharacteristic rxCharacteristic = service
								.getCharacteristic(UUID
										.fromString(FDS_RX_CHARACTERISTIC_UUID));
						BluetoothGattCharacteristic txCharacteristic = service
								.getCharacteristic(UUID
										.fromString(FDS_TX_CHARACTERISTIC_UUID));
						if ((rxCharacteristic == null)
								|| (txCharacteristic == null)) {
							Log.d("GATT", "Device does not support FDS RX/TX characteristics");
							dropDevice();
						} else {
							Log.d("GATT", "Enable TX characteristics notifications");
							// Enable notifications on the TX characteristic
							if (gatt.setCharacteristicNotification(
									txCharacteristic, true)) {
								enableNotificationsAndStartGattReader(txCharacteristic);
							} else {
								Log.d("GATT", "RX characteristics does not support notifications");
								dropDevice();
							}
						}
					} else {
						Log.d("GATT", "Device does not support FDS service UUID");
						dropDevice();
					}
				}
			} else {
				// A failed discovery is treated like a missing service: the device is dropped, and
				// scanning restarts if no device is left.
				Log.w("GATT", "onServicesDiscovered error:" + status);
				dropDevice();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.d("GATT", "OnDescriptorWrite status " + status);
			// The login is written only after the CCC descriptor write has completed. Issuing it
			// in this callback keeps the two GATT writes from overlapping.
			if (type == PhotoCellType.FDS) {
				// Send FDS login command
				BluetoothGattCharacteristic rxCharacteristic = gatt
						.getService(UUID.fromString(FDS_SERVICE_UUID))
						.getCharacteristic(
								UUID.fromString(FDS_RX_CHARACTERISTIC_UUID));
				// The six bytes are sent as they are. decodeFDS logs the device's reply when it
				// starts with 2.
				byte[] value = new byte[] { (byte) 0x02, (byte) 0, (byte) 0x06,
						(byte) 0, (byte) 0, (byte) 0, };
				rxCharacteristic.setValue(value);
				boolean writeStatus = gatt
						.writeCharacteristic(rxCharacteristic);
				Log.d("GATT", String.format("Sent login request without password (%b)", writeStatus));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications that arrive before startGattReader has run are dropped, since there is
			// no buffer to put them in.
			if (gattReaderThread != null) {
				byte seq;
				seq = gattReaderThread.decodeCharacteristicValue(characteristic);
				// An ack is sent only for a positive sequence byte. decodeCharacteristicValue
				// returns 0 when it consumed no complete FDS message.
				if ((type == PhotoCellType.FDS) && (seq > 0)) {
					// Send FDS ack
					BluetoothGattCharacteristic rxCharacteristic = gatt
							.getService(UUID.fromString(FDS_SERVICE_UUID))
							.getCharacteristic(
									UUID.fromString(FDS_RX_CHARACTERISTIC_UUID));
					byte[] value = new byte[] { (byte) 0x01, seq, (byte) 0,
							(byte) 0, };
					rxCharacteristic.setValue(value);
					boolean writeStatus = gatt
							.writeCharacteristic(rxCharacteristic);
					Log.d("GATT", String.format("Sent ack with seq %d (%b)", seq, writeStatus));
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			Log.d("GATT", String.format("Write completed, status %d", status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value,
				int status) {
			super.onCharacteristicRead(gatt, characteristic, value, status);
			Log.d("GATT",
					String.format("Read completed, %d bytes, status %d",
							value.length, status));
		}

		/** Enable tx characteristics notifications and start receiver thread */
		private void enableNotificationsAndStartGattReader(
				BluetoothGattCharacteristic txCharacteristic) {
			BluetoothGattDescriptor descriptor = txCharacteristic
					.getDescriptor(UUID.fromString(CCC_UUID));
			if (descriptor != null) {
				// enable TX characteristic notifications
				final int txProperties = txCharacteristic.getProperties();
				// When the characteristic supports both, notifications are preferred over
				// indications. If it supports neither, no descriptor write is issued and, for FDS,
				// onDescriptorWrite never sends the login.
				if ((txProperties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY + BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
					if ((txProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else {
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					}
					boolean writeStatus = bluetoothGatt
							.writeDescriptor(descriptor);
					Log.d("GATT", String.format("Enabled TX notifications/indications (%b)", writeStatus));
				}
			}
			// The reader is started even when the descriptor is missing, so the device is reported
			// connected either way.
			startGattReader(bluetoothDevice);
		}

		/** Create the Gatt reader and register it */
		private void startGattReader(BluetoothDevice device) {
			// The reader is never run as a thread. It only holds the byte buffer that
			// decodeCharacteristicValue fills from GATT callbacks, and it waits for 2 bytes before
			// it parses.
			gattReaderThread = new PhotoCellGattReaderThread();
			gattReaderThread.setMinMsgLength(2);
			synchronized (lock) {
				// Keyed by device address, which is also the key the disconnect path removes.
				readerThreads.put(device.getAddress(), gattReaderThread);
			}
			Intent intent = new Intent(PhotoCellTimer.class.getName());
			intent.putExtra("status", "connected");
			FenraroApplication.getInstance().sendBroadcast(intent);
		}

		/**
		 * Releases this device. The device always leaves bleDevices; it leaves gattReceivers only
		 * when saved is true. stop() passes false because it is iterating gattReceivers.values()
		 * and clears that table itself afterwards.
		 */
		public void close(boolean saved) {
			synchronized (lock) {
				if (bluetoothGatt != null) {
					Log.d("GATT", String.format("Closing bluetooth device %s", (bluetoothDevice != null) ? bluetoothDevice.getName() : "(no name)"));
					bluetoothGatt.close();
				}
				if (bluetoothDevice != null) {
					bleDevices.remove(bluetoothDevice.getAddress());
					if (saved)
						gattReceivers.remove(bluetoothDevice);
				}
				bluetoothGatt = null;
				bluetoothDevice = null;
			}
		}

		/**
		 * The head of gattQueue is the connect in progress. This removes it and posts the next
		 * queued GattRunnable, if there is one.
		 */
		private void nextGattCommand() {
			synchronized (lock) {
				gattQueue.poll();
				GattRunnable runnable = gattQueue.peek();
				if (runnable != null) {
					handler.post(runnable);
				}
			}
		}

		/**
		 * A runnable is posted only when the queue goes from empty to one entry. Later entries
		 * wait until nextGattCommand posts them in order.
		 */
		private void queueGattConnect(BluetoothDevice device) {
			GattRunnable runnable = new GattRunnable(device);
			synchronized (lock) {
				gattQueue.add(runnable);
				if (gattQueue.size() == 1) {
					handler.post(runnable);
				}
			}
		}

		/**
		 * Closes and forgets the device. When no BLE device is left and stop() has not run, a
		 * fresh scan begins.
		 */
		private void dropDevice() {
			Log.d("GATT", "Drop device " + bluetoothDevice.getAddress());
			close(true);
			if (!stopped && (bleDevices.size() == 0)) {
				startBluetoothLEScan();
			}
		}
	}

	/**
	 * Deferred GATT connect for one device, run on handler's thread.
	 */
	private final class GattRunnable implements Runnable {
		private BluetoothDevice device;

		public GattRunnable(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			connectDeviceGatt(device);
		}

		/**
		 * Registers a new receiver in gattReceivers before connecting, so stop() can close it even
		 * while the connection is still pending.
		 */
		private void connectDeviceGatt(BluetoothDevice device) {
			Log.d("GATTR", String.format("Connect to device %s", device.getAddress()));
			BluetoothGattReceiver gattReceiver = new BluetoothGattReceiver();
			gattReceiver.bluetoothDevice = device;
			synchronized (lock) {
				gattReceivers.put(device, gattReceiver);
			}
			// autoConnect is false. From API 23 the LE transport is requested explicitly for this
			// connection.
			if (Build.VERSION.SDK_INT >= 23) {
				gattReceiver.bluetoothGatt = device.connectGatt(
						FenraroApplication.getContext(), false,
						gattReceiver, BluetoothDevice.TRANSPORT_LE);
			} else {
				gattReceiver.bluetoothGatt = device.connectGatt(
						FenraroApplication.getContext(), false,
						gattReceiver);
			}
		}
	}

	/**
	 * Scan callback that turns every matching scan result into a GATT connection. manager is the
	 * object that started the scan and is needed to stop it.
	 */
	private final class LeScanReceiver extends ScanCallback {
		private BluetoothManager manager;

		public BluetoothManager getManager() {
			return manager;
		}

		public void setManager(BluetoothManager manager) {
			this.manager = manager;
		}

		public LeScanReceiver() {
		}

		/**
		 * Stops the scan once and forgets the manager, so a second call does nothing.
		 */
		public void stopLeScan() {
			if (manager != null) {
				manager.stopDiscovery(this);
				manager = null;
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			addDevice(result.getDevice());
			super.onScanResult(callbackType, result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				addDevice(result.getDevice());
			}
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.d("SCANCB", String.format("onScanFailed() error %d", errorCode));
			super.onScanFailed(errorCode);
		}

		/**
		 * For FDS every result is accepted, because startBluetoothLEScan already filters by the
		 * FDS service UUID. For other types the device name must start with CRONOPIC after
		 * upper-casing; a device without a name is skipped.
		 */
		private void addDevice(BluetoothDevice device) {
			if (type == PhotoCellType.FDS
					|| ((device.getName() != null) && (device.getName()
							.toUpperCase().startsWith(CRONOPIC)))) {
				// Scan results repeat for the same device, so only the first result per address
				// opens a connection.
				if (!bleDevices.containsKey(device.getAddress())) {
					bleDevices.put(device.getAddress(), device);
					Log.d("SCANCB", String.format("Added device %s", device.getAddress()));
					connectDeviceGatt(device);
				}
			}
		}

		/**
		 * Queued connect: the same scheme as queueGattConnect, one runnable posted per
		 * empty-to-one transition.
		 */
		private void queueConnectDeviceGatt(BluetoothDevice device) {
			GattRunnable runnable = new GattRunnable(device);
			synchronized (lock) {
				gattQueue.add(runnable);
				if (gattQueue.size() == 1) {
					handler.post(runnable);
				}
			}
		}

		/**
		 * Connects at once, on the scan callback's thread, and registers the receiver first so
		 * stop() can close it.
		 */
		private void connectDeviceGatt(BluetoothDevice device) {
			BluetoothGattReceiver gattReceiver = new BluetoothGattReceiver();
			gattReceiver.bluetoothDevice = device;
			synchronized (lock) {
				gattReceivers.put(device, gattReceiver);
			}
			if (Build.VERSION.SDK_INT >= 23) {
				gattReceiver.bluetoothGatt = device.connectGatt(
						FenraroApplication.getContext(), false,
						gattReceiver, BluetoothDevice.TRANSPORT_LE);
			} else {
				gattReceiver.bluetoothGatt = device.connectGatt(
						FenraroApplication.getContext(), false,
						gattReceiver);
			}
		}
	}

	/**
	 * One detected hit, passed from a parser through timeDetected to the listeners.
	 */
	public static class TimeDetect {
		/**
		 * Time in milliseconds. Most parsers add the device's midnight to a time-of-day; Cronopic
		 * uses the local receive time; FDS uses the base from RaceUtils.timeFromDate plus the
		 * device's day count.
		 */
		public long time;
		/**
		 * True for result or net-time messages. Such a hit plays no beep and reaches listeners as
		 * the cp545 flag.
		 */
		public boolean netTime;
		public PhotoCellChannel channel;
		/**
		 * System.currentTimeMillis() taken when the data arrived. The reader sets it after
		 * parsing, except parseCronopic, which starts from it.
		 */
		public long timeStamp;
		/**
		 * Device number parsed from a Cronopic message; it stays 1 when parsing fails or for other
		 * types.
		 */
		public int deviceNum;

		/**
		 * A new hit is a Finish hit on device 1 until a parser finds a start marker.
		 */
		public TimeDetect(long time, boolean netTime) {
			this.time = time;
			this.netTime = netTime;
			this.channel = PhotoCellTimer.PhotoCellChannel.Finish;
			this.deviceNum = 1;
		}
	}

	/**
	 * Base for all readers. It holds the connection flags and the per-type parsers that turn one
	 * line or one byte record into a TimeDetect, and timeDetected() hands each result on.
	 */
	public abstract class PhotoCellReaderThread implements Runnable {

		protected final FenraroApplication theApp;
		protected BufferedReader in;
		protected final long msAtMidnight;
		protected PrintWriter out;
		/**
		 * Set by stop(). Each subclass's read loop checks it to end.
		 */
		protected boolean stop = false;
		protected boolean connected = false;
		/**
		 * Receive time of the last accepted Cronopic hit, reset to 0 on each connect so the first
		 * hit always passes the dead time check.
		 */
		protected long lastReceiveTime;

		// CP545 commands
		private static final String cp545_DownloadTime = "AN";
		private static final String cp545_Result = "RR";
		private static final String cp545_NewTime = "TN";
		/**
		 * Message-type tags returned by tagHeuerMessageType; 0 means the command was not
		 * recognized.
		 */
		private static final int CP545_DT = 3;
		private static final int CP545_RR = 12;
		private static final int CP545_NT = 2;

		// CP520 commands
		private static final String cp520_Result = "R ";
		private static final int CP520_RR = 11;
		private static final String cp520_NewTime = "T ";
		private static final int CP520_NT = 1;
		protected final SoundPoolPlayer spp;

		public PhotoCellReaderThread() {
			theApp = FenraroApplication.getInstance();
			msAtMidnight = RaceUtils
					.milliSecondsAtMidnight(System.currentTimeMillis());
			spp = theApp.getSpp();
		}

		public abstract void stop();

		/**
		 * Runs on the reader's thread. It drops everything while the race blocks the timer, then
		 * signals start hits by broadcast, calls plain listeners under lock and posts the hit for
		 * UI listeners.
		 */
		protected void timeDetected(TimeDetect timeDetect) {
			if (race.isTimerBlocked()) {
				return;
			}
			long hsec = timeDetect.time;
			PhotoCellChannel channel = timeDetect.channel;
			boolean netTime = timeDetect.netTime;
			// Net-time messages repeat an already known result, so only live hits beep.
			if (!netTime) {
				spp.beep();
			}
			// A hit counts as a start when it comes on the Start channel, or on any channel while
			// the race uses synchronized times and has not started yet.
			if ((channel == PhotoCellChannel.Start)
					|| (race.isSynchTimes() && !race.isStarted())) {
				// Start event
				if ((!race.useStartGate()) && race.isStarted()) {
					return;
				}
				Intent intent = new Intent(PhotoCellTimer.class.getName());
				intent.putExtra("Channel", channel.toInteger());
				intent.putExtra("StartTime", hsec);
				intent.putExtra("LocalTime", timeDetect.timeStamp);
				theApp.sendBroadcast(intent);
			}
			// Listener exceptions are caught one at a time, so one failing listener does not stop
			// the others.
			synchronized (lock) {
				for (OnDetectedListener listener : listeners) {
					try {
						listener.onTimeDetected(PhotoCellTimer.this, hsec,
								channel, netTime, timeDetect.timeStamp);
					} catch (Exception ex) {
						Log.d("PCTIMER", ex.toString());
					}
				}
			}
			// UI listeners get the hit later, on handler's thread, through OnDetectedRunnable.
			handler.post(new OnDetectedRunnable(timeDetect));
		}

		/**
		 * Matches the two-character command exactly, so the CP520 forms keep their trailing space:
		 * "T " is a new time and "R " a result.
		 */
		protected int tagHeuerMessageType(String cmd) {
			if (cmd.equals(cp520_NewTime)) {
				return CP520_NT;
			}
			if (cmd.equals(cp545_NewTime)) {
				return CP545_NT;
			}
			// Downloaded times are handled as new times
			if (downloadData && cmd.equals(cp545_DownloadTime)) {
				return CP545_NT;
			}
			if (cmd.equals(cp520_Result)) {
				return CP520_RR;
			}
			if (cmd.equals(cp545_Result)) {
				return CP545_RR;
			}
			return 0;
		}

		/**
		 * Handles Tag Heuer, Gro-Timing and FDS text lines. The time is always read from the end
		 * of the line, and the field before it picks the channel. For example "T  0012 M1
		 * 12:34:56.78" has command "T ", gives args [T, 0012, M1, 12:34:56.78], time 45,296,780 ms
		 * plus midnight, and channel Start from "M1".
		 */
		protected TimeDetect parseTagHeuer(String data) {
			// Extract "command"
			if (data.length() < 2) {
				return null;
			}
			// The command is cut before trimming, so a line with leading spaces gives a command
			// that matches nothing.
			String command = data.substring(0, 2);
			data = data.trim();
			data = data.replaceAll(" +", " ");
			boolean usesTabs = data.contains("\t");
			if (usesTabs) {
				data = data.replace("\t", " ");
			}
			String[] args = data.split(" ");
			int messageType = tagHeuerMessageType(command);
			if ((messageType == CP520_NT) || (messageType == CP545_NT)) {
				// New time, synchronize local time
				if (args.length < 3) {
					return null;
				}
				// The time is the last field for CP520. CP545 has one more trailing field, and one
				// more still when the line uses tabs.
				int argNum = args.length - 1;
				if (messageType == CP545_NT) {
					argNum = argNum - 1;
					if (usesTabs) {
						argNum = argNum - 1;
					}
				}
				TimeDetect timeDetect = timeFromString(args[argNum]);
				if (timeDetect != null) {
					// The device sends a time of day, so today's local midnight is added to get an
					// absolute time.
					timeDetect.time = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis()) + timeDetect.time;
					// The field before the time is the channel. "1", "M1" or "01" marks the start
					// for most devices; Gro-Timing marks it with "2", "M2" or "02", matching
					// startChannel.
					if (type != PhotoCellType.GroTiming) {
						argNum = argNum - 1;
						if (args[argNum].equals("1") || args[argNum].equals("M1") || args[argNum].equals("01")) {
							timeDetect.channel = PhotoCellChannel.Start;
						}
					}
					if (type == PhotoCellType.GroTiming) {
						argNum = argNum - 1;
						if (args[argNum].equals("2") || args[argNum].equals("M2") || args[argNum].equals("02")) {
							timeDetect.channel = PhotoCellChannel.Start;
						}
					}
					return timeDetect;
				}
			} else if ((messageType == CP520_RR)
					|| (messageType == CP545_RR)) {
				// Time result, don't synchronize local time
				if (args.length < 2) {
					return null;
				}
				int argNum = args.length - 1;
				if ((messageType == CP545_RR) && usesTabs) {
					argNum = argNum - 1;
				}
				TimeDetect timeDetect = timeFromString(args[argNum]);
				if (timeDetect != null) {
					// A result is flagged as net time and keeps its raw value without midnight
					// added.
					timeDetect.netTime = true;
					return timeDetect;
				}
			}
			return null;
		}

		/**
		 * Alge lines carry a channel command in args[1] and a time in args[2]. Commands starting
		 * with "C" are hits and "RT" is a net result; "C0" and "C0M" mark the start.
		 */
		protected TimeDetect parseAlgeTiming(String data) {
			if (data.length() < 1) {
				return null;
			}
			// We get time from the photocell...
			if (data.startsWith("t")) {
				// A leading "t" is swapped for a space, so those lines take the same path as
				// space-prefixed ones; any other line returns null.
				data = " " + data.substring(1);
			}
			if (data.startsWith(" ")) {
				data = data.trim();
				data = data.replaceAll(" +", " ");
				String[] args = data.split(" ");
				if (args.length < 3) {
					return null;
				}
				String cmd = args[1];
				if (cmd.startsWith("C") || cmd.equals("RT")) {
					TimeDetect timeDetect = timeFromString(args[2]);
					if (timeDetect != null) {
						timeDetect.time = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis()) + timeDetect.time;
						if (cmd.equals("C0") || cmd.equals("C0M")) {
							timeDetect.channel = PhotoCellChannel.Start;
						}
						if (cmd.equals("RT")) {
							timeDetect.netTime = true;
						}
						return timeDetect;
					}
				}
			}
			return null;
		}

		/**
		 * Summit sends tab-separated fields between braces. There must be at least 8 fields; field
		 * 5 must be b, s or p in either case; field 7 holds the time; field 4 equal to "1" marks
		 * the start.
		 */
		protected TimeDetect parseSummitSystem(String data) {
			if (data.length() < 2) {
				return null;
			}
			if (data.startsWith("{")) {
				// Take the tab separated fields between the braces
				int pos = data.indexOf('}');
				// pos 1 means "{}" with nothing inside, and a missing brace gives -1; both are
				// rejected.
				if (pos <= 1) {
					return null;
				}
				data = data.substring(1, pos);
				data = data.trim();
				// Spaces are removed before splitting, so only tabs separate fields.
				data = data.replaceAll(" ", "");
				String[] args = data.split("\t");
				if (args.length < 8) {
					return null;
				}
				if (args[5].equalsIgnoreCase("b") || args[5].equalsIgnoreCase("s") || args[5].equalsIgnoreCase("p")) {
					TimeDetect timeDetect = timeFromString(args[7]);
					if (timeDetect != null) {
						timeDetect.time = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis()) + timeDetect.time;
						if (args[4].equals("1")) {
							timeDetect.channel = PhotoCellChannel.Start;
						}
						return timeDetect;
					}
				}
			}
			return null;
		}

		/**
		 * Fixed-column Microgate records. A record starting with char 16 and "R" needs 50
		 * characters and has the flag at 29, time at 30 to 38 and channel at 26 to 28. Any other
		 * record needs 29 characters and has the flag at 17, time at 20 to 28 and channel at 11 to
		 * 13. Flag '1' marks net time, and channel "000" marks the start.
		 */
		protected TimeDetect parseMicrogate(String data) {
			if (data.length() < 29) {
				return null;
			}
			// We get time from the photocell...
			int pos;
			char cmd;
			if (data.startsWith(Character.toString((char) 16) + "R")) {
				if (data.length() < 50) {
					return null;
				}
				pos = 29;
				cmd = data.charAt(pos);
				// Only flags '0' and '1' are time records; any other character returns null.
				if ((cmd == '0') || (cmd == '1')) {
					pos = 30;
					TimeDetect timeDetect = timeFromMicrogateString(data
							.substring(pos, pos + 9));
					if (timeDetect != null) {
						timeDetect.time = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis()) + timeDetect.time;
						pos = 26;
						if (data.substring(pos, pos + 3).compareTo("000") == 0) {
							timeDetect.channel = PhotoCellChannel.Start;
						}
						if (cmd == '1') {
							timeDetect.netTime = true;
						}
						return timeDetect;
					}
				}
			} else {
				pos = 17;
				cmd = data.charAt(pos);
				if ((cmd == '0') || (cmd == '1')) {
					pos = 20;
					TimeDetect timeDetect = timeFromMicrogateString(data
							.substring(pos, pos + 9));
					if (timeDetect != null) {
						timeDetect.time = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis()) + timeDetect.time;
						pos = 11;
						if (data.substring(pos, pos + 3).compareTo("000") == 0) {
							timeDetect.channel = PhotoCellChannel.Start;
						}
						if (cmd == '1') {
							timeDetect.netTime = true;
						}
						return timeDetect;
					}
				}
			}
			return null;
		}

		/**
		 * Returns the length of the message at offset: from its first byte up to the next 'r' or
		 * 'R', or to the end of the data. For "r1r2" it returns 2, then 2 again for "r2". A first
		 * byte other than r or R gives 1, so that byte is skipped. Fewer than 2 bytes give 0,
		 * which makes the caller stop and keep the bytes.
		 */
		protected int decodeCronopic(byte[] data, int offset, int length) {
			if (length < 2)
				return 0;
			int pos = 1;
			if (data[offset] == 'r') {
				while (pos < length) {
					byte h = data[offset + pos];
					if ((h == 'R') || (h == 'r')) {
						break;
					}
					pos++;
				}
			} else if ((data[offset] == 'R')) {
				while (pos < length) {
					byte h = data[offset + pos];
					if ((h == 'r') || (h == 'R')) {
						break;
					}
					pos++;
				}
			}
			return pos;
		}

		/**
		 * A message of more than one byte whose first byte is 114 becomes a hit at the local
		 * timeStamp, since the device sends no time. The rest of the message is parsed as
		 * deviceNum; a message whose tail is "2" gives device 2.
		 */
		protected TimeDetect parseCronopic(byte[] data, int offset, int length,
				long timeStamp) {
			String msg = new String(data, offset, length, StandardCharsets.UTF_8);
			Log.d("CRONO", String.format("%s %s", msg, RaceUtils.timeToString(timeStamp, 1000, 0)));
			if ((length > 1) && (data[offset] == 114)) {
				TimeDetect timeDetect = new TimeDetect(timeStamp, false);
				try {
					// A tail that is not a number keeps the default device 1.
					timeDetect.deviceNum = Integer.parseInt(msg.substring(1));
				} catch (Exception ex) {
				}
				return timeDetect;
			}
			return null;
		}

		/**
		 * When data[offset] is 32 and at least 20 bytes remain, one 20-byte record is consumed and
		 * handed over in timesData. It is the array itself when it is exactly one record at offset
		 * 0, otherwise a copy. Anything else is consumed whole.
		 */
		protected int decodeFDS(byte[] data, int offset, int length,
				ArrayList<byte[]> timesData) {
			timesData.clear();
			if ((data[offset] == 32) && (length >= 20)) {
				if ((offset == 0) && (length == 20)) {
					timesData.add(data);
				} else {
					byte[] record = new byte[20];
					System.arraycopy(data, offset, record, 0,
							Math.min(20, length));
					timesData.add(record);
				}
				return Math.min(20, length);
			}
			// This branch tests data[0], not data[offset], and it only logs; the chunk is still
			// consumed whole.
			if ((data[0] == 2) && (length >= 5)) {
				Log.d("DFDS", String.format("Login completed %d, status %d", (int) data[2], (int) data[4]));
			}
			return length;
		}

		/**
		 * Reads a little-endian record: seconds as an int at offset 4, days as a short at 8,
		 * milliseconds in the low 12 bits of the short at 10, and the channel byte at 13.
		 */
		protected TimeDetect parseFDS(byte[] record) {
			DataBuffer dataBuffer = new DataBuffer(record);
			dataBuffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
			int sec = dataBuffer.getInt(4);
			short days = dataBuffer.getShort(8);
			short ms = dataBuffer.getShort(10);
			int hseconds = (int) ms & 0xfff;
			byte ch = dataBuffer.get(13);
			Log.d("PFDS", String.format("Days %d, seconds %d, ms %d, channel %d", (int) days, sec, hseconds, (int) ch));
			// For example, days 2, seconds 3 and 250 in the low bits give the base plus
			// 172,800,000 + 3,000 + 250 ms.
			long time = RaceUtils.timeFromDate(2001, 0, 1) + (long) days*86400*1000 + (long) sec*1000 + hseconds;
			TimeDetect timeDetect = new TimeDetect(time, false);
			// Channel byte 1 is the start; every other value is the finish.
			timeDetect.channel = (ch == 0x01) ? PhotoCellChannel.Start
					: PhotoCellChannel.Finish;
			return timeDetect;
		}

		/**
		 * Parses [[h:]m:]s[.fraction] into milliseconds. "12:34:56.789" gives 789 + 56,000 +
		 * 2,040,000 + 43,200,000 = 45,296,789. Any parse error returns null.
		 */
		protected TimeDetect timeFromString(String data) {
			// Create and return a "timeDetect" object containing decoded time
			TimeDetect timeDetect;
			try {
				String[] args = data.split(":");
				int argNum = args.length - 1;
				String[] secArgs = args[argNum].split("\\.");
				long h = 0;
				// Decode the fraction of second as milliseconds
				if ((secArgs.length >= 2) && (secArgs[1].length() > 0)) {
					h = Long.parseLong(secArgs[1]);
					// Round
					if (secArgs[1].length() == 6) {
						// Millionths of a second
						h = (h + 500) / 1000;
					} else if (secArgs[1].length() == 5) {
						// Hundred thousandths of a second
						h = (h + 50) / 100;
					} else if (secArgs[1].length() == 4) {
						h = (h + 5) / 10;
					} else if (secArgs[1].length() == 2) {
						// Only two digits after the seconds, must
						// add 0
						h *= 10;
					} else if (secArgs[1].length() == 1) {
						// Only one digit after the seconds, must
						// add two 0
						h *= 100;
					}
				}
				// Decode seconds
				h += (1000 * Long.parseLong(secArgs[0]));
				argNum = argNum - 1;
				if (argNum >= 0) {
					// Add minutes
					h += (60 * 1000 * Long.parseLong(args[argNum]));
					argNum = argNum - 1;
					if (argNum >= 0) {
						// Add hours
						h += (3600 * 1000 * Long.parseLong(args[argNum]));
					}
				}
				timeDetect = new TimeDetect(h, false);
			} catch (Exception ex) {
				return null;
			}
			return timeDetect;
		}

		/**
		 * Expects nine digits: hour, minute and second as two digits each, then a three-digit part
		 * added unscaled. "123456789" gives 789 + 56,000 + 2,040,000 + 43,200,000 = 45,296,789 ms.
		 */
		protected TimeDetect timeFromMicrogateString(String data) {
			// Create and return a timeDetect object containing decoded time
			TimeDetect timeDetect;
			try {
				long hour = Long.parseLong(data.substring(0, 2));
				long min = Long.parseLong(data.substring(2, 4));
				long msec = Long.parseLong(data.substring(4, 6));
				long hsec = Long.parseLong(data.substring(6));
				long time = hsec + msec * 1000 + min * 60 * 1000 + hour * 3600
						* 1000;
				timeDetect = new TimeDetect(time, false);
			} catch (Exception ex) {
				return null;
			}
			return timeDetect;
		}

		public boolean isConnected() {
			return connected;
		}

	}

	/** Socket based photocell reader */
	public class PhotoCellWifiReaderThread extends PhotoCellReaderThread {
		private Socket socket;
		private final int port;
		private final String address;

		public PhotoCellWifiReaderThread(String address, int port) {
			super();
			this.address = address;
			this.port = port;
		}

		/**
		 * Closing the socket makes a blocked readLine throw, so the run loop sees stop without
		 * waiting for more data.
		 */
		public void stop() {
			Log.d("WIFIRDR", "stop");
			stop = true;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Nested loops: the outer loop runs once per connection, the first inner loop retries the
		 * connect every second, and the last loop reads lines until EOF, an error or stop.
		 */
		public void run() {
			Log.d("WIFIRDR", "Reader thread started");
			try {
				while (!stop) {
					try {
						connected = false;
						String line;
						while (true) {
							try {
								// Open the timer connection
								socket = new Socket();
								// The connect gives up after 10 s. A read timeout of 0 lets
								// readLine wait indefinitely between hits.
								socket.connect(new InetSocketAddress(
										address, port), 10000);
								socket.setKeepAlive(true);
								socket.setSoTimeout(0);
								socket.setTcpNoDelay(true);
								out = new PrintWriter(socket.getOutputStream(),
										true);
								in = new BufferedReader(
										new InputStreamReader(socket
												.getInputStream()));
								connected = true;
								lastReceiveTime = 0;
								handler.post(new OnConnectedRunnable());
							} catch (IOException ex) {
								Log.d("PCTIMER", ex.toString());
								try {
									connected = false;
									if (socket != null) {
										socket.close();
									}
								} catch (IOException ignored) {
								}
								socket = null;
								Thread.sleep(1000);
							}
							// Leaves the retry loop once connected, or at once when stop was set
							// during a failed attempt.
							if (stop || connected) {
								break;
							}
						}
						if (connected) {
							Log.d("PCTIMER", "Connected");
							Intent intent = new Intent(
									PhotoCellTimer.class.getName());
							intent.putExtra("status", "connected");
							theApp.sendBroadcast(intent);
						}
						// For as long as we're connected to the timer
						while (!stop) {
							line = in.readLine();
							if (line == null) {
								break;
							}
							// Record now
							long timeStamp = System.currentTimeMillis();
							// Empty lines, and Alge lines starting with a digit, are not logged or
							// sent as debug broadcasts; they are still passed to the parser.
							if ((line.length() > 0)
									&& ((type != PhotoCellType.AlgeTiming) || !Character
											.isDigit(line.charAt(0)))) {
								Log.d("WIFIRDR", line);
								if (debug) {
									Intent intent = new Intent(
											PhotoCellTimer.class.getName());
									intent.putExtra("debug", line);
									theApp.sendBroadcast(intent);
								}
							}
							TimeDetect timeDetect = null;
							// FDS over TCP uses the Tag Heuer text parser. Cronopic lines match no
							// branch and produce no hit on this path.
							if ((type == PhotoCellType.TagHeuer)
									|| (type == PhotoCellType.FDS)
									|| (type == PhotoCellType.GroTiming)) {
								timeDetect = parseTagHeuer(line);
							} else if (type == PhotoCellType.AlgeTiming) {
								timeDetect = parseAlgeTiming(line);
							} else if (type == PhotoCellType.SummitSystems) {
								timeDetect = parseSummitSystem(line);
							} else if (type == PhotoCellType.Microgate) {
								timeDetect = parseMicrogate(line);
							}
							if (timeDetect != null) {
								// The dead time only filters Cronopic hits; every other type
								// passes each parsed hit on.
								if ((type != PhotoCellType.Cronopic) || ((timeStamp - lastReceiveTime) > deadTime)) {
									lastReceiveTime = timeStamp;
									timeDetect.timeStamp = timeStamp;
									timeDetected(timeDetect);
								}
							}
						}
					} catch (Exception e) {
						Log.d("WIFIRDR", e.toString());
					} finally {
						// Close it
						Log.d("WIFIRDR", "Closing socket");
						try {
							if (in != null) {
								in.close();
							}
							if (out != null) {
								out.close();
							}
							if ((socket != null) && !socket.isClosed()) {
								socket.close();
							}
						} catch (IOException ignored) {
						}
						in = null;
						out = null;
						socket = null;
						// Runs after every connection ends, including failed ones, so UI listeners
						// and broadcast receivers see a disconnect for each cycle.
						handler.post(new OnDisconnectedRunnable());
						Intent intent = new Intent(
								PhotoCellTimer.class.getName());
						intent.putExtra("status", "disconnected");
						FenraroApplication.getInstance().sendBroadcast(intent);
					}
				}
			} finally {
				synchronized (lock) {
					// Sends "stopped" once, when stop ends the outer loop, and removes the entry
					// under the key start() used.
					readerThreads.remove(ipaddress);
					Intent intent = new Intent(
							PhotoCellTimer.class.getName());
					intent.putExtra("status", "stopped");
					FenraroApplication.getInstance().sendBroadcast(intent);
				}
				Log.d("WIFIRDR", "Reader thread about to exit");
			}
		}
	}

	/** USB accessory based photocell reader */
	public class PhotoCellUsbReaderThread extends PhotoCellReaderThread {
		private ParcelFileDescriptor fileDescriptor = null;
		private FileInputStream inputStream = null;
		private FileOutputStream outputStream = null;
		private final String lineSeparatorCr = "\r";
		private final String lineSeparatorCrLf = "\r\n";
		/**
		 * Outgoing packet buffer; setConfig fills its first 8 bytes.
		 */
		private final byte[] writeUsbdata = new byte[256];

		/**
		 * Closing the descriptor ends a blocked read in run, which then finds stop set.
		 */
		public void stop() {
			stop = true;

			try {
				if (fileDescriptor != null) {
					fileDescriptor.close();
				}
				fileDescriptor = null;
			} catch (IOException ignored) {
			}
		}

		/** This is the main loop for receiving data */
		public void run() {
			Log.d("USBRDR", "Reader thread started");
			int ret = 0;

			// Each pass opens the accessory once. When open fails, the finally block waits a
			// second before the next try.
			while (!stop) {
				try {
					if (openAccessory(usbAccessory)) {
						connected = true;
						lastReceiveTime = 0;
						handler.post(new OnConnectedRunnable());
						Log.d("USBRDR", "Connected");
						Intent intent = new Intent(
								PhotoCellTimer.class.getName());
						intent.putExtra("status", "connected");
						theApp.sendBroadcast(intent);
						// baud rate=9600, data bits=8, stop bit=1, parity=0, flow control=1
						setConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 1);
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
						StringBuilder inputBuffer = new StringBuilder();
						byte[] idata = new byte[1024];
						int inpos = 0;
						while (!stop) {
							// Read data
							ret = inputStream.read(idata, inpos, idata.length
									- inpos);
							if (stop)
								break;
							// A read of 0 bytes with free space left simply polls again. A full
							// buffer falls through so the line splitting below still runs.
							if ((ret == 0) && (inpos < idata.length))
								continue;
							if (ret > 0) {
								// Extract the string received
								int shift = 0;
								// A leading '\n' left over from a CRLF split across reads is
								// skipped.
								if ((inpos == 0) && (idata[0] == '\n')) {
									shift = 1;
								}
								inputBuffer.append(new String(idata, shift, ret + inpos - shift, StandardCharsets.UTF_8));
								inpos = 0;
							}
							// CRLF is tried first and CR only when no CRLF is present, so each
							// batch is split on a single separator type.
							String lineSeparator = lineSeparatorCrLf;
							int pos = inputBuffer.lastIndexOf(lineSeparator);
							if (pos < 0) {
								lineSeparator = lineSeparatorCr;
								pos = inputBuffer.lastIndexOf(lineSeparator);
							}
							// Everything up to the last separator is complete. For "A\r\nB\r\nC"
							// the tail "C" goes back to idata with inpos 1, and "A\r\nB" splits
							// into A and B.
							if (pos > 0) {
								if (pos < (inputBuffer.length() - lineSeparator.length())) {
									byte[] leftOver = inputBuffer
											.substring(pos + lineSeparator.length()).getBytes(StandardCharsets.UTF_8);
									System.arraycopy(leftOver, 0, idata, 0,
											leftOver.length);
									inpos = leftOver.length;
									inputBuffer.setLength(pos);
								}
								long timeStamp = System.currentTimeMillis();
								String[] datas = inputBuffer.toString().split(
										lineSeparator);
								for (String bufferData : datas) {
									if ((bufferData.length() > 0)
											&& ((type != PhotoCellType.AlgeTiming) || !Character
													.isDigit(bufferData.charAt(0)))) {
										Log.d("USBRDR", bufferData);
										if (debug) {
											intent = new Intent(
													PhotoCellTimer.class
															.getName());
											intent.putExtra("debug", bufferData);
											theApp.sendBroadcast(intent);
										}
									}
									TimeDetect timeDetect = null;
									if ((type == PhotoCellType.TagHeuer)
											|| (type == PhotoCellType.FDS)
											|| (type == PhotoCellType.GroTiming)) {
										timeDetect = parseTagHeuer(bufferData);
									} else if (type == PhotoCellType.AlgeTiming) {
										timeDetect = parseAlgeTiming(bufferData);
									} else if (type == PhotoCellType.SummitSystems) {
										timeDetect = parseSummitSystem(bufferData);
									}
									if (timeDetect != null) {
										if ((type != PhotoCellType.Cronopic) || ((timeStamp - lastReceiveTime) > deadTime)) {
											lastReceiveTime = timeStamp;
											timeDetect.timeStamp = timeStamp;
											timeDetected(timeDetect);
										}
									}
								}
								inputBuffer.setLength(0);
							} else if (pos < 0) {
								inpos = inputBuffer.length();
								inputBuffer.setLength(0);
							} else {
								inpos = 0;
								inputBuffer.setLength(0);
							}
						}
					}
				} catch (Exception ex) {
					Log.d("USBRDR", ex.toString());
				} finally {
					connected = false;
					closeAccessory();
					handler.post(new OnDisconnectedRunnable());
					if (!stop) {
						try {
							Thread.sleep(1000);
						} catch (Exception ignored) {
						}
					}
				}
			}

			synchronized (lock) {
				readerThreads.remove("PhotoCell_UsbReader");
			}
			Log.d("USBRDR", "Reader thread about to exit");
		}

		/**
		 * usbManager must already hold permission for the accessory, as requestUsbPermission
		 * arranges; without it openAccessory gives null and this returns false.
		 */
		private boolean openAccessory(UsbAccessory accessory) {
			fileDescriptor = usbManager.openAccessory(accessory);
			if (fileDescriptor != null) {
				FileDescriptor fd = fileDescriptor.getFileDescriptor();
				inputStream = new FileInputStream(fd);
				outputStream = new FileOutputStream(fd);
				return inputStream != null;
			}
			return false;
		}

		private void closeAccessory() {
			try {
				if (fileDescriptor != null) {
					fileDescriptor.close();
				}
				fileDescriptor = null;
			} catch (IOException ignored) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = null;
			} catch (IOException ignored) {
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				outputStream = null;
			} catch (IOException ignored) {
			}
		}

		/**
		 * Packs the settings into 8 bytes, with the baud rate little-endian: 9600 is 0x2580, so it
		 * is sent as 0x80, 0x25, 0, 0, followed by data bits, stop bits, parity and flow control.
		 */
		private void setConfig(int baudRate, byte dataBits, byte stopBits,
				byte parity, byte flowControl) {
			writeUsbdata[0] = (byte) (baudRate & 0xff);
			writeUsbdata[1] = (byte) ((baudRate >> 8) & 0xff);
			writeUsbdata[2] = (byte) ((baudRate >> 16) & 0xff);
			writeUsbdata[3] = (byte) ((baudRate >> 24) & 0xff);
			writeUsbdata[4] = dataBits;
			writeUsbdata[5] = stopBits;
			writeUsbdata[6] = parity;
			writeUsbdata[7] = flowControl;

			SendPacket(8);
		}

		/**
		 * Write errors are only printed, and nothing is sent before the accessory is open.
		 */
		private void SendPacket(int numBytes) {

			try {
				if (outputStream != null) {
					outputStream.write(writeUsbdata, 0, numBytes);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/** Serial port reader */
	public class PhotoCellSerialReaderThread extends PhotoCellReaderThread {

		/**
		 * The standard Serial Port Profile UUID, passed to createRfcommSocketToServiceRecord.
		 */
		private String serialService = "00001101-0000-1000-8000-00805F9B34FB";
		private String deviceName = "CRONOPIC-F1";
		private BluetoothSocket serialSocket;
		private InputStream serialInputStream;
		private OutputStream serialOutputStream;
		private BluetoothDevice bluetoothDevice;
		/**
		 * Size of the receive buffer; setMinMsgLength clamps to it.
		 */
		private int MAX_BYTES = 125;
		private int minMsgLength = 1;
		
		public String getDeviceName() {
			return deviceName;
		}
	
		public void setDeviceName(String name) {
			if (name != null) {
				this.deviceName = name;
			}
		}

		public int getMinMsgLength() {
			return minMsgLength;
		}
	
		/**
		 * The read loop waits until this many bytes are buffered before decoding.
		 */
		public void setMinMsgLength(int minMsgLength) {
			this.minMsgLength = Math.min(minMsgLength, MAX_BYTES);
		}
	
		/**
		 * dispose() closes the socket, which ends a read blocked in run.
		 */
		public void stop() {
			Log.d("SERIALRDR", "Stop");
			stop = true;
			dispose();
			Log.d("SERIALRDR", "Released bluetooth connections");
		}

		/**
		 * Until stop: find the paired device, connect, then read and decode until the stream ends
		 * or fails. Each pass ends in dispose(), and a disconnect is reported once a connection
		 * has ever succeeded.
		 */
		public void run() {
			boolean wasConnected = false;
			byte[] serialThreadBuffer = new byte[MAX_BYTES];
			Log.d("SERIALRDR", "Reader thread started");
			int bytesInBuffer = 0;
			try {
				while (!stop) {
					try {
						connected = false;
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
							List<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
							Iterator<BluetoothDevice> i = pairedDevices.iterator();
							// Iterate through the paired devices until the device is connected
							while (i.hasNext()) {
								BluetoothDevice tempDevice = i.next();
								// The name is compared without regard to case, and the first
								// paired device that connects wins.
								if (tempDevice.getName().toUpperCase().equalsIgnoreCase(deviceName)) {
									Log.d("SERIALRDR", "Attempting connection to " + tempDevice.getName());
									//Create a socket over which to talk to your device
									try {
										try {
											serialSocket = tempDevice.createRfcommSocketToServiceRecord(UUID.fromString(serialService));
										} catch (Exception e) {
											// Fall back to the hidden createRfcommSocket method
											serialSocket = connectViaReflection(tempDevice);
										}
										///Connect to your device
										serialSocket.connect();
										serialInputStream = serialSocket.getInputStream();
										serialOutputStream = serialSocket.getOutputStream();
										lastReceiveTime = 0;
										connected = true;
										bluetoothDevice = tempDevice;
										Log.d("SERIALRDR", "Connected to " + tempDevice.getName());
										wasConnected = true;
										break;
									} catch (Exception e) {
										dispose();
										Log.d("SERIALRDR", e.toString());
									}
								}
							}
						}
						// With no device connected, the reader waits twice 500 ms, checking stop
						// in between, before it scans the paired list again.
						if (!connected) {
							if (!stop) {
								Thread.sleep(500);
							}
							if (!stop) {
								Thread.sleep(500);
							}
							continue;
						}
						Intent intent = new Intent(PhotoCellTimer.class.getName());
						intent.putExtra("status", "connected");
						FenraroApplication.getInstance().sendBroadcast(intent);
						// For as long as we're connected to the timer
						Log.d("serialReader", "Starting serial loop");
						while (true) {
							if (stop) {
								Log.d("SERIALRDR", "Shutting serial loop");
								break;
							}
							int bytesRead;
							int totalBytesInBuffer = 0;
							try {
								// Appends to any partial message kept at the front of the buffer.
								bytesRead = serialInputStream.read(serialThreadBuffer, bytesInBuffer, MAX_BYTES - bytesInBuffer);
								if (bytesRead <= 0) {
									Log.d("SERIALRDR", "Shutting serial loop");
									break;
								}
								long timeStamp = System.currentTimeMillis();
								bytesInBuffer += bytesRead;
								totalBytesInBuffer = bytesInBuffer;
								Log.d("SERIALRDR", String.format("Read %d, total %d", bytesRead, totalBytesInBuffer));
								if (totalBytesInBuffer >= minMsgLength) {
									int processSize;
									int position = 0;
									// Cuts messages out one by one. It stops when decodeCronopic
									// returns 0 for an incomplete tail or when the buffer is used
									// up.
									do {
										processSize = 0;
										if (type == PhotoCellType.Cronopic) {
											processSize = decodeCronopic(serialThreadBuffer, position, totalBytesInBuffer - position);
											if (processSize > 0) {
												TimeDetect timeDetect = parseCronopic(serialThreadBuffer, position, processSize, timeStamp);
												if (timeDetect != null) {
													if ((timeStamp - lastReceiveTime) > deadTime) {
														lastReceiveTime = timeStamp;
														timeDetect.timeStamp = timeStamp;
														timeDetected(timeDetect);
													}
												}
												position += processSize;
											}
										} else {
											// Other types: discard the received data
											processSize = totalBytesInBuffer - position;
											position += processSize;
										}
									} while ((processSize > 0) && (position < totalBytesInBuffer));
									// Moves the unconsumed tail to index 0. For example, with 5
									// bytes buffered and 3 consumed, bytes 3 and 4 move to 0 and
									// 1, and 2 bytes remain.
									if (position > 0) {
										int nextPos = 0;
										while (position < totalBytesInBuffer) {
											serialThreadBuffer[nextPos] = serialThreadBuffer[position];
											position++;
											nextPos++;
										}
										totalBytesInBuffer = nextPos;
										bytesInBuffer = nextPos;
									}
								}
							} catch (Exception ex) {
								Log.d("SERIALRDR", ex.toString());
								break;
							}
						}
					} catch (Exception ex) {
						Log.d("SERIALRDR", ex.toString());
					} finally {
						dispose();
						if (wasConnected) {
							handler.post(new OnDisconnectedRunnable());
							Intent intent = new Intent(PhotoCellTimer.class.getName());
							intent.putExtra("status", "disconnected");
							FenraroApplication.getInstance().sendBroadcast(intent);
						}
					}
				}
			} finally {
				synchronized (lock) {
					// Removes the entry under the key startSerialReaders used, which is the device
					// name.
					readerThreads.remove(deviceName);
					Intent intent = new Intent(PhotoCellTimer.class.getName());
					intent.putExtra("status", "stopped");
					FenraroApplication.getInstance().sendBroadcast(intent);
				}
				Log.d("SERIALRDR", "Reader thread about to exit");
			}
		}
		
		/**
		 * Calls createRfcommSocket with channel 1 through reflection when the service-record
		 * socket cannot be created.
		 */
		private BluetoothSocket connectViaReflection(BluetoothDevice mmDevice) throws Exception {
	        return (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(mmDevice, 1);
		}

		// Close
		private void dispose() {
			synchronized (lock) {
				// Close iostream
				try {
					if (serialInputStream != null) {
						serialInputStream.close();
					}
				} catch (Exception ignored) {
				}
				try {
					if (serialOutputStream != null) {
						serialOutputStream.close();
					}
				} catch (Exception ignored) {
				}
				try {
					if (serialSocket != null) {
						serialSocket.close();
					}
				} catch (Exception ignored) {
				}
				serialInputStream = null;
				serialOutputStream = null;
				serialSocket = null;
			}
		}
		
	}

	/**
	 * Byte buffer for one BLE device, filled from GATT notifications rather than by a thread. It
	 * starts out connected, since it is created only after notifications are set up.
	 */
	public class PhotoCellGattReaderThread extends PhotoCellReaderThread {
		private int MAX_BYTES = 256;
		private int minMsgLength = 1;
		private byte[] buffer;
		private int bufferSize;
		
		public PhotoCellGattReaderThread() {
			bufferSize = 0;
			buffer = new byte[MAX_BYTES];
			this.connected = true;
		}
		
		public int getMinMsgLength() {
			return minMsgLength;
		}
	
		public void setMinMsgLength(int minMsgLength) {
			this.minMsgLength = Math.min(minMsgLength, MAX_BYTES);
		}
	
		public void stop() {
			stop = true;
		}

		/**
		 * Appends one notification, then cuts complete Cronopic or FDS messages from the buffer.
		 * It returns the sequence byte of the last FDS message consumed, or 0, and
		 * onCharacteristicChanged acks with it.
		 */
		public byte decodeCharacteristicValue(BluetoothGattCharacteristic characteristic) {
			long timeStamp = System.currentTimeMillis();
			byte[] characteristicBuffer = characteristic.getValue();
			// A notification larger than the buffer is dropped, and the buffer keeps its contents.
			if (characteristicBuffer.length > MAX_BYTES) {
				return 0;
			}
			// If the new data would overflow, the old unconsumed bytes are thrown away rather than
			// the new ones.
			if ((bufferSize + characteristicBuffer.length) > MAX_BYTES) {
				bufferSize = 0;
			}
			System.arraycopy(characteristicBuffer, 0, buffer, bufferSize, characteristicBuffer.length);
			bufferSize += characteristicBuffer.length;
			if (bufferSize < minMsgLength) {
				return 0;
			}
			int position = 0;
			byte seq = 0;
			int processSize;
			do {
				processSize = 0;
				if (type == PhotoCellType.Cronopic) {
					processSize = decodeCronopic(buffer, position, bufferSize - position);
					if (processSize > 0) {
						TimeDetect timeDetect = parseCronopic(buffer, position, processSize, timeStamp);
						if (timeDetect != null) {
							if ((timeStamp - lastReceiveTime) > deadTime) {
								lastReceiveTime = timeStamp;
								timeDetect.timeStamp = timeStamp;
								timeDetected(timeDetect);
							}
						}
					}
				} else if (type == PhotoCellType.FDS) {
					// decodeFDS hands over at most one record per call, so one pass of the loop
					// handles one record.
					ArrayList<byte[]> timesData = new ArrayList<byte[]>();
					processSize = decodeFDS(buffer, position, bufferSize - position, timesData);
					if (processSize > 0) {
						if (!timesData.isEmpty()) {
							TimeDetect timeDetect = parseFDS(timesData.get(0));
							timeDetect.timeStamp = timeStamp;
							timeDetected(timeDetect);
							timesData.remove(0);
						}
						// The sequence byte is the second byte of each consumed message, including
						// non-record messages that are consumed whole.
						seq = buffer[position + 1];
					}
				} else {
					// Other types: discard the received data
					processSize = bufferSize - position;
				}
				position += processSize;
			} while ((processSize > 0) && (position < bufferSize));
			// Unconsumed bytes move to the front, as in the serial reader, so a message split
			// across notifications is finished by the next one.
			if (position > 0) {
				int nextPos = 0;
				while (position < bufferSize) {
					buffer[nextPos] = buffer[position];
					position++;
					nextPos++;
				}
				bufferSize = nextPos;
			}
			return seq;
		}
		
		/**
		 * Empty: all work happens in decodeCharacteristicValue, called from the GATT callbacks.
		 */
		public void run() {
		}
	}

	private Activity activity;
	
	private PhotoCellType type;
	private String ipaddress;
	private int port;
	private UsbManager usbManager;
	private PendingIntent mPermissionIntent;
	private UsbAccessory usbAccessory;
	private boolean permissionGranted;
	private boolean debug;
	/**
	 * Created on the thread that constructs this object and bound to its looper. UI listener
	 * callbacks, GATT connects and scan checks all run there.
	 */
	private final Handler handler = new Handler();
	private LeScanReceiver scanReceiver;
	/**
	 * Minimum gap in milliseconds between two accepted Cronopic hits.
	 */
	private int deadTime;
	/**
	 * Pending GATT connects; the head is the one in progress. It is created in start() for BLE
	 * only, like the two tables below.
	 */
	private LinkedList<GattRunnable> gattQueue;
	private Hashtable<BluetoothDevice, BluetoothGattReceiver> gattReceivers;
	/**
	 * BLE devices currently in use, keyed by address. An empty table makes dropDevice and the scan
	 * check start scanning again.
	 */
	private Hashtable<String, BluetoothDevice> bleDevices;
	/**
	 * Periodic retry set up by startSerialReaders while no paired Cronopic device exists;
	 * isStarted counts it as running.
	 */
	private Timer timer;
	private boolean downloadData;
	private boolean autoStart;
	private final Race race;
	/**
	 * Active readers keyed by IP address, USB name, serial device name or BLE address. Changed
	 * under lock and read by isStarted and isConnected.
	 */
	private Hashtable<String, PhotoCellReaderThread> readerThreads = new Hashtable<String, PhotoCellTimer.PhotoCellReaderThread>();
	private ScreenOnOffReceiver screenOnOffReceiver;

	/**
	 * Set by stop() under lock and checked by the BLE reconnect and rescan paths so they go quiet
	 * after stopping.
	 */
	private boolean stopped = false;

	public int getDeadTime() {
		return deadTime;
	}

	/**
	 * A hit is accepted when now - lastReceiveTime > deadTime. With 500, hits at 1000 and 1300 ms
	 * keep only the first, and 1600 is accepted because 600 > 500; rejected hits do not move
	 * lastReceiveTime.
	 */
	public void setDeadTime(int deadTime) {
		Log.d("PC", String.format("New dead time %d", deadTime));
		this.deadTime = deadTime;
	}

	/**
	 * This function is used to tell which receiver "hears" the start photocell
	 */
	public static int startChannel(PhotoCellType type) {
		if ((type == PhotoCellType.AlgeTiming) || (type == PhotoCellType.Microgate)) {
			return 0;
		}
		if (type == PhotoCellType.GroTiming) {
			return 2;
		}
		return 1;
	}

	/**
	 * @return true if the photoCell uses the device clock, false if it uses
	 *         the clock of the photoCell
	 */
	public boolean useLocalTime() {
		return type == PhotoCellType.Cronopic;
	}

	/**
	 * Registers mUsbReceiver and looks only at the first attached accessory. It returns true when
	 * that accessory already has permission, with onPermissionGranted(true) called at once, or
	 * when a request was sent. It returns false with no accessory or no PendingIntent.
	 */
	public boolean requestUsbPermission(Activity activity) {
		// A receiver registered earlier on another activity is removed first, so only one
		// registration is live.
		if (usbReceiverRegistered) {
			if (this.activity != null) {
				try {
					this.activity.unregisterReceiver(mUsbReceiver);
				} catch (Exception ignored) {
				}
			}
		}
		this.activity = activity;
		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		try {
			// FLAG_MUTABLE is needed because from Android 12 a PendingIntent must state its
			// mutability, and the system adds the permission extras to it. The intent is limited
			// to this package.
			mPermissionIntent = PendingIntent.getBroadcast(activity, 0,
					new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName()),
					(Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0);
		} catch (Exception ipe) {
			Log.d("USB", ipe.toString());
			mPermissionIntent = null;
		}

		// From API 33 a receiver must state whether it is exported. This one only takes the
		// package-limited permission intent, so it is not exported.
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		if (Build.VERSION.SDK_INT >= 33) // TIRAMISU
			activity.registerReceiver(mUsbReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		else
			activity.registerReceiver(mUsbReceiver, filter);
		usbReceiverRegistered = true;

		UsbAccessory[] accessories = usbManager.getAccessoryList();
		if ((accessories != null) && (accessories.length > 0)) {
			if (usbManager.hasPermission(accessories[0])) {
				this.usbAccessory = accessories[0];
				onPermissionGranted(true);
			} else {
				if (mPermissionIntent == null) {
					return false;
				}
				this.usbManager.requestPermission(accessories[0],
						mPermissionIntent);
			}
			return true;
		}
		return false;
	}

	private boolean usbReceiverRegistered = false;

	/*
	 * USB permission receiver
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						permissionGranted = true;
						usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
						if (usbAccessory != null) {
							Log.d("USBRDR", "Permission granted for accessory "
									+ usbAccessory.getDescription());
						}
						onPermissionGranted(true);
					} else {
						Log.d("USBRDR", "Permission denied for accessory "
								+ ((usbAccessory != null) ? usbAccessory.getDescription() : null));
						usbAccessory = null;
						onPermissionGranted(false);
					}
				}
			}
		}
	};

	/**
	 * Reads the timer settings from race once; start() reads type, address and port again, so
	 * later changes take effect on the next start.
	 */
	public PhotoCellTimer(Race race, OnDetectedListener listener) {
		this.race = race;
		if (listener != null) {
			listeners.add(listener);
		}
		type = race.getPcType();
		ipaddress = race.getPcIpAddress();
		port = race.getPcPort();
		deadTime = race.getPcDeadTime();
		downloadData = true;
		permissionGranted = false;
	}

	/**
	 * Every plain listener hears the result. An automatic start only happens when autoStart is set
	 * and no plain listener is registered.
	 */
	protected void onPermissionGranted(boolean granted) {
		for (OnDetectedListener l : listeners) {
			try {
				l.onPermissionGranted(PhotoCellTimer.this, granted);
			} catch (Exception ignored) {
			}
		}
		if (autoStart && granted && (listeners.size() == 0)) {
			start();
		}
	}

	/**
	 * Network and Bluetooth links count as present at once; the USB link needs an accessory with
	 * granted permission.
	 */
	public boolean deviceConnected() {
		return (race.getPcConnectionType() != 0) || (usbAccessory != null);
	}

	/**
	 * Returns false without a device or with an empty IP address for TCP, and true if already
	 * started. Otherwise it builds the link for the connection type and starts a daemon reader
	 * thread when one is needed; BLE only begins scanning.
	 */
	public boolean start() {

		if (!deviceConnected()) {
			return false;
		}
		
		stopped = false;
		type = race.getPcType();
		ipaddress = race.getPcIpAddress();
		port = race.getPcPort();
		
		// A second start() while readers, the serial timer or a scan are active does nothing, so
		// readers are never duplicated.
		if (isStarted(true))
			return true;

		IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		onFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenOnOffReceiver = new ScreenOnOffReceiver();
		if (Build.VERSION.SDK_INT >= 33) // TIRAMISU
			FenraroApplication.getContext().registerReceiver(screenOnOffReceiver, onFilter, Context.RECEIVER_EXPORTED);
		else
			FenraroApplication.getContext().registerReceiver(screenOnOffReceiver, onFilter);
		
		Thread thread = null;
		synchronized (lock) {
			if (race.getPcConnectionType() == 1) {
				if (TextUtils.isEmpty(ipaddress)) {
					return false;
				}

				PhotoCellWifiReaderThread pcWifiReaderThread = new PhotoCellWifiReaderThread(
						ipaddress, port);
				readerThreads.put(ipaddress, pcWifiReaderThread);
				thread = new Thread(pcWifiReaderThread);
				thread.setName("PhotoCell_WifiReader");
			} else if (race.getPcConnectionType() == 2) {
				gattQueue = new LinkedList<GattRunnable>();
				bleDevices = new Hashtable<String, BluetoothDevice>(5);
				gattReceivers = new Hashtable<BluetoothDevice, BluetoothGattReceiver>(
						5);
				startBluetoothLEScan();
			} else {
				PhotoCellUsbReaderThread pcUsbReaderThread = new PhotoCellUsbReaderThread();
				readerThreads.put("PhotoCell_UsbReader",
						pcUsbReaderThread);
				thread = new Thread(pcUsbReaderThread);
				thread.setName("PhotoCell_UsbReader");
			}
			if (thread != null) {
				// Daemon threads do not keep the process alive; stop() is still what ends them.
				thread.setDaemon(true);
				thread.start();
			}
		}
		return true;
	}

	/**
	 * Tears everything down: receivers, the scan, pending GATT connects, GATT connections, the
	 * serial timer and every reader. It also clears both listener lists, so callers must add their
	 * listeners again before the next start().
	 */
	public void stop() {
		if (screenOnOffReceiver != null) {
			FenraroApplication.getContext().unregisterReceiver(screenOnOffReceiver);
			screenOnOffReceiver = null;
		}
		if (mUsbReceiver != null) {
			try {
				if (usbReceiverRegistered && (activity != null)) {
					activity.unregisterReceiver(mUsbReceiver);
				}
			} catch (Exception ignored) {
			}
			usbReceiverRegistered = false;
		}

		synchronized (lock) {
			stopped = true;

			if (scanReceiver != null) {
				scanReceiver.stopLeScan();
			}
			scanReceiver = null;

			if (gattQueue != null) {
				gattQueue.clear();
			}
			if (gattReceivers != null) {
				for (BluetoothGattReceiver gr : gattReceivers.values()) {
					// false keeps close() from removing entries from gattReceivers while this loop
					// iterates over it; the table is cleared right after.
					gr.close(false);
				}
				gattReceivers.clear();
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			for (PhotoCellReaderThread readerThread : readerThreads.values()) {
				readerThread.stop();
			}
			readerThreads.clear();
		}

		if (bleDevices != null) {
			bleDevices.clear();
		}

		uiListeners.clear();
		listeners.clear();
	}

	/** Add a listener receiving photocell events */
	public void addListener(OnDetectedListener listener, boolean ui) {

		if (listener == null)
			return;

		if (!ui) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		} else if (!uiListeners.contains(listener)) {
			uiListeners.add(listener);
		}
	}

	/**
	 * Starts or keeps an LE scan with one shared receiver. Every 30 s it scans again while no
	 * device has been added, and otherwise stops discovery.
	 */
	private void startBluetoothLEScan() {
		BluetoothManager m = null;
		synchronized (lock) {
			if (scanReceiver == null) {
				scanReceiver = new LeScanReceiver();
				m = new BluetoothManager();
				m.setUseLeScan(true);
				scanReceiver.setManager(m);
			} else {
				m = scanReceiver.getManager();
			}
			List<ScanFilter> filters;
			// FDS devices are found by their service UUID. Other types scan without a filter and
			// are matched by name in addDevice.
			if (type == PhotoCellType.FDS) {
				filters = new ArrayList<ScanFilter>();
				ScanFilter.Builder builder = new ScanFilter.Builder();
				builder.setServiceUuid(new ParcelUuid(UUID.fromString("09830001-A35C-11E5-BF7F-FEFF819CDC9F")));
				filters.add(builder.build());
			} else {
				filters = null;
			}
			// A scan already running is not started twice when this is called again from the 30 s
			// check or dropDevice.
			if (!m.isLeScanning()) {
				m.startDiscovery(scanReceiver, filters);
			}
		}
		final BluetoothManager manager = m;
		handler.postDelayed(() -> {
			if (!stopped && (bleDevices.size() == 0)) {
				startBluetoothLEScan();
			} else {
				manager.stopDiscovery(scanReceiver);
			}
		}, 30000);
	}

	/**
	 * Starts one serial reader per paired device whose name starts with CRONOPIC. When none
	 * exists, it retries every 3 s on timer; once readers exist, the timer is cancelled.
	 */
	private void startSerialReaders() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}
		List<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
		Iterator<BluetoothDevice> i = pairedDevices.iterator();
		while (i.hasNext()) {
			BluetoothDevice d = i.next();
			if (d.getName() == null) {
				continue;
			}
			if (!d.getName().toUpperCase().startsWith("CRONOPIC")) {
				continue;
			}
			Log.d("PCT", "Found paired device " + d.getName());
			PhotoCellSerialReaderThread pcSerialReaderThread = new PhotoCellSerialReaderThread();
			pcSerialReaderThread.setDeviceName(d.getName());
			pcSerialReaderThread.setMinMsgLength(2);
			readerThreads.put(d.getName(), pcSerialReaderThread);
			Thread thread = new Thread(pcSerialReaderThread);
			thread.setName("PhotoCell_SerialReader");
			thread.setDaemon(true);
			thread.start();
		}
		if (readerThreads.size() == 0) {
			if (timer == null) {
				Log.d("PCT", "No matching devices, starting timer");
				timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						// The retry takes lock, as stop() does, so the two cannot touch
						// readerThreads and timer at the same moment.
						synchronized (lock) {
							startSerialReaders();
						}
					}
				};
				timer.scheduleAtFixedRate(timerTask, 3000, 3000);
			}
		} else {
			if (timer != null) {
				Log.d("PCT", "Found matching devices, stopping timer");
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Suspension is not supported: isSuspended is always false, and suspend and resume do nothing.
	 */
	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public boolean isStarted(boolean quick) {
		return (readerThreads.size() > 0) || (timer != null) || (scanReceiver != null);
	}

	@Override
	public void suspend() {
	}

	@Override
	public void resume() {
	}

	@Override
	public boolean isConnected(boolean quick) {
		if (isStarted(true) && (readerThreads.size() != 0)) {
			for (PhotoCellReaderThread readerThread : readerThreads.values()) {
				if (!readerThread.isConnected()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return type.name();
	}

	@Override
	public boolean isClient() {
		return true;
	}

	/**
	 * Delivers one hit to the UI listeners on handler's thread; a listener that throws is skipped.
	 */
	public class OnDetectedRunnable implements Runnable {

		private final TimeDetect timeDetect;

		public OnDetectedRunnable(TimeDetect timeDetect) {
			this.timeDetect = timeDetect;
		}

		@Override
		public void run() {
			for (OnDetectedListener listener : uiListeners) {
				try {
					listener.onTimeDetected(PhotoCellTimer.this,
							timeDetect.time, timeDetect.channel, timeDetect.netTime, timeDetect.timeStamp);
				} catch (Exception ignored) {
				}
			}
		}
	}

	public class OnConnectedRunnable implements Runnable {
		@Override
		public void run() {
			for (OnDetectedListener ode : uiListeners) {
				try {
					ode.onConnected(PhotoCellTimer.this);
				} catch (Exception ignored) {
				}
			}
		}
	}

	public class OnDisconnectedRunnable implements Runnable {
		@Override
		public void run() {
			for (OnDetectedListener ode : uiListeners) {
				try {
					ode.onDisconnected(PhotoCellTimer.this);
				} catch (Exception ignored) {
				}
			}
		}
	}

	public boolean isFinishPhotoCell() {
		return race.useFinishPhotoCell();
	}

	/**
	 * A listener is looked up in the plain list first and in the UI list only when it was not
	 * there.
	 */
	public void removeListener(OnDetectedListener listener) {
		if (!this.listeners.remove(listener)) {
			uiListeners.remove(listener);
		}
	}

	/** The list of registered listeners */
	private final ArrayList<OnDetectedListener> listeners = new ArrayList<OnDetectedListener>();
	private final ArrayList<OnDetectedListener> uiListeners = new ArrayList<OnDetectedListener>();

	/**
	 * Guards readerThreads, gattQueue, gattReceivers, the scan state and timer across reader
	 * threads, GATT callbacks and the handler.
	 */
	private final Object lock = new Object();

	public PhotoCellType getType() {
		return type;
	}

	public void setType(PhotoCellType type) {
		this.type = type;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public boolean isPermissionGranted() {
		return permissionGranted;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isDownloadData() {
		return downloadData;
	}

	public void setDownloadData(boolean downloadData) {
		// Controls whether tagHeuerMessageType treats downloaded "AN" times as new times; the
		// constructor turns it on.
		this.downloadData = downloadData;
	}
}
