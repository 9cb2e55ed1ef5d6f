/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves here.
 * The GATT callback handed to BluetoothDevice.connectGatt; it passes connection state changes on
 * to its listener. A test or run hands it events through onConnectionStateChange.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * Other GATT events reach BluetoothGattCallback's empty defaults, unlike the SDK's callback, which
 * passes them to the reader.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {
    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    private OnConnectionStateChangeListener onConnectionStateChangeListener;

    public BluetoothReaderGattCallback() {
    }

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        onConnectionStateChangeListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (onConnectionStateChangeListener != null)
            onConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
    }
}
