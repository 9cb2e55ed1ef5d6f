/*
 * Finds, pairs and connects one Flic 2 button through Flic2Manager, then turns its presses into
 * race taps. startFlic2Scan chooses between reusing the first paired button, asking the user, or
 * running a fresh scan via scanAfterAlert and flic2Scan. Every path that obtains a button ends in
 * addButtonListener, which attaches the press handler. The flic2Button, flic2ButtonListener and
 * clearDialog fields are shared between the dialogs and the button callbacks, and a null
 * flic2Button means no button is held. stopFlic2Scan and removeButton detach the listener and
 * clear both references.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.flic2libandroid.Flic2ScanCallback;

import java.util.List;

public class Flic2Listener {
    private final FenraroApplication theApp;
    private final BaseActivity baseActivity;
    private final Race race;
    /**
     * The one button in use; the scan callbacks adopt a button only while this is null, so the
     * first one found wins.
     */
    private Flic2Button flic2Button;
    /**
     * Listener attached to flic2Button; it also carries the ignore-clicks flags that the
     * clear-button dialog and the press handler use to coordinate.
     */
    private WSFlic2ButtonListener flic2ButtonListener;
    /**
     * Non-null only while the clear-button dialog is showing, so that a press can close it.
     */
    private AlertDialog clearDialog;

    public Flic2Listener(BaseActivity activity, Race race) {
        theApp = FenraroApplication.getInstance();
        this.race = race;
        baseActivity = activity;
    }

    public boolean hasButton() {
        return flic2Button != null;
    }

    public void startFlic2Scan() {
        List<Flic2Button> buttons = Flic2Manager.getInstance().getButtons();
        // With no paired button at all, this falls through to scanAfterAlert.
        if (buttons.size() > 0) {
            // Once the race is running, the previous button is reconnected without any prompt so
            // that taps are not interrupted.
            if (race.isStarted()) {
                flic2Button = buttons.get(0);
                Log.d("FLIC2", String.format("Found paired button %s", flic2Button.getName()));
                addButtonListener(flic2Button);
                flic2Button.connect();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                builder.setMessage(R.string.flic_use_previous);
                builder.setPositiveButton(R.string.use_previous, (dialog, id) -> {
                    dialog.dismiss();
                    flic2Button = buttons.get(0);
                    Log.d("FLIC2", String.format("Use paired button %s", flic2Button.getName()));
                    addButtonListener(flic2Button);
                    flic2Button.connect();
                    // After reconnecting, the clear-button dialog is shown while presses are
                    // ignored; a press or Cancel closes it.
                    clearButton();
                });
                builder.setNegativeButton(R.string.pair_new, (dialog, id) -> {
                    dialog.dismiss();
                    Log.d("FLIC2", String.format("Forget button %s", buttons.get(0).getName()));
                    // The button must be forgotten before scanning, or the scan would rediscover
                    // it as already paired.
                    Flic2Manager.getInstance().forgetButton(buttons.get(0));
                    scanAfterAlert();
                });
                AlertDialog alert = builder.create();
                // Prevents an outside touch from dismissing the choice, which would leave the user
                // with neither a button nor a scan.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        } else {
            scanAfterAlert();
        }
    }

    private void clearButton() {
        // Clicks are suppressed while the dialog is up, and the dismissed flag is reset so the
        // next press can close it.
        if (flic2ButtonListener != null) {
            flic2ButtonListener.setIgnoreClicks(true);
            flic2ButtonListener.setIgnoreDlgDismissed(false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setMessage(R.string.clear_flic_button);
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            Log.d("FLIC2", "'Clear button' dialog canceled");
            if (flic2ButtonListener != null) {
                flic2ButtonListener.setIgnoreClicks(false);
                // If a press has already scheduled the delayed dismissal, that path closes the
                // dialog and nulls clearDialog instead.
                if (!flic2ButtonListener.isIgnoreDlgDismissed()) {
                    dialog.dismiss();
                    clearDialog = null;
                }
            }
        });
        clearDialog = builder.create();
        clearDialog.setCanceledOnTouchOutside(false);
        clearDialog.show();
    }

    /**
     * Makes the user confirm with OK before flic2Scan starts.
     */
    private void scanAfterAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setMessage(R.string.flic_tap_ok);
        builder.setPositiveButton(R.string.OK, (dialog, id) -> {
            dialog.dismiss();
            flic2Scan();
        });
        builder.create().show();
    }


    private void flic2Scan() {
        Log.d("FLIC2", "Start flic2 button scan");
        Flic2Manager.getInstance().startScan(new Flic2ScanCallback() {

            @Override
            public void onDiscoveredAlreadyPairedButton(Flic2Button flic2Button) {
                //we should be the only one with a button, but you never know. Use the first button found
                if (Flic2Listener.this.flic2Button == null) {
                    Log.d("FLIC2", String.format("Found paired flic2 button %s", flic2Button.getName()));
                    Flic2Listener.this.flic2Button = flic2Button;
                    addButtonListener(flic2Button);
                    flic2Button.connect();
                }
            }

            @Override
            public void onDiscovered(String s) {
                Log.d("FLIC2", String.format("Discovered button, address %s", s));
            }

            @Override
            public void onConnected() {
                Log.d("FLIC2", "onConnected called");
            }

            @Override
            public void onComplete(int errorCode, int subCode, Flic2Button flic2Button) {
                // On success the button is adopted here without calling connect().
                if (errorCode == 0) {
                    if (Flic2Listener.this.flic2Button == null) {
                        Flic2Listener.this.flic2Button = flic2Button;
                        Log.d("FLIC2", String.format("Connected to flic2 button %s", flic2Button.getName()));
                        addButtonListener(flic2Button);
                    }
                } else {
                    // No dialog can be shown on an activity that is going away, so the failure is
                    // dropped.
                    if (baseActivity.isFinishing() || baseActivity.isDestroyed()) {
                        return;
                    }
                    Log.d("FLIC2", String.format("Connection failed %d,%d", errorCode, subCode));
                    if (errorCode == 4 && Flic2Listener.this.flic2Button == null) { //we didn't find a button but we've said we want one
                        //suggest scanning again
                        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                        builder.setMessage(R.string.no_flic);

                        builder.setPositiveButton(R.string.scan_again, (dialog, id) -> {
                            dialog.dismiss();
                            flic2Scan();
                        });
                        builder.setNegativeButton(R.string.Cancel, (dialog, id) -> dialog.dismiss());
                        builder.create().show();

                    } else {
                        Resources res = baseActivity.getResources();
                        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                        if (errorCode == 5) {//button has another connection
                            builder.setMessage(R.string.error_other_connection);
                        } else if (errorCode == 6) {//Timeout Error
                            builder.setMessage(R.string.error_connection_timeout);
                        } else if (errorCode == 2) {//Bluetooth is disabled
                            builder.setMessage(R.string.error_bluetooth_off);
                        } else {
                            // Any other error code is inserted into the formatted message, so the
                            // user still sees the number.
                            builder.setMessage(String.format(res.getString(R.string.error_scan_failed), errorCode));
                        }
                        builder.setPositiveButton(R.string.OK, (dialog, id) -> dialog.dismiss());
                        builder.create().show();

                    }
                }
            }
        });
    }

    public void stopFlic2Scan() {
        Log.d("FLIC2", "Stop flic2 button scan");
        // Removing the listener clears flic2Button as well, so a later scan can adopt a new
        // button.
        Flic2Manager.getInstance().stopScan();

        //currently we only allow one button connection. When scanning stops, remove the current button's listener (if any)
        removeButtonListener();
    }

    public void removeButton() {
        if (flic2Button != null) {
            // Drops the link or any pending connection before stopFlic2Scan releases the
            // references.
            flic2Button.disconnectOrAbortPendingConnection();
        }
        stopFlic2Scan();
    }


    private void addButtonListener(final Flic2Button button) {
        if (button == null) return;
        String buttonName = button.getName();
        if (TextUtils.isEmpty(buttonName)) {
            // Falls back to the Bluetooth address when the button has no name, so the toast always
            // identifies it.
            buttonName = button.getBdAddr();
        }
        if (!baseActivity.isFinishing() && !baseActivity.isDestroyed()) {
            Toast.makeText(baseActivity, String.format(baseActivity.getString(R.string.connected_to_button), buttonName), Toast.LENGTH_SHORT).show();
        }
        // The new listener replaces the field's reference, and clearButton and
        // removeButtonListener act on this one.
        flic2ButtonListener = new WSFlic2ButtonListener() {
            @Override
            public void onDisconnect(Flic2Button flic2Button) {
                Log.d("FLIC2B", String.format("Button %s disconnected", flic2Button.getName()));
            }

            @Override
            public void onUnpaired(Flic2Button flic2Button) {
                Log.d("FLIC2B", String.format("Button %s unpaired, restart scan", flic2Button.getName()));
                // After unpairing, the button reference is cleared and startFlic2Scan runs again,
                // which prompts for pairing or scanning anew.
                flic2Button.removeListener(this);
                Flic2Listener.this.flic2Button = null;
                if (!baseActivity.isFinishing() && !baseActivity.isDestroyed()) {
                    startFlic2Scan();
                }
            }

            @Override
            public void onConnect(Flic2Button flic2Button) {
                Log.d("FLIC2B", String.format("Button %s connected", flic2Button.getName()));
            }

            @Override
            public void onReady(Flic2Button flic2Button, long l) {
                Log.d("FLIC2B", String.format("Button %s ready", flic2Button.getName()));
            }

            @Override
            public void onButtonUpOrDown(Flic2Button flic2Button, boolean wasQueued, boolean timeDiffValid, long timeDiff, boolean isUp, boolean isDown) {
                // The time is read before any other work, so the tap reflects when the event
                // arrived.
                long eventTime = System.currentTimeMillis();
                if (!isDown) return;
                // The result is never positive: for example, timeDiff 500 and ready timestamp 300
                // give min(200, 0) = 0, while 100 and 300 give -200.
                timeDiff = Math.min(timeDiff - flic2Button.getReadyTimestamp(), 0);
                Log.d("FLIC2B", String.format("Button %s pressed, wasQueued %b, timeDiff %d", flic2Button.getName(), wasQueued, timeDiff));
                if (isIgnoreClicks()) {
                    theApp.getSpp().beep();
                    Log.d("FLIC2B", "Click ignored");
                    // The first ignored press while the clear dialog is up sets the flag, so only
                    // one delayed close is scheduled. One second later, clicks are accepted again
                    // and the dialog closes.
                    if (clearDialog != null && !this.isIgnoreDlgDismissed()) {
                        setIgnoreDlgDismissed(true);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            this.setIgnoreClicks(false);
                            if (clearDialog != null) {
                                clearDialog.dismiss();
                                clearDialog = null;
                            }
                        }, 1000);
                    }
                    return;
                }
                // Because timeDiff is at most zero, this drops only queued presses whose adjusted
                // difference is exactly zero.
                if ((wasQueued && timeDiff >= 0)) return;

                if (race == null) return;

                //handle when button clicked while StartRace active
                if (theApp.getCurrentActivity() instanceof StartRace) {
                    Log.d("FLIC2B", "Button clicked while StartRace active");
                    //timeDiff is never positive here; flag queued clicks older than 3 seconds
                    boolean isStart = (wasQueued && timeDiff < -3000);
                    // StartRace gets the first chance at the press; a true return means it
                    // consumed the press.
                    if (((StartRace) theApp.getCurrentActivity()).onFlicButtonClicked(eventTime, isStart)) {
                        return; //StartRace accepted the button click so we don't use it
                    }
                }
                if (!race.isStarted() || theApp.getRaceTimer() == null) {
                    return;
                }

                theApp.getSpp().beep();
                // The tap time is an offset from the race start, corrected by timeDiff. For
                // example, eventTime 10000, timeDiff -200 and start 4000 give 5800.
                Tap tap = race.createNonPersistedTap(eventTime + timeDiff - race.getLocalStartTime());
                RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                raceEvent.setTap(tap);
                // Without a start list or bibs, each tap gets a newly created unnamed racer before
                // it is saved.
                if (race.useStartList() || race.useBibs()) {
                    tap.save();
                } else {
                    tap.setRacer(theApp.getRaceTimer().synchCreateRacer("", null, null, false));
                    tap.save();
                }
                // The saved tap reaches the race timer only through this event.
                theApp.getRaceTimer().addEvent(raceEvent);
            }
        };
        button.addListener(flic2ButtonListener);
    }

    private void removeButtonListener() {
        // Both references are cleared together, and only when a listener exists.
        if (hasButton() && flic2ButtonListener != null) {
            flic2Button.removeListener(flic2ButtonListener);
            flic2ButtonListener = null;
            flic2Button = null;
        }
    }

}
