/*
 * Wraps Android Bluetooth for a serial-style link: discovery (classic or LE scan), an outgoing
 * RFCOMM connection through ConnectThread, and incoming ones through AcceptThread. Each open
 * socket is handed to a ConnectedThread, registered in connectedThreads under the remote device
 * name, and announced to the Handler with BTM_MSG_CONNECTED. Received bytes go to the
 * ReceiveFunction when one is set, or else to the Handler; errors also go to the Handler. The
 * service UUID, service name and multiClient flag should be set before connectTo or accept,
 * because the worker threads read them when they create sockets and after each accept. done or
 * close tears down every socket and empties the table.
 */
package com.fenraro.webscorerforandroid;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class BluetoothManager {

    public static final String SERVICE_NAME="Fenraro.Android";
    public static final String MASTER_SERVICE_NAME="Fenraro.Android.Master";

    /**
     * Parsed with UUID.fromString only when a socket is created; serviceUUID starts as the
     * receiver UUID, so the master one takes effect only through setServiceUUID.
     */
    public static final String RECEIVER_SERVICE_RECORD_UUID = "8C5EFCD2-04CA-4CA8-B29F-AAB6475420DC";
    public static final String MASTER_SERVICE_RECORD_UUID = "92B89439-68D7-4F98-844F-CF7559F8443F";

    /**
     * Values for Message.what posted to the Handler; for BTM_MSG_ERROR, arg1 is -1 when a connect
     * attempt fails and -2 when a connected read fails.
     */
    public static final int BTM_MSG_CONNECTED=10001;
    public static final int BTM_MSG_RECEIVED_DATA=10002;
    public static final int BTM_MSG_ERROR=10100;

    /**
     * Non-null only between a successful LE startScan and stopDiscovery, which is what
     * isLeScanning reports.
     */
    private BluetoothLeScanner leScanner;
    private boolean useLeScan=false;
    private String serviceUUID=RECEIVER_SERVICE_RECORD_UUID;
    private String serviceName= SERVICE_NAME;

    /**
     * Cleared by startDiscovery and accept, set by done and close; the accept thread checks it to
     * stop retrying after its server socket fails.
     */
    private boolean closed;
    private Handler eventHandler;
    private ReceiveFunction receiveFunction=null;
    private boolean multiClient=false;
    /**
     * Incremented under synchObj once per accepted or connected socket, so the first connection
     * gets id 1.
     */
    private int threadId=0;
    /**
     * Guards threadId and every iteration or compound update of connectedThreads, so sends never
     * see a half-registered connection.
     */
    private final Object synchObj=new Object();

    public boolean isUseLeScan() { return useLeScan; }

    public void setUseLeScan(boolean useLeScan) { this.useLeScan = useLeScan; }

    public String getServiceUUID() { return serviceUUID; }

    public void setServiceUUID(String serviceUUID) { this.serviceUUID = serviceUUID; }

    public String getServiceName() { return serviceName; }

    public void setServiceName(String serviceName) { this.serviceName = serviceName; }

    public boolean isMultiClient() { return multiClient; }

    public void setMultiClient(boolean multiClient) { this.multiClient = multiClient; }

    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Keyed by remote device name, or by the decimal thread id when the device reports no name.
     */
    private final Hashtable<String, ConnectedThread> connectedThreads=new Hashtable<String,ConnectedThread>(5);

    private ConnectThread connectThread;
    private AcceptThread acceptThread;

    /**
     * Called on the ConnectedThread itself, not on the Handler's thread; bytes is a new 1024-byte
     * buffer per read, len is the value read() returned and pos is always 0.
     */
    public interface ReceiveFunction {
        public void receivedData(ConnectedThread ct, byte[] bytes, int len, int pos, long timestamp);
    }

    public static boolean bluetoothAvailable() { return (BluetoothAdapter.getDefaultAdapter() != null); }

    public boolean isEnabled() { return bluetoothAdapter.isEnabled(); }

    @SuppressLint("MissingPermission")
    public Set<BluetoothDevice> getPairedDevices() { return bluetoothAdapter.getBondedDevices(); }

    public Enumeration<String> getRemoteDevices() { return connectedThreads.keys(); }

    public boolean startDiscovery(ScanCallback leScanCallback) { return startDiscovery(leScanCallback, null); }

    /**
     * With useLeScan false, a refused classic discovery is only logged and true is still returned;
     * with it true and no LE scanner available, nothing starts and true is returned. Only a
     * SecurityException yields false.
     */
    @SuppressLint("MissingPermission")
    public boolean startDiscovery(ScanCallback leScanCallback, List<ScanFilter> scanFilters) {
        closed = false;
        boolean ok = true;
        BluetoothAdapter ba = bluetoothAdapter;
        try {
            if (!useLeScan) {
                if (!bluetoothAdapter.startDiscovery())
                    Log.d("BM", "startDiscovery failed!");
            } else if ((leScanner = ba.getBluetoothLeScanner()) != null) {
                Log.d("BM", "Start LE scan");
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
                leScanner.startScan(scanFilters, scanSettings, leScanCallback);
            }
        } catch (SecurityException e) {
            ok = false;
            leScanner = null;
            Log.d("BM", String.format("Scan exception:%s", e));
        }
        return ok;
    }

    @SuppressLint("MissingPermission")
    public void stopDiscovery(ScanCallback leScanCallback) {
        try {
            if (leScanner != null) {
                Log.d("BM", "Stop LE scan");
                leScanner.stopScan(leScanCallback);
                leScanner = null;
            }
            if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
        } catch (Exception ignore) {}
    }

    public boolean isLeScanning() { return leScanner != null; }

    @SuppressLint("MissingPermission")
    public boolean connectTo(BluetoothDevice device, Handler handler) {

        boolean ok=true;
        this.eventHandler=handler;

        connectThread = new ConnectThread(device, handler);
        if (connectThread.hasBluetoothSocket()) {
            connectThread.setName("BTConnectThread");
            connectThread.setDaemon(true);
            connectThread.start();
        } else {
            connectThread=null;
            ok=false;
        }
        return ok;
    }

    public boolean connectTo(BluetoothDevice device, Handler handler, ReceiveFunction rf) {
        // Stored before connecting because manageConnectedSocket passes the current
        // receiveFunction to each new ConnectedThread.
        this.receiveFunction=rf;
        return connectTo(device, handler);
    }

    public void accept(Handler handler) {
        // A second call is ignored while acceptThread is set, so only one listener exists at a
        // time.
        if (acceptThread == null) {
            closed=false;
            this.eventHandler=handler;
            acceptThread = new AcceptThread(handler);
            acceptThread.setName("BTAcceptThread");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
    }

    public void accept(Handler handler, ReceiveFunction rf) {
        if (acceptThread == null) {
            // The receiver is stored only when a new listener will actually be started.
            this.receiveFunction=rf;
            accept(handler);
        }
    }

    /**
     * Writes to just the first connection the Hashtable iteration returns, which is not ordered by
     * connection time; the write result is discarded.
     */
    public void sendData(byte [] bytes, int from, int len) {
        if (connectedThreads.size() > 0) {
            for (ConnectedThread connectedThread : connectedThreads.values()) {
                connectedThread.write(bytes, from, len);
                break;
            }
        }
    }

    public void sendData(ConnectedThread cThread, byte [] bytes, int from, int len) {
        if (cThread != null) cThread.write(bytes, from, len);
    }

    public void sendAll(byte [] bytes, int from, int len) {
        // Holding synchObj keeps connections from being added or removed mid-loop; a failed write
        // returns false and does not stop the loop.
        synchronized (synchObj) {
            for (ConnectedThread connectedThread : connectedThreads.values())
                connectedThread.write(bytes, from, len);
        }
    }

    public void sendAllExcept(ConnectedThread except, byte [] bytes, int from, int len) {
        synchronized (synchObj) {
            for (ConnectedThread connectedThread : connectedThreads.values()) {
                // Identity comparison, so only that exact thread object is skipped.
                if (connectedThread != except) connectedThread.write(bytes, from, len);
            }
        }
    }

    /**
     * Removes the entry only if it still maps to this thread. Example: device "A" connects as id 1
     * and again as id 2; when thread 1's read then fails, the map holds thread 2, so it is left in
     * place.
     */
    public void removeThread(ConnectedThread except) {
        synchronized (synchObj) {
            if (connectedThreads.get(except.getDeviceName()) == except)
                connectedThreads.remove(except.getDeviceName());
        }
    }

    /**
     * Unlike close, this flushes and closes each connection's streams before its socket. Blocked
     * reads then fail, post BTM_MSG_ERROR and call removeThread, which finds the table already
     * empty.
     */
    public void done() {
        Log.d("BTM", "Done, closing all connections");
        closed = true;
        if (connectThread != null) connectThread.cancel();
        if (acceptThread != null) acceptThread.cancel();
        synchronized (synchObj) {
            for (ConnectedThread connectedThread : connectedThreads.values())
                connectedThread.close();
            connectedThreads.clear();
        }
    }

    /**
     * Closes only the sockets, without flushing, after stopping any pending connect and the
     * listener.
     */
    public void close() {
        closed = true;
        if (connectThread != null) connectThread.cancel();
        if (acceptThread != null) acceptThread.cancel();
        synchronized (synchObj) {
            for (ConnectedThread connectedThread : connectedThreads.values())
                connectedThread.cancel();
            connectedThreads.clear();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final Handler handler;

        /**
         * Creating the socket here lets connectTo test hasBluetoothSocket before starting the
         * thread; an IOException is logged and leaves mmSocket null.
         */
        public ConnectThread(BluetoothDevice device, Handler handler) {
            BluetoothSocket tmp = null;
            this.handler=handler;
            // Get a BluetoothSocket to connect with the given BluetoothDevice.
            try {
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(serviceUUID));
            } catch (IOException e) {
                Log.d("BTM", (e.getLocalizedMessage()!=null? e.getLocalizedMessage():e.toString()));
            }
            mmSocket = tmp;
        }

        public boolean hasBluetoothSocket() {
            return mmSocket!=null;
        }

        @SuppressLint("MissingPermission")
        public void run() {
            Log.d("BTM", "Connect thread started");
            // Cancel discovery because it otherwise slows down the connection.
            bluetoothAdapter.cancelDiscovery();
            if (mmSocket == null) return;
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mmSocket.connect();
            } catch (IOException connectException) {
                Log.d("BTM", String.format("Connect failed:%s",connectException));
                // Unable to connect; close the socket and return.
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    // Do nothing
                }
                // Posted after the socket is closed, carrying the exception's message as obj.
                handler.obtainMessage(BTM_MSG_ERROR, -1, -1, connectException.getLocalizedMessage()).sendToTarget();
                Log.d("BTM", "Connect thread exiting");
                return;
            }
            // The connection attempt succeeded. Perform work associated with
            // the connection in a separate thread.
            manageConnectedSocket(mmSocket);
            Log.d("BTM", "Connect thread exiting");
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                // Do nothing
            }
        }

        @SuppressLint("MissingPermission")
        private void manageConnectedSocket(BluetoothSocket mmSocket) {
            ConnectedThread connectedThread=new ConnectedThread(mmSocket, handler, receiveFunction);
            connectedThread.setName("BTConnectedThread");
            connectedThread.setDaemon(true);

            BluetoothDevice device = mmSocket.getRemoteDevice();
            String deviceName=null;
            if (device != null)
                deviceName=device.getName();
            synchronized (synchObj) {
                // Assigned under the lock so ids stay unique and increasing across both connect
                // paths.
                connectedThread.setThreadId(++threadId);
                // When the remote device gives no name, the numeric id becomes the map key. A
                // later connection reporting the same name replaces the earlier entry in the map,
                // and the earlier connection is closed.
                if (deviceName == null) deviceName = Integer.toString(connectedThread.getThreadId());
                connectedThread.setDeviceName(deviceName);
                ConnectedThread replaced = connectedThreads.put(deviceName, connectedThread);
                if (replaced != null) replaced.cancel();
            }
            handler.obtainMessage(BTM_MSG_CONNECTED, -1, -1, connectedThread).sendToTarget();
            connectedThread.start();
        }
    }

    /**
     * Listens for incoming RFCOMM clients, rebuilding its server socket after accept failures
     * until closed is set.
     */
    private class AcceptThread extends Thread {
        private final Handler handler;
        private BluetoothServerSocket mmServerSocket;

        public AcceptThread(Handler handler) {
            this.handler=handler;
            // Built at construction; if creation fails, run finds a null socket and exits at once.
            createServerSocket();
        }

        @SuppressLint("MissingPermission")
        private void createServerSocket() {
            BluetoothServerSocket tmp = null;
            try {
                UUID tmpUUID = UUID.fromString(serviceUUID);
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, tmpUUID);
            } catch (Exception e) {
                // Any exception, including an unparsable serviceUUID, leaves mmServerSocket null.
                Log.d("BTMCSS", (e.getLocalizedMessage()!=null? e.getLocalizedMessage():e.toString()));
            }
            mmServerSocket = tmp;
        }

        public void run() {
            Log.d("BTM", "Accept thread started");
            BluetoothSocket socket;
            // Keep listening until exception occurs or a socket is returned.
            while (true) {
                try {
                    // A null socket, set by cancel or a failed rebuild, ends the listener.
                    if (mmServerSocket == null) break;
                    socket = mmServerSocket.accept();
                    if (socket == null) continue;
                } catch (Exception e) {
                    Log.d("BTMAT", (e.getLocalizedMessage()!=null? e.getLocalizedMessage():e.toString()));
                    // When done or close caused the failure, closed is already set and the loop
                    // ends; otherwise retryAccept decides.
                    if (closed || !retryAccept()) break;
                    continue;
                }

                // A connection was accepted. Perform work associated with
                // the connection in a separate thread.
                Log.d("BTMAT", "New client connected");
                manageConnectedSocket(socket);
                // In multi-client mode the same server socket keeps accepting; otherwise it is
                // closed after the first client and the thread ends.
                if (isMultiClient())
                    continue;
                try {
                    mmServerSocket.close();
                } catch (IOException e) {
                    // Do nothing
                }
                break;
            }
            Log.d("BTMAT", "Accept thread exiting");
        }

        /**
         * Closes the failed socket, then every 2000 ms tries to recreate it: true on success,
         * false once closed is set or the sleep is interrupted. Example: two failed rebuilds then
         * success returns true after about 6 seconds.
         */
        private boolean retryAccept() {
            boolean ok=false;
            try {
                Log.d("BTMAT", "Accept failed, retry after 2s");
                cancel();
                while (true) {
                    Thread.sleep(2000);
                    if (closed) break;
                    createServerSocket();
                    if (mmServerSocket != null) {
                        ok=true;
                        break;
                    }
                }
            } catch (Exception ignore) {}
            return ok;
        }

        // Closes the connect socket and causes the thread to finish.
        public void cancel() {
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                    // Nulling the field makes run's check end the loop and makes a repeated cancel
                    // do nothing.
                    mmServerSocket =null;
                }
            } catch (IOException e) {
                // Do nothing
            }
        }

        @SuppressLint("MissingPermission")
        private void manageConnectedSocket(BluetoothSocket mmSocket) {
            ConnectedThread connectedThread=new ConnectedThread(mmSocket, handler, receiveFunction);
            connectedThread.setName("BTConnectedThread");
            connectedThread.setDaemon(true);

            BluetoothDevice device = mmSocket.getRemoteDevice();
            String deviceName=null;
            if (device != null)
                deviceName=device.getName();
            synchronized (synchObj) {
                connectedThread.setThreadId(++threadId);
                if (deviceName == null) deviceName = Integer.toString(connectedThread.getThreadId());
                connectedThread.setDeviceName(deviceName);
                ConnectedThread replaced = connectedThreads.put(deviceName, connectedThread);
                if (replaced != null) replaced.cancel();
            }
            handler.obtainMessage(BTM_MSG_CONNECTED, -1, -1, connectedThread).sendToTarget();
            connectedThread.start();
        }
    }

    /**
     * Public so ReceiveFunction implementations and Handler code can reply through
     * sendData(ConnectedThread, ...) or exclude it in sendAllExcept.
     */
    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final Handler handler;
        private final ReceiveFunction receiveFunction;

        private int threadId;
        private String deviceName;

        public ConnectedThread(BluetoothSocket socket, Handler handler, ReceiveFunction rf) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            this.handler = handler;
            this.receiveFunction = rf;

            // Get the input and output streams; using temp objects because
            // member streams are final.
            try {
                // If either stream cannot be obtained, the IOException is ignored and the stream
                // field stays null.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                // Do nothing
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public int getThreadId() { return threadId;  }

        public void setThreadId(int threadId) { this.threadId = threadId; }

        /**
         * Returns "" rather than null before setDeviceName is called.
         */
        public String getDeviceName() { return (deviceName != null? deviceName : ""); }

        public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

        public void run() {
            Log.d("BMCT", String.format("Connected thread %d started", threadId));
            int bytes = 0; // bytes returned from read()
            // Running total of bytes read before the current read, sent as arg2. Example: reads of
            // 10 then 4 bytes post arg1=10, arg2=0 and then arg1=4, arg2=10.
            int numBytes = 0;

            // Keep listening to the InputStream until an exception occurs.
            while (true) {
                try {
                    // A fresh buffer per read, since it is handed off to the receiver.
                    byte[] buffer = new byte[1024]; // buffer store for the stream
                    // Read from the InputStream.
                    bytes = mmInStream.read(buffer);
                    // Captured right after read() returns and passed only to the ReceiveFunction;
                    // Handler messages carry no timestamp.
                    long now=System.currentTimeMillis();
                    // Send the obtained bytes to the UI activity.
                    if (receiveFunction!=null) {
                        receiveFunction.receivedData(this, buffer, bytes, 0, now);
                    }else {
                        handler.obtainMessage(BTM_MSG_RECEIVED_DATA, bytes, numBytes, buffer).sendToTarget();
                    }
                    numBytes += bytes;
                } catch (IOException e) {
                    Log.d("BMCT", String.format("ERROR:%s", e));
                    handler.obtainMessage(BTM_MSG_ERROR, -2, -1, e.getLocalizedMessage()).sendToTarget();
                    // we lost the connection already
                    removeThread(this);
                    break;
                }
            }
            Log.d("BMCT", String.format("Connected thread %d exiting",threadId));
        }

        /**
         * Sends the data to the remote connected device.
         *
         * @param bytes The bytes to send.
         */
        public boolean write(byte[] bytes, int pos, int len) {
            // Returns false on an IOException; the send methods in this class ignore the result.
            boolean ok=true;
            try {
                mmOutStream.write(bytes, pos, len);
            } catch (IOException e) {
                ok=false;
            }
            return ok;
        }

        public void close() {
            Log.d("BCT", "Closing In/Out streams");
            try {
                mmOutStream.flush();
                mmOutStream.close();
                mmInStream.close();
                cancel();
            } catch (IOException e) {
                // Do nothing
            }
        }

        /**
         * Closing the socket makes the blocked read in run throw, which posts BTM_MSG_ERROR and
         * removes this thread.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Holds the Handler last passed to connectTo or accept; the worker threads keep the Handler
     * they were built with, so setEventHandler does not redirect them.
     */
    public Handler getEventHandler() { return eventHandler; }

    public void setEventHandler(Handler eventHandler) { this.eventHandler = eventHandler; }
}
