package com.fenraro.webscorerforandroid;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RacerBoxFragment extends Fragment implements
        View.OnClickListener,
        DialogInterface.OnClickListener,
        InputMethod.InputListener,
        TimeEditFragment.TimeEditFragmentListener,
        TimeEditor.TimeEditorListener,
        SplitManager.SplitManagerListener
    {

    private FenraroApplication theApp;
    private Race race;
    private Resources resources;
    private RaceFinish raceFinish;
    private RaceTimer raceTimer;
    private View.OnClickListener onArrowClick;

    private ControlDialog controlDialog;    // Active control dialog
    private ControlDialog dlgFrame;         // Fixed control dialog frame
    private TimeEditFragment timeEditFragment = null;

    private int tapMode = 0;
    private int lcMode = 0;

    private boolean numPadVisible;
    private int viewMode;
    private int activeColumn;
    private int rows;
    private int rowHeight;
    private int defaultRowHeight;
    private int hMargin;
    private int columnWidth;
    private Racer lastTappedRacer;
    private FastTapView fastTapLayout;
    private SplitManager splitManager;
    private SplitSubview splitSubview;
    private boolean refreshSplits;
    private boolean showDifference;
    private Racer activeRacer;
    private int newSplitRow;
    private Racer currentSplitRacer;
    private int normalModeRowHeight;
    private boolean splitTimer; /* Split only timer */

    /**
     * Displays the race control dialog.
     *
     * @param onDialogClick The dialog click listener to use.
     */
    public void openRaceControlDialog(ControlDialog.OnDialogClickListener onDialogClick) {
        // Only one control dialog may be open at a time. Every dialog type reuses the single
        // dlgFrame, so opening a second one would overwrite the first one's buttons and listener.
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(1);
        controlDialog.setTitle(resources.getString(R.string.choose_race_control));
        controlDialog.setOnDialogClick(onDialogClick);
        controlDialog.addButton(1,
                resources.getString(R.string.Restart_race),
                resources.getString(R.string.False_start));
        // Restart wave is offered for manual wave starts with a restartable wave. In split-time
        // mode this also requires that the race start is recorded.
        if ((race.getTimingMode() != Race.TimingMode.SplitTime || race.recordRaceStart()) &&
                race.isManualWaveStart() && race.anyRestartableWaves()) {
            controlDialog.addButton(2,
                    resources.getString(R.string.Restart_wave),
                    resources.getString(R.string.False_start));
        }
        controlDialog.addButton(3,
                resources.getString(R.string.Finish_race),
                resources.getString(R.string.Race_completed));
        if (theApp.isPro()) {
            if (race.useStartList()) {
                if (race.getTimingMode() != Race.TimingMode.SplitTime && race.multiDistance() && race.timeLimited()) {
                    // Finish wave needs at least one wave still running, and Unfinish wave needs
                    // at least one finished wave.
                    if (raceTimer.getActiveWaves().size() > 0)
                        controlDialog.addButton(4,
                                resources.getString(R.string.Finish_wave),
                                resources.getString(R.string.Wave_completed));
                    if (raceTimer.getFinishedWaves().size() > 0) {
                        controlDialog.addButton(13,
                                resources.getString(R.string.Unfinish_wave),
                                resources.getString(R.string.Cancel_finish));
                    }
                }
                if (!splitTimer) {
                    if (!race.isAtFinishTimingMode() && race.getRole() != Race.DeviceRole.Client) {
                        controlDialog.addButton(5,
                                resources.getString(R.string.Live_results),
                                resources.getString(R.string.View_Update));
                    } else {
                        if (!race.namesInAnyOrder()) {
                            if (race.isAtFinishTimingMode()) {
                                controlDialog.addButton(7,
                                        resources.getString(R.string.Set_seq_nr),
                                        resources.getString(R.string.For_bib_sync));
                            }
                        }
                    }
                    controlDialog.addButton(6,
                            resources.getString(R.string.Timing_mode),
                            resources.getString(R.string.View_Update));
                    if (race.chipTiming()) {
                        if (race.isNFCChipTiming() || race.isBluetoothRFIDChipTiming()) {
                            controlDialog.addButton(11,
                                    resources.getString(R.string.Chip_timing),
                                    resources.getString(R.string.Settings));
                        } else {
                            controlDialog.addButton(19,
                                    resources.getString(R.string.Chip_timing),
                                    resources.getString(R.string.View_Update));
                        }
                    }
                    if (race.useExternalTimer()) {
                        controlDialog.addButton(12,
                                race.getPcType().toString(),
                                resources.getString(R.string.Settings));
                    }
                    if (race.useStartList()) {
                        controlDialog.addButton(17,
                                resources.getString(R.string.Settings),
                                resources.getString(R.string.View_Update));
                    }
                }
            }
        }
        openDialog();
        raceFinish.setStatusText(resources.getString(R.string.race_control));
    }

    /**
     * Lap control dialog.
     */
    public void openLapControlDialog() {
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(4);
        controlDialog.setTitle(resources.getString(R.string.choose_and_tap));
        if (!race.timeLimited()) {
            controlDialog.addButton(24,
                    resources.getString(R.string.Finish_racer),
                    resources.getString(R.string.Time_at_last_lap));
            controlDialog.addButton(21,
                    resources.getString(R.string.Pull_racer),
                    resources.getString(R.string.Laps_behind));
        } else {
            controlDialog.addButton(24,
                    resources.getString(R.string.Finish_racer),
                    resources.getString(R.string.Time_at_last_lap));
            int countUnfinishedDistances = raceTimer.getUnfinishedDistances(true, true).size();
            // Set last lap is offered only while some distance still has laps left to finish.
            if (countUnfinishedDistances > 0)
                controlDialog.addButton(26,
                        resources.getString(R.string.Set_last_lap),
                        resources.getString(R.string.Next_lap_finish));
        }
        controlDialog.addButton(20,
                resources.getString(R.string.Move_to_next),
                resources.getString(R.string.Missed_lap));
        controlDialog.addButton(25,
                resources.getString(R.string.Cancel_move),
                resources.getString(R.string.Undo_missed_lap));
        controlDialog.addButton(22,
                resources.getString(R.string.All_to_lead_lap),
                resources.getString(R.string.Skip_lap));
        controlDialog.addButton(23,
                resources.getString(R.string.lc_dns),
                resources.getString(R.string.with_zero_laps));
        controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(int buttonId, ControlButton button) {
                // Buttons 20, 21, 24 and 25 only set the lap mode and wait for a racer tap.
                // Buttons 26, 22 and 23 also act immediately on the dialog.
                switch (buttonId) {
                    case 20:
                        lcMode = 1;
                        break;
                    case 21:
                        lcMode = 2;
                        break;
                    case 25:
                        lcMode = 4;
                        break;
                    case 24:
                        lcMode = 3;
                        break;
                    case 26:
                        lcMode = 5;
                        onSetLastLap(controlDialog);
                        break;
                    case 22:
                        lcMode = 6;
                        onAllToLeadLap(controlDialog);
                        break;
                    case 23:
                        lcMode = 7;
                        onMarkAllDns(controlDialog);
                        break;
                }
                raceFinish.setStatusText(lapControlStatus(buttonId));
            }

            @Override
            public void onLongClick(int buttonId, ControlButton button) { }
            @Override
            public void onCancelClick() {
                closeDialog(false);
            }
        });
        openDialog();
        controlDialog.selectButton(24);
        // The tap and lap modes must be set after openDialog, because openDialog ends with
        // resetTapMode and would clear them. These values match a tap on the preselected Finish
        // racer button (id 24 maps to lcMode 3).
        tapMode = 6;
        lcMode = 3;
        raceFinish.setStatusText(lapControlStatus(24));
    }

    public String lapControlStatus(int buttonId) {
        if (buttonId < 0)
            return getString(R.string.lap_control_status);
        String[] statusMsgs = resources.getStringArray(R.array.lapcontrol_status);
        if (race.timeLimited() && buttonId >= 24) {
            // In a time-limited race the ids 24 and 26 trade status entries before indexing, so 24
            // becomes 26 (entry 6) and 26 becomes 24 (entry 4), while 25 stays at entry 5. Outside
            // time-limited races, id 24 maps to entry 4 directly.
            buttonId = 50 - buttonId;
        }
        int statusMessage = buttonId - 20;
        // Ids past the end of the status array fall back to the generic lap control status.
        return (statusMessage < statusMsgs.length) ? statusMsgs[statusMessage] : getString(R.string.lap_control_status);

    }

    public void openDnsDnfDsqDialog() {
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(3);
        controlDialog.setTitle(resources.getString(R.string.choose_and_tap));
        controlDialog.addButton(12, getString(R.string.DNS),
                getString(R.string.didnotstart));
        controlDialog.addButton(13, getString(R.string.DNF),
                getString(R.string.didnotfinish));
        controlDialog.addButton(14, getString(R.string.DSQ),
                getString(R.string.disqualified));
        controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(int buttonId, ControlButton button) {
                if (buttonId == 12) {
                    tapMode = 3;
                } else if (buttonId == 13) {
                    tapMode = 4;
                } else {
                    tapMode = 5;
                }
                String[] statusMessages = resources.getStringArray(R.array.dnsdnfdsq_status);
                // Button ids 12, 13 and 14 give tapMode 3, 4 and 5, so tapMode - 3 indexes entries
                // 0 to 2 of the status array. Any id other than 12 or 13 is treated as DSQ.
                raceFinish.setStatusText(statusMessages[tapMode - 3]);
            }

            @Override
            public void onLongClick(int buttonId, ControlButton button) { }
            @Override
            public void onCancelClick() {
                closeDnsDnfDsqDialog(false);
            }
        });
        openDialog();
        controlDialog.selectButton(12);
        // Set after openDialog, which resets the tap mode, so that DNS is armed for the next tap
        // to match the preselected button.
        tapMode = 3;
        String[] statusMessages = resources.getStringArray(R.array.dnsdnfdsq_status);
        raceFinish.setStatusText(statusMessages[0]);
    }

    public void closeDnsDnfDsqDialog (boolean autoClose) {
        // The tap mode is reset before closing, so a DNS, DNF or DSQ mode does not survive the
        // dialog.
        resetTapMode();
        closeDialog(autoClose);
    }

    /**
     * Sets the active column from the position of the given RacerBox.
     */
    private void setActiveColumn(RacerBox racerBox) {
        Resources res = getResources();
        // Two normal-mode rows plus the fast tap top margin are kept clear of racer rows.
        int buttonHeight = normalModeRowHeight * 2 + res.getDimensionPixelSize(R.dimen.fasttap_top_margin);
        int availableHeight = getAvailableHeight() - buttonHeight;
        // When no full row fits, the active column is left unchanged.
        int rowsPerCol = availableHeight / defaultRowHeight;
        if (rowsPerCol == 0) return;
        ColumnLayout.LayoutParams params = (ColumnLayout.LayoutParams) racerBox.getLayoutParams();
        if (params != null) {
            // Converts the box position to a running row index across all columns, then divides by
            // the rows shown per screen column, all in integer math. For example, with hMargin 10,
            // columnWidth 200, x 410, rows 8, y 150, rowHeight 50 and rowsPerCol 6: column 2 times
            // 8 plus row 3 gives 19, and 19 / 6 gives active column 3.
            activeColumn = ((params.x - hMargin) / columnWidth * rows + params.y / rowHeight) / rowsPerCol;
        }
    }

    /**
     * Displays the correction dialog for a racer.
     */
    private void openCorrectionDialog(Racer racer, int options, Object context, ControlDialog.OnDialogClickListener onDialogClick) {
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(2);
        String title = String.format(Locale.getDefault(),"%s", racer.getDisplayName());
        controlDialog.setTitle(title);
        controlDialog.setOnDialogClick(onDialogClick);
        controlDialog.setUserContext(context);
        controlDialog.setRacer(racer);
        activeRacer = racer;
        if (viewMode == 0 && context instanceof RacerBox) {
            setActiveColumn((RacerBox) context);
        }

        // Option bits double as button ids: 1 cancel, 2 swap, 0x40 edit sequence.
        if ((options & 1) != 0) {
            controlDialog.addButton(1,
                    resources.getString(R.string.Cancel_Tap),
                    resources.getString(R.string.Accidental_tap));
        }
        if ((options & 2) != 0) {
            controlDialog.addButton(2,
                    resources.getString(race.useBibs() ? R.string.Swap_Tap : R.string.Swap_Name),
                    resources.getString(R.string.Wrong_racer));
        }
        if ((options & 0x40) != 0) {
            controlDialog.addButton(64,
                    resources.getString(R.string.Edit_Seq),
                    resources.getString(R.string.Edit_sequence));
        }
        // With exactly one option the action is triggered at once instead of showing a one-button
        // dialog.
        if (controlDialog.getButtonCount() == 1) {
            controlDialog.clickButton(controlDialog.getFirstButtonId());
        } else {
            openDialog();
        }
    }

    /*
     * Displays the correction dialog.
     */
    private void openCorrectionDialog(Tap thisTap, 
                int options, 
                Object context,
                ControlDialog.OnDialogClickListener onDialogClick) {
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(2);
        Racer racer = thisTap.getRacer();
        String title;
        // Without a racer, the title comes from a format resource that takes the tap sequence
        // number. With a racer, it shows the sequence number, the name and the tap time at race
        // accuracy.
        if (racer != null) {
            String seqPrefix = String.format("%s%d: ", getString(R.string.Seq_Number), thisTap.getSequenceNumber());
            title = String.format(Locale.getDefault(),"%s%s %s", seqPrefix,
                    racer.getDisplayName(), Racer.formatTime(thisTap.getTapTime(), race.getAccuracy()));

        } else {
            title = String.format(Locale.getDefault(), resources.getString(R.string.Choose_correction_option), thisTap.getSequenceNumber());
        }
        controlDialog.setTitle(title);
        controlDialog.setOnDialogClick(onDialogClick);
        controlDialog.setUserContext(context);
        controlDialog.setRacer(racer);
        activeRacer = racer;
        if (viewMode == 0 && context instanceof RacerBox) {
            setActiveColumn((RacerBox) context);
        }
        if ((options & 1) != 0) {
            controlDialog.addButton(1,
                    resources.getString(R.string.Cancel_Tap),
                    resources.getString(R.string.Accidental_tap));
        }
        ControlButton swap = null;
        if ((options & 2) != 0) {
            swap = controlDialog.addButton(2,
                    resources.getString(race.useBibs() ? R.string.Swap_Tap : R.string.Swap_Name),
                    resources.getString(R.string.Wrong_racer));
        }
        if ((options & 0x40) != 0) {
            controlDialog.addButton(64,
                    resources.getString(R.string.Edit_Seq),
                    resources.getString(R.string.Edit_sequence));
        }
        if ((options & 4) != 0) {
            controlDialog.addButton(4,
                    resources.getString(race.useBibs() ? R.string.No_Bib : R.string.No_Name),
                    resources.getString(race.useBibs() ? R.string.Unknown_bib : R.string.Unknown_racer));
        }
        if ((options & 0x10) != 0) {
            controlDialog.addButton(16,
                    resources.getString(R.string.Finish_Racer),
                    resources.getString(R.string.Missed_laps));
        }
        if ((options & 8) != 0) {
            controlDialog.addButton(8,
                    resources.getString(R.string.Skip_Lap),
                    resources.getString(R.string.Missed_lap));
        }
        if ((options & 0x20) != 0) {
            controlDialog.addButton(32,
                    resources.getString(R.string.Restart_Racer),
                    resources.getString(R.string.Late_correction));
        }
        // A single option is applied at once without showing the dialog. The exception is when the
        // mask is exactly 2 (swap only): the dialog still opens, so the swap runs through the
        // visible dialog below.
        if ((controlDialog.getButtonCount() == 1) && (options != 2)) {
            controlDialog.clickButton(controlDialog.getFirstButtonId());
        } else {
            openDialog();
            // When swap is offered without cancel, the swap button is selected and its click is
            // delivered straight away. The user starts in swap mode without a second tap. The swap
            // button is never null here, because bit 2 added it above.
            if ((options & 2) != 0 && (options & 1) == 0) {
                controlDialog.selectButton(2);
                onDialogClick.onClick(2, swap);
            }
        }
    }

    /**
     * Opens split view.
     */
    public void openSplitView() {
        resetSortOrder(false);
        // The arrow listener is created once and reused on later openings of the split view.
        if (onArrowClick == null) {
            onArrowClick = new View.OnClickListener() {
                public void onClick(View view) {
                    // The clicked view's tag must hold a LapResult. The racer info screen then
                    // receives a one-racer list.
                    LapResult lapResult = (LapResult) view.getTag();
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("AddRacer", false);
                    extras.put("ListType", 2);
                    extras.put("Position", 0);
                    extras.put("RacerId", lapResult.getRacer().getId());
                    extras.put("ViewOnly",false);
                    ArrayList<Racer> racerList = new ArrayList<>();
                    racerList.add(lapResult.getRacer());
                    theApp.setCurrentList(racerList);
                    // Marks the split view for reloading after the racer info screen may have
                    // changed the racer.
                    refreshSplits = true;
                    raceFinish.startNonResumableActivity(RacerInfo.class, extras, false);
                }
            };
        }
        // A new SplitManager is built on each opening, and isSplitViewOpen depends on it being
        // non-null.
        splitManager = new SplitManager(null, raceTimer, false, true, this);
        clearRacerView(false);
        initSplitView();
        newSplitRow = -1;
        // The last tapped racer is made current before the data refresh, and the list is then
        // scrolled to that position.
        if (lastTappedRacer != null)
            splitManager.setCurrent(lastTappedRacer);
        splitDataSetChanged(true);
        if (lastTappedRacer != null) {
            int totalRows = splitManager.getCurrentPosition();
            postSplitSetSelection(totalRows);
        }
        // The racer view is rebuilt only while the number pad is hidden.
        if (!numPadVisible)
            initRacerView(-1);
        updateSplitStatus(splitManager);
    }

    /**
     * Closes split view.
     */
    public void closeSplitView() {
        resetTapMode();
        clearRacerView(false);
        if (splitManager != null) {
            splitManager.shutdown(getActivity());
        }
        // The manager is cleared before the refresh, so the split view reports as closed from here
        // on.
        splitManager = null;
        splitSubview.setVisibility(View.GONE);
        splitDataSetChanged(false);
        // In fast tap mode, the fast tap layout hidden by initSplitView is shown again.
        if (viewMode == 1) {
            fastTapLayout.setVisibility(View.VISIBLE);
        }
        if (!numPadVisible)
            initRacerView(-1);
        raceFinish.setDefaultStatus();
        // Leaving the split view switches off adjusted times and scrolling suspension.
        race.setAdjustTimes(false);
        race.setSuspendScrolling(false);
    }

    /**
     * Initializes the display for split viewing
     */
    public void initSplitView() {
        if (viewMode == 1) {
            fastTapLayout.setVisibility(View.GONE);
        }
        splitSubview.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) splitSubview.getLayoutParams();
        // The split list takes the fast tap area. It gives up room for an open control dialog, or
        // for the time editor when the number pad is hidden.
        layoutParams.height = getFastTapHeight();
        if (numPadVisible) {
            // With the number pad visible, no top margin is kept.
            layoutParams.topMargin = 0;
        } else {
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.fasttap_top_margin);
        }
        if (controlDialog != null || (timeEditFragment != null && !numPadVisible)) {
            layoutParams.height -= getDialogHeight();
        }
        splitSubview.setLayoutParams(layoutParams);
        race.setSuspendScrolling(false);
    }

    /**
     * Checks whether split view is open.
     *
     * @return True if open.
     */
    public boolean isSplitViewOpen() {
        return splitManager != null;
    }

    public boolean isSplitLaps() {
        if (splitManager != null) {
            return splitManager.isLapTimes();
        }
        return false;
    }

    /**
     * Sets lap (true) or split (false) times in split view.
     * @param lapTimes True to set laps.
     */
    public void setSplitLaps(boolean lapTimes) {
        LapResult lapResult;
        if (splitManager == null) {
            return;
        }
        // The current result is read before switching between lap and split times, so the same
        // racer can be reselected in the rebuilt result set.
        lapResult = splitManager.getCurrentResult();
        splitManager.setLapTimes(lapTimes);
        splitManager.refreshResultSet();
        if (lapResult != null) {
            splitManager.setCurrentPosition(splitManager.locateRacerRecord(lapResult.getRacer()));
        }
        splitDataSetChanged(false);
        updateSplitStatus(splitManager);
    }

    /**
     * Selects the next distance in split view.
     */
    public void nextDistance() {
        if (splitManager == null) {
            return;
        }
        splitManager.nextDistance();
        splitDataSetChanged(false);
        updateSplitStatus(splitManager);
    }

    /**
     * Select the next category in split view.
     */
    public void nextCategory() {
        if (splitManager == null) {
            return;
        }
        splitManager.nextCategory();
        splitDataSetChanged(false);
        updateSplitStatus(splitManager);
    }

    /**
     * Select the next lap in split view.
     */
    public void nextLap() {
        if (splitManager == null) {
            return;
        }
        splitManager.nextLap();
        splitDataSetChanged(false);
        updateSplitStatus(splitManager);
    }

    public boolean isShowDifference() {
        return showDifference;
    }

    public void setShowDifference(boolean showDiff) {
        showDifference = showDiff;
        splitDataSetChanged(false);
    }

    /**
     * Request recalculation of times.
     *
     * @param postpone True to postpone recalc.
     */
    public void adjustTimes(boolean postpone) {
        if (splitManager == null) {
            return;
        }
        // The current racer is kept in a field, so that a deferred recalculation can reselect the
        // same racer in onCalculateAdjustedTimes.
        LapResult lapResult = splitManager.getCurrentResult();
        if (lapResult != null) {
            currentSplitRacer = lapResult.getRacer();
        } else {
            currentSplitRacer = null;
        }
        splitManager.initResultSet(false);
        // When postponed, only the result set is rebuilt. Places, selection and display wait for
        // onCalculateAdjustedTimes.
        if (!postpone) {
            splitManager.recalcPlace();
            if (currentSplitRacer != null) {
                splitManager.setCurrentPosition(splitManager.locateRacerRecord(currentSplitRacer));
            }
            splitDataSetChanged(false);
            updateSplitStatus(splitManager);
        }
    }

    /**
     * Sort split view results.
     */
    public void sortSplits() {
        if (splitManager == null) {
            return;
        }
        splitManager.sort(true);
        splitDataSetChanged(false);
        String sortedOn = getString(R.string.results_sorted);
        raceFinish.setStatusText(String.format(Locale.getDefault(), sortedOn, splitManager.getSortOrder()));
    }

    /**
     * Callback when the split manager is done recalculating adjusted times.
     * @param manager   SplitManager reference.
     * @param results   The recalc results.
     */
    @Override
    public void onCalculateAdjustedTimes(SplitManager manager, ArrayList<LapResult> results) {
        // Results are sorted by time before places are recalculated, so places follow the adjusted
        // times.
        manager.sortbyTime(true);
        manager.recalcPlace();
        if (currentSplitRacer != null) {
            manager.setCurrentPosition(manager.locateRacerRecord(currentSplitRacer));
        }
        splitDataSetChanged(false);
        updateSplitStatus(manager);
    }

    private void updateSplitStatus(SplitManager manager) {
        if (manager.sortedByTime()) {
            String title = manager.getTitle();
            long timeToLeader = manager.diffToLeader();
            // A zero gap shows just the title. A "+" is prefixed only for positive gaps, so the
            // racer is behind the leader.
            if (timeToLeader != 0L) {
                raceFinish.setStatusText(String.format(Locale.getDefault(), "%s %s%s",
                        title,
                        (timeToLeader > 0L ? "+" : ""),
                        Racer.formatTimeWithSign(timeToLeader, race.getAccuracy(), false)));
            } else {
                raceFinish.setStatusText(title);
            }
        } else {
            String sortedBy = getString(R.string.results_sorted);
            raceFinish.setStatusText(String.format(Locale.getDefault(), sortedBy, manager.getSortOrder()));
        }
    }

    /**
     * Opens the active control dialog and locks the screen orientation.
     */
    public void openDialog() {
        // The orientation is locked while a control dialog is open, so the layout computed below
        // stays valid.
        raceFinish.lockOrientation();
        dlgFrame.setVisibility(View.VISIBLE);
        dlgFrame.setSeparatorVisibility(numPadVisible ? View.VISIBLE : View.GONE);
        // In box view without splits, the racer boxes are rebuilt to make room for the dialog.
        if (viewMode == 0 && splitManager == null) {
            clearRacerView(false);
            initRacerView(-1);
        } else {
            if (splitManager == null) {
                initFastTapView();
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dlgFrame.getLayoutParams();
                // Clears any earlier BELOW anchor before anchoring the dialog under the split
                // view.
                params.addRule(RelativeLayout.BELOW, 0);
                params.addRule(RelativeLayout.BELOW, R.id.splitview);
                dlgFrame.setLayoutParams(params);
                initSplitView();
            }
        }
        // Every dialog open resets the tap mode. Callers that need a preset mode must set it after
        // this call.
        resetTapMode();
        // The control type tells the host which dialog is open: 1 race, 2 correction, 3
        // DNS/DNF/DSQ, 4 lap control.
        raceFinish.onControlOpened(controlDialog.getCtrlType());
    }

}
