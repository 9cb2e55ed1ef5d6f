package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import com.fenraro.webscorerforandroid.Race.DeviceRole;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;

public class RacerBoxFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, InputMethod.InputListener, TimeEditFragment.TimeEditFragmentListener,  TimeEditor.TimeEditorListener, SplitManager.SplitManagerListener {
	
	/**
	 * Indices 0 to 4 are lap colours, 5 gray and 6 error.
	 */
	public static final int[] lapImages = new int[8];
	
	public enum CorrectionSource {RacerBox, FastTap, LapControl, SplitView};
	
	private FenraroApplication theApp;
	private Resources resources;
	private ColumnLayout boxLayout;
	private RaceTimer raceTimer;
	private ControlDialog controlDialog;
	private boolean smallButtons;
	private String tapToFinish;
	private InputMethod numPad;
	private boolean numPadVisible;
	private int numPadFocus;
	private Race race;
	private String selectRacer;
	private String tapToStart;
	private String onLap;
	private String enterBib;
	private int selectedRow;
	private int tapMode;
	private TapListAdapter listAdapter;
	private RaceFinish raceFinish;
	private Tap tapToCancel;
	private RacerBox boxToCancel;
	private Racer activeRacer;
	private boolean refreshTaps;
	private Queue<TapError> postSwapQ;
	
