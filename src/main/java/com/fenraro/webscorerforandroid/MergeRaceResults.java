/*
 * Drives the exchange of race results between two devices over Bluetooth. Merge shows a chooser
 * dialog. The receive path asks for discoverability and the send path asks to enable the adapter,
 * with permission requests first on Android 12 and later. Both paths resume through
 * onActivityResult or onRequestPermissionsResult, which the host activity has to forward, before
 * p2pExchange opens a sender or receiver dialog. When a race arrives, the listener may veto it;
 * otherwise mergeResultsWith matches racers and replays missing starts, laps and statuses as
 * events on the shared RaceTimer rather than editing the local race directly.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MergeRaceResults implements BluetoothSender.BluetoothSenderListener , BluetoothReceiver.BluetoothReceiverListener {
    /**
     * Callbacks to the owner. onClosed fires after a transfer completes or is cancelled and when
     * the chooser's third option is picked, and the boolean from onReceiveCompleted decides
     * whether the merge runs.
     */
    public interface MergeResultsListener {
        // event sent when results were received
        // return "true" to merge the received results
        boolean onReceiveCompleted(MergeRaceResults sender, Race mergedRace);
        // event sent when we are done with sending
        void onSendCompleted(MergeRaceResults sender);
        // event sent when we are closing this dialog
        void onClosed(MergeRaceResults sender);
    }

    private AlertDialog dlg;
    private MergeResultsListener listener;
    /**
     * Activity request codes for the discoverable and enable-Bluetooth intents. onActivityResult
     * recognises its own results by these values, and p2pExchange uses them to choose between
     * sending and receiving.
     */
    private final int MERGE_RECEIVE = 177;
    private final int MERGE_SEND = 178;

    /**
     * Permission request codes that onRequestPermissionsResult maps back to the intent it has to
     * launch once access is granted.
     */
    private static final int REQUEST_MERGE_RECEIVE_PERMISSIONS = 701;
    private static final int REQUEST_MERGE_SEND_PERMISSIONS = 702;
    private Activity activity;
    /**
     * Local race; together with raceTimer it must be set before a receive completes, otherwise the
     * listener is not consulted and mergeResultsWith does nothing.
     */
    private Race race;
    private RaceTimer raceTimer;
    private FenraroApplication theApp;

    public MergeResultsListener getListener() {
        return listener;
    }

    public void setListener(MergeResultsListener listener) {
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Race getRace() {
        return race;
    }

    public void setRace(Race race) {
        this.race = race;
    }

    public RaceTimer getRaceTimer() {
        return raceTimer;
    }

    public void setRaceTimer(RaceTimer raceTimer) {
        this.raceTimer = raceTimer;
    }

    /**
     * Builds an empty, hidden subtitle placed under the chooser title; margins and padding are raw
     * pixels and the text size comes from a dimension resource in pixels.
     */
    private TextView createSubTitle() {
        TextView tv = new TextView(activity);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 5, 10, 5);
        tv.setLayoutParams(lp);
        tv.setPadding(10, 5, 5, 5);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.alert_small_text_size));
        tv.setText("");
        tv.setVisibility(View.GONE);
        return (tv);
    }

    public MergeRaceResults(Activity activity) {
        super();
        this.activity = activity;
        theApp = FenraroApplication.getInstance();
    }

    /**
     * Shows the chooser: item 0 receives results, item 1 sends them, and any other item only
     * notifies onClosed. The dialog reference is kept in dlg so close() can dismiss it from
     * outside.
     */
    public void Merge() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        TextView tv = new TextView(activity);
        tv.setPadding(10, 10, 5, 10);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.alert_text_size));
        tv.setText(activity.getString(R.string.merge_results_bt));

        TextView tsv = createSubTitle();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tv);
        layout.addView(tsv);

        builder.setCustomTitle(layout);
        builder.setItems(R.array.merge_startlist_option_bt, (DialogInterface dialog, int which) -> {
            if (which == 0)
                // merge results from peer
                receiveResultsFromPeer();
            else if(which == 1)
                sendResultsToPeer();
            else if (listener != null)
                listener.onClosed(MergeRaceResults.this);
            // Clearing dlg after dismissing makes a later close() return false, telling the caller
            // that no chooser was open.
            dialog.dismiss();
            dlg = null;
        });

        dlg = builder.create();
        // A stray tap outside the dialog cannot dismiss it without any listener callback.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Returns true only when a chooser was showing and has now been dismissed.
     */
    public boolean close() {
        boolean ret = (dlg != null);

        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
        return ret;
    }

    private void receiveResultsFromPeer() {
        // On Android 12 and later, advertise and connect permissions are needed first; when the
        // request returns false the flow stops here and resumes in onRequestPermissionsResult
        // under REQUEST_MERGE_RECEIVE_PERMISSIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // request bluetooth permission
            if (!((BaseActivity) activity).requestBluetoothPermissions(REQUEST_MERGE_RECEIVE_PERMISSIONS, new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}))
                return;
        }

        // Discoverability lets the sending device find this one; the reply comes back through
        // onActivityResult as MERGE_RECEIVE.
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        activity.startActivityForResult(discoverableIntent, MERGE_RECEIVE);
    }

    private void sendResultsToPeer() {
        BluetoothManager bluetoothManager = new BluetoothManager();

        // Only a disabled adapter goes through the permission check and the enable intent, whose
        // reply arrives as MERGE_SEND.
        if (!bluetoothManager.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // request bluetooth permission
                if (!((BaseActivity) activity).requestBluetoothPermissions(REQUEST_MERGE_SEND_PERMISSIONS, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}))
                    return;
            }

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, MERGE_SEND);
        } else {
            // The adapter is already on, so the sender opens immediately without an intent round
            // trip.
            p2pExchange(MERGE_SEND);
        }
    }


    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true when the request code belongs to this class so the caller can stop
        // dispatching. A result code of 0 (RESULT_CANCELED) means the user declined, and then
        // nothing opens.
        if (requestCode == MERGE_RECEIVE || requestCode == MERGE_SEND) {
            // if user has not declined to enable bluetooth
            if (resultCode != 0)
                p2pExchange(requestCode);
            return (true);
        }

        return (false);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activity == null)
            return;

        // If request is cancelled, the result arrays are empty.
        boolean granted = false;

        // Every entry has to be granted. For example, [GRANTED, DENIED] leaves granted false and
        // breaks at the second entry; an empty array from a cancelled request also leaves it
        // false.
        for (int i: grantResults) {
            granted = (i == PackageManager.PERMISSION_GRANTED);
            if (!granted)
                break;
        }

        if (requestCode == REQUEST_MERGE_RECEIVE_PERMISSIONS || requestCode == REQUEST_MERGE_SEND_PERMISSIONS) {
            if (granted) {
                if (requestCode == REQUEST_MERGE_RECEIVE_PERMISSIONS)  {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    activity.startActivityForResult(discoverableIntent, MERGE_RECEIVE);
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent, MERGE_SEND);
                }
            } else
                Toast.makeText(activity, activity.getText(R.string.bluetooth_permission_denied),Toast.LENGTH_LONG).show();
        } else if (requestCode == 1001) {
            // Code 1001 goes to the sender that p2pExchange retained under this key; it continues
            // discovery on grant or is closed on denial, and nothing happens when no sender was
            // retained.
            BluetoothSender bs = (BluetoothSender)theApp.findObject("BluetoothSender_BluetoothSender");

            if (bs != null) {
                if (granted)
                    bs.continueDiscovery();
                else {
                    Toast.makeText(activity, activity.getString(R.string.bluetooth_permission_denied),Toast.LENGTH_LONG).show();
                    bs.close(true);
                }
            }
        }
    }

    private void p2pExchange(int r) {
        Log.d("P2P", String.format("request code %d", r));
        BluetoothReceiver bt;
        BluetoothSender bs;

        if (r == MERGE_SEND) {
            // send the results
            bs = BluetoothSender.newInstance(activity.getString(R.string.merge_results_via_bt), 3, Race.UseAs.MergeResults);
            bs.setListener(this);
            // Kept in the application so onRequestPermissionsResult can later reach the live
            // sender under the same key.
            theApp.retainObject("BluetoothSender_BluetoothSender", bs);
            ((BaseActivity)this.activity).showDialog(bs, "Bluetoothsender", false);
        } else {
            // get the results
            bt = BluetoothReceiver.newInstance(activity.getString(R.string.merge_results_via_bt), 3, Race.UseAs.MergeResults);
            bt.setListener(this);
            ((BaseActivity)this.activity).showDialog(bt, "Bluetoothreceiver", false);
        }
    }

    @Override
    public void onReceiveCompleted(BluetoothReceiver sender, Object result) {
        // Without a listener the received race is neither merged nor deleted. The result is cast
        // straight to Race, so the receiver must deliver one.
        if (listener != null) {
            Race mergedRace = null;
            boolean gotResponse;

            Log.d("merge", "Got merge response");
            mergedRace = (Race) result;

            gotResponse = true;

            // let the listener decide whether to merge
            if (gotResponse) {
                // The listener can veto the merge only when the local race and timer are set;
                // without them gotResponse stays true but mergeResultsWith returns without
                // changes.
                if (race != null && raceTimer != null)
                    gotResponse = listener.onReceiveCompleted(this, mergedRace);
                if (gotResponse)
                    mergeResultsWith(mergedRace);
            }

            // delete the merged race
            Race.deleteRace(mergedRace);

            // Fired after the received race has been deleted, whether or not it was merged.
            listener.onClosed(this);
        }
    }

    @Override
    public void onDialogNegativeClick(BluetoothReceiver sender) {
        if (listener != null)
            listener.onClosed(this);

    }

    @Override
    public Activity getActivity(BluetoothReceiver sender) {
        return activity;
    }

    @Override
    public void onSendCompleted(BluetoothSender sender) {
        if (listener != null) {
            listener.onSendCompleted(this);
            listener.onClosed(this);
        }
    }

    @Override
    public void onDialogNegativeClick(BluetoothSender sender) {
        if (listener != null)
            listener.onClosed(this);
    }

    @Override
    public Activity getActivity(BluetoothSender sender) {
        return activity;
    }

    @Override
    public void onDeviceSelected(BluetoothSender sender, BluetoothDevice device) {

    }

    /**
     * Returns null when the received race can be merged, else the message for the first mismatch,
     * checked in order: start type, relay flag, distance count and names, category count and
     * names. Example: local distances 5K and 10K against received 5K and Half pass the count check
     * but fail on Half with error_distance_mismatch.
     */
    public String validateMerge(Race raceToMerge) {
        // to merge results all distance names must match

        // make sure both are of same start type
        if (raceToMerge.getStartType() != race.getStartType())
            return(activity.getString(R.string.error_start_type));

        // both must be same type (ie relay or not)
        if (raceToMerge.relayRace() != race.relayRace())
            return(activity.getString(R.string.error_relay_merge));

        // make sure all distances are the same
        ArrayList<Distance> distances = raceToMerge.raceDistances();

        if (distances.size() != race.raceDistances().size())
            return(activity.getString(R.string.error_distance_count));
        else {
            for (Distance d: distances) {
                String name = d.getName();

                if (race.findDistance(name) == null)
                    return(activity.getString(R.string.error_distance_mismatch));
            }
        }

        ArrayList<Category> categories = raceToMerge.getCategories();

        // same for categories
        if (categories.size() != race.getCategories().size())
            return(activity.getString(R.string.error_category_count));
        else
            for (Category c: categories)
                if (race.findCategory(c.getName()) == null)
                    return(activity.getString(R.string.error_category_mismatch));

        return(null);
    }

    // merge results from a race into another
    // racers are matched by bib when possible, otherwise by name
    private void mergeResultsWith(Race from) {
        // Each change is queued as a RaceEvent on raceTimer rather than written to the race, so
        // merged data goes through the same path as live taps.
        if (race != null && from != null && raceTimer != null) {
            boolean individualStart = (race.getStartType() == Race.StartType.Individual);
            boolean canUseStartTimeForWave = race.isManualWaveStart();
            ArrayList<Wave> wavesUpdated = new ArrayList<>();

            // loop on the racers from the from race, find the equivalent in local and merge results
            for (Racer racer: from.getRacers()) {
                Racer target;

                // Bibs identify racers only when the local race uses bibs, is not a relay and the
                // source racer has one; otherwise the name is used, and an unmatched source racer
                // is skipped.
                if (race.useBibs() && !race.relayRace() && racer.hasBib())
                    target = race.findRacerByBib(racer.getBib());
                else
                    target = race.findRacerByName(racer.getName());

                if (target != null) {
                    // racer was found - we can merge results from here
                    if (racer.getCurrentLap() > target.getCurrentLap()) {
                        // The source is further along than the target, so its missing start, laps
                        // and status are copied; a target at the same or a later lap only gets a
                        // status update further down.
                        Log.d("merge", String.format("Updating racer %s laps/start time", target.getDisplayName()));
                        // if it is an individual start and we did not register the start tap or if we allow to manually start waves
                        if ((individualStart || canUseStartTimeForWave) && !target.started()) {
                            if (individualStart) {
                                // use source start time to init target start time
                                RaceEvent re = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                                // Individual start: the source racer's start time is replayed as a
                                // tap on the target.
                                re.setTap(race.createTap(racer.getStartTime(), target));
                                raceTimer.addEvent(re);
                            } else {
                                // initialize the waves
                                Wave wave = target.getWave();

                                // only if not yet started
                                if (wave != null && !wave.started()) {
                                    // send an event saying that the wave has started, once per wave
                                    if (findInArray(wave, wavesUpdated) == null) {
                                        // wavesUpdated limits this to one START_WAVE event per
                                        // wave even when several racers of that wave are merged;
                                        // the timestamp adds the racer's start time to the race
                                        // start.
                                        Log.d("merge", String.format("Start wave %s", wave.getName()));
                                        RaceEvent re = new RaceEvent(RaceEvent.EVENT_TYPE_START_WAVE);
                                        // time of start is based on date + time of start
                                        re.setTimeStamp(race.getStartTime() + racer.getStartTime());
                                        re.setTime(0);
                                        re.setWave(wave);
                                        wavesUpdated.add(wave);
                                        raceTimer.addEvent(re);
                                    }
                                }
                            }
                        }
                        // loop through laps from target to apply results of source
                        for (int nLap = target.getCurrentLap(); nLap < racer.getCurrentLap(); nLap++) {
                            // Example: target at lap 1 and source at lap 3, so laps 1 and 2 of the
                            // source are replayed as taps on the target; a null lap is skipped.
                            Lap lap = racer.getLap(nLap);

                            if (lap != null)
                            // use the target racer not the source one
                            // so create a tap and add it as an event
                            {
                                RaceEvent re = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                                re.setTap(race.createTap(lap.getTapTime(), target));
                                raceTimer.addEvent(re);
                            }
                        }
                        // if DNF/DNS status differs, update the target status
                        if (target.failed() != racer.failed()) {
                            // A DNF/DNS difference is applied after the laps so the status follows
                            // the replayed taps.
                            RaceEvent re = initTargetStatusEvent(racer, target);

                            raceTimer.addEvent(re);
                        }
                    } else if ((racer.done() && !target.done()) || target.failed() && racer.finished()) {
                        // status differs - update the target status
                            RaceEvent re = initTargetStatusEvent(racer, target);

                        raceTimer.addEvent(re);
                    }
                }
                // else the racer is not in the local race and is ignored
            }
            // send event - we are done with merging
            RaceEvent re = new RaceEvent(RaceEvent.EVENT_TYPE_PING);
            // A final ping with the broadcast option is queued once, after all merge events.
            re.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
            raceTimer.addEvent(re);
        }
    }

    /**
     * Matches by wave id rather than by reference; returns null when the wave is not in the list.
     */
    private Wave findInArray(Wave w, ArrayList<Wave> waves) {
        for (Wave wave: waves) {
            if (wave.getId() == w.getId())
                return(wave);
        }

        return null;
    }

    /**
     * Builds a status event for the target from the source's flags: 0 when the source has none, 4
     * for DNS, 16 for DNF and 8 for any other flagged state, with DNS checked first.
     */
    private RaceEvent initTargetStatusEvent(Racer source, Racer target) {
        RaceEvent re = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);

        re.setRacer(target);
        // if source has a status - it takes precedence
        if (!source.isDnfDnsDsq())
            re.setRacerStatus(0);
        else {
            if (source.DNS())
                re.setRacerStatus(4);
            else if (source.DNF())
                re.setRacerStatus(16);
            else
                re.setRacerStatus(8);
        }

        return re;
    }
}
