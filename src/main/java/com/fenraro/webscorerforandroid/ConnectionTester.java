/*
 * Shows a modal dialog while a RaceTimer's external device connects, then polls the timer twice a
 * second and rewrites the dialog text with either success plus the device clock or, after about 20
 * seconds, a timeout listing unconnected devices. Closing the dialog stops the poll, may stop the
 * external device, notifies the delegate and drops the RaceTimer reference, which the poll also
 * checks on every tick.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionTester {
    private final Activity hostActivity;
    private RaceTimer raceTimer;
    private final Race race;
    private Timer connectionTimer;
    private AlertDialog connectionDialog;
    /**
     * Remaining poll ticks before giving up; changed only on the UI thread.
     */
    private int connectionTimeout;
    /**
     * When set, closing the dialog stops the external device even for a race that uses a start
     * gate.
     */
    private boolean stopExternalTimer;
    private ConnectionTesterDelegate delegate;

    public interface ConnectionTesterDelegate {
        void onDismissed(ConnectionTester tester); }

    public ConnectionTesterDelegate getDelegate() {
        return delegate; }

    public void setDelegate(ConnectionTesterDelegate value) {
        delegate = value; }

    public boolean isStopExternalTimer() {
        return stopExternalTimer; }

    public void setStopExternalTimer(boolean value) {
        stopExternalTimer = value; }

    /**
     * Back and outside touches are disabled, so the dialog closes only through its Close button.
     */
    public AlertDialog showAlert(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(hostActivity);
        dlg.setMessage(message);
        dlg.setPositiveButton(hostActivity.getString(R.string.close), listener);
        AlertDialog result = dlg.create();
        result.setCanceledOnTouchOutside(false);
        result.setCancelable(false);
        result.show();
        return result; }

    /**
     * Later calls do nothing once the timer has been cancelled and cleared.
     */
    private void stopConnectionTimer() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null; } }

    public ConnectionTester(Activity activity, RaceTimer raceTimer) {
        hostActivity = activity;
        this.raceTimer = raceTimer;
        race = raceTimer.getRace(); }

    public void testConnection() {
        connectionDialog = showAlert(hostActivity.getString(R.string.connecting), (dlg, which) -> {
            // A start-gate race leaves the device running on close unless stopExternalTimer is
            // set.
            if (!race.useStartGate() || stopExternalTimer)
                raceTimer.stopExternalDevice();
            stopConnectionTimer();
            dlg.dismiss();
            if (delegate != null)
                delegate.onDismissed(ConnectionTester.this);
            // Clearing raceTimer makes a poll tick already queued before the dismissal cancel the
            // timer instead of touching the device.
            raceTimer = null; });
        // 40 ticks at the 500 ms period below, starting after 100 ms, gives a timeout of roughly
        // 20 seconds.
        connectionTimeout = 40;
        connectionTimer = new Timer();
        connectionTimer.scheduleAtFixedRate(new TimerTask () {
            public void run() {
                // Timer runs on its own thread, so the check and the dialog update are posted to
                // the UI thread.
                hostActivity.runOnUiThread(() -> {
                    if (raceTimer == null)
                        stopConnectionTimer();
                    else if (raceTimer.isExternalDeviceConnected()) {
                        String message = hostActivity.getString(R.string.connecting_connected);
                        long time = raceTimer.getExternalTime();
                        // A time of zero or less means no device clock is shown, only the
                        // connected message.
                        if (time > 0) {
                            DateFormat fmt = DateFormat.getDateTimeInstance();
                            message += "\n\n" + String.format(hostActivity.getString(R.string.device_time), fmt.format(new Date(time)));
                        }
                        connectionDialog.setMessage(message);
                        stopConnectionTimer();
                    } else {
                        connectionTimeout--;
                        if (connectionTimeout == 0) {
                            StringBuilder message = new StringBuilder(hostActivity.getString(R.string.connecting_timeout));
                            stopConnectionTimer();
                            // failed_to_connect is followed by one device name per line.
                            ArrayList<String> unconnected = raceTimer.unconnectedDeviceList();
                            if (unconnected.size() > 0) {
                                message.append(hostActivity.getString(R.string.failed_to_connect));
                                for (String s : unconnected) {
                                    message.append(s);
                                    message.append("\n"); }
                            }
                            connectionDialog.setMessage(message.toString());
                        } } }); }
        }, 100, 500);

        // The device is started here only when the race has no start gate or no PC timer;
        // otherwise this method starts nothing and the poll only watches
        // isExternalDeviceConnected.
        if (!race.useStartGate() || race.getPcTimer() == null) {
            if (raceTimer != null)
                raceTimer.startExternalDevice(null);
        }
    }
}
