/*
 * Shows and edits the chip timing settings of the current race, as held by FenraroApplication.
 * Each switch, radio pair and picker writes its value straight into that Race object and calls
 * save, then usually calls updateControls, which rebuilds the visibility and text of every control
 * from the race. Picker and dialog results come back through the listener callbacks, each carrying
 * the id of the view that opened it as its request code or site id. saveCurrentSettings takes a
 * snapshot that compareSettingsWithSaved later checks for changes. In race control mode with BNFC
 * readers, a broadcast receiver fills a list of reader battery levels.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenraro.feibotlib.FeibotEndPoint;
import com.fenraro.llrplib.FileLog;
import com.fenraro.llrplib.LLRPEndpoint;
import com.fenraro.mylapslib.MyLapsEndPoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Acts as the listener for every picker and dialog it opens, so each callback must branch on the
 * request code or picker context to know which setting the result belongs to.
 */
public class ChipTimingOptionsFragment extends Fragment
        implements SelectionView.SelectionViewListener, NamePicker.NamePickerListener,
        TimePickerDialog.TimePickerDialogListener, NumberPickerDialog.NumberPickerDialogListener,
        DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    /**
     * Screen numbers passed to compareSettingsWithSaved: 0 checks reader type, reader count, card
     * beep and reader addresses; 1 checks bib-as-chip-id, hex encoding, chip id length and tag
     * count.
     */
    public static final int TIMING_SYSTEM = 0;
    public static final int CHIP_SETTINGS = 1;

    private static final boolean LLRP_TRACE_ON = true;

    // RFID UI
    private ListView readerList;
    private ReaderListAdapter listAdapter;
    /**
     * Battery percentage per reader id, filled by BNFCBroadcastReceiver. Because it is a TreeMap,
     * the list shows readers in ascending id order. It is created anew in onCreateView, so
     * recreating the view clears all levels.
     */
    private TreeMap<Integer, Integer> batteryLevels;
    private SelectionView rfidCount;
    private TextView rfidNote;
    private TextView nfcUIDNote;
    private TextView chipStartNote;
    private SelectionView sleepTimeout;
    private SelectionView startDelay;
    private TextView startDelayNote;
    private SelectionView timingSystem;
    private SelectionView rfidListenerAddress;
    private Button scanForReaders;
    private BinarySwitch chipEncoding;
    private TextView encodingNote;
    private WsSwitch partialChipId;
    private SelectionView chipIdLength;
    private BinarySwitch detectMode;
    private SelectionView detectPeriod;
    private WsSwitch llrpTrace;
    private SelectionView shortestLap;
    private WsSwitch rfidIsBib;
    private WsSwitch chipStart;
    private SelectionView readerCount;
    private WsSwitch reportUnknownTags;
    private WsSwitch bnfcTagPopup;
    private WsSwitch lynxUse;
    private SelectionView lynxAddress;
    private WsSwitch writeTags;
    private WsSwitch bnfcCardBeep;
    private SelectionView antennaPower;
    private RelativeLayout options;

    /**
     * Changes behaviour in several places: the BNFC receiver and battery list, LLRP trace file
     * handling, the write-tags switch and the chip-start switch all depend on it. It must be set
     * before onStart to take effect there.
     */
    private boolean isRaceControl;

    /**
     * Only created in onStart (race control with BNFC) and cleared again in onStop, so a non-null
     * value means a receiver is currently registered.
     */
    private BNFCBroadcastReceiver broadcastReceiver;

    public boolean isRaceControl() {
        return isRaceControl;
    }

    public void setRaceControl(boolean isRaceControl) {
        this.isRaceControl = isRaceControl;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle bundle) {
        // A fresh map on every view creation, so the list starts empty until the first battery
        // broadcast arrives.
        this.batteryLevels = new TreeMap<Integer, Integer>();
        View view = inflator.inflate(R.layout.chipsettings, container, false);
        this.options = view.findViewById(R.id.options);
        this.rfidCount = view.findViewById(R.id.chipcount);
        rfidCount.setListener(this);

        this.timingSystem = view.findViewById(R.id.chip_settings);
        timingSystem.setEnable(false);
        timingSystem.setListener(this);
        this.shortestLap = view.findViewById(R.id.shortest_lap);
        shortestLap.setListener(this);
        this.startDelay = view.findViewById(R.id.start_delay);
        // For individual starts the same picker is titled as a per-athlete start delay; for other
        // start types it keeps the layout's title.
        if (FenraroApplication.getInstance().getCurrentRace().getStartType() == Race.StartType.Individual) {
            startDelay.setTitle(getString(R.string.individual_start_delay));
        }
        startDelay.setListener(this);
        this.startDelayNote = view.findViewById(R.id.startdelay_note);
        this.rfidListenerAddress = view.findViewById(R.id.address);
        rfidListenerAddress.setListener(this);
        this.scanForReaders = view.findViewById(R.id.startscan);
        this.rfidIsBib = view.findViewById(R.id.rfidisbib);
        // When the bib number is used as the chip id, the tag count is forced to 1, since there is
        // then exactly one chip per bib; updateControls then hides the tag count and may show the
        // encoding choice.
        rfidIsBib.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setBibIsChipId(isChecked);
            if (race.bibIsChipId()) {
                race.setTagCount(1);
            }
            race.save(false);
            updateControls();
        });
        this.chipEncoding = view.findViewById(R.id.chipencoding);
        // Both radio buttons of the pair share this handler; only a checked button that belongs to
        // this pair changes the setting, and the "on" button means hex encoding.
        chipEncoding.setOnClickListener(view1 -> {
            RadioButton button = (RadioButton)view1;
            if (button.isChecked() && chipEncoding.isMyButton(view1)) {
                Race race = FenraroApplication.getInstance().getCurrentRace();
                race.setChipIdHexEncoding(view1.getId() == R.id.onoff_on);
                race.save(false);
            }
        });
        this.encodingNote = view.findViewById(R.id.encoding_note);
        this.partialChipId = view.findViewById(R.id.partial_chip);
        // Partial chip id uses the stored length as its flag: -1 means off, 0 means on but not yet
        // chosen, and a positive value is the chosen length. Turning it on keeps any existing
        // length, so toggling off and on loses the earlier value only when it was switched off.
        partialChipId.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            if (isChecked) {
                if (race.getChipIdLength() < 0) {
                    race.setChipIdLength(0);
                }
            } else
                race.setChipIdLength(-1);
            race.save(false);
            showChipIdLength(isChecked);
        });
        this.chipIdLength = view.findViewById(R.id.chip_length);
        chipIdLength.setListener(this);
        this.chipStart = view.findViewById(R.id.chip_start);
        // Turning chip start on also makes this device Standalone; turning it off leaves the role
        // unchanged.
        chipStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setChipStart(isChecked);
            if (isChecked)
                race.setRole(Race.DeviceRole.Standalone);
            race.save(false);
            updateControls();
        });

        this.detectMode = view.findViewById(R.id.detect_mode);
        // Choosing the "on" button selects best-detect mode, and only then is the detect period
        // picker shown.
        detectMode.setOnClickListener(view1 -> {
            RadioButton button = (RadioButton)view1;
            if (button.isChecked() && detectMode.isMyButton(view1)) {
                Race race = FenraroApplication.getInstance().getCurrentRace();
                race.setBestDetect(view1.getId() == R.id.onoff_on);
                race.save(false);
                detectPeriod.setVisibility(race.isBestDetect() ? View.VISIBLE : View.GONE);
            }
        });
        this.detectPeriod = view.findViewById(R.id.detect_period);
        detectPeriod.setListener(this);
        this.antennaPower = view.findViewById(R.id.antenna_power);
        antennaPower.setListener(this);
        // The scan dialog is built each time with the race's antenna power and the port of its
        // reader type. The check on isAdded avoids using the fragment manager after the fragment
        // has been detached.
        scanForReaders.setOnClickListener(view12 -> {
            if (!isAdded())
                return;
             // Any earlier scan dialog is removed in the same transaction that shows the new one,
             // so only one "scandialog" fragment exists at a time.
             FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("scandialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ReaderScanFragment scanFragment = new ReaderScanFragment();
            scanFragment.setListener(ChipTimingOptionsFragment.this);
            scanFragment.setCancelListener(ChipTimingOptionsFragment.this);

            Race race = FenraroApplication.getInstance().getCurrentRace();
            scanFragment.setAntennaPower(race.getAntennaPower());

            // Each reader type is scanned on a fixed TCP port. Any type not listed here uses LLRP_PORT.
            switch (race.getChipTimingSystem()) {
                case Ultra:
                    scanFragment.setReaderPort(UltraReader.ULTRA_PORT);
                    break;
                case RaceResult:
                    scanFragment.setReaderPort(RaceResultReader.RR_PORT);
                    break;
                case WTP:
                    scanFragment.setReaderPort(GenericReader.WTP_PORT);
                    break;
                case MyLaps:
                    scanFragment.setReaderPort(MyLapsEndPoint.MYLAPS_PORT);
                    break;
                case Feibot:
                    scanFragment.setReaderPort(FeibotEndPoint.FEIBOT_PORT);
                    break;
                default:
                    scanFragment.setReaderPort(LLRPEndpoint.LLRP_PORT);
                    break;
            }
            scanFragment.show(ft, "scandialog");
        });

        this.reportUnknownTags = view.findViewById(R.id.unknown_beep);
        reportUnknownTags.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setUnknownTagBeep(isChecked);
            race.save(false);
        });

        this.readerCount = view.findViewById(R.id.reader_count);
        readerCount.setListener(this);
        this.sleepTimeout = view.findViewById(R.id.sleep_timeout);
        sleepTimeout.setListener(this);
        this.llrpTrace = view.findViewById(R.id.llrp_trace);
        llrpTrace.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            // The trace file is only opened or closed in race control mode, and only on a real
            // change against the stored flag, so setting the switch to its current value does not
            // reopen or close the log. The flag must be compared before setLLRPTrace overwrites
            // it.
            if (isRaceControl) {
                if (isChecked && !race.isLLRPTrace()) {
                    FileLog.open("llrplog.txt", 3, 0);
                    FileLog.d("User", "trace on");
                } else if (!isChecked && race.isLLRPTrace()) {
                    FileLog.d("User", "trace off");
                    FileLog.close();
                    FileUtils.scanLogFile("llrplog.txt");
                }
            }
            race.setLLRPTrace(isChecked);
            race.save(false);
        });

        this.bnfcTagPopup = view.findViewById(R.id.detect_popup);
        bnfcTagPopup.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setBnfcTagPopup(isChecked);
            race.save(false);
            updateControls();
        });

        this.lynxUse = view.findViewById(R.id.use_lynx);
        lynxUse.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setUseLynx(isChecked);
            race.save(false);
            updateControls();
        });
        this.lynxAddress = view.findViewById(R.id.lynx_address);
        lynxAddress.setListener(this);
        this.writeTags = view.findViewById(R.id.write_tags);
        writeTags.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Tag writing needs either the tag writing feature or the chip timing feature; if
                // neither is on yet, the server is asked first and queryProFeatures decides
                // whether to enable it.
                if (!FenraroApplication.getInstance().isTagWriteEnabled() && !FenraroApplication.getInstance().isChipTimingEnabled()) {
                    // phone home to see if we're now Pro
                    queryProFeatures();
                } else
                    initTagWriting(true);
            } else {
                initTagWriting(false);
            }
        });
        this.bnfcCardBeep = view.findViewById(R.id.cardpresent_beep);
        bnfcCardBeep.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setBnfcCardBeep(isChecked);
            race.save(false);
            updateControls();
        });
        this.rfidNote = view.findViewById(R.id.rfidnote);
        this.nfcUIDNote = view.findViewById(R.id.nfcserial_number);
        this.chipStartNote = view.findViewById(R.id.chip_start_note);

        readerList = view.findViewById(R.id.readerlist);
        listAdapter = new ReaderListAdapter();
        // A thin non-selectable header strip is placed above the rows; passing false keeps it from
        // being clicked or focused.
        readerList.addHeaderView(getHeaderView(readerList), null, false);
        readerList.setAdapter(listAdapter);

        IntentFilter mItemFilter = new IntentFilter(RFIDReader.class.getName());
        if (Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(broadcastReceiver, mItemFilter, Context.RECEIVER_EXPORTED);
        else
            getActivity().registerReceiver(broadcastReceiver, mItemFilter);

        return view;
    }

    /**
     * Lists one row per reader in batteryLevels, in ascending reader id order. Each row is
     * inflated anew on every call rather than reusing convertView.
     */
    public class ReaderListAdapter extends ListViewAdapter {

        @Override
        public int getCount() {
            return batteryLevels.size();
        }

        @Override
        public Object getItem(int position) {
            // Copies the map values into an array on each call and picks by position; position 0
            // is the lowest reader id.
            return batteryLevels.values().toArray(new Integer[0])[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.simplerow, viewGroup, false);

            TextView tView = (TextView)view.findViewById(R.id.rowview);

            int batteryLevel = (Integer)getItem(position);
            // With one reader the row shows only the level; with several, the row number is
            // position + 1, not the reader id, so readers 3 and 7 appear as 1 and 2.
            if (getCount() == 1)
                tView.setText(String.format(getString(R.string.reader_battery_level), batteryLevel));
            else
                tView.setText(String.format(getString(R.string.reader_n_battery_level), position + 1, batteryLevel));
            return view;
        }
    }

    /**
     * Builds a 10 pixel tall full-width gray strip used as the list header.
     */
    private View getHeaderView(ViewGroup viewGroup) {
        ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundResource(R.color.light_gray);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        Race race = FenraroApplication.getInstance().getCurrentRace();
        // In race control mode with BNFC readers the receiver is registered here and paired with
        // the unregister in onStop. A battery refresh is requested right away so the list fills
        // without waiting for the next broadcast.
        if (isRaceControl) {
            if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC) {
                broadcastReceiver = new BNFCBroadcastReceiver();
                IntentFilter filter = new IntentFilter(RFIDReader.class.getName());
                if (Build.VERSION.SDK_INT >= 33)
                    getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
                else
                    getActivity().registerReceiver(broadcastReceiver, filter);

                // Refresh battery levels
                if (FenraroApplication.getInstance().getBluetoothNFC() != null)
                    FenraroApplication.getInstance().getBluetoothNFC().refreshBatteryLevels();
            }
        } else {
            // Outside race control, a stored write-tags flag is cleared and saved when neither tag
            // writing nor chip timing is enabled, so the switch never shows on without the
            // feature.
            if (race.isWriteTags()) {
                if (!FenraroApplication.getInstance().isTagWriteEnabled() && !FenraroApplication.getInstance().isChipTimingEnabled()) {
                    race.setWriteTags(false);
                    race.save(false);
                }
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters only what onStart registered and clears the field, so a later onStart
        // creates and registers a new receiver.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Runs when a dialog that reports to this fragment is dismissed. It refreshes the address text
     * and, if any reader address now exists, opens the reader address list as if that row had been
     * tapped.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Race race = FenraroApplication.getInstance().getCurrentRace();
        updateReaderAddress(race.getReaderAddresses());
        if (race.getReaderAddresses() != null && race.getReaderAddresses().length > 0) {
            this.svOnSelectionClicked(rfidListenerAddress, rfidListenerAddress.getSelectionView());
        }
    }

    /**
     * Takes a snapshot of the settings that compareSettingsWithSaved checks later. Each address is
     * copied field by field into new objects, so later edits to the race's addresses do not change
     * the snapshot.
     */
    public void saveCurrentSettings() {
        Race race = FenraroApplication.getInstance().getCurrentRace();
        savedSettings = new SavedSettings();
        savedSettings.readerType = race.getChipTimingSystem();
        savedSettings.antennaCount = race.getAntennaCount();
        savedSettings.bnfcTagPopup = race.isBnfcTagPopup();
        savedSettings.bnfcCardBeep = race.isBnfcCardBeep();

        Race.IpAddress[]addresses = race.getReaderAddresses();
        if (addresses != null) {
            savedSettings.addresses = new Race.IpAddress[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                savedSettings.addresses[i] = new Race.IpAddress();
                savedSettings.addresses[i].id = addresses[i].id;
                savedSettings.addresses[i].address = addresses[i].address;
                savedSettings.addresses[i].port = addresses[i].port;
                savedSettings.addresses[i].antennaCount = addresses[i].antennaCount;
                savedSettings.addresses[i].antennaPower = addresses[i].antennaPower;
            }
        }
        savedSettings.bibIsChipId = race.bibIsChipId();
        savedSettings.chipIdHexEncoding = race.chipIdHexEncoding();
        savedSettings.chipIdLength = race.getChipIdLength();
        savedSettings.tagCount = race.getTagCount();
    }

    public void discardSavedSettings() {
        savedSettings = null;
    }

    /**
     * Returns true when the settings of the given screen differ from the snapshot, and false when
     * there is no snapshot or for any other screen number. bnfcTagPopup is stored in the snapshot
     * but is not part of either comparison.
     */
    public boolean compareSettingsWithSaved(int screen) {
        if (savedSettings == null)
            return false;

        Race race = FenraroApplication.getInstance().getCurrentRace();
        if (screen == 0) {
            if (race.getChipTimingSystem() != savedSettings.readerType ||
                    race.getAntennaCount() != savedSettings.antennaCount ||
                    race.isBnfcCardBeep() != savedSettings.bnfcCardBeep)
                return true;
            Race.IpAddress addresses[] = race.getReaderAddresses();

            // If either array is null, the result is true unless both are null; an empty array
            // against null therefore counts as a change.
            if (addresses == null || savedSettings.addresses == null) {
                return (addresses != savedSettings.addresses);
            }
            if (addresses.length != savedSettings.addresses.length)
                return true;
            // Addresses are compared in order, with the host text compared case-insensitively and
            // port, antenna count and antenna power compared exactly, so the same readers in a
            // different order count as a change.
            for (int i = 0; i < addresses.length; i++) {
                if (!addresses[i].address.equalsIgnoreCase(savedSettings.addresses[i].address))
                    return true;
                if (addresses[i].port != savedSettings.addresses[i].port ||
                        addresses[i].antennaCount != savedSettings.addresses[i].antennaCount ||
                        addresses[i].antennaPower != savedSettings.addresses[i].antennaPower)
                    return true;
            }
        } else if (screen == 1) {
            if (race.bibIsChipId() != savedSettings.bibIsChipId ||
                race.chipIdHexEncoding() != savedSettings.chipIdHexEncoding ||
                    race.getChipIdLength() != savedSettings.chipIdLength ||
                    race.getTagCount() != savedSettings.tagCount)
                return true;
        }

        return false;
    }

    /**
     * Rebuilds every control from the current race: whether it is shown and what value it
     * displays. The lambdas and dialog callbacks call it after changing the race, so any new
     * control must be set here to stay in step.
     */
    private void updateControls() {
        Race race = FenraroApplication.getInstance().getCurrentRace();

        // Until a timing system has been chosen, the picker shows the "choose one" text and all
        // other options are hidden.
        if (!race.isChipTimingInitialized()) {
            timingSystem.setSelection(getResources().getString(R.string.choose_one));
            options.setVisibility(View.GONE);
        } else {
            timingSystem.setSelection(race.getChipTimingSystem().toShortString());
            options.setVisibility(View.VISIBLE);
        }
        // The start delay is hidden for NFC timing and BRFID; the wave-start note appears only
        // when the delay is visible and the race uses wave starts.
        startDelay.setVisibility(race.isNFCChipTiming() || (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID) ? View.GONE : View.VISIBLE);
        startDelayNote.setVisibility(startDelay.getVisibility() == View.VISIBLE && race.getStartType() == Race.StartType.Wave ? View.VISIBLE : View.GONE);
        writeTags.setVisibility(!isRaceControl && race.getChipTimingSystem() == RFIDReader.ReaderType.LLRP ? View.VISIBLE : View.GONE);
        sleepTimeout.setVisibility(View.GONE);
        bnfcCardBeep.setVisibility(View.GONE);
        // Network reader controls (address, scan, antenna power) are hidden for NFC, Orbiter,
        // BRFID or an uninitialised system; for these, unknown-tag reporting is shown only for
        // BRFID and the reader count only for BNFC.
        if (race.isNFCChipTiming() || (race.getChipTimingSystem() == RFIDReader.ReaderType.Orbiter)
                || (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID) || !race.isChipTimingInitialized()) {
            rfidListenerAddress.setVisibility(View.GONE);
            scanForReaders.setVisibility(View.GONE);
            antennaPower.setVisibility(View.GONE);
            reportUnknownTags.setVisibility((race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID) ? View.VISIBLE : View.GONE);

            if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC) {
                readerCount.setVisibility(View.VISIBLE);
                bnfcTagPopup.setVisibility(View.VISIBLE);
            } else {
                bnfcTagPopup.setVisibility(View.VISIBLE);
                readerCount.setVisibility(View.GONE);
            }
        } else {
            rfidListenerAddress.setVisibility(View.VISIBLE);
            readerCount.setVisibility(View.GONE);
            scanForReaders.setVisibility(View.VISIBLE);
            reportUnknownTags.setVisibility(View.VISIBLE);
            antennaPower.setVisibility(View.VISIBLE);
            bnfcTagPopup.setVisibility(View.VISIBLE);
            updateReaderAddress(race.getReaderAddresses());
        }

        rfidIsBib.set(race.bibIsChipId());
        if (race.useBibs())
            rfidIsBib.setVisibility(View.VISIBLE);
        else
            rfidIsBib.setVisibility(View.GONE);
        chipEncoding.set(race.chipIdHexEncoding());
        chipStart.set(race.chipStart());
        // Chip start cannot apply to interval or pursuit races, NFC timing or BRFID, so it is
        // hidden and a stored true value is cleared on the race object; updateControls itself does
        // not call save for this.
        if (race.isIntervalOrPursuit() || race.isNFCChipTiming() || (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID)) {
            chipStart.setVisibility(View.GONE);
            chipStartNote.setVisibility(View.GONE);
            if (race.chipStart())
                race.setChipStart(false);
        } else {
            chipStart.setVisibility(View.VISIBLE);
            chipStartNote.setVisibility(race.chipStart() && !race.isIndividualStart() ? View.VISIBLE : View.GONE);
        }

        chipStart.setEnabled(!isRaceControl);

        // The tag count applies only when chips are separate from bibs; hex encoding only when the
        // bib is the chip id, and then not for NFC timing or alphanumeric bibs.
        if (!race.bibIsChipId()) {
            rfidCount.setSelection(Integer.toString(race.getTagCount()));
            rfidCount.setVisibility(race.isNFCChipTiming() ? View.GONE : View.VISIBLE);
            chipEncoding.setVisibility(View.GONE);
        } else {
            chipEncoding.setVisibility((!race.isNFCChipTiming() && !race.isAlphaNumBibs()) ? View.VISIBLE : View.GONE);  // chipIdHexEncoding only applies when bibIsChipId
            rfidCount.setVisibility(View.GONE);
        }
        encodingNote.setVisibility(chipEncoding.getVisibility());
        reportUnknownTags.set(race.isUnknownTagBeep());
        partialChipId.setVisibility(race.isNFCChipTiming() ? View.GONE : View.VISIBLE);
        partialChipId.set(race.getChipIdLength() >= 0);
        showChipIdLength(!race.isNFCChipTiming() && (race.getChipIdLength() >= 0));

        if (race.getChipTimingSystem() == RFIDReader.ReaderType.LLRP) {
            detectMode.setVisibility(View.VISIBLE);
            detectMode.set(race.isBestDetect());
            if (race.isBestDetect())
                detectPeriod.setVisibility(View.VISIBLE);
            else
                detectPeriod.setVisibility(View.GONE);
            llrpTrace.setVisibility(View.VISIBLE);
        } else {
            detectMode.setVisibility(View.GONE);
            detectPeriod.setVisibility(View.GONE);
            llrpTrace.setVisibility(View.GONE);
        }
        llrpTrace.set(race.isLLRPTrace());
        // The aggregate period is kept in milliseconds. 500 shows as "0.5 secs"; other values are
        // divided by 1000, so 3000 is shown as three seconds.
        if (race.getAggregatePeriod() == 500)
            detectPeriod.setSelection("0.5 secs");
        else
            detectPeriod.setSelection(RaceUtils.formatTimeLong(race.getAggregatePeriod() / 1000));

        antennaPower.setVisibility(race.getChipTimingSystem() == RFIDReader.ReaderType.LLRP ? View.VISIBLE : View.GONE);
        // Antenna power is taken from the first reader address when it has a positive value, and
        // copied back to the race default. Otherwise the race default is used, and if that is not
        // positive the current text is parsed with 100 as the fallback.
        Race.IpAddress[] addresses = race.getReaderAddresses();
        if (addresses != null && addresses.length > 0 && addresses[0].antennaPower > 0) {
            antennaPower.setSelection(Integer.toString(addresses[0].antennaPower));
            race.setAntennaPower(addresses[0].antennaPower);
        } else {
            if (race.getAntennaPower() > 0)
                antennaPower.setSelection(Integer.toString(race.getAntennaPower()));
            else {
                // give it a default value
                int ap = RaceUtils.tryParseInt(antennaPower.getSelection(), 100);
                antennaPower.setSelection(Integer.toString(ap));
            }
        }

        if (race.getChipReadDelay() >= 0)
            startDelay.setSelection(RaceUtils.formatTimeLong(race.getChipReadDelay()));
        else
            startDelay.setSelection(getResources().getString(R.string.specify));

        if (race.multiLap()) {
            shortestLap.setVisibility(View.VISIBLE);
            if (race.getShortestLap() >= 0)
                shortestLap.setSelection(RaceUtils.formatTimeLong(race.getShortestLap()));
            else
                shortestLap.setSelection(getResources().getString(R.string.specify));
        } else {
            shortestLap.setVisibility(View.GONE);
        }

        // Reader count, sleep timeout and card beep are only filled in for BNFC. The stored
        // timeout is an index into the timeouts array, capped at its last entry: with five entries
        // a stored 7 shows entry 4.
        if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC) {
            readerCount.setSelection(String.format("%d", race.getAntennaCount()));
            String []timeouts = getResources().getStringArray(R.array.sleeptimeouts);
            int idx = Math.min(timeouts.length - 1, race.getReaderTimeout());
            sleepTimeout.setSelection(timeouts[idx]);
            bnfcCardBeep.set(race.isBnfcCardBeep());
        }

        lynxUse.setVisibility(race.getChipTimingSystem() == RFIDReader.ReaderType.LLRP ? View.VISIBLE : View.GONE);
        lynxUse.set(race.useLynx());
        // The Lynx address row is shown only when the Lynx switch is visible (LLRP readers) and
        // Lynx use is on.
        lynxAddress.setVisibility(lynxUse.getVisibility() == View.VISIBLE && race.useLynx() ? View.VISIBLE : View.GONE);
        Race.IpAddress lynxSettings = race.findLynxSettings();
        if (lynxSettings == null)
            lynxAddress.setSelection(getResources().getString(R.string.specify));
        else
            lynxAddress.setSelection(lynxSettings.lynxAddress);

        writeTags.set(race.isWriteTags());
        bnfcTagPopup.set(race.isBnfcTagPopup());
        readerList.setVisibility(isRaceControl && race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC ? View.VISIBLE : View.GONE);
        showRfidIdNote(race);
    }

    /**
     * Picks the explanatory note for the reader type: an Orbiter note, or for NFC timing outside
     * race control a note whose width and text depend on whether the bib is the chip id; in that
     * second NFC case the chip serial number note is shown as well.
     */
    private void showRfidIdNote(Race race) {
        if (!race.isChipTimingInitialized())
            rfidNote.setVisibility(View.GONE);
        else {
            nfcUIDNote.setVisibility(View.GONE);

            if (race.getChipTimingSystem() == RFIDReader.ReaderType.Orbiter) {
                rfidNote.setText(getString(R.string.orbiter_note));
                rfidNote.setVisibility(View.VISIBLE);
            } else if (race.isNFCChipTiming() && !isRaceControl) {
                int width;
                // With bib as chip id the note takes the full width; otherwise it is narrowed to
                // the text width, leaving space next to it for the serial number note.
                if (race.bibIsChipId()) {
                    width = (int)getResources().getDimension(R.dimen.sv_full_width);
                    rfidNote.setText(getString(R.string.nfc_note));
                } else {
                    width = (int)getResources().getDimension(R.dimen.sv_text_width);
                    rfidNote.setText(getString(R.string.nfc_nobib_note));
                    nfcUIDNote.setVisibility(View.VISIBLE);
                }

                ViewGroup.LayoutParams params = rfidNote.getLayoutParams();
                params.width = width;
                rfidNote.setLayoutParams(params);
                rfidNote.setVisibility(View.VISIBLE);
            } else
                rfidNote.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored length only when it is positive; a length of 0 means partial ids are on but
     * no length was picked, so "specify" is shown instead.
     */
    private void showChipIdLength(boolean show) {
        if (show) {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            chipIdLength.setVisibility(View.VISIBLE);
            if (race.getChipIdLength() > 0)
                chipIdLength.setSelection(Integer.toString(race.getChipIdLength()));
            else
                chipIdLength.setSelection(getString(R.string.specify));
        } else {
            chipIdLength.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the single address, "specify" when that address is empty or there are none, or
     * "multiple" for two or more. It returns early when the fragment is not attached, because
     * getString needs a context.
     */
    private void updateReaderAddress(Race.IpAddress addresses[]) {
        if (!isAdded())
            return;

        if (addresses != null && addresses.length > 0) {
            if (addresses.length == 1) {
                if (!TextUtils.isEmpty(addresses[0].address))
                    rfidListenerAddress.setSelection(addresses[0].address);
                else
                    rfidListenerAddress.setSelection(getString(R.string.specify));
            } else
                rfidListenerAddress.setSelection(getString(R.string.multiple));
        } else
            rfidListenerAddress.setSelection(getString(R.string.specify));
    }

    /**
     * Opens the picker that matches the tapped row. Name and number pickers report back through
     * the listener callbacks, while sleep timeout and Lynx setup return through onActivityResult,
     * each tagged with the view's id.
     */
    @Override
    public void svOnSelectionClicked(SelectionView selectionView, TextView textView) {
        BaseActivity activity = (BaseActivity) getActivity();
        Intent intent;
        HashMap<String, Object> extras;
        List<String> checked;
        NamePicker f;

        Race race = FenraroApplication.getInstance().getCurrentRace();
        if (selectionView == timingSystem) {
            intent = new Intent(activity, NamePicker.class);
            extras = new HashMap<String, Object>();
            extras.put("ListType", 16);
            extras.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
            extras.put("AllowUnselect", false);
            extras.put("DismissOnSelect", true);
            extras.put("BackButtonText", "Chip ID");
            extras.put("IncludeWTPReader", FenraroApplication.INCLUDE_WTP_READER);
            checked = new ArrayList<String>();
            // The current system is marked as checked only when it has been initialised; otherwise
            // the checked list is left empty.
            if (!race.isChipTimingInitialized() || race.getChipTimingSystem() == null) {
                extras.put("CurrentSelection", -1);
            } else {
                checked.add(race.getChipTimingSystem().toString());
                extras.put("CurrentSelection", 0);
            }
            extras.put("Checked", checked);
            extras.put("CurrentSelection", 0);
            BaseActivity.addExtrasFromHash(intent, extras);
            f = NamePicker.newInstance(intent, R.id.chip_settings);
            f.setListener(this);
            f.show(getFragmentManager(), "name_picker");
        } else if (selectionView == startDelay) {
            TimePickerDialog fragment = TimePickerDialog.newInstance(getResources().getString(R.string.select_start_delay), race.getChipReadDelay(), true, false, 24);
            fragment.setListener(this);
            fragment.setPickerContext(R.id.start_delay);
            activity.showDialog(fragment, "timepicker");
        } else if (selectionView == shortestLap) {
            // A negative shortest lap means not yet set, so the dialog starts at 0 in that case.
            TimePickerDialog fragment = TimePickerDialog.newInstance(getResources().getString(R.string.select_shortest_lap), Math.max(race.getShortestLap(), 0), true, false, 24);
            fragment.setListener(this);
            fragment.setPickerContext(R.id.shortest_lap);
            activity.showDialog(fragment, "timepicker");
        } else if (selectionView == rfidCount) {
            NumberPickerDialog dialog = NumberPickerDialog.newInstance(getResources().getString(R.string.select_rfid_count), race.getTagCount(), 1, 2);
            dialog.setShowOption(false);
            dialog.setRequestCode(R.id.chipcount);
            dialog.setListener(this);
            activity.showDialog(dialog, "numberpicker");

        } else if (selectionView == rfidListenerAddress) {
            // listener address
            intent = new Intent(activity, NamePicker.class);
            extras = new HashMap<String, Object>();
            extras.put("Title", getString(R.string.rfid_readers));
            extras.put("Help", getString(R.string.edit_addresses));
            extras.put("ListType", 18);
            extras.put("ChoiceMode", ListView.CHOICE_MODE_NONE);
            extras.put("AllowUnselect", false);
            extras.put("ShowAntennaCount", true);
            BaseActivity.addExtrasFromHash(intent, extras);
            f = NamePicker.newInstance(intent, R.id.address);
            f.setListener(this);
            f.show(getFragmentManager(), "name_picker");
        } else if (selectionView == chipIdLength) {
            NumberPickerDialog dialog = NumberPickerDialog.newInstance(getResources().getString(R.string.select_chipid_length), race.getChipIdLength(), 1, 32);
            dialog.setShowOption(false);
            dialog.setRequestCode(R.id.chip_length);
            dialog.setListener(this);
            activity.showDialog(dialog, "numberpicker");

        } else if (selectionView == detectPeriod) {
            intent = new Intent(activity, NamePicker.class);
            extras = new HashMap<String, Object>();
            extras.put("ListType", 20);
            extras.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
            extras.put("AllowUnselect", false);
            extras.put("DismissOnSelect", true);
            extras.put("BackButtonText", "Chip");
            extras.put("Title", getString(R.string.select_period));
            extras.put("Help", getString(R.string.select_period_from_list));
            checked = new ArrayList<String>();
            // The period list is indexed by whole seconds with index 0 standing for 500 ms: 500 /
            // 1000 gives 0 and 3000 / 1000 gives 3, matching the mapping used when a period is
            // picked.
            checked.add(getResources().getStringArray(R.array.periods)[race.getAggregatePeriod() / 1000]);
            extras.put("Checked", checked);
            extras.put("CurrentSelection", 0);
            BaseActivity.addExtrasFromHash(intent, extras);
            f = NamePicker.newInstance(intent, R.id.detect_period);
            f.setListener(this);
            f.show(getFragmentManager(), "name_picker");
        } else if (selectionView == sleepTimeout) {
            intent = new Intent(getActivity(), ListPicker.class);
            extras = new HashMap<String, Object>();
            Resources res = getResources();
            extras.put("Title", res.getString(R.string.select_sleep_timeout));
            extras.put("Help", res.getString(R.string.select_reader_timeout));
            extras.put("MultiSelect", false);
            extras.put("Unselect", false);
            extras.put("First", 1);
            extras.put("Last", 0);
            String[] timeouts = res.getStringArray(R.array.sleeptimeouts);
            List<String> objects = new ArrayList<String>();
            Collections.addAll(objects, timeouts);
            extras.put("Extras", objects);
            List<String> someChecked = new ArrayList<String>();
            // The stored timeout index is capped at the last entry so an out-of-range value still
            // preselects an item.
            int idx = Math.min(race.getReaderTimeout(), timeouts.length - 1);
            someChecked.add(timeouts[idx]);
            extras.put("Checked", someChecked);
            BaseActivity.addExtrasFromHash(intent, extras);
            startActivityForResult(intent, R.id.sleep_timeout);
        } else if (selectionView == readerCount) {
            NumberPickerDialog dialog = NumberPickerDialog.newInstance(getString(R.string.select_reader_count), race.getAntennaCount(), 1, 10);
            dialog.setShowOption(false);
            dialog.setRequestCode(R.id.reader_count);
            dialog.setListener(this);
            activity.showDialog(dialog, "numberpicker");

        } else if (selectionView == antennaPower) {
            Resources res = getResources();
            int antennaPower;
            // Uses the same source order as updateControls: first address's power, then the
            // displayed value, then 100.
            Race.IpAddress[] addresses = race.getReaderAddresses();
            if (addresses != null && addresses.length > 0 && addresses[0].antennaPower > 0)
                antennaPower = addresses[0].antennaPower;
            else {
                antennaPower = RaceUtils.tryParseInt(this.antennaPower.getSelection(), 100);
            }
            NumberPickerDialog dialog = NumberPickerDialog.newInstance(res.getString(R.string.select_antenna_power), antennaPower, 1, 100);
            dialog.setShowOption(false);
            dialog.setRequestCode(R.id.antenna_power);
            dialog.setListener(this);
            activity.showDialog(dialog, "numberpicker");

        } else if (selectionView == lynxAddress) {
            intent = new Intent(getActivity(), LynxSetup.class);
            extras = new HashMap<String, Object>();
            BaseActivity.addExtrasFromHash(intent, extras);
            startActivityForResult(intent, R.id.lynx_address);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CTOF", "onActivityResult");
        // The sleep timeout result holds the chosen indexes; the first one is stored as the reader
        // timeout index. When the array is null or empty the race is left unchanged, but the
        // controls are still refreshed.
        if (requestCode == R.id.sleep_timeout) {
            if (resultCode == Activity.RESULT_OK) {
                FenraroApplication app = FenraroApplication.getInstance();
                Race race = app.getCurrentRace();
                // Lynx setup stores its own settings, so on success only a refresh is needed to
                // show the new address.
                int[] selection = data.getIntArrayExtra("Indexes");
                if (selection != null && selection.length > 0) {
                    race.setReaderTimeout(selection[0]);
                    race.save(false);
                }
                updateControls();
            }
        } else if (requestCode == R.id.lynx_address) {
            if (resultCode == Activity.RESULT_OK) {
                updateControls();
            }

        }
    }

    //=========NamePicker Callbacks===============
    @Override
    public void onNameAdded(NamePicker fragment, String name, int ord) {
        // nothing to do
    }

    /**
     * Handles the results of the three name pickers. Nothing happens unless the result is
     * RESULT_OK.
     */
    public void onNamePickerResult(int siteId, int cancelled, Intent data) {
        if (cancelled == Activity.RESULT_OK) {
            FenraroApplication app = FenraroApplication.getInstance();
            Race race = app.getCurrentRace();

            if (siteId == R.id.chip_settings) {
                String chipSettings = data.getStringExtra("Selection");
                if (chipSettings != null) {
                    // Choosing a system clears the current reader object before setting the new
                    // type, so nothing left from the old reader type carries over. At least one
                    // tag per athlete is ensured.
                    race.setRfidReader(null);
                    race.setChipTimingSystem(RFIDReader.ReaderType.fromString(chipSettings));
                    if (race.getTagCount() <= 0)
                        race.setTagCount(1);

                    // Default some things for NFC chip timing
                    if (race.isNFCChipTiming()) {
                        race.setChipReadDelay(0);
                        race.setChipIdLength(-1);
                        race.setChipIdHexEncoding(false);
                        race.setChipStart(false);
                        // Set reasonable default values
                        if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC && race.getAntennaCount() == 0)
                            race.setAntennaCount(1);     // 1 Reader
                    }
                    // Only a non-null selection marks the system as initialised, but the display
                    // and save below run in either case.
                    race.setChipTimingInitialized(true);
                }
                timingSystem.setSelection(race.getChipTimingSystem().toShortString());
                options.setVisibility(View.VISIBLE);
                race.save(false);
                if (!race.isNFCChipTiming()) {
                    updateReaderAddress(race.getReaderAddresses());
                }
                updateControls();
            } else if (siteId == R.id.address) {
                // The reader address list replaces every stored address. The antenna power of the
                // old first address, or the race default when there were none, is carried over to
                // each new entry before the old addresses are deleted.
                String[] selection = data.getStringArrayExtra("Selected");
                Race.IpAddress[] addresses = null;
                int antennaPower;
                if (race.getReaderAddresses() != null && race.getReaderAddresses().length > 0)
                    antennaPower = race.getReaderAddresses()[0].antennaPower;
                else
                    antennaPower = race.getAntennaPower();
                race.deleteAllAddresses();

                if (selection != null && selection.length > 0) {
                    addresses = new Race.IpAddress[selection.length];
                    int i = 0;

                    for (String str : selection) {
                        // Each entry is "host", "host:port" or "host:port:antennas". For example
                        // "reader1:5084:4" gives port 5084 and 4 antennas; an empty port, as in
                        // "reader1::2", leaves the port unchanged; and text that is not a number
                        // gives 0. Java's split drops trailing empty parts, so "reader1:" yields
                        // only the host.
                        String[] components = str.trim().split(":");
                        Race.IpAddress addr = new Race.IpAddress();
                        addr.address = components[0];
                        addr.antennaPower = antennaPower;
                        if (components.length > 1) {
                            if (!components[1].isEmpty()) {
                                try {
                                    addr.port = Integer.parseInt(components[1]);
                                } catch (Exception e) {
                                    addr.port = 0;
                                }
                            }
                            if (components.length > 2) {
                                try {
                                    addr.antennaCount = Integer.parseInt(components[2]);
                                } catch (Exception e) {
                                    addr.antennaCount = 0;
                                }
                            }
                        }
                        // When the selection is empty nothing new is stored; the old addresses are
                        // already deleted and the display shows "specify".
                        addresses[i++] = addr;
                    }

                    race.setReaderAddresses(addresses);
                    race.saveAddresses();
                }
                updateReaderAddress(addresses);
            } else if (siteId == R.id.detect_period) {
                // Maps the picked text back to its position in the periods array: index 0 becomes
                // 500 ms, any other index i becomes i × 1000 ms. Text that is not in the array
                // leaves the period unchanged.
                String newPeriod = data.getStringExtra("Selection");
                if (newPeriod != null) {
                    String[] periods = getResources().getStringArray(R.array.periods);
                    for (int i = 0; i < periods.length; i++) {
                        if (periods[i].equalsIgnoreCase(newPeriod)) {
                            race.setAggregatePeriod(i == 0 ? 500 : (i * 1000));
                            race.save(false);
                            break;
                        }
                    }
                }
                if (race.getAggregatePeriod() == 500)
                    detectPeriod.setSelection("0.5 secs");
                else
                    detectPeriod.setSelection(RaceUtils.formatTimeLong(race.getAggregatePeriod() / 1000));
            }
        }
    }

    //=========TimePickerDialog Callbacks===============
    public void onDialogPositiveClick(TimePickerDialog dialog) {
        // Converts the picked time to seconds, for example 1 h 2 min 5 s gives 3600 + 120 + 5 =
        // 3725.
        long delay = dialog.getSelectedHours() * 3600L + dialog.getSelectedMinutes() * 60L + dialog.getSelectedSeconds();
        Race race = FenraroApplication.getInstance().getCurrentRace();
        if (dialog.getPickerContext() == R.id.shortest_lap) {
            race.setShortestLap((int) delay);
            shortestLap.setSelection(RaceUtils.formatTimeLong(race.getShortestLap()));
        }
        else if (dialog.getPickerContext() == R.id.start_delay) {
            race.setChipReadDelay((int) delay);
            startDelay.setSelection(RaceUtils.formatTimeLong(race.getChipReadDelay()));
            // For single-lap races, setting the start delay also sets the shortest lap to the
            // delay with a 10 second floor: a 4 second delay gives 10 and a 30 second delay gives
            // 30.
            if (!race.multiLap()) {
                race.setShortestLap(Math.max((int)delay, 10));       // use 10 seconds as minimum
            }
        }
        race.save(false);
    }

    /**
     * Applies a number picker result according to the request code it was opened with, saving the
     * race and updating the matching row.
     */
    public void onDialogPositiveClick(NumberPickerDialog dialog) {
        Race race = FenraroApplication.getInstance().getCurrentRace();

        if (dialog.getRequestCode() == R.id.chipcount) {
            race.setTagCount(dialog.getSelectedValue());
            rfidCount.setSelection(Integer.toString(race.getTagCount()));
            race.save(false);
        } else if (dialog.getRequestCode() == R.id.chip_length) {
            race.setChipIdLength(dialog.getSelectedValue());
            race.save(false);
            chipIdLength.setSelection(Integer.toString(race.getChipIdLength()));
        } else if (dialog.getRequestCode() == R.id.detect_period) {
            // Picker values here are whole seconds and are stored as milliseconds, so a value of 2
            // becomes 2000.
            race.setAggregatePeriod(dialog.getSelectedValue() * 1000);
            race.save(false);
            if (race.getAggregatePeriod() == 500)
                detectPeriod.setSelection("0.5 secs");
            else
                detectPeriod.setSelection(RaceUtils.formatTimeLong(race.getAggregatePeriod() / 1000));
        } else if (dialog.getRequestCode() == R.id.reader_count) {
            race.setAntennaCount(dialog.getSelectedValue());
            race.save(false);
            readerCount.setSelection(Integer.toString(race.getAntennaCount()));
        } else if (dialog.getRequestCode() == R.id.antenna_power) {
            // The new power is written to every reader address and to the race default; when
            // addresses exist they are saved separately with saveAddresses before the race itself
            // is saved.
            int antennaPower = dialog.getSelectedValue();
            Race.IpAddress[] addresses = race.getReaderAddresses();
            if (addresses != null && addresses.length > 0) {
                for (Race.IpAddress address : addresses) {
                    address.antennaPower = antennaPower;
                }
                race.setAntennaPower(antennaPower);
                race.saveAddresses();
            } else {
                race.setAntennaPower(antennaPower);
            }
            this.antennaPower.setSelection(Integer.toString(antennaPower));
            race.save(false);
        }
    }

    public void onDialogNegativeClick(NumberPickerDialog dialog) {
        // nothing required
    }

    /**
     * Plain snapshot of the fields compared by compareSettingsWithSaved.
     */
    public static class SavedSettings {
        public RFIDReader.ReaderType readerType;
        public int antennaCount;
        public boolean bnfcTagPopup;
        public boolean bnfcCardBeep;
        public Race.IpAddress[] addresses;
        public boolean bibIsChipId;
        public boolean chipIdHexEncoding;
        public int chipIdLength;
        public int tagCount;
    }

    /**
     * Null until saveCurrentSettings runs and again after discardSavedSettings; while null,
     * compareSettingsWithSaved reports no change.
     */
    private SavedSettings savedSettings;

    /**
     * Asks the server for the account's features and, in the callback, enables tag writing or
     * unchecks the switch. The WebMethod is retained by the application so it stays referenced
     * until the callback releases it.
     */
    private void queryProFeatures() {
        // query for pro features
        WebMethod webMethod = new WebMethod(null, true);
        webMethod.setUseParallelExecutor(true);
        FenraroApplication.getInstance().retainObject(webMethod);
        webMethod.getProFeatures((failedMethod, responseStatus, response) -> {
            FenraroApplication app = FenraroApplication.getInstance();

            // A successful reply first updates the feature set and the tag writing expiry, then
            // checks again. If neither feature is on, the switch is unchecked and a purchase
            // prompt is shown while an activity is still attached.
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                WebMethod.AccountInfo account = (WebMethod.AccountInfo) response;
                if (account != null) {
                    app.updateFeatureSet(account.getProFeatures());
                    app.updateTagWriteFeature(account.getChipWriting(), account.getChipWritingExpiration().getTime());
                }
                if (!app.isTagWriteEnabled() && !app.isChipTimingEnabled()) {
                    writeTags.set(false);
                    BaseActivity activity = (BaseActivity) getActivity();
                    if (activity != null) {
                        Resources resources = getResources();
                        activity.showConfirmDialog(resources.getString(R.string.chip_writing_feature), -100L, resources.getString(R.string.go_fenraro_to_purchase), resources.getString(R.string.close));
                    }
                } else {
                    initTagWriting(true);
                }
            } else {
                // Any other HTTP status just unchecks the switch, without a message.
                writeTags.set(false);
            }
            // Releases the retained WebMethod on every path, so it does not stay referenced.
            app.releaseObject(failedMethod);
        });

    }

    /**
     * Stores the write-tags flag and refreshes the controls; it does nothing when there is no
     * current race.
     */
    private void initTagWriting(boolean enabled) {
        Race race = FenraroApplication.getInstance().getCurrentRace();
        if (race != null) {
            race.setWriteTags(enabled);
            race.save(false);
            updateControls();
        }
    }

    @Override
    public void onDialogNegativeClick(TimePickerDialog dialog) {
        // nothing to do
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // nothing to do
    }

    public void onNamePickerNext(NamePicker fragment, int currentSelection, Intent intent) {
        // nothing
    }

    // Receives NFC reader battery levels and connection status
    class BNFCBroadcastReceiver extends BroadcastReceiver {
        BNFCBroadcastReceiver() {
            super();
        }

        /**
         * Two kinds of broadcast arrive here: a battery level for one reader, or a connection
         * status. A status broadcast refreshes the list and schedules a new battery query.
         */
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.hasExtra("batterylevel") && intent.hasExtra("reader")) {
                // Missing extras give -100 for the level and 1 for the reader; negative levels are
                // ignored, so only real percentages reach the list.
                int percent = intent.getIntExtra("batterylevel", -100);
                int readerId = intent.getIntExtra("reader", 1);
                if (percent >= 0) {
                    batteryLevels.put(readerId, percent);
                    listAdapter.dataSetChanged();
                }
            } else if (intent.hasExtra("status")) {
                // A "disconnected" status clears all levels; any status redraws the list and, one
                // second later on the main thread, asks the Bluetooth NFC service for fresh levels
                // if it exists.
                String status = intent.getStringExtra("status");
                if (status != null && status.equalsIgnoreCase("disconnected")) {
                    batteryLevels.clear();
                }

                listAdapter.dataSetChanged();

                // Refresh battery levels
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (FenraroApplication.getInstance().getBluetoothNFC() != null)
                            FenraroApplication.getInstance().getBluetoothNFC().refreshBatteryLevels();
                    }
                }, 1000);
            }
        }
    }

}
