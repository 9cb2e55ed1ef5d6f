/*
 * Shows and drives the race start controls: a start button, a reader/master button, selection rows
 * for timing mode, start time adjustment and live results, and a race clock. The host activity
 * must implement OnStartRaceControlListener, which onAttach enforces by cast. onCreateView reads
 * the current race from the application, restores the clock mode and countdown, wires the views
 * and tells the host it exists. onStart then refreshes labels and visibility. A positive answer
 * from the time picker writes either an adjustment or a countdown into the race, saves it, and
 * recomputes the start button text and the action state reported through updateStatus.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenraro.webscorerforandroid.Race.DeviceRole;
import com.fenraro.webscorerforandroid.Race.StartType;
import com.fenraro.webscorerforandroid.Race.SynchMode;
import com.fenraro.webscorerforandroid.Race.TimingMode;

/**
 * Acts as its own listener for the time picker dialog and for taps on the three SelectionView
 * rows.
 */
public class StartRaceControlFragment extends Fragment implements TimePickerDialog.TimePickerDialogListener,
		SelectionView.SelectionViewListener{
	/**
	 * The clock mode values are written to the saved bundle, passed to the dialog through
	 * setSelectedType and read back with getSelectedType.
	 */
	public final static int CLOCK_MODE_COUNTDOWN_TIME = 0;
	public final static int CLOCK_MODE_ADJUSTED_TIME = 1;
	
	/**
	 * Each button state is reported to the host as actionState through updateStatus.
	 */
	public final static int BUTTON_STATE_START_RACE = 0;
	public final static int BUTTON_STATE_START_WAVE = 1;
	public final static int BUTTON_STATE_START_COUNTDOWN = 2;
	public final static int BUTTON_STATE_STOP_COUNTDOWN = 3;
	public final static int BUTTON_STATE_START_RACECLOCK = 4;
	public final static int BUTTON_STATE_START_RACECLOCK_ADJUSTMENT = 5;
	public final static int BUTTON_STATE_SELECT_WAVE = 6;
	public final static int BUTTON_STATE_SELECT_TIMING_POINTS = 7;
	public final static int BUTTON_STATE_START_MASS_RACECLOCK = 8;
	public final static int BUTTON_STATE_START_WITH_SYNC = 9;

	
	private Button startRace;
	private Button startReader;
	private SelectionView timingMode;
	private SelectionView timeAdjustment;
	private SelectionView liveResults;
	/**
	 * Re-read from the application in onCreateView and again in onStart, so it follows whichever
	 * race is current.
	 */
	private Race race;
	private int clockMode;
	/**
	 * Set when the timing mode row opens the setup activity, and cleared by updateTimingMode after
	 * the message client and server are restarted.
	 */
	private boolean timingModeUpdated;
	private ViewGroup raceClockLayout;
	private TextView raceClock;
	private FenraroApplication theApp;
	/**
	 * True from the end of onCreateView until onDestroy, so the host can tell whether the views
	 * exist.
	 */
	private boolean onCreateCalled;

	private OnStartRaceControlListener listener;
	
	public interface OnStartRaceControlListener  {
		/**
		 * The returned flag is fed to updateStartReaderStatus as "event started" to choose the
		 * reader button label.
		 */
		boolean onStartReaderButtonClicked(StartRaceControlFragment fragment, View view, long delay);
		void onStartButtonClicked(StartRaceControlFragment fragment, View view, long delay, boolean timeOfDay);
		void onStartControlCreated(StartRaceControlFragment fragment, Bundle savedInstanceState);
		void updateStatus(StartRaceControlFragment fragment, int actionState);
		/**
		 * Lets updateTimeAdjustment choose between the stop-countdown and start-countdown states.
		 */
		boolean countDownTimerStarted(StartRaceControlFragment fragment);
		/**
		 * Its answer becomes enableApply when the dialog result is applied.
		 */
		boolean anyStartListItemSelected(StartRaceControlFragment fragment);
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrows the failed cast with a message naming the activity, so a host without the
		// interface fails at attach time rather than on the first callback.
		try {
			listener = (OnStartRaceControlListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnStartRaceControlListener");
		}		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Every callback site checks listener for null, so events after detach are dropped instead
		// of reaching a stale activity.
		listener = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		theApp = FenraroApplication.getInstance();
		race = theApp.getCurrentRace();
		// Fresh start: countdown mode is chosen only when there is no adjustment and a positive
		// countdown. For example, adjustment 0 and countdown 30 gives countdown mode; an
		// adjustment of 5000 gives adjusted mode. race is assigned just above, so setCountDownTime
		// does write through.
		if (savedInstanceState == null) {
			setCountDownTime(race.getCountDownTime());
			clockMode = race.getTimeAdjustment() == 0 && getCountDownTime() > 0 ? CLOCK_MODE_COUNTDOWN_TIME : CLOCK_MODE_ADJUSTED_TIME;
		} else {
			// After recreation, the keys written in onSaveInstanceState are restored, defaulting
			// to adjusted mode and a zero countdown.
			clockMode = savedInstanceState.getInt("ClockMode", CLOCK_MODE_ADJUSTED_TIME);
			setCountDownTime(savedInstanceState.getLong("CountdownTime", 0));			
		}
		View view = inflater.inflate(R.layout.startrace_controls, container, false);
		
		timingMode = view.findViewById(R.id.timing_mode_layout);
		timingMode.setListener(this);
		// The timing mode row appears only for a start-list race in the pro app that is not a
		// split timer.
		if (!race.useStartList() || !theApp.isPro() || theApp.isSplitTimer())
			timingMode.setVisibility(View.GONE);
		
		timeAdjustment = view.findViewById(R.id.start_time_layout);
		timeAdjustment.setListener(this);
		
		liveResults = view.findViewById(R.id.live_race_layout);
		liveResults.setListener(this);
		liveResults.setVisibility(race.useStartList() && (race.getRole() != DeviceRole.Client) ? View.VISIBLE : View.GONE);
		
		startRace = view.findViewById(R.id.startrace);
		// System click sounds are off because the handler plays its own sound: a short beep in
		// countdown mode, a long beep otherwise. The beep plays even when the click is not
		// forwarded.
		startRace.setSoundEffectsEnabled(false);
		startRace.setOnClickListener(viewButton -> {
			if (clockMode == CLOCK_MODE_COUNTDOWN_TIME)
				theApp.getSpp().beep();
			else
				theApp.getSpp().playLongBeep();
			// The click reaches the host only while the button is enabled and the race's split
			// time points are valid. The delay is always 0.
			if (listener != null && isStartButtonEnabled() && race.validSplitTimePoints())
				listener.onStartButtonClicked(StartRaceControlFragment.this, viewButton, 0, race.isTimeOfDay());
		});
		startReader = view.findViewById(R.id.startreader);
		startReader.setOnClickListener(viewButton -> {
			if (listener != null)
				updateStartReaderStatus(listener.onStartReaderButtonClicked(StartRaceControlFragment.this, viewButton, 0));
		});
		
		// Initial label only; onStart calls updateTimeAdjustment, which overwrites it.
		if (race.getTimingMode() == TimingMode.SplitTime)
			startRace.setText(R.string.start_race_clock);
		else if (race.isManualWaveStart())
			startRace.setText(R.string.start_wave);
		else if (race.isSynchTimes())
			startRace.setText(R.string.start_and_synch);

		raceClockLayout = view.findViewById(R.id.raceclock_layout);
		raceClock = view.findViewById(R.id.raceclock);
		// Set before the host callback so the host already sees the fragment as created.
		onCreateCalled = true;
		if (listener != null)
			listener.onStartControlCreated(this, savedInstanceState);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		race = theApp.getCurrentRace();
		// The adjustment is stored in milliseconds and shown in seconds, while the countdown is
		// already in seconds.
		if (clockMode == CLOCK_MODE_ADJUSTED_TIME)
			updateTimeAdjustment(race.getTimeAdjustment() / 1000, false);
		else
			updateTimeAdjustment(getCountDownTime(), false);
		// False only for a split-time race that does not record the race start.
		final boolean isRaceStartTimer = race.isSplitTime() && !race.recordRaceStart() ? false : true;
		// The reader button is hidden on a standalone device without sync start when the race
		// lacks chip start or this device does not time the race start.
		if (startReader != null)
			startReader.setVisibility(((!race.hasChipStart() || !isRaceStartTimer) && 
					race.getRole() == DeviceRole.Standalone && !race.syncStart()) ? View.GONE : View.VISIBLE);
		updateTimingMode();
		updateLiveResults();
		// The clock is hidden for non-pro users and for mass or individual starts, except for a
		// started split-time clock that meets the earlier condition. In all other cases
		// showRaceClock decides from whether the race has started.
		if (!theApp.isPro())
			raceClockLayout.setVisibility(View.GONE);
		else if (race.isSplitTime() && race.recordRaceStart() && !race.isIndividualStart() && !race.hasIntervals() && race.raceClockStarted())
			showRaceClock(race.isStarted());
		else if (race.isMassStart() || race.isIndividualStart())
			raceClockLayout.setVisibility(View.GONE);
		else
			showRaceClock(race.isStarted());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		onCreateCalled = false;
	}
	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under the same keys that onCreateView reads back.
		savedInstanceState.putInt("ClockMode", getClockMode());
		savedInstanceState.putLong("CountdownTime", getCountDownTime());
	}
	
	public void enableStartButton(boolean enabled) {
		if (startRace != null) {
			startRace.setEnabled(enabled);
			if (!enabled) {
				// Gray marks disabled and green marks enabled; the same scheme is used for the
				// reader button.
				startRace.setBackgroundResource(R.drawable.btn_gray_9patch);
			} else {
				startRace.setBackgroundResource(R.drawable.btn_green_9patch);
			}
		}
	}
	
	public boolean isStartButtonEnabled() {
		return startRace != null && startRace.isEnabled();
	}
	
	public void enableStartReaderButton(boolean enabled) {
		if (startReader != null) {
			startReader.setEnabled(enabled);
			if (!enabled) {
				startReader.setBackgroundResource(R.drawable.btn_gray_9patch);
			} else {
				startReader.setBackgroundResource(R.drawable.btn_green_9patch);
			}
		}		
	}
	
	public void showStartReaderButton(boolean showButton) {
		final boolean isRaceStartTimer = race.isSplitTime() && !race.recordRaceStart() ? false : true;
		// The visibility change applies when the clock is hidden on a chip-start race-start timer,
		// or on any non-standalone device, or when sync start is on.
		if (startReader != null && (raceClockLayout.getVisibility() == View.GONE && race.hasChipStart() && isRaceStartTimer) || race.getRole() != DeviceRole.Standalone || race.syncStart()) 			 
				startReader.setVisibility(showButton ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Has no null checks, so it may only be called after onCreateView has found the three rows.
	 */
	public void enableControls(boolean enabled) {
		timingMode.setEnable(enabled);
		timeAdjustment.setEnable(enabled);
		liveResults.setEnable(enabled);
	}
	
	/**
	 * Replaces the handler set in onCreateView, including its beep and its enabled and split-point
	 * checks.
	 */
	public void setStartButtonOnClickListener(View.OnClickListener listener) {
		if (startRace != null)
			startRace.setOnClickListener(listener);
	}
	
	public void updateClock(long time) {
		if (raceClock != null)
			raceClock.setText(RaceUtils.formatTimeMedium(time / 1000));
	}
	
	public void updateCountDownTimer(long millisUntilFinished, boolean remoteStart) {
		if (listener != null && startRace != null) {
			try {
				int resStringWave;
				// Non-wave example: a mass start outside split time shows race_starts_in, while an
				// individual start or a race with intervals shows race_clock_starts_in.
				if (!race.isManualWaveStart()) {
					if (race.getStartType() != StartType.Individual && !race.hasIntervals() && 
							(race.getTimingMode() != TimingMode.SplitTime || race.isStarted()))
						resStringWave = R.string.race_starts_in;
					else
						resStringWave = R.string.race_clock_starts_in;
				} else {
					if (race.getTimingMode() == TimingMode.SplitTime) {
						// In a split-time wave race, the countdown counts to a wave only once the
						// race has started, or when this device records a remote race start.
						if (race.isStarted() || (race.recordRaceStart() && remoteStart))
							resStringWave = R.string.wave_starts_in;
						else
							resStringWave = R.string.race_clock_starts_in;
					} else {
						resStringWave = R.string.wave_starts_in;
					}
				}
				startRace.setText(String.format(getString(resStringWave), RaceUtils.formatTimeLong(millisUntilFinished)));
			} catch (Exception e) {
				// Formatting or getString failures, such as when the fragment is not attached, are
				// logged and the label is left unchanged.
				Log.d("updateCountDownTimer", e.toString());
			}
		}
	}
	
	public void showRaceClock(boolean showClock) {
		if (startRace != null && race.useStartList()) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)startRace.getLayoutParams();
			// Passing 0 clears the previous BELOW anchor before the new one is added.
			layoutParams.addRule(RelativeLayout.BELOW, 0);
			if (showClock) {
				// While the clock shows, the setup rows and reader button are hidden so the start
				// button sits under the clock.
				layoutParams.addRule(RelativeLayout.BELOW, R.id.raceclock_layout);
				timingMode.setVisibility(View.GONE);
				liveResults.setVisibility(View.GONE);
				raceClockLayout.setVisibility(View.VISIBLE);
				if (startReader != null) 
					startReader.setVisibility(View.GONE);
			} else {
				layoutParams.addRule(RelativeLayout.BELOW, R.id.live_race_layout);
				raceClockLayout.setVisibility(View.GONE);
				if (theApp.isPro() && !theApp.isSplitTimer())
					timingMode.setVisibility(View.VISIBLE);
				// Uses the same visibility rules as onCreateView and onStart, so toggling the
				// clock off restores the initial layout.
				liveResults.setVisibility(race.useStartList() && (race.getRole() != DeviceRole.Client) ? View.VISIBLE : View.GONE);
				if (startReader != null) {
					final boolean isRaceStartTimer = race.isSplitTime() && !race.recordRaceStart() ? false : true;
					startReader.setVisibility(((!race.hasChipStart() || !isRaceStartTimer) && race.getRole() == DeviceRole.Standalone && !race.syncStart()) 
							? View.GONE : View.VISIBLE);	 				 	
				}
			}	
			startRace.setLayoutParams(layoutParams);
		}
	}
	
	public void updateTimeAdjustment(long timeAdjustment) {
		updateTimeAdjustment(timeAdjustment, false);
	}
	
	/**
	 * Works in seconds. It picks the start button label and an action state from the clock mode,
	 * start type, role and started flag, then writes the summary text of the adjustment row and
	 * reports the state to the host.
	 */
	public void updateTimeAdjustment(long timeAdjustment, boolean enableApply) {
		if (startRace != null && listener != null) {
			final Resources resources = getResources();
			String raceMessage;
			int actionState = race.isManualWaveStart() ? BUTTON_STATE_START_WAVE : BUTTON_STATE_START_RACE;
			final boolean isWave = race.isManualWaveStart();
			// Integer.MIN_VALUE means: take the stored adjustment or countdown time
			if (timeAdjustment == Integer.MIN_VALUE)
				timeAdjustment = clockMode == CLOCK_MODE_ADJUSTED_TIME ? race.getTimeAdjustment() / 1000 : getCountDownTime();
			
			// A standalone device acting as sync-start master is treated as Server, and an
			// unstarted sync-start client as Client. The role indexes the per-role string arrays
			// through toInteger.
			DeviceRole role = race.getRole();
			if (role == DeviceRole.Standalone) {
				if (race.isSyncStartMaster())
					role = DeviceRole.Server;
				else if (race.isSyncStartClient() && !race.isStarted()) {
					role = DeviceRole.Client;
				}
			}
			// In adjusted mode the synch-times label keeps the default action state.
			if (clockMode == CLOCK_MODE_ADJUSTED_TIME)	{
				raceMessage = resources.getString(R.string.since_race_started);
				if (race.isSynchTimes())
					startRace.setText(R.string.start_and_synch);
				else if ((race.getTimingMode() == TimingMode.SplitTime || race.isIndividualStart()) && !race.hasIntervals() &&
						!race.isStarted() && !enableApply) {
					// Example for an unstarted split-time race with enableApply false: adjustment
					// 0 shows the per-role start-clock label with START_RACECLOCK; adjustment 90
					// shows the with-adjustment label with START_RACECLOCK_ADJUSTMENT.
					if (timeAdjustment == 0 && !race.isTimeOfDay()) {
						if (race.useStartGate() && race.isSynchRaceClocks())
							startRace.setText(getResources().getString(R.string.start_clock_from_timer));
						else
							startRace.setText(getResources().getStringArray(R.array.startraceclock_byrole)[role.toInteger()]);
					}
					else
						startRace.setText(R.string.start_race_clock_with_adjustment);
					if (timeAdjustment > 0 || race.isTimeOfDay())
						actionState = BUTTON_STATE_START_RACECLOCK_ADJUSTMENT;
					else
						actionState = BUTTON_STATE_START_RACECLOCK;
				}
				else if (!isWave)
					if (timeAdjustment == 0 && !race.isTimeOfDay()) {
						if (!race.hasIntervals() && race.getTimingMode() != TimingMode.SplitTime || race.isStarted())
							startRace.setText(race.useStartGate() ? getResources().getString(R.string.start_from_timer) :
									getResources().getStringArray(R.array.startrace_byrole)[role.toInteger()]);
						else
							startRace.setText(race.useStartGate() && race.isSynchRaceClocks() ? getResources().getString(R.string.start_clock_from_timer) :
									getResources().getStringArray(R.array.startraceclock_byrole)[role.toInteger()]);
					}
					else
						if (race.getTimingMode() == TimingMode.SplitTime && !race.isStarted() || race.hasIntervals())
							startRace.setText(R.string.start_race_clock_with_adjustment);
						else
							startRace.setText(R.string.start_race_with_adjustment);
				else {
					// Wave labels on split-time races always use the standalone entry of the
					// per-role array.
					if (race.getTimingMode() == TimingMode.SplitTime)
						role = DeviceRole.Standalone;
					if ((timeAdjustment != 0) && ((race.getTimingMode() != TimingMode.SplitTime) || !race.isStarted()))
						if (race.getTimingMode() != TimingMode.SplitTime || race.recordRaceStart())
							startRace.setText(R.string.start_waves_with_adjustment);
						else
							startRace.setText(R.string.start_race_clock_with_adjustment);
					else {
						if (race.useStartGate())
							startRace.setText(getResources().getString(R.string.start_wave_from_timer));
						else if (timeAdjustment == 0 && !race.isTimeOfDay())
							startRace.setText(getResources().getStringArray(R.array.startwaves_byrole)[role.toInteger()]);
						else
							startRace.setText(getString(R.string.start_waves_with_adjustment));
					}
				}
			} else {
				// Countdown mode: a zero countdown falls back to a direct start label.
				raceMessage = resources.getString(R.string.to_race_start);
				
				if (timeAdjustment == 0)	{
					if (race.getTimingMode() != TimingMode.SplitTime && !race.isIndividualStart() ||
							race.hasIntervals() || race.isStarted())
						if (isWave)
							startRace.setText(R.string.start_waves);
						else
							startRace.setText(R.string.start_race);
					else {
						startRace.setText(R.string.start_race_clock);
						// An unstarted split-time or individual race without intervals starts its
						// race clock instead of the race.
						actionState = BUTTON_STATE_START_RACECLOCK;
					}
				}
				else
					if (!isWave || (race.getTimingMode() == TimingMode.SplitTime && !race.isStarted() &&
							!(enableApply && race.recordRaceStart())))					
						if (race.getTimingMode() != TimingMode.SplitTime && !race.hasIntervals() &&
								!race.isIndividualStart() ||
								race.getTimingMode() == TimingMode.SplitTime && race.isStarted()) {
							startRace.setText(R.string.begin_countdown);
							actionState = listener.countDownTimerStarted(this) ? BUTTON_STATE_STOP_COUNTDOWN : BUTTON_STATE_START_COUNTDOWN;
						} else {
							startRace.setText(R.string.begin_countdown_clock);
							actionState = listener.countDownTimerStarted(this) ? BUTTON_STATE_STOP_COUNTDOWN : BUTTON_STATE_START_COUNTDOWN;
						}
					else {
						startRace.setText(R.string.begin_countdown_wave);
						actionState = listener.countDownTimerStarted(this) ? BUTTON_STATE_STOP_COUNTDOWN : BUTTON_STATE_START_COUNTDOWN;
					}
			}
			// With no adjustment and no time of day, the row shows a literal zero time instead of
			// the formatted message.
			if (race.isTimeOfDay())
				this.timeAdjustment.setSelection(String.format(raceMessage, resources.getString(R.string.time_of_day)));
			else if (timeAdjustment > 0) 
				this.timeAdjustment.setSelection(String.format(raceMessage, RaceUtils.formatTimeLong(timeAdjustment)));
			else
				this.timeAdjustment.setSelection("0:00:00");
				
			if (listener != null)
				listener.updateStatus(this, actionState);
		}
	}
	
	public void updateStartReaderStatus(boolean eventStarted) {
		if (startReader != null) {
			// Standalone devices without sync start toggle a local reader. Otherwise the label
			// depends on whether this device is the master or connects to one.
			if (race.getRole() == DeviceRole.Standalone && !race.syncStart()) {
				if (eventStarted)
					startReader.setText(R.string.stop_reader);
				else 
					startReader.setText(R.string.start_reader);
			} else {
				if (race.getRole() == DeviceRole.Server || race.isSyncStartMaster()) {
					if (eventStarted)
						startReader.setText(R.string.deactivate_master);
					else 
						startReader.setText(R.string.activate_master);
				} else {
					if (eventStarted)
						startReader.setText(R.string.disconnect_from_master);
					else 
						startReader.setText(R.string.connect_to_master);
				}
			}
		}
	}
	
	private void updateTimingMode() {
		final String[] timingModeStrings = getResources().getStringArray(R.array.timing_modes);
		// A timing mode index beyond the string array falls back to the first entry.
		if (race.getTimingMode().toInteger() < timingModeStrings.length) {
			if (race.getTimingMode() == TimingMode.SplitTime && race.validSplitTimePoints()) {
				timingMode.setSelection(TimingModeSetup.timingPointsToString(race));
				timingMode.setTitle(getString(R.string.timing_points));
			} else {
				timingMode.setTitle(getString(R.string.timing_mode));
				if (race.getTimingMode() == TimingMode.Normal && race.getRole() != DeviceRole.Standalone) {
					final String role = getString(race.getRole() == DeviceRole.Server ? R.string.master : R.string.helper);
					// A normal-mode race on a networked device appends its role, for example the
					// mode name followed by the master label in parentheses.
					timingMode.setSelection(timingModeStrings[race.getTimingMode().toInteger()] + String.format(" (%s)", role));
				} else if (race.getTimingMode() == TimingMode.Normal && race.getSynchMode() != SynchMode.None)
					timingMode.setSelection(getResources().getString(R.string.time_stamp).replace("\n", " "));
				else if (race.getTimingMode() == TimingMode.BibsAtFinish)
					timingMode.setSelection(getResources().getString(R.string.bib_recording).replace("\n", " "));
				else if (race.getTimingMode() == TimingMode.NamesAtFinish)
					timingMode.setSelection(getResources().getString(R.string.name_recording).replace("\n", " "));
				else if (race.getTimingMode() != TimingMode.SplitTime)
					timingMode.setSelection(timingModeStrings[race.getTimingMode().toInteger()]);
				else {
					 timingMode.setSelection(getResources().getString(R.string.select_points));					 
					 timingMode.setTitle(getString(R.string.timing_points));
				}
			}
		} else {
			timingMode.setSelection(timingModeStrings[0]);
			timingMode.setTitle(getString(R.string.timing_mode));
		}
		// Runs on the first onStart after the timing setup was opened, so the message client and
		// server restart once with the new mode.
		if (timingModeUpdated) {
			if (theApp.getRaceTimer() != null) {	
				theApp.getRaceTimer().restartMessageClient();
				theApp.getRaceTimer().restartMessageServer();
			}
			timingModeUpdated = false;
		}
	}
	
	private void updateLiveResults() {
		if (race.liveRace()) {
			// A live race shows private or public; otherwise the row shows off.
			if (race.isPrivate())
				liveResults.setSelection(getString(R.string.On_Private));
			else
				liveResults.setSelection(getString(R.string.On_Public));
		} else {
			liveResults.setSelection(getString(R.string.Off));			
		}
	}

	@Override
	public void onDialogPositiveClick(TimePickerDialog dialog) {
		clockMode = dialog.getSelectedType();
		race.setTimeOfDay(dialog.isTimeOfDay());
		// Example: 1 h 2 min 5 s gives 3725 seconds. Choosing time of day forces 0, which then
		// forces adjusted mode.
		long timeAdjustment = dialog.getSelectedHours() * 3600L + dialog.getSelectedMinutes() * 60L + dialog.getSelectedSeconds();
		if (race.isTimeOfDay())
			timeAdjustment = 0;
		
		if (timeAdjustment == 0) 
			clockMode = CLOCK_MODE_ADJUSTED_TIME;

		// Only one of the two values is kept. Adjusted mode stores milliseconds (3725000) and
		// clears the countdown; countdown mode stores seconds and clears the adjustment.
		if (clockMode == CLOCK_MODE_ADJUSTED_TIME) {
			race.setTimeAdjustment(timeAdjustment * 1000);
			setCountDownTime(0);
		}
		else {
			race.setTimeAdjustment(0);
			setCountDownTime(timeAdjustment);
		}
		// The race is saved before the labels are refreshed. enableApply comes from whether any
		// start-list item is selected.
		race.save(false);
		updateTimeAdjustment(timeAdjustment, listener != null ? listener.anyStartListItemSelected(this) : false);
	}

	@Override
	public void onDialogNegativeClick(TimePickerDialog dialog) {
	}

	@Override
	public void svOnSelectionClicked(SelectionView selectionView, TextView titleView) {
		if (!isDetached()) {
			// Uses a fresh lookup of the current race rather than the field.
			Race race = theApp.getCurrentRace();
			if (selectionView == timeAdjustment) {
				final Resources resources = getResources();
				// The dialog opens on the current value in seconds, taken from whichever value the
				// clock mode uses.
				final long timeOfDay = clockMode == CLOCK_MODE_ADJUSTED_TIME ? 
						race.getTimeAdjustment() / 1000 : getCountDownTime();				
				final TimePickerDialog dialog = TimePickerDialog.newInstance(
						resources.getString(R.string.set_race_clock),
						timeOfDay, true, true);
				
				dialog.setSelectedType(clockMode);	
				dialog.setListener(this);
				
				// The adjustment type is offered for split-time start-list races, or for races
				// that are neither mass nor manual-wave starts. Otherwise time of day is switched
				// off on the race, and that change is not saved here.
				final boolean setAdjustmentType = (race.useStartList() && race.getTimingMode() == TimingMode.SplitTime) ||
						!(race.isMassStart() || race.isManualWaveStart());
				if (!setAdjustmentType)
					race.setTimeOfDay(false);
				dialog.setShowAdjustmentType(setAdjustmentType);
				dialog.setTimeOfDay(race.useStartList() && race.isTimeOfDay() ? true : false);
				((BaseActivity)getActivity()).showDialog(dialog, "timepicker");
			}
			else if (selectionView == timingMode) {
				// Flags the change so the next onStart, after the setup activity returns, restarts
				// messaging.
				timingModeUpdated = true;
				((BaseActivity)getActivity()).startActivity(TimingModeSetup.class, 0);
			} else if (selectionView == liveResults) {
				// Live results cannot be set up in at-finish timing modes; an alert is shown
				// instead.
				if (race.isAtFinishTimingMode())
					((BaseActivity)getActivity()).showAlert(getString(R.string.live_results_off), true);
				else
					((BaseActivity)getActivity()).startNonResumableActivity(LiveSetup.class, null, true);
			}
		}
	}

	public int getClockMode() {
		return clockMode;
	}

	public void setClockMode(int clockMode) {
		this.clockMode = clockMode;
	}

	public long getCountDownTime() {
		// The countdown lives on the race, so it reads 0 before onCreateView assigns race.
		return race != null ? race.getCountDownTime() : 0;
	}

	public void setCountDownTime(long countDownTime) {
		// Ignored until a race has been loaded.
		if (race != null) {
			race.setCountDownTime(countDownTime);
		}
	}

	public boolean isOnCreateCalled() {
		return onCreateCalled;
	}

	public void setOnCreateCalled(boolean onCreateCalled) {
		this.onCreateCalled = onCreateCalled;
	}	
}
