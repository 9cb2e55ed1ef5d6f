/*
 * Scan dialog for finding a photocell on the network. It sets up the shared ScanFragment for a
 * single, non-reader scan on the race's photocell port, and on OK stores the first address found
 * as the current race's photocell address.
 */
package com.fenraro.webscorerforandroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class PhotoCellScanFragment extends ScanFragment {
    private int photoCellPort;

    public int getPhotoCellPort() {
        return photoCellPort;
    }

    public void setPhotoCellPort(int photoCellPort) {
        this.photoCellPort = photoCellPort;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        scanReader = false;
        multiScan = false;
        // A port of 0 leaves the port the base fragment already holds.
        if(photoCellPort != 0) {
            port = photoCellPort;
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onOkClicked(DialogInterface dialog) {
        if(readerAddress != null && !readerAddress.isEmpty()) {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setPcIpAddress(readerAddress.get(0));
            race.save(false);
        }
        super.onOkClicked(dialog);
    }
}
