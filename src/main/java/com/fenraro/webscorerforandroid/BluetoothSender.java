/*
 * Shows a dialog listing nearby Bluetooth devices, gathered from classic discovery broadcasts, LE
 * scan callbacks and, optionally, the paired set. Once the user picks a device, the dialog either
 * sends the current race, answers a partial-results request over the connection, or, for racer
 * time, only reports the choice. The BluetoothManager and its EventHandler are kept in the
 * application object store under RETAIN_KEY, so a recreated fragment reuses them, and the handler
 * is re-pointed at the live fragment. Connection messages reach EventHandler, which calls
 * serializeRace on connect or collects incoming bytes for receiveComplete. onStart registers for
 * broadcasts and checks permissions before discovery begins; onStop undoes both.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenraro.llrplib.DataBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothSender extends DialogFragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Application object-store key that onStop and dismiss release; nothing in this class stores
     * an object under it.
     */
    public final static String ObjectStoreKey = "BluetoothSender_BluetoothSender";
    /**
     * Request code passed to ActivityCompat.requestPermissions when a scan or location permission
     * is missing.
     */
    public final static int REQUEST_BLUETOOTH_PERMISSIONS = 1001;
    /**
     * The data type is read from the arguments and chooses the heading text. On connect, every
     * type except PARTIAL_RESULTS sends the race, while PARTIAL_RESULTS waits for a request.
     * RACER_TIME never connects and only reports the selection.
     */
    public final static int DATA_TYPE_RACE = 0;
    public final static int DATA_TYPE_PARTIAL_RESULTS = 1;
    public final static int DATA_TYPE_MERGE_STARTLIST = 2;
    public final static int DATA_TYPE_MERGE_RESULTS = 3;
    public final static int DATA_TYPE_RACER_TIME = 4;
    /**
     * serializeRace divides the payload size by this value with integer division to get seconds.
     * For example, 200000 bytes gives 3, and anything under 187500 bytes falls back to the 3
     * second minimum.
     */
    private final static int BTSPEEDMBS = 62500;  // assumed Bluetooth transfer speed in bytes per second
    /**
     * Key under which the BluetoothManager is retained, so that a fragment rebuilt after a
     * configuration change keeps the same manager and handler.
     */
    private static final String RETAIN_KEY = "BluetoothSender_BluetoothManager";
    private FenraroApplication theApp;
    private BluetoothSenderListener listener;
    private TextView titleView;
    private int dataType;
    private Handler handler;
    /**
     * Taken from the arguments; together with race.isRace() it decides the second flag that
     * serializeRace passes to PeerSerializer.
     */
    private Race.UseAs usage;
    private AlertDialog dialog;
    /**
     * When true, continueDiscovery adds the already-paired devices before scanning starts.
     */
    private boolean showPaired = false;
    private ListView listView;
    private TextView prompt;
    /**
     * Null until attach runs. close(true) sets it back to null, after which continueDiscovery
     * returns without scanning.
     */
    private BluetoothManager bluetoothManager;
    private EventHandler eventHandler;
    /**
     * Backs DeviceListAdapter, so a list index is also a row position. It is filled by mReceiver,
     * LeScanReceiver and the paired set, and entries are kept unique by hardware address.
     */
    private ArrayList<BluetoothDevice> devices;

    /**
     * Set when a request with code 1 arrives and kept until the code 3 reply, which posts it in a
     * taps-synched event.
     */
    private ArrayList<Tap> tapsToSynch;

    /**
     * Handles classic discovery broadcasts. Found devices are appended only when their address is
     * new, and a renamed device replaces its stored entry so the row shows the new name.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The extra can be absent; such broadcasts are ignored.
                if (device == null) {
                    return;
                }
                // Duplicate reports for an address already listed are dropped, so repeated
                // ACTION_FOUND broadcasts do not add rows.
                if (newDevice(device)) {
                    Log.d("BluetoothSender", String.format("found:%s, type %d",
                            (device.getName() != null ? device.getName() : device.toString()),
                            device.getType()
                    ));
                    devices.add(device);
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                // When the name of a device changes
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // The lookup is by address, because the broadcast carries a new BluetoothDevice
                // object rather than the one already stored.
                BluetoothDevice existingDevice = findDevice(device);
                if (existingDevice != null) {
                    Log.d("BluetoothSender",
                            String.format("changed:%s",
                                    (device.getName() != null ? device.getName() : device.toString())
                            ));
                    // The fresh object is stored at the old index, so the row keeps its position
                    // and only its text changes.
                    int position = devices.indexOf(existingDevice);
                    devices.set(position, device);
                } else {
                    Log.d("BluetoothSender",
                            String.format("changed(?):%s",
                                    (device.getName() != null ? device.getName() : device.toString())
                            ));
                    // A rename for an address not yet listed is treated as a discovery.
                    devices.add(device);
                }
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.d("BluetoothSender", "Discovery started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("BluetoothSender", "Discovery finished");
            }
        }

        /**
         * Look for given Bluetooth device on a list of devices we currently know about
         *
         * @param device BluetoothDevice to look for
         * @return BluetoothDevice that corresponds to provided device or null if not found
         */
        private BluetoothDevice findDevice(BluetoothDevice device) {
            // Linear scan that returns the first entry whose address matches.
            for (BluetoothDevice foundDevice : devices) {
                if (foundDevice.getAddress().equals(device.getAddress())) {
                    return foundDevice;
                }
            }
            return null;
        }
    };

    /**
     * The same instance is passed to startDiscovery and to every stopDiscovery call.
     */
    public final LeScanReceiver scanReceiver = new LeScanReceiver();

    public BluetoothSenderListener getListener() {
        return listener;
    }

    public void setListener(BluetoothSenderListener listener) {
        this.listener = listener;
    }

    public static BluetoothSender newInstance(String title, int dataType, Race.UseAs usage) {
        return newInstance(title, dataType, usage, false);
    }

    /**
     * The arguments bundle is read back in onCreateDialog; usage is stored as its integer form and
     * rebuilt with fromInteger.
     */
    public static BluetoothSender newInstance(String title, int dataType, Race.UseAs usage, boolean showPaired) {
        BluetoothSender sender = new BluetoothSender();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("DataType", dataType);
        args.putInt("Usage", usage.toInteger());
        args.putBoolean("ShowPaired", showPaired);
        sender.setArguments(args);
        return (sender);
    }

    /**
     * Both onAttach overloads may run; attach returns early once bluetoothManager is set, so only
     * the first call initializes anything.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d("BS", "onAttach(Activity)");
        super.onAttach(activity);
        attach(activity);
    }

    @Override
    public void onAttach(Context context) {
        Log.d("BS", "onAttach(Context)");
        super.onAttach(context);
        attach(context);
    }

    /**
     * Attach UI and initialize object
     *
     * @param context Context to attach to
     */
    private void attach(Context context) {
        // Makes a repeated attach a no-op, so the device list and manager are not recreated.
        if (bluetoothManager != null) {
            return;
        }
        try {
            // The list is created here rather than in onCreateDialog, which later restores saved
            // devices into it and so relies on attach having run first.
            devices = new ArrayList<BluetoothDevice>();
            theApp = FenraroApplication.getInstance();
            initBluetoothManager();
            // The cast comes last, so a ClassCastException still leaves the list, the app
            // reference and the manager set up, with listener left unchanged.
            listener = (BluetoothSenderListener) context;
        } catch (ClassCastException e) {
            Log.d("BTSND", "Activity does not implement BluetoothSenderListener interface");
        }
    }

    private void initBluetoothManager() {
        bluetoothManager = (BluetoothManager) theApp.findObject(RETAIN_KEY);
        // When no manager is retained, a new one is created and stored together with a new handler
        // bound to this fragment.
        if (bluetoothManager == null) {
            bluetoothManager = new BluetoothManager();
            eventHandler = new EventHandler(this);
            theApp.retainObject(RETAIN_KEY, bluetoothManager);
            bluetoothManager.setEventHandler(eventHandler);
        } else {
            // A retained manager brings back its handler, which is re-pointed here so connection
            // messages update this fragment and not a destroyed one.
            eventHandler = (EventHandler) bluetoothManager.getEventHandler();
            eventHandler.setBluetoothSender(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        theApp = FenraroApplication.getInstance();
        Bundle args = getArguments();
        dataType = args.getInt("DataType", 0);
        usage = Race.UseAs.fromInteger(args.getInt("Usage", Race.UseAs.AsIs.toInteger()));
        showPaired = args.getBoolean("ShowPaired", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.bluetoothsender, null);
        builder.setView(view);
        View wrapperTitle = inflater.inflate(R.layout.alertheader, null);
        TextView tv = wrapperTitle.findViewById(R.id.title);
        tv.setText(args.getCharSequence("Title"));
        builder.setCustomTitle(wrapperTitle);
        listView = view.findViewById(R.id.list);
        listView.setAdapter(new DeviceListAdapter());
        // A row tap stops the scan, notifies the listener and then, depending on the data type,
        // either connects or closes.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The list stays disabled until a connection-closed message (BTM_MSG_ERROR)
            // re-enables it, so a second device cannot be picked while connecting.
            listView.setEnabled(false);
            BluetoothDevice device = (BluetoothDevice) listView.getAdapter().getItem(position);
            // Scanning is stopped before connecting, and before closing for racer time.
            bluetoothManager.stopDiscovery(scanReceiver);
            if (listener != null) {
                listener.onDeviceSelected(this, device);
            }
            // For racer time the selection itself is the result: the manager is closed, its
            // retained entry released and the dialog dismissed, with no connection made.
            if (dataType != DATA_TYPE_RACER_TIME) {
                prompt.setText(String.format(getString(R.string.connecting_to),
                        (device.getName() != null ? device.getName() : device.toString())));
                // The entry at this index is the same device the adapter returned for the row.
                bluetoothManager.connectTo(devices.get(position), eventHandler);
            } else {
                bluetoothManager.close();
                theApp.releaseObject(RETAIN_KEY);
                dialog.dismiss();
            }
        });
        Resources resources = getResources();
        titleView = view.findViewById(R.id.title);
        // DATA_TYPE_RACE leaves the heading as defined in the layout.
        if (dataType == DATA_TYPE_PARTIAL_RESULTS) {
            titleView.setText(R.string.tap_receive);
        } else if (dataType == DATA_TYPE_MERGE_STARTLIST) {
            titleView.setText(R.string.tap_merge_receive);
        } else if (dataType == DATA_TYPE_MERGE_RESULTS) {
            titleView.setText(R.string.tap_merge_results_receive);
        } else if (dataType == DATA_TYPE_RACER_TIME) {
            titleView.setText(R.string.select_master_device);
        }
        prompt = view.findViewById(R.id.prompt);
        // Cancel notifies the listener, closes the manager, drops it from the store and dismisses,
        // so the next dialog starts with a new manager.
        builder.setNegativeButton(resources.getString(R.string.Cancel), (dialog, id) -> {
            if (listener != null) {
                listener.onDialogNegativeClick(BluetoothSender.this);
            }
            if (bluetoothManager != null) {
                bluetoothManager.close();
            }
            theApp.releaseObject(RETAIN_KEY);
            dialog.dismiss();
        });
        dialog = builder.create();
        // Touching outside the dialog does not cancel it, so Cancel stays the only way to abort
        // before a transfer finishes.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(dialog1 -> {
            AlertDialog alert = (AlertDialog) dialog1;
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
        });
        // Created on the thread running onCreateDialog; serializeRace uses it to delay completion
        // until the estimated transfer time has passed.
        handler = new Handler();
        // Devices saved in onSaveInstanceState are restored after recreation, so the list is not
        // empty while the new scan runs.
        if (savedInstanceState != null) {
            ArrayList<BluetoothDevice> tempDevices = savedInstanceState.getParcelableArrayList("Devices");
            if (tempDevices != null) {
                devices.addAll(tempDevices);
            }
        }
        return (dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a listener there is no activity to register with, so no broadcasts are received
        // and discovery is not started here.
        if (listener != null) {
            Activity activity = listener.getActivity(this);
            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // From API 33, registerReceiver needs an explicit export flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(mReceiver, filter);
            }
            // If a permission is missing it is requested, false is returned, and discovery is not
            // started here; continueDiscovery is public so it can run later.
            if (requestBluetoothPermissions(activity)) {
                continueDiscovery();
            }
        }
    }

    /**
     * Undoes onStart: unregisters from the same listener activity and stops the scan.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (listener != null) {
            Activity activity = listener.getActivity(this);
            activity.unregisterReceiver(mReceiver);
        }
        if (bluetoothManager != null) {
            bluetoothManager.stopDiscovery(scanReceiver);
        }
        theApp.releaseObject(ObjectStoreKey);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("Devices", devices);
    }

    @Override
    public void dismiss() {
        if (bluetoothManager != null) {
            bluetoothManager.stopDiscovery(scanReceiver);
        }
        theApp.releaseObject(RETAIN_KEY);
        if (isAdded() && getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
        theApp.releaseObject(ObjectStoreKey);
    }

    /**
     * Releases the retained entry without closing the manager itself; when full is true the
     * reference is also cleared, so later discovery calls do nothing.
     */
    public void close(boolean full) {
        theApp.releaseObject(RETAIN_KEY);
        if (full) {
            bluetoothManager = null;
        }
        if (isAdded() && getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * Chooses permissions by API level: scan and connect from 31, fine location from 23, and
     * coarse location below that. It returns true only when every permission chosen is already
     * granted.
     */
    private boolean requestBluetoothPermissions(Activity activity) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        // The second check applies only to the two-permission case used from API 31.
        if (ContextCompat.checkSelfPermission(FenraroApplication.getContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                (permissions.length != 2 || ContextCompat.checkSelfPermission(FenraroApplication.getContext(), permissions[1]) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_BLUETOOTH_PERMISSIONS);
        return false;
    }

    /**
     * Merges the paired devices first when asked, then starts scanning; it does nothing once
     * bluetoothManager is null.
     */
    public void continueDiscovery() {
        if (bluetoothManager == null) {
            return;
        }
        if (showPaired) {
            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = bluetoothManager.getPairedDevices();

            if (pairedDevices != null) {
                Log.d("BS", String.format("Found %d paired devices", pairedDevices.size()));
                for (BluetoothDevice device : pairedDevices) {
                    if (newDevice(device)) {
                        devices.add(device);
                    }
                }
                // listView is null if this runs before onCreateDialog has built the view.
                if (listView != null) {
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            }
        }
        bluetoothManager.startDiscovery(scanReceiver);
    }

    /**
     * True when no listed device has the same address; shared by the broadcast receiver and the
     * paired-device merge.
     */
    public boolean newDevice(BluetoothDevice device) {
        for (BluetoothDevice dev : devices) {
            if (dev.getAddress().equals(device.getAddress())) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Sends the serialized race in 1024-byte writes, then waits for the estimated transfer time
     * before calling done, notifying the listener and dismissing.
     */
    public void serializeRace() {
        PeerSerializer serializer = new PeerSerializer();
        Race race = theApp.getCurrentRace();
        DataBuffer dataBuffer = serializer.serializeRace(race,
                (usage == Race.UseAs.AsIs || usage == Race.UseAs.MergeResults) && race.isRace(),
                true);
        Log.d("BTSENDER", String.format("Sending %d bytes", dataBuffer.position()));
        int size = dataBuffer.position();
        // The backing array may be larger than the data, so only bytes below position() are sent.
        byte[] buffer = dataBuffer.getBuffer().array();
        // For example, 2500 bytes go out as writes of 1024, 1024 and 452.
        for (int offset = 0; offset < size; offset += 1024) {
            bluetoothManager.sendData(buffer, offset, Math.min(1024, dataBuffer.position() - offset));
        }
        int time = (size / BTSPEEDMBS);  // estimated transfer time in seconds
        Log.d("BTSENDER", String.format("Wait time %ds", Math.max(time, 3)));
        handler.postDelayed(() -> {
            bluetoothManager.done();
            if (listener != null) {
                listener.onSendCompleted(this);
            }
            // The wait is at least 3 seconds, giving the peer time to read the last write before
            // the connection is finished.
            dismiss();
         }, Math.max(time, 3) * 1000L);  // wait at least 3 seconds
    }

    /**
     * Handles one complete request assembled by EventHandler. Its header is read from offset 0,
     * and the request code decides whether to reply with taps, finish, or show an error.
     */
    public void receiveComplete(DataBuffer dataBuffer) {
        PeerSerializer serializer = new PeerSerializer();
        dataBuffer.position(0);
        PartialRequestHeader requestHeader = serializer.deserializePartialRequestHeader(dataBuffer);
        // Code 1 asks for taps in a sequence range. The reply is sent in 1024-byte writes, and the
        // handler is reset so the next request starts a new buffer.
        if (requestHeader.requestCode == 1) {
            tapsToSynch = theApp.getRaceTimer().getTapsToSync(requestHeader.firstSequence, requestHeader.lastSequence);
            DataBuffer buffer = serializer.serializePartialResults(theApp.getCurrentRace(), tapsToSynch);
            for (int offset = 0; offset < buffer.position(); offset += 1024) {
                bluetoothManager.sendData(buffer.getBuffer().array(), offset,
                        Math.min(1024, buffer.position() - offset));
            }
            eventHandler.reset();
        } else if (requestHeader.requestCode == 3) {
            if (requestHeader.count == 0) {
                RaceTimer raceTimer = theApp.getRaceTimer();
                RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_TAPS_SYNCHED);
                raceEvent.setObj(tapsToSynch);
                raceTimer.addEvent(raceEvent);
            }
            tapsToSynch = null;
            bluetoothManager.close();
            if (listener != null) {
                listener.onSendCompleted(this);
            }
            dismiss();
        } else {
            // Any other code only shows an error; the connection stays open.
            prompt.setText(R.string.synch_error);
        }
    }

    /**
     * Implemented by the host; attach casts the context to this type. getActivity supplies the
     * activity used for broadcast registration and row views.
     */
    public interface BluetoothSenderListener {

        Activity getActivity(BluetoothSender dialog);

        void onDialogNegativeClick(BluetoothSender dialog);

        void onDeviceSelected(BluetoothSender dialog, BluetoothDevice device);

        void onSendCompleted(BluetoothSender dialog);

    }

    /**
     * Presents the shared device list, one centered bold text row per device.
     */
    public class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no listener, the count is zero because getView needs the listener's activity to
            // build rows.
            if (listener != null) {
                return devices.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every row and convertView is never reused.
            TextView view = new TextView(listener.getActivity(BluetoothSender.this));
            view.setTextSize(20);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextColor(getResources().getColor(R.color.green));
            view.setHeight((int) RaceUtils.dp2px(getActivity(), 40));
            view.setMinimumHeight((int) RaceUtils.dp2px(getActivity(), 40));
            view.setGravity(Gravity.CENTER);
            BluetoothDevice device = (BluetoothDevice) getItem(position);
            if (device.getName() != null) {
                view.setText(device.getName());
            } else {
                view.setText(device.toString());
            }
            return view;
        }
    }

    /**
     * Receives LE scan results. Unlike mReceiver, it replaces an existing entry on every repeat
     * result, so the name shown follows the latest advertisement.
     */
    public final class LeScanReceiver extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            updateDevices(result);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // A batch is merged first, then the adapter is refreshed once more.
            for (ScanResult result : results) {
                updateDevices(result);
            }
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged; the list keeps whatever was found so far.
            Log.d("LeScanReceiver", String.format("onScanFailed() error %d", errorCode));
            super.onScanFailed(errorCode);
        }

        /**
         * Add new devices to a list of discovered devices and notify adapter that it had changed
         *
         * @param result ScanResult with information about scanned device
         */
        private void updateDevices(ScanResult result) {
            // Get the BluetoothDevice object from the scan result
            BluetoothDevice device = result.getDevice();
            // Results without a device are skipped.
            if (device == null) {
                return;
            }
            BluetoothDevice existingDevice = findDevice(device);
            if (existingDevice == null) {
                Log.d("LeScanReceiver", String.format("found:%s",
                        (device.getName() != null ? device.getName() : device.toString())));
                devices.add(device);
            } else {
                Log.d("LeScanReceiver", String.format("changed:%s", (device.getName() != null ? device.getName() : device.toString())));
                // Replacing the entry in place keeps its row position.
                int position = devices.indexOf(existingDevice);
                devices.set(position, device);
            }
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

        /**
         * Look for given Bluetooth device on a list of devices we currently know about
         *
         * @param device BluetoothDevice to look for
         * @return BluetoothDevice that corresponds to provided device or null if not found
         */
        private BluetoothDevice findDevice(BluetoothDevice device) {
            // Same address match as the receiver's lookup, kept separately because each is private
            // to its own inner class.
            for (BluetoothDevice foundDevice : devices) {
                if (foundDevice.getAddress().equals(device.getAddress())) {
                    return foundDevice;
                }
            }
            return null;
        }
    }

    /**
     * Static so that the retained manager can keep it across fragment instances. The fragment it
     * updates is swapped through setBluetoothSender.
     */
    static class EventHandler extends Handler {
        private BluetoothSender bluetoothSender;
        /**
         * Bytes received since connect or the last reset, compared with totalLength to tell when a
         * request is complete.
         */
        private int count;
        /**
         * Expected request length, read from the first int of the buffer.
         */
        private int totalLength;
        private DataBuffer data;

        public EventHandler(BluetoothSender bluetoothSender) {
            this.bluetoothSender = bluetoothSender;
        }

        public void setBluetoothSender(BluetoothSender bluetoothSender) {
            this.bluetoothSender = bluetoothSender;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // On connect, the counter is cleared. Sending types serialize at once;
                // PARTIAL_RESULTS instead creates the buffer for the incoming request.
                case BluetoothManager.BTM_MSG_CONNECTED: // connected
                    count = 0;
                    bluetoothSender.prompt.setText(R.string.sending_data);
                    if (bluetoothSender.dataType != DATA_TYPE_PARTIAL_RESULTS) {
                        bluetoothSender.serializeRace();
                    } else {
                        data = new DataBuffer(4096);
                    }
                    break;
                case BluetoothManager.BTM_MSG_RECEIVED_DATA: // data received
                    // Incoming bytes matter only for PARTIAL_RESULTS; for other types they are
                    // ignored.
                    if (bluetoothSender.dataType == DATA_TYPE_PARTIAL_RESULTS) {
                        byte[] array = (byte[]) msg.obj;
                        data.put(array);
                        // The length is read at absolute index 0 only on the first chunk, so that
                        // chunk must hold at least four bytes.
                        if (count == 0) {
                            totalLength = data.getInt(0);
                        }
                        count += msg.arg1;
                        // For example, with a totalLength of 100 and chunks of 60 and 40 bytes,
                        // count reaches 60 and then 100, and the request is handed on.
                        if (count >= totalLength) {
                            bluetoothSender.receiveComplete(data);
                        }
                    }
                    break;
                // Re-enables the list so another device can be picked, and dismisses only when the
                // dialog is showing and the fragment is resumed; IllegalStateException from
                // dismissing is ignored.
                case BluetoothManager.BTM_MSG_ERROR: // connection closed
                    bluetoothSender.listView.setEnabled(true);
                    Log.d("BluetoothManager", msg.toString());
                    if (bluetoothSender.getDialog() != null && bluetoothSender.getDialog().isShowing() && bluetoothSender.isResumed()) {
                        try {
                            bluetoothSender.dismiss();
                        } catch (IllegalStateException e) {
                            ;
                        }
                    }
                    break;
            }
        }

        /**
         * Clears the counters and rewinds the buffer, so that the next request's length is read
         * again from index 0.
         */
        public void reset() {
            count = 0;
            totalLength = 0;
            data.position(0);
        }
    }
}
