/*
 * Runs the live timing screen for the application's current race: it shows a race clock fragment
 * above a racer box fragment, builds a toolbar whose buttons depend on the race settings, and
 * turns taps, key presses, Flic buttons and control panel choices into RaceEvent objects queued on
 * the shared RaceTimer. onCreate finds or creates that RaceTimer and builds the listeners, toolbar
 * and fragments. onStart registers broadcast receivers, starts the race if needed, and starts a
 * 100 ms timer whose ticks go through EventHandler to update the clock on the main thread.
 * EventHandler also applies the RaceTimer's messages to the views. onStop and onDestroy undo that
 * registration. Toolbar buttons are tracked as int ids, with 0 meaning the button is absent, and
 * the mode flags inFastTapMode, numPadVisible and splitsVisible decide which buttons exist.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenraro.webscorerforandroid.Race.DeviceRole;
import com.fenraro.webscorerforandroid.Race.SynchMode;
import com.fenraro.webscorerforandroid.Race.TimingMode;
import com.fenraro.webscorerforandroid.Racer.Gender;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity displays the race screen.
 */
public class RaceFinish extends BaseActivity implements AsyncCloneRace.AsyncCloneRaceCallback, BluetoothSender.BluetoothSenderListener, BluetoothReceiver.BluetoothReceiverListener, DecimalPicker.DecimalPickerListener, ShakeListener.OnShakeListener, ChipTimingStatus.ChipTimingStatusCallback, TimeEditFragment.TimeEditFragmentListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Panel types compared with racerView.getCtrlType() and passed to onControlOpened; that method
	 * also handles the unnamed types 4 and 5.
	 */
	public static final int CONTROL_TYPE_CONTROL = 1;
	public static final int CONTROL_TYPE_CORRECTION = 2;
	public static final int CONTROL_TYPE_DNSFQ = 3;
	/**
	 * Key for the BluetoothSender dialog in the application object store, so the permission result
	 * with code 1001 can find the dialog again; it is released on cancel, on send completed and
	 * after that permission result.
	 */
	private static final String ObjectStoreKey = "finish_bluetooth_sender";
	/**
	 * True once every racer has started. The left nav button then reads Home and runs the finish
	 * flow instead of returning to the start screen.
	 */
	private boolean allStarted;
	private RaceTimerBroadcastReceiver broadcastReceiver;
	private ClientBroadcastReceiver clientBroadcastReceiver;
	private ClientUpdateBroadcastReceiver clientUpdateReceiver;
	private ScreenSizeBroadcastReceiver screenSizeBroadcastReceiver;
	private ConnectionStatusBroadcastReceiver connectionStatusReceiver;
	private FlicButtonBroadcastReceiver flicBroadcastReceiver;
	/**
	 * Connection state seen by the last updateRaceControlState call; the lost-connection beep and
	 * alert fire only on a change from true to false.
	 */
	private boolean deviceConnected;
	/**
	 * Set by the master finish dialog and written into end events as context 1 (end on all
	 * devices) or 0.
	 */
	private boolean endAllDevices;
	private EventHandler eventHandler;
	/**
	 * Fast-tap view flag, kept in step with racerView.isFastTapMode() in onStart and
	 * openFastTapView, and saved across recreation.
	 */
	private boolean inFastTapMode;
	private boolean numPadVisible;
	private boolean splitsVisible;
	private RacerBoxFragment racerView;
	private RaceClockFragment raceClock;
	private Race race;
	private NFCReader nfcReader;
	private static final int REQUEST_FLIC2_PERMISSIONS = 1;
	private static final int REQUEST_RECEIVE_PERMISSION = 2;
	private static final int REQUEST_SEND_PERMISSION = 3;
	
	private RaceTimer raceTimer;
	private Timer timer;
	private ArrayList<Wave> waves;
	private ArrayList<Distance> distances;
	private TextView pageNumber;
	private boolean smallButtons;
	private boolean useSameTime;
	private boolean resetToolBar;
	/**
	 * Snapshots of the sync and timing modes taken before the timing mode panel opens; onStart
	 * compares them with the race to decide whether to rebuild the toolbar.
	 */
	private Race.SynchMode originalSynchMode;
	private Race.TimingMode originalTimingMode;
	/**
	 * Set when the timing mode panel is launched; the next onStart restarts the message client and
	 * server and then clears it.
	 */
	private boolean timingModeUpdated;
	private boolean unselect;
	/**
	 * True only for the first onStart after recreation from saved state, so the fast-tap view is
	 * not opened a second time over restored state.
	 */
	private boolean resumeInstance;
	/**
	 * True while the fast-tap toggle button acts as the receive bibs or names button instead of
	 * switching views.
	 */
	private boolean receiveEnabled;
	private boolean showDifference;
	private boolean showDistance;
	private boolean viewInitialized;
	private boolean showConnectedToast;

	/**
	 * Toolbar button ids from addToolbarButton. 0 means the button is not on the toolbar, and
	 * several of these are reset to 0 whenever their buttons are deleted.
	 */
	private int fastTap;
	private int searchBib;
	private int dnsDnf;
	private int lapControl;
	private int scrollControl;
	private int splitScrollControl;
	private int adjustTimeButton;
	private int lapTimesButton;
	private int numPad;
	private int sendData;
	private int showDifferenceButton;
	private int raceControl;
	private int hideNames;
	private int sendBibs;
	private int splits;
	private int selectAll;
	private int sortTaps;

    /**
     * Asks the next onStart to refresh or re-sort the racer view; onStart clears it at the end.
     */
    private boolean refreshRacerView;

	public boolean isRefreshRacerView() {
		return refreshRacerView;
	}

	public void setRefreshRacerView(boolean refreshRacerView) {
		this.refreshRacerView = refreshRacerView;
	}

	private ShakeListener shakeListener;

	/**
	 * Sync applies only on a standalone device whose sync mode is not None and whose timing mode
	 * is not SplitTime; a server or client never counts as synced here.
	 */
	private boolean isSynchOn() {
		return (race.getSynchMode() != SynchMode.None &&
				race.getRole() == Race.DeviceRole.Standalone && race.getTimingMode() != TimingMode.SplitTime);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.racefinish);

		// Make sure we change the volume of the stream used for the sound effects, not the ring volume
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		Intent intent = getIntent();
		this.deviceConnected = false;
		this.showConnectedToast = true;

		// The AllStarted extra defaults to false, so the left button starts as Start until the
		// timer broadcasts that all racers have started.
		this.allStarted = intent.getBooleanExtra("AllStarted", false);
		this.race = this.theApp.getCurrentRace(true);
		if (race.isBluetoothRFIDChipTiming() || race.useExternalScanner()) {
			toolBar.setTBFocusable(false);
		}
		// The baseline for the mode-change check in onStart, taken again each time the timing mode
		// panel is opened.
		originalSynchMode = race.getSynchMode();
		originalTimingMode = race.getTimingMode();
		eventHandler = new EventHandler(this);
		// Restored instances take their view flags from the bundle written in onSaveInstanceState;
		// a fresh start derives them from the race.
		resumeInstance = (savedInstanceState != null);
		if (savedInstanceState == null) {
			// A fresh screen opens in fast-tap mode for at-finish timing, synced timing or an
			// external timer. It uses small bib buttons when bibs are used, unless names are used
			// and the app was last set to show names.
			this.inFastTapMode = (race.isAtFinishTimingMode() || isSynchOn() || race.useExternalTimer());
			this.smallButtons = race.useBibs();
			if (race.useNames() && theApp.isRacerViewShowNames())
                this.smallButtons = false;
		} else {
			// Defaults used if a key is absent: small buttons when names are not used, and every
			// other flag false.
			this.smallButtons = savedInstanceState.getBoolean("SmallButtons", !race.useNames());
			this.inFastTapMode = savedInstanceState.getBoolean("InFastTapMode", false);
			this.numPadVisible = savedInstanceState.getBoolean("NumPadVisible", false);
			this.splitsVisible = savedInstanceState.getBoolean("SplitsVisible", false);
			this.receiveEnabled = savedInstanceState.getBoolean("ReceiveEnabled", false);
			this.showDifference = savedInstanceState.getBoolean("ShowDifference", false);
			this.unselect = savedInstanceState.getBoolean("Unselect", false);
		}

		// One RaceTimer is shared through the application and reused, so timing goes on across
		// recreation of this activity; a reused timer is pointed at the current race.
		if (theApp.getRaceTimer() == null) {
			raceTimer = new RaceTimer(race, null);
			theApp.setRaceTimer(raceTimer);
		} else {
			raceTimer = theApp.getRaceTimer();
			raceTimer.setRace(race);
		}

		// A local NFC reader is kept only if initNfc succeeds, so later code can test nfcReader
		// for null. The BNFC reader type is handed to the RaceTimer instead.
		if (race.chipTiming() && (race.getChipTimingSystem() == RFIDReader.ReaderType.NFC)) {
			NFCReader nfcReader = new NFCReader(this, this.race);
			if (nfcReader.initNfc(raceTimer))
				this.nfcReader = nfcReader;
			else
				this.nfcReader = null;
		} else if (race.chipTiming() && (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)) {
			raceTimer.initNFCReader(this);
		}

		Resources res = this.getResources();
		this.pageNumber = (TextView)this.findViewById(R.id.page_number);
		this.setDefaultStatus();
		this.setLeftNavBarButtonText();
		if (race.hasMultipleResultSets()) {
			navBar.setRightButtonText(res.getString(R.string.results));
		} else {
			navBar.setRightButtonText(res.getString(R.string.results));
		}
		navBar.setTitle(res.getString(R.string.race_timing));
		// Tapping the title scrolls the racer boxes back to the first one.
		navBar.setTitleOnClickListener(view -> racerView.getBoxFrame().scrollToStart());

		// Once all racers have started, the left button opens the finish flow (the master dialog
		// on a server) and returns false. Otherwise it stores the fast-tap and show-names state in
		// the application for the next visit, drops the Flic receiver and returns true.
		setLeftButtonOnClickListener(v -> {
			if (allStarted) {
				endAllDevices = false;
				if (race.getRole() == Race.DeviceRole.Server) {
					showMasterFinishRaceDialog(new ControlButton(RaceFinish.this));
				} else {
					showFinishDialog();
				}
				return false;
			}
			unregisterFlicBroadcastReceiver();
			if (racerView != null) {
				racerView.resetSortOrder(false);
				theApp.setRacerViewInFasttapMode(racerView.isFastTapMode());
				theApp.setRacerViewShowNames(!smallButtons);
			}
			return true;
		});
		// The right button opens TapsRecorded in live mode for split-time races; otherwise it
		// opens ResultSelection when there are several result sets, else RaceResults, passing the
		// fast-tap flag.
		setRightButtonOnClickListener(v -> {
			refreshRacerView = true;
			unregisterFlicBroadcastReceiver();
			if (race.isSplitTime()) {
				HashMap<String, Object> data = new HashMap<>();
				data.put("Live", true);
				startActivity(TapsRecorded.class, 0, data);
			} else {
				HashMap<String, Object> data = new HashMap<>();
				data.put("FastTapMode", inFastTapMode);
				if (race.hasMultipleResultSets()) {
					startActivity(ResultSelection.class, 0, data);
				} else {
					startActivity(RaceResults.class, 0, data);
				}
			}
			return true;
		});
		// Maps the control type chosen in the race control panel to an action. Types 14 and 18 are
		// not panel entries; they re-enter this listener from showUnknownRacersDialog and
		// showMasterFinishRaceDialog.
		dialogOnClickListener = new ControlDialog.OnDialogClickListener() {

			@Override
			public void onClick(int controlType, ControlButton button) {
				if (controlType == 1) {
					// Restart race
					if (raceTimer.anyLapTimesRecorded()) {
						showRestartOptionDialog();
					} else {
						showRestartDialog();
					}
				} else if (controlType == 3 || controlType == 14 || controlType == 18) {
					// Finish race
					if (controlType == 3 || controlType == 18) {
						if (controlType == 3) {
							endAllDevices = false;
							if (race.getRole() == DeviceRole.Server) {
								showMasterFinishRaceDialog(button);
								return;
							}
						}
						if (race.useStartList() && raceTimer.anyUnassignedTaps()) {
							showUnknownRacersDialog(button);
							return;
						}
					}
					// If everyone has finished or the last timing point is not recorded, 18 queues
					// the end event directly and other types ask for confirmation. Otherwise open
					// races and time-limited or lap-order races with lapless racers get option
					// dialogs.
					if (raceTimer.allFinished() || !race.recordLastTimingPoint()) {
						if (controlType == 18) {
							RaceEvent raceEvent = createRaceEndEvent(race.recordLastLap() ? RaceTimer.EndOption.Normal : RaceTimer.EndOption.Unknown);
							raceTimer.addEvent(raceEvent);
							return;
						}
						showFinishDialog();
					} else if (!race.timeLimited() && !race.lapOrder()) {
						showFinishOptionDialog();
					} else if (!race.isSplitTime() && raceTimer.anyRacersWithNoLapTimes()) {
						showTimeLimitedOptionDialog();
					} else {
						showFinishDialog();
					}
				} else if (controlType == 2) {
					// Types 2, 4 and 13 open the wave picker for restart, finish and unfinish; the
					// request code is the control type, so onActivityResult can tell them apart.
					showSelectWavePanel(controlType);
				} else if (controlType == 4) {
					showSelectWavePanel(controlType);
				} else if (controlType == 13) {
					showSelectWavePanel(controlType);
				} else if (controlType == 6) {
					// Snapshots taken before the panel, and resetToolBar set, so onStart rebuilds
					// the toolbar only if the panel changed a mode.
					originalSynchMode = race.getSynchMode();
					originalTimingMode = race.getTimingMode();
					showTimingModePanel(controlType);
					resetToolBar = true;
				} else if (controlType == 5) {
					showLiveSetup();
				} else if (controlType == 7) {
					showSyncSequenceDialog(controlType);
				} else if (controlType == 8) {
					racerView.closeDialog(true);
				} else if (controlType == 11) {
					showChipTimingSettingsPanel(controlType);
				} else if (controlType == 19) {
					showChipTimingStatusPanel(controlType);
				} else if (controlType == 12) {
					showPhotoCellSettingsPanel(controlType);
				} else if (controlType == 17) {
					startNonResumableActivity(Settings.class);
					racerView.closeDialog(true);
				}
			}

			@Override
			public void onLongClick(int controlType, ControlButton button) {
				if (controlType == 11) {
					showChipTimingDialog(controlType);
				} else if (controlType == 12) {
					showPhotoCellDialog(controlType);
				} else if (controlType == 5) {
					showLiveControlDialog(controlType);
				}
			}

			@Override
			public void onCancelClick() {
				racerView.closeDialog(false);
			}
		};
		
		// Search-by-bib resets the box sort first and asks SearchByBib to show times except in
		// split-time races.
		searchByBibOnClickListener = v -> {
			racerView.resetSortOrder(false);
			HashMap<String, Object> data = new HashMap<>();
			data.put("SearchResults", false);
			data.put("ShowTime", !race.isSplitTime());
			startNonResumableActivity(SearchByBib.class, data);
		};

		// Center alignment is set before initToolBar adds the first buttons.
		if (!race.useStartList()) {
			toolBar.setCenterButtons(true);
		}
		// The toolbar is built before the fragments; a restored instance finds its fragments
		// through the FragmentManager instead of adding new ones.
		this.initToolBar(false, (savedInstanceState != null));
		if (savedInstanceState == null) {
			this.initFragments();
		} else {
			this.getFragments();
		}

		// Shared by the restart and finish confirmation dialogs. With the control panel open,
		// positive runs the panel's selected control (1 restart, 3 finish); without it, the finish
		// conditions are checked again at confirmation time.
		alertOnClickListener = (dialog, which) -> {
			if (racerView.isControlDialogOpen()) {
				if (racerView.getCtrlType() == CONTROL_TYPE_CONTROL) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						if (racerView.selectedControlId() == 1) {
							racerView.setRestarting(true);
							RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACE);
							// A running timer takes the event on its queue; a stopped timer runs
							// the restart or finish at once.
							if (raceTimer.isRunning()) {
								raceTimer.addEvent(event);
							} else {
								raceTimer.restartRace(event);
							}
						} else if (racerView.selectedControlId() == 3) {
							RaceEvent endEvent = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
							// Context 1 asks the end to apply to all devices. The option is
							// Unknown when the last lap is not recorded, else Normal.
							endEvent.setContext(endAllDevices ? 1 : 0);
							if (!race.recordLastLap()) {
								endEvent.setOptions(RaceTimer.EndOption.Unknown.toInteger());
							} else {
								endEvent.setOptions(RaceTimer.EndOption.Normal.toInteger());
							}
							if (raceTimer.isRunning()) {
								raceTimer.addEvent(endEvent);
							} else {
								raceTimer.finishRace(endEvent);
							}
						}
					}
	
					// Close race control panel dialog.
					Handler handler = new Handler();
					// The panel is closed after a 250 ms delay for both the positive and negative
					// buttons.
					handler.postDelayed(() -> {
                        racerView.closeDialog(true);
                    }, 250);
				}
			} else {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Same outcomes as the panel's finish path, so a tap that finishes the last
					// racer while the dialog is open ends the race without another prompt.
					if (raceTimer.allRacersFinished() || !race.recordLastTimingPoint()) {
						RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
						if (!race.recordLastLap()) {
							raceEvent.setOptions(RaceTimer.EndOption.Unknown.toInteger());
						} else {
							raceEvent.setOptions(RaceTimer.EndOption.Normal.toInteger());
						}
						raceEvent.setContext(endAllDevices ? 1 : 0);
						raceTimer.addEvent(raceEvent);
					} else if (!race.timeLimited() && !race.lapOrder()) {
						showFinishOptionDialog();
					} else if (!race.isSplitTime() && raceTimer.anyRacersWithNoLapTimes()) {
						showTimeLimitedOptionDialog();
					} else {
						showFinishDialog();
					}
				}
			}
			dialog.dismiss();
			// Dialogs can release the orientation, so sensor portrait is requested again while the
			// keypad is showing, except on x86 builds.
			if (this.numPadVisible && !theApp.isAndroid_x86()) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		};

		// Kept for the whole activity lifetime and unregistered in onDestroy; API 33 and later
		// require the not-exported flag.
		screenSizeBroadcastReceiver = new ScreenSizeBroadcastReceiver();
		IntentFilter intentSSFilter = new IntentFilter("ScreenSizeUpdated");
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(screenSizeBroadcastReceiver, intentSSFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(screenSizeBroadcastReceiver, intentSSFilter);
		}
	}

	private void unregisterFlicBroadcastReceiver () {
		// The null check makes this safe to call from each exit path, including onDestroy and the
		// restart and end handlers.
		if (flicBroadcastReceiver != null) {
			Log.d("FLIC", "Unregister flic broadcast receiver");
			this.unregisterReceiver(flicBroadcastReceiver);
			flicBroadcastReceiver = null;
		}
	}

	private void startFlicListener() {
		// The listener is stored on the race, so onStart does not create a second one and the
		// end-race handler can remove its button.
		Flic2Listener listener = new Flic2Listener(this, theApp.getCurrentRace());
		race.setFlic2Listener(listener);
		listener.startFlic2Scan();
	}

	private void setLeftNavBarButtonText() {
		Resources res = this.getResources();
		if (!allStarted) {
			this.navBar.setLeftButtonText(res.getString(R.string.start));
		} else {
			this.navBar.setLeftButtonText(res.getString(R.string.home));
		}
	}

	/**
	 * Sets the race control icon to normal or red from the connection state of the reader or timer
	 * in use. It does nothing while the split toolbar, which has replaced the normal buttons, is
	 * showing.
	 */
	private void updateRaceControlState() {
		if (this.splitsVisible)
			return;

		// startRescan decides whether a lost connection raises the alarm; a client sets it to
		// false, while a chip reader reports its own started state.
		boolean connected = false, startRescan = true;
		if (race.chipTiming()) {
			if (race.getRfidReader() != null) {
				connected = race.getRfidReader().isConnected(true);
				startRescan = race.getRfidReader().isStarted(true);
			} else if (FenraroApplication.getInstance().getBluetoothNFC() != null) {
				connected = FenraroApplication.getInstance().getBluetoothNFC().isConnected();
			} else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID || race.getChipTimingSystem() == RFIDReader.ReaderType.NFC) {
				connected = true;
			}
		} else {
			if (race.getPcTimer() != null) {
				connected = race.getPcTimer().isConnected(true);
			} else if (race.getRole() == Race.DeviceRole.Client) {
				connected = this.raceTimer.isMessageClientConnected();
				startRescan = false;
			} else {
				// Manual tapping with no external timer always counts as connected; an external
				// timer with no photo cell object counts as disconnected.
				connected = !race.useExternalTimer();
			}
		}
		Log.d("RaceFinish", String.format("Reader connected %b", connected));
		if (connected) {
			toolBar.setButtonImage(this.raceControl, "racecontrol_tb", getString(R.string.race_control_tb));
			deviceConnected = true;
		} else {
			toolBar.setButtonImage(this.raceControl , "racecontrol_red", getString(R.string.race_control_tb));
			// The beep and alert fire only when a connection that was up drops while the race is
			// active, and the wording names a reader for chip timing and a timing device
			// otherwise.
			if (startRescan && deviceConnected) {
				if (race.isRaceActive()) {
					theApp.getSpp().playLongBeep(500, 3);
					super.showAlert(String.format(getString(R.string.error_lost_connection), getString(race.chipTiming() ? R.string.reader_lc : R.string.timing_device)), true);
				}
			}
			deviceConnected = false;
		}
		// Get the manufacturers of the reader
		if (race.getRfidReader() != null) {
			HashMap<String, String> manufacturers = race.getRfidReader().getManufacturers();
			if (!manufacturers.isEmpty() && race.getReaderAddresses() != null) {
				for (String address : manufacturers.keySet()) {
					for (Race.IpAddress ipAddress : race.getReaderAddresses()) {
						if (ipAddress.address.compareTo(address) == 0) {
							ipAddress.manufacturer = manufacturers.get(address);
							break;
						}
					}
				}
				race.saveAddresses();
			}
		}
	}
	
	private void updateScrollControlState(int buttonId) {
		// The icon shows what the next tap will do: resume while scrolling is suspended, pause
		// otherwise.
		if (race.isSuspendScrolling()) {
			toolBar.setButtonImage(buttonId, "resumescroll", getString(R.string.resume_scroll_tb));
		} else {
			toolBar.setButtonImage(buttonId, "pausescroll", getString(R.string.pause_scroll_tb));
		}
	}

	/**
	 * Adds the start list, show/hide name and DNS/DNF/DSQ buttons; it is used by both the normal
	 * and the split toolbar.
	 */
	private void addCommonButtons() {
		if (race.useStartList()) {
			addToolbarButton("startlist", getString(R.string.start_list_tb), v -> {
				refreshRacerView = true;
				unregisterFlicBroadcastReceiver();
				HashMap<String, Object> data = new HashMap<>();
				data.put("Archive", 0);
				data.put("FinishView", true);
				data.put("FastTapMode", inFastTapMode);
				startNonResumableActivity(StartList.class, data);
			});
		}
		if (race.useBibs() && race.useStartList()) {
			// smallButtons true means names are hidden, so the button then offers to show them.
			// Toggling switches box mode, scroll arrows and the status prompt, without touching
			// the page number.
			this.hideNames = addToolbarButton((this.smallButtons ? "showname" : "hidename"), (this.smallButtons ? getString(R.string.shown_name) : getString(R.string.hide_name)), v -> {
				this.smallButtons = !this.smallButtons;
				if (this.smallButtons) {
					toolBar.setButtonImage(hideNames, "showname", getString(R.string.shown_name));
				} else {
					toolBar.setButtonImage(hideNames, "hidename", getString(R.string.hide_name));
				}
				racerView.switchButtonMode(this.smallButtons);
				showHideScrollButtons();
				setDefaultStatus(false);
			});
		}
		if (race.useStartList()) {
			this.dnsDnf = addToolbarButton("dnsdnfdsq", getString(R.string.mark_racer), v -> {
				if (racerView.isControlDialogOpen(CONTROL_TYPE_DNSFQ)) {
					racerView.closeDnsDnfDsqDialog(true);
				} else {
					racerView.openDnsDnfDsqDialog();
				}
			});
		}
	}
	
	/**
	 * Builds the normal toolbar in a fixed order: race control, scroll or search, the common
	 * buttons, fast-tap or send, then keypad, lap control, splits, send data, sort and select all.
	 * clearButtons deletes every button first and zeroes the ids that are not reassigned here;
	 * scrollControl and searchBib are always reset.
	 */
	private void initToolBar(boolean clearButtons, boolean swithToolbar) {
		boolean isSplitTimer = theApp.isSplitTimer();
		this.scrollControl = 0;
		this.searchBib = 0;
		if (clearButtons) {
			toolBar.deleteAllButtons();
			this.splits = 0;
			this.lapControl = 0;
			this.fastTap = 0;
			this.numPad = 0;
			this.dnsDnf = 0;
			this.sendBibs = 0;
			this.hideNames = 0;
			this.sortTaps = 0;
			this.sendData = 0;
			this.selectAll = 0;
		}
		int deviceOrientation = this.getResources().getConfiguration().screenLayout;
		this.raceControl = addToolbarButton("racecontrol_tb", getString(R.string.race_control_tb), v -> {
			if (!racerView.isControlDialogOpen()) {
				racerView.openRaceControlDialog(dialogOnClickListener);
			} else {
				racerView.closeDialog(true);
			}
			showHideScrollButtons();
		});
		// In fast-tap mode with chip or external timing, the scroll button takes the search slot,
		// and searchBib shares its id when bibs are used, so the fast-tap toggle can switch that
		// slot back to search.
		if ((race.chipTiming() || race.useExternalTimer()) && inFastTapMode) {
			scrollControl = addToolbarButton((race.isSuspendScrolling() ? "resumescroll" : "pausescroll"),
					(race.isSuspendScrolling() ? getString(R.string.resume_scroll_tb) : getString(R.string.pause_scroll_tb)), v -> {
				race.setSuspendScrolling(!race.isSuspendScrolling());
				updateScrollControlState(scrollControl);
			});
			if (race.useBibs()) {
				searchBib = scrollControl;
			}
		} else if (race.useBibs() && !isSplitTimer) {
			searchBib = addToolbarButton( "searchbybib", getString(R.string.search_by_bib), this.searchByBibOnClickListener);
		}
		addCommonButtons();
		if (!race.isAtFinishTimingMode()) {
			if (race.useStartList() && !isSplitTimer) {
				String descr = getString(R.string.fast_tap_view);
				String icon = "fasttapview";
				// The fast-tap button becomes a receive button only for a start-list race in
				// synced fast-tap mode with an unassigned tap waiting or an external timer.
				boolean enableReceive = race.useStartList() && inFastTapMode && isSynchOn() && (raceTimer.getFirstUnassignedTap() != null || race.useExternalTimer());
				receiveEnabled = enableReceive;
				if (receiveEnabled) {
					icon = (race.useBibs()) ? "receivebibs" : "receivenames";
					descr = (race.useBibs()) ? getString(R.string.receive_bibs) : getString(R.string.receive_names);
				} else if (inFastTapMode) {
					icon = "normalview";
					descr = getString(R.string.normal_view);
				}
				// With an external timer the button exists only as a receive button; otherwise it
				// toggles between fast-tap and normal view.
				if (!race.useExternalTimer() || receiveEnabled) {
					fastTap = addToolbarButton(icon, descr, v -> {
						if (receiveEnabled) {
							receiveOrderData();
							return;
						}
						// The current toolbar page is kept, because adding and removing buttons
						// below can change the paging.
						int currentPage = toolBar.getCurrentPage();
						// Entering fast-tap adds the keypad, sort and select-all buttons and turns
						// the shared search slot into the scroll button. Leaving reverses both and
						// enables the buttons the keypad had disabled.
						inFastTapMode = !inFastTapMode;
						if (inFastTapMode) {
							toolBar.setButtonImage(fastTap, "normalview", getString(R.string.normal_view));

							addNumPad();
							if (sortTaps == 0) {
								addSortTaps(true);
							}
							addSelectAll();

							racerView.openFastTapView(false);
							raceClock.setViewMode(1);
							if (race.chipTiming() || race.useExternalTimer()) {
								if ((searchBib != 0) && (scrollControl == 0)) {
									scrollControl = searchBib;
									toolBar.updateButton(searchBib, race.isSuspendScrolling() ? "resumescroll" : "pausescroll",
											race.isSuspendScrolling() ? getString(R.string.resume_scroll_tb) : getString(R.string.pause_scroll_tb), v1 -> {
										race.setSuspendScrolling(!race.isSuspendScrolling());
										updateScrollControlState(scrollControl);
									});
								}
							}
							if (race != null && race.useKbdButton()) {
								navBar.setFocus();
							}
						} else {
							toolBar.setButtonImage(fastTap, "fasttapview", getString(R.string.fast_tap_view));

							if ((scrollControl == searchBib) && (scrollControl != 0)) {
								toolBar.updateButton(searchBib, "searchbybib", getString(R.string.search_by_bib), searchByBibOnClickListener);
								scrollControl = 0;
							}

							removeNumPad();

							racerView.closeFastTapView();
							raceClock.setViewMode(0);
							toolBar.enableButton(dnsDnf, true);
							toolBar.enableButton(lapControl, true);
							toolBar.enableButton(hideNames, true);
							if (!theApp.isAndroid_x86()) {
								this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							}
						}
						setDefaultStatus(false);
						toolBar.setCurrentPage(currentPage);
						showHideScrollButtons();
					});
					if (receiveEnabled) {
						// The receive button stays disabled until an unassigned tap exists;
						// enableReceiveOrderData enables it later.
						if (raceTimer.getFirstUnassignedTap() == null) {
							toolBar.enableButton(fastTap, false);
						}
					}
				}
			}
		} else {
			//manually entered taps
			this.sendBibs = addToolbarButton((race.getTimingMode() == TimingMode.BibsAtFinish) ? "sendbibs" : "sendnames", (race.getTimingMode() == TimingMode.BibsAtFinish) ? getString(R.string.send_bibs) : getString(R.string.send_names), v -> {
				sendOrderData();
			});
		}
		if (inFastTapMode) {
			addNumPad();
		}
		addLapControl();
		if (!race.isSplitTime()) {
			addSplitsOrTaps(swithToolbar);
		}
		addSendData();
		if (inFastTapMode || !race.useStartList()) {
			addSortTaps(false);
		}
		if (inFastTapMode) {
			addSelectAll();
		}
	}

	/**
	 * Hides the clock's scroll arrows when there is no start list, when the keypad is showing, or
	 * when every box fits on one screen; for example 4 columns by 5 rows gives 20, which is at
	 * least 18 boxes, so they are hidden.
	 */
	public void showHideScrollButtons() {
		boolean hide = true;

		if (race.useStartList()) {
			hide = numPadVisible;
			hide |= (racerView.getColumns() * racerView.getRows()) >= racerView.boxCount();
		}

		raceClock.hideLeftScroll(hide);
		raceClock.hideRightScroll(hide);
	}
	
	/**
	 * Switches the racer view to fast-tap and rebuilds the whole toolbar, then for scanner input
	 * shows the keypad or scanner. A press of the keypad button is simulated when that button
	 * exists, so its icon and other buttons stay consistent.
	 */
	private void openFastTapView(boolean scanner) {
		// The flag passed to the view is true only for non-scanner races with neither a start list
		// nor bibs.
		racerView.openFastTapView((!scanner && !race.useStartList() && !race.useBibs()));
		raceClock.setViewMode(1);
		inFastTapMode = racerView.isFastTapMode();
		this.initToolBar(true, false);
		if (scanner) {
			if (this.numPad != 0) {
				toolBar.clickButton(this.numPad);
			} else {
				numPadVisible = racerView.showNumPad(race.scannerView() ? InputMethod.InputType.Scanner : InputMethod.InputType.Numpad);
			}
		}
		showHideScrollButtons();
		updateRaceControlState();
		if (RaceFinish.this.race != null && RaceFinish.this.race.useKbdButton()) {
			RaceFinish.this.navBar.setFocus();
		}
	}
	
	
	/**
	 * With a keypad button, deleting it also drops the buttons after it, so the ids of sort and
	 * select all are cleared and lap control, splits and send data are added again. Without one,
	 * only select all and sort are removed.
	 */
	private void removeNumPad() {
		if (this.numPad != 0) {
			numPadVisible = false;
			toolBar.deleteButtons(numPad);
			numPad = 0;
			sortTaps = 0;
			selectAll = 0;
			if (lapControl > 0) {
				this.addLapControl();
			}
			if (splits > 0) {
				this.addSplitsOrTaps(false);
			}
			if (sendData > 0) {
				this.addSendData();
			}
		} else {
			this.removeSelectAll();
			if (sortTaps != 0) {
				toolBar.deleteButtons(sortTaps);
				sortTaps = 0;
			}
		}
	}
	
	private void addNumPad() {
		// The keypad is offered only for start-list races that use bibs or a scanner and do not
		// sync names in any order.
		if ((race.useBibs() || race.useScanner()) && !race.nameSynchInAnyOrder() && race.useStartList()) {
			// Picks the first trailing button to cut from so the keypad can go before it: sendData
			// on a client, else splits, then lap control if present, else sortTaps. For example,
			// on a standalone device with no lap control and splits present, deletion starts at
			// splits, the keypad is added, and splits and sort are added again after it.
			int id = race.getRole() == Race.DeviceRole.Client ? sendData : splits;
			if (lapControl > 0) {
				id = lapControl;
			}
			id = id <= 0 ? sortTaps : id;
			if (id > 0) {
				toolBar.deleteButtons(id);
			} else {
				toolBar.deleteLastMoreButton();
			}
			String icon = "viewkeypad";
			String descr;
			// The icon names the view a tap will show: scanner or keypad while hidden, and when
			// showing, keypad from the scanner view or back to fast-tap from the keypad.
			if (!numPadVisible) {
				if (race.useScanner()) {
					icon = "scannerview";
				}
				descr = race.useScanner() ? (race.isBluetoothRFIDChipTiming() ? getString(R.string.rfid_scanner_view) : getString(R.string.scanner_view)) : getString(R.string.keypad_view);
			} else {
				icon = race.scannerView() ? "viewkeypad" : "fasttapview";
				descr = race.scannerView() ? getString(R.string.keypad_view) : getString(R.string.fast_tap_view);
			}
			this.numPad = this.addToolbarButton(icon, descr, v -> {
				// While the scanner view is up, a tap on numeric bibs swaps to the numeric keypad,
				// which stays visible; for other bibs or names it closes the scanner and toggles
				// numPadVisible off.
				if (race.scannerView() && numPadVisible) {
					String descr1;
					if (race.useBibs() && !race.isAlphaNumBibs()) {
						toolBar.setButtonImage(numPad, "fasttapview", getString(R.string.fast_tap_view));
						racerView.hideNumPad();
						race.setScannerView(false);
						racerView.showNumPad(InputMethod.InputType.Numpad);
					} else {
						descr1 = race.isBluetoothRFIDChipTiming() ? getString(R.string.rfid_scanner_view) : getString(R.string.scanner_view);
						toolBar.setButtonImage(numPad, "scannerview", descr1);
						racerView.hideNumPad();
						race.setScannerView(false);
						numPadVisible = !numPadVisible;
					}
					raceClock.setViewMode(inFastTapMode ? 1 : 0);
					return;
				}
				numPadVisible = !numPadVisible;
				if (numPadVisible) {
					// Showing the keypad forces portrait except on x86 builds. While it is up,
					// DNS/DNF, lap control and hide names are disabled and select all is removed;
					// hiding reverses each of these.
					if (!theApp.isAndroid_x86() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					race.setScannerView(race.useScanner());
					racerView.showNumPad(race.scannerView() ? InputMethod.InputType.Scanner : InputMethod.InputType.Numpad);
					if (race.useBibs() && !race.isAlphaNumBibs()) {
						toolBar.setButtonImage(numPad, race.scannerView() ? "viewkeypad" : "fasttapview", (race.scannerView() ? getString(R.string.keypad_view) : getString(R.string.fast_tap_view)));
					} else {
						toolBar.setButtonImage(numPad, "fasttapview", getString(R.string.hide_scanner));
					}
					showHideScrollButtons();
					toolBar.enableButton(dnsDnf, false);
					toolBar.enableButton(lapControl, false);
					toolBar.enableButton(hideNames, false);
					removeSelectAll();
				} else {
					if (!theApp.isAndroid_x86()) {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					racerView.hideNumPad();
					race.setScannerView(false);
					String descr1 = race.useScanner() ? (race.isBluetoothRFIDChipTiming() ? getString(R.string.rfid_scanner_view) : getString(R.string.scanner_view)) : getString(R.string.keypad_view);
					toolBar.setButtonImage(numPad, race.useScanner() ? "scannerview" : "viewkeypad", descr1);
					showHideScrollButtons();
					toolBar.enableButton(dnsDnf, true);
					toolBar.enableButton(lapControl, true);
					toolBar.enableButton(hideNames, true);
					addSelectAll();
				}
				raceClock.setViewMode(inFastTapMode ? 1 : 0);
			});
			// Buttons cut off above are added again after the keypad, each only if it existed
			// before.
			if (this.lapControl > 0) {
				this.addLapControl();
			}
			if (this.splits > 0) {
				this.addSplitsOrTaps(false);
			}
			if (this.sendData > 0) {
				this.addSendData();
			}
			if (this.sortTaps > 0) {
				this.addSortTaps(false);
			}
		}
	}
	
	/**
	 * Only Pro start-list races get this button. In at-finish modes it opens the recorded taps and
	 * its id is not stored. Otherwise it toggles the split view, unless the app is a split timer
	 * that keeps splits showing.
	 */
	private void addSplitsOrTaps(boolean forceShow) {
		if (theApp.isPro() && this.race.useStartList()) {
			if (race.isAtFinishTimingMode()) {
				this.addToolbarButton("tapsrecorded", this.getString(R.string.taps_recorded_tb), v -> {
					startNonResumableActivity(TapsRecorded.class);
				});
			} else {
				if (!theApp.isSplitTimer() || theApp.hideSplits()) {
					// forceShow labels the button Show splits even when splitsVisible is true,
					// which is how initToolBar's caller builds it for a restored instance.
					this.splits = this.addToolbarButton((splitsVisible && !forceShow ? "hidesplits" : "showsplits"), (splitsVisible && !forceShow ? getString(R.string.hide_splits) : getString(R.string.show_splits_tb)), v -> {
						splitsVisible = !splitsVisible;
						if (splitsVisible) {
							racerView.openSplitView();
						} else {
							racerView.closeSplitView();
						}
						switchToolbar(splitsVisible);
						showHideScrollButtons();
					});
				}
			}
		}
	}
	
	private void addLapControl() {
		// Offered only for multi-lap races in Normal timing mode and never on a split timer.
		if (!theApp.isSplitTimer() && race.multiLap() && race.getTimingMode() == TimingMode.Normal) {
			this.lapControl = this.addToolbarButton("lapcontrol", getString(R.string.lap_control), v -> {
				if (!racerView.isControlDialogOpen()) {
					racerView.openLapControlDialog();
				} else {
					racerView.closeDialog(true);
				}
				showHideScrollButtons();
			});
		}
	}
	
	/**
	 * removeLast deletes the last more button first, so the sort button replaces it when fast-tap
	 * is entered.
	 */
	private void addSortTaps(boolean removeLast) {
		if (removeLast) {
			toolBar.deleteLastMoreButton();
		}
		sortTaps = addToolbarButton("sortlist", getString(R.string.sort_list), v -> {
			// Each tap moves to the next sort column. The status line names it, with the time
			// column shown as race clock and the sequence column spelled out.
			int index = racerView.getNextSortColumn();
			racerView.sortTaps(index);
			
			Resources res = getResources();
			String msg = res.getString(R.string.sort_order_taps);
			String sortColumn = RaceUtils.sortColumnToString(index, res);
			if (sortColumn.equalsIgnoreCase(res.getString(R.string.Time))) {
				sortColumn = res.getString(R.string.Race_clock);
			} else if (sortColumn.equalsIgnoreCase(res.getString(R.string.Seq_nr))) {
				sortColumn = res.getString(R.string.Seq_Number);
			}
			String string = String.format(Locale.getDefault(), msg, sortColumn);
			setStatusText(string);
		});
	}
	
	private void addSendData() {
		// Only a client gets a button to push its data to the server.
		if (race.getRole() == DeviceRole.Client) {
			sendData = addToolbarButton("sendbibs", "Send data", view -> {
				raceTimer.sendToServer(true);
			});
		}
	}
	
	private void removeSelectAll() {
		if (this.selectAll != 0) {
			deleteToolbarButton(this.selectAll);
			this.selectAll = 0;
		}
	}
	
	private void addSelectAll() {
		// Added at most once, only for start-list races while the keypad is hidden; the icon
		// follows the current unselect state.
		if (race.useStartList() && !numPadVisible && this.selectAll == 0) {
			this.selectAll = addToolbarButton("selectall", getString(R.string.select_all), v -> {
				confirmSelectAll(!unselect);
			});
			updateSelectUnselect(unselect);
		}
	}
	
	private void updateSelectUnselect(boolean sel) {
		// True means everything is selected, so the button offers unselect.
		if (sel) {
			toolBar.setButtonImage(selectAll, "unselectall", getString(R.string.unselect_all));	
		} else {
			toolBar.setButtonImage(selectAll, "selectall", getString(R.string.select_all));	
		}
	}
	
	/**
	 * msg true asks for confirmation under id 27, and confirmedClicked then selects all; false
	 * unselects at once. Either way unselect flips only when the racer view reports success.
	 */
	private void confirmSelectAll(boolean msg) {
		if (!msg) {
			if (racerView.selectUnselectAll(msg)) {
				unselect = !unselect;
				updateSelectUnselect(unselect);
			}
		} else {
			this.showConfirmDialog(getString(R.string.confirm_selectall), 27L, true);
		}
	}
	
	/**
	 * On: saves the normal toolbar and the splits id, clears it and builds the split-view toolbar.
	 * Off: clears that toolbar, restores the saved one, updates the scroll icon and reads back the
	 * splits id. Ids of split-only buttons are zeroed both ways.
	 */
	private void switchToolbar(boolean onOff) {
		if (onOff) {
			toolBar.save();
			toolBar.saveButtonId(this.splits);
			toolBar.deleteButtons(0);
			this.adjustTimeButton = 0;
			this.splitScrollControl = 0;

			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenDPWidth = (int)RaceUtils.px2dp(this, metrics.widthPixels);
			Log.d("switchToolbar", String.format("screen width = %ddp", screenDPWidth));

			// Narrow screens get the splits button first.
			if (screenDPWidth < 480) {
				addSplitsOrTaps(false);
			}

			if (race.chipTiming() || race.useExternalTimer()) {
				this.splitScrollControl = addToolbarButton((race.isSuspendScrolling() ? "resumescroll" : "pausescroll"),
						(race.isSuspendScrolling() ? getString(R.string.resume_scroll_tb) : getString(R.string.pause_scroll_tb)), view -> {
					race.setSuspendScrolling(!race.isSuspendScrolling());
					updateScrollControlState(splitScrollControl);
					// Turning suspension off also asks the split view to catch up on updates it
					// held back.
					if (!race.isSuspendScrolling())
						racerView.resumeSplitUpdates();
				});
			}
			
			this.showDifferenceButton = addToolbarButton((showDifference) ? "showtime" : "showdifference",
					(showDifference) ? getString(R.string.show_time) : getString(R.string.show_difference), v -> {
				if (showDifference) {
					toolBar.setButtonImage(showDifferenceButton, "showdifference", getString(R.string.show_difference));
				} else {
					toolBar.setButtonImage(showDifferenceButton, "showtime", getString(R.string.show_time));
				}
				showDifference = !showDifference;
				racerView.setShowDifference(showDifference);
			});
			if (race.handicaps() || (race.penalties() && race.getPenalty().adjustTime())) {
				adjustTimeButton = addToolbarButton((race.isAdjustTimes() ? "finishtime" : "adjtime"),
						(race.isAdjustTimes() ? getString(R.string.finish_time) : getString(R.string.adjusted_time)), view -> {
					if (race.isAdjustTimes()) {
						toolBar.setButtonImage(adjustTimeButton, "adjtime", getString(R.string.adjusted_time));
					} else {
						toolBar.setButtonImage(adjustTimeButton, "finishtime", getString(R.string.finish_time));
					}
					race.setAdjustTimes(!race.isAdjustTimes());
					racerView.adjustTimes(race.isAdjustTimes());
				});
			}
			if (race.multiLap()) {
				lapTimesButton = addToolbarButton("laptimes", getString(R.string.lap_times_tb), view -> {
					racerView.setSplitLaps(!racerView.isSplitLaps());
					if (racerView.isSplitLaps()) {
						toolBar.setButtonImage(this.lapTimesButton, "laptimes", getString(R.string.split_times_tb));
					} else {
						toolBar.setButtonImage(this.lapTimesButton, "laptimes", getString(R.string.lap_times_tb));
					}
				});
			}
			// On narrow screens the sort button is added only when neither the adjust-time nor the
			// scroll button was added.
			if (screenDPWidth >= 480 || (adjustTimeButton == 0 && splitScrollControl == 0)) {
				this.addToolbarButton("sortlist", this.getString(R.string.sort_list), v -> {
					racerView.sortSplits();
				});
			}
			if (race.getRole() == DeviceRole.Client) {
				this.addToolbarButton("sendbibs", "Send data", view -> {
					raceTimer.sendToServer(true);
				});
			}
			if (race.multiDistance()) {
				this.addToolbarButton("nextdist", this.getString(R.string.next_distance), v -> {
					racerView.nextDistance();
				});
			}
			if (race.multiCategory() && race.categoryResults() || race.genderResults()) {
				this.addToolbarButton("nextcat", this.getString(R.string.next_category), view -> {
					racerView.nextCategory();
				});
			}
			if (race.multiLap()) {
				this.addToolbarButton("nextlap", this.getString(R.string.next_lap), v -> {
					racerView.nextLap();
				});
			}
			if (screenDPWidth >= 480) {
				addSplitsOrTaps(false);
			}
			// A split timer that keeps splits showing never returns to the normal toolbar, so race
			// control and the common buttons are added here as well.
			if (theApp.isSplitTimer() && !theApp.hideSplits()) {
				// show the buttons available on the normal race view.
				this.addToolbarButton("racecontrol_tb", getString(R.string.race_control_tb), v -> {
					if (!racerView.isControlDialogOpen()) {
						racerView.openRaceControlDialog(dialogOnClickListener);
					} else {
						racerView.closeDialog(true);
					}
					showHideScrollButtons();
				});
				this.addCommonButtons();
			}
			
		} else {
			toolBar.deleteButtons(0);
			this.adjustTimeButton = 0;
			this.splitScrollControl = 0;
			toolBar.restore();
			if (this.inFastTapMode) {
				// Scrolling can be toggled in split view, so the restored scroll button's icon is
				// updated.
				if (scrollControl != 0) {
					updateScrollControlState(scrollControl);
				}
			}
			if (toolBar.getStoredButtonId(0) > 0) {
				this.splits = toolBar.getStoredButtonId(0);
			}
			toolBar.clearButtonIds();
		}
	}
	
	/**
	 * Used after recreation: the FragmentManager has restored both fragments, so they are found by
	 * container id and given the current view settings.
	 */
	private void getFragments() {
		FragmentManager fm =  this.getFragmentManager();
		
		this.raceClock = (RaceClockFragment)fm.findFragmentById(R.id.raceclock_container);
		this.raceClock.setViewMode(inFastTapMode ? 1 : 0);
		this.racerView = (RacerBoxFragment)fm.findFragmentById(R.id.racerbox_container);
		this.racerView.setSmallButtons(this.smallButtons);
		this.racerView.setViewMode(this.raceClock.getViewMode());
	}
	
	/**
	 * The clock's view mode is set before the box fragment is created, because the box fragment
	 * copies it. The two fragments are added in separate transactions.
	 */
	private void initFragments() {
		FragmentManager fm =  this.getFragmentManager();
		
		FragmentTransaction ft = fm.beginTransaction();
		this.raceClock = new RaceClockFragment();
		raceClock.setViewMode(inFastTapMode ? 1 : 0);
		ft.replace(R.id.raceclock_container, this.raceClock);
		ft.commit();
		
		FragmentTransaction ft2 = fm.beginTransaction();
		this.racerView = new RacerBoxFragment();
		this.racerView.setSmallButtons(this.smallButtons);
		this.racerView.setViewMode(this.raceClock.getViewMode());
		ft2.replace(R.id.racerbox_container, this.racerView);
		ft2.commit();
	}
	
	/**
	 * Once the racer box fragment exists, the clock is linked to it, and restored keypad or split
	 * state is applied; a visible keypad wins and clears splitsVisible.
	 */
	public void fragmentCreated(Fragment fragment) {
		if (fragment == this.racerView) {
			this.raceClock.setBoxFragment(this.racerView);
			this.raceClock.setBoxLayout(this.racerView.getBoxFrame());
			this.showHideScrollButtons();
			if (numPadVisible) {
				racerView.showNumPad(race.scannerView() ? InputMethod.InputType.Scanner : InputMethod.InputType.Numpad);
				toolBar.enableButton(dnsDnf, false);
				toolBar.enableButton(lapControl, false);
				toolBar.enableButton(hideNames, false);
				splitsVisible = false;
			} else if (splitsVisible) {
				this.racerView.openSplitView();
				this.racerView.setShowDifference(this.showDifference);
				this.switchToolbar(splitsVisible);
			}
		}
	}
	
	/**
	 * Fenraro sync sends through the timer. Otherwise Bluetooth is switched on, and result 300
	 * leads to p2pExchange.
	 */
	private void sendOrderData() {
		// The Fenraro sync mode queues a send event on the RaceTimer; other modes go through
		// Bluetooth.
		if (race.getSynchMode() == SynchMode.Fenraro) {
			// Send name/bib sync
			RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_SEND_ORDERDATA);
			raceTimer.addEvent(raceEvent);
		} else {
			if (BluetoothManager.bluetoothAvailable()) {
				BluetoothManager bluetoothManager = new BluetoothManager();
				if (!bluetoothManager.isEnabled()) {
					// On API 31 and later, permissions are checked only when Bluetooth is off. If
					// they are not yet granted, this returns and onRequestPermissionsResult asks
					// to enable Bluetooth with request code 300.
					if (Build.VERSION.SDK_INT >= 31) {
						String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
						if (!requestBluetoothPermissions(REQUEST_SEND_PERMISSION, perms)) {
							return;
						}
					}
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 300);
				} else {
					p2pExchange(300);
				}
			}
		}
	}
	
	/**
	 * Fenraro sync receives through the timer. Otherwise the device is made discoverable, and
	 * result 301 leads to p2pExchange.
	 */
	private void receiveOrderData() {
        // Focus is taken off the racer view before receiving.
        racerView.releaseFocus();

		if (race.getSynchMode() == SynchMode.Fenraro) {
			// Receive name/bib sync
			RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_RECEIVE_ORDERDATA);
			raceTimer.addEvent(raceEvent);
		} else {
			if (BluetoothManager.bluetoothAvailable()) {
				// Unlike sending, permissions are checked every time on API 31 and later; a grant
				// continues in onRequestPermissionsResult with request code 301.
				if (Build.VERSION.SDK_INT >= 31) {
					String[] perms = {Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
					if (!requestBluetoothPermissions(REQUEST_RECEIVE_PERMISSION, perms)) {
						return;
					}
				}
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				startActivityForResult(discoverableIntent, 301);
			}
		}
	}
	
	/**
	 * Messages are dropped when there is no handler.
	 */
	public void postMessage(Message msg) {
		if (eventHandler != null) {
			eventHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onStart() {
		// Sets up everything onStop tears down; for a completed race it only moves on to the
		// results.
		super.onStart();

		SharedPreferences settings = this.theApp.getPreferences();
		// Preferences are read on each start, so changes made in Settings apply on return.
		showDistance = settings.getBoolean("ShowDistance", true);
		useSameTime = settings.getBoolean("ShowOnlySameTime", false);
		
		this.raceClock.setBoxLayout(this.racerView.getBoxFrame());
		// The timer and race are fetched again, since another screen may have replaced them. The
		// handler is attached here and removed in onStop.
		raceTimer = theApp.getRaceTimer();
		race = this.theApp.getCurrentRace(true);
		if (raceTimer == null) {
			raceTimer = new RaceTimer(race, null);
			theApp.setRaceTimer(raceTimer);
		}
		if (raceTimer.getRace() == null) {
			raceTimer.setRace(race);
		}
		if (eventHandler == null) {
			eventHandler = new EventHandler(this);
		}
		raceTimer.setMsgHandler(eventHandler);
		showHideScrollButtons();
		// Receivers, the shake listener, race start and the clock tick run only while the race is
		// not completed.
		if (!race.completed()) {
			broadcastReceiver = new RaceTimerBroadcastReceiver();
			if (Build.VERSION.SDK_INT >= 33) {
				this.registerReceiver(broadcastReceiver, new IntentFilter(RaceTimer.class.getName()), Context.RECEIVER_NOT_EXPORTED);
			} else {
				this.registerReceiver(broadcastReceiver, new IntentFilter(RaceTimer.class.getName()));
			}
			if (race.getRole() == Race.DeviceRole.Client) {
				this.clientBroadcastReceiver = new ClientBroadcastReceiver();
				if (Build.VERSION.SDK_INT >= 33) {
					this.registerReceiver(clientBroadcastReceiver, new IntentFilter(BluetoothClient.class.getName()), Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(clientBroadcastReceiver, new IntentFilter(BluetoothClient.class.getName()));
				}
				this.clientUpdateReceiver = new ClientUpdateBroadcastReceiver();
				if (Build.VERSION.SDK_INT >= 33) {
					this.registerReceiver(clientUpdateReceiver, new IntentFilter(RaceTimer.ClientUpdater.class.getName()), Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(clientUpdateReceiver, new IntentFilter(RaceTimer.ClientUpdater.class.getName()));
				}

				// The connected toast appears at most once per activity instance.
				if (this.showConnectedToast && this.raceTimer.isMessageClientConnected()) {
					clientBroadcastReceiver.showConnectedToast(Toast.LENGTH_SHORT);
				}
				this.showConnectedToast = false;
			}

			if (shakeListener == null) {
				shakeListener = new ShakeListener(RaceFinish.this);
				shakeListener.setOnShakeListener(RaceFinish.this);
			}
			shakeListener.resume();

			// Manual or NFC timing needs no status receiver; only a client checks its connection.
			// Chip readers and external timers get a receiver for status broadcasts, an immediate
			// check and a second check 500 ms later.
			if (!race.useExternalTimer() && (!race.chipTiming() || (race.getChipTimingSystem() == RFIDReader.ReaderType.NFC))) {
				if (race.getRole() == Race.DeviceRole.Client)
					updateRaceControlState();
			} else {
				// Listen for reader/timer connection status changes.
				connectionStatusReceiver = new ConnectionStatusBroadcastReceiver();
				IntentFilter intentFilter;
				if (race.chipTiming()) {
					intentFilter = new IntentFilter(RFIDReader.class.getName());
				} else {
					intentFilter = new IntentFilter(PhotoCellTimer.class.getName());
				}
				if (Build.VERSION.SDK_INT >= 33) {
					this.registerReceiver(connectionStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(connectionStatusReceiver, intentFilter);
				}
				updateRaceControlState();
				final Handler handler = new Handler();
				handler.postDelayed(this::updateRaceControlState, 500);
			}
			// The original Flic button uses a broadcast receiver registered as exported, so
			// broadcasts from outside the app reach it. A Flic 2 button needs Bluetooth
			// permissions first and gets one listener per race.
			if (race.useFlicButton()) {
				if (!race.isFlic2Button()) {
					if (flicBroadcastReceiver == null) {
						Log.d("FLIC", "Register flic broadcast receiver");
						flicBroadcastReceiver = new FlicButtonBroadcastReceiver();
						IntentFilter flicIntentFilter = new IntentFilter("io.flic.FLICLIB_EVENT");
						if (Build.VERSION.SDK_INT >= 33) {
							this.registerReceiver(flicBroadcastReceiver, flicIntentFilter, Context.RECEIVER_EXPORTED);
						} else {
							this.registerReceiver(flicBroadcastReceiver, flicIntentFilter);
						}
					}
				} else {
					if (race.getFlic2Listener() == null) {
						boolean permitted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? requestBluetoothPermissions(REQUEST_FLIC2_PERMISSIONS, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}) : requestOldBluetoothPermission(REQUEST_FLIC2_PERMISSIONS);
						if (permitted) {
							startFlicListener();
						}
					}
				}
			}

			theApp.clearResumeStack();
			// A race not yet started starts at the StartTime extra, or now if absent, and is
			// saved. A started race whose timer is stopped resumes from its start button tap. USB
			// permission is requested for connection type 0 in both cases.
			if (!race.isStarted()) {
				long startTime = this.getIntent().getLongExtra("StartTime", System.currentTimeMillis());
				this.raceTimer.startRace(startTime);
				race.save(false);
				// If this is a timer and we have a local USB connection, then we'll need the user to manually allow
				// access to it since this would be the first time we're accessing the connection.
				if (race.useExternalTimer() && (race.getPcConnectionType() == 0)) {
					race.getPcTimer().requestUsbPermission(this);
				}
            } else if (!raceTimer.isRunning()) {
				this.raceTimer.startRace(race.getStartButtonTap());
				if (race.useExternalTimer() && (race.getPcConnectionType() == 0)) {
					race.getPcTimer().requestUsbPermission(this);
				}
            }
            // The clock is updated once at once so it does not show stale time before the first
            // tick.
            this.raceClock.updateClock(System.currentTimeMillis() - race.getLocalStartTime());

			// Ticks every 100 ms on the Timer thread and posts a message so the clock updates on
			// the main thread; onStop cancels it.
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				
				@Override
				public void run() {
					Message msg = Message.obtain();
					msg.what = RaceEvent.EVENT_TYPE_TIMER_TICK;
					eventHandler.sendMessage(msg);
				}
			};
			timer.scheduleAtFixedRate(timerTask, 0, 100);

			// Races with external hardware, and servers, always refresh, since their taps can
			// arrive while this screen is stopped.
			this.refreshRacerView = this.refreshRacerView || race.useExternalHardware() || race.getRole() == Race.DeviceRole.Server;
			// The fast-tap view opens itself for any race that is not plain manual start-list
			// tapping, unless it is already open or the instance was just restored. Bib races
			// without a start list are forced to portrait first.
			if (!(race.useStartList() && !race.useExternalTimer() && !race.chipTiming() && !race.useScanner() && !race.useFlicButton() && !race.useKbdButton() && !race.usePushButton()) && !racerView.isFastTapMode() && !resumeInstance) {
				if (race.useBibs() && !race.useStartList() && !theApp.isAndroid_x86() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				// The view is opened only on the first start; later starts just refresh it if
				// asked.
				if (!viewInitialized) {
					openFastTapView(race.useBibs() && !race.useStartList() || race.useScanner());
					resetToolBar = false;
                    viewInitialized = true;
				} else if (this.refreshRacerView) {
					this.racerView.refreshView();
				}
			} else {
				// Plain start-list races re-sort racers by bib or by name before refreshing, so
				// new or edited racers appear in order.
				if (this.refreshRacerView) {
					if (race.useBibs()) {
						Collections.sort(race.getRacers(), new RacerBibComparator());
					} else {
						Collections.sort(race.getRacers(), new RacerNameComparator());
					}
					this.racerView.refreshView();
					setDefaultStatus();
				}
			}
			allStarted =  raceTimer.allRacersStarted();
			this.setLeftNavBarButtonText();

            inFastTapMode = racerView.isFastTapMode();

			// A split timer always shows the split view. Otherwise fast-tap is reopened if the
			// screen was in it when left, or if at-finish timing or sync requires it.
			if (theApp.isSplitTimer() && !splitsVisible) {
				splitsVisible = true;
				this.racerView.openSplitView();
				switchToolbar(splitsVisible);
				showHideScrollButtons();
			} else if (!theApp.isSplitTimer() && !inFastTapMode && (theApp.isRacerViewInFasttapMode() || race.isAtFinishTimingMode() || isSynchOn())) {
				openFastTapView(race.useBibs() && !race.useStartList() || race.useScanner());
				resetToolBar = false;
			} else {
				this.raceClock.setViewMode(this.raceClock.getViewMode());
			}	
		} else {
			// A completed race resumes the saved activity chain, or goes to its results when there
			// is nothing to resume.
			if (theApp.canResume()) {
				FenraroApplication.ActivityState activity = theApp.getNextResumeActivcity();
				int selection = activity.getSelection();
				if (activity.getActivityId().compareTo(ResultSelection.class.getName()) == 0) {
					startActivity(ResultSelection.class, selection);	
				} else if (activity.getActivityId().compareTo(RaceResults.class.getName()) == 0) {
					theApp.clearResumeStack();
					inFastTapMode = racerView.isFastTapMode();
				} else {
					startActivity(RaceResults.class, selection);	
				}
			} else {
				startNextActivity();	
			}
		}
		// The toolbar is rebuilt only when the timing mode panel was used and changed a mode.
		if (resetToolBar && (this.race.getSynchMode() != originalSynchMode || this.race.getTimingMode() != originalTimingMode)) {
			this.initToolBar(true, false);
		}
		if (this.timingModeUpdated) {
			this.raceTimer.restartMessageClient();
			this.raceTimer.restartMessageServer();
		}
		this.resetToolBar = false;
		this.refreshRacerView = false;
		this.timingModeUpdated = false;
		this.resumeInstance = false;
        // The fast-tap memory stored when leaving is used once and then cleared.
        theApp.setRacerViewInFasttapMode(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The race may have been replaced while stopped, so it is fetched again before the
		// keyboard focus check.
		this.race = theApp.getCurrentRace();
		if (race != null && race.useKbdButton()) {
			navBar.setFocus();
		}
		// Foreground NFC dispatch runs only while resumed; onPause turns it off.
		if (nfcReader != null) {
			nfcReader.enableForegroundDispatch();
		}
		if (theApp.getBluetoothNFC() != null) {
			theApp.getBluetoothNFC().setActivity(this);
		}
		// Portrait is requested again for the keypad, since a returning activity can change the
		// orientation.
		if (this.numPadVisible && !theApp.isAndroid_x86()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (nfcReader != null) {
			nfcReader.disableForegroundDispatch();
		}
	}

	@Override
	public void onStop() {
		// The mirror of onStart. The Flic and screen size receivers stay until onDestroy, so a
		// Flic press still reaches the clock while stopped.
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (raceTimer != null) {
			raceTimer.removeMsgHandler(eventHandler);
			// Interval-start races with racers still to start ask for a refresh on return, because
			// start states change over time.
			if (race.hasIntervals() && !raceTimer.allRacersStarted()) {
				refreshRacerView = true;
			}
		}
		if (broadcastReceiver != null) {
			this.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (shakeListener != null) {
			shakeListener.pause();
		}
		if (connectionStatusReceiver != null) {
			this.unregisterReceiver(connectionStatusReceiver);
			connectionStatusReceiver = null;
		}
		if (clientBroadcastReceiver != null) {
			this.unregisterReceiver(clientBroadcastReceiver);
			clientBroadcastReceiver = null;
		}
		if (clientUpdateReceiver != null) {
			this.unregisterReceiver(clientUpdateReceiver);
			clientUpdateReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (screenSizeBroadcastReceiver != null) {
			this.unregisterReceiver(screenSizeBroadcastReceiver);
			screenSizeBroadcastReceiver = null;
		}
		unregisterFlicBroadcastReceiver();
		if (nfcReader != null) {
			nfcReader.stop();
		}
		if (theApp.getBluetoothNFC() != null) {
			theApp.getBluetoothNFC().setActivity(null);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (nfcReader != null) {
			nfcReader.onNewIntent(intent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys read back in onCreate; the same names and defaults must be kept there.
		outState.putBoolean("SmallButtons", smallButtons);
		outState.putBoolean("InFastTapMode", inFastTapMode);
		outState.putBoolean("NumPadVisible", numPadVisible);
		outState.putBoolean("SplitsVisible", splitsVisible);
		outState.putBoolean("ReceiveEnabled", receiveEnabled);
		outState.putBoolean("Unselect", unselect);
		outState.putBoolean("ShowDifference", showDifference);
	}

	@Override
	public void onKeyboardStateChanged(boolean visible) {
		super.onKeyboardStateChanged(visible);
		racerView.onKeyboardStateChanged(visible);
	}
	
	/**
	 * Tracks RaceTimer broadcasts. When all racers have started the left button becomes Home; when
	 * a chip start expires the boxes are redrawn.
	 */
	public class RaceTimerBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int eventtype = intent.getIntExtra("eventtype", -1);
			if (eventtype == RaceEvent.EVENT_TYPE_ALL_RACERS_STARTED) {
				// all racers started
				allStarted =  true;
				navBar.setLeftButtonText(getString(R.string.home));
			} else if (eventtype == RaceEvent.EVENT_TYPE_CHIPSTART_EXPIRED) {
                racerView.refreshView();
            }
		}
	}
	
	public class ClientBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Client link events. Connect and disconnect show a toast and update the race control
			// icon; an end request from the master queues an end event with the master's
			// unfinished-racer option.
			if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_CONNECTED) {
				// connected to master
				showConnectedToast(Toast.LENGTH_LONG);
				updateRaceControlState();
			} else if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_DISCONNECTED) {
				// disconnected from master
				Toast.makeText(RaceFinish.this, getString(R.string.disconnected_from_master), Toast.LENGTH_LONG).show();
				updateRaceControlState();
			} else if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_ENDRACE) {
				// end race request from master
				RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
				int unfinishState = intent.getIntExtra("unfinishstate", 0);
				event.setOptions(unfinishState);
				Log.d("CBR", String.format("End race request from master, option:%d", event.getOptions()));
				raceTimer.addEvent(event);
			}
		}

		public void showConnectedToast(int length) {
			Toast.makeText(RaceFinish.this, getString(R.string.connected_to_master), length).show();
		}
	}

	public class ClientUpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reports the result of sending data to the master. Failure codes 1 to 3 get their own
			// message, and any other code shows nothing.
			int eventType = intent.getIntExtra("eventtype", 0);
			if (eventType == RaceEvent.EVENT_TYPE_CLIENT_UPDATE_COMPLETED) {
				Toast.makeText(RaceFinish.this, getString(R.string.sent_to_master), Toast.LENGTH_LONG).show();
			} else if (eventType == RaceEvent.EVENT_TYPE_CLIENT_UPDATE_FAILED) {
				int code = intent.getIntExtra("code", 0);
				String errorMessage = null;
				switch(code) {
					case 1:
						errorMessage = getString(R.string.no_master);
						break;
					case 2:
						errorMessage = getString(R.string.send_failed);
						break;
					case 3:
						errorMessage = getString(R.string.no_data_to_send);
						break;
				}
				if (errorMessage != null) {
					Toast.makeText(RaceFinish.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class ScreenSizeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The boxes are refreshed only when the broadcast's orientation matches the current
			// one; a missing extra reads as -1 and never matches.
			if (intent.getIntExtra("orientation", -1) == getResources().getConfiguration().orientation) {
				racerView.refreshView();
			}
		}
	}

	public class ConnectionStatusBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CSBR", "RFID reader status changed");
			// Only broadcasts with a status extra update the race control state.
			if (intent.getStringExtra("status") != null) {
				updateRaceControlState();
			}
		}
	}

	/**
	 * Original Flic buttons: a press down records a time through the clock like the on-screen time
	 * button, while releases and removals are only logged.
	 */
	public class FlicButtonBroadcastReceiver extends FlicBroadcastReceiver {
		@Override
		protected void onRequestAppCredentials(Context context) {
			FenraroApplication.getInstance().setFlicCredentials();
		}

		@Override
		public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isQueued, boolean isDown) {
			if (isDown) {
				Log.d("FlicBroadcastReceiver", String.format("Button down (%d)", timeDiff));
				// timeDiff is multiplied by 1000 as a long before being passed as the time offset.
				RaceFinish.this.raceClock.onTimeButtonClick(timeDiff * 1000L, useSameTime);
			}
		}

		@Override
		public void onButtonRemoved(Context context, FlicButton button) {
			Log.d("FlicBroadcastReceiver", "Button removed");
		}
	}

	/**
	 * Runs on the main thread, where onCreate or onStart created it. Each case reads the fields of
	 * the activity it was built with.
	 */
	static class EventHandler extends Handler {
		final RaceFinish myActivity;
		
		public EventHandler(RaceFinish activity) {
			this.myActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case RaceEvent.EVENT_TYPE_TIMER_TICK: // clock tick
				// The clock shows elapsed time since the local start, or zero while the race has
				// no start time.
				if (myActivity.race.getStartTime() > 0) {
					myActivity.raceClock.updateClock(System.currentTimeMillis() - myActivity.race.getLocalStartTime());
				} else {
					myActivity.raceClock.updateClock(0);
				}
				break;
			case RaceEvent.EVENT_TYPE_CMDCMPLT:
				Bundle b = msg.getData();
				int cmd = b.getInt("Command", 0);
				String key = b.getString("Key");
				// A completed racer-position command puts the racer's latest result on the status
				// line, if the timer still has one.
				if (cmd == RaceEvent.EVENT_TYPE_RACERPOSITION) {
					LapResult lapResult = myActivity.raceTimer.getRacerPosition(key);
					if (lapResult != null) {
						myActivity.updateStatus(lapResult);
					}
				}
				break;
			case RaceEvent.EVENT_TYPE_START_WAVE: //wave started
				Log.d("EVTH", "Wave started");
				if (myActivity.race.chipTiming())
					myActivity.racerView.refreshView();
				break;
			case RaceEvent.EVENT_TYPE_RESTART_WAVE: // wave restarted
				b = msg.getData();
				myActivity.racerView.waveRestarted(b.getLong("WaveId", 0));
				myActivity.allStarted = false;
				myActivity.setLeftNavBarButtonText();
				break;
			case RaceEvent.EVENT_TYPE_RESTART_RACE: // race restarted
                // A restart tears down Flic and Bluetooth NFC input, re-enables buttons, resets
                // the select state, and then stops this screen.
                myActivity.unregisterFlicBroadcastReceiver();
				if (FenraroApplication.getInstance().getBluetoothNFC() != null) {
					FenraroApplication.getInstance().getBluetoothNFC().stop();
					FenraroApplication.getInstance().setBluetoothNFC(null);
				}
                myActivity.toolBar.enableButton(myActivity.hideNames, true);
                myActivity.toolBar.enableButton(myActivity.dnsDnf, true);
                if (myActivity.selectAll != 0 && myActivity.unselect) {
                    myActivity.unselect = false;
                }
                myActivity.stopActivity();
                break;
			case RaceEvent.EVENT_TYPE_END_RACE: // race ended
				// Ending the race stops the Bluetooth NFC reader and removes the Flic 2 button
				// before moving on to the results.
				if (FenraroApplication.getInstance().getBluetoothNFC() != null) {
					FenraroApplication.getInstance().getBluetoothNFC().stop();
					FenraroApplication.getInstance().setBluetoothNFC(null);
				}
				if (myActivity.race.getFlic2Listener() != null) {
					myActivity.race.getFlic2Listener().removeButton();
					myActivity.race.setFlic2Listener(null);
				}
				myActivity.startNextActivity();
				break;
			case RaceEvent.EVENT_TYPE_RACER_STATUS: // racer status completed
				b = msg.getData();
				myActivity.racerView.statusCompleted(b.getLong("RacerId", 0), b.getLong("Context", 0), b.getInt("Tap", 0));
				// Taps are reloaded only when the message carries no Error.
				if (msg.getData().getString("Error", null) == null) {
					myActivity.racerView.reloadTaps();
				}
				break;
			case RaceEvent.EVENT_TYPE_SEND_ORDERDATA: // order data sent
			case RaceEvent.EVENT_TYPE_RECEIVE_ORDERDATA: // order data received
				if (msg.getData().getString("Error", null) == null) {
					myActivity.racerView.reloadTaps();
				}
                break;
			case RaceEvent.EVENT_TYPE_TAPS_SYNCHED:
				myActivity.racerView.reloadTaps();
				break;
            case RaceEvent.EVENT_TYPE_CANCEL_TIMER_EXPIRED: // correction timer expired
                b = msg.getData();
                myActivity.racerView.correctionTimerExpired(b.getLong("RacerId"));
				break;
			case RaceEvent.EVENT_TYPE_SWAP_TAP: // swap completed
				b = msg.getData();
				// Flag bit 4 means no unassigned taps remain, so the receive button is turned back
				// into the view toggle.
				if ((b.getLong("Flags", 0) & 4) != 0) {
					myActivity.disableReceiveOrderData();
				}
				myActivity.racerView.swapCompleted(false, b.getLong("RacerId", 0), b.getLong("Context", 0), b.getInt("Tap", 0));
				break;
			case RaceEvent.EVENT_TYPE_RACER_UPDATE: // racer tapped
				b = msg.getData();
				long flags = b.getLong("Flags", 0);
				boolean twoButtons;
				// Flag bits: 2 enables receiving, 4 disables it, 8 shows the clock's two buttons
				// and 0x10 hides them. The two-button state is captured first, so a change from
				// two to one can reset an unselect state.
				if ((flags & 2) != 0) {
					myActivity.enableReceiveOrderData();
				} else if ((flags & 4) != 0) {
					myActivity.disableReceiveOrderData();
				}
				myActivity.updateNormalViewState();
				twoButtons = myActivity.raceClock.hasTwoButtons();
				if ((flags & 8) != 0) {
					myActivity.raceClock.showTwoButtons(true);
				} else if ((flags & 0x10) != 0) {
					myActivity.raceClock.showTwoButtons(false);
				}
				myActivity.racerView.updateRacer(b.getLong("RacerId", 0), b.getLong("Context", 0), flags, b.getInt("Tap", 0));
				if (myActivity.selectAll != 0 && myActivity.unselect && !myActivity.raceClock.hasTwoButtons() && twoButtons) {
                    myActivity.unselect = false;
                    myActivity.updateSelectUnselect(myActivity.unselect);
				}
				break;
			case RaceEvent.EVENT_TYPE_SHOW_ERROR: // error message
				myActivity.showAlert(msg.getData().getString("ErrorMessage"), true);
				break;
			case RaceEvent.EVENT_TYPE_RESULTS_UPDATED:
				myActivity.racerView.refreshView();
				break;
			}
		}
	}

	/**
	 * Split-time races go to the live taps list; others go to result selection when there are
	 * several result sets, else straight to the results.
	 */
	public void startNextActivity() {
		this.unregisterFlicBroadcastReceiver();
		if (race.isSplitTime()) {
			HashMap<String, Object> data = new HashMap<>();
			data.put("Live", true);
			startActivity(TapsRecorded.class, 0, data);
        } else if (race.hasMultipleResultSets()) {
            startActivity(ResultSelection.class, 0);
        } else {
            startActivity(RaceResults.class, 0);
        }
	}

	/**
	 * Clones the race with its results in the background while a progress dialog shows;
	 * asyncCloneRaceCompleted stores the clone and restarts. The task stays in the application's
	 * store until then.
	 */
	public void saveLapResults() {
		Resources res = this.getResources();
		this.showProgressDialog(res.getString(R.string.wait_save));

        // Keep a copy as-is to save interim results.
		AsyncCloneRace task = new AsyncCloneRace(this);
		this.theApp.retainObject(task);
		task.setWithResults(true);
		task.execute(race);
	}

	@Override
    public void asyncCloneRaceCompleted(AsyncCloneRace task, Race clone) {
		
		// The clone is stored as a completed race. Racers not already finished or failed become
		// DNF. Then the live race restarts.
		clone.setFinishTime(System.currentTimeMillis());
		clone.setCompleted(true);
		clone.save(false);
		
		// Mark unfinished as DNFs.
		List<Racer> list = clone.getRacers();
		for (Racer r: list) {
			if (!r.failed() && !r.finished()) {
				r.setDNF(true);
				r.save(false);
			}
		}
		
		this.dismissProgressDialog();
		// The racer view is marked as restarting before the restart event is queued, as in the
		// other restart paths.
		this.racerView.setRestarting(true);
		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACE);
		raceTimer.addEvent(event);
		this.theApp.releaseObject(task);
	}
    
    /**
     * Both buttons go to alertOnClickListener, which acts only on positive.
     */
    public void showRestartDialog() {
    	Resources res = this.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(res.getString(R.string.restart_race));
		
		builder.setPositiveButton(res.getString(R.string.Restart), alertOnClickListener);
		builder.setNegativeButton(res.getString(R.string.Cancel), alertOnClickListener);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
    }

    public void showRestartOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setPadding(10, 5, 5, 5);
        float alertTextSize = this.getResources().getDimension(R.dimen.alert_text_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertTextSize);
        textView.setText(R.string.restart_with_results);
        builder.setCustomTitle(textView);

        // Item 0 keeps the lap results as a completed copy and then restarts; item 1 restarts at
        // once; any other item only closes the panel.
        builder.setItems(R.array.restart_options, (dialog, which) -> {
        	if (which == 0 || which == 1) {
				if (which == 0) {
					saveLapResults();
				} else {
					racerView.setRestarting(true);
					RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACE);
					raceTimer.addEvent(event);
				}
        	}

			// Close race control panel dialog.
            RaceFinish.this.racerView.closeDialog(true);

	        dialog.dismiss();
			if (RaceFinish.this.numPadVisible && !RaceFinish.this.theApp.isAndroid_x86()) {
				RaceFinish.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Finish race re-enters the control listener as type 14, which skips the unassigned-tap check;
     * Close only shuts the panel.
     */
    public void showUnknownRacersDialog(ControlButton button) {
    	Resources res = this.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(res.getString(R.string.unknown_racer_entries));
		builder.setPositiveButton(res.getString(R.string.Finish_race), (dialog, which) -> {
	        dialog.dismiss();
	        dialogOnClickListener.onClick(14, button);
        });

		builder.setNegativeButton(res.getString(R.string.close_popup), (dialog, which) -> {
            racerView.closeDialog(true);
	        dialog.dismiss();
        });

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
    }
        
    public void showMasterFinishRaceDialog(ControlButton button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setPadding(10, 5, 5, 5);
        float alertTextSize = this.getResources().getDimension(R.dimen.alert_text_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertTextSize);
        textView.setText(R.string.finish_on_all);
        builder.setCustomTitle(textView);

        // Items 0 and 1 set endAllDevices to true or false and continue as type 18; any other item
        // closes the panel.
        builder.setItems(R.array.master_finish_options, (dialog, which) -> {
        	if (which < 2) {
        		endAllDevices = (which == 0);
        		dialogOnClickListener.onClick(18, button);
        	} else {
        		racerView.closeDialog(true);
        	}
	        dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Asks how to treat unfinished racers. The option list depends on chip start, laps and whether
     * anyone has finished yet, and the chosen row becomes a RaceTimer end option numbered from
     * one.
     */
    public void showFinishOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setPadding(10, 5, 5, 5);
        float alertTextSize = this.getResources().getDimension(R.dimen.alert_text_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertTextSize);
        
        // Chip-start races that are not time limited add two smaller note lines under the title.
        if (this.race.hasChipStart() && !race.timeLimited()) {
            float alertTextSizeSmall = this.getResources().getDimension(R.dimen.alert_small_text_size);
        	CharSequence span = RaceUtils.createSpan(this.getString(R.string.racers_not_finished), (int)alertTextSizeSmall, this.getString(R.string.nochip_line1), this.getString(R.string.nochip_line2));
        	textView.setText(span);
        } else {
        	textView.setText(R.string.racers_not_finished);
        }
        builder.setCustomTitle(textView);
        boolean timeLimitedLaps = false;
    	// With no racer finished in a multi-lap race, the lap-specific no-finish list is offered
    	// unless there is a chip start.
    	timeLimitedLaps = race.multiLap() && !raceTimer.anyRacerFinished();
        
        int resourceId = race.hasChipStart() ? R.array.chipstart_finish_options 
        		: (race.multiLap() ? R.array.lap_finish_options2 : R.array.finish_options);
        if (timeLimitedLaps && !race.hasChipStart()) {
        	resourceId = R.array.lap_nofinish_options;
        }
        final boolean tll = timeLimitedLaps;
        builder.setItems(resourceId, (dialog, which) -> {
        	// Rows below maxPos end the race and the rest only close. Multi-lap lists are shifted
        	// by one, so row 1 becomes option 3. In the no-finish list, row 2 makes the race and
        	// every distance time limited and then maps to option 2. A plain list maps row 0 to
        	// option 1, and an invalid result falls back to Normal.
        	int maxPos = (race.hasChipStart() && !race.timeLimited()) ? 1 : (tll ?  3 : 2);
        	if (which < maxPos) {
        		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
        		if (race.hasChipStart() && !race.timeLimited()) {
        			event.setOptions(RaceTimer.EndOption.Normal.toInteger());
        		} else {
	        		which = (race.multiLap() && !tll) ? which + 1 : which;
	        		if (tll && which == 2) {
	        			race.setTimeLimited(true);
	        			for (Distance dist : race.raceDistances()) {
                            dist.setTimeLimited(true);
                        }
	        			which = 1;
	        		}
	        		which++;	// option starts at one
	        		if (RaceTimer.EndOption.isValidEndOption(which)) {
	        			event.setOptions(which);
	        		} else {
	        			event.setOptions(RaceTimer.EndOption.Normal.toInteger());	
	        		}
        		}
        		event.setContext(this.endAllDevices ? 1 : 0);
        		raceTimer.addEvent(event);
        	}

	    	// Close race control panel dialog.
            racerView.closeDialog(true);

        	dialog.dismiss();
			if (RaceFinish.this.numPadVisible && !RaceFinish.this.theApp.isAndroid_x86()) {
				RaceFinish.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
    
    /**
     * Offered when some racers have no lap times: rows 0 and 1 end the race with options 1 and 2,
     * and any other row only closes the panel.
     */
    public void showTimeLimitedOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setPadding(10, 5, 5, 5);
        float alertTextSize = this.getResources().getDimension(R.dimen.alert_text_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertTextSize);
        textView.setText(R.string.racers_no_laps);
        
        builder.setCustomTitle(textView);
        builder.setItems(R.array.finish_options, (dialog, which) -> {
        	if (which < 2) {
        		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
        		which++;	// option starts at one
        		if (RaceTimer.EndOption.isValidEndOption(which)) {
        			event.setOptions(which);
        		} else {
        			event.setOptions(RaceTimer.EndOption.Normal.toInteger());	
        		}
        		event.setContext(endAllDevices ? 1 : 0);
        		raceTimer.addEvent(event);
        	}

	    	// Close race control panel dialog.
            racerView.closeDialog(true);

        	dialog.dismiss();
			if (RaceFinish.this.numPadVisible && !RaceFinish.this.theApp.isAndroid_x86()) {
				RaceFinish.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
    
    public void showFinishDialog() {
    	Resources res = this.getResources();
    	// The scanner note is added only outside fast-tap mode and only for the plain finish
    	// message.
    	boolean scanner = race.useScanner() || race.isBluetoothRFIDChipTiming();
        scanner = scanner && !inFastTapMode;
    	String info = (scanner) ? res.getString(R.string.scanner_note) : "";
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Time-limited races with racers still out, and at-finish races with taps left to sync,
		// get their own warnings instead.
		if (race.timeLimited() && !raceTimer.allFinished()) {
			builder.setMessage(res.getString(R.string.timelimited_finish));
		} else if (race.isAtFinishTimingMode() && raceTimer.anyTapsToSync()) {
			builder.setMessage(res.getString(R.string.bibsync_finish));
		} else {
			builder.setMessage(res.getString(R.string.finish_race) +
					((info.length() > 0) ? "\n\n" + info : ""));
		}
		
		builder.setPositiveButton(res.getString(R.string.Finish), alertOnClickListener);
		builder.setNegativeButton(res.getString(R.string.Cancel), alertOnClickListener);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
    }

	/**
	 * The context records whether all devices should end, as in the other end events.
	 */
	private RaceEvent createRaceEndEvent(RaceTimer.EndOption option) {
		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
		event.setContext(endAllDevices ? 1 : 0);
		event.setOptions(option.toInteger());
		return event;
	}

    /**
     * Opens the multi-select ListPicker with wave or distance names sorted by name. The sorted
     * list is kept in waves or distances so onActivityResult can map the returned indexes back,
     * and the request code is the control type.
     */
    public void showSelectWavePanel(int ctrlType) {
    	Intent intent = new Intent(RaceFinish.this, ListPicker.class);
		HashMap<String, Object> data = new HashMap<>();
		Resources res = this.getResources();
		data.put("Title", res.getString(R.string.select_wave));
		data.put("MultiSelect", true);
		data.put("First", 1);
		data.put("Last", 0);
		data.put("Tag", ctrlType);
		ArrayList<String> arrayList = new ArrayList<>();
		if (ctrlType == 2) {
			data.put("Help", res.getString(R.string.select_wave_to_restart));
			this.waves = this.raceTimer.getRestartableWaves();
			Collections.sort(waves, new WaveNameComparator());
	    	for (Wave wave: waves) {
	    		arrayList.add(wave.getName());
	    	}
		} else if (ctrlType == 4) {
			data.put("Help", res.getString(R.string.select_wave_to_finish));
			this.waves = this.raceTimer.getActiveWaves();
			Collections.sort(waves, new WaveNameComparator());
	    	for (Wave wave: waves) {
	    		arrayList.add(wave.getName());
	    	}
		} else if (ctrlType == 13) {
			data.put("Help", res.getString(R.string.select_wave_to_unfinish));
			this.waves = this.raceTimer.getFinishedWaves();
			Collections.sort(waves, new WaveNameComparator());
	    	for (Wave wave: waves) {
	    		arrayList.add(wave.getName());
	    	}
	    } else if (ctrlType == 15) {
			data.put("Help", res.getString(R.string.select_wave_to_finish));
			this.distances = this.raceTimer.getUnfinishedLappedDistances(false, true);
            Collections.sort(distances, new DistanceNameComparator());
	    	for (Distance dist: distances) {
	    		arrayList.add(dist.getName());
	    	}
	    } else if (ctrlType == 16) {
			data.put("Help", res.getString(R.string.select_wave_to_unfinish));
			this.distances = this.raceTimer.getFinishedDistances();
            Collections.sort(distances, new DistanceNameComparator());
	    	for (Distance dist: distances) {
	    		arrayList.add(dist.getName());
	    	}
	    }
		data.put("Extras", arrayList);
		
		this.addExtrasFromHash(intent, data);
		startActivityForResult(intent, ctrlType);
        racerView.closeDialog(true);
    }

	/**
	 * timingModeUpdated is set before launching, so the next onStart restarts the message client
	 * and server.
	 */
	public void showTimingModePanel(int ctrlType) {
    	HashMap<String, Object> data = new HashMap<>();
    	data.put("RaceControl", true);
    	timingModeUpdated = true;
    	startNonResumableActivity(TimingModeSetup.class, data);
        racerView.closeDialog(true);
	}
	
	public void showLiveSetup() {
    	HashMap<String, Object> data = new HashMap<>();
    	data.put("RaceActive", true);
    	startNonResumableActivity(LiveSetup.class, data);
        racerView.closeDialog(true);
	}

	public void showLiveControlDialog(int ctrlType) {
		Resources res = this.getResources();
		LiveControls liveControls = LiveControls.newInstance(res.getString(R.string.live_results));		
		showDialog(liveControls, "livecontrols");
        racerView.closeDialog(true);
	}

	/**
	 * The picker starts at the current sequence and offers move-to-lap only for multi-lap races
	 * that are not time limited; onDialogPositiveClick checks the value.
	 */
	public void showSyncSequenceDialog(int ctrlType) {
		Resources res = this.getResources();
		final DecimalPicker decimalPicker = DecimalPicker.newInstance(res.getString(R.string.reset_sequence), race.currentSequence(), true, true, true, false);
		decimalPicker.setRequestCode(ctrlType);
		decimalPicker.setListener(this);
		decimalPicker.setShowMoveToLap(race.multiLap() && !race.timeLimited());
		decimalPicker.setSelectedLap(-1);
		this.showDialog(decimalPicker, "decimalpicker");
        racerView.closeDialog(true);
	}

	public void showChipTimingSettingsPanel(int ctrlType) {
    	HashMap<String, Object> data = new HashMap<>();
    	data.put("RaceControl", true);
    	startNonResumableActivity(RfidSetup.class, data);
		racerView.closeDialog(true);
	}

	public void showChipTimingStatusPanel(int ctrlType) {
    	HashMap<String, Object> data = new HashMap<>();
    	data.put("RaceControl", true);
		startNonResumableActivity(ReaderStatus.class, data);
		racerView.closeDialog(true);
    }

	public void showChipTimingDialog(int ctrlType) {
		Resources res = this.getResources();
		ChipTimingStatus dialog = ChipTimingStatus.newInstance(res.getString(R.string.chip_timing_status));
		dialog.setDelegate(this);
		this.showDialog(dialog, "chipstatus");
		racerView.closeDialog(true);
	}

	public void showPhotoCellSettingsPanel(int ctrlType) {
    	HashMap<String, Object> data = new HashMap<>();
    	data.put("RaceControl", true);
    	// Cronopic photo cells have their own setup screen; other types use the external timer
    	// setup.
    	if (race.getPcType() == PhotoCellTimer.PhotoCellType.Cronopic)
			startNonResumableActivity(HardwareSetup.class, data);
		else
			startNonResumableActivity(ExternalTimerSetup.class, data);
		racerView.closeDialog(true);
	}

	public void showPhotoCellDialog(int ctrlType) {
		PhotoCellStatus dialog = PhotoCellStatus.newInstance(getString(race.useFinishPhotoCell() ? R.string.photo_cell_status : R.string.start_gate_status));
		this.showDialog(dialog, "pcstatus");
		racerView.closeDialog(true);
	}

	@Override
	public void onChipTimingStatusDismissed(ChipTimingStatus chipTimingStatus) {
		// The scroll icon is refreshed from the race's current suspend flag when the status dialog
		// closes.
		updateScrollControlState(this.scrollControl);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent results) {
		// Code 2 restarts each chosen wave at once. Codes 4 and 13 keep the chosen waves and ask
		// for confirmation, and confirmedClicked acts on them. An empty selection or a cancel
		// clears the stored list.
		if (requestCode == 2) {
			//We need the indexes of the waves that are waiting to restart
			if (this.waves != null && resultCode == RESULT_OK) {
				int[] indexes = results.getIntArrayExtra("Indexes");
				if (indexes != null) {
					for (int index: indexes) {
						Wave wave = this.waves.get(index);
						RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_WAVE);
						event.setWave(wave);
						this.raceTimer.addEvent(event);
					}
				}
			}
			this.waves = null;
        } else if (requestCode == 4 || requestCode == 13) {
			if (resultCode == RESULT_OK) {
				int indexes[] = results.getIntArrayExtra("Indexes");
				ArrayList<Wave> selectedWaves = new ArrayList<Wave>();
				StringBuilder sb = new StringBuilder("\n\n");
				if (this.waves != null && indexes != null) {
					for (int index: indexes) {
						Wave wave = this.waves.get(index);
						selectedWaves.add(wave);
						sb.append(wave.getName());
						sb.append("\n");
					}
				}
				this.waves = selectedWaves;
				if (selectedWaves.size() > 0) {
					if (requestCode == 4) {
						this.showConfirmDialog(getString(R.string.finish_wave) + sb, requestCode, true);	
					} else {
						this.showConfirmDialog(getString(R.string.unfinish_wave) + sb, requestCode, true);	
					}
				} else {
					this.waves = null;
				}
			} else {
				this.waves = null;
			}
		} else if (requestCode == 15 || requestCode == 16) {
			if (resultCode == RESULT_OK) {
				int indexes[] = results.getIntArrayExtra("Indexes");
				ArrayList<Distance> selectedDistances = new ArrayList<Distance>();
				StringBuilder sb = new StringBuilder("\n\n");
				if (this.distances != null && indexes != null) {
					for (int index: indexes) {
						Distance dist = this.distances.get(index);
						selectedDistances.add(dist);
						sb.append(dist.getName());
						sb.append("\n");
					}
				}
				this.distances = selectedDistances;
				if (selectedDistances.size() > 0) {
					if (requestCode == 15) {
						this.showConfirmDialog(getString(R.string.finish_distance) + sb, requestCode, true);	
					} else {
						this.showConfirmDialog(getString(R.string.unfinish_distance) + sb, requestCode, true);	
					}
				} else {
					this.distances = null;
				}
			} else {
				this.distances = null;
			}
		} else if (requestCode == 300 || requestCode == 301) {
			if (resultCode != RESULT_CANCELED) {
				p2pExchange(requestCode);
			}
		} else if (requestCode == 2001 || requestCode == 2002) {
			if (theApp.getBluetoothNFC() != null)
				theApp.getBluetoothNFC().onActivityResult(requestCode, resultCode, results);
		}
	}
	
	/**
	 * One event per wave, type 59 to finish and 60 to unfinish; a null list does nothing.
	 */
	private void finishUnfinishSelectedWaves(ArrayList<Wave> waves, boolean finish) {
		if (waves == null)
			return;
		
		for (Wave wave: waves) {
			RaceEvent event = new RaceEvent((finish) ? 59 : 60);
			event.setWave(wave);
			this.raceTimer.addEvent(event);
		}
	}

	/**
	 * One event per distance id, type 54 to finish and 57 to unfinish.
	 */
	private void finishUnfinishSelectedDistances(ArrayList<Distance> distances, boolean finish) {
		if (distances == null)
			return;

		for (Distance d: distances) {
			RaceEvent event = new RaceEvent((finish) ? 54 : 57);
			event.setDistance(d.getId());
			this.raceTimer.addEvent(event);
		}
	}

	@Override
	protected void confirmedClicked(long id) {
		// Ids 4, 13, 15 and 16 match the request codes used for the confirmations; 27 is select
		// all; other ids belong to the racer view. The base handler runs in every case.
		if (id == 4L || id == 13L) {
			finishUnfinishSelectedWaves(this.waves, (id == 4L));	
			this.waves = null;
		} else if (id == 15L || id == 16L) {
			finishUnfinishSelectedDistances(this.distances, (id == 15L));
			this.distances = null;
		} else if (id == 27L) {
			if (racerView.selectUnselectAll(!unselect)) {
				unselect = !unselect;
				updateSelectUnselect(unselect);
			}
		} else {
			this.racerView.confirmedClicked(id);
		}
		super.confirmedClicked(id);
	}
	
	@Override
	protected void cancelConfirmClicked(long id) {
		// Both stored selections are cleared whatever the id, so a stale list cannot be used by a
		// later confirmation.
		this.distances = null;
		this.waves = null;
		this.racerView.confirmedCancelled(id);
		super.cancelConfirmClicked(id);
	}

	private DialogInterface.OnClickListener alertOnClickListener;
	private ControlDialog.OnDialogClickListener dialogOnClickListener;
	private View.OnClickListener searchByBibOnClickListener;
	
	/**
	 * 300 opens the sender and keeps it in the object store for the later permission result; any
	 * other code opens the receiver, which is not stored.
	 */
	private void p2pExchange(int requestCode) {
		if (requestCode == 300) {
			BluetoothSender dialog = BluetoothSender.newInstance(this.getString(R.string.send_bibs_bt), 1, Race.UseAs.AsIs);
			this.theApp.retainObject(ObjectStoreKey, dialog);
			this.showDialog(dialog, "Bluetoothsender", false);
		} else {
			BluetoothReceiver dialog = BluetoothReceiver.newInstance(this.getString(R.string.receive_bibs_bt), 1, Race.UseAs.AsIs);
			this.showDialog(dialog, "Bluetoothreceiver", false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Granted only if every result is granted; an empty result array, as from a cancelled
		// request, counts as denied.
		boolean granted = false;
		for (int result : grantResults) {
			granted = (result == PackageManager.PERMISSION_GRANTED);
			if (!granted) {
				break;
			}
		}
		if (requestCode == REQUEST_FLIC2_PERMISSIONS) {
			if (granted) {
				startFlicListener();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_permission_denied), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_RECEIVE_PERMISSION || requestCode == REQUEST_SEND_PERMISSION) {
			if (granted) {
				if (requestCode == REQUEST_RECEIVE_PERMISSION) {
					// Permission for a receive request goes on to ask for discoverability (301),
					// and for a send request to ask for enabling Bluetooth (300), matching
					// onActivityResult.
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), 301);
				} else {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 300);
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_permission_denied), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 1001) {
			// Code 1001 resumes or closes the stored sender dialog, then releases it from the
			// store.
			BluetoothSender dialog = (BluetoothSender) this.theApp.findObject(ObjectStoreKey);
			if (dialog != null) {
				if (granted) {
					dialog.continueDiscovery();
				} else {
					Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
					dialog.close(true);
				}
				this.theApp.releaseObject(ObjectStoreKey);
			}
		} else if (requestCode == 2002 && theApp.getBluetoothNFC() != null) {
			theApp.getBluetoothNFC().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public Activity getActivity (BluetoothReceiver dialog) {
		return this;
	}
	
	@Override
	public Activity getActivity (BluetoothSender dialog) {
		return this;
	}

	@Override 
	public void onDialogNegativeClick(BluetoothReceiver dialog) {
	}

	@Override 
	public void onDialogNegativeClick(BluetoothSender dialog) {
		this.theApp.releaseObject(ObjectStoreKey);
	}

	@Override
	public void onDeviceSelected(BluetoothSender dialog, BluetoothDevice device) {

	}

	@Override
	public void onReceiveCompleted(BluetoothReceiver dialog, Object peerInfo) {
	}

	@Override
	public void onSendCompleted(BluetoothSender dialog) {
        // After sending, taps are reloaded and the stored sender is released.
        this.racerView.reloadTaps();
		this.theApp.releaseObject(ObjectStoreKey);
	}

    @Override
    public void onDialogNegativeClick(DecimalPicker dialog) {
    }

    @Override
    public boolean onDialogPositiveClick(DecimalPicker dialog) {
        int newSequence = (int)dialog.getSelectedValue();
        // The sequence may stay or move up, never down; lower values show the current one. A lap
        // above 1 also sends EVENT_TYPE_MOVE_TO_LAP with the lap.
        if (newSequence >= race.currentSequence()) {
            race.setSequence(newSequence);
            race.save(false);
		    int lap = dialog.getSelectedLap();
		    if (lap > 1) {
			    RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_MOVE_TO_LAP);
			    event.setRacerStatus(lap);
			    raceTimer.addEvent(event);
	        }
            return true;
        } else {
            Resources resources = getResources();
            showAlert(RaceUtils.formatString(resources.getString(R.string.error_invalid_sequence), race.currentSequence()), true);
            return false;
        }
    }

    @Override
    public void onTimeEditViewCreated(TimeEditFragment fragment) {
        Log.d("TimeEdit", "Time edit fragment created");
    }

    /**
     * Builds the status line for a racer's latest result, for example "Ann (10K-<gender>
     * <category>): <time> 2nd +<diff> lap (3): <lap time>". The part in brackets shows only with
     * the distance preference on and several distances, category results or gender results; the
     * leader gets no difference.
     */
    public void updateStatus(LapResult lapResult) {
    	Racer racer = lapResult.getRacer();
    	String name = "";
    	
    	boolean byGender = (race.genderResults() && racer.getGender() != Gender.None);
    	
    	String dist = "";
    	if (showDistance && (race.multiDistance() || (race.multiCategory() && race.categoryResults() && racer.getCategory() != null) ||  
    			(race.genderResults() && racer.getGender() != Gender.None))) {
    		// The bracket starts with the distance name when there are several distances. Gender
    		// follows after a dash in that case, and category after a space when gender is shown
    		// or after a dash after the distance alone.
    		dist = (race.multiDistance()) ? " (" + racer.getDistance().getName() : " (";
    		if (byGender) {
    			if (race.multiDistance()) {
    				dist += "-";
    			}
    			dist += race.genderIdToString(racer.getGender());
    		}

    		if (race.multiCategory() && race.categoryResults() && racer.getCategory() != null) {
    			if (race.multiDistance() && !byGender) {
    				dist += "-";
    			} else if (byGender) {
    				dist += " ";
    			}
    			dist += racer.getCategory().getName();
    		}
    		
    		dist +=")";
    	}		
    	String lapTime;
    	if (showDistance && race.multiLap()) {
	    	lapTime = String.format(Locale.getDefault(), " lap (%d): %s", lapResult.getNumber(), Racer.formatTime(lapResult.getLapTime(), race.getAccuracy()));
		} else {
    		lapTime = "";
    	}
    	
    	String time = Racer.formatTime(lapResult.getTime(), race.getAccuracy());
    	String rankStr = String.format(Locale.getDefault(), "%d%s", lapResult.getRank(), RaceUtils.suffixFor(lapResult.getRank()));
    	String diff;
    	if (lapResult.getRank() > 1) {
    		diff = " +" + Racer.formatTime(lapResult.getDiffToLeader(), race.getAccuracy());
    	} else {
    		diff = "";
    	}
    	
    	// Mixed relay racers are named by their team when they have one.
    	if (this.race.mixedRelayRace() && racer.getTeam() != null) {
    		name = racer.getTeam().getName();
    	} else {
    		name = racer.getNameOrBib();
    	}
    	
    	String statusLine = String.format(Locale.getDefault(), "%s%s: %s %s%s%s", name, dist, time, rankStr, diff, lapTime);
    	this.setStatusText(statusLine);
		// With the keypad up, the page number is reset to the live box count.
		if (this.numPadVisible) {
			this.updatePageNumber(-1);	
		}
	}
	
	/**
	 * Prompts to choose the racer for a tap, showing the tap's time at race accuracy.
	 */
	public void updateStatus(Tap tap) {
		Resources res = this.getResources();
		String format = res.getString(R.string.choose_racer);
		String str = String.format(Locale.getDefault(), format, Racer.formatTime(tap.getTapTime(), race.getAccuracy()));
		this.setStatusText(str);
	}
	
	public void setDefaultStatus() {
		this.setDefaultStatus(true);
	}
	
	/**
	 * Picks the instruction shown in the status bar from the start list, name or bib use, lap mode
	 * and timing mode. updateViewer also resets the page number.
	 */
	public void setDefaultStatus(boolean updateViewer) {
		Resources res = this.getResources();
		
		if (!inFastTapMode) {
			if (!race.useStartList()) {
				if (race.useNames() && !race.useBibs()) {	// We don't use bibs, just names.
					this.setStatusText(res.getString(R.string.tap_timer_for_each));
				} else {
					this.setStatusText(res.getString(R.string.tap_timer_or_bib));
				}
			} else if (!race.multiLap()) {
				String str = res.getString(smallButtons ? R.string.bib : R.string.name);
				if (!race.isIndividualStart()) {
					String stat = String.format(Locale.getDefault(), res.getString(R.string.tap_racer), str);
					this.setStatusText(stat);
				} else {
					String stat = String.format(Locale.getDefault(), res.getString(R.string.tap_racer_indiv), str);
					this.setStatusText(stat);				
				}
			} else {
				this.setStatusText(res.getString(R.string.tap_box));
			}
		} else {
			// Fast-tap prompts: sync in any order comes first, then the at-finish modes, which
			// show the current sequence number, then plain tapping.
			if (race.nameSynchInAnyOrder()) {
				this.setStatusText(res.getString(R.string.tap_racer_name_seq));
			} else if (race.bibSynchInAnyOrder()) {
				this.setStatusText(res.getString(R.string.tap_racer_bib_seq));
			} else if (race.getTimingMode() == TimingMode.BibsAtFinish) {
				String format = res.getString(R.string.tap_racer_bib);
				String stat = String.format(Locale.getDefault(), format, race.currentSequence());
				this.setStatusText(stat);
			} else if (race.getTimingMode() == TimingMode.NamesAtFinish) {
				String format = res.getString(R.string.tap_racer_name);
				String stat = String.format(Locale.getDefault(), format, race.currentSequence());
				this.setStatusText(stat);
			} else {
				if (race.useBibs()) {
					this.setStatusText(res.getString(race.useStartList() ? R.string.tap_timer : R.string.tap_timer_or_bib));
				} else {
					this.setStatusText(res.getString(race.useStartList() ? R.string.tap_timer_name : R.string.tap_timer_for_each));
				}
			}
		}
		if (updateViewer) {
			this.updatePageNumber(-1);	
		}
	}
	
	/**
	 * A negative number means the racer view's live box count; races without a start list, or with
	 * no racer view yet, show nothing.
	 */
	public void updatePageNumber(int number) {
		if (!race.useStartList() || racerView == null) {
			pageNumber.setText("");
		} else {			
			int n = number;
			if (number < 0) {
				n = racerView.liveBoxCount();
			}
			pageNumber.setText(Integer.toString(n));
		}
	}
	
	/**
	 * Disables the toolbar buttons that would conflict with the opened panel: correction and type
	 * 5 lock nearly everything, the control and DNS/DNF panels lock each other and lap control,
	 * and type 4 locks control and DNS/DNF. It does nothing in split view, where those ids are not
	 * on the toolbar.
	 */
	public void onControlOpened(int ctrlType) {
		if (splitsVisible) {
			return;
		}
		this.toolBar.enableButton(this.fastTap, false);
		this.toolBar.enableButton(this.numPad, false);
		this.toolBar.enableButton(this.sendBibs, false);
		if (ctrlType == CONTROL_TYPE_CORRECTION || ctrlType == 5) {
			this.toolBar.enableButton(this.raceControl, false);
			this.toolBar.enableButton(this.hideNames, false);
			this.toolBar.enableButton(this.dnsDnf, false);
			this.toolBar.enableButton(this.lapControl, false);
		} else if (ctrlType == CONTROL_TYPE_CONTROL) {
			this.toolBar.enableButton(this.dnsDnf, false);
			this.toolBar.enableButton(this.lapControl, false);
		} else if (ctrlType == CONTROL_TYPE_DNSFQ) {
			this.toolBar.enableButton(this.raceControl, false);
			this.toolBar.enableButton(this.lapControl, false);
		} else if (ctrlType == 4) {
			this.toolBar.enableButton(this.raceControl, false);
			this.toolBar.enableButton(this.dnsDnf, false);
		}
		this.toolBar.enableButton(this.splits, false);
	}
	
	public void onControlClosed(int ctrlType) {
		if (splitsVisible) {
			return;
		}
		// Re-enables the buttons, keeping the ones the keypad disables off while it shows. With an
		// external timer the fast-tap button is enabled only while taps are pending.
		this.toolBar.enableButton(this.raceControl, true);
		this.toolBar.enableButton(this.hideNames, !numPadVisible);
		this.toolBar.enableButton(this.dnsDnf, !numPadVisible);
		if (!race.useExternalTimer()) {
			this.toolBar.enableButton(this.fastTap, true);
		} else {
			this.toolBar.enableButton(this.fastTap, !raceTimer.isPendingQueueEmpty());
		}
		this.toolBar.enableButton(this.numPad, true);	
		this.toolBar.enableButton(this.sendBibs, true);
		this.toolBar.enableButton(this.lapControl, !numPadVisible);
		this.toolBar.enableButton(this.splits, true);
	}
	
	/**
	 * With an external timer, only the button is enabled, and only when sync is on. Otherwise the
	 * view toggle becomes a receive button once, in synced fast-tap mode.
	 */
	private void enableReceiveOrderData() {
		if (!race.useExternalTimer()) {
			if (this.receiveEnabled || !this.inFastTapMode || !isSynchOn()) {
				return;
			}
			this.receiveEnabled = true;
			if (race.useBibs()) {
				toolBar.setButtonImage(this.fastTap, "receivebibs", getString(R.string.receive_bibs));
			} else {
				toolBar.setButtonImage(this.fastTap, "receivenames", getString(R.string.receive_names));
			}
			toolBar.enableButton(this.fastTap, true);
		} else {
			if (isSynchOn()) {
				toolBar.enableButton(this.fastTap, true);
			}
		}
	}
	
	private void disableReceiveOrderData() {
		// Acts only while receiving is enabled in synced fast-tap mode. Manual timing turns the
		// button back into the view toggle, while an external timer just disables it.
		if (!this.receiveEnabled || !this.inFastTapMode || !isSynchOn()) {
			return;
		}
		if (!race.useExternalTimer()) {
			this.receiveEnabled = false;
			toolBar.setButtonImage(this.fastTap, "normalview", getString(R.string.normal_view));
			toolBar.enableButton(this.fastTap, true);	
		} else {
			toolBar.enableButton(this.fastTap, false);
		}
	}
	
	private void updateNormalViewState() {
		// Outside receive mode the fast-tap toggle is usable only when the timer has no pending
		// taps.
		if (!this.receiveEnabled && this.inFastTapMode) {
			this.toolBar.enableButton(this.fastTap, raceTimer.isPendingQueueEmpty());
		}
	}
	
	/**
	 * While the keypad is up, locking disables the keypad and fast-tap buttons. Unlocking
	 * re-enables the keypad, and fast-tap only when no taps are pending, or for an external timer
	 * only when some are.
	 */
	public void lockNumPad(Boolean lock) {
		if (numPadVisible) {
			if (!race.useExternalTimer())
				toolBar.enableButton(fastTap, (!lock && raceTimer.isPendingQueueEmpty()));
			else
				toolBar.enableButton(fastTap, (!lock && !raceTimer.isPendingQueueEmpty()));
			toolBar.enableButton(numPad, !lock);	
		}
	}
	
	@SuppressWarnings("deprecation")
	public int getDeviceDefaultOrientation() {
	    WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Configuration config = getResources().getConfiguration();
	    if (windowManager == null) {
	        return Configuration.ORIENTATION_PORTRAIT;
	    }
	    int rotation = windowManager.getDefaultDisplay().getRotation();
	    
	    Log.d("DDO", String.format("Rotation:%d, config orientation:%d",  rotation, config.orientation));
	    if( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) 
	    		&& config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	         || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) 
	        		 && config.orientation == Configuration.ORIENTATION_PORTRAIT)){
	        return Configuration.ORIENTATION_LANDSCAPE;
	    } else {
	        return Configuration.ORIENTATION_PORTRAIT;
	    }
	} 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d("KEYEVENT", String.format("Keycode %d, action %d", event.getKeyCode(), event.getAction()));
		// In fast-tap mode with a hardware keyboard, the right d-pad key for a keyboard button, or
		// the configured key with matching modifiers for a push button, records a time with no
		// offset. Other key presses go first to the visible keypad's input method.
		if (inFastTapMode && RaceUtils.hasHardwareKeyboard() && raceClock != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((race.useKbdButton() && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) || (race.usePushButton() && (event.getKeyCode() == race.getButtonKey()) && modifiersMatch(race.getAltShiftCtrl(), event))) {
					raceClock.onTimeButtonClick(0L, useSameTime);
					return true;
				} else {
					if (numPadVisible && !(racerView == null || racerView.getNumPad() == null)) {
						if (racerView.getNumPad().dispatchIMKeyEvent(event)) {
							return true;
						}
					}
				}
			}
		} 
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onShake() {
		// Shaking the device redraws the racer boxes.
		racerView.refreshView();
	}
}