	/**
	 * Snapshot of a rejected tap. postCmd 0 does nothing and 1 restores the bib edit after a swap.
	 */
	public static class TapError {
		public int errorType;
		public final long timeStamp;
		public final Object bib; 
		public final Racer racer;
		private int tapMode;
		private int tapRow;
		private int postCmd;
		public Tap tap;
		public TapError(int errorType, long timeStamp, Object bib, Racer racer) {
			this.errorType = errorType;
			this.timeStamp = timeStamp;
			this.bib = bib;
			this.racer = racer;
			this.postCmd = 0;
		}
		public int getPostCmd() {
			return postCmd;
		}
		public void setPostCmd(int cmd) {
			this.postCmd = cmd;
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

	public void waveRestarted(long time) {
		// The racer boxes are not rebuilt while the numpad replaces them.
		if (!numPadVisible) {
			clearRacerView(false);
			initRacerView(-1);
		}
	}

	public void swapCompleted(boolean succeeded, long boxId, long time, int groupIdx) {
		TapError err;
		RacerBox box = null;
		// The box is read from the dialog before closing it, so a successful swap can reopen that
		// racer's correction window afterwards.
		if (controlDialog != null) {
			if (controlDialog.getUserContext() instanceof RacerBox) {
				box = (RacerBox)controlDialog.getUserContext();
			}
			closeDialog(true);
		}
		
		// Deferred actions are replayed before resetTapMode. Only postCmd 1 restores the
		// interrupted bib edit; any other entry is dropped.
		while ((err = postSwapQ.poll()) != null) {
			switch (err.getPostCmd()) {
				case 1:  // restore edit
					tapMode = err.getTapMode();
					selectedRow = err.getTapRow();
					enterBib(err.bib, err.timeStamp, false);
					listAdapter.dataSetChanged();
					break;
					
				default:
			}
		}
		resetTapMode();
		if (succeeded) {
			if (box != null) {
				Racer racer = box.getRacer();
				// The window is restarted only while correction is still allowed and no time is
				// pending.
				if (racer != null && racer.isCorrectionAllowed() && !racer.isTimePending()) {
					startTimer(racer, 2000L);
				}
			}
		}
		else {
			// Box view ids are racer ids cast to int. On failure the racer gets a 5 s window, the
			// group's tap is pending again, and the box shows the error background.
			RacerBox errBox = (RacerBox)boxLayout.findViewById((int)boxId);
			if (errBox != null) {
				startTimer(errBox.getRacer(), 5000L);
				errBox.getRacer().setPendingTap(raceTimer.findTap(groupIdx));
				errBox.setBackgroundResource(lapImages[6]);
			}
		}
	}

	public void statusCompleted(final long boxId, long time, int groupIdx) {
		if (controlDialog != null) {
			closeDialog(true);
		}
		resetTapMode();
	}
	
	public void reloadTaps() {
		if (isAdded()) {
			resetSortOrder(true);
		}
	}
	
	public void refreshView() {
		if (!numPadVisible) {
			clearRacerView(false);
			initRacerView(-1);
		}
		reloadTaps();
		if (isSplitViewOpen()) {
			splitDataSetChanged(false);
		}
	}
	
	/**
	 * True for an auto-sending helper or master, except with chip timing or a scanner.
	 */
	private boolean isAutoMasterHelper() {
		return ((race.getRole() == DeviceRole.Client && race.isHelperAutoMode()) || (race.getRole() == DeviceRole.Server && race.isMasterAutoMode())) && !race.chipTiming() && !race.useScanner();
	}

	public void correctionTimerExpired(long boxId) {
		RacerBox box = (RacerBox)boxLayout.findViewById((int)boxId);
		Racer racer = null;
		if (box != null) {
			racer = box.getRacer();	
			racer.setCorrectionAllowed(false);
			String status;
			box.setTime("");	
			// A finished or out racer becomes a zombie: its box is hidden and the page count is
			// recomputed from the boxes still live.
			if (racer.finished() || racer.isDnfDnsDsq()) {
				racer.setZombie(true);
				box.setVisibility(View.INVISIBLE);
				raceFinish.updatePageNumber(liveBoxCount());
			}
			else {
				int currentLap = racer.getCurrentLap();
				if (race.multiLap()) { 
					if (currentLap > 0) {
						status = onLap(currentLap, racer);
					}
					else {
						 status = tapToStart;
					}
					box.setStatus(status, false);
					if (!smallButtons) {
						if (race.relayRace() && !race.multiDistance() && !race.multiCategory()) {
							box.setDistText(racer.getRacerName());
						}
					}
				}
				else {
					status = tapToFinish;
	    			if (race.isIndividualStart() && currentLap == 0) {
	    				status = tapToStart;
	    			}
					// Small buttons show no status after the first lap unless the race finish view
					// is shown.
					if (!smallButtons || showRaceFinish() || currentLap == 0) {
						box.setStatus(status, false);
					}
					else {
						box.setStatus("", false);
					}
				}
				if ((currentLap == 0) || useGrayButtonBackground(racer)) {
					box.setBackgroundResource(lapImages[5]);					
				}
				else {
					// Lap backgrounds cycle through the first five images. Lap 1 uses index 0 and
					// lap 7 uses index 1. Index 5 is the gray or not-started look and index 6 the
					// error look.
					box.setBackgroundResource(lapImages[(currentLap - 1) % 5]);
				}
			}
			racer.setPendingTap(null);
			racer.save(false, false);
		}
		if (!numPadVisible) {
			// The DNF/DNS/DSQ status is sent even with chip or scanner timing. The last tap is
			// sent only without them, which matches isAutoMasterHelper.
			if ((race.getRole() == DeviceRole.Client && race.isHelperAutoMode()) || (race.getRole() == DeviceRole.Server && race.isMasterAutoMode())) {
				if (racer == null) {
					racer = race.findRacer(boxId);
				}
				if (racer != null) {
					if (racer.isDnfDnsDsq()) {
						if (race.getRole() == DeviceRole.Client || (race.getRole() == DeviceRole.Server && race.isMasterAutoMode())) {
							Log.d("setStatus", String.format("Send racer %s status to %s", racer.getDisplayName(), (race.getRole() == DeviceRole.Server ? "helpers" : "master")));
							FenraroApplication.getInstance().getDatabase().insertStatusToClientQueue(racer.getId(), Racer.statusToInt(racer.getStatus()));
							if (race.getRole() == DeviceRole.Server || race.isHelperAutoMode()) {
								raceTimer.sendToServer(false);
							}
						}
					}
					else if (!race.chipTiming() && !race.useScanner()) {
						Tap tap = raceTimer.findRacerLastTap(racer);
						// Taps with no time, or read by a master reader, are not queued.
						if (tap != null && tap.getTapTime() > 0 && !RaceUtils.isMasterReader(tap.getReader())) {
							theApp.getDatabase().insertTapToClientQueue(tap);
							raceTimer.sendToServer(false);
						}
					}
				}		
			}
		}
	}
	
	/**
	 * Same expiry rules as the box variant, without touching any view.
	 */
	public void correctionTimerExpired(final Racer racer) {
		if (racer == null) {
			return;
		}
		if (racer.finished() || racer.isDnfDnsDsq()) {
			racer.setZombie(true);
			raceFinish.updatePageNumber(liveBoxCount());
		}
		racer.setCorrectionAllowed(false);
		racer.setPendingTap(null);
		racer.save(false, false);

	}

	private void showCancelTapPopup(final Tap tap, CorrectionSource source) {
		Activity context = getActivity();
		if (context == null) {
			return;
		}
		AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(context);
		String errTxt;
		Racer racer = tap.getRacer();
		if (racer != null) {
			errTxt = resources.getString(R.string.cancel_tap);
			// Untimed taps use a message that takes only the name; timed ones take sequence, time
			// and name.
			if (tap.getTapTime() <=0) {
				errTxt = resources.getString(R.string.cancel_last_tap);
			}
			if (race.useBibs()) {
				String bib = racer.getDisplayName();
				// From the split view the racer's current time is shown instead of the tap's own
				// time.
				if (source == CorrectionSource.SplitView && tap.getTapTime() > 0) {
					alertdialogbuilder.setMessage(String.format(errTxt, tap.getSequenceNumber(), RaceUtils.timeToString(racer.getCurrentTime(), race.getAccuracy()), bib));
				}
				else if (tap.getTapTime() > 0) {
					alertdialogbuilder.setMessage(String.format(errTxt, tap.getSequenceNumber(), RaceUtils.timeToString(tap.getTapTime(), race.getAccuracy()), bib));
				}
				else {
					alertdialogbuilder.setMessage(String.format(errTxt, bib));
				}
			}
			else {
				if (tap.getTapTime() > 0) {
					alertdialogbuilder.setMessage(String.format(errTxt, tap.getSequenceNumber(), RaceUtils.timeToString(tap.getTapTime(), race.getAccuracy()),racer.getName()));
				}
				else {
					alertdialogbuilder.setMessage(String.format(errTxt, racer.getName()));
				}
			}
		}
		else { // Unknown tap
			if (tap.getTapTime() > 0) {
				errTxt = resources.getString(R.string.cancel_time);
				alertdialogbuilder.setMessage(String.format(errTxt, tap.getSequenceNumber(), RaceUtils.timeToString(tap.getTapTime(), race.getAccuracy())));
			}
			else {
				errTxt = resources.getString(R.string.cancel_tap_number);
				alertdialogbuilder.setMessage(String.format(errTxt, tap.getSequenceNumber()));
			}
		}
		alertdialogbuilder.setPositiveButton(resources.getString(R.string.Yes), this);
		alertdialogbuilder.setNegativeButton(resources.getString(R.string.No), this);
		AlertDialog alertdialog = alertdialogbuilder.create();
		// Touching outside the popup does not dismiss it, so the choice reaches onSelection
		// through onClick.
		alertdialog.setCanceledOnTouchOutside(false);
		alertdialog.show();
	}
	

	/**
	 * clickedButton is one of the option bits built in sequenceClicked and bibClicked (1 cancel, 2
	 * swap, 4, 8 and 16 status, 32 change status, 64 edit sequence), or 0 for back. Bits 2 and 4
	 * are only offered for taps with a racer, so case 4 can use racer.getId().
	 */
	private void onCorrectionClicked(int clickedButton, Tap tap, Racer racer, CorrectionSource source) {
		RaceEvent event = null;
		switch (clickedButton) {
		case 0: // Back 
			if (tapMode == 0 || tapMode == 2) {
				onSelection(-2, false);
			}
			else if (tapMode == 1){
				swapCompleted(true, 0, 0, 0);
			}
        	raceFinish.setDefaultStatus();
			break;
		case 1: // Cancel Tap
			// A tap without a time is cancelled at once when the dialog has more than one button.
			// Timed taps, or a cancel-only dialog, ask for confirmation first.
			if ((tap == null || tap.getTapTime() <= 0) && controlDialog.getButtonCount() != 1) {
				this.onSelection(-1, true);
			}
			else {
				showCancelTapPopup(tap, source);
			}
			raceFinish.lockNumPad(false);
			break;
		case 2:  // Swap
			// In mode 1 the next selection completes a swap. Back in this mode ends it through
			// swapCompleted with no box.
			tapMode = 1;
			break;
		case 4:
			event = new RaceEvent(9);
			event.setTap(tap);
			event.setRacer(racer);
			raceTimer.addEvent(event);
			boxToCancel = null;
			swapCompleted(false, racer.getId(), 0, 0);
			break;
		case 8:
		case 16: // racer status 
			if (clickedButton == 8) {
				event = new RaceEvent(7); 
			}
			else {
				event = new RaceEvent(8); 
			}
			event.setTap(tap);
			event.setRacer(racer);			
			if (racer != null) {
                // Option 1 tells the status event that the racer still had an open correction
                // window or a pending tap.
                if (racer.isCorrectionAllowed() || racer.isTapPending()) {
                    event.setOptions(1);
                }
                else {
                    event.setOptions(0);
                }		
                startTimer(racer, 5000);
                raceTimer.addEvent(event);
            }
			boxToCancel = null;
			closeDialog(true);
			break;
		case 32: // Change Status
			event = new RaceEvent(53);
			event.setTap(tap);
			event.setRacer(racer);
			raceTimer.addEvent(event);
			boxToCancel = null;
			closeDialog(true);
			break;
		case 64:  // Edit Sequence Number
			if (tap != null) {
				editSequenceNumber(tap);
			}
			else {
				Log.d("EDITSEQUENCE_BUTTON", "Null tap!");
			}
			closeDialog(true);
			break;
		}
	}
	
	private void onSelection(int which, boolean dismiss) {
		Racer racer = null;
		RacerBox box = boxToCancel;
		Tap tap = null;
		// The racer and tap come from the box first, then from the tapped row, and only then from
		// the open dialog.
		if (box != null) {
			racer = box.getRacer();
			tap = racer.getPendingTap();
		}
		else if (tapToCancel != null) {
			tap = tapToCancel;
			racer = tap.getRacer();
		}
		else {
			if (controlDialog == null) {
				return;
			}
			racer = controlDialog.getRacer();
		}
		switch(which) {
		// DialogInterface.BUTTON_POSITIVE is -1, so the "Yes" of the cancel popup lands here. "No"
		// (-2) and back from the correction dialog take the default branch.
		case -1: // Cancelled
			RaceEvent event = new RaceEvent(5);
			if (box != null) {
				event.setContext(box.getId());
				racer.setPendingTap(null);
			}
			event.setTap(tap);
			event.setRacer(racer);
			// Cancelling a tap shifts the rows below it up, so the numpad focus follows. With
			// focus 5, cancelling row 3 moves focus to 4, and cancelling row 5 clears the focus
			// and the buffer.
			if (numPadVisible && numPadFocus >= 0) {
				int index = raceTimer.getTapIndex(tap);
				if (index <= numPadFocus) {
					if (index == numPadFocus) {
						numPadFocus = -1;
						numPad.clearBuffer();
					}
					else {
						numPadFocus--;
					}
				}
			}
			if (racer != null) {
				racer.setCorrectionAllowed(false);
			}
			raceTimer.addEvent(event);
			break;
		default:
				// A racer whose correction was declined keeps a 3 s window, unless a time is still
				// pending.
				if (box != null || (racer != null && racer.isCorrectionAllowed())) {
					if (!racer.isTimePending()) {
						startTimer(racer, 3000L);						
					}
				}
		}
    	boxToCancel = null;
    	tapToCancel = null;
		activeRacer = racer;	
		closeDialog(dismiss);
		if (which == -1) {  // cancelled
			if (isTimeEditorOpen()) {
				closeTimeEditor();
			}
        	resetTapMode();
		}	
        // The screen stays in sensor portrait while the numpad is shown, except on x86 devices.
        if (numPadVisible && !theApp.isAndroid_x86()) {
        	raceFinish.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);			
        }
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		onSelection(which, true);
		dialog.dismiss();
	}

