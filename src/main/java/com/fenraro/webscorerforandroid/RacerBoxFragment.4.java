package com.fenraro.webscorerforandroid;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;

public class RacerBoxFragment extends Fragment implements View.OnClickListener,
                                         DialogInterface.OnClickListener,
                                         InputMethod.InputListener,
                                         TimeEditFragment.TimeEditFragmentListener,
                                         TimeEditor.TimeEditorListener,
                                         SplitManager.SplitManagerListener
{
    /**
     * Stored as the time edit fragment's user object. When the editor closes, it decides whether
     * the fast tap list or the split list is rebuilt.
     */
    public enum CorrectionSource
    {
        RacerBox,
        FastTap,
        LapControl,
        SplitView,
    }

    /**
     * Posted to the list's message queue, so the selection is applied after pending layout work
     * instead of during the current call.
     */
    static public class ListViewRunnable implements Runnable
    {
        private final ListView listView;
        private final int position;

        public ListViewRunnable(ListView listView, int position)
        {
            this.listView = listView;
            this.position = position;
        }

        @Override
        public void run()
        {
            listView.setSelection(position);
        }
    }

    private Race race;
    private RacerBoxCache activeBoxes;
    private ArrayList<Racer> racers;
    private String started;
    private int selectedRow;
    private int viewMode;
    private ControlDialog controlDialog;
    private boolean smallButtons;
    private ColumnLayout boxLayout;
    private int tapMode;
    private RacerBoxLayout boxFrame;
    private RacerBox boxToCancel;
    private QRScanner qrcodeScanner;
    private InputMethod numPad;
    private boolean numPadVisible;
    private FenraroApplication theApp;
    private Resources resources;
    private ControlDialog dlgFrame;
    private ListView fastTapView;
    private boolean refreshTaps;
    private RaceTimer raceTimer;
    private ListView splitView;
    private SplitManager splitManager;
    private TimeEditFragment timeEditFragment;
    private TimeEditor timeEditor;
    private RaceFinish raceFinish;
    private TapListAdapter listAdapter;

    /**
     * Does nothing when no control dialog is open. Otherwise it always unlocks orientation, even
     * when the dialog frame is already hidden.
     */
    public void closeDialog(boolean shouldCloseControl)
    {
        if (controlDialog == null)
            return;

        raceFinish.unlockOrientation();
        if (shouldCloseControl)
            controlDialog.close();

        // The frame is already hidden, so only the dialog state is cleared and the racer, fast tap
        // and split views are not rebuilt.
        if (dlgFrame.getVisibility() == View.GONE)
        {
            controlDialog = null;
            raceFinish.setDefaultStatus();
            return;
        }

        dlgFrame.setVisibility(View.GONE);
        raceFinish.onControlClosed(controlDialog.getCtrlType());
        // Read before controlDialog is set to null below. Closing control type 4 returns tap mode
        // to 0.
        int ctrlType = controlDialog.getCtrlType();
        boolean fastTapShown = false;
        if (ctrlType == 4)
            tapMode = 0;
        controlDialog = null;

        // Check split status
        if (viewMode == 0 && splitManager == null)
        {
            clearRacerView(false);
            initRacerView(-1);
        }
        else
        {
            if (splitManager == null)
            {
                if (isAdded())
                    initFastTapView();
            }
            else
            {
                // Place the dialog frame below the fast tap view.
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)dlgFrame.getLayoutParams();
                // An anchor of 0 clears the existing BELOW rule before the frame is anchored under
                // the fast tap view.
                param.addRule(RelativeLayout.BELOW, 0);
                param.addRule(RelativeLayout.BELOW, R.id.fasttapview);
                dlgFrame.setLayoutParams(param);
                initSplitView();
            }

            fastTapShown = true;
        }
        raceFinish.setDefaultStatus(fastTapShown);
    }

    public boolean isControlDialogOpen()
    { return controlDialog != null; }

    public boolean isControlDialogOpen(int controlType)
    {
        return controlDialog != null &&
               controlDialog.getCtrlType() == controlType;
    }

    public int selectedControlId()
    {
        if (isControlDialogOpen())
            return controlDialog.getSelectedId();
        else
            return 0;
    }

    public void openTimeEditor(Tap tap, LapResult lapResult, int position,
            CorrectionSource invoker)
    {
        // Only the first call creates and attaches the fragment. Later calls reuse it and just
        // retarget it to the new tap and invoker.
        if (timeEditFragment == null)
        {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            timeEditFragment = new TimeEditFragment();
            timeEditFragment.setListener(this);
            timeEditFragment.setContextObject(tap);
            timeEditFragment.setContextObject2(lapResult);
            timeEditFragment.setUserObject(invoker);

            // The number pad or scanner is hidden while the editor is open. closeTimeEditor shows
            // it again when numPadVisible is still set.
            if (numPadVisible)
            {
                if (race.usePhoneScanner())
                    qrcodeScanner.setVisibility(View.GONE);
                else
                    numPad.setVisibility(View.GONE);
            }

            if (invoker == CorrectionSource.FastTap)
                initFastTapView();
            else
                initSplitView();

            transaction.replace(R.id.timeedit_bottom, timeEditFragment);
            transaction.commit();

            // The fast tap list scrolls to position itself. The split list scrolls to the row
            // above it, and only when position is above 0.
            if (invoker == CorrectionSource.FastTap)
                fastTapView.post(new ListViewRunnable(fastTapView, position));
            else if (position > 0)
                splitView.post(new ListViewRunnable(splitView, position - 1));
        }
        else
        {
            timeEditFragment.setContextObject(tap);
            timeEditFragment.setUserObject(invoker);
            // timeEditor stays null until onTimeEditViewCreated runs. Before that, the fragment
            // picks up the new context when its view is created.
            if (timeEditor != null)
            {
                //The editor is only set once onTimeEditViewCreated has been called
                timeEditor.setContextObj(tap);
                timeEditor.setAccuracy(race.getAccuracy());
                if (invoker == CorrectionSource.FastTap)
                    timeEditor.setTime(tap.getTapTime());
                else
                    timeEditor.setTime(lapResult.getCurrentTime());
                setStatusButtonState(tap.getRacer());
            }
        }

        if (tap != null && tap.getRacer() != null)
            raceFinish.setStatusText(String.format(getResources().getString(R.string.edit_time_for),
                    tap.getRacer().getDisplayName()));
        else
            // Edit timing point time.
            raceFinish.setStatusText(getResources().getString(R.string.edit_time));

        // Paired with onControlClosed(5) in closeTimeEditor.
        raceFinish.onControlOpened(5);
    }

    public void closeTimeEditor()
    {
        // This is only a fallback. A fragment that is still attached supplies the invoker it was
        // opened with.
        CorrectionSource invoker = isSplitViewOpen() ? CorrectionSource.SplitView
                : CorrectionSource.FastTap;
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.timeedit_bottom);
        if (fragment != null)
        {
            invoker = (CorrectionSource)((TimeEditFragment)fragment).getUserObject();
            transaction.remove(fragment);
        }
        // Unlike commit(), this does not throw if the activity state has already been saved.
        transaction.commitAllowingStateLoss();
        raceFinish.onControlClosed(5);

        // Clearing both makes the next openTimeEditor build a new fragment instead of retargeting
        // this one.
        timeEditFragment = null;
        timeEditor = null;

        if (numPadVisible)
        {
            if (race.usePhoneScanner())
                qrcodeScanner.setVisibility(View.VISIBLE);
            else
            {
                numPad.setVisibility(View.VISIBLE);
                numPad.start();
            }
        }

        if (invoker == CorrectionSource.FastTap)
            initFastTapView();
        else
            initSplitView();

        raceFinish.setDefaultStatus();
    }

    public boolean isTimeEditorOpen()
    {
        FragmentManager fragmentManager = getFragmentManager();
        return fragmentManager.findFragmentById(R.id.timeedit_bottom) != null;
    }

    //TimeEditFragment listener methods
    @Override
    public void onTimeEditViewCreated(TimeEditFragment fragment)
    {
        timeEditor = fragment.getTimeEditor();
        timeEditor.setListener(this);
        Tap tap = (Tap)fragment.getContextObject();
        LapResult lapResult = (LapResult)fragment.getContextObject2();
        setStatusButtonState(tap.getRacer());
        timeEditor.setAccuracy(race.getAccuracy());
        timeEditor.setContextObj(tap);
        // With no lap result, the tap time is edited even when the split view opened the editor.
        if ((CorrectionSource)fragment.getUserObject() == CorrectionSource.FastTap ||
                lapResult == null)
            timeEditor.setTime(tap.getTapTime());
        else
            timeEditor.setTime(lapResult.getCurrentTime());
    }

    //Editor listener methods
    @Override
    public void onEditorEnter(TimeEditor editor)
    {
        // The editor can outlive its fragment. In that case it is only closed and no event is
        // sent.
        if (timeEditFragment == null)
        {
            //No fragment left; just close the editor.
            closeTimeEditor();
            return;
        }

        RaceEvent event = null;
        boolean closeFragment = true;
        Tap tap = (Tap)editor.getContextObj();
        LapResult lapResult = (LapResult)timeEditFragment.getContextObject2();
        CorrectionSource invoker = (CorrectionSource)timeEditFragment.getUserObject();
        long timeValue = editor.getTime();
        if (invoker == CorrectionSource.FastTap)
        {
            // An unknown tap accepts any positive time. A tap with a racer must pass
            // raceTimer.canUpdateTapTime for its lap.
            if ((tap.isUnknown() && timeValue > 0) || (!tap.isUnknown()
                    && raceTimer.canUpdateTapTime(tap.getRacer(), tap.getLapNumber(), tap.getTapTime(), timeValue)))
            {
                event = new RaceEvent(12);
                event.setTap(tap);
            }
            else
            {
                // On a rejected time the editor stays open with the value, so the user can correct
                // it after the alert.
                closeFragment = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(raceFinish);
                if (race.multiLap())
                    builder.setMessage(getString(R.string.error_invalid_lap_time));
                else
                    builder.setMessage(getString(R.string.error_invalid_time));
                builder.setPositiveButton(getString(R.string.OK),
                        (DialogInterface dialog, int which) -> dialog.dismiss());

                builder.create().show();
            }
        }
        else
        {
            // The split path needs lapResult to be non-null. A lap result without a racer is
            // edited through its tap, like a fast tap edit.
            if (lapResult.getRacer() == null)
            {
                event = new RaceEvent(12);
                event.setTap(lapResult.getTap());
            }
            else if (!race.multiLap())
                event = new RaceEvent(100);
            else
            {
                event = new RaceEvent(101);
                event.addOption(0x00000010);
                event.setLap(lapResult.getRacer().getLap(lapResult.getNumber()));
                // Turns the edited running time into a lap time by applying the same change. For
                // example, current 600000, lap 120000, entered 590000 gives 110000.
                timeValue = timeValue - lapResult.getCurrentTime() + lapResult.getLapTime();
                if (splitManager != null)
                    splitManager.setKeepCurrentLap(true);
            }
            event.setRacer(lapResult.getRacer());
            refreshTaps = true;
        }

        // event is always set when closeFragment is true. Only the rejected fast tap case leaves
        // it null.
        if (closeFragment)
        {
            event.setTime(timeValue);
            raceTimer.addEvent(event);
            closeTimeEditor();
        }
    }

    @Override
    public void onEditorStatus(TimeEditor editor)
    {
        Tap tap = (Tap)editor.getContextObj();
        if (tap.getRacer() == null)
            return;

        Resources res = getResources();
        Racer racer = tap.getRacer();
        if (!racer.failed())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(raceFinish);
            builder.setTitle(String.format(res.getString(R.string.choose_option_for), racer.getDisplayName()));
            builder.setItems(R.array.dnf_options, (DialogInterface dialog, int which) ->
            {
                RaceEvent event;
                // The editor may have closed while the list was showing. The racer is therefore
                // read from the editor at selection time, not captured earlier.
                if (which < 3 && timeEditor != null)
                {
                    event = new RaceEvent(10);
                    event.setRacer(((Tap)timeEditor.getContextObj()).getRacer());
                    if (which == 0)
                        event.setRacerStatus(4);
                    else if (which == 1)
                        event.setRacerStatus(16);
                    else
                        event.setRacerStatus(8);

                    raceTimer.addEvent(event);
                }

                dialog.dismiss();
                closeTimeEditor();
            });

            AlertDialog alert = builder.create();
            // Stops an outside touch from dismissing the list without the editor being closed.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
        else    // Want the "Undo"
        {
            RaceEvent event = new RaceEvent(10);
            event.setRacer(racer);
            // Status 0 undoes the racer's failed state.
            event.setRacerStatus(0);
            raceTimer.addEvent(event);
            closeTimeEditor();
        }
    }

    @Override
    public void onEditorClose(TimeEditor editor)
    { closeTimeEditor(); }

    /**
     * Requires timeEditor to be set. The button shows only for a racer in a race that records the
     * last timing point.
     */
    private void setStatusButtonState(Racer racer)
    {
        timeEditor.setStatusButtonVisibility(racer != null && race.recordLastTimingPoint() ? View.VISIBLE : View.GONE);
        if (racer != null)
        {
            Resources res = getResources();
            if (!racer.failed())
                timeEditor.setStatusButtonText(res.getString(R.string.dnsdnfdsq));
            else
                timeEditor.setStatusButtonText(res.getString(R.string.Undo) + " " + racer.formatState());
        }
    }

    public void switchButtonMode(boolean miniButtons)
    {
        // Repeated calls with the same size skip rebuilding the layout and views.
        if (smallButtons == miniButtons)
            return;

        smallButtons = miniButtons;

        initLayoutParams();
        clearRacerView(false);
        initRacerView(-1);
    }

    /**
     * Without collapse, only the views are removed and racer state is left alone.
     */
    private void clearRacerView(boolean collapse)
    {
        boxLayout.removeAllViews();
        if (racers != null && collapse)
        {
            for (Racer racer : racers)
            {
                // Racers with any flag in mask 0xe are reset and saved. Pending taps and running
                // timers are cleared for every racer.
                if ((racer.getFlags() & 0xeL) != 0)
                {
                    racer.resetFlags();
                    racer.save(false, false);
                }
                if (racer.getPendingTap() != null)
                    racer.setPendingTap(null);
                if (racer.isTimerRunning())
                    racer.cancelTimer();
            }
        }
    }

    private void resetRacerView()
    {
        boxLayout.removeAllViews();
        boolean success = false;
        // Retries from the start until one whole pass finishes without a concurrent change.
        // Cancelling is skipped for stopped timers, so repeating a pass is harmless.
        while (!success)
        {
            try
            {
                for (Racer racer : race.getRacers())
                    if (racer.isTimerRunning())
                        racer.cancelTimer();
                success = true;
            }
            catch (ConcurrentModificationException ex)
            {
                Log.d("ResetView", ex.toString());
            }
        }
    }

    public RacerBoxLayout getBoxFrame()
    { return boxFrame; }

    /**
     * row counts from 1 and column from 0 within it. For example, row 2, column 1 with 4 per row
     * gives index 5 and returns the id of racers[4].
     */
    protected int leftBox(int column, int row, int racersPerRow)
    {
        int index = ((row - 1) * racersPerRow + column);
        // The very first position has no box to its left, so MAX_VALUE is returned instead.
        if (index == 0)
            return Integer.MAX_VALUE;

        return (int)(racers.get(index - 1).getId());
    }

    public boolean selectUnselectAll(boolean selectAll)
    {
        // Computed once, so every tap in the batch gets the same bib time.
        long now = System.currentTimeMillis();
        long offset = now - race.getStartTime();
        int count = 0;
        for (int i = 0; i < racers.size(); i++)
        {
            Racer thisRacer = racers.get(i);
            if (thisRacer.isZombie() || thisRacer.done())
                continue;

            count++;
            RaceEvent event = null;
            if (selectAll)
            {
                event = new RaceEvent(2);
                Tap tap = race.createTap(0, thisRacer);
                tap.setBibTime(offset);
                event.setTap(tap);
                thisRacer.setPendingTap(tap);
            }
            else if (thisRacer.getPendingTap() != null)
            {
                event = new RaceEvent(5);
                event.setTap(thisRacer.getPendingTap());
                event.setRacer(thisRacer);
                thisRacer.setPendingTap(null);
            }

            if (event != null)
            {
                // Every event except the last list entry's carries this option. If the last racer
                // is skipped, all sent events carry it.
                if (i < racers.size() - 1)
                    event.addOption(268435456);
                event.setContext(thisRacer.getId());
                raceTimer.addEvent(event);
            }
        }

        // Counts eligible racers, not events sent. When deselecting, it returns true even if no
        // racer had a pending tap.
        return count > 0;
    }

    /**
     * View.OnClickListener method.
     */
    @Override
    public void onClick(View view)
    {
        RacerBox box = (RacerBox)view;
        Racer racer = box.getRacer();

        // In normal tap mode, taps are ignored while any control dialog is open.
        if (tapMode == 0 && controlDialog != null)
            return;

        if (tapMode == 0)
            resetSortOrder(false);
        else
            listAdapter.dataSetChanged();

        if (viewMode == 1 || tapMode == 3 || tapMode == 4 || tapMode == 5)
            theApp.getSpp().chimeBell();
        else
            theApp.getSpp().beep();

        if (tapMode == 6)
        {
            doLapControlAction(racer);
            return;
        }

        if (tapMode == 3 || tapMode == 4 || tapMode == 5)
        {
            // Status modes ignore boxes of type 1.
            if (box.getType() == 1)
                return;

            RaceEvent event = new RaceEvent(10);
            event.setRacer(racer);
            int status = 4;
            if (tapMode == 4)
                status = 16;
            else if (tapMode == 5)
                status = 8;
            event.setRacerStatus(status);
            raceTimer.addEvent(event);

            if (controlDialog != null)
                controlDialog.setUserContext(box);

            racer.setCorrectionAllowed(true);
            return;
        }

        // Type 1 boxes create or move taps with no racer attached.
        if (box.getType() == 1)
        {
            if (race.synchInAnyOrder() && tapMode != 2 && box.getSequence() == 0)
            {
                recordSequenceNumber(box);
                return;
            }

            RaceEvent event;
            Tap tap;
            if (tapMode == 0 || tapMode == 2)
            {
                event = new RaceEvent(9);
                if (tapMode == 0)
                {
                    // In view mode 0, the box's own tap time is used as an offset from the race
                    // start.
                    if (viewMode == 0)
                        tap = race.createTap(box.tapTime - race.getStartTime(), null);
                    else if (box.getSequence() == 0)
                        tap = race.createTap(0, null);
                    else
                        tap = race.createTapWithSequence(box.getSequence(), 0, null);
                }
                else
                {
                    // Tap mode 2 reassigns the tap at selectedRow. A missing or unknown tap ends
                    // the mode without sending an event.
                    tap = raceTimer.getTapAt(selectedRow);
                    if (tap == null)
                    {
                        Log.d("onClick", String.format("No tap found for 'selectedRow' %d", selectedRow));
                        box.setSequence(0);
                        resetTapMode();
                        return;
                    }
                    if (tap.isUnknown())
                    {
                        box.setSequence(0);
                        resetTapMode();
                        listAdapter.dataSetChanged();
                        return;
                    }

                    event.setOptions(4);
                    resetTapMode();
                }
            }
            else
            {
                // Any other mode reaching this point needs an open control dialog as the source of
                // the tap.
                if (controlDialog == null)
                {
                    box.setSequence(0);
                    return;
                }

                event = new RaceEvent(3);
                tap = tapFromUserContext(controlDialog.getUserContext());
                if (tap != null)
                    event.setSource(tap.getRacer());
                else
                    event.setSource(racerFromUserContext(controlDialog.getUserContext()));

                event.setOptions(2);
            }
            // The recorded sequence number is used once, then cleared.
            box.setSequence(0);
            event.setTap(tap);
            raceTimer.addEvent(event);
            return;
        }

        // && binds tighter than ||, so this is true for any mode other than 0 and 2, or for a
        // racer with a running timer or pending time.
        if (tapMode != 0 && tapMode != 2 ||
                racer.isTimerRunning() || racer.isTimePending())
        {
            // Racer box is clicked for correction.
            if (tapMode == 1)
            {
                boxToCancel = null;
                // Moves the dialog's tap to this racer, but only if it is a different racer that
                // has not finished or failed.
                if (controlDialog != null && controlDialog.getRacer() != racer &&
                        !(racer.isFinished() || racer.isDnfDnsDsq()))
                {
                    RaceEvent event = new RaceEvent(3);
                    event.setTap(tapFromUserContext(controlDialog.getUserContext()));
                    event.setSource(controlDialog.getRacer());
                    event.setRacer(racer);
                    event.setOptions(0);
                    raceTimer.addEvent(event);
                }
                return;
            }
            else if (!racer.isTimePending() && !racer.cancelTimer())
                return;

            boxToCancel = box;
            int dialogOptions = 3;
            if (race.synchInAnyOrder())
                dialogOptions = 65;

            if (racer.getPendingTap() != null)
            {
                Log.d("onClick", String.format("pending tap lap %d, previous lap %d",
                        racer.getPendingTap().getLapNumber(), racer.previousLap()));
                // A pending tap older than the previous lap switches to option set 6. A current
                // one gets 0x20 added only when an interval start is paused.
                if (racer.getPendingTap().getLapNumber() >= racer.previousLap())
                {
                    if (race.isPaused() && race.isIntervalStart())
                        dialogOptions |= 0x20;
                }
                else
                    dialogOptions = 6;

                // The box is taken out of the active cache before the dialog opens for it.
                activeBoxes.remove(box);
                openCorrectionDialog(racer.getPendingTap(), dialogOptions, box,
                        new ControlDialog.OnDialogClickListener()
                {
                    @Override
                    public void onClick(int button, ControlButton selectedButton)
                    {
                        // The racer and pending tap are read when the button is pressed, not when
                        // the dialog opened. Cancel is passed on as button 0.
                        RacerBox box1 = (RacerBox)controlDialog.getUserContext();
                        Racer racer = box1.getRacer();
                        onCorrectionClicked(button, racer.getPendingTap(), racer,
                                CorrectionSource.RacerBox);
                    }

                    @Override
                    public void onCancelClick()
                    {
                        RacerBox box1 = (RacerBox)controlDialog.getUserContext();
                        Racer racer = box1.getRacer();
                        onCorrectionClicked(0, racer.getPendingTap(), racer,
                                CorrectionSource.RacerBox);
                    }

                    @Override
                    public void onLongClick(int button, ControlButton selectedButton)
                    {}
                });
            }
            else // no pending tap.
            {
                activeBoxes.remove(box);
                openCorrectionDialog(racer, dialogOptions, box, new ControlDialog.OnDialogClickListener()
                {
                    @Override
                    public void onClick(int button, ControlButton selectedButton)
                    {
                        onCorrectionClicked(button, null, controlDialog.getRacer(), CorrectionSource.RacerBox);
                    }

                    @Override
                    public void onCancelClick()
                    {
                        onCorrectionClicked(0, null, controlDialog.getRacer(), CorrectionSource.RacerBox);
                    }

                    @Override
                    public void onLongClick(int button, ControlButton selectedButton)
                    {}
                });
            }

            raceFinish.setStatusText(String.format(Locale.getDefault(),
                    resources.getString(R.string.choose_option_for), racer.getDisplayName()));
        }
        else
        {
            // Unstarted racers are ignored, except in individual start races.
            if (!racer.started() && !race.isIndividualStart())
                return;

            // On chip start races, taps are ignored until the chip delay has passed, for the wave
            // or for the race.
            if (race.hasChipStart() && race.timeRaceStart() && !race.isIndividualStart())
            {
                //On a chip start race, ignore the tap until the chip start delay has expired.
                if (race.isWaveStart())
                {
                    box.setIgnoreTap(racer.getWave() != null &&
                                     !racer.getWave().hasChipStartTimeExpired());
                }
                else
                    box.setIgnoreTap(!race.hasChipReadDelayExpired());

                if (box.isIgnoreTap())
                    return;
            }

            // Ask for the sequence number first.
            if (race.synchInAnyOrder() && tapMode != 2 &&
                    box.getSequence() == 0)
            {
                recordSequenceNumber(box);
                return;
            }

            RaceEvent event = new RaceEvent(2);
            event.setContext(box.getId());
            Tap tap;

            if (tapMode == 0)
            {
                if (viewMode == 0)
                    tap = race.createTap(box.tapTime - race.getStartTime(), racer);
                else if (box.getSequence() == 0)
                {
                    tap = race.createTap(0, racer);
                    // With an external timer, the bib time is measured from the local start time.
                    if (race.useExternalTimer())
                        tap.setBibTime(System.currentTimeMillis() - race.getLocalStartTime());
                }
                else
                    tap = race.createTapWithSequence(box.getSequence(), 0, racer);
            }
            else
            {
                // Only tap mode 2 reaches this branch, because other modes take the correction
                // branch above.
                tap = raceTimer.getTapAt(selectedRow);
                if (tap == null)
                    return;

                tap.setRacer(racer);
                event.setOptions(4);
                resetTapMode();
            }
            event.setTap(tap);
            // The tap is recorded as pending before the event is queued.
            racer.setPendingTap(tap);

            if (viewMode == 0)
            {
                // Show the box as pending and reset it after a delay.
                updateRacerBox(box, racer, racer.nextLap());
                // The pending look is cleared after 5000 ms, which is 5 seconds.
                startTimer(racer, 5000L);
            }

            raceTimer.addEvent(event);
        }
    }

    private void recordSequenceNumber(RacerBox box)
    {
        Racer racer = box.getRacer();
        if (racer != null)
            racer.setCorrectionAllowed(true);

        // The result returns under request code R.id.sequence. The Tag entry carries the box id so
        // the result can be matched to its box.
        Intent sequenceIntent = new Intent(raceFinish, RecordSequence.class);
        HashMap<String, Object> data = new HashMap<>();
        data.put("Edit", Boolean.FALSE);
        data.put("Tag", box.getId());
        data.put("Scanner", race.scannerView());
        RaceFinish.addExtrasFromHash(sequenceIntent, data);
        startActivityForResult(sequenceIntent, R.id.sequence);
    }
}
