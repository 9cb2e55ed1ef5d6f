/*
 * A scan dialog for timing readers. It switches the base scan into reader mode and can set the
 * scan port before the dialog is built. On OK it replaces the current race's stored reader
 * addresses with the ones found.
 */
package com.fenraro.webscorerforandroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ReaderScanFragment extends ScanFragment {
    private int readerPort;
    private int antennaPower;

    public int getReaderPort() {
        return readerPort;
    }

    public void setReaderPort(int readerPort) {
        this.readerPort = readerPort;
    }

    public int getAntennaPower() {
        return antennaPower;
    }

    public void setAntennaPower(int antennaPower) {
        this.antennaPower = antennaPower;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        scanReader = true;
        // A readerPort of 0 keeps the port the base class already has; it must be set before super
        // builds the dialog.
        if(readerPort != 0) {
            port = readerPort;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onOkClicked(DialogInterface dialogInterface) {
        // With no scanned addresses the stored list is left unchanged. Otherwise each found
        // address is saved with port 0 and this fragment's antenna power.
        if(readerAddress != null && !readerAddress.isEmpty()) {
            // store the scanned reader addresses in the race settings
            FenraroApplication theApp = FenraroApplication.getInstance();
            Race r = theApp.getCurrentRace();
            r.deleteAllAddresses();
            Race.IpAddress[] addresses = new Race.IpAddress[readerAddress.size()];
            for (int i = 0; i < readerAddress.size(); i++) {
                Race.IpAddress addr_port = new Race.IpAddress();
                addr_port.address = readerAddress.get(i);
                addr_port.port = 0;
                addr_port.antennaPower = antennaPower;
                addresses[i] = addr_port;
            }
            r.setReaderAddresses(addresses);
            r.saveAddresses();
        }
        super.onOkClicked(dialogInterface);
    }
}
