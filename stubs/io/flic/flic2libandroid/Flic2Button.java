/*
 * Stand-in for the Flic 2 SDK's button (io.flic.flic2libandroid), which no registry serves here.
 * There is no Bluetooth link: a test or run makes a button with the public constructor, pairs it
 * through Flic2Manager.completeScan, and hands it events: ready(timestamp) connects it, then
 * upOrDown(...) reports presses to its listeners while it is connected, and unpair() removes it.
 * Listeners are called on the manager's handler thread.
 */
package io.flic.flic2libandroid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Flic2Button {
    private final String bdAddr;
    private final String name;
    private final List<Flic2ButtonListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile long readyTimestamp;

    public Flic2Button(String bdAddr, String name) {
        this.bdAddr = bdAddr;
        this.name = name;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getName() {
        return name;
    }

    public long getReadyTimestamp() {
        return readyTimestamp;
    }

    public void addListener(Flic2ButtonListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Flic2ButtonListener listener) {
        listeners.remove(listener);
    }

    /** Asks for a connection; it is made when a test or run calls ready. */
    public void connect() {
    }

    public void disconnectOrAbortPendingConnection() {
        if (connected) {
            connected = false;
            Flic2Manager.deliver(() -> {
                for (Flic2ButtonListener listener : listeners)
                    listener.onDisconnect(this);
            });
        }
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** The button has connected and is ready from this timestamp on. */
    public void ready(long timestamp) {
        connected = true;
        readyTimestamp = timestamp;
        Flic2Manager.deliver(() -> {
            for (Flic2ButtonListener listener : listeners)
                listener.onConnect(this);
            for (Flic2ButtonListener listener : listeners)
                listener.onReady(this, timestamp);
        });
    }

    /** A press or release; ignored while the button is not connected. */
    public void upOrDown(boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) {
        // Presses while disconnected are dropped here; the library's button queues them and
        // delivers them on reconnection with wasQueued set.
        if (!connected)
            return;
        Flic2Manager.deliver(() -> {
            for (Flic2ButtonListener listener : listeners)
                listener.onButtonUpOrDown(this, wasQueued, lastQueued, timestamp, isUp, isDown);
        });
    }

    /** The pairing was removed on the button's side. */
    public void unpair() {
        Flic2Manager manager = Flic2Manager.current();
        if (manager != null)
            manager.forgetButton(this);
        connected = false;
        Flic2Manager.deliver(() -> {
            for (Flic2ButtonListener listener : listeners)
                listener.onUnpaired(this);
        });
    }
}
