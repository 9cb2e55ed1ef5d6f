/*
 * Stand-in for the Flic 2 SDK (io.flic.flic2libandroid), which no registry serves here. The
 * listener a button calls; every method does nothing unless overridden.
 */
package io.flic.flic2libandroid;

/**
 * No click or hold callbacks, unlike the library's listener.
 */
public abstract class Flic2ButtonListener {
    public void onConnect(Flic2Button button) {
    }

    public void onReady(Flic2Button button, long timestamp) {
    }

    public void onDisconnect(Flic2Button button) {
    }

    public void onUnpaired(Flic2Button button) {
    }

    public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) {
    }
}
