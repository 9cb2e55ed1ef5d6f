/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves here.
 * There is no reader at the other end: commands are accepted (true) while the reader's GATT is
 * open, and answers, card states and cards come only when a test or run hands them in through
 * the public methods below the setters (cardStatusChanged, responseApduAvailable, ...), each of
 * which calls the matching listener. Card states: 1 absent, 2 present, 3 powered,
 * 255 power saving.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class BluetoothReader {
    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int cardStatus);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader reader, int cardStatus, int errorCode);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] apdu, int errorCode);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader reader, byte[] response, int errorCode);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    private final BluetoothGatt gatt;
    private OnCardStatusChangeListener onCardStatusChangeListener;
    private OnCardStatusAvailableListener onCardStatusAvailableListener;
    private OnAuthenticationCompleteListener onAuthenticationCompleteListener;
    private OnAtrAvailableListener onAtrAvailableListener;
    private OnResponseApduAvailableListener onResponseApduAvailableListener;
    private OnEscapeResponseAvailableListener onEscapeResponseAvailableListener;
    private OnEnableNotificationCompleteListener onEnableNotificationCompleteListener;

    BluetoothReader(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    boolean isOpen() {
        return gatt != null;
    }

    /**
     * Writes nothing to the reader, so no notification is turned on and the completion listener
     * runs only when enableNotificationComplete is called; the SDK does the write and reports its
     * result.
     */
    public boolean enableNotification(boolean enable) {
        return isOpen();
    }

    /**
     * Checks only that a key is given, of any length; nothing is sent to the reader, unlike the
     * SDK, whose result reaches the authentication listener.
     */
    public boolean authenticate(byte[] masterKey) {
        return isOpen() && masterKey != null;
    }

    public boolean powerOnCard() {
        return isOpen();
    }

    public boolean getCardStatus() {
        return isOpen();
    }

    /**
     * Sends nothing to the reader, so a response reaches the listener only through
     * responseApduAvailable.
     */
    public boolean transmitApdu(byte[] apdu) {
        return isOpen() && apdu != null && apdu.length > 0;
    }

    public boolean transmitEscapeCommand(byte[] command) {
        return isOpen() && command != null && command.length > 0;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        onCardStatusChangeListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        onCardStatusAvailableListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        onAuthenticationCompleteListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        onAtrAvailableListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        onResponseApduAvailableListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        onEscapeResponseAvailableListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        onEnableNotificationCompleteListener = listener;
    }

    public void cardStatusChanged(int cardStatus) {
        if (onCardStatusChangeListener != null)
            onCardStatusChangeListener.onCardStatusChange(this, cardStatus);
    }

    public void cardStatusAvailable(int cardStatus, int errorCode) {
        if (onCardStatusAvailableListener != null)
            onCardStatusAvailableListener.onCardStatusAvailable(this, cardStatus, errorCode);
    }

    public void authenticationComplete(int errorCode) {
        if (onAuthenticationCompleteListener != null)
            onAuthenticationCompleteListener.onAuthenticationComplete(this, errorCode);
    }

    public void atrAvailable(byte[] atr, int errorCode) {
        if (onAtrAvailableListener != null)
            onAtrAvailableListener.onAtrAvailable(this, atr, errorCode);
    }

    public void responseApduAvailable(byte[] apdu, int errorCode) {
        if (onResponseApduAvailableListener != null)
            onResponseApduAvailableListener.onResponseApduAvailable(this, apdu, errorCode);
    }

    public void escapeResponseAvailable(byte[] response, int errorCode) {
        if (onEscapeResponseAvailableListener != null)
            onEscapeResponseAvailableListener.onEscapeResponseAvailable(this, response, errorCode);
    }

    public void enableNotificationComplete(int result) {
        if (onEnableNotificationCompleteListener != null)
            onEnableNotificationCompleteListener.onEnableNotificationComplete(this, result);
    }
}
