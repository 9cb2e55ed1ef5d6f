/*
 * Stand-in for the Flic 2 SDK (io.flic.flic2libandroid), which no registry serves here. Reports on
 * a scan for a new button. onComplete's result is 0 on success, else an error such as 2 (Bluetooth
 * off), 4 (no new button found), 5 (button connected to another device) or 6 (connect timed out).
 */
package io.flic.flic2libandroid;

public interface Flic2ScanCallback {
    void onDiscoveredAlreadyPairedButton(Flic2Button button);

    void onDiscovered(String bdAddr);

    void onConnected();

    void onComplete(int result, int subCode, Flic2Button button);
}