	/**
	 * Mode 2 marks a selected row. The numpad buffer starts from the racer's bib, or empty for an
	 * unknown tap.
	 */
	private void selectRacer(int index) {
		tapMode = 2;
		selectedRow = index;
		if (numPadVisible) {
			numPadFocus = index;
			Tap tap = raceTimer.getTapAt(index);
			if (tap.getRacer() == null) {
				tap.setEditBuffer("");
				numPad.clearBuffer();
			}
			else {			
				tap.setEditBuffer(tap.getRacer().bibToString());
				numPad.setBuffer(tap.getEditBuffer());
			}
		}
		listAdapter.dataSetChanged();
	}

	public void resetTapMode() {
		// Modes 2, 7 and 8 own a selected row and numpad focus, so leaving them clears both. Every
		// mode returns to 0.
		if (tapMode == 2 || tapMode == 7 || tapMode == 8) {
			selectedRow = -1;
			if (numPadVisible) {
				numPadFocus = -1;
				Log.d("resetTapMode", "reset numpad focus");
				numPad.clearBuffer();
			}
		}
		tapMode = 0;
	}
	
	public void releaseFocus() {
		if (numPadVisible) {
			numPadFocus = -1;
			Log.d("releaseFocus", "reset numpad focus");
			numPad.clearBuffer();
		}		
	}
	
