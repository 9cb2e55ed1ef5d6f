/*
 * Status dialog for the race's photocell timer, built on DeviceStatus. Creating the dialog
 * registers a receiver for broadcasts whose action is the PhotoCellTimer class name and puts the
 * timer into debug mode. Dismissing through onDismissClicked unregisters the receiver and turns
 * debug off, so the two calls pair up. Broadcasts that carry a status extra refresh the status
 * text, and all others are passed to addTrace.
 */
package com.fenraro.webscorerforandroid;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class PhotoCellStatus extends DeviceStatus {

    static PhotoCellStatus newInstance(String title) {
        PhotoCellStatus f = new PhotoCellStatus();

        Bundle args = new Bundle();
        args.putString("Title", title);
        f.setArguments(args);

        return f;
    }

    private PCBroadcastReceiver broadcastReceiver;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        hideShortestLap(true);
        hideSuspendButton(true);

        broadcastReceiver = new PCBroadcastReceiver();
        IntentFilter pcFilter = new IntentFilter(PhotoCellTimer.class.getName());
        // From API 33 on, a receiver registered at runtime must declare whether it is exported,
        // and this one is registered as exported.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, pcFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, pcFilter);
        }

        PhotoCellTimer timer = race.getPcTimer();
        if (timer != null) {
            timer.setDebug(true);
        }

        return dialog;
    }

    @Override protected void onDismissClicked(DialogInterface dialog) {
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        PhotoCellTimer timer = race.getPcTimer();
        if (timer != null) {
            timer.setDebug(false);
        }
        super.onDismissClicked(dialog);
    }

    /**
     * Checks suspended first, then connected or disconnected while the timer is started, and
     * reports stopped otherwise. On connection type 1, a disconnect also shows a hint to check the
     * finish photocell or the start gate, depending on which this timer is. It requires
     * race.getPcTimer() to be non-null.
     */
    @Override protected void updateStatus() {
        PhotoCellTimer timer = race.getPcTimer();
        name.setText(timer.getName());

        help.setVisibility(View.GONE);

        // The button text is reset to "suspend" on every call and changed to "resume" only when
        // the timer is suspended.
        suspendButton.setText(getResources().getString(R.string.suspend));
        if (timer.isSuspended()) {
            suspendButton.setText(getResources().getString(R.string.resume));
            status.setText(R.string.suspended);
        } else if (timer.isStarted(true)) {
            boolean connected = timer.isConnected(true);
            if (connected) {
                status.setText(R.string.connected);
            } else {
                status.setText(R.string.disconnected);
                if (race.getPcConnectionType() == 1) {

                    String helpStr = timer.isFinishPhotoCell() ?
                            getString(R.string.check_photocell_connection) :
                            getString(R.string.check_startgate_connection);
                    help.setText(helpStr);
                    help.setVisibility(View.VISIBLE);
                }
            }
        } else {
            status.setText(R.string.stopped);
        }
        super.updateStatus();
    }

    class PCBroadcastReceiver extends BroadcastReceiver {

        /**
         * A status extra marks a state change, which redraws the status. Any other message is
         * treated as trace output for the debug log.
         */
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("status") != null) {
                // status change message
                updateStatus();

            } else {
                addTrace(intent);
            }
        }
    }

}
