/*
 * Discovers ACR1255U Bluetooth LE NFC readers, connects as many as the race's antenna count, and
 * turns card taps into tag detections passed to the RaceTimer. initNFC checks permissions and that
 * Bluetooth is on, then scanDevices runs a repeating scan whose callback creates a BNFCReader per
 * new device and hands it to continueInit, which wires the GATT and detection callbacks and calls
 * connectReader. Once a reader is detected, a chain of callbacks runs in a fixed order: enable
 * notifications, authenticate, buzzer setting, auto polling, sleep timeout, each step started from
 * the previous one's completion. Card events then drive each reader's ReadState machine, which
 * either reads the UID or reads and decodes an NDEF text record before reporting to the timer.
 * State lives in two Hashtables keyed by device and by library reader, and status, battery and
 * debug news is broadcast with an intent named after RFIDReader.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps one BNFCReader per accepted device; connection events and timers are posted to handler,
 * while the listeners registered in setListener change reader state in place without posting.
 */
public class BluetoothNFC implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult matches it to resume
     * initNFC.
     */
    public static final int REQUEST_ENABLE_BT = 2001;
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSIONS = 2002;
    /**
     * Its UTF-8 bytes are handed to the library's authenticate call in authenticateReader.
     */
    private static final String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";

    /**
     * Milliseconds a scan runs before scanDevices stops it and schedules a restart one second
     * later.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Command byte arrays sent either as escape commands (the auto polling pair) or as APDUs
     * through transmitAPDU; the escape and read state machines in setListener choose which one
     * goes next.
     */
    private static final byte[] AUTO_POLLING_START = {(byte) 0xE0, 0x00, 0x00, 0x40, 0x01};
    private static final byte[] AUTO_POLLING_STOP = {(byte) 0xE0, 0x00, 0x00, 0x40, 0x00};
    private static final byte[] GET_CARD_UID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    /**
     * Static and mutable: setSleepTimeout writes its last byte, so the value is shared by every
     * BluetoothNFC instance and is copied into each reader's own array before sending.
     */
    private static final byte[] SET_SLEEP_TIME = {(byte) 0xE0, 0x00, 0x00, 0x48, 0x00};
    private static final byte[] READ_BYTES_PAGE4 = {(byte) 0xFF, (byte) 0xB0, 0x00, 0x04, 0x10};
    private static final byte[] READ_BYTES_SECTOR4 = {(byte) 0xFF, (byte) 0xB0, 0x00, 0x04, 0x20};
    private static final byte[] READ_BYTES_PAGE8 = {(byte) 0xFF, (byte) 0xB0, 0x00, 0x08, 0x10};
    private static final byte[] NDEF_KEY = {(byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7};
    private static final byte[] MAD_KEY = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
    private static final byte[] DEFAULT_KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * Sent in the LoadKeys step; BNFCReader.keysLoaded records that it succeeded, so later cards
     * on the same connection go straight to Authenticate1.
     */
    private static final byte[] LOAD_NDEF_KEY = {(byte) 0xFF, (byte) 0x82, 0x00, 0x00, 0x06, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7};
    /**
     * Sent in the Authenticate1 step; it and AUTHENTICATE2_WITH_AKEY must each return a success
     * status before the sector read starts.
     */
    private static final byte[] AUTHENTICATE1_WITH_AKEY = {(byte) 0xFF, (byte) 0x86, 0x00, 0x00, 0x05, 0x01, 0x00, 0x04, 0x60, 0x00};
    private static final byte[] AUTHENTICATE2_WITH_AKEY = {(byte) 0xFF, (byte) 0x86, 0x00, 0x00, 0x05, 0x01, 0x00, 0x05, 0x60, 0x00};

    /**
     * Created in the constructor, so posted work runs on the looper of the thread that built this
     * object; scan timers, retries, connection events and toasts all go through it.
     */
    private final Handler handler;
    /**
     * Maps the library's reader object back to its BNFCReader for the listeners in setListener;
     * entries are added only after detection finds an Acr1255uj1Reader.
     */
    private Hashtable<BluetoothReader, BNFCReader> readerTable;
    /**
     * One entry per device accepted from a scan, added before connecting; its size is compared
     * with readerCount to decide when scanning may stop.
     */
    private Hashtable<BluetoothDevice, BNFCReader> deviceTable;
    private BluetoothAdapter bluetoothAdapter;
    private Activity activity;
    private boolean scanning;
    /**
     * Set by stop and cleared by initNFC; while set, timed scan restarts and reconnect attempts do
     * nothing.
     */
    private boolean userDisconnect;
    /**
     * How many readers to find; initNFC replaces the default with the race's antenna count.
     */
    private int readerCount = 1;
    private boolean debug;
    private RaceTimer raceTimer;
    private Race race;
    private byte cardType;
    private byte[] dataApdu;
    /**
     * Read from the race in initNFC; when false, the buzzer is switched off on the first card
     * removal after setup reached SleepTimeout.
     */
    private boolean cardPresentBeep;
    /**
     * Set to true in initNFC; together with the race's popup flag it decides whether a tag toast
     * is shown.
     */
    private boolean showDetectPopup;

    /**
     * Only stores references; nothing is scanned until initNFC is called with a RaceTimer.
     */
    public BluetoothNFC(Activity activity, Race race) {
        this.activity = activity;
        this.race = race;
        this.scanning = false;
        this.userDisconnect = false;
        handler = new Handler();
    }

    public byte getSleepTimeout() {
        return SET_SLEEP_TIME[4];
    }

    /**
     * Values outside 0 to 4 are ignored and the previous byte stays; for example 3 is stored,
     * while 5 leaves the old value.
     */
    public void setSleepTimeout(byte value) {
        if (value >= 0 && value <= 4) {
            SET_SLEEP_TIME[4] = value;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Forwarded from the activity; when the user turns Bluetooth on, initNFC is re-run with
     * permissions false, so the permission check happens again before scanning.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth was enabled successfully
                initNFC(raceTimer, false);
            }
        }
    }

    /**
     * Any refusal ends setup silently; with everything granted it either goes on to initNFC or
     * first asks to turn Bluetooth on. bluetoothAdapter was set by initNFC before the request was
     * made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            if (bluetoothAdapter.isEnabled()) {
                initNFC(raceTimer, true);
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    public boolean isCardPresentBeep() {
        return cardPresentBeep;
    }

    public void setCardPresentBeep(boolean b) {
        cardPresentBeep = b;
    }

    /**
     * True only when at least readerCount devices are known and every one is in connect state 2;
     * for example readerCount 2 with one connected reader gives false, as do two readers with one
     * still in state 1.
     */
    public boolean isConnected() {
        if (deviceTable == null || deviceTable.size() < readerCount) {
            return false;
        }
        for (BNFCReader reader : deviceTable.values()) {
            if (reader.getConnectState() != 2) {
                return false;
            }
        }

        return true;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Race getRace() {
        return race;
    }

    public void setRace(Race race) {
        this.race = race;
    }

    /**
     * Precondition: race must be set, since its antenna count and beep setting are read; stop
     * clears race, so setRace is needed before running again. The permissions flag tells it the
     * caller already knows they are granted. Returns true also when setup continues later in a
     * callback, and false only for a null timer or no Bluetooth support.
     */
    public boolean initNFC(RaceTimer raceTimer, boolean permissions) {
        this.raceTimer = raceTimer;
        if (raceTimer == null) {
            return false;
        }

        readerCount = race.getAntennaCount();
        cardPresentBeep = race.isBnfcCardBeep();
        showDetectPopup = true;
        // Already fully connected: keep the existing tables and readers rather than starting over.
        if (isConnected()) {
            return true;
        }
        userDisconnect = false;
        bluetoothAdapter = null;
        // Fresh tables replace any old ones; readers held in the old tables are not closed here.
        readerTable = new Hashtable<>(10);
        deviceTable = new Hashtable<>(10);

        BluetoothManager bluetoothManager = (BluetoothManager) FenraroApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            if (activity != null) {
                Toast.makeText(activity, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        // Without an activity, the enable dialog and permission requests are skipped and scanning
        // starts directly.
        if (activity != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // The enable dialog starts only once permissions are known to be granted;
                // otherwise the permission request goes out and onRequestPermissionsResult shows
                // the dialog later.
                if (permissions || requestBluetoothPermissions(REQUEST_BLUETOOTH_PERMISSIONS)) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                // We will continue in onActivityResult or onRequestPermissionsResult
                return true;
            }
            // With Bluetooth on but permissions unchecked, a missing grant stops here until the
            // request result arrives.
            if (!permissions) {
                if (!requestBluetoothPermissions(REQUEST_BLUETOOTH_PERMISSIONS)) {
                    // We will continue in onRequestPermissionsResult
                    return true;
                }
            }
        }

        scanDevices();

        return true;
    }

    /**
     * Order matters: userDisconnect is set first so pending scan timers and connection callbacks
     * do not rescan, then the scan stops and readers are disconnected and closed. Requires initNFC
     * to have created the tables. Race and timer are cleared, so setRace and initNFC are needed
     * before reuse.
     */
    public void stop() {
        userDisconnect = true;
        if (scanning) {
            scanning = false;
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
        disconnectReaders();
        // Iterates over a copy because closeReader removes entries from deviceTable, which would
        // break an iteration over the live Hashtable view.
        for (BNFCReader reader : new ArrayList<>(deviceTable.values())) {
            closeReader(reader);
        }
        deviceTable.clear();
        readerTable.clear();
        raceTimer = null;
        race = null;
    }

    /**
     * Only asks each reader for its level; the value arrives in the battery-level-available
     * listener, which broadcasts it. The cast holds because readerTable only receives
     * Acr1255uj1Reader instances.
     */
    public void refreshBatteryLevels() {
        for (BNFCReader reader : readerTable.values()) {
            ((Acr1255uj1Reader) reader.getBluetoothReader()).getBatteryLevel();
        }
    }

    /**
     * Chooses permissions by API level: scan and connect from S, fine location from M, coarse
     * location before that. Returns true when every entry is granted; otherwise it starts the
     * request and returns false, and the result goes to the activity, which has to forward it to
     * onRequestPermissionsResult. Needs a non-null activity when a request is made.
     */
    private boolean requestBluetoothPermissions(int requestId) {
        String[] manifestPermissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manifestPermissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manifestPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            manifestPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        // The array holds one or two entries, so the second is checked only when present.
        if (ContextCompat.checkSelfPermission(FenraroApplication.getContext(), manifestPermissions[0]) != PackageManager.PERMISSION_GRANTED ||
                (manifestPermissions.length == 2 && ContextCompat.checkSelfPermission(FenraroApplication.getContext(), manifestPermissions[1]) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, manifestPermissions, requestId);
            return false;
        }

        return true;
    }

    /**
     * Covers only readers in readerTable, that is those already detected; stop closes the rest
     * through deviceTable.
     */
    private void disconnectReaders() {
        for (BNFCReader reader : readerTable.values()) {
            disconnectReader(reader);
        }
    }

    /**
     * Matches the GATT by reference; returns null for a GATT whose reader was already closed and
     * removed, which the connection listener treats as nothing to do.
     */
    private BNFCReader findReaderByGatt(BluetoothGatt gatt) {
        for (BNFCReader reader : deviceTable.values()) {
            if (reader.getBluetoothGatt() == gatt) {
                return reader;
            }
        }
        return null;
    }

    /**
     * Returns the smallest positive id not used by any reader in deviceTable. Example: with ids 1
     * and 3 in use, 1 is found, so the loop tries 2, which is free and returned; with an empty
     * table it returns 1.
     */
    private int getIdForReader() {
        int readerId = 0;
        boolean nextFound = true;
        while (nextFound) {
            readerId++;
            nextFound = false;
            for (BNFCReader reader : deviceTable.values()) {
                if (reader.getReaderId() == readerId) {
                    nextFound = true;
                    break;
                }
            }
        }
        return readerId;
    }

    /**
     * Resets the reader to disconnected with fresh read and escape state and keysLoaded false, so
     * a later connection loads the key again. Closes and drops the GATT, then removes the reader
     * from both tables, which frees its slot for the next scan.
     */
    private void closeReader(BNFCReader reader) {
        Log.d("BNFC", String.format("Close reader %s", reader.getDevice().getName()));
        reader.setConnectState(0);
        reader.setReadState(ReadState.Initial);
        reader.setEscapeState(EscapeState.Initial);
        reader.setKeysLoaded(false);
        if (reader.getBluetoothGatt() != null) {
            Log.d("BNFC", "Close Gatt!");
            reader.getBluetoothGatt().close();                      // Releases the gatt's resources
            reader.setBluetoothGatt(null);
        }
        if (reader.getBluetoothReader() != null) {
            readerTable.remove(reader.getBluetoothReader());
            reader.setBluetoothReader(null);
        }
        deviceTable.remove(reader.getDevice());
    }

    /**
     * Scans in cycles: the delayed task stops the scan after SCAN_PERIOD and restarts it one
     * second later, repeating until enough readers are found or stop is called. The guard keeps a
     * second scan and a second timer chain from starting.
     */
    private void scanDevices() {
        if (scanning == true) return;
        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(() -> {
            // scanning is already false when the scan callback found all readers, so no restart is
            // scheduled in that case.
            if (scanning == true && userDisconnect == false) {
                scanning = false;
                // A thrown IllegalStateException is only logged, so the restart is still
                // scheduled.
                try {
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                } catch (IllegalStateException e) {
                    Log.d("BNFC", e.toString());
                }
                // Restart scan
                handler.postDelayed(() -> {
                    if (userDisconnect == false) {
                        Log.d("BNFC", "Restarting scan ...");
                        scanDevices();
                    }
                }, 1000);
            }
        }, SCAN_PERIOD);
        // Set before starting, so a callback that fires at once sees an active scan that it may
        // stop.
        scanning = true;
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    try {
                        String deviceName = device.getName();
                        if (deviceName != null) {
                            Log.d("BNFC", String.format("Found device %s (%d/%d)", deviceName, deviceTable.size(), readerTable.size()));
                            if (deviceName.startsWith("ACR1255U")) {
                                if (deviceTable.get(device) == null) {       // New?
                                    if (deviceTable.size() < readerCount) {
                                        Log.d("BNFC", "New device");
                                        BNFCReader reader = new BNFCReader(device);
                                        // The id is taken before the put, so the new reader's own
                                        // entry does not count as used.
                                        reader.setReaderId(getIdForReader());
                                        deviceTable.put(device, reader);
                                        if (deviceTable.size() >= readerCount) {
                                            Log.d("BNFC", "Found all readers, stop scan");
                                            scanning = false;
                                            bluetoothAdapter.stopLeScan(leScanCallback);
                                        }
                                        handler.post(() -> {
                                            continueInit(reader);
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d("BNFC", e.toString());
                    }
                }
            };

    /**
     * Wires the per-device callbacks before connecting, since connection and detection results
     * arrive only through them. On a failed connect the device leaves deviceTable, freeing its
     * slot, and a scan is scheduled after one second if none is running.
     */
    private void continueInit(BNFCReader reader) {
        // All device's characteristic callbacks will get into gatt callback. We just need to process the command responses.
        Log.d("BNFC", "Continue device init");
        reader.setGattCallback(new BluetoothReaderGattCallback());

        // Register gatt callback listeners.
        reader.getGattCallback().setOnConnectionStateChangeListener((gatt, state, newState) -> {
            // Each connection event is moved onto the handler and matched back to its reader by
            // GATT.
            handler.post(() -> {
                BluetoothNFC.BNFCReader foundReader = findReaderByGatt(gatt);
                if (foundReader == null) {
                    Log.d("BNFC", "findReaderByGatt failed");
                    return;
                }
                // A failure before the reader was connected closes it and rescans at once; a
                // failure on a connected reader sets state 0 and falls through to the disconnected
                // branch below, which also broadcasts the change.
                if (state != BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BNFC", String.format("Gatt failure %d", state));
                    int connectState = foundReader.getConnectState();
                    foundReader.setConnectState(0);
                    if (connectState != 2) {
                        closeReader(foundReader);
                        if (userDisconnect == false) {
                            Log.d("BNFC", "Rescanning!");
                            scanDevices();
                        }
                        return;
                    }
                } else {
                    // newState uses the platform connection state values, so 2 means connected and
                    // 0 disconnected, matching the BNFCReader connectState codes.
                    foundReader.setConnectState(newState);
                }
                if (foundReader.getConnectState() == 2) {
                    // If the device connected, detect the device.
                    if (foundReader.getBluetoothReaderManager() != null) {
                        // The detection result arrives in the reader detection listener registered
                        // below.
                        foundReader.getBluetoothReaderManager().detectReader(gatt, foundReader.getGattCallback());
                    }
                    Log.d("BNFC", "Device state = STATE_CONNECTED");
                } else if (foundReader.getConnectState() == 0) {
                    // A lost reader is closed, announced as disconnected and, unless stop was
                    // called, searched for again.
                    closeReader(foundReader);
                    Intent sendIntent = new Intent(RFIDReader.class.getName());
                    sendIntent.putExtra("status", "disconnected");
                    FenraroApplication.getInstance().sendBroadcast(sendIntent);
                    if (userDisconnect == false) {
                        Log.d("BNFC", "Reader disconnected, trying to reconnect!");
                        scanDevices();
                    }
                }
            });
        });

        // detectReader is called on this manager once the connection reports state 2.
        reader.setBluetoothReaderManager(new BluetoothReaderManager());

        // Register listener to get the detectReader() callback.
        reader.getBluetoothReaderManager().setOnReaderDetectionListener(bluetoothReader -> {
            // If Acr1255uj1Reader is detected, initialize the reader.
            if (bluetoothReader instanceof Acr1255uj1Reader) {
                // The reader goes into readerTable before setListener and activateReader because
                // every listener looks it up there; other reader types are disconnected on the
                // handler with a toast.
                Log.d("BNFC", "On Acr1255uj1Reader Detected.");
                reader.setBluetoothReader(bluetoothReader);
                readerTable.put(bluetoothReader, reader);

                setListener(bluetoothReader);
                activateReader(bluetoothReader);

                Intent sendIntent = new Intent(RFIDReader.class.getName());
                sendIntent.putExtra("status", "active");
                FenraroApplication.getInstance().sendBroadcast(sendIntent);
            } else {
                // Disconnect GATT connection if unsupported device is connected.
                handler.post(() -> {
                    if (activity != null) {
                        Toast.makeText(activity,
                                String.format("Device %s is not supported!", reader.getDevice().getName()),
                                Toast.LENGTH_SHORT).show();
                    }
                    Log.d("BNFC", "Disconnect reader!!!");
                    // Once the GATT disconnect is reported, the connection listener sees state 0
                    // and closes and rescans as for any lost reader.
                    disconnectReader(reader);
                    reader.setConnectState(0);
                });
            }
        });

        if (connectReader(reader) == false) {
            deviceTable.remove(reader.getDevice());
            if (scanning == false) {
                handler.postDelayed(() -> {
                    Log.d("BNFC", "Scan again");
                    scanDevices();
                }, 1000);
            }
        }
    }

    /**
     * Looks the device up again by address on the current adapter, drops any earlier GATT and
     * starts a direct connection in state 1. Returns false when no manager, adapter or device is
     * available; true only means the attempt started, and the outcome comes through the GATT
     * callback.
     */
    private boolean connectReader(BNFCReader reader) {
        BluetoothManager bluetoothManager = (BluetoothManager) FenraroApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.d("BNFC", "Unable to initialize BluetoothManager.");
            reader.setConnectState(0);
            return false;
        }

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            Log.d("BNFC", "Unable to obtain a BluetoothAdapter.");
            reader.setConnectState(0);
            return false;
        }

        if (reader.getBluetoothGatt() != null) {
            Log.d("BNFC", "Clear old GATT connection");
            reader.getBluetoothGatt().disconnect();
            reader.getBluetoothGatt().close();
            reader.setBluetoothGatt(null);
        }
        BluetoothDevice device = adapter.getRemoteDevice(reader.getDevice().getAddress());
        if (device == null) {
            Log.d("BNFC", "Device not found. Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.d("BNFC", "Connect reader");
        reader.setConnectState(1);
        reader.setBluetoothGatt(device.connectGatt(FenraroApplication.getContext(), false, reader.getGattCallback()));

        // If the device still not connected after 5 seconds, try reinit reader
        handler.postDelayed(() -> {
            if (reader.getConnectState() == 1) {
                Log.d("BNFC", "Connect timeout");
                disconnectReader(reader);
                closeReader(reader);
                handler.postDelayed(() -> {
                    Log.d("BNFC", "Scan again");
                    scanDevices();
                }, 1000);
            }
        }, 5000);

        return true;
    }

    /**
     * Sets state 3 and clears escape state. With a GATT, closing is left to the connection
     * listener once the disconnect is reported; without one the reader is closed at once. Either
     * way a disconnected status is broadcast. A null reader is ignored, which covers readerTable
     * lookups that found nothing.
     */
    private void disconnectReader(BNFCReader reader) {
        Log.d("BNFC", "Disconnect reader");
        if (reader == null) {
            return;
        }
        reader.setConnectState(3);
        reader.setEscapeState(EscapeState.Initial);
        if (reader.getBluetoothGatt() != null) {
            reader.getBluetoothGatt().disconnect();
        } else {
            closeReader(reader);
        }

        Intent sendIntent = new Intent(RFIDReader.class.getName());
        sendIntent.putExtra("status", "disconnected");
        FenraroApplication.getInstance().sendBroadcast(sendIntent);
    }

    /**
     * Enabling notifications is the first setup step; its result arrives in the
     * notification-complete listener, which goes on to authentication.
     */
    private void activateReader(BluetoothReader reader) {
        if (reader == null) {
            return;
        }

        if (reader instanceof Acr1255uj1Reader) {
            // Enable notification of card status and escape command response
            reader.enableNotification(true);
        }
    }

    /**
     * Returns false only when the command could not be sent; whether the key was accepted is
     * reported later to the authentication-complete listener.
     */
    private boolean authenticateReader(BluetoothReader reader) {
        boolean result = true;
        // Send authentication command APDU
        if (!reader.authenticate(DEFAULT_1255_MASTER_KEY.getBytes(StandardCharsets.UTF_8))) {
            Log.d("BNFC", "Auth:Card reader not ready");
            DebugOut("Authentication (send) failed");
            result = false;
        } else {
            Log.d("BNFC", "Authenticating ...");
        }
        return result;
    }

    /**
     * Null or empty commands are dropped. A failed send is only logged; the caller has already set
     * the next ReadState, which stays until the next present or absent card event resets it.
     */
    private void transmitAPDU(BluetoothReader reader, byte[] cmd) {
        if (cmd == null || cmd.length <= 0) {
            return;
        }

        if (reader.transmitApdu(cmd) == false) {
            Log.d("BNFC", "Transmit failed");
        }
    }

    /**
     * Registers every library listener for one reader. Each looks up its BNFCReader in readerTable
     * and returns when none is found, so listeners of a closed reader do nothing. Together they
     * run two state machines: EscapeState for setup commands and ReadState for reading each card.
     */
    @SuppressLint("DefaultLocale")
    private void setListener(BluetoothReader reader) {
        if (reader instanceof Acr1255uj1Reader) {
            // Set listener for battery level change
            ((Acr1255uj1Reader) reader).setOnBatteryLevelChangeListener((bluetoothReader, batteryLevel) -> {
                // Every change is broadcast with the reader id; a value from 0 to 100 under 20
                // shows a toast once, as lowBattery then stays set for this BNFCReader.
                BNFCReader foundReader = readerTable.get(bluetoothReader);
                if (foundReader == null) {
                    return;
                }

                Intent sendIntent = new Intent(RFIDReader.class.getName());
                sendIntent.putExtra("reader", foundReader.getReaderId());
                sendIntent.putExtra("batterylevel", batteryLevel);
                FenraroApplication.getInstance().sendBroadcast(sendIntent);
                // Example: level 15 with no earlier warning sets lowBattery and shows the toast; a
                // later 12 is only broadcast.
                if (batteryLevel >= 0 && batteryLevel <= 100) {
                    if (batteryLevel < 20 && foundReader.isLowBattery() == false) {
                        Log.d("BNFC", "Battery level: " + batteryLevel);
                        foundReader.setLowBattery(true);
                        handler.post(() -> {
                            if (activity != null) {
                                Toast.makeText(activity,
                                        "Reader battery level below 20%",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });

            // Set listener for battery level ready
            ((Acr1255uj1Reader) reader).setOnBatteryLevelAvailableListener((bluetoothReader, batteryLevel, state) -> {
                // Answer to getBatteryLevel calls such as refreshBatteryLevels; the level is
                // broadcast with the reader id without range checks.
                Log.d("BNFC", "Battery level available:" + batteryLevel);
                BNFCReader foundReader = readerTable.get(bluetoothReader);
                if (foundReader == null) {
                    return;
                }

                Intent sendIntent = new Intent(RFIDReader.class.getName());
                sendIntent.putExtra("reader", foundReader.getReaderId());
                sendIntent.putExtra("batterylevel", batteryLevel);
                FenraroApplication.getInstance().sendBroadcast(sendIntent);
            });
        }

        // Set listener for card status
        reader.setOnCardStatusChangeListener((bluetoothReader, sta) -> {
            // Status codes follow getCardStatusString: 1 absent, 2 present, 3 powered.
            Log.d("BNFC", String.format("CardStatusListener status: %d, %s", sta, getCardStatusString(sta)));
            DebugOut(String.format("CardStatusListener status: %d, %s", sta, getCardStatusString(sta)));
            BNFCReader foundReader = readerTable.get(bluetoothReader);
            if (foundReader == null) {
                return;
            }

            // A new card: its detect time becomes the timestamp reported for the tag, the read
            // restarts from Initial, the card is powered on and its status queried 25 ms later,
            // and that answer (status 3) starts the UID read.
            if (sta == 2) {
                // Card present
                foundReader.setDetectTime(System.currentTimeMillis());
                foundReader.setReadState(ReadState.Initial);
                DebugOut("Power on card");
                if (bluetoothReader.powerOnCard() == false) {
                    Log.d("BNFC", "PowerOn:Card reader not ready");
                } else {
                    handler.postDelayed(() -> {
                        DebugOut("Get card status");
                        bluetoothReader.getCardStatus();
                    }, 25);
                }
            } else if (sta == 3) {
                // Card powered
                if (foundReader.getDetectTime() == 0) {
                    foundReader.setDetectTime(System.currentTimeMillis());
                }
                if (foundReader.getReadState() == ReadState.Initial) {
                    DebugOut("Get card UID");
                    foundReader.setReadState(ReadState.GetUID);
                    transmitAPDU(bluetoothReader, GET_CARD_UID);
                }
            } else if (sta == 1) {
                // Card absent
                foundReader.setReadState(ReadState.Initial);
                // Buzzer-off is sent only once setup finished with the sleep timeout and beeping
                // is disabled; moving to BuzzerOff keeps it from being sent again on later cards.
                if (foundReader.getEscapeState() == EscapeState.SleepTimeout && cardPresentBeep == false) {
                    Log.d("BNFC", "Disable card present buzzer (Escape cmd)");
                    foundReader.setEscapeState(EscapeState.BuzzerOff);
                    foundReader.setBuzzer(false);
                    bluetoothReader.transmitEscapeCommand(foundReader.SET_BUZZER);
                }
            }
        });

        // Set listener for authentication complete
        reader.setOnAuthenticationCompleteListener((bluetoothReader, errorCode) -> {
            Log.d("BNFC", String.format("Authentication %s", errorCode == 0 ? "succeeded" : "failed"));
            DebugOut(String.format("Authentication %s", errorCode == 0 ? "succeeded" : "failed"));
            BNFCReader foundReader = readerTable.get(bluetoothReader);
            if (foundReader == null) {
                return;
            }
            // On success the buzzer-on escape command is sent and its response continues setup; if
            // it cannot be sent, setup skips straight to auto polling. A failed authentication
            // disconnects the reader.
            if (errorCode == 0) {
                foundReader.setEscapeState(EscapeState.BuzzerOn);
                foundReader.setBuzzer(true);
                Log.d("BNFC", "Enable card present buzzer (Escape cmd)");
                if (bluetoothReader.transmitEscapeCommand(foundReader.SET_BUZZER) == false) {
                    foundReader.setEscapeState(EscapeState.AutoPoll);
                    DebugOut("Enable AutoPoll (Escape cmd)");
                    if (bluetoothReader.transmitEscapeCommand(AUTO_POLLING_START) == false) {
                        Log.d("BNFC", "AutoPoll:Card reader not ready");
                        DebugOut("Enable AutoPoll (Escape cmd) failed");
                    }
                }
            } else {
                disconnectReader(foundReader);
            }
        });

        // Set listener for ATR
        reader.setOnAtrAvailableListener((bluetoothReader, atr, errorCode) -> {
            // The ATR sets the card type that the GetUID step uses to choose between key loading
            // and page reads.
            Log.d("BNFC", String.format("ATR:%s", RaceUtils.bytesToHexString(atr)));
            DebugOut(String.format("ATR:%s", RaceUtils.bytesToHexString(atr)));
            parseATR(readerTable.get(bluetoothReader), atr);
        });

        // Set listener for response APDU
        reader.setOnResponseApduAvailableListener((bluetoothReader, apdu, errorCode) -> {
            Log.d("BNFC", "OnApdu:" + getResponseString(apdu, errorCode));
            DebugOut("OnApdu:" + getResponseString(apdu, errorCode));
            BNFCReader foundReader = readerTable.get(bluetoothReader);
            if (foundReader == null) {
                return;
            }
            Racer racer;
            // Each response advances the reader's ReadState; a step that fails goes back to
            // Initial and the card is not reported.
            switch (foundReader.getReadState()) {
                case GetUID:
                    // When the bib is not stored on the chip, the tag id is the response minus its
                    // last two status bytes, as hex; for example a six-byte response leaves a
                    // four-byte UID for bytesToHexString.
                    if (!race.bibIsChipId()) {
                        if (apdu.length > 2) {
                            byte[] uid = new byte[apdu.length - 2];
                            System.arraycopy(apdu, 0, uid, 0, apdu.length - 2);
                            racer = null;
                            String lrn = RaceUtils.bytesToHexString(uid);
                            if (lrn != null) {
                                if (showDetectPopup && race.isBnfcTagPopup()) {
                                    handler.post(() -> {
                                        if (activity != null) {
                                            showToast(lrn, true);
                                        }
                                    });
                                }
                                Log.d("BNFC", String.format("Tag Id:%s", lrn));
                                DebugOut(String.format("Tag Id:%s", lrn));
                                racer = race.findRacerByTag(lrn);
                            }
                            // An unknown tag is always reported; a known racer only when
                            // isValidLapTime accepts the detect time. The source label is ACS plus
                            // the reader id, for example ACS2.
                            if (racer == null || racer.isValidLapTime(foundReader.getDetectTime())) {
                                raceTimer.tagDetected(lrn, foundReader.getDetectTime(), racer, "ACS" + foundReader.getReaderId(), 1, 0, 0, -1, null);
                            }
                        }
                        // End of process
                        foundReader.setReadState(ReadState.Initial);
                        // Detect time is cleared so the next card's powered event sets a fresh one
                        // even without a present event.
                        foundReader.setDetectTime(0);
                    } else {
                        // Otherwise the bib is read from card memory: types accepted by
                        // isMiFareClassic load the key once per connection and authenticate, all
                        // other types read two page ranges in turn.
                        if (isMiFareClassic(foundReader.getCardType())) {
                            if (foundReader.isKeysLoaded() == false) {
                                Log.d("BNFC", "Load NDEF key");
                                foundReader.setReadState(ReadState.LoadKeys);
                                transmitAPDU(bluetoothReader, LOAD_NDEF_KEY);
                            } else {
                                Log.d("BNFC", "Authenticate1 with NDEF key");
                                foundReader.setReadState(ReadState.Authenticate1);
                                transmitAPDU(bluetoothReader, AUTHENTICATE1_WITH_AKEY);
                            }
                        } else {
                            DebugOut("MiFare Ultrlight: Read pages 4 - 7");
                            foundReader.setReadState(ReadState.Read1);
                            transmitAPDU(bluetoothReader, READ_BYTES_PAGE4);
                        }
                    }
                    break;
                case LoadKeys:
                    // Success means a two-byte response whose first byte is 0x90, the ISO 7816
                    // success status; anything else ends the read.
                    if (apdu.length == 2 && (apdu[0] & 0xFF) == 0x90) {
                        Log.d("BNFC", "Authenticate1 with NDEF key");
                        foundReader.setKeysLoaded(true);
                        foundReader.setReadState(ReadState.Authenticate1);
                        transmitAPDU(bluetoothReader, AUTHENTICATE1_WITH_AKEY);
                    } else {
                        foundReader.setReadState(ReadState.Initial);
                    }
                    break;
                case Authenticate1:
                    if (apdu.length == 2 && (apdu[0] & 0xFF) == 0x90) {
                        Log.d("BNFC", "Authenticate2 with NDEF key");
                        foundReader.setReadState(ReadState.Authenticate2);
                        transmitAPDU(bluetoothReader, AUTHENTICATE2_WITH_AKEY);
                    } else {
                        foundReader.setReadState(ReadState.Initial);
                    }
                    break;
                case Authenticate2:
                    // After both authentications the sector read starts with an empty buffer, so
                    // Read2 holds just that one response.
                    if (apdu.length == 2 && (apdu[0] & 0xFF) == 0x90) {
                        foundReader.setReadState(ReadState.Read2);
                        foundReader.setDataApdu(new byte[0]);
                        transmitAPDU(bluetoothReader, READ_BYTES_SECTOR4);
                    } else {
                        foundReader.setReadState(ReadState.Initial);
                    }
                    break;
                case Read1:
                    // Keeps the data without the two status bytes for Read2 to append to; a
                    // response of status bytes only ends the read.
                    if (apdu.length > 2) {
                        foundReader.setDataApdu(new byte[apdu.length - 2]);
                        System.arraycopy(apdu, 0, foundReader.getDataApdu(), 0, apdu.length - 2);
                        DebugOut("MiFare Ultralight: Read pages 8 - 11");
                        foundReader.setReadState(ReadState.Read2);
                        transmitAPDU(bluetoothReader, READ_BYTES_PAGE8);
                    } else {
                        foundReader.setReadState(ReadState.Initial);
                        foundReader.setDataApdu(null);
                    }
                    break;
                case Read2:
                    // State is reset first, so the read ends here whatever the response.
                    foundReader.setReadState(ReadState.Initial);
                    if (apdu.length > 2 && foundReader.getDataApdu() != null) {
                        byte[] oldData = foundReader.getDataApdu();
                        // Example: 16 data bytes kept from Read1 and an 18-byte response give 16 +
                        // 18 - 2 = 32 bytes for parseNdef.
                        byte[] data = new byte[oldData.length + apdu.length - 2];
                        if (oldData.length > 0) {
                            System.arraycopy(oldData, 0, data, 0, oldData.length);
                        }
                        System.arraycopy(apdu, 0, data, oldData.length, apdu.length - 2);
                        racer = null;
                        String lrn = parseNdef(data);
                        if (lrn != null) {
                            if (showDetectPopup && race.isBnfcTagPopup()) {
                                handler.post(() -> {
                                    if (activity != null) {
                                        showToast(lrn, true);
                                    }
                                });
                            }
                            Log.d("BNFC", String.format("Decoded tag:%s", lrn));
                            DebugOut(String.format("Decoded tag:%s", lrn));
                            racer = race.findRacerByTag(lrn);
                        }
                        if (racer != null) {
                            DebugOut(String.format("Racer: %s", racer.getDisplayName()));
                        } else {
                            DebugOut("No match");
                        }
                        // Unlike the UID path there is no lap-time check, and the call is made
                        // even when no text was decoded, with a null id and racer.
                        raceTimer.tagDetected(lrn, foundReader.getDetectTime(), racer, "ACS" + foundReader.getReaderId(), 1, 0, 0, -1, null);
                    }
                    foundReader.setDetectTime(0);
                    break;
            }
        });

        // Set listener for escape command response
        reader.setOnEscapeResponseAvailableListener((bluetoothReader, response, errorCode) -> {
            Log.d("BNFC", "OnEscape:" + getResponseString(response, errorCode));
            DebugOut("OnEscape:" + getResponseString(response, errorCode));
            BNFCReader foundReader = readerTable.get(bluetoothReader);
            if (foundReader == null) {
                return;
            }
            // Setup after authentication: the response to buzzer-on sends auto polling start, the
            // response to that sends the sleep timeout and moves to SleepTimeout, where further
            // responses change nothing.
            if (foundReader.getEscapeState() == BluetoothNFC.EscapeState.BuzzerOn) {
                foundReader.setEscapeState(BluetoothNFC.EscapeState.AutoPoll);
                DebugOut("Enable AutoPoll (Escape cmd)");
                if (bluetoothReader.transmitEscapeCommand(AUTO_POLLING_START) == false) {
                    Log.d("BNFC", "AutoPoll:Card reader not ready");
                    DebugOut("Enable AutoPoll (Escape cmd) failed");
                }
            } else if (foundReader.getEscapeState() == BluetoothNFC.EscapeState.AutoPoll) {
                foundReader.setEscapeState(EscapeState.SleepTimeout);
                // The race value goes through the static setter, so 0 to 4 is accepted and
                // anything else keeps the previous byte; for example timeout 2 is copied into this
                // reader's own command and sent, while 9 leaves the earlier value, 0 at first.
                setSleepTimeout((byte) race.getReaderTimeout());
                DebugOut("Set sleep timeout (Escape cmd)");
                foundReader.setSleepTimeout(SET_SLEEP_TIME[4]);
                bluetoothReader.transmitEscapeCommand(foundReader.SET_SLEEP_TIME);
            }
        });

        // Set listener for set notification complete
        reader.setOnEnableNotificationCompleteListener((bluetoothReader, result) -> {
            // Success marks the reader ready, toasts its name and starts authentication; if that
            // command cannot be sent the reader is disconnected. Other results are only logged and
            // setup stops there.
            if (result == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BNFC", "Device ready to use");
                handler.post(() -> {
                    if (activity != null) {
                        BNFCReader foundReader = readerTable.get(bluetoothReader);
                        if (foundReader != null) {
                            Toast.makeText(activity,
                                    String.format("Reader %s ready to use",
                                            foundReader.getDevice().getName()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                DebugOut("Reader ready, authenticating ...");
                if (authenticateReader(bluetoothReader) == false) {
                    disconnectReader(readerTable.get(bluetoothReader));
                }
            } else {
                Log.d("BNFC", "The device is unable to set notification!");
            }
        });

        // Set listener for card status command response
        reader.setOnCardStatusAvailableListener((bluetoothReader, sta, errorCode) -> {
            // Answer to the getCardStatus call made 25 ms after power-on; status 3 sets GetUID and
            // sends the UID command even when a powered event already did.
            BNFCReader foundReader = readerTable.get(bluetoothReader);
            if (foundReader == null) {
                return;
            }
            if (errorCode == 0) {
                Log.d("BNFC", String.format("CardStatusAvailable status: %d, %s", sta, getCardStatusString(sta)));
                if (sta == 3) {
                    DebugOut("Get card UID");
                    foundReader.setReadState(ReadState.GetUID);
                    transmitAPDU(bluetoothReader, GET_CARD_UID);
                }
            } else {
                Log.d("BNFC", String.format("CardStatusAvailable error: %d, %s", errorCode, getErrorString(errorCode)));
                DebugOut(String.format("CardStatusAvailable error: %d, %s", errorCode, getErrorString(errorCode)));
            }
        });
    }

    /**
     * Needs a non-null activity, which each caller checks on the handler first. top selects
     * Gravity.FILL, otherwise the toast is centered vertically; the text goes into the layout's
     * tag view.
     */
    private void showToast(String txt, boolean top) {
        @SuppressLint("InflateParams") View layout = activity.getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.custom_toast_container));

        TextView text = layout.findViewById(R.id.tag);
        text.setText(txt);

        final Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(top ? Gravity.FILL : Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Returns the text of the NDEF message's record when it is a text record, or null for anything
     * it cannot read. The loop skips other TLV blocks by length: one length byte plus two, or
     * after 0xFF the next two bytes big-endian plus four. Example: 01 03 x y z 03 skips 3 + 2 = 5
     * bytes and stops at offset 5. Truncated input returns null.
     */
    private String parseNdef(byte[] data) {
        String result = null;
        int offset = 0;
        // Skip TLV blocks until the NDEF message (0x03) or the terminator (0xFE)
        while (offset < data.length && data[offset] != 0x03 && (data[offset] & 0xFF) != 0xFE) {
            if (offset + 1 >= data.length) {
                return null;
            }
            int length = data[offset + 1] & 0xFF;
            if (length == 0xFF) {
                if (offset + 3 >= data.length) {
                    return null;
                }
                length = (data[offset + 2] & 0xFF) * 0x100 + (data[offset + 3] & 0xFF) + 4;
            } else {
                length += 2;
            }
            offset += length;
        }
        // Reaching the end of data or the terminator leaves result null.
        if (offset < data.length && (data[offset] & 0xFF) != 0xFE) {
            if (offset + 1 >= data.length) {
                return null;
            }
            // Step over TLV tag and length
            int recordOffset = offset + 2;
            // A TLV length byte of 0xFF means three length bytes, so the record starts two bytes
            // later.
            if ((data[offset + 1] & 0xFF) == 0xFF) {
                recordOffset = offset + 4;
            }
            if (recordOffset + 1 >= data.length) {
                return null;
            }

            // Header flags: bit 0x10 marks a short record with a one-byte payload length, bit 0x08
            // an id-length byte; the low two bits must equal 1 for decoding to go on.
            byte header = data[recordOffset];
            // Only well-known records are decoded
            if ((header & 0x03) == 0x01) {
                boolean idLengthPresent = (header & 0x08) != 0;
                boolean shortRecord = (header & 0x10) != 0;
                int typeLength = data[recordOffset + 1] & 0xFF;
                int length;
                // Long records carry a four-byte big-endian length, read with ByteBuffer's default
                // order, after the header and type-length bytes.
                if (!shortRecord) {
                    if (recordOffset + 6 > data.length) {
                        return null;
                    }
                    byte[] lengthBytes = new byte[4];
                    System.arraycopy(data, recordOffset + 2, lengthBytes, 0, 4);
                    length = ByteBuffer.wrap(lengthBytes).getInt();
                    recordOffset += 6;
                } else {
                    recordOffset += 3;
                    if (recordOffset > data.length) {
                        return null;
                    }
                    length = data[recordOffset - 1] & 0xFF;
                }
                if (idLengthPresent) {
                    recordOffset++;
                }
                if (recordOffset >= data.length) {
                    return null;
                }
                byte recordType = data[recordOffset];
                // The payload starts after the type field of typeLength bytes, one byte later when
                // the id-length flag is set.
                int payloadOffset = (idLengthPresent ? recordOffset + 1 : recordOffset) + typeLength;

                // Text record ('T')
                if ((recordType & 0xFF) == 0x54) {
                    if (payloadOffset >= data.length) {
                        return null;
                    }
                    // Text payload: a status byte with the UTF-16 flag in bit 0x80 and the
                    // language length in the low six bits, then the language code, then the text.
                    // Example: 03 0A D1 01 06 54 02 'e' 'n' 'a' 'b' 'c' is a short record with
                    // type length 1 and payload length 6, type 0x54 at offset 5, status 02 at 6,
                    // so text starts at 6 + 2 + 1 = 9 with 6 - 2 - 1 = 3 bytes, giving abc.
                    byte status = data[payloadOffset];
                    boolean utf16 = (status & 0x80) != 0;
                    int langLength = status & 0x3F;

                    offset = payloadOffset + langLength + 1; // Step over language and status byte

                    int textLength = length - langLength - 1;
                    // Rejects a negative text length, such as a language length larger than the
                    // payload, and any text that would run past the data.
                    if (textLength < 0 || offset > data.length || textLength > data.length - offset) {
                        return null;
                    }
                    byte[] dat = new byte[textLength];
                    System.arraycopy(data, offset, dat, 0, textLength);
                    try {
                        // An unsupported charset leaves result null.
                        result = new String(dat, utf16 ? "UTF-16" : "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                        // Do nothing
                    }
                }
            }
        }
        return result;
    }

    /**
     * The card type is byte 14 only when byte 13 is zero, otherwise 0xFF; an ATR of 14 bytes or
     * fewer returns early and keeps the reader's previous type. The switch only logs a name.
     */
    private void parseATR(BNFCReader reader, byte[] atr) {
        byte cardType = (byte)0xFF;
        if (atr.length <= 14) {
            return;
        }
        if (atr[13] == 0)
        {
            cardType = atr[14];
        }
        DebugOut(String.format("Card type: %d", cardType));
        reader.setCardType(cardType);

        switch (reader.getCardType()) {
            case 0x01:
                Log.d("BNFC", "MiFare Classic 1K");
                break;
            case 0x02:
                Log.d("BNFC", "MiFare Classic 4K");
                break;
            case 0x03:
                Log.d("BNFC", "MiFare Ultralight");
                break;
            case (byte)0x26:
                Log.d("BNFC", "MiFare Mini");
                break;
            case (byte)0x3A:
                Log.d("BNFC", "MiFare Ultralight C");
                break;
            default:
                Log.d("BNFC", "Other");
                break;
        }
    }

    /**
     * Text for the status codes seen in the card status listeners, used only in log and debug
     * output.
     */
    private String getCardStatusString(int cardStatus) {
        String result = "Unknown.";

        if (cardStatus == 1) {
            result = "Absent.";
        } else if (cardStatus == 2) {
            result = "Present.";
        } else if (cardStatus == 3) {
            result = "Powered.";
        } else if (cardStatus == 255) {
            result = "Power saving mode.";
        }

        return result;
    }

    /**
     * Hex of the response when errorCode is 0 and the response has bytes, empty text for a null or
     * empty one, otherwise the error text.
     */
    private String getResponseString(byte[] response, int errorCode) {
        String result = "" ;

        if (errorCode == 0) {
            if (response != null && response.length > 0) {
                result = RaceUtils.bytesToHexString(response);
            }
        } else {
            result = getErrorString(errorCode);
        }

        return result;
    }

    /**
     * Maps library error codes to text for logs; codes not listed give Unknown error.
     */
    private String getErrorString(int errorCode) {
        String result = "";

        if (errorCode == 0) {
            result = "";
        } else if (errorCode == 1) {
            result = "The checksum is invalid.";
        } else if (errorCode == 2) {
            result = "The data length is invalid.";
        } else if (errorCode == 3) {
            result = "The command is invalid.";
        } else if (errorCode == 4) {
            result = "The command ID is unknown.";
        } else if (errorCode == 5) {
            result = "The card operation failed.";
        } else if (errorCode == 6) {
            result = "Authentication is required.";
        } else if (errorCode == 7) {
            result = "The battery is low.";
        } else if (errorCode == 1000) {
            result = "Error characteristic is not found.";
        } else if (errorCode == 1001) {
            result = "Write command to reader is failed.";
        } else if (errorCode == 1002) {
            result = "Timeout.";
        } else if (errorCode == 8) {
            result = "Authentication is failed.";
        } else if (errorCode == 1005) {
            result = "Undefined error.";
        } else if (errorCode == 1006) {
            result = "Received data error.";
        } else if (errorCode == 1007) {
            result = "The command failed.";
        } else {
            result = "Unknown error.";
        }

        return result;
    }

    /**
     * Percentage text for 0 to 100, and Unknown. outside that range.
     */
    private String getBatteryLevelString (int batteryLevel) {
        String result = "Unknown.";
        if (batteryLevel >= 0 && batteryLevel <= 100) {
            result = batteryLevel + "%";
        }

        return result;
    }

    /**
     * ReadState drives one card read in the response listener: GetUID, then either done, or
     * LoadKeys, Authenticate1, Authenticate2 and Read2, or Read1 and Read2; Initial means idle or
     * reset.
     */
    public enum ReadState {Initial, GetUID, LoadKeys, Authenticate1, Authenticate2, Read1, Read2, Complete};
    /**
     * EscapeState tracks reader setup after authentication: BuzzerOn, AutoPoll, SleepTimeout, and
     * BuzzerOff once the buzzer is turned off.
     */
    public enum EscapeState {Initial, BuzzerOn, AutoPoll, SleepTimeout, BuzzerOff};

    /**
     * Per-device state: connection, GATT and library objects, the two state machines, the
     * timestamp of the current card and partial data between reads. Each instance has its own
     * command arrays, so buzzer and sleep settings can differ per reader.
     */
    public static class BNFCReader {
        private BluetoothDevice device;
        private int readerId;
        private BluetoothReader bluetoothReader;
        private BluetoothGatt bluetoothGatt;
        private BluetoothReaderGattCallback gattCallback;
        private BluetoothReaderManager bluetoothReaderManager;
        private byte cardType;
        private byte[] dataApdu;
        /**
         * Set by the battery listener so the low-battery toast shows once for this reader.
         */
        private boolean lowBattery = false;
        /**
         * Reset by closeReader, so each new connection loads the key again.
         */
        private boolean keysLoaded = false;
        private ReadState readState = ReadState.Initial;
        private EscapeState escapeState = EscapeState.Initial;
        // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
        private int connectState = 0;
        /**
         * Milliseconds from System.currentTimeMillis when the current card was seen; 0 when no
         * card is pending.
         */
        private long detectTime;
        /**
         * setBuzzer rewrites the last byte, choosing one value for on and another for off.
         */
        public final byte[] SET_BUZZER = {(byte) 0xE0, 0x00, 0x00, 0x21, 0x01, (byte) 0x8F};
        /**
         * Only its last byte changes, through setSleepTimeout below, with the same 0 to 4 range as
         * the outer static array.
         */
        public final byte[] SET_SLEEP_TIME = {(byte) 0xE0, 0x00, 0x00, 0x48, 0x00};

        public BNFCReader(BluetoothDevice device) {
            this.device = device;
            this.bluetoothReader = null;
        };

        public BNFCReader(BluetoothReader bluetoothReader) {
            this.bluetoothReader = bluetoothReader;
            this.device = null;
        };

        public void setBuzzer(boolean val) {
            if (val) {
                SET_BUZZER[5] = (byte) 0x8F;
            } else {
                SET_BUZZER[5] = (byte) 0x87;
            }
        }

        public byte getSleepTimeout() {
            return SET_SLEEP_TIME[4];
        }

        public void setSleepTimeout(byte value) {
            if (value >= 0 && value <= 4) {
                SET_SLEEP_TIME[4] = value;
            }
        }

        public byte getCardType() {
            return cardType;
        }

        public void setCardType(byte cardType) {
            this.cardType = cardType;
        }

        public byte[] getDataApdu() {
            return dataApdu;
        }

        public void setDataApdu(byte[] dataApdu) {
            this.dataApdu = dataApdu;
        }

        public boolean isLowBattery() {
            return lowBattery;
        }

        public void setLowBattery(boolean lowBattery) {
            this.lowBattery = lowBattery;
        }

        public boolean isKeysLoaded() {
            return keysLoaded;
        }

        public void setKeysLoaded(boolean keysLoaded) {
            this.keysLoaded = keysLoaded;
        }

        public ReadState getReadState() {
            return readState;
        }

        public void setReadState(ReadState readState) {
            this.readState = readState;
        }

        public EscapeState getEscapeState() {
            return escapeState;
        }

        public void setEscapeState(EscapeState escapeState) {
            this.escapeState = escapeState;
        }

        public long getDetectTime() {
            return detectTime;
        }

        public void setDetectTime(long detectTime) {
            this.detectTime = detectTime;
        }

        public BluetoothReader getBluetoothReader() {
            return bluetoothReader;
        }

        public void setBluetoothReader(BluetoothReader bluetoothReader) {
            this.bluetoothReader = bluetoothReader;
        }

        public BluetoothGatt getBluetoothGatt() {
            return bluetoothGatt;
        }

        public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
            this.bluetoothGatt = bluetoothGatt;
        }

        public BluetoothReaderManager getBluetoothReaderManager() {
            return bluetoothReaderManager;
        }

        public void setBluetoothReaderManager(BluetoothReaderManager bluetoothReaderManager) {
            this.bluetoothReaderManager = bluetoothReaderManager;
        }

        public BluetoothReaderGattCallback getGattCallback() {
            return gattCallback;
        }

        public void setGattCallback(BluetoothReaderGattCallback gattCallback) {
            this.gattCallback = gattCallback;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public int getConnectState() {
            return connectState;
        }

        public void setConnectState(int connectState) {
            this.connectState = connectState;
        }

        public int getReaderId() {
            return readerId;
        }

        public void setReaderId(int readerId) {
            this.readerId = readerId;
        }
    }

    /**
     * Sends msg as the debug extra of a broadcast only when debug is on; otherwise it does
     * nothing.
     */
    private void DebugOut(String msg) {
        if (debug) {
            Intent sendIntent = new Intent(RFIDReader.class.getName());
            sendIntent.putExtra("debug", msg);
            FenraroApplication.getInstance().sendBroadcast(sendIntent);
        }
    }

    /**
     * Card types 1, 2 and 0x26, which parseATR logs as Classic 1K, 4K and Mini; a true result
     * selects the key-and-authenticate path in the GetUID step.
     */
    private boolean isMiFareClassic(byte cardType) {
        byte cType = cardType;
        return (cType == 1 || cType == 2 || cType == 0x26);
    }

    /**
     * Types 3 and 0x3A, which parseATR logs as the two Ultralight variants.
     */
    private boolean isMiFareUltralight(byte cardType) {
        byte cType = cardType;
        return (cType == 3 || cType == (byte) 0x3A);
    }
}