	private void sequenceClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null ) {
			return;
		}
		Racer racer = tap.getRacer();
		// The running correction timer is stopped so the window cannot expire while the dialog is
		// open.
		if (racer != null && racer.isCorrectionAllowed()) {
			racer.cancelTimer();
		}
		tapToCancel = tap;
		// option bits are the button ids handled by onCorrectionClicked
		int options = 1;
		if (tap.getRacer() == null) {	
			raceFinish.setStatusText(resources.getString(R.string.tap_correct_racer));
			// && binds tighter than ||, so synchInAnyOrder alone enables editing. Otherwise a
			// standalone device needs the last synched sequence at least three behind. With
			// current 10, last synched 7 qualifies and 8 does not.
			if (race.isSynchOn() && race.getRole() == DeviceRole.Standalone && raceTimer.getLastSynchedSequence() < (race.currentSequence() - 2) || race.synchInAnyOrder()) {
				options |= 64;
			}
		}
		else {
			if (!race.useBibs() && race.useStartList()) {
				options |= 2 | 4;
			}
			if (race.isAtFinishTimingMode() && (race.namesInAnyOrder() || raceTimer.getTapCount() > 1)) {
				options |= 64;
			}
			if (race.isPaused() && race.isIntervalStart()) {
				options |= 32;
			}
		}
		this.openCorrectionDialog(tap, options, tap, new ControlDialog.OnDialogClickListener() {

			@Override
			public void onClick(int buttonClicked, ControlButton button) {
				Tap tap = (Tap)controlDialog.getUserContext();
				onCorrectionClicked(buttonClicked, tap, tap.getRacer(), CorrectionSource.FastTap);
			}

			@Override
			public void onCancelClick() {
				Tap tap = (Tap)controlDialog.getUserContext();
				onCorrectionClicked(0, tap, tap.getRacer(), CorrectionSource.FastTap);				
			}
			
			@Override
			public void onLongClick(int buttonClicked, ControlButton button) {				
			}			
		});

