/*
 * Binds the photocell and start-gate settings screen to the current race. Each switch, text field
 * or picker writes its value straight into the Race object, saves it with save(false), and then
 * refreshes the labels and rows that depend on it. onCreateView finds the views and attaches the
 * listeners. onStart re-reads the race and fills every control. updateControls,
 * showHideOptionalSettings and updatePcAddress rebuild titles, visible rows and the address/port
 * text from the race's current state. Address and dead-time choices go through a ListPicker
 * activity and return in onActivityResult, keyed by the id of the view that opened the picker.
 * Scanning opens a PhotoCellScanFragment that gets this fragment as its listener, and onDismiss
 * re-reads the address.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class PhotoCellOptionsFragment extends Fragment implements InputView.InputViewListener, SelectionView.SelectionViewListener,
        NamePicker.NamePickerListener, DialogInterface.OnDismissListener {

    private WsSwitch photoCell;
    private TextView fdsHelp;
    private WsSwitch startGate;
    private WsSwitch blockSignals;
    private SelectionView timerSystem;
    private TextView channelNote;
    private InputView ipAddress;
    private BinarySwitch connectionType;
    private Button startScan;
    private SelectionView deadTime;
    private InputView portNumber;
    private WsSwitch raceClockSwitch;
    /**
     * The race being edited, re-read in onCreateView and onStart. Most switch lambdas fetch the
     * current race themselves, while the connection-type, scan, input and picker handlers use this
     * field.
     */
    private Race race;
    private WsSwitch synchSwitch;
    private TextView synchNote;
    private TextView raceClockHelp;
    private TextView algeHelp;
    private TextView portHelp;
    /**
     * When true, the timer system shows its configured type even before the photocell is
     * initialized, and the time-synch switch stays hidden. It has to be set before onStart and
     * showHideOptionalSettings run to take effect.
     */
    private boolean raceControl;

    public boolean isRaceControl() {
        return raceControl;
    }

    public void setRaceControl(boolean raceControl) {
        this.raceControl = raceControl;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        race = FenraroApplication.getInstance().getCurrentRace();

        View v = inflater.inflate(R.layout.photocell_options, container, false);

        this.raceClockSwitch = (WsSwitch)v.findViewById(R.id.raceclock_switch);
        this.raceClockHelp = (TextView)v.findViewById(R.id.raceclock_help);
        this.photoCell = (WsSwitch)v.findViewById(R.id.photo_switch);
        this.startGate = (WsSwitch)v.findViewById(R.id.startgate_switch);

        this.raceClockSwitch.set(this.race.isSynchRaceClocks());
        this.photoCell.set(this.race.useFinishPhotoCell());
        this.startGate.set(this.race.useStartGate());

        this.channelNote = (TextView)v.findViewById(R.id.channel_note);
        this.blockSignals = (WsSwitch)v.findViewById(R.id.block_switch);
        this.timerSystem = (SelectionView)v.findViewById(R.id.photo_system);
        this.timerSystem.setEnable(false);
        this.timerSystem.setListener(this);
        this.ipAddress = (InputView)v.findViewById(R.id.ipaddress);
        this.ipAddress.setListener(this);
        this.ipAddress.getSelectionView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.portNumber = (InputView)v.findViewById(R.id.port);
        this.portNumber.setListener(this);
        // Port entry uses the plain number class, so only digits can be typed. onInputViewDone
        // still parses the text and falls back on failure.
        this.portNumber.getSelectionView().setInputType(InputType.TYPE_CLASS_NUMBER);
        this.startScan = (Button) v.findViewById(R.id.startscan);
        this.connectionType = (BinarySwitch) v.findViewById(R.id.connection_type);
        this.deadTime = (SelectionView) v.findViewById(R.id.dead_time);
        this.deadTime.setListener(this);
        this.synchSwitch = (WsSwitch) v.findViewById(R.id.synch_switch);
        this.synchNote = (TextView) v.findViewById(R.id.synch_note);
        this.algeHelp = (TextView) v.findViewById(R.id.alge_help);
        this.portHelp = (TextView) v.findViewById(R.id.port_help);
        this.fdsHelp = (TextView)v.findViewById(R.id.fds_help);

        // Synchronizing race clocks needs the start gate, so turning synch on also turns the gate
        // on. The start-gate listener below enforces the reverse: turning the gate off turns synch
        // off.
        this.raceClockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setSynchRaceClocks(isChecked);
            if(isChecked) {
                race.setUseStartGate(true);
                startGate.set(true);
            }
            updateControls();
            race.save(false);
        });

        // The finish photocell and the start gate can never both be off. Clearing the photocell
        // while the gate is already off switches the gate back on, in both the race and the
        // switch.
        this.photoCell.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setUseFinishPhotoCell(isChecked);
            if(!race.useFinishPhotoCell() && !race.useStartGate()) {
                // at least one needs to be selected
                race.setUseStartGate(true);
                startGate.set(true);
            }

            // Accuracy follows whether an external timer is still in use: 100 with one, 10
            // without. When none is needed the timer object is dropped, so nothing keeps talking
            // to hardware the race no longer uses.
            race.setAccuracy(race.useExternalTimer() ? 100 : 10);
            if(!race.useExternalTimer()) {
                race.setPcTimer(null);
            }
            race.save(false);
        });

        this.startGate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setUseStartGate(isChecked);
            if(!race.useFinishPhotoCell() && !race.useStartGate()) {
                // at least one needs to be selected
                race.setUseFinishPhotoCell(true);
                photoCell.set(true);
            }
            // The channel hint applies only to a start gate on a system other than Cronopic.
            // onStart applies the same rule when the screen opens.
            channelNote.setVisibility(race.useStartGate() &&
                    race.getPcType() != PhotoCellTimer.PhotoCellType.Cronopic ? View.VISIBLE : View.GONE);
            race.setAccuracy(race.useExternalTimer() ? 100 : 10);
            if(!race.useExternalTimer()) {
                race.setPcTimer(null);
            }

            // Keeps the rule set by the race-clock switch: clock synch cannot stay on without a
            // start gate, so both the flag and its switch are cleared.
            if(!isChecked && race.isSynchRaceClocks()) {
                race.setSynchRaceClocks(false);
                raceClockSwitch.set(false);
            }
            updateControls();
            race.save(false);
        });

        this.blockSignals.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setTimerBlocked(isChecked);
            race.save(false);
        });

        this.connectionType.setOnClickListener(view -> {
            // Clicks from both radio buttons arrive here, and only a checked button that belongs
            // to this switch counts. The "on" button stores connection type 2 and the other stores
            // type 1. showHideOptionalSettings then uses that value to choose the visible rows.
            if(((RadioButton)view).isChecked() && connectionType.isMyButton(view)) {
                race.setPcConnectionType((view.getId() == R.id.onoff_on) ? 2 : 1);
                race.save(false);
                showHideOptionalSettings();
            }
        });

        this.startScan.setOnClickListener(view -> {
            // A port is required before scanning. The only exception is an initialized TagHeuer
            // system. For example, with port 0 and an initialized TagHeuer system, the port
            // becomes Race.TAG_HEUER_PORT and the fields are refreshed. With port 0 on any other
            // system, an alert is shown and no scan starts.
            if (race.getPcPort() <= 0) {
                if(!race.isPhotoCellInitialized() || race.getPcType() != PhotoCellTimer.PhotoCellType.TagHeuer) {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).showAlert(getString(R.string.error_no_photocell_port), true);
                    }
                    return;
                }
                // TagHeuer falls back to Race.TAG_HEUER_PORT
                race.setPcPort(Race.TAG_HEUER_PORT);
                updatePcAddress();
            }

            // Any earlier scan dialog under the same tag is removed in the same transaction that
            // shows the new one, so two scan dialogs never stack.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Remove any previous dialogs.
            Fragment prev = getFragmentManager().findFragmentByTag("scandialog");
            if (prev != null) {
                ft.remove(prev);
            }

            // Create and show the dialog.
            PhotoCellScanFragment dialog = new PhotoCellScanFragment();
            // The dialog starts from the race's port. This fragment is passed as the listener so
            // that onDismiss can show any address the scan stored in the race.
            dialog.setPhotoCellPort(race.getPcPort());
            dialog.setListener(this);
            dialog.show(ft, "scandialog");
        });

        this.synchSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setSynchTimes(isChecked);
            synchNote.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            race.save(false);
        });

        return v;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so the controls reflect the application's current race. With no
        // current race, the controls are left as they are.
        race = FenraroApplication.getInstance().getCurrentRace();
        if(race == null) {
            return;
        }

        // Until the photocell is initialized the system row reads "choose one", except in
        // race-control mode, which always shows the stored type.
        if (!race.isPhotoCellInitialized() && !raceControl) {
            timerSystem.setSelection(getResources().getString(R.string.choose_one));
        } else {
            timerSystem.setSelection(ExternalTimerSetup.photocellTypeToString(race));
        }

        this.connectionType.set(race.getPcConnectionType() == 2);
        // The connection-type switch is shown only for FDS systems; for every other type, the
        // stored connection type still drives the rows below.
        this.connectionType.setVisibility(race.getPcType() == PhotoCellTimer.PhotoCellType.FDS ?
                View.VISIBLE : View.GONE);

        this.channelNote.setVisibility(this.race.useStartGate() &&
                this.race.getPcType() != PhotoCellTimer.PhotoCellType.Cronopic ? View.VISIBLE : View.GONE);

        this.portHelp.setVisibility(this.race.getPcConnectionType() != 1 ? View.GONE : View.VISIBLE);

        updateControls();
        this.deadTime.setSelection(ExternalTimerSetup.deadTimeToString(getActivity(), this.race.getPcDeadTime()));
        this.synchSwitch.set(this.race.isSynchTimes());
        this.blockSignals.set(this.race.isTimerBlocked());
        updatePcAddress();
        showHideOptionalSettings();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        updatePcAddress();
    }

    /**
     * Rebuilds the start-gate title, the channel note text and the race-clock help from the race's
     * start format, timer type and synch flag. Individual and interval/pursuit starts get
     * start-gate wording. Mass and interval-wave starts get start-the-race wording. Any other
     * format gets wave-start wording. It reads the race field, so that field must already be set.
     */
    private void updateControls() {
        if(race.isIndividualStart() || race.isIntervalOrPursuit()) {
            startGate.setTitle(getString(R.string.startgate));
        } else if(race.isMassStart() || race.intervalWave()) {
            startGate.setTitle(getString(R.string.start_race_from_timer));
        } else {
            startGate.setTitle(getString(R.string.start_waves_from_timer));
        }

        // Uses the same split as the title: start-gate channel text for individual and
        // interval/pursuit starts, start-signal channel text otherwise. The channel number in both
        // comes from PhotoCellTimer.startChannel for the current type.
        if(race.isIndividualStart() || race.isIntervalOrPursuit()) {
            channelNote.setText(String.format(getString(R.string.start_gate_channel),
                    PhotoCellTimer.startChannel(race.getPcType())));

        } else {
            channelNote.setText(String.format(getString(R.string.start_signal_channel),
                    PhotoCellTimer.startChannel(race.getPcType())));
        }

        if(this.race.isSynchRaceClocks()) {
            this.raceClockHelp.setText(R.string.sync_on_help);
        } else {
            this.raceClockHelp.setText(R.string.sync_off_help);
        }
    }

    /**
     * Connection type 1 shows the address, port, scan button and port help, and hides dead time.
     * Any other type hides those four rows and shows dead time only for Cronopic. For example,
     * Cronopic on type 2 shows only the dead-time row, while AlgeTiming on type 1 shows address,
     * port, scan and the Alge help.
     */
    private void showHideOptionalSettings() {
        if (race.getPcConnectionType() != 1) {
            ipAddress.setVisibility(View.GONE);
            portNumber.setVisibility(View.GONE);
            startScan.setVisibility(View.GONE);

            deadTime.setVisibility(race.getPcType() == PhotoCellTimer.PhotoCellType.Cronopic ?
                    View.VISIBLE : View.GONE);
            portHelp.setVisibility(View.GONE);

        } else {
            ipAddress.setVisibility(View.VISIBLE);
            portNumber.setVisibility(View.VISIBLE);
            startScan.setVisibility(View.VISIBLE);
            deadTime.setVisibility(View.GONE);
            portHelp.setVisibility(View.VISIBLE);
        }

        // Time synch is offered only outside race-control mode, for systems other than Cronopic,
        // on races with intervals or individual starts. Its note appears only while the switch is
        // visible and synch is on.
        synchSwitch.setVisibility(!raceControl && race.getPcType() != PhotoCellTimer.PhotoCellType.Cronopic &&
        (race.hasIntervals() || race.isIndividualStart()) ? View.VISIBLE : View.GONE);
        synchNote.setVisibility(synchSwitch.getVisibility() == View.VISIBLE && race.isSynchTimes() ? View.VISIBLE : View.GONE);


        algeHelp.setVisibility(race.getPcType() != PhotoCellTimer.PhotoCellType.AlgeTiming ? View.GONE : View.VISIBLE);
        // The FDS help shows only for an FDS system on connection type 2.
        this.fdsHelp.setVisibility(race.getPcType() != PhotoCellTimer.PhotoCellType.FDS ||
                race.getPcConnectionType() != 2 ? View.GONE : View.VISIBLE);

    }

    /**
     * Plain OK-only dialog, used here for a rejected IP address. The button just dismisses it.
     */
    private void showAlert(String text) {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(text);
        DialogInterface.OnClickListener ok =
                (dlg, i) -> dlg.dismiss();
        builder.setPositiveButton(res.getString(R.string.OK), ok);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies the stored address and port into the input views. An empty address, or a port of zero
     * or less, shows the "specify" placeholder instead. For example, port 0 shows the placeholder
     * and port 5000 shows "5000". onInputViewFocusChanged clears that placeholder when a field
     * gains focus.
     */
    private void updatePcAddress() {
        if(TextUtils.isEmpty(race.getPcIpAddress())) {
            ipAddress.setSelection(getString(R.string.specify));
        } else {
            ipAddress.setSelection(race.getPcIpAddress());
        }

        if(race.getPcPort() <= 0) {
            portNumber.setSelection(getString(R.string.specify));
        } else {
            portNumber.setSelection(String.format("%d", race.getPcPort()));
        }
    }

    /**
     * Opens a single-choice ListPicker listing the stored addresses, with the given address
     * pre-checked if it matches one. The picker result comes back to onActivityResult under the
     * ipaddress view id.
     */
    private void showAddressPicker(String currentAddress) {
        Intent intent = new Intent(getActivity(), ListPicker.class);
        HashMap<String,Object> params = new HashMap<>();
        Resources res = getResources();
        params.put("Title", res.getString(R.string.select_address));
        params.put("Help", res.getString(R.string.select_address_from_list));
        params.put("MultiSelect", false);
        params.put("Unselect", false);
        params.put("First", 1);
        params.put("Last", 0);
        // 18 is the name type for stored IP addresses
        ArrayList<NameObject> names = FenraroApplication.getInstance().getDatabase().getNames(18);
        int i = 0;
        String[] nameList = new String[names.size()];
        String currentSelection = null;
        for(NameObject no : names) {
            nameList[i++] = no.getName();
            // Uses an exact, case-sensitive match, so an empty or differently written current
            // address leaves nothing checked.
            if(!TextUtils.isEmpty(currentAddress) && currentAddress.compareTo(no.getName()) == 0) {
                currentSelection = no.getName();
            }
        }
        params.put("Extras", new ArrayList<String>(Arrays.asList(nameList)));
        ArrayList<String> selection = new ArrayList<>();
        if(currentSelection != null) selection.add(currentSelection);
        params.put("Checked", selection);

        BaseActivity.addExtrasFromHash(intent, params);
        intent.putExtra("RequestCode", R.id.ipaddress);
        startActivityForResult(intent, R.id.ipaddress);
    }

    /**
     * Routes picker results by request code, which is the id of the view that opened the picker.
     * Only the first entry is used because both pickers are single-choice, and a cancelled or
     * empty result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PCOPTIONS", String.format("Request code:%d", requestCode));
        if(requestCode == R.id.ipaddress) {
            if(resultCode == Activity.RESULT_OK) {
                String selected[] = data.getStringArrayExtra("Selected");
                if (selected != null && selected.length > 0) {
                    race.setPcIpAddress(selected[0]);
                    race.save(false);

                    updatePcAddress();
                }
            }
        } else if(requestCode == R.id.dead_time) {
            if(resultCode == Activity.RESULT_OK) {
                int[] selections = data.getIntArrayExtra("Indexes");
                if (selections != null && selections.length > 0) {
                    // Dead time is looked up by index in ExternalTimerSetup.deadTimes, so the
                    // R.array.deadtimes list offered by the picker must be in the same order as
                    // that array. The label shown is the picker's own selected string.
                    race.setPcDeadTime(ExternalTimerSetup.deadTimes[selections[0]]);
                    race.save(false);
                    String[] selected = data.getStringArrayExtra("Selected");
                    this.deadTime.setSelection(selected[0]);
                }
            }
        }
    }

    /**
     * Stores typed text in the race. A non-empty address must match Android's IP pattern. A bad
     * one raises an alert and restores the stored values through onInputViewCancel without saving,
     * while a good one is also added to the stored address names. Port text is parsed as an int,
     * and empty text stores 0. Text that overflows an int, such as "99999999999", throws. That
     * failure is caught, the old port is shown again, and the race is still saved before the
     * fields are refreshed.
     */
    @Override
    public void onInputViewDone(InputView view, String text) {
        // Shows the text at once. The closing updatePcAddress call replaces it with the stored
        // value or the placeholder.
        view.setSelection(text);
        try {
            if(view == ipAddress) {
                if(!TextUtils.isEmpty(text)) {
                    if (!Patterns.IP_ADDRESS.matcher(text).matches()) {
                        showAlert(String.format(Locale.getDefault(),
                                getResources().getString(R.string.error_invalid_ipaddress), text));
                        onInputViewCancel(view);
                        return;
                    }

                    // insert new name in the db
                    FenraroApplication.getInstance().getDatabase().addNewName(new NameObject(text, NameObject.NAME_TYPE_IPADDRESS));
                }
                // An empty address is stored as empty, which updatePcAddress then shows as the
                // placeholder.
                race.setPcIpAddress(text);
            } else {
                if(!TextUtils.isEmpty(text)) {
                    int port = Integer.parseInt(text);
                    race.setPcPort(port);
                } else {
                    race.setPcPort(0);
                }
            }
        } catch(Exception ex) {
            if(view == portNumber) {
                view.setSelection(String.format("%d", race.getPcPort()));
            }
        }
        race.save(false);
        updatePcAddress();
    }

    @Override
    public void onInputViewCancel(InputView view) {
        updatePcAddress();
    }

    @Override
    public void onInputViewFocusChanged(InputView view, boolean hasFocus) {
        // Clears the "specify" placeholder on focus so typing starts in an empty field. Real
        // values are left in place.
        if(hasFocus && view.getSelection().compareTo(getString(R.string.specify)) == 0) {
            view.setSelection("");
        }
    }

    @Override
    public void onInputViewDrawableClicked(InputView view) {
        // The address icon opens the stored-address picker. The port icon focuses the port field
        // and, without a hardware keyboard, asks for the soft keyboard.
        if(view == ipAddress) {
            showAddressPicker(race.getPcIpAddress());
        } else if(view == portNumber) {
            portNumber.getSelectionView().requestFocus();
            if(!RaceUtils.hasHardwareKeyboard()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(portNumber.getSelectionView(), 0);
                }
            }
        }
    }

    @Override
    public void svOnSelectionClicked(SelectionView view, TextView textView) {
        // Opens a single-choice picker of dead times with the race's current value pre-checked.
        // The chosen index returns through onActivityResult under the dead_time id.
        if(view == deadTime) {
            Intent intent = new Intent(getActivity(), ListPicker.class);
            HashMap<String,Object> params = new HashMap<>();
            Resources res = getResources();
            params.put("Title", res.getString(R.string.select_min_time));
            params.put("Help", res.getString(R.string.select_signal_mintime));
            params.put("MultiSelect", false);
            params.put("Unselect", false);
            params.put("First", 1);
            params.put("Last", 0);
            params.put("Extras", new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.deadtimes))));
            ArrayList<String> selection = new ArrayList<>();
            selection.add(ExternalTimerSetup.deadTimeToString(getActivity(), race.getPcDeadTime()));
            params.put("Checked", selection);

            BaseActivity.addExtrasFromHash(intent, params);
            startActivityForResult(intent, R.id.dead_time);
        }
    }

    @Override
    public void onNameAdded(NamePicker picker, String name, int tag) {

    }

    @Override
    public void onNamePickerNext(NamePicker namePicker, int tag, Intent intent) {

    }

    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data) {

    }
}
