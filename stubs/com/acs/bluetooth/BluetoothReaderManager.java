/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves here.
 * It reads no GATT services: a connected GATT is taken to be an ACR1255U-J1 reader, reported at
 * once to the detection listener. getReader(gatt) lets a test or run find the reader made for a
 * GATT, to hand it events.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.Map;
import java.util.WeakHashMap;

public class BluetoothReaderManager {
    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private static final Map<BluetoothGatt, BluetoothReader> readers = new WeakHashMap<>();

    private OnReaderDetectionListener onReaderDetectionListener;

    public BluetoothReaderManager() {
    }

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        onReaderDetectionListener = listener;
    }

    /** Returns false, detecting nothing, without a GATT or callback. */
    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        if (gatt == null || callback == null)
            return false;
        BluetoothReader reader = new Acr1255uj1Reader(gatt);
        synchronized (readers) {
            readers.put(gatt, reader);
        }
        if (onReaderDetectionListener != null)
            onReaderDetectionListener.onReaderDetection(reader);
        return true;
    }

    /** The reader last detected on this GATT, or null. */
    public static BluetoothReader getReader(BluetoothGatt gatt) {
        synchronized (readers) {
            return readers.get(gatt);
        }
    }
}
