/*
 * A Robolectric shadow of BluetoothAdapter that keeps the app's most recent RFCOMM listening
 * socket. It does this so that a test can connect a simulated peer device to that socket.
 */
package com.fenraro.webscorerforandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.UUID;

/**
 * Robolectric's Bluetooth adapter shadow that also keeps the last RFCOMM server socket the app
 * listens on, so a test can connect the other device to it (ShadowBluetoothServerSocket).
 */
@Implements(BluetoothAdapter.class)
public class RecordingBluetoothAdapter extends ShadowBluetoothAdapter {
    /**
     * This is static, so a test can read it without holding the shadow. It is volatile because the
     * app may listen from a background thread while the test reads it from another thread. It is
     * overwritten on each listen call and never cleared.
     */
    static volatile BluetoothServerSocket lastServerSocket;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        // The real listening socket still comes from Robolectric's shadow. This override only
        // records the result before returning it.
        BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        lastServerSocket = socket;
        return socket;
    }
}
