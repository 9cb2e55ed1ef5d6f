/*
 * Stand-in for the Flic 2 SDK's manager (io.flic.flic2libandroid), which no registry serves here.
 * It scans no radio: a scan ends only when a test or run calls completeScan, which on success
 * pairs the given button. Callbacks run on the handler given to initAndGetInstance (at once when
 * already on its thread).
 */
package io.flic.flic2libandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Flic2Manager {
    private static Flic2Manager instance;

    private final Handler handler;
    /**
     * Pairings last only while the process runs, unlike the library, which stores them and
     * restores them at initAndGetInstance.
     */
    private final List<Flic2Button> buttons = new ArrayList<>();
    private Flic2ScanCallback scanCallback;

    private Flic2Manager(Handler handler) {
        this.handler = handler;
    }

    public static synchronized Flic2Manager initAndGetInstance(Context context, Handler handler) {
        if (instance == null)
            instance = new Flic2Manager(handler);
        return instance;
    }

    public static synchronized Flic2Manager getInstance() {
        if (instance == null)
            throw new IllegalStateException("Flic2Manager.initAndGetInstance was not called");
        return instance;
    }

    static synchronized Flic2Manager current() {
        return instance;
    }

    static void deliver(Runnable callback) {
        Flic2Manager manager = current();
        if (manager == null || manager.handler == null || manager.handler.getLooper() == Looper.myLooper())
            callback.run();
        else
            manager.handler.post(callback);
    }

    /** The paired buttons, oldest first. */
    public synchronized List<Flic2Button> getButtons() {
        return new ArrayList<>(buttons);
    }

    public synchronized void forgetButton(Flic2Button button) {
        buttons.remove(button);
        button.setConnected(false);
    }

    public synchronized void startScan(Flic2ScanCallback callback) {
        scanCallback = callback;
    }

    public synchronized void stopScan() {
        scanCallback = null;
    }

    /**
     * Ends the running scan with this result (0 success, else an error code, see
     * Flic2ScanCallback). On success the button is paired and connected. Does nothing when no
     * scan is running.
     */
    public void completeScan(int result, int subCode, Flic2Button button) {
        Flic2ScanCallback callback;
        synchronized (this) {
            callback = scanCallback;
            scanCallback = null;
            if (callback == null)
                return;
            if (result == 0) {
                if (!buttons.contains(button))
                    buttons.add(button);
                button.setConnected(true);
            }
        }
        // Only onComplete is called; the library also reports scan progress through onDiscovered,
        // onConnected and onDiscoveredAlreadyPairedButton.
        deliver(() -> callback.onComplete(result, subCode, result == 0 ? button : null));
    }
}
