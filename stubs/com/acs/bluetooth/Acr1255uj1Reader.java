/*
 * Stand-in for the ACS Bluetooth reader SDK's ACR1255U-J1 reader (com.acs.bluetooth), which no
 * registry serves here. Battery levels (percent) come only when a test or run hands them in
 * through batteryLevelChanged or batteryLevelAvailable.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class Acr1255uj1Reader extends BluetoothReader {
    public interface OnBatteryLevelChangeListener {
        void onBatteryLevelChange(BluetoothReader reader, int batteryLevel);
    }

    public interface OnBatteryLevelAvailableListener {
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int status);
    }

    private OnBatteryLevelChangeListener onBatteryLevelChangeListener;
    private OnBatteryLevelAvailableListener onBatteryLevelAvailableListener;

    Acr1255uj1Reader(BluetoothGatt gatt) {
        super(gatt);
    }

    /**
     * Returns true for any non-null GATT but asks the reader for nothing, so no battery level
     * arrives unless batteryLevelAvailable is called; the SDK queries the reader itself.
     */
    public boolean getBatteryLevel() {
        return isOpen();
    }

    public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
        onBatteryLevelChangeListener = listener;
    }

    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        onBatteryLevelAvailableListener = listener;
    }

    public void batteryLevelChanged(int batteryLevel) {
        if (onBatteryLevelChangeListener != null)
            onBatteryLevelChangeListener.onBatteryLevelChange(this, batteryLevel);
    }

    public void batteryLevelAvailable(int batteryLevel, int status) {
        if (onBatteryLevelAvailableListener != null)
            onBatteryLevelAvailableListener.onBatteryLevelAvailable(this, batteryLevel, status);
    }
}
