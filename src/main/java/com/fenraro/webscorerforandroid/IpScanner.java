/*
 * A retained fragment that scans hosts 1 to 254 under a network prefix on a background thread and
 * reports progress to a ScannerDelegate. For each address it first tests reachability with a 500
 * ms timeout, then tries a TCP connection to the given port with a 1 s timeout. The delegate can
 * end the scan early by returning true from onHostFound or onActiveHostFound. stop only sets a
 * flag that the loop checks between addresses and after each reachability test. When the loop
 * ends, endAddress holds the host where it stopped, and onScanCompleted reports whether the scan
 * was canceled.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class IpScanner extends Fragment {

    private Activity owner;
    private String networkAddress;
    private int port;
    private int startAddress;
    private int endAddress;
    private boolean cancel;
    private ScannerThread scanner;
    private ScannerDelegate delegate;

    //region Getters+Setters
    public ScannerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ScannerDelegate delegate) {
        this.delegate = delegate;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }

    public int getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(int endAddress) {
        this.endAddress = endAddress;
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment, and with it the running scan and its
        // delegate, across activity recreation; owner is replaced through onAttach and onDetach.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        owner = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        owner = null;
    }

    public void start(String ipAddress, int port) {
        // Without a start address, scanning begins at host 1.
        start(ipAddress, port, 0x01);
    }

    public void start(String ipAddress, int port, int startAddress) {
        this.networkAddress = ipAddress;
        this.port = port;
        this.startAddress = startAddress;
        // Each call starts a new thread, and started returns true until that thread clears scanner
        // at the end of its run.
        scanner = new ScannerThread();
        scanner.start();
    }

    public void stop() {
        cancel = true;
    }

    public boolean started() {
        return scanner != null;
    }

    interface ScannerDelegate {
        boolean onHostFound(IpScanner scanner, String host);

        boolean onActiveHostFound(IpScanner scanner, String host);

        void onScanAddress(IpScanner scanner, String host);

        void onScanCompleted(IpScanner scanner, boolean canceled);
    }

    private class ScannerThread extends Thread {
        public void run() {
            // Zero or a value above 254 falls back to host 1.
            if (startAddress == 0 || startAddress > 254) {
                startAddress = 0x01;
            }
            int host = startAddress;
            for (; !cancel && host < 0xff; host++) {
                String addr = String.format("%s.%d", networkAddress, host);
                // Called before each address is probed, on this background thread, so the delegate
                // has to move any UI work to the main thread itself.
                delegate.onScanAddress(IpScanner.this, addr);
                try {
                    InetAddress inetAddr = InetAddress.getByName(addr);
                    if (inetAddr.isReachable(500)) {
                        // The reachability test can take up to 500 ms, so cancellation is checked
                        // again before the host is reported.
                        if (cancel) {
                            break;
                        }
                        if (delegate.onHostFound(IpScanner.this, addr)) {
                            break;
                        }
                        Socket socket = null;
                        try {
                            socket = new Socket();
                            final int timeout = 1000;
                            SocketAddress socketAddress = new InetSocketAddress(addr, port);
                            // A connect that succeeds within 1000 ms marks the host as active, and
                            // the socket is closed right away because only the successful
                            // connection matters.
                            socket.connect(socketAddress, timeout);
                            socket.close();
                            if (delegate.onActiveHostFound(IpScanner.this, addr)) {
                                break;
                            }
                        } catch (IOException e) {
                            socket.close();
                        }
                    }
                } catch (Exception e) {
                    // A failure on one address is logged, and the scan moves on to the next host.
                    Log.d("IPSCAN", e.toString());
                }
            }
            // After a break this is the host that stopped the scan; when the loop condition ends
            // it, it is the next unscanned host, which is 255 after a full pass.
            endAddress = host;
            if (delegate != null) {
                delegate.onScanCompleted(IpScanner.this, cancel);
            }
            // Clearing the reference makes started return false once completion has been reported.
            scanner = null;
        }
    }
}
