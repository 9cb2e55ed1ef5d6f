/*
 * Runs the race-start screen. It turns a start-button tap, a hardware key, a Flic button, a
 * start-gate impulse, a finished countdown or a start message from a master device into the start
 * of a race, a wave or racers. Each start goes through onStartRaceOrWave to startRaceOrWave, which
 * picks the mass, manual-wave, interval or individual path and queues events on the app-wide
 * RaceTimer. RaceTimer reports back through EventHandler, which trims the start list and opens
 * RaceFinish once the list fragment can no longer remove the started item. onStart registers
 * broadcast receivers for the race timer, chip reader, start gate, client/server link and Flic
 * clicks, and onStop and onDestroy release them. The readerStarted flag, timerStartTime and
 * startButtonState are shared by these paths to keep the start and reader buttons and the status
 * text consistent.
 */
package com.fenraro.webscorerforandroid;

import static com.fenraro.webscorerforandroid.Race.DeviceRole.Client;
import static com.fenraro.webscorerforandroid.Race.DeviceRole.Server;
import static com.fenraro.webscorerforandroid.Race.DeviceRole.Standalone;
import static com.fenraro.webscorerforandroid.Race.StartType.Mass;
import static com.fenraro.webscorerforandroid.Race.TimingMode.Normal;
import static com.fenraro.webscorerforandroid.Race.TimingMode.SplitTime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenraro.webscorerforandroid.Race.StartType;
import com.fenraro.webscorerforandroid.Race.SynchMode;