		if (tap.getRacer() != null) {
			raceFinish.setStatusText(String.format(Locale.getDefault(),resources.getString(R.string.choose_option_for), tap.getRacer().getDisplayName()));
		}
		else {
			raceFinish.setStatusText(String.format(Locale.getDefault(),resources.getString(R.string.choose_option_for_time), Racer.formatTime(tap.getTapTime(),race.getAccuracy())));
		}
	}
	
	private void bibClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null ) {
			return;
		}
		// A known tap with the numpad hidden offers swap options. Otherwise the row is selected
		// for bib entry.
		if (!tap.isUnknown() && tap.getRacer() != null && !numPadVisible) {
			if (tap.getRacer().isCorrectionAllowed()) {
				tap.getRacer().cancelTimer();			
			}
			tapToCancel = tap;
			this.openCorrectionDialog(tap, 2 | 4, tap, new ControlDialog.OnDialogClickListener() {

				@Override
				public void onClick(int buttonClicked, ControlButton button) {
					Tap tap = (Tap)controlDialog.getUserContext();
					onCorrectionClicked(buttonClicked, tap, tap.getRacer(), CorrectionSource.FastTap);
				}

				@Override
				public void onCancelClick() {
					Tap tap = (Tap)controlDialog.getUserContext();
					onCorrectionClicked(0, tap, tap.getRacer(), CorrectionSource.FastTap);				
				}
				@Override
				public void onLongClick(int buttonClicked, ControlButton button) {					
				}
			});
			raceFinish.setStatusText(resources.getString(R.string.tap_correct_racer));
		}
		else {
			selectRacer( index);
		}
	}

	private void timeClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null ) {
			return;
		}
		openTimeEditor(tap, null, index, CorrectionSource.FastTap);
	}
	
	private void arrowClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null || (tap.getRacer() == null && !tap.isUnknown())) {
			return;
		}
		// The promo limit here counts tap rows by index, not racers.
		if (theApp.isLimitedPromo() && !race.useStartList() && index >= theApp.getPromoRacerLimit()) {
			raceFinish.showAlert(String.format(getString(R.string.promo_limit), theApp.getPromoRacerLimit()), true);
			return;
		}
		HashMap<String,Object> map = new HashMap<String,Object>();
		// Unknown taps open RacerInfo to add a racer with a result request. Known taps open it
		// with a read-only bib. refreshTaps marks the list for reload on return.
		map.put("AddRacer", tap.isUnknown());
		map.put("ListType", 4);
		map.put("Position", 0);
		map.put("Tag", (long)index);	
		map.put("Tap", tap);
		ArrayList<Racer> curList = new ArrayList<Racer>(1);
		if (!tap.isUnknown()) {
			map.put("RacerId", tap.getRacerId());
			curList.add(tap.getRacer());
		}
		else if (race.chipTiming() || race.usePhoneScanner()) {
			map.put("ChipId", tap.getRfidChars(race));			
		}
		theApp.setCurrentList(curList);
		refreshTaps = true;
		if (!tap.isUnknown()) {
			map.put("ReadOnlyBib", true);
			boolean validate = tap.getRacer() != null ? (!tap.getRacer().hasValidName() || tap.getRacer().isUnknownRacer()) : false;
			if (raceFinish != null && tap.getRacer() != null && tap.getRacer().isUnknownRacer()) {
				raceFinish.setRefreshRacerView(true);
			}
			map.put("Validate", validate);
			if (raceFinish != null) {
				raceFinish.startNonResumableActivity(RacerInfo.class, map, false);
			}
		}
		else {
			if (theApp.isPromo() && race.useStartList()) {
				if (race._getRacers().size() >= theApp.getPromoRacerLimit()) {
					raceFinish.showAlert(String.format(getString(R.string.promo_limit), theApp.getPromoRacerLimit()), true);
					return;
				}
			}
			Intent intent = new Intent(raceFinish, RacerInfo.class);
			RaceFinish.addExtrasFromHash(intent, map);
			startActivityForResult(intent, R.id.rowimage);
    	}
	}

	/**
	 * Any other or null context yields null. A RacerBox yields its racer's pending tap.
	 */
	private Tap tapFromUserContext(Object userContext) {
		Tap tap = null;
		if (userContext == null) {
			return tap;
		}
		if (userContext instanceof Tap) {
			tap = (Tap)userContext;
		}
		else if (userContext instanceof RacerBox) {
			tap = ((RacerBox)userContext).getRacer().getPendingTap();
		}
		return tap;		
	}

	private Racer racerFromUserContext(Object userContext) {
		Racer racer = null;
		if (userContext == null) {
			return racer;
		}
		if (userContext instanceof Racer) {
			racer = (Racer)userContext;
		}
		else if (userContext instanceof RacerBox) {
			racer = ((RacerBox)userContext).getRacer();
		}
		return racer;
	}
	
	private boolean validateState(Racer racer, Object groupKey, long time) {
		// A done racer is rejected. Scanner view cancels the focused tap instead. Code 2 means
		// finished or past the last lap, code 4 otherwise.
		if (racer.done()) {
			if (race.scannerView()) {
	    		RaceEvent event = new RaceEvent(5);
	    		event.setTap(raceTimer.getTapAt(numPadFocus));
	    		raceTimer.addEvent(event);
	    		raceFinish.lockNumPad(false);
			}
    		else if (racer.finished() || racer.getCurrentLap() > racer.getDistance().getLapCount()) {
    			showTapError(2, groupKey, time, racer);
    		}
    		else {
    			showTapError(4, groupKey, time, racer);
    		}
    		return false;
		}
		// This reads as (no intervals and no manual wave start) or already started. Otherwise the
		// racer is rejected with error 3.
		if (!race.hasIntervals() && !race.isManualWaveStart() || racer.started()) {			
			if (racer.isTimePending()) {
				showTapError(5, groupKey, time, racer);
				return false;
			}
			
		}
		else {
			showTapError(3, groupKey, time, racer);
			return false;
		}
		return true;
	}

}
