package com.fenraro.webscorerforandroid;
import android.app.Fragment;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class RacerBoxFragment extends Fragment implements
		View.OnClickListener,
		DialogInterface.OnClickListener,
		InputMethod.InputListener,
		TimeEditFragment.TimeEditFragmentListener,
		TimeEditor.TimeEditorListener,
		SplitManager.SplitManagerListener {

	private FenraroApplication theApp;
	private Race race;
	private RaceFinish raceFinish;
	private RaceTimer raceTimer;
	private ColumnLayout boxLayout;
	private ControlDialog controlDialog;
	private String enterBib;
	private InputMethod numPad;
	private int numPadFocus;
	private boolean numPadVisible;
	private int tapMode;
	private int selectedRow;
	private int newSplitRow;
	private Racer racerToRestore;
	private boolean smallButtons;
	private boolean splitTimer;
	private ListView splitView;
	private ListView leaderView;
	public static class ListViewRunnable implements Runnable {
		private final ListView listView;
		private final int position;

		public ListViewRunnable(ListView listView, int position) {
			this.listView = listView;
			this.position = position;
		}

		@Override
		public void run() {
			// Run through post, so the selection applies after pending layout.
			listView.setSelection(position);
		}
	}

	private SplitManager splitManager;
	private SplitAdapter splitAdapter;
	private SplitAdapter leaderAdapter;
	private FastTapView fastTapLayout;
	private ListView fastTapView;
	private TapListAdapter listAdapter;

	public static final int[] sortOrders;

	// Sort columns: 9 sequence, 1/16 bib, 0 name, 3 distance, 4 category, 100 lap/tap, 5 race clock
	public int getNextSortColumn() {
		int sortOrder = raceTimer.getTapSortColumn();
		int i = 0;
		// If the current column is not in the array, i ends at its length and the wrap below lands
		// on index 1, not 0.
		for (i = 0; i < sortOrders.length; i++) {
			if (sortOrders[i] == sortOrder) break;
		}
		i++;
		i %= sortOrders.length;
		sortOrder = sortOrders[i];
		// Each check runs once, in this fixed order, and moves only one step, so a skipped column
		// lands on whatever follows it even if a check earlier in this chain would have rejected
		// that column.
		if (sortOrder == 1 || sortOrder == 16) {
			if (!race.useBibs()) {
				i++;
				i %= sortOrders.length;
				sortOrder = sortOrders[i];
			}
		}
		if (sortOrder == 0) {
			if (!race.useNames()) {
				i++;
				i %= sortOrders.length;
				sortOrder = sortOrders[i];
			}
		}
		if (sortOrder == 3) {
			if (!race.multiDistance()) {
				i++;
				i %= sortOrders.length;
				sortOrder = sortOrders[i];
			}
		}
		if (sortOrder == 4) {
			if (!race.multiCategory()) {
				i++;
				i %= sortOrders.length;
				sortOrder = sortOrders[i];
			}
		}
		if (sortOrder == 100) {
			if (!race.multiLap() && !race.isIndividualStart()) {
				i++;
				i %= sortOrders.length;
				sortOrder = sortOrders[i];
			}
		}
		return sortOrder;
	}

	public void resetSortOrder(boolean all) {
		// Unless all is set, the taps are re-sorted only when they are not already in ascending
		// sequence order; scrolling is re-enabled in either case.
		if (all || raceTimer.getTapSortColumn() != 9 || raceTimer.isDescending()) {
			raceTimer.setDescending(false);
			raceTimer.sortTaps(9);
			listAdapter.dataSetChanged();
			initHeaderView();
		}
		race.setSuspendScrolling(false);
	}

	public void sortTaps(int sortColumn) {
		if (sortColumn != raceTimer.getTapSortColumn()) {
			// A newly chosen column starts ascending, except 16, which starts descending; clicking
			// the current column again flips the direction.
			raceTimer.setDescending(sortColumn == 16);
		}
		else {
			raceTimer.setDescending(!raceTimer.isDescending());
		}
		raceTimer.sortTaps(sortColumn);
		// Auto-scrolling stays on only for ascending sequence order.
		race.setSuspendScrolling(raceTimer.getTapSortColumn() != 9 || raceTimer.isDescending());
		listAdapter.dataSetChanged();
		initHeaderView();
	}

	public View initHeaderView() {
		// getString needs an attached fragment, so callers must expect null while detached.
		if (!isAdded()) {
			return null;
		}
		boolean b = (raceTimer.isDescending());
		View headerView = fastTapLayout.getHeaderView();
		TextView distance = (TextView) headerView.findViewById(R.id.distance);
		// Some header layouts have no distance column; in those the lap column below can show
		// distance or category instead.
		boolean rcHasDistance = (distance != null);
		TextView col = (TextView) headerView.findViewById(R.id.sequence);
		if (raceTimer.getTapSortColumn() == 9) {
			col.setText(getString(R.string.seq) + (b ? "▼" : "▲"));
		}
		else {
			col.setText(getString(R.string.seq));
		}
		col.setOnClickListener(view -> sortTaps(9));
		col = (TextView) headerView.findViewById(R.id.bib);
		col.setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);
		if (race.useBibs()) {
			// The arrow shows for either bib sort column, but a click always sorts by 1.
			if (raceTimer.getTapSortColumn() == 1 || raceTimer.getTapSortColumn() == 16) {
				col.setText(getString(R.string.Bib) + (b ? "▼" : "▲"));
			}
			else {
				col.setText(R.string.Bib);
			}
			col.setOnClickListener(view -> sortTaps(1));
		}
		col = (TextView) headerView.findViewById(R.id.name);
		// The name column stays visible when no start list is used, even with names off, but it is
		// clickable only when names are used.
		col.setVisibility(race.useNames() || !race.useStartList() ? View.VISIBLE : View.INVISIBLE);
		if (race.useNames()) {
			if (raceTimer.getTapSortColumn() == 0) {
				col.setText(getString(R.string.Name) + (b ? "▼" : "▲"));
			}
			else {
				col.setText(R.string.Name);
			}
			col.setOnClickListener(view -> sortTaps(0));
		}
		col = (TextView) headerView.findViewById(R.id.distance);
		if (col != null) {
			if (!race.multiDistance()) {
				col.setVisibility(View.GONE);
			}
			else {
				if (raceTimer.getTapSortColumn() == 3) {
					col.setText(getString(R.string.Distance) + (b ? "▼" : "▲"));
				}
				else {
					col.setText(R.string.Distance);
				}
				col.setOnClickListener(view -> sortTaps(3));
			}
		}
		col = (TextView) headerView.findViewById(R.id.category);
		if (col != null) {
			if (!race.multiCategory()) {
				col.setVisibility(View.GONE);
			}
			else {
				if (raceTimer.getTapSortColumn() == 4) {
					col.setText(getString(R.string.Category) + (b ? "▼" : "▲"));
				}
				else {
					col.setText(R.string.Category);
				}
				col.setOnClickListener(view -> sortTaps(4));
			}
		}
		col = (TextView) headerView.findViewById(R.id.lap);
		if (col != null) {
			if (!theApp.isPro()) {
				col.setVisibility(View.GONE);
			}
			else if (!race.multiLap() && !race.multiDistance() && !race.multiCategory() && !race.hasChipStart()) {
				col.setVisibility(View.GONE);
			}
			else if (race.multiLap() || race.hasChipStart() || race.isIndividualStart()) {
				// The label is Tap for individual or chip starts, but multi-lap races always show
				// Lap.
				int strId = race.isIndividualStart() || race.chipStart() ? R.string.Tap : R.string.Lap;
				if (race.multiLap()) {
					strId = R.string.Lap;
				}
				if (raceTimer.getTapSortColumn() == 100) {
					col.setText(getString(strId) + (b ? "▼" : "▲"));
				}
				else {
					col.setText(strId);
				}
				col.setOnClickListener(view -> sortTaps(100));
			}
			else if (!rcHasDistance) {
				if (race.multiDistance()) {
					col.setText(R.string.wt_distance);
					col.setOnClickListener(view -> sortTaps(3));
				}
				else if (race.multiCategory()) {
					col.setText(R.string.wt_category);
					col.setOnClickListener(view -> sortTaps(4));
				}
			}
			else col.setVisibility(View.GONE);
		}
		col = (TextView)headerView.findViewById(R.id.time);
		if (raceTimer.getTapSortColumn() == 5) {
			col.setText(getString(R.string.Race_clock) + (!b ? "▲" : "▼"));
		}
		else {
			col.setText(R.string.Race_clock);
		}
		col.setOnClickListener(view -> sortTaps(5));
		return headerView;
	}

	private void updateRacerTimes() {
		long elapsed = System.currentTimeMillis() - race.getLocalStartTime();
		int count = boxLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = boxLayout.getChildAt(i);
			if (view instanceof RacerBox) {
				RacerBox racerBox = (RacerBox) view;
				if (racerBox.getType() == 0) {
					Racer racer = ((RacerBox) view).getRacer();
					// Racers under correction or with a pending time keep their shown value rather
					// than the running clock.
					if (racer != null && racer.started() && !racer.isZombie() && !racer.isCorrectionAllowed() && !racer.isTimePending()) {
						// Adding 500 before dividing rounds to the nearest second, e.g. 12,499 ms
						// gives 12 s and 12,500 ms gives 13 s.
						long rt = (elapsed - racer.getStartTime() + 500L) / 1000L;
						String timeStr = RaceUtils.formatTimeMedium(rt);
						racerBox.setTime(timeStr);
					}
				}
			}
		}
	}

	public View getSplitHeaderView(ViewGroup parent) {
		View headerView = raceFinish.getLayoutInflater().inflate(R.layout.resultlist_header, parent, false);
		TextView col = (TextView) headerView.findViewById(R.id.bib);
		col.setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);
		col = (TextView) headerView.findViewById(R.id.name);
		col.setVisibility(race.useNames() ? View.VISIBLE : View.INVISIBLE);
		col = (TextView) headerView.findViewById(R.id.category);
		if (col != null) {
			col.setVisibility(race.multiCategory() ? View.VISIBLE : View.INVISIBLE);
		}
		col = (TextView) headerView.findViewById(R.id.distance);
		if (col != null) {
			col.setVisibility(race.multiDistance() ? View.VISIBLE : View.INVISIBLE);
		}
		return headerView;
	}

	private void splitDataSetChanged(boolean sortResults) {
		if (sortResults) splitManager.sortbyTime(false);
		leaderAdapter.dataSetChanged();
		splitAdapter.dataSetChanged();
	}

	private static final int visibleRows = 5;

	private void postSplitSetSelection(int selection) {
		if (selection > 0) {
			int target = (selection - 1);
			if (target >= 1) {
				// This is one less than the number of rows on screen.
				int visible = splitView.getLastVisiblePosition() - splitView.getFirstVisiblePosition();
				if (visible >= visibleRows && target >= 2) {
					// Example: selection 10 with at least six rows shown gives target 7, so the
					// selected row sits fourth from the top and the rows above it stay in view.
					target = selection - visibleRows + 2;
				}
				else if (visible >= 3) {
					// With four or five rows shown, selection 10 gives target 8, two rows above
					// the selection.
					target = selection - 2;
				}
			}
			splitView.post(new ListViewRunnable(splitView, target));
		}
		else if (selection == 0) {
			leaderView.post(new ListViewRunnable(leaderView, 0));
		}
	}

	public void resumeSplitUpdates() {
		if (splitManager != null) {
			// Split bib edit mode is left before the result set is rebuilt, since rebuilding can
			// move rows.
			if (tapMode == 7) {
				resetTapMode();
			}
			splitManager.initResultSet(false);
			splitDataSetChanged(false);
			postSplitSetSelection(splitManager.getCurrentPosition());
		}
	}

	public void svPlaceClicked(View cell, int position, LapResult result) {
		Tap tap = raceTimer.findRacerLastTap(result.getRacer());
		if (tap == null) {
			tap = result.getTap();
		}
		// This is set before the null check, so a missing tap clears any earlier value.
		tapToCancel = tap;
		if (tap == null) return;
		// A split bib edit in progress is committed before the dialog opens.
		if (tapMode == 7 && numPad != null) {
			numPadEnterClicked(numPad, numPad.getBuffer());
		}
		openCorrectionDialog(tap, 1, tap, new ControlDialog.OnDialogClickListener() {
			@Override
			public void onClick(int whichButton, ControlButton controlButton) {
				Tap tap = (Tap) controlDialog.getUserContext();
				onCorrectionClicked(whichButton, tap, tap.getRacer(), CorrectionSource.SplitView);
			}
			@Override
			public void onCancelClick() {
				Tap tap = (Tap) controlDialog.getUserContext();
				onCorrectionClicked(0, tap, tap.getRacer(), CorrectionSource.SplitView);
			}
			@Override
			public void onLongClick(int whichButton, ControlButton controlButton) {
			}
		});
	}

	private Tap tapToCancel;

	private void svBibClicked(View cell, int position, LapResult result) {
		Tap tap = raceTimer.findRacerLastTap(result.getRacer());
		if (tap == null) return;
		// While the numpad is shown, scanner input cannot edit a bib by hand; other input types
		// select the row for keypad editing.
		if (numPadVisible) {
			if (numPad.getType() == InputMethod.InputType.Scanner)
				raceFinish.setStatusText(getString(R.string.scanner_bib_edit));
			else {
				selectSplitRacer(position, result);
			}
			return;
		}
		tapToCancel = tap;
		// A running correction timer is cancelled before the dialog opens.
		if (result.getRacer().isCorrectionAllowed()) {
			result.getRacer().cancelTimer();
		}
		openCorrectionDialog(
				tap,
				(splitTimer ? 0 : 4) | 2,
				tap,
				new ControlDialog.OnDialogClickListener() {
					@Override
					public void onClick(int whichButton, ControlButton controlButton) {
						Tap tap = (Tap) controlDialog.getUserContext();
						onCorrectionClicked(whichButton, tap, tap.getRacer(),
								CorrectionSource.SplitView);
					}
					@Override
					public void onCancelClick() {
						Tap tap = (Tap) controlDialog.getUserContext();
						onCorrectionClicked(0, tap, tap.getRacer(),
								CorrectionSource.SplitView);
					}
					@Override
					public void onLongClick(int whichButton, ControlButton controlButton) {
					}
				}
		);
	}

	private void svTimeClicked(View cell, int position, LapResult result) {
		Racer racer = result.getRacer();
		Tap tap = racer != null ? raceTimer.findRacerLastTap(racer) : result.getTap();
		if (tap == null) return;
		if (tapMode == 7 && numPad != null) {
			numPadEnterClicked(numPad, numPad.getBuffer());
		}
		openTimeEditor(tap, result, position, CorrectionSource.SplitView);
	}

	private void selectSplitRacer(int position, LapResult result) {
		tapMode = 7;
		numPadFocus = position;
		result.setEditBuffer(result.getRacer().bibToString());
		numPad.setBuffer(result.getEditBuffer());
		splitDataSetChanged(false);
	}

	public boolean isSmallButtons() {
		return smallButtons;
	}

	public void setSmallButtons(boolean smallButtons) {
		this.smallButtons = smallButtons;
	}

	public int getCtrlType() {
		// Returns 0 when no dialog exists.
		return controlDialog != null ? controlDialog.getCtrlType() : 0;
	}

	public void setCtrlType(int val) {
		if (controlDialog != null) controlDialog.setCtrlType(val);
	}

	/**
	 * The position indexes the tap list outside mode 7 and the split result set in mode 7.
	 */
	private void clearEditBuffer(int position) {
		if (numPad != null) numPad.clearBuffer();
		if (tapMode != 7) {
			Tap tap = raceTimer.getTapAt(position);
			if (tap != null) {
				tap.setEditBuffer("");
				tap.setBibIncomplete(false);
			}
		}
		else {
			LapResult result = splitManager.getResult(position);
			if (result != null) result.setEditBuffer("");
		}
	}

	@Override
	public void numPadNumKeyClicked(InputMethod numPad, String buffer) {
		int topRow = -1, splitRow = -1;
		if (tapMode != 7) {
			// A negative focus means this is the first digit of a new entry, so a tap is created
			// here and focus moves to it.
			if (numPadFocus < 0) {
				Tap tap;
				if (race.bibSynchInAnyOrder()) {
					tap = raceTimer.synchCreateTap(0);
					tap.setTapTime(tap.getBibTime());
				}
				else {
					tap = raceTimer.synchCreateTap();
				}
				listAdapter.dataSetChanged();
				if (race.scannerView()) {
					theApp.getSpp().beep();
					tap.setTapTime(tap.getBibTime());
				}
				tap.setEditBuffer(buffer);
				numPadFocus = raceTimer.getTapIndex(tap);
				raceFinish.lockNumPad(true);
				// The new tap is appended, so the list scrolls to its last row.
				topRow = fastTapView.getCount() - 1;
				if (splitManager != null) {
					splitRow = newSplitRow = splitManager.addNewSplitTime(null, 0L, null);
				}
			}
			else if (numPadFocus < raceTimer.getTapCount()) {
				if (race.scannerView()) {
					theApp.getSpp().chimeBell();
				}
				Tap tap = raceTimer.getTapAt(numPadFocus);
				tap.setEditBuffer(buffer);
				topRow = numPadFocus;
				if (splitManager != null) {
					splitRow = newSplitRow;
					// The stored split row may be stale after the result set changes; fall back to
					// the first new split.
					if (splitRow < 0 || splitRow >= splitManager.resultSetSize()) {
						splitRow = splitManager.firstNewSplit();
					}
				}
				listAdapter.updateView(numPadFocus);
			}
		}
		else {
			// In split edit mode only the result's edit buffer changes; no tap is touched and the
			// list is not scrolled.
			int cnt = splitManager.lastLapResult();
			if (cnt >= 0) {
				if (numPadFocus <= cnt) {
					LapResult result = splitManager.getResult(numPadFocus);
					result.setEditBuffer(buffer);
					splitDataSetChanged(false);
				}
			}
			return;
		}
		if (topRow >= 0) {
			fastTapView.post(new ListViewRunnable(fastTapView, topRow));
		}
		if (splitRow >= 0) {
			LapResult result = splitManager.getResult(splitRow);
			result.setBib(Integer.parseInt(buffer));
			splitDataSetChanged(true);
			postSplitSetSelection(splitRow);
		}
	}

	@Override
	public void numPadEnterClicked(InputMethod numPad, String buffer) {
		Object newBib = buffer;
		int len = buffer.length();
		if (!race.isAlphaNumBibs()) {
			if (len > 0) {
				try {
					int bib = Integer.parseInt(buffer);
					// Numeric bibs must be 1 to 99999; on error the method returns before the
					// reset below, so focus and the buffer stay for correction.
					if (bib == 0 || bib > 99999) {
						showZeroBibError(buffer);
						return;
					}
					newBib = bib;
				}
				catch (Exception ex) {
					showZeroBibError(buffer);
					return;
				}
			}
			else {
				// An empty buffer means no bib; if the tap already had a racer, that racer is
				// removed from it.
				newBib = buffer = null;
			}
		}
		newSplitRow = -1;
		if (tapMode != 7) {
			if (numPadFocus >= 0 && numPadFocus < raceTimer.getTapCount()) {
				Tap tap = raceTimer.getTapAt(numPadFocus);
				if (len <= 0) {
					if (tap != null && tap.getRacer() != null) {
						enterNoBib(0L);
					}
				}
				else {
					// In start-only recording the tap is forced to lap 0 and saved before the bib
					// is applied.
					if (race.recordStartOnly()) {
						tap.setLapNumber(0);
						tap.save();
					}
					Racer racer = tap.getRacer();
					if (racer == null) {
						selectedRow = numPadFocus;
						tapMode = 2;
						// Returning here leaves focus and the numpad lock in place.
						if (!enterBib(newBib, tap.getTapTime(), true)) return;
					}
					else if (!racer.hasBib(newBib)) {
						if (!moveRacerTapToBib(racer, tap, newBib)) return;
					}
					else {
						// A zero length marks a bib that did not change, so only the row is
						// redrawn below.
						len = 0;
					}
				}
			}
		}
		else {
			if (len > 0) {
				int cnt = splitManager.lastLapResult();
				if (cnt >= 0) {
					if (numPadFocus <= cnt) {
						Racer racer = splitManager.getResult(numPadFocus).getRacer();
						Tap tap = raceTimer.findRacerLastTap(racer);
						if (!racer.hasBib(newBib)) {
							if (!moveRacerTapToBib(racer, tap, newBib)) return;
						}
						else {
							len = 0;
						}
					}
				}
			}
		}
		// Mode and row are captured before the reset, since focus is cleared to -1 below.
		int mode = tapMode;
		int row = numPadFocus;
		resetTapMode();
		if (numPad != null) {
			numPad.clearBuffer();
		}
		numPadFocus = -1;
		Log.d("numPadEnterClicked", "reset numpad focus");
		raceFinish.lockNumPad(false);
		if (len == 0) {
			if (mode != 7) {
				listAdapter.updateView(row);
			}
			else {
				splitDataSetChanged(true);
			}
		}
	}

	@Override
	public void numPadDeleteClicked(InputMethod numPad, String newbuf) {
		if (tapMode != 7) {
			if (numPadFocus < 0 || numPadFocus >= raceTimer.getTapCount()) return;
			Tap tap = raceTimer.getTapAt(numPadFocus);
			tap.setEditBuffer(newbuf);
			listAdapter.updateView(numPadFocus);
			if (splitManager != null) {
				int index = splitManager.firstNewSplit();
				if (index >= 0) {
					LapResult result = splitManager.getResult(index);
					// The first new split mirrors the tap's buffer; an empty buffer sets its bib
					// to 0.
					if (!newbuf.isEmpty()) {
						result.setBib(Integer.parseInt(newbuf));
					} else {
						result.setBib(0);
					}
					splitDataSetChanged(true);
				}
			}
		}
		else {
			int cnt = splitManager.lastLapResult();
			if (cnt >= 0) {
				if (numPadFocus <= cnt) {
					LapResult result = splitManager.getResult(numPadFocus);
					result.setEditBuffer(newbuf);
					splitDataSetChanged(false);
				}
			}
		}
	}

	@Override
	public void numPadCustomKeyClicked(InputMethod numPad, int id, String buffer) {
		// The custom key enters no bib for the focused tap and leaves edit mode.
		numPad.clearBuffer();
		enterNoBib(0L);
		resetTapMode();
	}

	private boolean moveRacerTapToBib(Racer racerToRestore, Tap tap, Object newBib) {
		Racer racer = race.findRacerByBib(newBib);
		// With no start list and no racer already holding the bib, the racer is simply renumbered
		// in place.
		if (racer == null && !race.useStartList()) {
			tap.getRacer().setBib(newBib);
			listAdapter.dataSetChanged();
		}
		else {
			// The previous racer is held only while the target racer is validated.
			this.racerToRestore = racerToRestore;
			if (racer != null && !validateState(racer, newBib, tap.getTapTime())) return false;
			this.racerToRestore = null;
			// When there is no target racer or the swap fails, the bib is entered as a new
			// assignment and false is returned, so the caller stops.
			if (racer == null || !swapTap(tap, newBib)) {
				enterBib(newBib, tap.getTapTime(), true);
				return false;
			}
		}
		return true;
	}

    private boolean timerKeepRunning;
	private Racer lastTappedRacer;
	private boolean restarting;

	public boolean isRestarting() {
		return restarting;
	}

	public void setRestarting(boolean value) {
		restarting = value;
		// Starting or ending a restart also drops the keep-running flag and the last tapped racer.
		timerKeepRunning = false;
		lastTappedRacer = null;
	}

	public enum CorrectionSource {
		RacerBox,
		FastTap,
		LapControl,
		SplitView
	}

}