import io.flic.lib.FlicAppNotInstalledException;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StartRace extends BaseActivity implements StartRaceControlFragment.OnStartRaceControlListener, StartRaceListFragment.OnStartRaceListFragmentListener, ConnectionTester.ConnectionTesterDelegate, ActivityCompat.OnRequestPermissionsResultCallback, BluetoothSender.BluetoothSenderListener {
    /**
     * Request codes passed to permission requests and matched in onRequestPermissionsResult.
     * REQUEST_BLUETOOTH_DISCOVERABLE is instead matched in onActivityResult after the system
     * discoverable prompt.
     */
    public static final int REQUEST_FLIC_PERMISSION = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final int REQUEST_BLE_PERMISSION = 3;
    private static final int REQUEST_SERVER_PERMISSION = 4;
    private static final int REQUEST_BLUETOOTH_DISCOVERABLE = 401;

    /**
     * Receives RaceTimer events (attached through raceTimer.setMsgHandler in updateState and
     * onStart) and the clock ticks posted by RaceClockTask. It runs them on the looper of the
     * thread that built it, the main thread, because onCreate constructs it. Each case works
     * directly on the activity's fields and fragments.
     */
    static class EventHandler extends Handler {
        private final StartRace myActivity;

        public EventHandler(StartRace act) {
            myActivity = act;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // racer started
                case RaceEvent.EVENT_TYPE_RACER_UPDATE:
                    // Wave races fill the list with waves (object type 5 in loadFragments), so
                    // single racer updates have nothing to remove there.
                    if (myActivity.race.isWaveStart())
                        return;

                    long racerId = msg.getData().getLong("RacerId");
                    // If removeRacer returns false, RaceFinish opens with allStarted set.
                    // Otherwise the hidden Timing button is shown as soon as any racer has
                    // started.
                    if (!myActivity.listFragment.removeRacer(racerId)) {
                        myActivity.startNextActivity(0, true);
                    }

                    if (myActivity.navBar.getRightButtonVisibility() == View.INVISIBLE)
                        myActivity.showRightNavButton();
                    break;
                // wave started
                case RaceEvent.EVENT_TYPE_START_WAVE: {
                    long waveId = msg.getData().getLong("WaveId");
                    Log.d("handleMessage", String.format("EVENT_TYPE_START_WAVE %d", waveId));
                    // The same rule as for racers: a false result from removeWave opens RaceFinish
                    // with allStarted set.
                    if (!myActivity.listFragment.removeWave(waveId))
                        myActivity.startNextActivity(0, true);
                    else {
                        // After a manual wave start, the start button stays enabled only while
                        // waves remain selected. In split-time mode with nothing selected it stays
                        // enabled until the race itself has started, so the race start can still
                        // be recorded.
                        if (myActivity.controlFragment != null && myActivity.race.isManualWaveStart()) {
                            boolean anySelected = myActivity.listFragment.anySelected();
                            if (!anySelected && myActivity.race.getTimingMode() == SplitTime)
                                anySelected = !myActivity.race.isStarted();
                            myActivity.controlFragment.enableStartButton(anySelected);
                        }
                        if (myActivity.navBar.getRightButtonVisibility() == View.INVISIBLE)
                            myActivity.showRightNavButton();
                    }
                    break;
                }
                // wave restarted
                case RaceEvent.EVENT_TYPE_RESTART_WAVE:
                    myActivity.listFragment.reloadStartList(null);
                    break;
                // race ended
                case RaceEvent.EVENT_TYPE_END_RACE: {
                    // Stops the race clock before leaving for RaceFinish. It then clears
                    // readerStarted and turns the reader button back on, so that a reader switched
                    // off by the end of the race shows as stopped.
                    myActivity.stopTimer();
                    myActivity.startNextActivity(0, true);
                    myActivity.readerStarted = false;
                    if (myActivity.controlFragment != null) {
                        myActivity.controlFragment.updateStartReaderStatus(myActivity.readerStarted);
                        myActivity.controlFragment.enableStartButton(false);
                        myActivity.controlFragment.enableStartReaderButton(true);
                    }
                    break;
                }
                // race restarted
                case RaceEvent.EVENT_TYPE_RESTART_RACE: {
                    // Puts the screen back to its pre-start state. readerStarted is only cleared
                    // for a standalone device without synchronized start, so client and server
                    // links survive a restart. addRemoveTestConnection runs after that flag
                    // changes so the test button can come back.
                    myActivity.stopTimer();
                    myActivity.showRaceClock(false);
                    myActivity.reloadStartList = true;
                    myActivity.updateState();
                    if (myActivity.race.getRole() == Race.DeviceRole.Standalone && !myActivity.race.syncStart())
                        myActivity.readerStarted = false;
                    myActivity.addRemoveTestConnection();
                    if (myActivity.controlFragment != null) {
                        myActivity.controlFragment.updateStartReaderStatus(myActivity.readerStarted);
                        myActivity.controlFragment.enableStartButton(false);
                        myActivity.controlFragment.enableStartReaderButton(true);
                    }
                    // Wave races re-arm the countdown display from the control fragment's
                    // countdown time. Split-time manual waves without chip start get the start
                    // button back immediately.
                    if (myActivity.controlFragment != null && myActivity.race.isWaveStart()) {
                        myActivity.controlFragment.updateTimeAdjustment(myActivity.controlFragment.getCountDownTime());
                        if (myActivity.race.isManualWaveStart() && myActivity.race.isSplitTime() && !myActivity.race.hasChipStart())
                            myActivity.controlFragment.enableStartButton(true);
                    }
                    // A start gate needs a running PhotoCellTimer to deliver the next start
                    // impulse, so one is created if missing and started again.
                    if (myActivity.race.useStartGate()) {
                        if (myActivity.race.getPcTimer() == null)
                            myActivity.race.setPcTimer(new PhotoCellTimer(myActivity.race, null));
                        myActivity.race.getPcTimer().start();
                    }
                    break;
                }
                // start paused / resumed
                case RaceEvent.EVENT_TYPE_PAUSE_RACE:
                case RaceEvent.EVENT_TYPE_RESUME_RACE:
                    myActivity.listFragment.updateNextRacerTitle();
                    myActivity.listFragment.reloadStartList(null);
                    break;
                // race clock tick
                case RaceEvent.EVENT_TYPE_TIMER_TICK:
                    // The elapsed time is now minus the local start time, or 0 while the race
                    // start time isn't set. For example, a local start 65,000 ms ago gives 65000.
                    // Interval races show the clock in the list fragment because updateFragments
                    // removes the control fragment once they start.
                    if (!myActivity.race.hasIntervals())
                        myActivity.controlFragment.updateClock(myActivity.race.getStartTime() > 0 ? System.currentTimeMillis() - myActivity.race.getLocalStartTime() : 0);
                    else
                        myActivity.listFragment.updateClock(myActivity.race.getStartTime() > 0 ? System.currentTimeMillis() - myActivity.race.getLocalStartTime() : 0);
                    break;
            }
        }
    }

    /**
     * Current race, fetched again in onResume and onStart because other screens may have swapped
     * or changed it.
     */
    private Race race;
    /**
     * Application-wide timer engine taken from theApp, so it outlives this activity and keeps
     * running events after it stops.
     */
    private RaceTimer raceTimer;
    private StartRaceControlFragment controlFragment;
    private StartRaceListFragment listFragment;
    /**
     * Saved list state handed over by onStartListCreated. It is passed to initFragments once and
     * cleared at the end of onStart.
     */
    private Bundle startListFragmentInstanceState;
    /**
     * Counts fragment creation callbacks. initFragments only acts once both fragments have
     * reported (2 or more), and updateFragments lowers it when the control fragment is removed.
     */
    private int fragmentsCreated;
    /**
     * When true, the next updateState or initFragments rebuilds the start list from the race
     * instead of keeping the current rows.
     */
    private boolean reloadStartList = false;
    /**
     * Race clock scheduler. null means no clock is scheduled. updateState may create an idle Timer
     * that startRace or startIntervalRace schedule later, and stopTimer cancels it.
     */
    private Timer timer;
    private EventHandler eventHandler;
    /**
     * Arguments of startNextActivity kept while the camera permission request is pending, then
     * replayed from onRequestPermissionsResult.
     */
    private boolean _allStarted;
    private long _startTime;
    /**
     * Toolbar button ids, where 0 means the button isn't on the toolbar.
     * addRaceControlPostAndSelect and addRemoveTestConnection keep them in step with the toolbar.
     */
    private int selectAll;
    /**
     * Last countdown second that beeped. It keeps timerTick from beeping twice for the same second
     * and is reset to 0 by updateState.
     */
    private long lastBeep;
    /**
     * Shared "external link active" flag. Depending on the setup it means the chip reader is
     * running, the client is connected to a master, or the message server is running or
     * discoverable. The start and reader buttons are derived from it.
     */
    private boolean readerStarted;
    private boolean audibleBeep;
    private int raceControl;
    private int testButton;
    private int postTemplate;
    private DialogInterface.OnClickListener alertOnClickListener;
    private ControlDialog.OnDialogClickListener dialogOnClickListener;
    private BaseActivity.OnNavBarClickListener rightNavBarClickListener;

    /**
     * Seconds left in the countdown. timerTick lowers it, and it is saved with the instance state.
     */
    private long secondsToRaceStart;
    /**
     * Values taken in onStop and updateState. When they differ from the race on return,
     * updateState reloads the list because settings changed on another screen.
     */
    private Race.TimingMode oldTimingMode;
    private boolean recordStart;
    /**
     * Index into the startrace_status string array last shown by updateStatus. Dialog cancels
     * restore it, and a manual wave start begins at 1.
     */
    private int startButtonState = 0;
    /**
     * Limits the missing-USB-accessory alert to one showing until navigateBack re-arms it.
     */
    private boolean showUsbAccessoryPopup = true;
    private RaceTimerBroadcastReceiver broadcastReceiver;
    protected ScreenOnOffReceiver screenOnOffReceiver;
    private FlicClickBroadcastReceiver flicBroadcastReceiver;
    private SettingsBroadcastReceiver settingsReceiver;
    private StartGateBroadcastReceiver startGateReceiver;
    private ConnectionTester connectionTester;
    private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;
    private ClientBroadcastReceiver clientBroadcastReceiver;
    private RFIDReaderBroadcastReceiver rfidReaderReceiver;
    private ArrayList<Wave> waves;
    /**
     * Set by navigateBack and cleared in onStart. Only when it is set does onStop drop the client
     * receiver, so a connection to a master survives trips to other screens.
     */
    private boolean backNavigation;
    /**
     * The Bluetooth adapter alert for an external timer is shown at most once per activity
     * instance.
     */
    private boolean bluetoothPopup;

    /**
     * Whether a classic Flic button grab was already started. It is saved with the instance state
     * so the grab isn't repeated after recreation.
     */
    private boolean grabbedButton;
    /**
     * Number of final countdown seconds that beep: with audible beeps on, seconds 6 down to 1 each
     * beep once before the start beep at 0.
     */
    public static final int BeepCount = 6;
    /**
     * Role taken in onCreate and onStop. onStart compares it with the race's current role to
     * decide whether readerStarted still applies.
     */
    private Race.DeviceRole currentRole;


    /**
     * Builds the navigation bar, the toolbar and the dialog listeners before the fragments exist.
     * The fragments are created fresh, or looked up again after recreation with the countdown
     * state restored from the bundle.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        grabbedButton = false;
        readerStarted = false;
        timerStartTime = 0L;

        setContentView(R.layout.startrace);

        audibleBeep = theApp.getPreferences().getBoolean("AudibleBeep", true);
        raceTimer = theApp.getRaceTimer();

        race = theApp.getCurrentRace(true);
        oldTimingMode = race.getTimingMode();
        recordStart = race.recordRaceStart();
        currentRole = race.getRole();

        eventHandler = new EventHandler(this);

        // The RaceTimer belongs to the application. It is created and stored on first use and
        // otherwise only rebound to the current race.
        if (raceTimer == null) {
            raceTimer = new RaceTimer(race, null);
            theApp.setRaceTimer(raceTimer);
        } else
            raceTimer.setRace(race);

        // Manual wave starts open with status index 1. updateStatus swaps it for entry 6 while the
        // start button is disabled.
        if (race.isManualWaveStart())
            startButtonState = 1;

        // Timing button handler: marks the list for reload on return and opens RaceFinish without
        // claiming all racers started.
        rightNavBarClickListener = v -> {
            reloadStartList = true;
            startNextActivity(0, false);
            return true;
        };

        Resources res = getResources();
        // The left button names the screen it returns to: setup when there is no start list, the
        // start-times list for interval wave starts, otherwise the start list.
        if (!race.useStartList())
            navBar.setLeftButtonText(res.getString(R.string.setup));
        else {
            if (race.isIntervalWaveStart())
                navBar.setLeftButtonText(res.getString(R.string.starttimes));
            else
                navBar.setLeftButtonText(res.getString(R.string.start_list));
        }
        setLeftButtonOnClickListener((OnNavBarClickListener) view -> {
            navigateBack();
            return true;
        });
        setGestureHandler();

        // Once the race has started the spinner is hidden and the Timing button is available.
        // Before that the title menu offers navigation and the right button stays hidden.
        if (race.isStarted()) {
            ((SpinnerNavBar) navBar).hideSpinner();
            navBar.setRightButtonText(getResources().getString(R.string.Timing));
            setRightButtonOnClickListener(rightNavBarClickListener);
        } else {
            ((SpinnerNavBar) navBar).setTitleMenu(this, activity -> navigateBack());
            navBar.hideRightButton(true, navBar.getLeftButtonText());
        }
        navBar.setTitle(res.getString(R.string.race_start));
        // Ids come from the race control dialog opened by the race control toolbar button. Ids 1,
        // 3 and 9 open confirmation dialogs whose positive button is handled in
        // alertOnClickListener, while the others act at once. Cancel restores the status text from
        // startButtonState.
        dialogOnClickListener = new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(int id, ControlButton button) {
                if (id == 1) {
                    showRestartDialog();
                } else if (id == 2)
                    showSelectWavePanel(id);
                else if (id == 3) {
                    showFinishDialog();
                } else if (id == 9) {
                    showPauseStartDialog();
                } else if (id == 10) {
                    resumeStart();
                } else if (id == 11) {
                    showChipTimingDialog(id);
                } else if (id == 12) {
                    showPhotoCellDialog(id);
                } else if (id == 5) {
                    showLiveDialog(id);
                }
            }

            @Override
            public void onCancelClick() {
                listFragment.closeDialog(false);
                updateStatus(controlFragment, startButtonState);
            }

            @Override
            public void onLongClick(int id, ControlButton button) {

            }
        };

        addToolbarHelpAndSettings();
        // The DNS button is offered for mass starts with a start list, individual starts, and
        // interval or pursuit starts. A second tap closes the open dialog.
        if ((race.isMassStart() && race.useStartList()) || race.isIndividualStart() || race.isIntervalOrPursuit())
            addToolbarButton("dns", getString(R.string.dns), view -> {
                if (!listFragment.isControlDialogOpen()) {
                    listFragment.openDnsControlDialog();
                } else {
                    listFragment.closeDialog(true, race.isIntervalOrPursuit() && !race.isStarted());
                    updateStatus(controlFragment, startButtonState);
                }
            });
        addRaceControlPostAndSelect();


        // Shared by the restart, finish and pause confirmation dialogs. The action is taken from
        // the control selected in the list fragment's race control dialog, and only when that
        // dialog is control type 1 and the positive button was pressed.
        alertOnClickListener = (dialog, which) -> {
            // race control dialog
            if (listFragment.getCtrlType() == 1) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // restart
                    if (listFragment.selectedControlId() == 1) {
                        // A running timer restarts through EVENT_TYPE_RESTART_RACE, so EventHandler
                        // resets the screen. Otherwise the reset happens here: timers stop, the
                        // external device stops and the start time goes back to 0.
                        if (raceTimer.isRunning()) {
                            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACE);
                            raceTimer.addEvent(event);
                        } else {
                            timerHandler.removeCallbacks(timerRunnable);
                            stopTimer();
                            raceTimer.stopExternalDevice();
                            if (controlFragment != null)
                                controlFragment.enableStartReaderButton(true);

                            race.setStartTime(0);
                            race.save(false);
                            timerStartTime = 0;
                            showRaceClock(false);
                            updateState();
                        }
                        // After a restart, manual waves can only be started at once in split-time
                        // mode with valid split points and no chip start. With the timer idle the
                        // countdown is re-armed from the control fragment.
                        if (controlFragment != null) {
                            if (race.isManualWaveStart())
                                controlFragment.enableStartButton(race.getTimingMode() == SplitTime && race.validSplitTimePoints() && !race.hasChipStart());
                            if (!raceTimer.isRunning()) {
                                controlFragment.updateTimeAdjustment(controlFragment.getCountDownTime());
                                secondsToRaceStart = controlFragment.getCountDownTime();
                            }
                        }
                    // end race
                    } else if (listFragment.selectedControlId() == 3) {
                        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
                        event.setOptions(RaceTimer.EndOption.Normal.toInteger());
                        raceTimer.addEvent(event);
                    // pause start
                    } else if (listFragment.selectedControlId() == 9) {
                        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_PAUSE_RACE);
                        raceTimer.addEvent(event);
                    }
                }
                listFragment.closeDialog(true);
            }
            dialog.dismiss();
            updateStatus(controlFragment, startButtonState);
        };

        // On a fresh start the fragments are created. After recreation the fragment manager
        // already holds them, so they are only looked up, and the countdown and reader state come
        // back from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null)
            loadFragments();
        else {
            getFragments();
            timerStartTime = savedInstanceState.getLong("TimerStartTime", 0);
            secondsToRaceStart = savedInstanceState.getLong("SecondsToRaceStart", 0);
            grabbedButton = savedInstanceState.getBoolean("GrabbedButton", false);
            readerStarted = savedInstanceState.getBoolean("ReaderStarted", false);
        }

        // Registered on the application context for the whole life of the activity and removed in
        // onDestroy. It only refreshes the audible-beep preference.
        settingsReceiver = new SettingsBroadcastReceiver();
        IntentFilter settingsFilter = new IntentFilter(Settings.class.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            theApp.registerReceiver(settingsReceiver, settingsFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            theApp.registerReceiver(settingsReceiver, settingsFilter);
        }
    }

    /**
     * Leaving an unstarted race undoes its start preparation: time adjustment, external reader,
     * start gate timer, and message client and server. A started race keeps everything running.
     */
    private void navigateBack() {
        reloadStartList = true;
        showUsbAccessoryPopup = true;
        backNavigation = true;
        if (!race.isStarted()) {
            race.setTimeAdjustment(0);
            race.save(false);
            if (readerStarted) {
                if (raceTimer != null)
                    raceTimer.stopExternalDevice();
                readerStarted = false;
            }
            if (race.useStartGate() || race.isSynchTimes()) {
                if (race.getPcTimer() != null) {
                    race.getPcTimer().stop();
                    race.setPcTimer(null);
                }
            }
            if (raceTimer != null) {
                raceTimer.stopMessageClient();
                raceTimer.stopMessageServer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        race = theApp.getCurrentRace();
        if (race != null && race.useKbdButton())
            navBar.setFocus();
    }

    /**
     * Reconciles the race with settings that may have changed elsewhere, then registers receivers
     * for the current setup. It brings up the external timer, start gate and Flic buttons. It then
     * lets updateState decide whether to go straight to the finish screen, end the race or replay
     * the resume stack.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onStart() {
        super.onStart();

        backNavigation = false;

        raceTimer = theApp.getRaceTimer();
        race = theApp.getCurrentRace();
        // A role changed on another screen makes the old reader or link state meaningless.
        if (race.getRole() != currentRole)
            readerStarted = false;

        boolean raceSaved = false;
        // Without multi-device timing the race is forced back to normal timing with no
        // synchronization. It is saved once below, together with the external-timer case.
        if (!theApp.isMultiDeviceTimingEnabled()) {
            if (race.getTimingMode() != Normal || race.getSynchMode() != SynchMode.None) {
                race.setTimingMode(Normal);
                race.setOriginalTimingMode(Normal);
                race.setSynchMode(SynchMode.None);
                race.setSyncStart(false);
                raceSaved = true;
            }
        }
        if (race.useExternalTimer() && race.isAtFinishTimingMode()) {
            race.setTimingMode(Normal);
            race.setSyncStart(false);
            race.save(false);
        } else if (raceSaved)
            race.save(false);

        broadcastReceiver = new RaceTimerBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter(RaceTimer.class.getName()), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(RaceTimer.class.getName()));
        }

        // The chip reader receiver only matters when chip start records the start: outside
        // split-time mode, or in split-time mode with the race start recorded.
        if (race.hasChipStart() && (!race.isSplitTime() || race.recordRaceStart())) {
            rfidReaderReceiver = new RFIDReaderBroadcastReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(rfidReaderReceiver, new IntentFilter(RFIDReader.class.getName()), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(rfidReaderReceiver, new IntentFilter(RFIDReader.class.getName()));
            }
        }
        // The client receiver is kept across onStop unless leaving backwards, so it is created
        // only when missing. Only then is readerStarted re-read from the client connection.
        if (race.getRole() == Client || race.isSyncStartClient()) {
            if (clientBroadcastReceiver == null) {
                clientBroadcastReceiver = new ClientBroadcastReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(clientBroadcastReceiver, new IntentFilter(BluetoothClient.class.getName()), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(clientBroadcastReceiver, new IntentFilter(BluetoothClient.class.getName()));
                }
                readerStarted = raceTimer != null && raceTimer.isMessageClientConnected();
            }
        }
        // For a server or sync-start master, readerStarted follows whether the message server is
        // running. The scan-mode receiver then tracks discoverability.
        if (race.getRole() == Server || race.isSyncStartMaster()) {
            bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
            }
            readerStarted = raceTimer != null && raceTimer.isMessageServerRunning();
        }
        boolean ok = true;
        // For connection type 2 the Bluetooth adapter is checked and alerted on once, and
        // permissions are requested. A false ok means a request is pending, and
        // onRequestPermissionsResult starts the timer later.
        if (race.useExternalTimer() && race.getPcConnectionType() == 2) {
            if (!bluetoothPopup) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null)
                    showAlert(getString(R.string.error_no_bluetooth), true);
                else if (!bluetoothAdapter.isEnabled())
                    showAlert(getString(R.string.bluetooth_disabled), true);
                bluetoothPopup = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ok = requestBluetoothPermissions(REQUEST_BLE_PERMISSION, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
            } else {
                ok = requestOldBluetoothPermission(REQUEST_BLE_PERMISSION);
            }
        }

        if (race.useStartGate() || race.isSynchTimes()) {
            if (race.getPcTimer() == null) {
                race.setPcTimer(new PhotoCellTimer(race, null));

                // With connection type 0 the timer is set to start by itself once USB permission
                // comes through. The missing-accessory alert appears only before the race has
                // started and only once.
                if (race.getPcConnectionType() == 0) {
                    race.getPcTimer().setAutoStart(true);
                    if (!race.getPcTimer().requestUsbPermission(this)) {
                        if (showUsbAccessoryPopup) {
                            if (!race.isStarted())
                                showAlert(getResources().getString(R.string.error_no_USB_accessory), true);
                            showUsbAccessoryPopup = false;
                        }
                    }
                } else {
                    if (ok)
                        race.getPcTimer().start();
                    else
                        Log.d("", "Wait for request permission result");
                }
            } else if (!race.getPcTimer().deviceConnected()) {
                if (showUsbAccessoryPopup) {
                    if (!race.isStarted())
                        showAlert(getResources().getString(R.string.error_no_USB_accessory), true);
                    showUsbAccessoryPopup = false;
                }
            }
            startGateReceiver = new StartGateBroadcastReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(startGateReceiver, new IntentFilter(PhotoCellTimer.class.getName()), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(startGateReceiver, new IntentFilter(PhotoCellTimer.class.getName()));
            }
        }
        // A countdown was running when the activity stopped: the runnable resumes and the screen
        // is locked in countdown state again.
        if (timerStartTime != 0) {
            timerHandler.postDelayed(timerRunnable, 0);
            navBar.hideLeftButton(true);
            updateStatus(controlFragment, 3);
            if (controlFragment != null)
                controlFragment.enableControls(false);
            if (screenOnOffReceiver == null)
                registerScreenOnOffReceiver();
        }

        // updateState returns true when it already moved on to RaceFinish. Otherwise a completed
        // race is ended through an END_RACE event, or pending resume activities are replayed.
        if (updateState())
            theApp.clearResumeStack();
        else if (race.completed()) {
            theApp.clearResumeStack();
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
            event.setOptions(RaceTimer.EndOption.Normal.toInteger());
            raceTimer.setMsgHandler(eventHandler);
            raceTimer.addEvent(event);
        } else if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            if (state.getActivityId().compareTo(RaceFinish.class.getName()) == 0)
                startNextActivity(0, race.isMassStart());
            else if (state.getActivityId().compareTo(TimingModeSetup.class.getName()) == 0)
                startActivity(TimingModeSetup.class, 0);
            else if (state.getActivityId().compareTo(PostResults.class.getName()) == 0)
                postTemplate();
            else
                theApp.clearResumeStack();
        } else {
            // A classic Flic button is grabbed on the first pass, and the result arrives in
            // onActivityResult. Later passes only register the click receiver. A Flic 2 button
            // needs Bluetooth permission first: its listener starts here or from
            // onRequestPermissionsResult.
            if (race.useFlicButton()) {
                if (!race.isFlic2Button()) {
                    if (!grabbedButton) {
                        grabbedButton = true;
                        grabFlicButton();
                    } else if (!race.isCompleted() && flicBroadcastReceiver == null) {
                        flicBroadcastReceiver = new FlicClickBroadcastReceiver(theApp.getCurrentRace());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"), Context.RECEIVER_EXPORTED);
                        } else {
                            registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"));
                        }
                    }
                } else if (race.getFlic2Listener() == null) {
                    boolean granted;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        granted = requestBluetoothPermissions(REQUEST_FLIC_PERMISSION, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
                    } else {
                        granted = requestOldBluetoothPermission(REQUEST_FLIC_PERMISSION);
                    }
                    if (granted)
                        startFlicListener();
                }
            }
        }
        // The saved list state is used once and then cleared, so later onStart calls rebuild from
        // the race.
        initFragments(startListFragmentInstanceState, reloadStartList);

        startListFragmentInstanceState = null;
    }

    /**
     * Stops the clock and records the timing mode, record-start flag and role for comparison on
     * return. It then releases the receivers onStart registered, except the client receiver, which
     * stays unless navigating back.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTimer();

        oldTimingMode = race.getTimingMode();
        recordStart = race.recordRaceStart();
        currentRole = race.getRole();

        // updateState only attaches the event handler for races that aren't mass or individual, so
        // only those detach it.
        if (!race.isMassStart() && !race.isIndividualStart())
            raceTimer.removeMsgHandler(eventHandler);
        if (listFragment != null)
            listFragment.resetAudibleBeep();

        unregisterReceiver(broadcastReceiver);
        if (rfidReaderReceiver != null) {
            unregisterReceiver(rfidReaderReceiver);
            rfidReaderReceiver = null;
        }
        if (startGateReceiver != null) {
            unregisterReceiver(startGateReceiver);
            startGateReceiver = null;
        }
        if (flicBroadcastReceiver != null) {
            unregisterReceiver(flicBroadcastReceiver);
            flicBroadcastReceiver = null;
        }

        // An unstarted race drops its Flic 2 listener. onStart creates a new one when it is needed
        // again.
        if (!race.isStarted() && race.getFlic2Listener() != null) {
            race.getFlic2Listener().removeButton();
            race.setFlic2Listener(null);
        }
        if (backNavigation) {
            if (clientBroadcastReceiver != null) {
                unregisterReceiver(clientBroadcastReceiver);
                clientBroadcastReceiver = null;
            }
        }
        if (bluetoothBroadcastReceiver != null) {
            unregisterReceiver(bluetoothBroadcastReceiver);
            bluetoothBroadcastReceiver = null;
        }
        // Manual wave races keep their list and its selection across stops. Other start types
        // rebuild it on return.
        if (!race.isManualWaveStart())
            reloadStartList = true;
    }

    /**
     * Stops the countdown runnable and releases the receivers that live beyond onStop: settings,
     * screen on/off and client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timerHandler.removeCallbacks(timerRunnable);

        reloadStartList = false;
        fragmentsCreated = 0;
        theApp.unregisterReceiver(settingsReceiver);

        unregisterScreenOnOffReceiver();
        if (clientBroadcastReceiver != null) {
            unregisterReceiver(clientBroadcastReceiver);
            clientBroadcastReceiver = null;
        }
    }


    /**
     * Keeps the countdown start, remaining seconds, Flic grab and reader state so a recreated
     * activity continues the countdown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("TimerStartTime", timerStartTime);
        outState.putLong("SecondsToRaceStart", secondsToRaceStart);
        outState.putBoolean("GrabbedButton", grabbedButton);
        outState.putBoolean("ReaderStarted", readerStarted);
    }

    /**
     * Keeps audibleBeep in step with the settings screen while this activity lives.
     */
    class SettingsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("eventtype", -1) == RaceEvent.EVENT_TYPE_SETTINGS_CHANGED) {
                SharedPreferences prefs = theApp.getPreferences();
                audibleBeep = prefs.getBoolean("AudibleBeep", true);
            }
        }
    }

    /**
     * With a hardware keyboard, a key-down of DPAD right (keyboard button) or of the configured
     * push-button key with matching modifiers counts as a start tap. Such keys are consumed. The
     * tap time is taken before any checks.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        long tapTime = System.currentTimeMillis();

        boolean hasKeyboard = RaceUtils.hasHardwareKeyboard();
        if (hasKeyboard && event.getAction() == KeyEvent.ACTION_DOWN && (race.useKbdButton() && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || (race.usePushButton() && event.getKeyCode() == race.getButtonKey() && modifiersMatch(race.getAltShiftCtrl(), event)))) {
            onFlicButtonClicked(tapTime, false);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Rebuilds the four optional toolbar buttons from the current race state. It removes any that
     * exist first so repeated calls never duplicate them.
     */
    private void addRaceControlPostAndSelect() {
        if (testButton != 0) {
            deleteToolbarButton(testButton);
        }
        if (selectAll != 0) {
            deleteToolbarButton(selectAll);
        }
        if (postTemplate != 0) {
            deleteToolbarButton(postTemplate);
        }
        if (raceControl != 0) {
            deleteToolbarButton(raceControl);
        }
        testButton = 0;
        selectAll = 0;
        postTemplate = 0;
        raceControl = 0;
        // Race control is offered for wave and interval starts, and for a split-time mass or
        // individual race once it has started.
        if (!race.isMassStart() && !race.isIndividualStart() || race.getTimingMode() == SplitTime && race.isStarted()) {
            raceControl = addToolbarButton("racecontrol_tb", getString(R.string.race_control_tb), view -> {
                if (!listFragment.isControlDialogOpen()) {
                    listFragment.openRaceControlDialog(dialogOnClickListener);
                    setStatusText(getResources().getString(R.string.race_control));
                } else {
                    listFragment.closeDialog(true);
                    updateStatus(controlFragment, startButtonState);
                }
            });
        }
        if (theApp.isPro() && race.useStartList())
            postTemplate = addToolbarButton("posttemplate", getString(R.string.post_start_list), view -> postTemplate());
        if (race.isManualWaveStart())
            selectAll = addToolbarButton("selectall", getString(R.string.select_all), view -> selectAllClicked());
        addRemoveTestConnection();
    }

    /**
     * The listener is stored on the race so onStop can stop it, and onStart can see it exists,
     * before the race starts.
     */
    private void startFlicListener() {
        Flic2Listener flic2Listener = new Flic2Listener(this, theApp.getCurrentRace());
        race.setFlic2Listener(flic2Listener);
        flic2Listener.startFlic2Scan();
    }

    /**
     * permissionGranted ends true only if every result is granted. An empty result array, as after
     * an interrupted request, leaves it false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean permissionGranted = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            } else {
                permissionGranted = false;
                break;
            }
        }
        switch (requestCode) {
            case REQUEST_FLIC_PERMISSION:
                if (permissionGranted) {
                    startFlicListener();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CAMERA_PERMISSION:
                if (permissionGranted) {
                    // Replays the RaceFinish navigation that startNextActivity deferred while the
                    // camera permission was asked for.
                    startNextActivity(_startTime, _allStarted);
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.camera_permission_denied), Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_BLE_PERMISSION:
                if (permissionGranted) {
                    Log.d("RPR", "Bluetooth permission granted");
                    if (race.getPcTimer() != null)
                        race.getPcTimer().start();
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_permission_denied), Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_SERVER_PERMISSION:
                if (permissionGranted) {
                    // Server side: once permission is granted the device asks to be discoverable
                    // for 120 seconds. The outcome arrives in onActivityResult.
                    Intent discoverableIntent =
                            new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                    startActivityForResult(discoverableIntent, REQUEST_BLUETOOTH_DISCOVERABLE);
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_permission_denied), Toast.LENGTH_SHORT).show();
                break;
            // bluetooth permission requested by the BluetoothSender dialog
            case 1001:
                BluetoothSender bluetoothSender = (BluetoothSender) theApp.findObject("BluetoothSender_BluetoothSender");
                if (bluetoothSender != null) {
                    if (permissionGranted) {
                        bluetoothSender.continueDiscovery();
                    } else {
                        Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
                        bluetoothSender.close(true);
                    }
                }
        }
    }

    /**
     * Each fragment reports its creation. initFragments waits until both have done so, and the
     * list's saved state is kept for that call.
     */
    @Override
    public void onStartControlCreated(StartRaceControlFragment fragment, Bundle savedInstanceState) {
        fragmentsCreated++;
        initFragments(startListFragmentInstanceState, true);
    }

    @Override
    public void onStartListCreated(StartRaceListFragment fragment, Bundle startListFragmentInstanceState) {
        fragmentsCreated++;
        this.startListFragmentInstanceState = startListFragmentInstanceState;
        initFragments(startListFragmentInstanceState, true);
    }

    /**
     * The control fragment is skipped for an interval race already running, since its clock then
     * lives in the list. The list fragment is only added when the race uses a start list.
     */
    private void loadFragments() {
        FragmentManager fragmentManager = getFragmentManager();

        if (!race.hasIntervals() || !race.isStarted()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            controlFragment = new StartRaceControlFragment();
            fragmentTransaction.replace(R.id.control_container, controlFragment);

            fragmentTransaction.commit();
        }
        if (race.useStartList()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            listFragment = new StartRaceListFragment();
            // 5: start list of waves, 0: start list of racers
            int objectType = theApp.getCurrentRace().isWaveStart() ? 5 : 0;

            Bundle args = new Bundle();
            args.putInt("ObjectType", objectType);
            listFragment.setArguments(args);

            fragmentTransaction.replace(R.id.list_container, listFragment);
            fragmentTransaction.commit();
        }
    }

    private void getFragments() {
        FragmentManager fragmentManager = getFragmentManager();
        controlFragment = (StartRaceControlFragment) fragmentManager.findFragmentById(R.id.control_container);
        listFragment = (StartRaceListFragment) fragmentManager.findFragmentById(R.id.list_container);
    }

    /**
     * Swaps the control fragment out when the race has started and back in when it hasn't, moving
     * the race clock to or from the list. commitAllowingStateLoss lets this run from event and
     * broadcast callbacks after state was saved.
     */
    private void updateFragments() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (race.isStarted() && controlFragment != null) {
            timerHandler.removeCallbacks(timerRunnable);
            fragmentTransaction.remove(controlFragment);
            controlFragment = null;
            fragmentsCreated--;
            if (listFragment != null)
                listFragment.showRaceClock(true);
        } else if (!race.isStarted() && controlFragment == null) {
            controlFragment = new StartRaceControlFragment();
            fragmentTransaction.replace(R.id.control_container, controlFragment);
            if (listFragment != null)
                listFragment.showRaceClock(false);
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Works only with a start list and both fragments created. For split-time manual waves that
     * don't record all distance starts, the waves that aren't start waves are preselected and
     * Select All is disabled.
     */
    private void initFragments(Bundle savedInstanceState, boolean reload) {
        if (race.useStartList()) {
            if (fragmentsCreated >= 2) {
                if (reload)
                    listFragment.reloadStartList(savedInstanceState);
                if (race.isManualWaveStart()) {
                    if (race.isSplitTime() && !race.recordAllDistanceStarts()) {
                        listFragment.selectNonStartWaves();
                        toolBar.enableButton(selectAll, false);
                    } else
                        toolBar.enableButton(selectAll, race.validSplitTimePoints());
                }
                updateButtonStates();
            }
        }
    }

    /**
     * Before the race starts, a standalone sync-start device acts as server or client. The start
     * button is enabled for a standalone device without chip start (or split time without
     * recording the race start), or when readerStarted is set. It also needs valid split points.
     */
    private void updateButtonStates() {
        if (controlFragment != null) {
            Race.DeviceRole role = race.getRole();
            if (role == Standalone) {
                if (race.isSyncStartMaster())
                    role = Server;
                else if (race.isSyncStartClient() && !race.isStarted())
                    role = Client;
            }
            boolean enable = (role == Standalone && (!race.hasChipStart() || (race.isSplitTime() && !race.recordRaceStart())) || readerStarted);

            if (enable)
                enable = race.validSplitTimePoints();
            // Manual waves outside split-time mode, or once a recorded split-time race has
            // started, also need at least one selected wave.
            if (race.isManualWaveStart() && (race.getTimingMode() != SplitTime || (race.recordRaceStart() && race.isStarted())))
                controlFragment.enableStartButton(!listFragment.anySelected() || !enable ? false : true);
            else
                controlFragment.enableStartButton(enable);
            controlFragment.updateStartReaderStatus(readerStarted);
            if (role == Standalone)
                controlFragment.enableStartReaderButton(!race.isStarted());
            else
                controlFragment.enableStartReaderButton(true);
        }
    }

    /**
     * Brings the screen in line with the race and RaceTimer. It returns true only for a mass or
     * individual race that has already started, after opening RaceFinish. An empty list in other
     * races also opens RaceFinish and returns true early, before the snapshots and lastBeep are
     * updated.
     */
    private boolean updateState() {
        boolean raceOver = false;

        // A race marked as started while the timer is idle, as after the app restarts, is started
        // again in RaceTimer.
        if (race.isRaceStarted() && !raceTimer.isRunning())
            startRace(0);
        if (!race.isRaceStarted()) {
            navBar.hideRightButton(true);
        } else if (navBar.getRightButtonVisibility() != View.VISIBLE)
            showRightNavButton();
        if (race.isStarted())
            ((SpinnerNavBar) navBar).hideSpinner();
        else {
            ((SpinnerNavBar) navBar).showSpinner();
            ((SpinnerNavBar) navBar).setTitleMenu(this, this, activity -> navigateBack());
        }
        toolBar.enableButton(raceControl, race.isStarted());
        toolBar.enableButton(selectAll, race.validSplitTimePoints());

        // When chip start records the start, readerStarted is taken from RaceTimer's chip timing
        // state.
        if (race.hasChipStart() && (!race.isSplitTime() || race.recordRaceStart())) {
            if (raceTimer != null) {
                readerStarted = raceTimer.isChipTimingStarted();
                if (controlFragment != null)
                    controlFragment.updateStartReaderStatus(readerStarted);
            }
        }
        addRemoveTestConnection();
        if (!race.isMassStart() && !race.isIndividualStart()) {
            if (race.hasIntervals())
                updateFragments();
            raceTimer.setMsgHandler(eventHandler);

            // The list is reloaded on request, or when timing mode or record-start changed since
            // the last snapshot. This clears any selection, so Select All goes back to its select
            // image.
            if (reloadStartList || oldTimingMode != race.getTimingMode() || recordStart != race.recordRaceStart()) {
                listFragment.reloadStartList(null);
                if (selectAll != 0) {
                    toolBar.setButtonImage(selectAll, "selectall", getString(R.string.select_all));
                }
            }

            if (race.isRaceStarted()) {
                boolean listEmpty = listFragment.startListSize() == 0;
                if (listEmpty) {
                    startNextActivity(0, true);
                    return true;
                }
            } else if (timerStartTime == 0) {
                timerHandler.removeCallbacks(timerRunnable);
                if (controlFragment != null && controlFragment.isOnCreateCalled())
                    showRaceClock(false);
            }
            // A started race, or a split-time race whose recorded start clock already runs, gets a
            // scheduled clock. Otherwise an unscheduled Timer is prepared for startRace or
            // startIntervalRace to use.
            if (timer == null) {
                if (race.isRaceStarted() || (race.isSplitTime() && race.recordRaceStart() && !race.hasIntervals() && race.raceClockStarted())) {
                    startRaceClock();
                } else {
                    timer = new Timer();
                    showRaceClock(false);
                }
            }
        } else {
            if (race.isRaceStarted()) {
                startNextActivity(0, race.isMassStart());
                raceOver = true;
            } else if (race.isSplitTime() && race.recordRaceStart() && !(race.isIndividualStart() || race.hasIntervals()) && race.raceClockStarted()) {
                startRaceClock();
            } else {
                stopTimer();
                showRaceClock(timerStartTime != 0);
            }
        }
        oldTimingMode = race.getTimingMode();
        recordStart = race.recordRaceStart();
        lastBeep = 0;

        return raceOver;
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The test button is shown only before the start and while no link is active. The race must
     * also use an external timer, or use chip timing that is neither NFC nor the BRFID reader
     * type.
     */
    private void addRemoveTestConnection() {
        if (race.isStarted() || !(race.useExternalTimer() || (race.chipTiming() && !race.isNFCChipTiming()) && race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID) || readerStarted) {
            if (testButton != 0) {
                deleteToolbarButton(testButton);
                testButton = 0;
            }
        } else {
            if (testButton == 0) {
                testButton = addToolbarButton("testconnection", getString(R.string.test_connection), view -> testConnection());
            }
        }
    }

    /**
     * Holds the tester in a field. RFIDReaderBroadcastReceiver ignores reader broadcasts while it
     * exists, until onDismissed clears it.
     */
    private void testConnection() {
        if (race.isStarted() || raceTimer == null)
            return;
        connectionTester = new ConnectionTester(this, raceTimer);
        connectionTester.setDelegate(this);
        connectionTester.testConnection();
    }

    @Override
    public void onDismissed(ConnectionTester connectionTester) {
        if (this.connectionTester != null)
            this.connectionTester.setDelegate(null);
        this.connectionTester = null;
    }

    private void showRightNavButton() {
        navBar.hideRightButton(false);
        navBar.setRightButtonText(getResources().getString(R.string.Timing));
        setRightButtonOnClickListener(rightNavBarClickListener);
    }

    /**
     * Queues one START_WAVE event per selected wave with the tap time and the current time
     * adjustment (0 in time-of-day mode), starting the race first if needed. Servers, and
     * sync-start masters outside split time, also send the waves to clients. Both exits return
     * false, so moving on to timing is left to EventHandler.
     */
    private boolean startWaves(long startTime, long now) {
        ArrayList<Wave> waves = listFragment.getSelectedWaves();
        if (waves.size() == 0)
            return false;

        if (!race.isRaceStarted())
            startRace(startTime);

        if (race.getRole() == Race.DeviceRole.Server || (race.isSyncStartMaster() && race.getTimingMode() != SplitTime))
            raceTimer.sendStartWaves(waves, race.getTimeAdjustment());

        for (Wave wave : waves) {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_START_WAVE);
            event.setTimeStamp(now);
            long timeAdjustment = race.isTimeOfDay() ? 0 : race.getTimeAdjustment();
            event.setTime(timeAdjustment);
            event.setWave(wave);
            raceTimer.addEvent(event);
        }
        // clock mode 1: time of day
        if (!race.isManualWaveStart() || controlFragment.getClockMode() == 1 || race.isTimeOfDay()) {
            race.setTimeAdjustment(0);
            race.setTimeOfDay(false);
            race.save(false);
            controlFragment.updateTimeAdjustment(0);
        }

        if (navBar.getRightButtonVisibility() == View.INVISIBLE)
            showRightNavButton();

        return false;
    }

    /**
     * Each racer not yet started gets a start time relative to the race start. For example, a race
     * start at T and a tap at T+5000 ms give 5000, and a race without a start time gives 0.
     * Split-time races that record the start without chip start also get a tap at that time for
     * every racer.
     */
    private boolean startMassRace(long startTime) {
        long raceStartTime;

        race.setStartButtonTap(startTime);
        if (race.getStartTime() == 0)
            raceStartTime = 0;
        else
            raceStartTime = startTime - race.getStartTime();
        boolean recordRaceStart = race.isSplitTime() && race.recordRaceStart() && !race.hasChipStart();
        ArrayList<Racer> racerList = race.getRacers(false);
        DatabaseOpenHelper database = theApp.getDatabase();
        database.beginTransaction();
        try {
            for (Racer racer : racerList) {
                if (!racer.started()) {
                    racer.setStarted(true);
                    racer.setStartTime(raceStartTime);
                    racer.setCurrentLap(1);
                    // Up to 200 racers are saved one by one inside the database transaction.
                    // Larger lists are saved afterwards in the background by AsyncSave, which is
                    // retained on theApp.
                    if (racerList.size() <= 200)
                        racer.save(false);
                    if (recordRaceStart)
                        race.createTap(raceStartTime, racer, 0);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        if (racerList.size() > 200) {
            AsyncSave asyncSave = new AsyncSave(null);
            asyncSave.setRace(race);
            theApp.retainObject(asyncSave);
            asyncSave.execute(racerList);

        }
        return true;
    }

    /**
     * On the first call the race is started, the control fragment is replaced by the list clock,
     * and the idle Timer is scheduled for ticks every 250 ms. Later calls report all started once
     * the list is empty.
     */
    private boolean startIntervalRace(long startTime) {
        boolean allStarted = false;

        if (race.isStarted()) {
            allStarted = listFragment != null && listFragment.startListSize() == 0;
        } else {
            startRace(startTime);
            updateFragments();
            if (timer != null)
                timer.scheduleAtFixedRate(new RaceClockTask(), 0, 250);
        }

        return allStarted;
    }

    private boolean startIndividualRace(long startTime) {
        startRace(startTime);
        return true;
    }

    /**
     * Starts the race in RaceTimer and saves it. Manual waves show the race clock and schedule
     * ticks. Timer throws IllegalStateException once cancelled, and that case is ignored. A USB
     * external timer (connection type 0) asks for USB permission again.
     */
    private void startRace(long startTime) {
        raceTimer.startRace(startTime);
        race.save(false);
        if (race.isManualWaveStart() && controlFragment != null) {
            controlFragment.showRaceClock(true);
            if (timer != null) {
                try {
                    timer.scheduleAtFixedRate(new RaceClockTask(), 0, 250);
                } catch (IllegalStateException ignore) {

                }
            }
        }
        if (race.useExternalTimer() && race.getPcConnectionType() == 0)
            race.getPcTimer().requestUsbPermission(this);

    }

    /**
     * Opening RaceFinish needs the camera when the phone scanner is used. Without that permission
     * the arguments are stored and the request is made, and the permission callback repeats this
     * call.
     */
    private void startNextActivity(long startTime, boolean allStarted) {
        if (race.usePhoneScanner() && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            _startTime = startTime;
            _allStarted = allStarted;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("StartTime", startTime);
            extras.put("AllStarted", allStarted);
            reloadStartList = true;
            startActivity(RaceFinish.class, 0, extras);
        }
    }

    /**
     * Shared entry for Flic and keyboard taps. It returns false when the tap can't start anything,
     * because of a missing fragment, a disabled start button, a completed race or a started race
     * that isn't a manual wave race. When the race hasn't started yet it returns true, and starts
     * it only when restartRace is false. A started manual wave race needs a selected wave.
     */
    public boolean onFlicButtonClicked(long tapTime, boolean restartRace) {

        if (race == null)
            return false;
        if (controlFragment == null)
            return false;

        if (!controlFragment.isStartButtonEnabled())
            return false;

        if (race.isCompleted())
            return false;

        if (race.isRaceStarted() && !race.isManualWaveStart())
            return false;

        if (!race.isRaceStarted()) {
            if (!restartRace) {
                theApp.getSpp().playLongBeep();
                onStartButtonClicked(controlFragment, null, 0, race.isTimeOfDay());
            }
            return true;
        }
        if (listFragment == null)
            return false;
        ArrayList<Wave> selectedWaves = listFragment.getSelectedWaves();
        if (selectedWaves.size() > 0) {
            theApp.getSpp().playLongBeep();
            onStartButtonClicked(controlFragment, null, 0, false);
            return true;
        }
        return false;
    }

    /**
     * In countdown mode (clock mode 0 with a positive countdown) the first tap starts the
     * countdown and a second tap cancels it. Otherwise the start happens at once at tapTime, or
     * now if none was given. Masters send the race start to clients first.
     */
    @Override
    public void onStartButtonClicked(StartRaceControlFragment controlFragment, View view, long tapTime, boolean restartRace) {
        long now = System.currentTimeMillis();

        if (tapTime <= 0)
            tapTime = now;
        if (race.getTimingMode() == SplitTime && !race.validSplitTimePoints())
            return;
        if (race.isSynchTimes())
            return;

        theApp.setRacerViewShowNames(false);
        // clock mode 0: count down
        if (controlFragment.getClockMode() == 0 && controlFragment.getCountDownTime() > 0) {
            boolean anySelected = listFragment != null && listFragment.anySelected();
            controlFragment.showStartReaderButton(timerStartTime != 0);
            if (timerStartTime == 0) {
                registerScreenOnOffReceiver();
                secondsToRaceStart = controlFragment.getCountDownTime();

                timerStartTime = System.currentTimeMillis();
                timerHandler.postDelayed(timerRunnable, 0);
                navBar.hideLeftButton(true);
                controlFragment.updateCountDownTimer(secondsToRaceStart, anySelected);
                updateStatus(this.controlFragment, 3);
                controlFragment.enableControls(false);
                ((SpinnerNavBar) navBar).hideSpinner();
            } else {
                unregisterScreenOnOffReceiver();
                timerHandler.removeCallbacks(timerRunnable);
                timerStartTime = 0;
                secondsToRaceStart = controlFragment.getCountDownTime();
                controlFragment.updateTimeAdjustment(secondsToRaceStart, anySelected);
                navBar.hideLeftButton(false);
                updateStatus(this.controlFragment, 2);
                controlFragment.enableControls(true);
                ((SpinnerNavBar) navBar).showSpinner();
                ((SpinnerNavBar) navBar).setTitleMenu(this, this, activity -> navigateBack());
            }
        } else {
            // Restarting the race takes the current time of day in milliseconds since midnight as
            // the time adjustment. It is cleared again below once a recorded split-time start has
            // used it.
            if (restartRace)
                race.setTimeAdjustment(RaceUtils.milliSecondsSinceMidnight(System.currentTimeMillis()));

            // A recorded split-time start can't move before the existing race start. For example,
            // a race start at 10,000 ms, an adjustment of 2,000 ms and a tap at 11,000 ms give
            // 9,000, which is below 10,000, so an alert is shown and nothing starts.
            if (race.getTimingMode() == SplitTime && race.recordRaceStart() && (race.getStartType() == Race.StartType.Mass || race.isManualWaveStart()) && race.isStarted() && tapTime - race.getTimeAdjustment() < race.getStartTime()) {
                showAlert(String.format(this.getString(R.string.error_invalid_race_starttime), getString(race.getStartType() == Mass ? R.string.race : R.string.wave_lc)), true);
                return;
            }

            if (!race.isStarted() && (race.getRole() == Race.DeviceRole.Server || race.isSyncStartMaster())) {
                raceTimer.sendRaceStart(race.getTimeAdjustment());
            }

            onStartRaceOrWave(tapTime, now);
            if (listFragment != null && race.isManualWaveStart() && race.isSplitTime()) {
                controlFragment.enableStartButton(!listFragment.anySelected() && race.isStarted() ? false : true);
                updateStatus(this.controlFragment, startButtonState);
            }
            if (restartRace && race.getTimingMode() == SplitTime && race.recordRaceStart()) {
                race.setTimeAdjustment(0);
                race.setTimeOfDay(false);
                race.save(false);
                if (this.controlFragment != null)
                    this.controlFragment.updateTimeAdjustment(0);
            }

            ((SpinnerNavBar) navBar).hideSpinner();
        }
        addRaceControlPostAndSelect();
    }

    /**
     * The reader button means different things by setup: chip start toggles the external reader, a
     * client connects to or disconnects from a master, and a server starts or stops the message
     * server. A standalone device without sync start does nothing. The method returns the new
     * readerStarted value.
     */
    @Override
    public boolean onStartReaderButtonClicked(StartRaceControlFragment controlFragment, View view, long tapTime) {
        if (race.hasChipStart()) {
            if (readerStarted)
                raceTimer.stopExternalDevice();
            else
                raceTimer.startExternalDevice(this);
            readerStarted = !readerStarted;
            // Once toggled, the start button is disabled while the reader is off. Manual waves
            // outside split-time mode also need a selected wave.
            controlFragment.enableStartButton(!readerStarted || (race.isManualWaveStart() && !listFragment.anySelected() && !race.isSplitTime()) ? false : true);
            addRemoveTestConnection();
        } else if (race.getRole() == Standalone && !race.syncStart())
            return readerStarted;
        else if (race.getSynchMode() == SynchMode.Fenraro && !readerStarted && Build.VERSION.SDK_INT < 24) {
            if (race.getRole() != Standalone)
                showAlert(getString(R.string.master_helper_via_fenraro), true);
            else
                showAlert(getString(R.string.auto_start_via_fenraro), true);
        } else if (race.getRole() != Server && !race.isSyncStartMaster()) {
            if (!readerStarted) {
                // Bluetooth clients choose the master in BluetoothSender, which is retained on
                // theApp so the permission callback for request 1001 can find it. Other modes
                // connect to the web service socket.
                if (race.getSynchMode() == SynchMode.Bluetooth) {
                    // action 4: look for a message server
                    BluetoothSender bluetoothSender = BluetoothSender.newInstance(getString(R.string.select_master), 4, Race.UseAs.AsIs, false);
                    theApp.retainObject("BluetoothSender_BluetoothSender", bluetoothSender);
                    showDialog(bluetoothSender, "Bluetoothsender", false);
                } else
                    raceTimer.initMessageClient(MessageWebSocket.urlToWSUrl(FenraroApplication.webServiceUrl));
            } else {
                raceTimer.stopMessageClient();
                readerStarted = false;
            }
            updateButtonStates();
        } else {
            if (!readerStarted) {
                // Bluetooth servers become discoverable first, and readerStarted is only set in
                // onActivityResult once the user accepts. Other modes start the message server at
                // once.
                if (race.getSynchMode() == SynchMode.Bluetooth) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (requestBluetoothPermissions(REQUEST_SERVER_PERMISSION, new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT})) {
                            Intent discoverableIntent =
                                    new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                            startActivityForResult(discoverableIntent, REQUEST_BLUETOOTH_DISCOVERABLE);
                        }
                    } else {
                        Intent discoverableIntent =
                                new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                        startActivityForResult(discoverableIntent, REQUEST_BLUETOOTH_DISCOVERABLE);
                    }
                } else {
                    raceTimer.initMessageServer();
                    readerStarted = true;
                    updateButtonStates();
                }
            } else {
                raceTimer.stopMessageServer();
                readerStarted = false;
                updateButtonStates();
            }
        }
        return readerStarted;
    }

    /**
     * In split-time mode with the start recorded, the first start of a race that is neither
     * individual nor interval starts only the race clock and names the race. Manual waves are also
     * started at once, while a mass race's racers aren't started on this path.
     */
    private void onStartRaceOrWave(long startTime, long now) {
        if (race.isSplitTime() && race.recordRaceStart() && (!race.isIndividualStart() && !race.hasIntervals() && !race.isStarted())) {

            startRaceClock();
            race.updateName();
            if (race.isManualWaveStart()) {
                startRaceOrWave(startTime, now);
            }
            toolBar.enableButton(raceControl, true);
            race.setTimeAdjustment(0);
            race.save(false);
        } else
            startRaceOrWave(startTime, now);
    }

    /**
     * Index -1 reuses the current state. Synch-times mode, invalid split points and an unstarted
     * recorded split-time mass race override the requested text for indexes 4 and 5. Index 1 with
     * a disabled start button shows entry 6. Non-wave races at index 0 append the active racer
     * count. The requested index is stored even when another entry was shown.
     */
    @Override
    public void updateStatus(StartRaceControlFragment controlFragment, int index) {
        if (index == -1)
            index = startButtonState;
        Resources res = getResources();
        String[] statusArray = res.getStringArray(R.array.startrace_status);

        String message;
        if (race.isSynchTimes())
            message = statusArray[9];
        else if ((index == 4 || index == 5) && race.getTimingMode() == SplitTime && !race.validSplitTimePoints())
            message = statusArray[7];
        else if ((index == 4 || index == 5) && race.getTimingMode() == SplitTime && race.recordRaceStart() && race.isMassStart() && !race.isStarted())
            message = statusArray[8];
        else {
            if (index == 1 && controlFragment != null && !controlFragment.isStartButtonEnabled()) {
                message = statusArray[6];
            } else {
                message = statusArray[index];
                if (race.getStartType() != StartType.Wave && index == 0 && listFragment != null) {
                    int activeCount = listFragment.activeCount();
                    message += " | " + res.getQuantityString(R.plurals.racers, activeCount, activeCount);
                }

            }
        }
        setStatusText(message);
        startButtonState = index;
    }

    @Override
    public boolean countDownTimerStarted(StartRaceControlFragment controlFragment) {
        return timerStartTime != 0;
    }

    /**
     * In split-time mode without a recorded race start, selections never count, and false is
     * returned.
     */
    @Override
    public boolean anyStartListItemSelected(StartRaceControlFragment controlFragment) {
        if (listFragment != null) {
            if (!(race.getTimingMode() == SplitTime && !race.recordRaceStart()))
                return listFragment.anySelected();
        }
        return false;
    }

    /**
     * Only manual wave starts react to list taps. restart marks a split-time race not yet started
     * that records some distance start. enabled is false only when chip start or a non-standalone
     * role still waits for its link, before the start, unless split-time mode records no distance
     * start.
     */
    @Override
    public void onItemClicked(StartRaceListFragment slv, int position, NameObject item) {
        if (controlFragment == null)
            return;

        if (!race.isManualWaveStart())
            return;

        if (race.getTimingMode() == SplitTime && !race.isStarted() && !race.recordAnyDistanceStart())
            return;

        boolean restart = race.getTimingMode() == SplitTime && race.recordAnyDistanceStart() && !race.isStarted();

        boolean nonStartRestart = race.isSplitTime() && !race.recordAnyDistanceStart();

        boolean enabled = ((race.hasChipStart() || race.getRole() != Standalone) && !nonStartRestart && !readerStarted && !race.isStarted()) ? false : true;

        // Checking an item enables the start button as far as enabled allows. Unchecking disables
        // it when nothing remains selected and no restart applies, or when enabled is false.
        if (item.isChecked())
            controlFragment.enableStartButton(enabled);
        else
            controlFragment.enableStartButton(!slv.anySelected() && !restart || (!enabled && race.isManualWaveStart()) ? false : true);

        // The countdown display follows the selection in countdown mode. For a restart,
        // Integer.MIN_VALUE is passed together with the selection state.
        if (controlFragment.getClockMode() == 0)
            controlFragment.updateTimeAdjustment(controlFragment.getCountDownTime(), slv.anySelected());
        else if (restart) {
            controlFragment.updateTimeAdjustment(Integer.MIN_VALUE, slv.anySelected());
        }

        updateStatus(controlFragment, startButtonState);
    }

    /**
     * Outside split-time mode the race is marked as recording its start before the start. Manual
     * waves then clear the time adjustment and time-of-day flag. When everything has started,
     * RaceFinish opens with the start time. Otherwise race control and the reader button follow
     * the started state.
     */
    private void startRaceOrWave(long startTime, long now) {
        race.updateName();

        if (race.getTimingMode() != SplitTime && !race.recordRaceStart()) {
            race.setRecordRaceStart(true);
            race.save(false);
        }
        boolean allStarted;
        if (race.isMassStart()) {
            allStarted = startMassRace(startTime);
        } else if (race.isManualWaveStart()) {
            allStarted = startWaves(startTime, now);
            race.setTimeOfDay(false);
            race.setTimeAdjustment(0);
            race.save(false);
            if (controlFragment != null)
                controlFragment.updateTimeAdjustment(0);
        } else {
            if (race.hasIntervals()) {
                allStarted = startIntervalRace(startTime);
            } else
                allStarted = startIndividualRace(startTime);
        }
        addRemoveTestConnection();
        if (allStarted) {
            startNextActivity(startTime, true);
        } else {
            toolBar.enableButton(raceControl, race.isStarted());
            if (controlFragment != null)
                controlFragment.enableStartReaderButton(!race.isStarted());
        }
    }

    /**
     * A missing race start time is set to now minus the time adjustment and saved. Ticks every 250
     * ms are aligned about 20 ms before RaceTimer's next tick. For example, a next tick 180 ms
     * away gives a 160 ms delay, and a tick already past gives 230 ms.
     */
    private void startRaceClock() {
        if (race.getStartTime() <= 0) {
            long startTime = System.currentTimeMillis() - race.getTimeAdjustment();
            race.setStartTime(startTime);
            race.save(false);
        }
        showRaceClock(true);

        timer = new Timer();
        long delay = raceTimer.getNextTimerTick() - System.currentTimeMillis() - 20;
        if (delay < 0)
            delay = 230;
        timer.scheduleAtFixedRate(new RaceClockTask(), delay, 250);

    }

    /**
     * The clock goes to whichever fragment exists. Outside manual waves, or in clock mode 1, the
     * shown time adjustment is reset to 0.
     */
    private void showRaceClock(boolean show) {
        if (controlFragment != null) {
            controlFragment.showRaceClock(show);
            if (!race.isManualWaveStart() || controlFragment.getClockMode() == 1)
                controlFragment.updateTimeAdjustment(0);
        } else if (listFragment != null)
            listFragment.showRaceClock(show);
    }

    /**
     * Runs on the Timer's thread and only posts a tick message, so the clock is updated by
     * EventHandler on the main thread.
     */
    public class RaceClockTask extends TimerTask {
        @Override
        public void run() {
            Message msg = Message.obtain();
            // race clock tick
            msg.what = RaceEvent.EVENT_TYPE_TIMER_TICK;
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Lowers the countdown by whole seconds: 2300 ms counts as 2. At zero or below it ends the
     * countdown, plays the start beep, sends the start to clients when acting as master and starts
     * the race at the current time. It returns false at that point so timerRunnable stops posting
     * itself.
     */
    private boolean timerTick(long msInterval) {
        if (controlFragment == null)
            return false;
        long tick = msInterval / 1000;
        secondsToRaceStart -= tick;
        if (secondsToRaceStart <= 0) {
            unregisterScreenOnOffReceiver();
            navBar.hideLeftButton(false);

            long now = System.currentTimeMillis();
            if (audibleBeep)
                theApp.getSpp().playBeep(0);

            if (race.getRole() == Race.DeviceRole.Server || race.isSyncStartMaster()) {
                raceTimer.sendRaceStart(0);
            }
            onStartRaceOrWave(now, now);
            secondsToRaceStart = 0;
            if (controlFragment != null) {
                controlFragment.setCountDownTime(0);
                if (race.isManualWaveStart() && controlFragment.getClockMode() != 1)
                    controlFragment.updateTimeAdjustment(controlFragment.getCountDownTime());
                else {
                    controlFragment.setCountDownTime(secondsToRaceStart);
                    controlFragment.updateTimeAdjustment(secondsToRaceStart);
                }
                controlFragment.enableControls(true);
            }
            timerStartTime = 0;

            return false;
        } else {
            controlFragment.updateCountDownTimer(secondsToRaceStart, listFragment != null && listFragment.anySelected());
            // Beeps once per second for the final BeepCount seconds. For example, a countdown of
            // 10 beeps at 6, 5, 4, 3, 2 and 1, since each new value differs from lastBeep by at
            // least 1.
            if (audibleBeep && secondsToRaceStart <= BeepCount && Math.abs(lastBeep - secondsToRaceStart) >= 1) {
                lastBeep = secondsToRaceStart;
                theApp.getSpp().playBeep(secondsToRaceStart);
            }
            return true;
        }
    }

    /**
     * Wall-clock time of the last countdown tick, 0 while no countdown runs. Nonzero values make
     * onStart resume the countdown, and it is saved with the instance state.
     */
    private long timerStartTime = 0L;
    private final Handler timerHandler = new Handler();
    /**
     * An early run (under 950 ms) waits out the rest of the second: at 300 ms it waits 700 ms.
     * Otherwise it ticks at least one second and schedules the next run. At 980 ms it ticks 1
     * second and waits 1020 ms. At 2300 ms it ticks 2 seconds and waits 700 ms.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long msInterval = System.currentTimeMillis() - timerStartTime;
            if (msInterval < 950) {
                timerHandler.postDelayed(this, 1000 - msInterval);
            } else {
                timerStartTime = System.currentTimeMillis();
                if (timerTick(Math.max(1000, msInterval))) {
                    long next = msInterval <= 1000 ? 2000 - msInterval : 1000 - msInterval % 1000;
                    timerHandler.postDelayed(this, next);
                }
            }
        }
    };

    /**
     * Opens PostResults for the start list without archiving. onStart replays this when
     * PostResults is next on the resume stack.
     */
    private void postTemplate() {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("Archive", 0);
        extras.put("PostAs", RaceHeader.ObjectType.Startlist.toInteger());
        extras.put("StartList", 1);
        startActivity(PostResults.class, 0, extras);

    }

    /**
     * Toggles the whole selection and switches the toolbar image to match. Outside split-time mode
     * the start button also needs chip start to be off or the reader to be active. In split-time
     * mode an unstarted recorded race stays startable with nothing selected.
     */
    private void selectAllClicked() {
        if (race.getTimingMode() == SplitTime && !race.validSplitTimePoints())
            return;
        boolean allSelected = listFragment.selectAll(false);
        if (allSelected)
            toolBar.setButtonImage(selectAll, "unselectall", getString(R.string.unselect_all));
        else
            toolBar.setButtonImage(selectAll, "selectall", getString(R.string.select_all));
        if (controlFragment != null && race.isManualWaveStart()) {
            if (race.getTimingMode() != SplitTime)
                controlFragment.enableStartButton(allSelected && (!race.hasChipStart() || readerStarted) ? true : false);
            else {
                controlFragment.enableStartButton(allSelected || (race.recordRaceStart() && !race.isStarted()) ? true : false);
                controlFragment.updateTimeAdjustment(Integer.MIN_VALUE, allSelected);
            }
        }
        updateStatus(controlFragment, startButtonState);
    }

    /**
     * The three confirmation dialogs share alertOnClickListener, which works out the action from
     * the race control selection. Touching outside doesn't close them, so the choice always passes
     * through that listener.
     */
    public void showRestartDialog() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.restart_race));
        builder.setPositiveButton(res.getString(R.string.Restart), alertOnClickListener);
        builder.setNegativeButton(res.getString(R.string.Cancel), alertOnClickListener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showFinishDialog() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.finish_race));
        builder.setPositiveButton(res.getString(R.string.Finish), alertOnClickListener);
        builder.setNegativeButton(res.getString(R.string.Cancel), alertOnClickListener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showPauseStartDialog() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.pause_race));
        builder.setPositiveButton(res.getString(R.string.Pause), alertOnClickListener);
        builder.setNegativeButton(res.getString(R.string.Cancel), alertOnClickListener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Restartable waves are sorted by name and kept in waves so the indexes returned to
     * onActivityResult map back to Wave objects. The request code is the control id 2, which
     * onActivityResult expects.
     */
    public void showSelectWavePanel(int requestCode) {
        Intent intent = new Intent(this, ListPicker.class);
        HashMap<String, Object> extras = new HashMap<>();
        Resources res = getResources();
        extras.put("Title", res.getString(R.string.select_wave));
        extras.put("Help", res.getString(R.string.select_wave_to_restart));
        extras.put("MultiSelect", true);
        extras.put("First", 1);
        extras.put("Last", 0);

        waves = raceTimer.getRestartableWaves();

        Collections.sort(waves, new WaveNameComparator());

        ArrayList<String> waveNames = new ArrayList<>();
        for (Wave wave : waves)
            waveNames.add(wave.getName());
        extras.put("Extras", waveNames);
        addExtrasFromHash(intent, extras);

        startActivityForResult(intent, requestCode);

        listFragment.closeDialog(true);

    }

    /**
     * Resuming needs no confirmation: the event goes straight to RaceTimer, and EventHandler
     * refreshes the list.
     */
    public void resumeStart() {
        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESUME_RACE);
        raceTimer.addEvent(event);
        listFragment.closeDialog(true);
    }

    public void showChipTimingDialog(int id) {
        String title = getString(R.string.chip_timing_status);

        showDialog(ChipTimingStatus.newInstance(title), "chipstatus");
        listFragment.closeDialog(true);
    }

    public void showPhotoCellDialog(int id) {
        String title = getString(race.useFinishPhotoCell() ? R.string.photo_cell_status : R.string.start_gate_status);

        showDialog(PhotoCellStatus.newInstance(title), "pcstatus");
        listFragment.closeDialog(true);
    }

    public void showLiveDialog(int id) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("RaceActive", true);
        startNonResumableActivity(LiveSetup.class, extras);

        listFragment.closeDialog(true);
    }

    /**
     * The discoverable prompt decides readerStarted for a Bluetooth server: a cancel clears it,
     * and any other result starts the message server. Picked wave indexes each queue a
     * RESTART_WAVE event. A granted Flic grab registers the button and its click receiver. waves
     * is dropped after every result except the Flic grab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BLUETOOTH_DISCOVERABLE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                readerStarted = false;
            } else {
                if (raceTimer != null) {
                    raceTimer.initMessageServer();
                    readerStarted = true;
                    updateButtonStates();
                }
            }
            if (controlFragment != null)
                controlFragment.updateStartReaderStatus(readerStarted);
        } else if (resultCode == Activity.RESULT_OK) {
            // waves picked to restart, see showSelectWavePanel
            if (requestCode == 2) {
                int[] indexes = data.getIntArrayExtra("Indexes");
                if (indexes != null) {
                    for (int i : indexes) {
                        Wave wave = waves.get(i);
                        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_WAVE);
                        event.setWave(wave);
                        raceTimer.addEvent(event);
                    }
                }
            // flic button grab
            } else if (requestCode == 52875) {
                FlicManager.getInstance(this, manager -> {
                    FlicButton flicButton = manager.completeGrabButton(requestCode, resultCode, data);
                    if (flicButton != null) {
                        flicButton.registerListenForBroadcast(17);
                        Toast.makeText(this, getString(R.string.grabbed_button), Toast.LENGTH_SHORT).show();
                        if (flicBroadcastReceiver == null) {
                            flicBroadcastReceiver = new FlicClickBroadcastReceiver(theApp.getCurrentRace());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"), Context.RECEIVER_EXPORTED);
                            } else {
                                registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"));
                            }
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_flic_button), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        if (requestCode != 52875)
            waves = null;
    }


    /**
     * Handles messages from the Bluetooth client link. A received race start is ignored once the
     * race has started. Received waves are selected in the list and started with the master's time
     * and adjustment. Connection changes drive readerStarted.
     */
    public class ClientBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // race start time received
            if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_STARTRACE) {
                if (!race.isStarted()) {
                    long startTime = intent.getLongExtra("time", System.currentTimeMillis());
                    long timeAdjustment = intent.getLongExtra("adjustment", 0);
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

                    Log.d("CBR", String.format("Start time %s, current time %s", formatter.format(new Date(startTime)), formatter.format(new Date(System.currentTimeMillis()))));
                    race.setTimeAdjustment(timeAdjustment);
                    onStartRaceOrWave(startTime, System.currentTimeMillis());
                }
            // wave start received
            } else if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_STARTWAVE) {
                long startTime = intent.getLongExtra("time", System.currentTimeMillis());
                ArrayList<String> waveIds = intent.getStringArrayListExtra("waves");
                if (listFragment != null) {
                    if (listFragment.selectWaves(waveIds) > 0) {
                        long timeAdjustment = intent.getLongExtra("adjustment", 0);
                        race.setTimeAdjustment(timeAdjustment);
                        onStartRaceOrWave(startTime, System.currentTimeMillis());
                        // When EventHandler isn't RaceTimer's message handler, nothing removes
                        // started waves from the list, so they are removed here by id.
                        if (raceTimer.getMsgHandler() != eventHandler) {
                            for (String id : waveIds) {
                                Log.d("CBR", String.format("Remove wave %s", id));
                                listFragment.removeWave(id);
                            }
                        }
                    }
                }
            // connected to master
            } else if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_CONNECTED) {
                readerStarted = true;
                updateButtonStates();
                if (controlFragment != null)
                    controlFragment.updateStartReaderStatus(readerStarted);
                Toast.makeText(StartRace.this, getString(R.string.connected_to_master), Toast.LENGTH_LONG).show();
            // disconnected from master
            } else if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_DISCONNECTED) {
                readerStarted = false;
                updateButtonStates();
                if (controlFragment != null)
                    controlFragment.updateStartReaderStatus(readerStarted);
            }
        }
    }

    /**
     * A race restart announced by RaceTimer rebuilds the list, resets Select All and hides the
     * Timing button until a new start.
     */
    public class RaceTimerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("eventtype", -1) == RaceEvent.EVENT_TYPE_RESTART_RACE) {
                if (race.useStartList())
                    listFragment.reloadStartList(null);
                if (selectAll != 0) {
                    toolBar.setButtonImage(selectAll, "selectall", getString(R.string.select_all));
                }
                navBar.hideRightButton(true);
            }
        }
    }

    /**
     * Reader broadcasts are ignored while a connection test runs. An active status refreshes
     * readerStarted from RaceTimer and the buttons.
     */
    class RFIDReaderBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connectionTester != null)
                return;
            String status = intent.getStringExtra("status");
            if (status != null && status.equals("active")) {
                Log.d("RFIDReaderBR", "Reader active");
                if (raceTimer != null) {
                    readerStarted = raceTimer.isChipTimingStarted();
                    updateButtonStates();
                }
            }
        }
    }

    /**
     * Starts from the start gate or photo cell. Finish channel impulses are ignored once the race
     * has started, and so are non-positive times or a manual wave race with no wave selected. The
     * first valid impulse starts the race and sends it to clients. It also works out the external
     * clock delta once, when the timer doesn't use local time.
     */
    class StartGateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PhotoCellTimer.PhotoCellChannel channel = PhotoCellTimer.PhotoCellChannel.fromInteger(intent.getIntExtra("Channel", 0));
            if (race.isStarted() && channel == PhotoCellTimer.PhotoCellChannel.Finish)
                return;
            long startTime = intent.getLongExtra("StartTime", -1);
            long now = intent.getLongExtra("LocalTime", -1);
            if (startTime <= 0 || now <= 0)
                return;
            if (race.isManualWaveStart() && (listFragment == null || listFragment.getSelectedWaves().size() == 0))
                return;

            if (!race.isStarted()) {
                // With race clocks synchronized, the gate's start time becomes the time adjustment
                // in milliseconds since midnight. It then marks the race as signal-started.
                if (race.isSynchRaceClocks() && !race.isSynchTimes())
                    race.setTimeAdjustment(RaceUtils.milliSecondsSinceMidnight(startTime));
                race.setSignalStart(race.isSynchRaceClocks());
                startRace(now);

                if (race.getRole() == Race.DeviceRole.Server || (race.isSyncStartMaster())) {
                    raceTimer.sendRaceStart(race.getTimeAdjustment());
                }
                if (race.getExternalClockDelta() == 0 && race.getPcTimer() != null && !race.getPcTimer().useLocalTime())
                    race.calculateExternalClockDelta(now, startTime, !race.isSynchTimes());

                if (race.hasIntervals()) {
                    updateFragments();
                    if (timer != null)
                        timer.scheduleAtFixedRate(new RaceClockTask(), 0, 250);
                }
            }
            onStartRaceOrWave(startTime, now);
        }
    }

    /**
     * Registered on the application context so screen on/off events arrive during a countdown.
     * timerTick, a cancelled countdown and onDestroy unregister it.
     */
    public void registerScreenOnOffReceiver() {
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenOnOffReceiver = new ScreenOnOffReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            FenraroApplication.getContext().registerReceiver(screenOnOffReceiver, theFilter, Context.RECEIVER_EXPORTED);
        } else {
            FenraroApplication.getContext().registerReceiver(screenOnOffReceiver, theFilter);
        }
    }

    public void unregisterScreenOnOffReceiver() {
        if (screenOnOffReceiver != null) {
            FenraroApplication.getContext().unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }
    }

    /**
     * The grab result comes back through onActivityResult. Without the Flic app installed, only a
     * toast is shown.
     */
    public void grabFlicButton() {
        try {
            FlicManager.getInstance(this, manager -> manager.initiateGrabButton(this));
        } catch (FlicAppNotInstalledException err) {
            Toast.makeText(this, getString(R.string.error_flic_app), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Activity getActivity(BluetoothSender sender) {
        return this;
    }

    @Override
    public void onDialogNegativeClick(BluetoothSender sender) {

    }

    @Override
    public void onSendCompleted(BluetoothSender sender) {

    }

    /**
     * Stores the chosen master's address in preferences. It then stops any current client and
     * connects to the chosen device 500 ms later on a new Handler.
     */
    @Override
    public void onDeviceSelected(BluetoothSender sender, BluetoothDevice device) {

        SharedPreferences.Editor editor = theApp.getPreferences().edit();
        editor.putString("BluetoothServerAddress", device.getAddress());
        editor.apply();

        if (raceTimer != null) {
            raceTimer.stopMessageClient();
            new Handler().postDelayed(() -> raceTimer.initMessageClient(device), 500);
        }
    }

    /**
     * readerStarted follows whether the adapter is connectable and discoverable, so it clears when
     * the 120-second discoverable window ends.
     */
    public class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                final int mode =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
                                BluetoothAdapter.SCAN_MODE_NONE);
                Log.d("BBR", String.format("Scan mode changed:%d", mode));

                readerStarted = mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;

                if (controlFragment != null) {
                    controlFragment.enableStartReaderButton(true);
                    controlFragment.updateStartReaderStatus(readerStarted);
                }
            }
        }
    }
}
