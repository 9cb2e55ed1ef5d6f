package com.fenraro.webscorerforandroid;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Display info about multiple racers.
 */
public class RacerBoxFragment extends Fragment
        implements View.OnClickListener, DialogInterface.OnClickListener, InputMethod.InputListener,
        TimeEditFragment.TimeEditFragmentListener, TimeEditor.TimeEditorListener,
        SplitManager.SplitManagerListener {

    /**
     * Holds one rejected bib entry while its dialog is open. errorType can change to 6 after it is
     * built, and tap, tapRow, tapMode and postCmd are filled in only on the paths that replay the
     * entry later.
     */
    public static class TapError {
        public int errorType;
        public final long timeStamp;
        public final Object bib;
        public final Racer racer;
        public Tap tap;
        private int tapRow;
        private int tapMode;
        private int postCmd;

        public TapError(int err, long time, Object b, Racer r) {
            errorType = err;
            timeStamp = time;
            bib = b;
            racer = r;
            postCmd = 0;
        }

        public int getPostCmd() {
            return postCmd;
        }

        public void setPostCmd(int postCmd) {
            this.postCmd = postCmd;
        }

        public int getTapRow() {
            return tapRow;
        }

        public void setTapRow(int tapRow) {
            this.tapRow = tapRow;
        }

        public int getTapMode() {
            return tapMode;
        }

        public void setTapMode(int tapMode) {
            this.tapMode = tapMode;
        }
    }

    /**
     * Runs on the Timer's own thread, not the UI thread, so it only clears the racer's timer and
     * passes message code 6 to raceFinish.
     */
    public class RaceTimerTask extends TimerTask {

        private Racer racer;

        public RaceTimerTask(Racer r) {
            racer = r;
        }

        @Override
        public void run() {
            // Clearing the timer first lets the getTimer() check in startTimer accept a new timer
            // for this racer once this one has fired.
            racer.setTimer(null);
            // hand the expired timer over to the race finish message handler
            Message m = Message.obtain();
            m.what = 6;
            Bundle b = new Bundle();
            b.putLong("RacerId", racer.getId());
            m.setData(b);
            raceFinish.postMessage(m);
        }

        public Racer getRacer() {
            return racer;
        }

        public void setRacer(Racer r) {
            racer = r;
        }
    }

    private FenraroApplication theApp;
    private RaceTimer raceTimer;
    private RaceFinish raceFinish;
    private Race race;
    private ArrayList<Racer> racers;
    private RacerBoxLayout boxFrame;
    private ColumnLayout boxLayout;
    private int columns = 0;
    private int rows = 0;
    private int maxRows = 0;
    private int defaultRowHeight = 0;
    private int normalModeRowHeight = 0;
    private TapListAdapter listAdapter;
    private TimeEditFragment timeEditFragment;
    private InputMethod numPad;
    private boolean numPadVisible;
    private int selectedRow;
    private int tapMode;
    private int numPadFocus;
    private boolean splitTimer;
    private Queue<TapError> tapErrorQ;
    private Queue<TapError> postSwapQ;
    private SplitManager splitManager;
    private String unknownRacer;
    private String finished;
    private String started;
    private String onLap;
    private String enterBib;
    private Racer racerToRestore;
    private Scanner barcodeScanner;

    private ControlDialog controlDialog;

    private int viewMode;

    /**
     * Returns false when the entry is rejected or no target tap exists. With a start list the bib
     * must already exist. Without one, an existing bib is rejected only when repeatCheck is set.
     * processError passes false to replay an entry the user has confirmed.
     */
    public boolean enterBib(Object bib, long ts, boolean repeatCheck) {
        Tap tap;
        RaceEvent event;
        Racer racer;
        Racer oldRacer = race.findRacerByBib(bib);

        if ( race.useStartList() ) {
            if (oldRacer == null) {
                showTapError(1, bib, ts, null);
                return false;
            }

            if ( repeatCheck &&
                 !validateState(oldRacer, bib, ts) ) {
                return false;
            }
            racer = oldRacer;
        }
        else {
            if (oldRacer != null && repeatCheck) {
                showTapError(2, bib, ts, oldRacer);
                return false;
            }

            // The promo racer limit only applies when the bib is new.
            if ( oldRacer == null &&
                 theApp.isLimitedPromo() &&
                 race._getRacers().size() >= theApp.getPromoRacerLimit() ) {
                showRacerLimitError();
                return false;
            }
            racer = raceTimer.synchCreateRacer("", bib, null, false);
        }

        event = new RaceEvent(2);
        if (tapMode == 0) {
            // ts is an absolute time, but taps store time from race start. For example, start
            // 1,000,000 and ts 1,012,500 give a tap time of 12,500. A ts of zero or less gives a
            // tap time of 0.
            if (ts > 0) {
                tap = race.createTap(ts - race.getStartTime(), racer);
            } else {
                tap = race.createTap(0, racer);
            }
        } else if ( tapMode == 7 ) {
            // In split mode numPadFocus is a row in the split list, and the bib goes onto that
            // racer's last tap.
            LapResult lapResult = splitManager.getResult(numPadFocus);
            if ( lapResult != null ) {
                tap = raceTimer.findRacerLastTap(lapResult.getRacer());
            }
            else {
                tap = null;
            }
            if ( tap == null ) {
                return false;
            }
            tap.setRacer(racer);
            event.setOptions(4);
        } else {
            tap = raceTimer.getTapAt(selectedRow);
            if (null == tap) {
                return false;
            }
            // When bibs may be synched in any order, a tap with no sequence number is saved with
            // the racer straight away. No event is queued, and the early return skips
            // setPendingTap.
            if (tapMode != 8 && race.bibSynchInAnyOrder() &&
                    tap.getSequenceNumber() == 0) {
                // tap without a sequence number: assign the racer and record its sequence
                tap.setRacer(racer);
                tap.setBibIncomplete(false);
                tap.save();
                recordSequenceNumber(racer, selectedRow);
                return true;
            }


            tap.setRacer(racer);
            event.setOptions(4);
        }

        // The pending tap is set before the event is queued, so the racer already points at it
        // when the event is handled.
        event.setTap(tap);
        racer.setPendingTap(tap);

        raceTimer.addEvent(event);
        return true;
    }

    /**
     * Records a time without a bib. In mode 0 it fills the focused tap or creates one, in split
     * mode it targets the focused split row, and in other modes it targets selectedRow.
     */
    public void enterNoBib(long ts) {
        Tap tap;
        RaceEvent event;

        event = new RaceEvent(9);
        if (tapMode == 0) {
            tap = null;
            if (numPadFocus != -1) {
                tap = raceTimer.getTapAt(numPadFocus);
            }

            if (tap == null) {
                // no tap at the numpad focus
                if (race.synchInAnyOrder()) {
                    // The box is not tied to a racer, so it gets Integer.MAX_VALUE as its id
                    // instead of a racer id.
                    RacerBox rb = new RacerBox(getActivity(), false, 1);
                    int pseudoId = Integer.MAX_VALUE;
                    rb.setId(pseudoId);
                    recordSequenceNumber(rb);
                    return;
                } else {
                    if (ts > 0) {
                        tap = race.createTap(ts - race.getStartTime(), null);
                    } else {
                        tap = race.createTap(0, null);
                    }
                }
            } else {
                tap.setBibIncomplete(false);
                event.setOptions(4);
            }

            // Focus is cleared once used, so the next no-bib entry creates a new tap instead of
            // reusing this one.
            numPadFocus = -1;

            // Without a start list every tap gets a racer. A placeholder with an empty name and a
            // null bib is created, and the event type becomes 2 to carry it.
            if (!race.useStartList()) {
                boolean needNewRacer = true;
                Racer dummyRacer = tap.getRacer();
                if (dummyRacer != null) {
                    needNewRacer = false;
                }
                if (needNewRacer) {
                    if (theApp.isLimitedPromo() &&
                            race._getRacers().size() >= theApp.getPromoRacerLimit()) {
                        showRacerLimitError();
                        return;
                    }
                    event.setEventType(2);
                    Racer newRacer = theApp.getRaceTimer().synchCreateRacer("", null, null, false);
                    tap.setRacer(newRacer);
                    event.setRacer(newRacer);
                }
            }
        } else if ( tapMode == 7 ) {
            int lastLapResult = splitManager.lastLapResult();
            tap = null;
            // numPadFocus must lie within the recorded lap results. If it does not, split mode
            // ends without queuing an event.
            if ( lastLapResult >= 0 && numPadFocus <= lastLapResult ) {
                LapResult lapResult = splitManager.getResult(numPadFocus);
                if ( lapResult != null ) {
                    tap = raceTimer.findRacerLastTap(lapResult.getRacer());
                }
            }
            if ( tap != null ) {
                event.setOptions(4);
            }
            else {
                resetTapMode();
                splitDataSetChanged(false);
                return;
            }
        } else {
            tap = raceTimer.getTapAt(selectedRow);
            if (tap == null) {
                return;
            }
            if (tap.isUnknown()) {
                // The row is copied before resetTapMode so the refresh uses the row that was
                // selected.
                int savedRow = selectedRow;
                resetTapMode();
                listAdapter.updateView(savedRow);
                return;
            }
            if ( tap.getRacer() == null &&
                    theApp.isLimitedPromo() &&
                    race._getRacers().size() >= theApp.getPromoRacerLimit() ) {
                showRacerLimitError();
                return;
            }
            event.setOptions(4);
        }

        event.setTap(tap);
        raceTimer.addEvent(event);
    }

    public boolean swapTap(Tap tap, Object bib) {
        Racer racer = race.findRacerByBib(bib);
        if ( racer == null ) {
            return false;
        }

        RaceEvent event = new RaceEvent(3);
        event.setTap(tap);
        event.setRacer(racer);
        event.setOptions(0);
        raceTimer.addEvent(event);
        return true;
    }

    /**
     * A null bib is shown as "0". An Integer bib is formatted with %d, and any other bib is cast
     * to String.
     */
    private void showTapError(final int errorType, Object b, long ts, Racer r) {
        String bib;

        Resources res = getResources();
        int posBtnLabel = R.string.done;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        if ( b != null ) {
            if ( b instanceof Integer ) {
                bib = String.format("%d",(Integer)b);
            }
            else {
                bib = (String)b;
            }
        } else {
            bib = "0";
        }
        switch (errorType) {
            case 1:
                // At the promo limit no dialog is shown, and the entry is cancelled as if the user
                // had pressed cancel.
                if ( theApp.isPromo() &&
                        race._getRacers().size() >= theApp.getPromoRacerLimit() ) {
                    // promo racer limit reached, just cancel input
                    raceFinish.showAlert(
                            String.format(getString(R.string.promo_limit),
                                    theApp.getPromoRacerLimit()),
                            true);
                    tapErrorCancel(new TapError(errorType, ts, b, r));
                    return;
                }
                builder.setTitle(R.string.error_bib_not_found_title);
                String bibNotFound = res.getString(R.string.error_bib_not_found);
                builder.setMessage(String.format(Locale.getDefault(), bibNotFound, bib, unknownRacer));
                posBtnLabel = R.string.record_bib;
                break;
            case 2:
                builder.setTitle(R.string.error_racer_finished_title);
                String error_racer_finished = res.getString(R.string.error_racer_finished);
                builder.setMessage(String.format(Locale.getDefault(), error_racer_finished,
                        r.getDisplayName(), r.formatTime(), bib));
                posBtnLabel = R.string.record_bib;
                break;
            case 3:
                builder.setTitle(R.string.error_racer_not_started_title);
                if (!race.isManualWaveStart()) {
                    String error_racer_not_started = res.getString(R.string.error_racer_not_started);
                    builder.setMessage( String.format(Locale.getDefault(), error_racer_not_started,
                            r.getDisplayName() ) );
                } else {
                    String wave = "";
                    if (r.getWave() != null) {
                        wave = r.getWave().getName();
                    }
                    String error_racer_not_started = res.getString(R.string.error_racer_not_started_wave);
                    builder.setMessage( String.format(Locale.getDefault(), error_racer_not_started,
                            r.getDisplayName(), wave ) );
                }
                posBtnLabel = R.string.record_bib;
                break;
            case 4:
                builder.setTitle(String.format(Locale.getDefault(),
                        res.getString(R.string.error_status_title),
                        r.formatState()));
                if (ts == 0) {
                    String error_status = res.getString(R.string.error_status);
                    builder.setMessage(String.format(Locale.getDefault(),error_status,
                            r.getDisplayName(),
                            r.formatState()));
                } else {
                    String error_status_assign = res.getString(R.string.error_status_assign);
                    builder.setMessage(String.format(Locale.getDefault(), error_status_assign,
                            r.getDisplayName(),
                            Racer.formatTime(ts, race.getAccuracy()),
                            bib));
                }
                posBtnLabel = R.string.Yes;
                break;
            case 5:
                builder.setTitle(R.string.error_time_pending_title);
                String error_time_pending = res.getString(R.string.error_time_pending);
                builder.setMessage(String.format(Locale.getDefault(), error_time_pending,
                        r.getDisplayName(), bib));
                posBtnLabel = R.string.record_bib;
                break;
        }
        // The error is queued even when no dialog is shown. Both buttons poll the head of the
        // queue, not this e. With several dialogs open, each button acts on the oldest unanswered
        // error.
        final TapError e = new TapError(errorType, ts, b, r);
        tapErrorQ.add(e);
        // An unknown bib is recorded without asking when an external scanner is used or popups are
        // turned off. This happens only while no racer is waiting for restore. The builder is then
        // dropped unshown.
        if ( errorType == 1 &&
                racerToRestore == null &&
                (race.useExternalScanner() || theApp.getPreferences().getBoolean("SuppressNoBibPopups", false) ) ) {
            // no popup: record the unknown bib right away
            processError(tapErrorQ.poll());

            resetTapMode();
            raceFinish.lockNumPad(false);
            listAdapter.dataSetChanged();
            return;
        } else if ( errorType == 1 &&
             (tapMode == 2 || tapMode == 7) ) {
            Tap tap;

            if ( tapMode == 2 ) {
                tap = raceTimer.getTapAt(numPadFocus);
            }
            else {
                LapResult lap = splitManager.getResult(numPadFocus);
                tap =raceTimer.findRacerLastTap(lap.getRacer());
            }
            if ( tap.getRacer() != null ) {
                e.errorType = 6;
                e.tap = tap;
            }
        }

        builder.setPositiveButton(posBtnLabel, (dialog1, which) -> {
            dialog1.dismiss();
            processError(tapErrorQ.poll());
            // The restore event is queued after processError, so it follows any event the replayed
            // entry adds.
            if (racerToRestore != null) {
                // re-activate the racer held for restore
                RaceEvent restore = new RaceEvent(14);
                restore.setRacer(racerToRestore);
                racerToRestore = null;
                raceTimer.addEvent(restore);
            }
            resetTapMode();
            raceFinish.lockNumPad(false);
            listAdapter.dataSetChanged();
            if (race.externalScannerView()) {
                barcodeScanner.getFocus();
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            tapErrorCancel(tapErrorQ.poll());
            if (race.externalScannerView()) {
                barcodeScanner.getFocus();
            }
        });
        // Swallows Enter only when the external scanner view is active, so a scanner's trailing
        // Enter does not act on the dialog.
        builder.setOnKeyListener((dialog, which, event) -> {
            Log.d("BIBERROR", event.toString());
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (race.externalScannerView()) {
                    // consume enter from the external scanner
                    return true;
                }
            }
            return false;
        });
        final AlertDialog alert = builder.create();
        // An outside touch cannot close the dialog, so the queued error is normally taken by one
        // of the buttons.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    private void showRacerLimitError() {
        raceFinish.showAlert(String.format(getString(R.string.promo_limit),
                theApp.getPromoRacerLimit()),true);
        // A type-1 error with bib 0 makes tapErrorCancel take the path that deletes an untimed tap
        // at numPadFocus.
        tapErrorCancel(new TapError(1,0,0,null));
    }

    /**
     * e may be null when the queue was already empty. Split mode only resets; otherwise the tap
     * list is refreshed.
     */
    private void tapErrorCancel(final TapError e) {
        clearEditBuffer(numPadFocus);
        racerToRestore = null;
        if ( tapMode == 7 ) {
                resetTapMode();
                splitDataSetChanged(false);
        } else {
            if ( e != null && e.errorType == 1 ) {
                Tap tap = raceTimer.getTapAt(numPadFocus);
                if ( tap != null && tap.getTapTime() == 0 ) {
                    // tap without a time
                    raceTimer.synchDeleteTap(tap);
                    resetTapMode();
                    raceFinish.lockNumPad(false);
                    if (splitManager != null) {
                        splitManager.removeNewSplit(null, 0);
                        splitDataSetChanged(true);
                    }
                }
            } else {
                resetTapMode();
                raceFinish.lockNumPad(false);
            }
            listAdapter.dataSetChanged();
        }
    }

    /**
     * Replays the entry behind a confirmed dialog. A null e means the queue was empty and nothing
     * happens.
     */
    private void processError(TapError e) {
        if ( e == null ) {
            return;
        }
        boolean enforceStartTime = false;
        switch (e.errorType) {
            case 1:
            case 6:
                // The unknown racer always takes the race's first distance.
                Distance dist = (Distance) race.raceDistances().get(0);
                Racer racer = raceTimer.synchCreateRacer("", e.bib, dist, false);
                racer.setUnknownRacer(true);
                // Interval and individual starts set no start time here. Intervals instead queue
                // an event that sets interval 0.
                if ( race.hasIntervals() || race.isIndividualStart() ) {
                    if ( race.hasIntervals() ) {
                        racer.setInterval(0);
                        racer.save(false);
                        RaceEvent intervalEvent = new RaceEvent(52);
                        intervalEvent.setRacer(racer);
                        intervalEvent.setTime(0);
                        raceTimer.addEvent(intervalEvent);
                    }
                }
                else if ( !race.isWaveStart() ) {
                    racer.setStarted(true);
                    racer.setStartTime(0);
                    // Only a mass start replays the entry with repeatCheck set. The racer now
                    // exists, so validateState runs on it instead of showing error 1 again.
                    enforceStartTime = true;
                }
                else {
                    racer.setStarted(true);
                    racer.setCurrentLap(racer.firstLap());
                    Wave wave = racer.getWave();
                    // In a wave start, the start time is copied only when the wave has already
                    // started.
                    if ( wave != null && wave.started() ) {
                        racer.setStartTime(wave.getStartTime());
                    }
                }
                racer.save(false);
                if (e.errorType == 1) {
                    enterBib(e.bib, e.timeStamp, enforceStartTime);
                }
                else {
                    RaceEvent update = new RaceEvent(3);
                    update.setTap(e.tap);
                    update.setRacer(racer);
                    update.setOptions(0);
                    raceTimer.addEvent(update);
                }
                return;
            case 2:
            case 5:
                {
                    RaceEvent cleared = new RaceEvent(3);
                    cleared.setTap(raceTimer.findRacerLastTap(e.racer));
                    if ( e.errorType == 2 ) {
                        cleared.setOptions(67108864);
                    }
                    // In at-finish mode, when findRacerLastTap finds nothing, the racer's last tap
                    // in the race list is used and option 4096 is added.
                    if ( cleared.getTap() == null &&
                         race.isAtFinishTimingMode() ) {
                        ArrayList<Tap> taps = race.getRacerTaps(e.racer);
                        if ( !taps.isEmpty() ) {
                            cleared.setTap(taps.get(taps.size() - 1));
                            cleared.addOption(4096);
                        }
                    }

                    // Row and mode are captured now because the entry is replayed from postSwapQ
                    // after the cleared event runs, when both may have changed.
                    e.setTapRow(selectedRow);
                    e.setTapMode(tapMode);
                    e.setPostCmd(1);
                    postSwapQ.add(e);

                    raceTimer.addEvent(cleared);
                }
                return;
            case 3:
                RaceEvent restore = new RaceEvent(52);
                restore.setRacer(e.racer);
                restore.setTime(0);
                raceTimer.addEvent(restore);
                 // After the racer is restored the entry is replayed without the repeat check, so
                 // the same error cannot come back.
                 enterBib( e.bib, e.timeStamp, false );
                return;
            case 4:
                 RaceEvent activate = new RaceEvent(10);
                 activate.setRacer(e.racer);
                 activate.setRacerStatus(0);
                 raceTimer.addEvent(activate);
                 enterBib( e.bib, e.timeStamp, false );
                 return;
        }
    }

    /**
     * "No Bib" turns the zero entry into a no-bib time on the focused row by switching to mode 2
     * for a single call.
     */
    public void showZeroBibError( final String bib ) {
        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(res.getString(R.string.error_zero_not_valid_bib), bib));
        builder.setPositiveButton(res.getString(R.string.No_Bib), (dialog, which) -> {
            clearEditBuffer(numPadFocus);
            tapMode = 2;
            selectedRow = numPadFocus;
            enterNoBib(0);
            resetTapMode();
            dialog.dismiss();
            if (race.externalScannerView()) {
                barcodeScanner.getFocus();
            }
        });
        builder.setNegativeButton(res.getString(R.string.Cancel), (dialog, which) -> {
            clearEditBuffer(numPadFocus);
            listAdapter.updateView(numPadFocus);
            dialog.dismiss();
            if (race.externalScannerView()) {
                barcodeScanner.getFocus();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }


    /**
     * A racer has at most one pending timer; calls made while one is pending are ignored. Each
     * accepted call creates a new Timer with its own thread.
     */
    private void startTimer(Racer racer, long delay) {
        if (racer.getTimer() != null) {
            return;
        }
        racer.setCorrectionAllowed(true);
        Timer timer = new Timer();
        RaceTimerTask task = new RaceTimerTask(racer);
        racer.setTimer(timer);
        timer.schedule(task, delay);
        racer.save(false, false);
    }

    /**
     * Only racers with a box on screen get a new 3000 ms window. Because startTimer ignores a
     * pending timer, this never extends one.
     */
    private void restartCorrectionTimer(Racer racer) {
        if (racer == null || !racer.isCorrectionAllowed()) {
            return;
        }
        RacerBox rb = (RacerBox) boxLayout.findViewById((int) racer.getId());
        if (rb == null) {
            return;
        }
        startTimer(racer, 3000);
    }

    /**
     * lap is 1-based, as the lap - 1 passed to isLastLap shows. A lap past the distance's lap
     * count falls through to the non-lap branches.
     */
    private void updateRacerBox(RacerBox rb, Racer racer, int lap) {
        if ( race.relayRace() ) {
            rb.setText( racer.getBib(), racer.getName() );
            if ( !race.multiDistance() && !race.multiCategory() ) {
                rb.setDistText(((RelayTeam) racer).getRacerName(lap));
            }
        }
        if ( race.multiLap() &&
                racer.getDistance() != null && lap <= racer.getDistance().getLapCount() ) {
            if ( racer.getDistance().isLastLap(lap-1) ||
                 ( race.timeLimited() &&
                 ( racer.finished() || racer.DNF() ) ) ) {
                rb.setStatus( finished, true );
            }
            else {
                rb.setStatus(onLap( lap, racer ), true);
            }
        }
        else if ( lap != 1 && ( !race.isSplitTime() || !race.recordStartOnly() ) ) {
            rb.setStatus( finished, true);
        }
        else {
            if ( !racer.failed() ){
                rb.setStatus(started,true);
            }
            else {
                rb.setStatus("",true);
            }
        }
    }

    private void updateStatus(Racer racer) {
        // A position is requested only for start-list races without a split manager, once the
        // racer has a previous lap.
        if ( racer != null && splitManager == null && race.useStartList() && racer.previousLap() > 0 ) {
            raceTimer.asyncGetRacerPosition( Long.toString(racer.getId()), racer, racer.previousLap() );
        }
    }

    private int getAvailableHeight() {
        Resources res = getResources();
        int vertMargin = res.getDimensionPixelSize(R.dimen.racefinish_vertical_margin);
        int timeHeight = res.getDimensionPixelSize(R.dimen.raceclock_layout_height);

        // Example: a 1920 px screen with 400 px of clock, margins, toolbar and bars above leaves
        // 1520 px.
        int appTopHeight = timeHeight + (vertMargin*2) + ToolBar.toolbarHeightpx +
            res.getDimensionPixelSize(R.dimen.status_bar_height_tall) + NavigationBar.navBarHeight()
                + boxFrame.getAndroidStatusBarHeight();
        int fastTapBottom = boxFrame.getScreenHeight() - appTopHeight;      // visible space for fasttap
        return fastTapBottom;
    }

    /**
     * Returns a row count, not pixels. 0 means no fast-tap area is shown.
     */
    private int getFastTapRowHeight() {
        int rowCnt;
        if ( viewMode == 0 && splitManager == null ) {
            if ( controlDialog == null ) {
                return 0;
            }
            else {
                rowCnt = 2;
            }
        }
        else if ( numPadVisible ) {
            if ( NumPad.largeNumpad ) {
                // The large numpad takes one more row than the normal numpad.
                rowCnt = maxRows - 5;
            }
            else {
                rowCnt = maxRows - 4;
            }
        }
        else {
            if ( !race.useStartList() ) {
                rowCnt = maxRows;
            }
            else if ( maxRows <= 5 ) {
                rowCnt = 2;
            }
            else if ( maxRows <= 7 ) {
                rowCnt = 3;
            }
            else if ( race.chipTiming() ) {
                rowCnt = 5;
            }
            else {
                rowCnt = 4;
            }
        }
        return rowCnt;
    }

    /**
     * Returns the pixels left after splitting the space into whole rows, so the area fills the
     * screen exactly. Example: 1003 px with 96 px rows gives 10 rows of 100 px and 3 px left over.
     * Expects defaultRowHeight above zero. The local maxRows shadows the field.
     */
    private int calcLeftOverPixels(int normalHeight) {
        int leftOver = 0;
        if ( race.useStartList() ) {
            int availHeight = getAvailableHeight() - normalHeight;
            int maxRows = availHeight / defaultRowHeight;
            if (maxRows > 0) {
                int dividedHeight = availHeight / maxRows;
                leftOver = availHeight - (dividedHeight * maxRows);
            }
        }
        return leftOver;
    }

    private int getFastTapHeight() {
        int normalHeight;
        int numPadHeight;
        int totalHeight;
        int fastTapRowHeight = getFastTapRowHeight();
        int availHeight;
        int leftOver = 0;

        if ( fastTapRowHeight == 0 ) {
            return 0;
        }
        Resources res = getResources();
        // With an input method showing, the area takes whatever height remains below it. Otherwise
        // it is row count times row height, for example 4 × 90 = 360, plus the left-over pixels.
        if ( numPadVisible ) {
            if ( numPad.getType() == InputMethod.InputType.Camera ) {
                numPadHeight = QRScanner.totalHeight();
            }
            else if ( numPad.getType() == InputMethod.InputType.Numpad ) {
                numPadHeight = NumPad.totalHeight();
            }
            else {
                numPadHeight = Scanner.totalHeight();
            }
            availHeight = getAvailableHeight();
            totalHeight =  availHeight - numPadHeight -
                        res.getDimensionPixelSize(R.dimen.fasttap_top_margin) -
                        res.getDimensionPixelSize(R.dimen.numpad_vertical_margin);
        } else {
            normalHeight = normalModeRowHeight * fastTapRowHeight;
            leftOver = calcLeftOverPixels(normalHeight+res.getDimensionPixelSize(R.dimen.fasttap_top_margin));
            totalHeight = normalHeight + leftOver;
        }
        return totalHeight;
    }

    private int getFastTapTotalHeight() {
        Resources res = getResources();

        int fastTapHeight = getFastTapHeight();

        // The top margin is added only when there is an area, so 0 stays 0.
        if ( fastTapHeight > 0 ) {
            return fastTapHeight +
                    res.getDimensionPixelSize(R.dimen.fasttap_top_margin);
        }
        else {
            return fastTapHeight;
        }
    }

    private int getDialogHeight() {
        int height;
        if ( timeEditFragment == null ) {
            height = normalModeRowHeight * 2;
        }
        else {
            height = TimeEditor.editorHeight();
        }
        return height;
    }

    private int getAvailableWidth() {
        return boxFrame.getScreenWidth();
    }

    public int getColumns () {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int boxCount() {
        if ( racers != null ) {
           // Outside split timing one extra box is counted beyond the racers.
           return racers.size() + ((!splitTimer)?1:0);
        }
        else{
            return 0;
        }
    }

    public int liveBoxCount() {
        int cnt = 0;
        if ( racers != null ) {
            for (Racer r : racers) {
                if (!r.done()) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode ) {
        this.viewMode = viewMode;
    }

    public boolean isFastTapMode () {
        return viewMode == 1;
    }

    public int getSortColumn() {
        return raceTimer.getTapSortColumn();
    }
}
