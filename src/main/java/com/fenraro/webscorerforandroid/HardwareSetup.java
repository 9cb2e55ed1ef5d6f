/*
 * Drives the hardware setup screen, where a race is switched between chip timing, an external
 * photocell timer, a barcode scanner and an external time trigger, and each choice is written to
 * the current Race and saved. Each switch listener either turns a feature off directly or first
 * checks the matching pro-feature flag on the application object; if the flag is missing it
 * fetches the account's features through a WebMethod, whose completion or failure callback
 * re-enters updateState or updateConfigState with the stored opcode. System and trigger choices
 * come back from a NamePicker dialog or a ListPicker activity and are applied by the init methods.
 * After every change, updateControls and setRightNavButtonText redraw the switches and the
 * next-step button from the Race, and showRemoveFragments keeps the scanner and trigger option
 * fragments in step with the Race flags.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenraro.webscorerforandroid.PhotoCellTimer.PhotoCellType;
import com.fenraro.webscorerforandroid.RFIDReader.ReaderType;
import com.fenraro.webscorerforandroid.Race.ScannerType;
import com.fenraro.webscorerforandroid.Race.TimingMode;
import com.fenraro.webscorerforandroid.FenraroApplication.ActivityState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HardwareSetup extends BaseActivity
        implements WebMethod.WebMethodCallback, SelectionView.SelectionViewListener,
                   NamePicker.NamePickerListener, ScanOptionsFragment.ScanOptionsListener {
    /**
     * Trigger type codes. They are used as indexes into the time_triggers and time_triggers_short
     * string arrays and passed to TriggerOptionsFragment, so their order must match the order of
     * those arrays.
     */
    public static final int TT_ARROWKEY  = 0;
    public static final int TT_FLIC      = 1;
    public static final int TT_HID       = 2;
    public static final int TT_CRONOPIC  = 3;

    /**
     * Opcodes stored on a WebMethod. These go out with a user context of -1, so the web callbacks
     * resume them in updateState.
     */
    private static final int WM_CHIPTIMING   = 1;
    private static final int WM_PHOTOCELL    = 2;
    private static final int WM_SCANNER      = 3;
    private static final int WM_TIMETRIGGER  = 4;
    private static final int WM_CRONOPIC     = 5;

    /**
     * These opcodes go out with a user context that is a ReaderType or PhotoCellType integer, or a
     * trigger list index, and the web callbacks resume them in updateConfigState.
     */
    private static final int WM_CHIPTIMING_SYSTEM  = 11;
    private static final int WM_PHOTOCELL_SYSTEM   = 12;

    private static final int WM_SCANNER_TYPE    = 13;
    private static final int WM_TIMETRIGGER_TYPE = 14;

    private WsSwitch chipTiming;
    private SelectionView timingSystem;

    private WsSwitch externalTimer;
    private SelectionView timerSystem;

    private WsSwitch scanner;

    private WsSwitch externalTrigger;
    private SelectionView triggerType;

    /**
     * The trigger options fragment now shown, or null when there is none. showRemoveFragments sets
     * and clears it, and dispatchKeyEvent forwards keys to it.
     */
    private TriggerOptionsFragment tof;

    /**
     * Set from the "RaceControl" intent extra. When true, the hardware switches are disabled and
     * the right nav button stays hidden.
     */
    private boolean raceControl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hardware_setup);

        raceControl = getIntent().getBooleanExtra("RaceControl", false);

        Race r = theApp.getCurrentRace(true);
        Resources res = getResources();
        // Relay races label the back button with the team string; other races use the racer
        // string.
        navBar.setLeftButtonText(r.relayRace() ? res.getString(R.string.team) : 
                res.getString(R.string.racer));
        navBar.setTitle(res.getString(R.string.hardware_setup));
        ((SpinnerNavBar)navBar).setTitleMenu(this, null);

        addToolbarHelpBlogAndSettings(null);
        // In race-control mode the screen is only for viewing, so the spinner and the next-step
        // button are hidden and the left button reads Timing.
        if (raceControl) {
            ((SpinnerNavBar)navBar).hideSpinner();
            navBar.setLeftButtonText(getString(R.string.Timing));
            navBar.hideRightButton(true, navBar.getLeftButtonText());
        } else {
            setRightNavButtonText();
            // Picks the next setup screen in priority order: chip timing, then a non-Cronopic
            // external timer, then an external trigger, then a scanner. For example, a race with
            // both a scanner and a Flic trigger goes to ResultOptions through the trigger branch.
            // Each branch shows an error instead if its system has not been chosen yet.
            setRightButtonOnClickListener(v -> {
                Race race = theApp.getCurrentRace();
                if (race.chipTiming()) {
                    if (race.isChipTimingInitialized())
                        startActivity(RfidSetup.class, 0);
                    else
                        showAlert(getString(R.string.error_no_chip_timing_system), true);
                } else if (race.useExternalTimer() && !race.useCronopic()) {
                    if (race.isPhotoCellInitialized())
                        startActivity(ExternalTimerSetup.class, 0);
                    else
                        showAlert(getString(R.string.error_no_photocell_system), true);
                } else if (race.useExternalTrigger()) {
                    if (race.useFlicButton() || race.useCronopic() || 
                            race.useKbdButton() || race.usePushButton())
                        startActivity(ResultOptions.class, 0);
                    else
                        showAlert(getString(R.string.error_no_trigger_type), true);
                } else if (race.useScanner() && !race.isBluetoothRFIDChipTiming()) {
                    if (race.isScannerTypeInitialized())
                        startActivity(ResultOptions.class, 0);
                    else
                        showAlert(getString(R.string.error_no_scanner_type), true);
                } else
                    startActivity(ResultOptions.class, 0);
                // Returns true to report the tap as handled.
                return true;
            });
        }
        setGestureHandler();

        chipTiming = findViewById(R.id.chiptiming_switch);
        chipTiming.setOnCheckedChangeListener((swtch, isChecked) -> {
            Race r1 = theApp.getCurrentRace();
            if (isChecked) {
                // Chip timing cannot share a race with a non-Cronopic photocell timer, or with a
                // scanner unless the chip system is BRFID. Example: scanner on with LLRP selected
                // gives the scanner error and flips the switch back off.
                if ((r1.useExternalTimer() && !r1.useCronopic()) ||
                    (r1.useScanner() && r1.getChipTimingSystem() != ReaderType.BRFID)) {
                    showAlert(getString(r1.useExternalTimer() ? 
                        R.string.error_photocell_chiptiming : R.string.error_scanner_chiptiming), true);
                    chipTiming.set(false);
                    return;
                }
                // Battery optimization is only requested when chip timing goes from off to on, not
                // when it is already set.
                if (!r1.chipTiming())
                    requestBatteryOptimizationOff();
                updateState(WM_CHIPTIMING);
            } else {
                // Turning chip timing off drops the reader object. A BRFID system also turns the
                // scanner off, because updateState and initChipTimingSystem switch the scanner on
                // together with that system.
                r1.setChipTiming(false);
                if (r1.getChipTimingSystem() == RFIDReader.ReaderType.BRFID)
                    r1.setUseScanner(false);
                r1.setRfidReader(null);
                r1.save(false);
                setRightNavButtonText();
                updateControls();
            }
        });
        timingSystem = findViewById(R.id.chip_settings);
        timingSystem.setListener(this);

        externalTimer = findViewById(R.id.timer_switch);
        externalTimer.setOnCheckedChangeListener((swtch, isChecked) -> {
            Race r1 = theApp.getCurrentRace();
            if (isChecked) {
                if (r1.chipTiming()) {
                    showAlert(getString(R.string.error_photocell_chiptiming), true);
                    externalTimer.set(false);
                    return;
                }
                // A Cronopic trigger already uses the external-timer setting, so a photocell timer
                // cannot be added on top of it.
                if (r1.useExternalTrigger() && r1.useCronopic()) {
                    showAlert(getString(R.string.error_photocell_trigger), true);
                    externalTimer.set(false);
                    return;
                }
                updateState(WM_PHOTOCELL);
            } else {
                // Turning the timer off also clears clock and time synching, which depend on the
                // photocell.
                r1.setUseExternalTimer(false);
                r1.setPcTimer(null);
                r1.setSynchRaceClocks(false);
                r1.setSynchTimes(false);
                r1.save(false);
                setRightNavButtonText();
                updateControls();
            }
        });
        timerSystem = findViewById(R.id.photo_system);
        timerSystem.setListener(this);

        scanner = findViewById(R.id.scanner_switch);
        scanner.setOnCheckedChangeListener((swtch, isChecked) -> {
            Race r1 = theApp.getCurrentRace();
            if (isChecked) {
                if (r1.chipTiming()) {
                    showAlert(getResources().getString(R.string.error_scanner_chiptiming), true);
                    scanner.set(false);
                    return;
                }

                // When the scanner feature is not enabled yet, the account's features are fetched
                // first, and updateState(WM_SCANNER) runs from the web callback.
                if (FenraroApplication.getInstance().isScannerEnabled()) {
                    updateState(WM_SCANNER);
                } else
                    queryProFeatures(WM_SCANNER);
            } else {
                r1.setUseScanner(false);
                r1.save(false);
                showRemoveFragments(r1);
                setRightNavButtonText();
                updateControls();
            }
        });

        externalTrigger = findViewById(R.id.trigger_switch);
        externalTrigger.setOnCheckedChangeListener((swtch, isChecked) -> {
            Race r1 = theApp.getCurrentRace();
            if (isChecked) {
                if (FenraroApplication.getInstance().isMultiDeviceTimingEnabled())
                    updateState(WM_TIMETRIGGER);
                else
                    queryProFeatures(WM_TIMETRIGGER);
            } else {
                // resetTriggerType clears the trigger flags and, for Cronopic, the external-timer
                // settings that the trigger set up.
                r1.setUseExternalTrigger(false);
                resetTriggerType(r1);
                r1.save(false);
                showRemoveFragments(r1);
                setRightNavButtonText();
                updateControls();
            }
        });
        triggerType = findViewById(R.id.trigger_type);
        triggerType.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws from the Race on each start so that changes made on later screens show up when
        // the user returns.
        showRemoveFragments(theApp.getCurrentRace());
        updateControls();

        // See if we need to resume a stack of activities
        if(theApp.canResume()) {
            // Relaunches the next activity recorded on the application's resume stack; an unknown
            // activity id clears the stack instead.
            ActivityState as = theApp.getNextResumeActivcity();
            if(as.getActivityId().compareTo(RfidSetup.class.getName()) == 0)
                    startActivity(RfidSetup.class, 0);
            else if(as.getActivityId().compareTo(ExternalTimerSetup.class.getName()) == 0)
                    startActivity(ExternalTimerSetup.class, 0);
            else if(as.getActivityId().compareTo(ResultOptions.class.getName()) == 0)
                    startActivity(ResultOptions.class, 0);
            else
                theApp.clearResumeStack();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("HARD", String.format("Keycode %d, action %d", event.getKeyCode(),event.getAction()));
        // With a hardware keyboard and a trigger fragment present, every key event goes to the
        // fragment and skips the default handling, so keys can act as triggers.
        if(RaceUtils.hasHardwareKeyboard() && (tof != null))
            return tof.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets every switch, selection label and visibility from the current Race without saving
     * anything, so it can be called after any change.
     */
    private void updateControls() {
        Race r = theApp.getCurrentRace();

        chipTiming.set(r.chipTiming());
        chipTiming.setEnabled(!raceControl);
        timingSystem.setVisibility(r.chipTiming() ? View.VISIBLE:View.GONE);
        if(r.isChipTimingInitialized())
            timingSystem.setSelection(r.getChipTimingSystem().toShortString());
        else
            timingSystem.setSelection(getResources().getString(R.string.choose_one));

        // A Cronopic counts as a trigger here, so the timer switch shows as off and the timer
        // system says "choose one" even though useExternalTimer is true.
        externalTimer.set(r.useExternalTimer() && r.getPcType() != PhotoCellType.Cronopic);
        externalTimer.setEnabled(!raceControl);
        timerSystem.setVisibility(externalTimer.isOn() ? View.VISIBLE:View.GONE);
        if (r.isPhotoCellInitialized() && r.getPcType() != PhotoCellType.Cronopic)
            timerSystem.setSelection(ExternalTimerSetup.photocellTypeToString(r));
        else
            timerSystem.setSelection(getResources().getString(R.string.choose_one));

        // With BRFID chip timing the scanner is driven by the chip system, so its switch is left
        // as is instead of being set from useScanner.
        if (r.chipTiming() && r.getChipTimingSystem() == ReaderType.BRFID)
            scanner.setSilent(false);
        else
            scanner.set(r.useScanner());
        scanner.setEnabled(!raceControl);

        externalTrigger.set(r.useExternalTrigger());
        triggerType.setVisibility(r.useExternalTrigger() ? View.VISIBLE:View.GONE);
        String[] strings = getResources().getStringArray(R.array.time_triggers_short);
        // Maps the trigger flags to the short labels with the TT_ indexes; the keyboard flag is
        // checked first if several are set.
        if (r.useKbdButton())
            triggerType.setSelection(strings[0]);
        else if (r.usePushButton())
            triggerType.setSelection(strings[TT_HID]);
        else if (r.useFlicButton())
            triggerType.setSelection(strings[TT_FLIC]);
        else if (r.useCronopic())
            triggerType.setSelection(strings[TT_CRONOPIC]);
        else
            triggerType.setSelection(getString(R.string.choose_one));
    }

    /**
     * Shows the next-step button with a label that matches the onCreate click handler's priority:
     * Chip, then Timer, then result options. It is hidden in race-control mode or while the
     * scanner options are incomplete.
     */
    private void setRightNavButtonText() {
        Race r = theApp.getCurrentRace();
        Resources res = getResources();
        if (!raceControl && !shouldHideRightButton(r)) {
            navBar.hideRightButton(false);
            if (r.chipTiming())
                navBar.setRightButtonText(res.getString(R.string.Chip));
            else if (r.useExternalTimer() && !r.useCronopic())
                navBar.setRightButtonText(res.getString(R.string.Timer));
            else
                navBar.setRightButtonText(res.getString(R.string.resultoptions));
        } else
            navBar.hideRightButton(true, navBar.getLeftButtonText());
    }

    /**
     * True when a standalone scanner (not BRFID chip timing) has no scan code length or a negative
     * shortest lap. Example: scanner on, chip timing off and scan code length 0 hides the button
     * until the user sets a length.
     */
    private boolean shouldHideRightButton(Race r) {
        return r.useScanner() &&
            (!r.chipTiming() || r.getChipTimingSystem() != ReaderType.BRFID) &&
            (r.getScanCodeLength() == 0 || r.getShortestLap() < 0);
    }

    /**
     * Adds or removes the scan options fragment and the trigger options fragment in one
     * transaction, so both match the Race flags.
     */
    private void showRemoveFragments(Race r) {
        final FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The scan options are shown only for a standalone scanner; with BRFID chip timing the
        // scanner is configured through the chip system.
        if(r.useScanner() && (!r.chipTiming() || r.getChipTimingSystem() != ReaderType.BRFID))
            ft.replace(R.id.scan_settings, new ScanOptionsFragment());
        else {
            Fragment f = fm.findFragmentById(R.id.scan_settings);
            if(f != null)
                ft.remove(f);
        }
        // Chooses the fragment type from the flags in the order Flic, HID, Cronopic, then arrow
        // key as the default. Example: a push button race gets newInstance(TT_HID), which is 2.
        if(r.hasExternalTimeTrigger())
            ft.replace(R.id.trigger_settings, tof =
                TriggerOptionsFragment.newInstance(r.useFlicButton() ? TT_FLIC:
                (r.usePushButton() ? TT_HID : (r.useCronopic() ? TT_CRONOPIC : TT_ARROWKEY))));
        else {
            Fragment f = fm.findFragmentById(R.id.trigger_settings);
            if(f != null)
                ft.remove(f);
            // Clearing tof stops dispatchKeyEvent from sending keys to a fragment that has been
            // removed.
            tof = null;
        }
        ft.commit();
    }

    private void queryProFeatures(int opCode) {
        // A user context of -1 tells the web callbacks to resume in updateState.
        queryProFeatures(opCode, -1);
    }

    private void queryProFeatures(int opCode, int userContext) {
        WebMethod wm = new WebMethod(this, true);
        wm.setOpCode(opCode);
        wm.setUserContext(userContext);
        wm.setUseParallelExecutor(true);
        // The application holds the WebMethod while the request runs; both callbacks release it
        // when they finish.
        theApp.retainObject(wm);
        wm.getProFeatures(); 
    }

    /**
     * Applies the change for a switch opcode once the feature check is done, and saves the Race at
     * the end. Feature checks that fail show the purchase dialog, reset the switch and return
     * before the save.
     */
    private void updateState(int opCode) {
        Race r = theApp.getCurrentRace();
        if(opCode == WM_CHIPTIMING) {
            r.setChipTiming(true);
            setRightNavButtonText();
            // A race with no chip system yet defaults to LLRP. An existing BRFID system brings the
            // scanner back on with it.
            if (r.getChipTimingSystem() == null)
                r.setChipTimingSystem(ReaderType.LLRP);
            else if (r.getChipTimingSystem() == ReaderType.BRFID)
                r.setUseScanner(true);
            // Tag writing is kept only with LLRP readers.
            if (r.getChipTimingSystem() != ReaderType.LLRP)
                r.setWriteTags(false);
            showRemoveFragments(r);
            updateControls();
        } else if(opCode == WM_PHOTOCELL) {
            r.setUseExternalTimer(true);
            setRightNavButtonText();
            // Photocell timing raises the accuracy setting to at least 100; for example, 10
            // becomes 100, while a higher value is kept.
            if (r.getAccuracy() < 100)
                r.setAccuracy(100);
            // At-finish timing mode is switched back to Normal when a photocell timer is turned
            // on.
            if (r.isAtFinishTimingMode())
                r.setTimingMode(TimingMode.Normal);
            updateControls();
        } else if(opCode == WM_SCANNER) {
            // This runs after the web fetch, so the flag now reflects the account. If it is still
            // off, the user gets the purchase prompt, whose extra value 100 is handled in
            // confirmedClicked.
            if (!theApp.isScannerEnabled()) {
                Resources res = getResources();
                showConfirmDialog(res.getString(R.string.scanner_feature), 100, 
                    res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
                scanner.set(false);
                return;
            }
            r.setUseScanner(true);
            r.setUnknownTagBeep(true);
            // Phone scanning treats the bib as the chip id.
            if (r.getScannerType() != null && r.getScannerType() == ScannerType.Phone)
                r.setBibIsChipId(true);
            showRemoveFragments(r);
        } else if(opCode == WM_TIMETRIGGER)  {
            if (!theApp.isMultiDeviceTimingEnabled()) {
                Resources res = getResources();
                showConfirmDialog(res.getString(R.string.time_trigger_feature), 100, 
                    res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
                externalTrigger.set(false);
                return;
            }
            r.setUseExternalTrigger(true);
            showRemoveFragments(r);
            setRightNavButtonText();
            updateControls();
        } else if (opCode == WM_CRONOPIC) {
            if (!theApp.isExternalTimerEnabled()) {
                Resources res = getResources();
                showConfirmDialog(res.getString(R.string.bluetooth_photocell_feature), 100, 
                    res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
                return;
            } else
                initTriggerType(TT_CRONOPIC);
         }
        // Reached only by paths that did not return early, including the Cronopic path whose
        // initTriggerType has already saved.
        r.save(false);
    }

    @Override
    public void svOnSelectionClicked(SelectionView svw, TextView textView) {
        HashMap<String, Object>   bundle = new HashMap<String, Object>();
        ArrayList<String>         strings = new ArrayList<String>();
        Race                      r = FenraroApplication.getInstance().getCurrentRace();
        final String  KEY_CHECKED = "Checked";
        final String  KEY_LIST_TYPE = "ListType";
        final String  KEY_CHOICE_MODE = "ChoiceMode";
        final String  KEY_ALLOW_UNSELECT = "AllowUnselect";
        final String  KEY_INCLUDE_RACERESULT = "IncludeRaceResult";
        final String  KEY_INCLUDE_WTPREADER = "IncludeWTPReader";
        final String  KEY_BACK_BUTTON_TEXT = "BackButtonText";
        final String  KEY_CURRENT_SELECTION = "CurrentSelection";

        // The keys and values in this map are copied into the intent extras that the pickers read.
        bundle.put("DismissOnSelect", true);
        if (svw == timingSystem) {
            Intent intent = new Intent(this, NamePicker.class);
            bundle.put(KEY_LIST_TYPE, 16);
            bundle.put(KEY_CHOICE_MODE, 1);
            bundle.put(KEY_ALLOW_UNSELECT, false);
            bundle.put(KEY_BACK_BUTTON_TEXT, getString(R.string.Hardware));   
            bundle.put(KEY_INCLUDE_RACERESULT, true);
            bundle.put(KEY_INCLUDE_WTPREADER, FenraroApplication.INCLUDE_WTP_READER);
            // Pre-checks the current system, but only once it has been initialized and is not
            // null.
            if (r.isChipTimingInitialized() && r.getChipTimingSystem() != null) {
                strings.add(r.getChipTimingSystem().toString());
                bundle.put(KEY_CURRENT_SELECTION, 0);
            } else
                bundle.put(KEY_CURRENT_SELECTION, -1);
            bundle.put(KEY_CHECKED, strings);
            bundle.put(KEY_CURRENT_SELECTION, 0);
            addExtrasFromHash(intent, bundle);
            NamePicker picker = NamePicker.newInstance(intent, R.id.chip_settings);
            picker.setListener(this);
            picker.show(getFragmentManager(), "name_picker");
        } else if (svw == timerSystem) {
            Intent intent = new Intent(this, NamePicker.class);
            bundle.put("Title", getResources().getString(R.string.photocell_system));
            bundle.put(KEY_LIST_TYPE, 17);
            bundle.put(KEY_CHOICE_MODE, 1);
            bundle.put(KEY_ALLOW_UNSELECT, false);
            bundle.put(KEY_BACK_BUTTON_TEXT, getString(R.string.Hardware));
            if (r.isPhotoCellInitialized() && r.getPcType() != null) {
                strings.add(r.getPcType().toString());
                bundle.put(KEY_CURRENT_SELECTION, 0);
            } else
                bundle.put(KEY_CURRENT_SELECTION, -1);
            bundle.put(KEY_CHECKED, strings);
            addExtrasFromHash(intent, bundle);
            NamePicker picker = NamePicker.newInstance(intent, R.id.photocell_settings);
            picker.setListener(this);
            picker.show(getFragmentManager(), "name_picker");
        } else if (svw == triggerType) {
            Intent intent = new Intent(this, ListPicker.class);
            Resources res = getResources();
            bundle.put("Title", res.getString(R.string.select_trigger_type));
            bundle.put("Help", res.getString(R.string.select_trigger_help));
            bundle.put("MultiSelect", false);
            bundle.put("Unselect", false);
            bundle.put("HideNextButton", true);
            bundle.put(KEY_BACK_BUTTON_TEXT, res.getString(R.string.Hardware));
            bundle.put("First", 1);
            bundle.put("Last", 0);
            ArrayList<String> extras = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.time_triggers)));
            bundle.put("Extras", extras);
            // Pre-checks the current trigger in the full-label list using the TT_ order: keyboard
            // 0, push button 2, otherwise Flic 1 or Cronopic 3.
            if (r.hasExternalTimeTrigger()) {
                if (r.useKbdButton())
                    strings.add(extras.get(0));
                else if (r.usePushButton())
                    strings.add(extras.get(2));
                else
                    strings.add(extras.get(r.useFlicButton() ? 1:3));
            }
            bundle.put(KEY_CHECKED, strings);
            addExtrasFromHash(intent, bundle);
            // The view id doubles as the request code, and onActivityResult matches on it.
            startActivityForResult(intent, R.id.trigger_type);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Applies the trigger type picked in the ListPicker. Only the first selected index is
        // used, and a cancelled or empty result leaves the Race unchanged.
        if (requestCode == R.id.trigger_type) {
            if (resultCode == Activity.RESULT_OK) {
                int[] selectedIndexes = intent.getIntArrayExtra("Indexes");
                if (selectedIndexes != null && selectedIndexes.length > 0) {
                    // A Cronopic is checked in this order: conflict with a photocell timer, an
                    // Android N minimum, and then the external-timer feature, which is fetched if
                    // missing.
                    if (selectedIndexes[0] == TT_CRONOPIC) {
                        Race r = FenraroApplication.getInstance().getCurrentRace();
                        if (r.useExternalTimer() && !r.useCronopic())
                            showAlert(getString(R.string.error_photocell_trigger), true);
                        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                            showAlert(getString(R.string.chronopic_requires), true);
                        else if (FenraroApplication.getInstance().isExternalTimerEnabled())
                            initTriggerType(selectedIndexes[0]);
                        else
                            queryProFeatures(WM_CRONOPIC);
                    } else if (selectedIndexes[0] == TT_ARROWKEY || 
                            FenraroApplication.getInstance().isMultiDeviceTimingEnabled()) {
                        initTriggerType(selectedIndexes[0]);
                    } else
                        queryProFeatures(WM_TIMETRIGGER_TYPE, selectedIndexes[0]);
                }
            }
        }
    }

    /**
     * Resumes a system or trigger selection after the feature fetch. The context holds the enum
     * integer or list index that was stored when the request was sent.
     */
    private void updateConfigState(int opCode, int context) {
        Race r = FenraroApplication.getInstance().getCurrentRace();
        if (r == null)
            return;
        if (opCode == WM_CHIPTIMING_SYSTEM) {
            ReaderType t = ReaderType.fromInteger(context);
            // A reader is allowed with full chip timing, or with tag writing alone when the reader
            // is LLRP.
            if (theApp.isChipTimingEnabled() || 
                    (theApp.isTagWriteEnabled() && 
                        t == ReaderType.LLRP))
                initChipTimingSystem(ReaderType.fromInteger(context), r);
            else {
                Resources res = getResources();
                showConfirmDialog(res.getString(R.string.chip_timing_feature), 100, 
                        res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
                chipTiming.set(false);
                // Without the feature, the chip system is marked uninitialized, so the next-step
                // button shows an error until a system is chosen.
                r.setChipTimingInitialized(false);
                r.save(false);
            }
        } else if (opCode == WM_PHOTOCELL_SYSTEM) {
            if (theApp.isExternalTimerEnabled())
                initPhotocellSystem(PhotoCellType.fromInteger(context), r);
            else {
                Resources res = getResources();
                showConfirmDialog(res.getString(R.string.photo_cell_feature), 100, 
                        res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
                externalTimer.set(false);
            }
        } else if (opCode == WM_TIMETRIGGER_TYPE) {
            if (theApp.isMultiDeviceTimingEnabled())
                initTriggerType(context);
            else {
                Resources res = getResources();
                showConfirmDialog(res.getString(R.string.time_trigger_feature), 100, 
                        res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
                externalTrigger.set(false);
            }
        }
    }
    
    @Override
    protected void confirmedClicked(long extra) {
        if (extra == 100) {
            UrlNavigator n = new UrlNavigator(this);
            n.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(),
                theApp.getAccountPassword(), getString(R.string.update_subscription), 
                    getString(R.string.Hardware));
        }
    }

    /**
     * Switches the race to a new chip reader type and resets the settings that depend on it, then
     * saves and redraws.
     */
    private void initChipTimingSystem(ReaderType rt, Race r) {
        // Drops any reader built for the previous system so that a new one is made for this type.
        r.setRfidReader(null);
        r.setChipTimingSystem(rt);
        // The scanner flag follows the chip system: on for BRFID and off for any other type.
        r.setUseScanner(r.getChipTimingSystem() == ReaderType.BRFID);
        if (r.getChipTimingSystem() != ReaderType.LLRP)
            r.setWriteTags(false);
        // Tag counts of zero or less are raised to 1.
        if (r.getTagCount() <= 0)
            r.setTagCount(1);
        // NFC systems reset the read delay, id length, hex encoding and chip start; BNFC also gets
        // one antenna when none is set.
        if (r.isNFCChipTiming()) {
            r.setChipReadDelay(0);
            r.setChipIdLength(-1);
            r.setChipIdHexEncoding(false);
            r.setChipStart(false);
            if (r.getChipTimingSystem() == ReaderType.BNFC && r.getAntennaCount() == 0)
                r.setAntennaCount(1);
        } else if (r.getChipTimingSystem() == ReaderType.BRFID) {
            r.setChipStart(false);
            r.setChipReadDelay(0);
            showRemoveFragments(r);
        } else {
            // For the remaining reader types, every non-zero reader port is reset to 0 and the
            // addresses are saved.
            Race.IpAddress[] addresses = r.getReaderAddresses();
            if (addresses != null) {
                for (Race.IpAddress ip : addresses) {
                    if (ip.port != 0)
                        ip.port = 0;
                }
                r.saveAddresses();
            }
        }
        r.setChipTimingInitialized(true);
        timingSystem.setSelection(r.getChipTimingSystem().toString());
        r.save(false);
        updateControls();
        setRightNavButtonText();
    }

    /**
     * Records the photocell type and its connection type: 2 for Cronopic and FDS, 1 for every
     * other type. Cronopic also turns off time synching.
     */
    private void initPhotocellSystem(PhotoCellType pct, Race r) {
        r.setPcType(pct);
        if (r.getPcType() == PhotoCellType.Cronopic) {
            r.setPcConnectionType(2);
            r.setSynchTimes(false);
        } else if (r.getPcType() == PhotoCellType.FDS)
            r.setPcConnectionType(2);
        else
            r.setPcConnectionType(1);
        r.setPhotoCellInitialized(true);
        r.save(false);
        updateControls();
        setRightNavButtonText();
    }

    /**
     * Sets the single trigger type given by a TT_ code. Earlier flags are cleared first, so
     * exactly one of the keyboard, Flic and push button flags ends up true, or none for Cronopic.
     */
    private void initTriggerType(int type) {
        Race r = FenraroApplication.getInstance().getCurrentRace();
        resetTriggerType(r);
        r.setUseFlicButton(type == TT_FLIC);
        r.setUseKbdButton(type == TT_ARROWKEY);
        r.setUsePushButton(type == TT_HID);
        // A Cronopic trigger works through the external-timer path, which is why the timer switch
        // logic checks useCronopic.
        if (type == TT_CRONOPIC) {
            r.setUseExternalTimer(true);
            r.setPcType(PhotoCellType.Cronopic);
            r.setPcConnectionType(2);
            r.setSynchTimes(false);
        }
        r.save(false);
        showRemoveFragments(r);
        updateControls();
    }

    /**
     * Clears all trigger flags. If a Cronopic was in use, the external timer is returned to an
     * uninitialized AlgeTiming photocell with connection type 1.
     */
    private void resetTriggerType(Race r) {
        r.setUseKbdButton(false);
        r.setUsePushButton(false);
        r.setUseFlicButton(false);
        if (r.useCronopic()) {
            r.setUseExternalTimer(false);
            r.setPcType(PhotoCellType.AlgeTiming);
            r.setPcConnectionType(1);
            r.setPhotoCellInitialized(false);
        }
    }
    
    @Override
    public void onNameAdded(NamePicker picker, String name, int index) {
    }
    
    @Override
    public void onNamePickerNext(NamePicker picker, int index, Intent intent) {
    }

    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Race r = FenraroApplication.getInstance().getCurrentRace();
            if (requestCode == R.id.chip_settings) {
                String sel = data.getStringExtra("Selection");
                if (sel != null) {
                    ReaderType t = ReaderType.fromString(sel);
                    if (FenraroApplication.getInstance().isChipTimingEnabled() ||
                            (FenraroApplication.getInstance().isTagWriteEnabled() && 
                                    t == ReaderType.LLRP))
                        initChipTimingSystem(t, r);
                    else
                        queryProFeatures(WM_CHIPTIMING_SYSTEM, t.toInteger());
                }
            } else if (requestCode == R.id.photocell_settings) {
                String sel = data.getStringExtra("Selection");
                if (sel != null) {
                    if (FenraroApplication.getInstance().isExternalTimerEnabled())
                        initPhotocellSystem(PhotoCellType.fromString(sel), r);
                    else
                        queryProFeatures(WM_PHOTOCELL_SYSTEM, PhotoCellType.fromString(sel).toInteger());
                }
            }
        }
    }

    @Override
    public boolean onScannerSelected(ScannerType st) {
        if (!theApp.isScannerEnabled()) {
            Resources res = getResources();
            showConfirmDialog(res.getString(R.string.scanner_feature), 100, 
                    res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
            scanner.set(false);
            return false;
        }
        return true;
    }

    @Override
    public void onPartialScanCode(boolean useAlt) {
        setRightNavButtonText();
    }

    @Override
    public void onScanCodeLength(int i) {
        setRightNavButtonText();
    }

    @Override
    public void onBarCodeRescans(long i) {
        setRightNavButtonText();
    }

    @Override
    public void webMethodCompleted(WebMethod wm, Object obj) {
        WebMethod.AccountInfo ai = (WebMethod.AccountInfo)obj;
        if (ai != null) {
            theApp.updateFeatureSet(ai.getProFeatures());
            theApp.updateTagWriteFeature(ai.getChipWriting(), ai.getChipWritingExpiration().getTime());
        }
        if (wm.getUserContext() == -1)
            updateState(wm.getOpCode());
        else
            updateConfigState(wm.getOpCode(), wm.getUserContext());
        theApp.releaseObject(wm);
    }

    @Override
    public void webMethodFailed(WebMethod wm, String errorMessage, int errorCode) {
        // A failed fetch still resumes the step, which checks the cached flags and may show the
        // purchase prompt.
        if (wm.getUserContext() == -1)
            updateState(wm.getOpCode());
        else
            updateConfigState(wm.getOpCode(), wm.getUserContext());
        theApp.releaseObject(wm);
    }
}
