/*
 * Shows the current race as a scrollable grid of racer boxes, filled column by column, with a
 * fast-tap list of taps, a split-results view, numpad, scanner or camera bib entry, and control
 * dialogs for race, lap and status corrections. Clicks and key entries become RaceEvent objects
 * handed to RaceTimer.addEvent. Outcomes come back through updateRacer, swapCompleted,
 * statusCompleted and correctionTimerExpired, which redraw boxes and rows. The fields tapMode,
 * viewMode, numPadFocus, selectedRow and controlDialog together decide how the next click is read.
 * The grid is always rebuilt by clearRacerView followed by initRacerView. Correction windows are
 * java.util.Timer tasks whose expiry is posted back to the activity.
 */
package com.fenraro.webscorerforandroid;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import android.widget.RelativeLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import java.util.ConcurrentModificationException;
import android.app.Activity;
import android.text.TextUtils;
import android.content.pm.ActivityInfo;
import com.fenraro.webscorerforandroid.Race.DeviceRole;
import android.os.Message;
import android.view.KeyEvent;
import java.util.Timer;
import java.util.TimerTask;
import android.widget.TextView;
import android.widget.ImageView;

/**
 * Acts as click listener for both racer boxes and AlertDialog buttons, so onClick is overloaded.
 * It also receives numpad and scanner input, time-editor callbacks and SplitManager recalculation
 * callbacks. It must be hosted by a RaceFinish activity, because onCreateView casts getActivity()
 * to that type.
 */
public class RacerBoxFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener,
		InputMethod.InputListener, TimeEditFragment.TimeEditFragmentListener, TimeEditor.TimeEditorListener,
		SplitManager.SplitManagerListener {

	private static final boolean RESET_FAILED_STATE = false;

	private static final String U_DOWN = "\u25BC";
	private static final String U_UP = "\u25B2";

	// ----------------------------------------------------------------------------

	public static class TapError {
		/**
		 * One of the ERROR_* codes, 1 to 6, and processError switches on it. showTapError can
		 * raise a bib-not-found error (1) to 6 when the tap being edited already has a racer, so
		 * the new unknown racer is swapped onto it.
		 */
		public int errorType;
		/**
		 * Absolute wall-clock milliseconds, or 0. enterBib subtracts the race start time only when
		 * it is above zero, so 0 means a tap with no time.
		 */
		public final long timeStamp;
		public final Object bib;
		public final Racer racer;
		/**
		 * Filled in only when errorType becomes 6. It holds the tap that processError swaps onto
		 * the newly created unknown racer.
		 */
		public Tap tap;
		/**
		 * 0 means nothing to do after a swap. 1 (POST_SWAP_CMD_ENTER_BIB) makes swapCompleted
		 * replay enterBib with the saved bib, time, row and mode once the clearing swap has
		 * finished.
		 */
		private int postCmd;
		/**
		 * tapRow and tapMode capture selectedRow and the fragment's tapMode when the error was
		 * queued. swapCompleted restores both before replaying enterBib, because enterBib picks
		 * its target tap from them.
		 */
		private int tapRow;
		private int tapMode;

		/**
		 * postCmd starts at 0. tapRow and tapMode keep Java's default 0 until processError sets
		 * them.
		 */
		public TapError(int errorType, long timeStamp, Object bib, Racer racer)
		{
			this.errorType = errorType;
			this.timeStamp = timeStamp;
			this.bib = bib;
			this.racer = racer;
			this.postCmd = 0;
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
	
	// ----------------------------------------------------------------------------

	public class ScrollRunnable implements Runnable {
		/**
		 * The column to scroll to is fixed when the runnable is built. The pixel width is read
		 * when it runs, so a width recomputed in between is honoured.
		 */
		private final int column;

		public ScrollRunnable(int column) {
			this.column = column;
		}

		/**
		 * Meant to be posted with boxFrame.post, so the scroll happens on a later pass of the UI
		 * thread, after the views just added to the layout exist.
		 */
		@Override
		public void run() {
			boxFrame.scrollToColumn(column, columnWidth);
		}
	}

	// ----------------------------------------------------------------------------

	private RacerBoxCache freeBoxes, activeBoxes;
	/**
	 * Pixel sizes read from dimension resources in initLayoutParams. recalcRowHeight and
	 * initRacerView later recompute boxWidth and boxHeight to fill the screen evenly.
	 */
	private int hMargin, vMargin, boxWidth, boxHeight;
	private int rfvMargin;
	/**
	 * maxRows is how many default-height rows fit the whole area. rowHeight is the current row
	 * pitch. fvc and lvc bound the columns that hold boxes. columnWidth is boxWidth plus both
	 * horizontal margins.
	 */
	private int maxRows, rowHeight, fvc, columnWidth;
	private final int dlgRowHeight = 2;
	private int defaultRowHeight;
	private ColumnLayout boxLayout;
	private RacerBoxLayout boxFrame;
	/**
	 * rows is the box count per grid column. When it is 0, initRacerView builds nothing and
	 * lastColumn returns 0. columns is the number of whole columns that fit the screen width.
	 */
	private int rows, columns;
	/**
	 * Index of the tap row, or split result when tapMode is 7, that receives numpad keystrokes; -1
	 * means no row has focus yet. The next keystroke then creates a new tap.
	 */
	private int numPadFocus;
	/**
	 * True while the numpad, scanner or camera replaces the box grid. Many methods skip grid
	 * rebuilds while it is set.
	 */
	private boolean numPadVisible;
	private boolean splitTimer;
	/**
	 * Gates the once-a-second box clock. The runnable only reschedules itself while this is true.
	 * onStop, showNumPad and setRestarting clear it, and startTimer() sets it.
	 */
	private boolean timerKeepRunning;
	private Handler timerHandler;
	private Runnable timerRunnable;
	private boolean hideInactiveWaves;
	private View.OnClickListener onArrowClick;
	private InputMethod numPad;
	private ListView splitView;
	private SplitAdapter splitAdapter;
	private ListView leaderView;
	private SplitAdapter leaderAdapter;
	private ControlDialog dlgFrame;
	private NumPad customNumpad;
	private Scanner barcodeScanner;
	private QRScanner qrcodeScanner;
	private Resources resources;
	/**
	 * Format strings for the status line; onLap fills in the lap number and, for onLapn, the lap
	 * total.
	 */
	private String onLapn, onLap;
	private String tapToFinish, tapToStart;
	private String finished,started,enterBib,scanBib;
	private String start, finish;
	public String myTeamRacer;
	private String unknownRacer;
	private String timePending, tapTimePending, startPending;
	private String selectRacer, selectBib;
	private Race race;
	private RaceTimer raceTimer;
	private int clearColor;
	private int yellowGreen, whiteGray;
	private int normalModeRowHeight;
	private BroadcastReceiver screenOnReceiver;
	private TapListAdapter listAdapter;
	private RaceFinish raceFinish;
	/**
	 * tapErrorQ holds errors whose dialog is still open; each button polls one entry. postSwapQ
	 * holds errors whose follow-up must wait for a swap to complete.
	 */
	private Queue<TapError> tapErrorQ, postSwapQ;
	/**
	 * tapToCancel and boxToCancel name the subject of the open correction dialog. onSelection
	 * reads them, boxToCancel first, and clears both when it finishes.
	 */
	private Tap tapToCancel;
	private RacerBox boxToCancel;
	/**
	 * activeRacer marks the racer whose column initRacerView should scroll back to; it is cleared
	 * after each rebuild. currentSplitRacer keeps the split-view selection across a recalculation.
	 */
	private Racer activeRacer, currentSplitRacer;
	/**
	 * Set before another activity is started from this view. onStart then refreshes the tap list
	 * or split results once and clears the flags.
	 */
	private boolean refreshTaps, refreshSplits;
	/**
	 * tapMode holds one of the TAP_MODE_* values. activeColumn is -1 when no column needs to be
	 * brought into view.
	 */
	private int tapMode, activeColumn;
	private long lastTimerTick;
	/**
	 * While a bib change is validated, this holds the racer that had the old bib. Confirming the
	 * error dialog sends a CANCEL_LAST_LAP event for it; cancelling just drops it.
	 */
	private Racer racerToRestore;
	private Racer lastTappedRacer;
	/**
	 * Racers that currently have a grid slot, in grid order. When splitTimer is false, grid index
	 * k maps to racers.get(k - 1) because slot 0 is the unknown-racer box.
	 */
	private ArrayList<Racer> racers;
	/**
	 * Filled by onSetLastLap with unfinished distances, narrowed by onActivityResult to the user's
	 * picks, then consumed and cleared by confirmedClicked or confirmedCancelled.
	 */
	ArrayList<Distance> distances;
	private FenraroApplication theApp;
	/**
	 * NORMAL_MODE (0) shows only boxes; FASTTAP_MODE (1) adds the tap list. getFastTapRowHeight
	 * reads it, so it must be set before any rebuild.
	 */
	private int viewMode;
	/**
	 * Tap index targeted by select-style modes. resetTapMode sets it to -1 when it leaves modes 2,
	 * 7 or 8.
	 */
	private int selectedRow;
	/**
	 * Split row of the placeholder result added for the first numpad keystroke; -1 when none is
	 * pending.
	 */
	private int newSplitRow;
	/**
	 * While true the tap list adapter reports zero rows, so the list shows nothing while the race
	 * restarts.
	 */
	private boolean restarting;
	private SplitManager splitManager;
	private SplitSubview splitSubview;
	private FastTapView fastTapLayout;
	private ListView fastTapView;

	private boolean showDifference;
	private boolean smallButtons;
	/**
	 * Pixel paddings equal to 2 dp and 5 dp, used for highlighted list cells.
	 */
	private int ftMargin2, ftMargin5;

	private TimeEditor timeEditor;
	private TimeEditFragment timeEditFragment;

	private ControlDialog controlDialog;

	/**
	 * lvc is the last column built so far. lcMode holds an LC_MODE_* value chosen in the lap
	 * control dialog and read by doLapControlAction on each box tap.
	 */
	private int lvc, lcMode;

	/**
	 * Value stored in TapError.postCmd to request an enterBib replay once a swap completes.
	 */
	private static final int POST_SWAP_CMD_ENTER_BIB = 1;

	public static final int NORMAL_MODE = 0;
	public static final int FASTTAP_MODE = 1;
	/**
	 * Ids of control-dialog buttons. Several names share a value, for example LIVE_RACE_BUTTON and
	 * GRAY_BUTTON are both 5, and the dialogs below pass plain numbers, so an id only has meaning
	 * within the dialog that added it.
	 */
	public static final int RESTART_RACE_BUTTON = 1;
	public static final int RESTART_WAVE_BUTTON = 2;
	public static final int FINISH_RACE_BUTTON = 3;
	public static final int FINISH_WAVE_BUTTON = 4;
	public static final int LIVE_RACE_BUTTON = 5;
	public static final int GRAY_BUTTON = 5;
	public static final int YELLOW_BUTTON = 6;
	public static final int TIMING_MODE_BUTTON = 6;
	public static final int UNKNOWN_BUTTON = 7;
	public static final int LAP_CONTROL_BUTTON = 8;
	public static final int PAUSE_START_BUTTON = 9;
	public static final int RESUME_START_BUTTON = 10;
	public static final int CHIP_TIMING_BUTTON = 11;
	public static final int PHOTO_CELL_BUTTON = 12;
	public static final int DNS_BUTTON = 12;
	public static final int UNFINISH_WAVE_BUTTON = 13;
	public static final int FINISH_DISTANCE_BUTTON = 15;
	public static final int UNFINISH_DISTANCE_BUTTON = 16;
	public static final int LAP_BUTTONS = 5;
	public static final int DNF_BUTTON = 13;
	public static final int DSQ_BUTTON = 14;
	public static final int CONTINUE_FINISH_RACE = 14;
	public static final int CANCEL_DNS_BUTTON = 15;
	public static final int CANCEL_CHECKIN_BUTTON = 17;
	public static final int CHECKIN_BUTTON = 16;
	public static final int CONTINUE_MASTER_FINISH_RACE = 18;
	public static final int DELETE_RACERS_BUTTON = 18;
	public static final int READER_STATUS_BUTTON = 19;
	public static final int MOVE_TONEXT_BUTTON = 20;
	public static final int SETTINGS_BUTTON = 17;
	public static final int FINISH_RACER_BUTTON = 24;
	public static final int LC_DNS_BUTTON = 23;
	public static final int PULL_RACER_BUTTON = 21;
	public static final int ALL_TOLEAD_BUTTON = 22;
	public static final int CANCEL_MOVE_BUTTON = 25;
	public static final int SELECT_ALL_BUTTON = 27;
	public static final int LAST_LAP_BUTTON = 26;
	/**
	 * Error kinds for TapError.errorType. showTapError and processError use the numbers directly.
	 */
	private static final int ERROR_BIB_NOT_FOUND = 1;
	private static final int ERROR_RACER_FINISHED = 2;
	private static final int ERROR_RACER_NOT_STARTED = 3;
	private static final int ERROR_RACER_STATUS = 4;
	private static final int ERROR_RACER_TIME_PENDING = 5;
	private static final int ERROR_SWAP_TO_BIB_NOT_FOUND = 6;
	/**
	 * Correction-dialog options. Each is one bit and doubles as the button id that
	 * onCorrectionClicked handles: cancel 1, swap 2, no bib 4, skip lap 8, finish racer 16,
	 * restart racer 32, edit sequence 64. For example, options 65 means cancel plus edit sequence.
	 */
	private static final int RESTARTRACER_BUTTON = 32;
	private static final int EDITSEQUENCE_BUTTON = 64;
	private static final int NOBIB_BUTTON = 4;
	private static final int CANCEL_BUTTON = 1;
	private static final int SWAP_BUTTON = 2;
	private static final int SKIPLAP_BUTTON = 8;
	private static final int FINISHRACER_BUTTON = 16;
	public static final int SET_SEQUENCE_BUTTON = 7;
	/**
	 * Values for tapMode. onClick and the numpad callbacks use the numbers directly.
	 */
	public static final int TAP_MODE_NORMAL = 0;
	public static final int TAP_MODE_SWAP = 1;
	public static final int TAP_MODE_SELECT = 2;
	public static final int TAP_MODE_DNS = 3;
	public static final int TAP_MODE_DNF = 4;
	public static final int TAP_MODE_DSQ = 5;
	public static final int TAP_MODE_LC = 6;
	public static final int TAP_MODE_SPLIT_SELECT = 7;
	public static final int TAP_MODE_RECORD_SEQ = 8;

	/**
	 * Values for lcMode, set by the lap control dialog's button handler.
	 */
	public static final int LC_MODE_MOVE_TO_NEXT = 1;
	public static final int LC_MODE_PULL_RACER = 2;
	public static final int LC_MODE_FINISH_RACER = 3;
	public static final int LC_MODE_CANCEL_MOVE = 4;
	public static final int LC_MODE_LAST_LAP = 5;
	public static final int LC_MODE_ALL_TO_LEAD = 6;
	public static final int LC_MODE_DNS = 7;
	/**
	 * Box backgrounds. Indices 0 to 4 cycle through lap colours as (lap - 1) % 5. Index 5 is the
	 * plain box, 6 the yellow correction box and 7 the unknown-racer box. For example, lap 7 gives
	 * (7 - 1) % 5 = 1.
	 */
	public static final int[] lapImages = new int[8];
	static {
		lapImages[0] = R.drawable.racerbutton_lap1;
		lapImages[1] = R.drawable.racerbutton_lap2;
		lapImages[2] = R.drawable.racerbutton_lap3;
		lapImages[3] = R.drawable.racerbutton_lap4;
		lapImages[4] = R.drawable.racerbutton_lap5;
		lapImages[5] = R.drawable.racerbutton;
		lapImages[6] = R.drawable.racerbutton_yellow;
		lapImages[7] = R.drawable.racerbutton_unknown;
	}
	/**
	 * The order in which getNextSortColumn steps through tap sort columns; after the last entry it
	 * wraps back to 9.
	 */
	public static final int[] sortOrders = new int[8];
	static {
		sortOrders[0] = 9;
		sortOrders[1] = 1;
		sortOrders[2] = 0;
		sortOrders[3] = 3;
		sortOrders[4] = 4;
		sortOrders[5] = 100;
		sortOrders[6] = 5;
		sortOrders[7] = 16;
	}

	/**
	 * Null whenever the numpad is hidden; hideNumPad clears it.
	 */
	public InputMethod getNumPad() {
		return numPad;
	}

	/**
	 * Views, caches and list adapters are set up first. Then initLayoutParams and recalcRowHeight
	 * size the grid, resource strings load, and the grid or fast-tap view is built. The box clock
	 * runnable is created only for races that need it. raceFinish.fragmentCreated is the last
	 * step, so the activity sees a fully built fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
		Log.d("RBF", "onCreateView()");
		theApp = FenraroApplication.getInstance();
		splitTimer = theApp.isSplitTimer();

		raceFinish = (RaceFinish) getActivity();

		View rootView = inflater.inflate(R.layout.racerbox_frame, container, false);

		// boxFrame is the scroll container and boxLayout the ColumnLayout inside it that holds the
		// box views.
		boxFrame = (RacerBoxLayout)rootView.findViewById(R.id.racerbox_frame);
		// add columns as they scroll into view; jump to the ends when scrolling past them
		boxFrame.setOnScrollChangedListener(new RacerBoxLayout.OnScrollChangedListener() {
			// Builds the columns next to the visible ones while the user scrolls, so large races
			// need not create every box up front.
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				if (isAdded()) {
					// ps is the number of columns that fit one page.
					int ps = boxFrame.pageSize(columnWidth);
					// While columns left of fvc come into view, fvc is decremented first and that
					// column is then built, down to column 0.
					while (fvc > 0 && boxFrame.getFirstVisibleColumn(columnWidth) < fvc)
						addColumn(--fvc);
					// Scrolling right builds one page ahead. For example, with ps = 3 and lvc = 5,
					// a last visible column of 6 makes lvc 6 and builds column 9.
					while (boxFrame.getLastVisibleColumn(columnWidth) > lvc)
						addColumn(++lvc + ps);
				}
			}

			// A false return means this code has handled the jump itself by rebuilding and
			// repositioning. True lets the frame scroll normally.
			@Override
			public boolean canScrollToEnd(int direction) {
				if (!isAdded())
					return false;
				// When columns beyond lvc were never built, the grid is rebuilt starting one page
				// before the last column and then scrolled there. For example, lastColumn 20 with
				// a 4-column page rebuilds from column 17.
				if (direction == -1) {
					int lc = lastColumn();
					if (lvc < lc) {
						int column = lc - boxFrame.pageSize(columnWidth) + 1;
						clearRacerView(false);
						initRacerView(column);
						boxFrame.post(new ScrollRunnable(column));
						return false;
					}
				} else if (fvc > 0) {
					// Jumping back to the start rebuilds from column 0 only when the grid was
					// built starting past column 0.
					clearRacerView(false);
					initRacerView(0);
					boxFrame.scrollToStart();
					return false;
				}
				return true;
			}
		});

		// freeBoxes holds boxes ready for reuse. activeBoxes holds every box created in
		// initRacerBox. Each rebuild copies all active boxes into free again, so views are
		// recycled instead of re-inflated.
		freeBoxes = new RacerBoxCache();
		activeBoxes = new RacerBoxCache();

		boxLayout = (ColumnLayout)rootView.findViewById(R.id.racerbox_layout);
		fastTapLayout = (FastTapView)rootView.findViewById(R.id.fasttapview);
		fastTapView = fastTapLayout.getFastTapView();

		splitSubview = (SplitSubview)rootView.findViewById(R.id.splitview);
		splitView = splitSubview.getSplitView();
		leaderView = splitSubview.getLeaderView();

		dlgFrame = (ControlDialog)rootView.findViewById(R.id.controldlg);
		
		// The on-screen numpad accepts up to 5 digits. The barcode scanner below accepts up to 100
		// characters, room for alphanumeric or chip codes.
		customNumpad = (NumPad)rootView.findViewById(R.id.numpad);
		customNumpad.setListener(this);
		customNumpad.setMaxDigits(5);

		barcodeScanner = (Scanner)rootView.findViewById(R.id.scanner);
		barcodeScanner.setListener(this);
		barcodeScanner.setMaxDigits(100);

		// The camera scanner gets its activity and race timer later, in showNumPad, each time it
		// is shown.
		qrcodeScanner = (QRScanner)rootView.findViewById(R.id.qrscanner);

		race = theApp.getCurrentRace();
		raceTimer = theApp.getRaceTimer();

		// Both queues start small because at most a couple of errors are pending at once;
		// ArrayDeque grows if more arrive.
		tapErrorQ = new ArrayDeque<>(2);
		postSwapQ = new ArrayDeque<>(2);
		// The fragment starts with no special tap mode, no numpad row and no column to restore.
		tapMode = TAP_MODE_NORMAL;
		numPadFocus = -1;
		activeColumn = -1;

		ftMargin2 = (int)boxFrame.pxFromDp(2);
		ftMargin5 = (int)boxFrame.pxFromDp(5);

		listAdapter = new TapListAdapter();

		fastTapView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		fastTapView.setAdapter(listAdapter);
		// A row without a known racer enters select mode so the next box or bib entry fills it. A
		// known racer's row leaves select mode and asks for that racer's position.
		fastTapView.setOnItemClickListener((adapterView, view, position, id) -> {
			if (position >= 0) {
				Tap tap = raceTimer.getTapAt(position);
				if (tap.isUnknown() || tap.getRacer() == null) {
					selectRacer(position);
				} else {
					if (tapMode == TAP_MODE_SELECT) {
						resetTapMode();
						listAdapter.dataSetChanged();
					}
					updateStatus(tap.getRacer());
				}
			}
		});

		leaderView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The header is added as non-selectable, so list positions include it. Click positions are
		// shifted by one below.
		leaderView.addHeaderView(getSplitHeaderView(leaderView), null, false);
		leaderAdapter = new SplitAdapter(true);
		// The leader adapter is wrapped with empty header and footer lists. The header view itself
		// comes from the addHeaderView call above.
		HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), leaderAdapter);
		leaderView.setAdapter(headerViewListAdapter);
		// Position 0 is the header, so position p selects result p - 1. The leader is result 0.
		leaderView.setOnItemClickListener((adapterView, view, position, id) -> {
			if (position > 0) {
				splitManager.setCurrentPosition(position - 1);
				splitDataSetChanged(true);
				updateSplitStatus(splitManager);
			}
		});

		splitView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		splitAdapter = new SplitAdapter(false);
		splitView.setAdapter(splitAdapter);
		// This list starts at result 1 because the leader has its own list, so position p selects
		// result p + 1. A pending split-select bib is committed first so the edit isn't lost when
		// focus moves.
		splitView.setOnItemClickListener((adapterView, view, position, id) -> {
			if (position >= 0) {
				if (tapMode == TAP_MODE_SPLIT_SELECT && numPad != null)
					numPadEnterClicked(numPad, numPad.getBuffer());
				splitManager.setCurrentPosition(position + 1);
				splitDataSetChanged(true);
				updateSplitStatus(splitManager);
			}
		});

		racers = new ArrayList<>();

		// initLayoutParams sets defaultRowHeight and maxRows, which recalcRowHeight needs, so it
		// must run first.
		initLayoutParams();
		recalcRowHeight();

		resources = getResources();
		onLapn = resources.getString(R.string.on_lapn);
		onLap = resources.getString(R.string.on_lap);

		tapToFinish = resources.getString(R.string.tap_to_finish);
		// Only individual-start races show a "tap to start" hint. In other formats the racers are
		// started by the race or wave.
		if (race.isIndividualStart())
			tapToStart = resources.getString(R.string.tap_to_start);
		else
			tapToStart = "";

		finished = resources.getString(R.string.Finished);
		started = resources.getString(R.string.Started);

		timePending = resources.getString(R.string.time_pending);
		tapTimePending = resources.getString(R.string.tap_time_pending);
		startPending = resources.getString(R.string.start_pending);

		selectBib = resources.getString(R.string.select_bib_above);
		selectRacer = resources.getString(R.string.select_racer);
		enterBib = resources.getString(R.string.enter_a_bib);
		scanBib = resources.getString(R.string.scan_a_bib);
		unknownRacer = resources.getString(R.string.unknown_racer);

		start = resources.getString(R.string.Start);
		finish = resources.getString(R.string.Finish);

		myTeamRacer = resources.getString(R.string.my_team_racer);

		whiteGray = resources.getColor(R.color.white_gray);
		yellowGreen = resources.getColor(R.color.yellow_green);
		clearColor = resources.getColor(R.color.clear_color);

		// True by default, so racers in unstarted waves are left out of the grid.
		hideInactiveWaves = theApp.getPreferences().getBoolean("HideInactiveWaves", true);

		// On re-creation, correction timers left on racers are cancelled. A time editor that was
		// open is closed, because its fields are fresh nulls while FragmentManager may still hold
		// the old editor fragment.
		if (savedInstanceState != null) {
			resetRacerView();
			if (savedInstanceState.getBoolean("timeEditor", false))
				closeTimeEditor();
		}

		// viewMode is still 0 on a new instance unless setViewMode was called before the view was
		// built.
		if (viewMode == NORMAL_MODE) {
			initRacerView(-1);
		} else {
			openFastTapView(false);
		}

		initHeaderView();

		// The per-second box clock is only set up for races that are neither mass start nor split
		// time. In those races timerHandler stays null and startTimer() does nothing.
		if (!race.isMassStart() && race.getTimingMode() != Race.TimingMode.SplitTime) {
			lastTimerTick = 0;
			timerHandler = new Handler();
			timerRunnable = new Runnable() {
				@Override
				public void run() {
					// lastTimerTick is refreshed on every run, so the interval measures the real
					// gap between runs.
					long timeSinceLastTick = System.currentTimeMillis() - lastTimerTick;
					lastTimerTick = System.currentTimeMillis();
					// The runnable posts itself again only while timerTick reports
					// timerKeepRunning, so clearing that flag ends the chain after at most one
					// more tick.
					if (timerTick(timeSinceLastTick))
						timerHandler.postDelayed(this, 1000);
				}
			};
		}

		// With chip timing, the views are redrawn whenever the screen turns back on, picking up
		// detections recorded while it was off.
		if (race.chipTiming()) {
			final IntentFilter mScreenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenOnReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The grid is rebuilt only when the numpad isn't covering it.
					if (!numPadVisible) {
						clearRacerView(false);
						initRacerView(-1);
					}
					if (viewMode != NORMAL_MODE)
						listAdapter.dataSetChanged();
					if (splitManager != null)
						splitDataSetChanged(true);
				}

			};
			// From Android 13 (TIRAMISU) a context-registered receiver needs an explicit exported
			// flag; older versions use the two-argument call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				raceFinish.registerReceiver(screenOnReceiver, mScreenStateFilter, Context.RECEIVER_EXPORTED);
			} else
				raceFinish.registerReceiver(screenOnReceiver, mScreenStateFilter);
		}

		// The activity is notified last, after every field it may call back into has been set.
		raceFinish.fragmentCreated(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The race object is fetched again because the current race may have been replaced while the
	 * fragment was in the background.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("RBF", "onResume()");
		race = theApp.getCurrentRace();
		if (race.externalScannerView()) {
			barcodeScanner.getFocus();
		}
	}

	/**
	 * A TapHandler is installed only if none exists, so a handler set by another owner is not
	 * replaced. Pending list and split refreshes are applied, and the box clock restarts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("RBF", "onStart()");
		race = theApp.getCurrentRace();
		if (raceTimer.getTapHandler() == null)
			raceTimer.setTapHandler(new TapHandler(this));
		// The tap list is always refreshed without a start list, with external hardware or on a
		// server device, because taps may arrive there while this view is hidden.
		if (refreshTaps || !race.useStartList() || race.useExternalHardware() || race.getRole() == Race.DeviceRole.Server)
			listAdapter.dataSetChanged();
		// splitManager.refreshResultSet runs before the status and adapters are refreshed, so both
		// show the fresh results.
		if (refreshSplits) {
			if (splitManager != null) {
				splitManager.refreshResultSet();
				updateSplitStatus(splitManager);
				splitDataSetChanged(false);
			}
		}
		// Both flags are cleared whether or not a refresh happened, so a stale request doesn't
		// carry over to the next start.
		refreshTaps = false;
		refreshSplits = false;

		// Re-read because the preference may have changed in a settings screen.
		hideInactiveWaves = theApp.getPreferences().getBoolean("HideInactiveWaves", true);

		if (race.externalScannerView())
			barcodeScanner.getFocus();
		startTimer();
	}


	/**
	 * Only stops the box clock. The pending runnable sees the flag on its next tick and does not
	 * reschedule.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.d("RBF", "onStop()");
		timerKeepRunning = false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Only whether an editor was open is saved. onCreateView uses it to close the restored
		// editor instead of rebuilding its state.
		bundle.putBoolean("timeEditor", timeEditor != null);
	}

	/**
	 * The receiver registered in onCreateView is removed and the camera released. The tap handler
	 * is detached from the race timer so no more tap messages reach this fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("RBF", "onDestroy()");
		if (screenOnReceiver != null) {
			raceFinish.unregisterReceiver(screenOnReceiver);
			screenOnReceiver = null;
		}
		if (qrcodeScanner != null)
			qrcodeScanner.releaseCodeScanner();
		if (raceTimer != null)
			raceTimer.setTapHandler(null);
	}

	/**
	 * Forwarded only while an input method is shown; otherwise numPad is null.
	 */
	public void onKeyboardStateChanged(boolean raised) {
		if (numPadVisible)
			numPad.onSoftKeyboardStateChanged(raised);
	}

	/**
	 * Returns the flag that decides whether the runnable reschedules. Box times are refreshed only
	 * while it is set; the interval argument is not used.
	 */
	private boolean timerTick(long interval) {
		if (timerKeepRunning)
			updateRacerTimes();
		return timerKeepRunning;
	}

	/**
	 * Schedules the first tick 1 s out. It does nothing when the race has no box clock, when the
	 * chain already runs (so two chains never coexist), or while the numpad hides the boxes.
	 */
	private void startTimer() {
		if (timerHandler != null && !timerKeepRunning && !numPadVisible) {
			timerKeepRunning = true;
			timerHandler.postDelayed(timerRunnable, 1000);
		}
	}

	/**
	 * Resets the grid geometry from resources for the current button size. Example: a box width of
	 * 100 px with hMargin 4 gives columnWidth 108, and boxHeight 60 with vMargin 5 gives a row
	 * pitch of 70.
	 */
	private void initLayoutParams() {
		Resources resources = getResources();

		if (!smallButtons) {
			boxWidth = resources.getDimensionPixelSize(R.dimen.box_width_large);
		} else {
			boxWidth = resources.getDimensionPixelSize(R.dimen.box_width_small);
		}

		boxHeight    = resources.getDimensionPixelSize(R.dimen.box_height);
		vMargin      = resources.getDimensionPixelSize(R.dimen.box_vmargin);
		hMargin      = resources.getDimensionPixelSize(R.dimen.box_hmargin);
		rfvMargin    = resources.getDimensionPixelSize(R.dimen.racefinish_vertical_margin);

		columnWidth = boxWidth + hMargin * 2;

		// defaultRowHeight keeps the unstretched pitch. recalcRowHeight divides space by it and
		// then stretches rowHeight.
		defaultRowHeight = rowHeight = boxHeight + vMargin * 2;

		int availableHeight = getAvailableHeight();

		maxRows = availableHeight / rowHeight;
		normalModeRowHeight = rowHeight;
		// boxFrame needs the column width to turn scroll positions into column indices.
		boxFrame.setColumnWidth(columnWidth);
	}

    /**
     * Index of the last grid column. For example, 10 racers with the unknown box make 11 boxes; at
     * 4 rows, 11 / 4 = 2 with remainder 3, so the last column is 2. With 12 boxes, 12 / 4 - 1 = 2.
     * When rows is 0 the result is 0.
     */
    private int lastColumn() {
        if (racers != null) {
            int count = racers.size() + (splitTimer ? 0 : 1);
            if (rows > 0) {
                return (count / rows) - (count % rows == 0 ? 1 : 0);
            }
        }
        return 0;
    }

    /**
     * A time-limited distance with no last lap set has no known total, so only the lap number is
     * shown. Otherwise the total is the set last lap or the lap count. For example, lap 3 of a
     * 5-lap distance formats onLapn with 3 and 5.
     */
    private String onLap(int lap, Racer r) {
        Distance d = r.getDistance();
        if (race.timeLimited() && d.isTimeLimited() && d.getLastLap() <= 0) {
            return String.format(onLap, Integer.valueOf(lap));
        } else {
            return String.format(onLapn, Integer.valueOf(lap), (d.getLastLap() > 0 ? d.getLastLap() : d.getLapCount()));
        }
    }

    /**
     * Builds or reuses the box for grid index j. Without splitTimer, index 0 is the unknown-racer
     * box, marked by id Integer.MAX_VALUE and type 1, and every other index maps to racer j - 1.
     * The newColumn argument is not read.
     */
    private RacerBox initRacerBox(int j, boolean newColumn) {
        RacerBox box;
        Racer racer;
        if (j == 0 && !splitTimer) {
            box = new RacerBox(getActivity(), smallButtons, 1);
            box.setId(Integer.MAX_VALUE);
            box.setClickable(true);
            box.setOnClickListener(this);
            box.setBackgroundResource(lapImages[7]);
            return box;
        } else {
            // Shifts past the unknown box so racer indices start at 0.
            if (!splitTimer) {
                j--;
            }

            racer = racers.get(j);

            // Reused boxes keep old texts, so status, distance and time are cleared before they
            // are filled again.
            box = freeBoxes.get();

            if (box == null) {
                box = new RacerBox(getActivity(), smallButtons);
                box.setClickable(true);
                // Only newly made boxes join activeBoxes, so that cache ends up holding every box
                // ever created for recycling.
                activeBoxes.add(box);
            } else {
                box.setStatus("");
                box.setDistText("");
                box.setTime("");
            }
            // Sequence 0 means no sequence number has been recorded for this box yet. onClick
            // prompts for one when the race syncs in any order.
            box.setSequence(0);
            box.setOnClickListener(this);
            box.setVisibility(View.VISIBLE);
            // The view id is the racer id cast to int. updateRacer, correctionTimerExpired and
            // onActivityResult find boxes by that id.
            box.setId((int) racer.getId());
            if (race.useBibs()) {
                box.setText(racer.getBib(), racer.getName());
            } else {
                box.setText(racer.getName());
            }
            // The second text line shows distance and/or category, or for relay races the current
            // leg racer. Small buttons leave it empty.
            if (!smallButtons) {
                if (race.multiDistance() && race.multiCategory() && racer.getCategory() != null) {
                    box.setDistText(String.format("%s - %s", racer.getDistance().getName(), racer.getCategory().getName()));
                } else if (race.multiDistance()) {
                    box.setDistText(racer.getDistance().getName());
                } else if (race.multiCategory() && racer.getCategory() != null) {
                    box.setDistText(racer.getCategory().getName());
                } else if (race.relayRace()) {
                    box.setDistText(racer.getRacerName());
                }
            }
            box.setRacer(racer);
            // A zombie keeps its slot but is invisible, so the racers after it stay in the same
            // grid positions.
            if (racer.isZombie()) {
                box.setVisibility(View.INVISIBLE);
                return box;
            } else {
                int currentLap = racer.getCurrentLap();

                // In multi-lap races a lap past the lap count means finished. In single-lap races
                // lap 1 is on course, above 1 is done, and 0 is not started. Split-time start-only
                // races show "started" instead of "finished".
                if (race.multiLap()) {
                    if (currentLap > 0) {
                        if (currentLap <= racer.getDistance().getLapCount()) {
                            box.setStatus(onLap(currentLap, racer), false);
                        } else {
                            box.setStatus(finished, false);
                        }
                    } else {
                        box.setStatus(tapToStart, false);
                    }
                } else if (currentLap > 1) {
                    // Split-time races that record only the start treat a lap above 1 as a
                    // recorded start, not a finish.
                    if (race.isSplitTime() && race.recordStartOnly()) {
                        box.setStatus(started, false);
                    } else {
                        box.setStatus(finished, false);
                    }
                } else if (currentLap > 0) {
                    // Small buttons hide the hint except in mass-start or last-lap races. Interval
                    // and pursuit races show the running time instead of a hint.
                    if (smallButtons && !showRaceFinish()) {
                        box.setStatus("", false);
                    } else if (race.isIntervalOrPursuit()) {
                        box.setTime(racer.formatCurrentTime());
                    } else {
                        box.setStatus(tapToFinish, false);
                    }
                } else {
                    box.setStatus(tapToStart, false);
                }

                // The background is chosen in priority order: pending time is yellow, then an open
                // correction window is yellow, then not started or chip-start-waiting is plain,
                // and otherwise the lap colour.
                if (racer.isTimePending()) {
                    box.setBackgroundResource(lapImages[6]);
                    if (currentLap > 0) {
                        box.setTime(timePending);
                    } else {
                        box.setStatus(startPending);
                        if (!smallButtons) {
                            box.setTime("");
                        } else {
                            box.setDistText("");
                        }
                    }
                } else if (racer.isCorrectionAllowed()) {
                    // When a grid is rebuilt during a correction window, the 5 s timer is
                    // restarted unless one is already running. A racer open in the control dialog
                    // is skipped so its window can't expire mid-dialog.
                    box.setBackgroundResource(lapImages[6]);
                    if (!racer.isTimerRunning() && (controlDialog == null || controlDialog.getRacer() != racer)) {
                        startTimer(racer, 5000L);
                    }
                    // A racer still racing gets a position request and, when finished with large
                    // buttons, the recorded time. A failed racer shows its state text instead.
                    if (!racer.failed()) {
                        updateStatus(racer);
                        if (racer.finished() && !smallButtons) {
                            box.setTime(racer.formatCurrentTime());
                        }
                    } else {
                        box.setTime(racer.formatState());
                    }

                } else if (currentLap == 0 || useGrayButtonBackground(racer)) {
                    // Lap 0 and the chip-start wait both use the plain box.
                    box.setBackgroundResource(lapImages[5]);
                } else {
                    // For example, lap 6 gives (6 - 1) % 5 = 0, the same colour as lap 1.
                    box.setBackgroundResource(lapImages[(currentLap - 1) % 5]);
                }
            }
        }
        return box;
    }

    /**
     * True for a racer on lap 1 whose start time was not updated while the chip-start read window
     * is still open. For wave starts this is judged per wave; otherwise by the race read delay.
     * Such boxes stay plain until the window closes.
     */
    private boolean useGrayButtonBackground(Racer racer) {
        return race.hasChipStart() && !race.isIndividualStart() && racer.getCurrentLap() == 1 && !racer.isStartTimeUpdated() && ((!race.isWaveStart() && !race.isReadDelayExpired()) || (race.isWaveStart() && racer.getWave() != null && !racer.getWave().chipStartExpired()));
    }

    /**
     * Small buttons still show the finish hint in these race types.
     */
    private boolean showRaceFinish() {
        return race.isMassStart() || race.recordLastLap();
    }

    /**
     * Box position for a grid cell. For example, column 2 with columnWidth 108 and hMargin 4 gives
     * x = 220; row 3 with rowHeight 70 gives y = 210.
     */
    private ColumnLayout.LayoutParams initLayoutParams(int row, int col) {
        int x = hMargin + col * columnWidth;
        int y = row * rowHeight;

        return new ColumnLayout.LayoutParams(boxWidth, boxHeight, x, y);
    }

    /**
     * Posted so setSelection runs after the adapter's data change has been processed.
     */
    public static class ListViewRunnable implements Runnable {
        private final ListView listView;
        private final int position;

        public ListViewRunnable(ListView listView, int position) {
            this.listView = listView;
            this.position = position;
        }

        @Override
        public void run() {
            listView.setSelection(position);
        }
    }

    /**
     * Divides the screen into box rows after reserving the fast-tap area. Example: 1000 px
     * available and a 120 px default pitch give 8 rows, so normalModeRowHeight is 125. A 400 px
     * fast-tap area with a 10 px margin leaves 610 px, which is 5 rows of 122 px.
     */
    private void recalcRowHeight() {
        int availableHeight = getAvailableHeight();
        int rowCount = (availableHeight) / defaultRowHeight;

        maxRows = rowCount;
        // maxRows and normalModeRowHeight are set before getFastTapTotalHeight is called, because
        // that height is computed from them.
        normalModeRowHeight = (rowCount > 0 ? availableHeight / rowCount : defaultRowHeight);
        int h = getFastTapTotalHeight();
        // The fast-tap height already includes its top margin; the vertical margin is handed back
        // to the box area.
        availableHeight = availableHeight - (h > 0 ? h - rfvMargin : h);
        if (availableHeight > 0) {
            rows = availableHeight / defaultRowHeight;
        } else {
            rows = 0;
        }
        // When no row fits, rowHeight and boxHeight keep their previous values.
        if (rows > 0) {
            rowHeight = availableHeight / rows;
            boxHeight = rowHeight - (2 * vMargin);
        }
    }

    /**
     * Builds one whole column on demand during scrolling, starting at grid index rows * column.
     * For example, 4 rows and column 3 build indices 12 to 15, stopping early at the last box.
     */
    public void addColumn(int column) {
        Log.d("addColumn", String.format("Add new column %d", column));

        int j = rows * column;
        int count = racers.size() + (splitTimer ? 0 : 1);

        // The booleans passed to addView mark the final box overall and the last row of the
        // column.
        for (int idx = 0; idx < rows && j < count; j++, idx++) {
            RacerBox box = initRacerBox(j, true);
            ColumnLayout.LayoutParams params = initLayoutParams(idx, column);
            boxLayout.addView(box, params, j == count - 1, idx == rows - 1);
        }
    }

    /**
     * Adds the racer with this id to racers, removes the filler box, and walks the built columns
     * to create boxes for live racers that have no view yet. Finished, failed and zombie racers
     * are skipped but still use up a slot.
     */
    private void addRacerBoxForRacer(long racerId) {
        int j;
        int idx;
        int columns;
        boolean racerFound = false;
        Racer r = race.findRacer(racerId);

        racers.add(r);

        Log.d("addRacerBoxForRacer", String.format("Add(?) box for racer %s", r.getDisplayName()));

        // The filler is the invisible box tagged -1 by addFiller. It is removed because the new
        // box may need its space.
        RacerBox box = (RacerBox) boxLayout.findViewWithTag(-1);
        if (box != null) {
            boxLayout.removeView(box);
        }

        int i = racers.size() + (splitTimer ? 0 : 1);

        // Up to 200 racers, every column is built. Beyond that, building stops at the last visible
        // column so large races stay light.
        columns = boxFrame.pageSize(columnWidth);
        if (racers.size() <= 200) {
            lvc = lastColumn();
        } else {
            lvc = Math.min(boxFrame.getLastVisibleColumn(columnWidth), lastColumn());
        }

        j = fvc;
        idx = 0;

        Log.d("addRacerBoxForRacer", String.format("Start column = %d, end = %d (%d), row = %d, i = %d", j, lvc, columns, idx, fvc * rows));
        // fvc * rows is the first grid index of the first built column. Building stops one page
        // past lvc.
        for (int k = fvc * rows; k < i && rows > 0; k++) {
            if (j > lvc + columns) {
                break;
            }

            // Index 0 without splitTimer is the unknown box, which is not rebuilt here.
            if (k != 0 || splitTimer) {
                Racer alpha;

                if (!splitTimer) {
                    alpha = racers.get(k - 1);
                } else {
                    alpha = racers.get(k);
                }

                // Skipped racers still advance the row counter, so the grid position of every
                // later racer stays the same.
                if (alpha.finished() || alpha.isDnfDnsDsq() || alpha.isZombie()) {
                    idx++;
                    if (idx >= rows) {
                        idx = 0;
                        j++;
                    }
                    continue;
                }

                // findViewById on the racer id tells whether the box already exists.
                if (boxLayout.findViewById((int) alpha.getId()) == null) {
                    Log.d("addRacerBoxForRacer", String.format("Create box for racer %s, row %d, col %d", alpha.getDisplayName(), idx, j));
                    box = initRacerBox(k, false);
                    ColumnLayout.LayoutParams params = initLayoutParams(idx, j);
                    boxLayout.addView(box, params, k == i - 1, (k + 1) % rows == 0);
                    racerFound = true;
                }
            }

            idx++;
            if (idx >= rows) {
                idx = 0;
                j++;
            }

        }
        // Fewer boxes than one column: the filler takes up the remaining rows.
        if (i < rows) {
            addFiller(i, idx);
        }

        if (racerFound) {
            raceFinish.showHideScrollButtons();
        }
        raceFinish.updatePageNumber(-1);
    }

    /**
     * Rebuilds the box grid from the race's racer list. firstColumn >= 0 builds from that column;
     * -1 picks the range from racer count and scroll position. Call clearRacerView first, because
     * boxes are only added here.
     */
    private void initRacerView(int firstColumn) {
        if(!isAdded()) {
            return;
        }
        // Row geometry can change with dialogs and the fast-tap view. With 0 rows there is no
        // space, so no boxes are built.
        recalcRowHeight();

        if (rows == 0) {
            return;
        }

        // When the button size changed, both caches are switched to the new type. Otherwise every
        // box made so far is marked free for reuse by initRacerBox.
        if (activeBoxes.small() != smallButtons) {
            activeBoxes.setType(smallButtons ? RacerBoxCache.CacheType.Small : RacerBoxCache.CacheType.Large);
            freeBoxes.setType(smallButtons ? RacerBoxCache.CacheType.Small : RacerBoxCache.CacheType.Large);
        } else {
            freeBoxes.reset();
            freeBoxes.add(activeBoxes.getAll());
        }

        RacerBox box;

        // Boxes are widened to fill the screen width evenly. For example, 1080 px with a 300 px
        // box and 8 px margins fits 3 columns, giving boxWidth = 1080 / 3 - 16 = 344.
        int w = getAvailableWidth();
        columns = w / (boxWidth + (2 * hMargin));

        boxWidth = (w / (columns > 0 ? columns : 1) - (2 * hMargin));
        columnWidth = boxWidth + (2 * hMargin);

        racers = new ArrayList<>();
        int j = 0;

        // Live racers get a box unless they are unknown racers or in an unstarted wave while
        // inactive waves are hidden. Done racers get one only while their correction window is
        // open. Zombies are revived, flag cleared and saved, under the same rule.
        for (Racer r : race.getRacers()) {
            // j counts racers kept so far; + 1 accounts for the unknown box. For example, the
            // active racer after 9 kept racers at 4 rows lies in column 10 / 4 = 2.
            if (activeColumn == -1 && r == activeRacer) {
                activeColumn = (j + 1) / rows;
            }

            if (!r.finished() && !r.isDnfDnsDsq() && !r.isZombie()) {
                if (r.isUnknownRacer() || hideInactiveWaves && race.isWaveStart() && r.getWave() != null && !r.getWave().started()) {
                    continue;
                }
            } else if (r.isZombie()) {
                r.setZombie(false);
                r.save(false, false);
                if (!r.isCorrectionAllowed()) {
                    continue;
                }
            } else {
                if (!r.isCorrectionAllowed()) {
                    continue;
                }
            }
            j++;
            racers.add(r);
        }

        // Interval and pursuit grids are ordered by bib or name. Other races keep the race's racer
        // order.
        if (race.isIntervalOrPursuit()) {
            if (race.useBibs()) {
                Collections.sort(racers, new RacerBibComparator());
            } else {
                Collections.sort(racers, new RacerNameComparator());
            }
        }

        j = 0;
        int i = racers.size() + (splitTimer ? 0 : 1);

        int columns = boxFrame.pageSize(columnWidth);
        int cols = lastColumn();
        int idx = 0;

        // An explicit column builds one extra page from there. Up to 200 racers everything is
        // built. Larger races build only around the visible columns, extended to reach the active
        // column. Example: 60 columns, 4 per page, active column 30 and lvc 13 gives lvc =
        // min(max(13, 26), 60) = 26.
        if (firstColumn >= 0) {
            fvc = firstColumn;
            lvc = fvc + columns;
        } else if (racers.size() <= 200) {
            fvc = 0;
            lvc = cols;
        } else {
            fvc = Math.min(boxFrame.getFirstVisibleColumn(columnWidth), Math.max(cols - columns, 0));
            lvc = Math.min(boxFrame.getLastVisibleColumn(columnWidth), cols);
            if (activeColumn >= 0) {
                lvc = Math.min(Math.max(lvc, activeColumn - columns), cols);
            }
        }

        int row = 0;
        // Only columns fvc through lvc + columns get views. Racers outside that range still have
        // their 5 s correction timer started when their window is open, so the window can close
        // without a visible box.
        for (int k = 0; k < i; k++) {
            if (rows > 0) {
                if (j >= fvc && j <= lvc + columns) {
                    box = initRacerBox(k, false);
                    ColumnLayout.LayoutParams params = initLayoutParams(row, j);
                    boxLayout.addView(box, params, k == i - 1, (k + 1) % rows == 0);
                } else {
                    if (k > 0) {
                        Racer racer;
                        if (!splitTimer) {
                            racer = racers.get(k - 1);
                        } else {
                            racer = racers.get(k);
                        }
                        if (racer.isCorrectionAllowed() && !racer.isTimerRunning() && (controlDialog == null || controlDialog.getRacer() != racer)) {
                            startTimer(racer, 5000L);
                        }
                    }
                }
            } else {
                break;
            }
            // After every rows boxes the column index advances and the row returns to 0.
            idx++;
            if (idx % rows == 0) {
                idx = 0;
                j++;
                row = 0;
            } else {
                row++;
            }
        }

        if (i < rows) {
            addFiller(i, row);
        }

        // In fast-tap mode without split view, the list is made visible again after a rebuild that
        // found it hidden.
        if (viewMode != 0 && splitManager == null && fastTapLayout.getVisibility() != View.VISIBLE) {
            fastTapView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
            params.height = getFastTapHeight();
            fastTapLayout.setLayoutParams(params);
        }

        // The active column is brought into view only if it is off screen or the page runs past
        // the last column. Scrolling right is posted so it runs after the new boxes have been laid
        // out.
        if (activeColumn != -1) {
            if (activeColumn > boxFrame.getLastVisibleColumn(columnWidth) || activeColumn < fvc || boxFrame.getFirstVisibleColumn(columnWidth) + columns > cols) {
                if (activeColumn > boxFrame.getLastVisibleColumn(columnWidth)) {
                    boxFrame.post(new ScrollRunnable(activeColumn));
                } else {
                    boxFrame.scrollToColumn(activeColumn, columnWidth);
                }
            }
        }

        // The page count excludes the unknown-racer box.
        raceFinish.updatePageNumber(Math.max(boxCount() - (splitTimer ? 0 : 1), 0));
        // activeRacer and activeColumn are used for one rebuild only.
        activeRacer = null;
        activeColumn = -1;
    }

    /**
     * Adds an invisible box tagged -1 spanning the empty rows below the last box. For example, 5
     * rows with boxes in rows 0 to 2 and next row 3 gives a box at y = vMargin + 3 * rowHeight,
     * two rows tall.
     */
    private void addFiller(int boxCount, int row) {
        RacerBox box = new RacerBox(getActivity(), smallButtons);
        box.setType(-1);
        box.setVisibility(View.INVISIBLE);
        box.setTag(-1);

        // The boxCount argument is the total box count, so rows - boxCount rows are left empty.
        int rowCount = rows - boxCount;
        int y = vMargin + row * rowHeight;
        ColumnLayout.LayoutParams params = new ColumnLayout.LayoutParams(boxWidth, rowCount * rowHeight, hMargin, y);

        // The filler is added as both the last box and the end of its column.
        boxLayout.addView(box, params, true, true);
    }

    /**
     * viewMode must be 1 before the rebuild, because the fast-tap height and box rows are computed
     * from it.
     */
    public void openFastTapView(boolean hideBoxes) {
        // 1 = fast tap view
        viewMode = 1;
        // The grid is shrunk to leave room for the list, unless hideBoxes hides the boxes
        // altogether.
        clearRacerView(false);
        initFastTapView();
        initRacerView(-1);
        if (hideBoxes) {
            hideBoxView();
        }
        listAdapter.dataSetChanged();
        // With more than two rows the list is scrolled to the newest tap, after the refresh has
        // been processed.
        if (fastTapView.getCount() > 2) {
            fastTapView.post(new ListViewRunnable(fastTapView, fastTapView.getCount() - 1));
        }
    }

    /**
     * Leaves fast-tap mode. Any tap mode and the numpad are dismissed first, then the list is
     * hidden and the grid rebuilt at full height.
     */
    public void closeFastTapView() {
        resetTapMode();
        if (numPadVisible) {
            hideNumPad();
        }
        viewMode = 0;
        clearRacerView(false);
        fastTapLayout.setVisibility(View.GONE);
        initRacerView(-1);
    }

    /**
     * An open control dialog, or a time editor while the numpad is hidden, takes space from the
     * list: two rows, or the editor height.
     */
    public void initFastTapView() {
        fastTapLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        if(controlDialog != null || (timeEditFragment != null && !numPadVisible)) {
            params.height -= getDialogHeight();
        }
        fastTapLayout.setLayoutParams(params);
    }

    /**
     * With the grid gone, the list takes the full fast-tap height without its top margin.
     */
    private void hideBoxView() {
        boxFrame.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        params.topMargin = 0;
        fastTapLayout.setLayoutParams(params);
    }

    /**
     * Returns true when an input method is shown; if one already is, nothing changes. Switching
     * replaces the grid with the numpad, scanner or camera, stops the box clock, and gives focus
     * to the first unassigned tap so the next bib fills it.
     */
    public boolean showNumPad(InputMethod.InputType type) {
        // The sort is reset to sequence order so row indices match input focus.
        resetSortOrder(false);

        if(numPadVisible) {
            return numPadVisible;
        }

        timerKeepRunning = false;
        clearRacerView(false);
        boxFrame.setVisibility(View.GONE);

        // A scanner on a phone is really the camera.
        if(type == InputMethod.InputType.Scanner && race.getScannerType() == Race.ScannerType.Phone) {
            type = InputMethod.InputType.Camera;
        }

        if(type == InputMethod.InputType.Camera) {
            qrcodeScanner.setVisibility(View.VISIBLE);
            qrcodeScanner.setActivity(raceFinish);
            qrcodeScanner.setRaceTimer(raceTimer);
            qrcodeScanner.startCodeScanner();
            // In camera mode the barcode scanner object still acts as numPad, collecting the
            // decoded text, while the camera view is what the user sees; start() is not called for
            // it.
            numPad = barcodeScanner;
            numPad.setType(type);
        } else {
            if(type == InputMethod.InputType.Numpad) {
                customNumpad.setVisibility(View.VISIBLE);
                numPad = customNumpad;
            } else {
                barcodeScanner.setVisibility(View.VISIBLE);
                barcodeScanner.clearBuffer();
                barcodeScanner.setScannerMode(race.isBluetoothRFIDChipTiming() ? Scanner.ScannerMode.RFID : Scanner.ScannerMode.BarCode);
                barcodeScanner.setRaceTimer(raceTimer);
                numPad = barcodeScanner;
                numPad.setType(type);
            }
            // start() runs only for the numpad and external scanner, which receive keys directly.
            numPad.start();
        }

        numPadVisible = true;

        RelativeLayout.LayoutParams params;

        params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        params.topMargin = 0;

        fastTapLayout.setLayoutParams(params);

        // The camera path skips focus because scans fill the next row themselves.
        if(type != InputMethod.InputType.Camera) {
            Tap tap = raceTimer.getFirstUnassignedTap();
            if (tap != null) {
                numPadFocus = raceTimer.getTapIndex(tap);
            }
        }

        listAdapter.dataSetChanged();

        return numPadVisible;
    }

    /**
     * Restores the grid after the numpad, scanner or camera. resetTapMode must run while
     * numPadVisible is still true, because it clears the input buffer only in that case.
     */
    public void hideNumPad() {
        resetSortOrder(false);
        if(!numPadVisible) {
            return;
        }
        resetTapMode();

        numPadFocus = -1;
        numPadVisible = false;
        // Any placeholder split row from a partial entry is dropped.
        newSplitRow = -1;

        // A visible camera view is checked first, because in camera mode numPad refers to a hidden
        // scanner view.
        if(qrcodeScanner.getVisibility() == View.VISIBLE) {
            qrcodeScanner.stopCodeScanner();
            qrcodeScanner.setRaceTimer(null);
            qrcodeScanner.setVisibility(View.GONE);
        } else {
            numPad.setVisibility(View.GONE);
        }

        boxFrame.setVisibility(View.VISIBLE);

        // numPad is cleared after hiding, so later null checks tell that no input method is
        // active.
        numPad = null;

        RelativeLayout.LayoutParams params;

        params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.fasttap_top_margin);

        fastTapLayout.setLayoutParams(params);

        clearRacerView(false);

        initRacerView(-1);
        listAdapter.dataSetChanged();
        if (fastTapView.getCount() > 2) {
            fastTapView.post(new ListViewRunnable(fastTapView, fastTapView.getCount() - 1));
        }

        // The box clock, stopped in showNumPad, resumes.
        startTimer();
    }

    /**
     * Displays the race control dialog.
     *
     * @param onDialogClick The dialog click listener to use.
     */
    public void openRaceControlDialog(ControlDialog.OnDialogClickListener onDialogClick) {
        // Only one control dialog can be open at a time, because every dialog reuses dlgFrame; a
        // second open is ignored.
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(1);
        controlDialog.setTitle(resources.getString(R.string.choose_race_control));
        controlDialog.setOnDialogClick(onDialogClick);
        // Button ids match the *_BUTTON constants: 1 restart race, 2 restart wave, 3 finish race,
        // 4 and 13 finish or unfinish wave, 5 live results, 7 set sequence, 6 timing mode, 11 or
        // 19 chip timing, 12 external timer, 17 settings.
        controlDialog.addButton(1,
                resources.getString(R.string.Restart_race),
                resources.getString(R.string.False_start));
        // Wave restart is offered only for manual wave starts with a restartable wave, and in
        // split-time mode only when the race start is recorded.
        if ((race.getTimingMode() != Race.TimingMode.SplitTime || race.recordRaceStart()) &&
                race.isManualWaveStart() && race.anyRestartableWaves()) {
            controlDialog.addButton(2,
                    resources.getString(R.string.Restart_wave),
                    resources.getString(R.string.False_start));
        }
        controlDialog.addButton(3,
                resources.getString(R.string.Finish_race),
                resources.getString(R.string.Race_completed));
        // Every button after finish race needs the pro version and a start list.
        if (theApp.isPro()) {
            if (race.useStartList()) {
                if (race.getTimingMode() != Race.TimingMode.SplitTime && race.multiDistance() && race.timeLimited()) {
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
                    // Live results go to devices that are not clients outside at-finish timing.
                    // Otherwise, at-finish races without names in any order get the
                    // sequence-number button.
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
                    // NFC and Bluetooth RFID chips open chip settings; other chip setups open a
                    // chip reader view.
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
        // The status line is set after openDialog, whose resetTapMode doesn't touch it.
        openDialog();
        raceFinish.setStatusText(resources.getString(R.string.race_control));
    }

    /**
     * Lap control dialog.
     */
    public void openLapControlDialog() {
        // Opens the lap control dialog. The buttons are ids 20 to 26, matching MOVE_TONEXT to
        // LAST_LAP. Finish racer starts selected, so the next box tap finishes that racer.
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(4);
        controlDialog.setTitle(resources.getString(R.string.choose_and_tap));
        // Races without a time limit offer pull racer. Time-limited races instead offer set last
        // lap, and only while some distance is unfinished.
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
                // Ids 20, 21, 25 and 24 only set lcMode for the next box tap. Ids 26, 22 and 23
                // act at once through their own confirmations.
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
        // openDialog resets tapMode to 0, so tapMode 6 and lcMode are set after it. Otherwise box
        // taps would not reach doLapControlAction.
        openDialog();
        controlDialog.selectButton(24);
        tapMode = 6;
        lcMode = 3;
        raceFinish.setStatusText(lapControlStatus(24));
    }

    /**
     * Picks a status hint by button id from a string array indexed from id 20. Time-limited races
     * mirror ids from 24 up via 50 - id (24 becomes 26, 26 becomes 24), because those races show
     * the two buttons' texts in the other order. A negative id, or an index past the array, gives
     * the default hint.
     */
    public String lapControlStatus(int buttonId) {
        if (buttonId < 0)
            return getString(R.string.lap_control_status);
        String[] statusMsgs = resources.getStringArray(R.array.lapcontrol_status);
        if (race.timeLimited() && buttonId >= 24) {
            buttonId = 50 - buttonId;
        }
        // For example, id 24 in a race without a time limit gives index 4.
        int statusMessage = buttonId - 20;
        return (statusMessage < statusMsgs.length) ? statusMsgs[statusMessage] : getString(R.string.lap_control_status);

    }

    /**
     * Opens the DNS/DNF/DSQ dialog. Buttons 12, 13 and 14 choose tapMode 3, 4 or 5; box taps in
     * that mode set the racer status, and the status hint is indexed by tapMode - 3.
     */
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
                raceFinish.setStatusText(statusMessages[tapMode - 3]);
            }

            @Override
            public void onLongClick(int buttonId, ControlButton button) { }
            @Override
            public void onCancelClick() {
                closeDnsDnfDsqDialog(false);
            }
        });
        // tapMode is set after openDialog because openDialog resets it. DNS is preselected.
        openDialog();
        controlDialog.selectButton(12);
        tapMode = 3;
        String[] statusMessages = resources.getStringArray(R.array.dnsdnfdsq_status);
        raceFinish.setStatusText(statusMessages[0]);
    }

    public void closeDnsDnfDsqDialog (boolean autoClose) {
        resetTapMode();
        closeDialog(autoClose);
    }

    /**
     * Sets the active column from the position of the given RacerBox.
     */
    private void setActiveColumn(RacerBox racerBox) {
        // Works out which column the box will be in once the dialog takes space, so the rebuild
        // scrolls there.
        Resources res = getResources();
        // The dialog occupies two normal rows plus the fast-tap top margin.
        int buttonHeight = normalModeRowHeight * 2 + res.getDimensionPixelSize(R.dimen.fasttap_top_margin);
        int availableHeight = getAvailableHeight() - buttonHeight;
        // When no full row fits, the active column is left unchanged.
        int rowsPerCol = availableHeight / defaultRowHeight;
        if (rowsPerCol == 0) return;
        ColumnLayout.LayoutParams params = (ColumnLayout.LayoutParams) racerBox.getLayoutParams();
        if (params != null) {
            // The grid index is column * rows + row under the current layout; dividing by rows per
            // column after the dialog gives the new column. For example, x = hMargin + 2 *
            // columnWidth at 6 rows, row 3, is index 15; with 4 rows left it lands in column 3.
            activeColumn = ((params.x - hMargin) / columnWidth * rows + params.y / rowHeight) / rowsPerCol;
        }
    }

    /**
     * Displays the correction dialog for a racer.
     */
    private void openCorrectionDialog(Racer racer, int options, Object context, ControlDialog.OnDialogClickListener onDialogClick) {
        // Correction dialog for a racer without a pending tap. The options bits add buttons as for
        // the tap version; when only one button results, it is clicked at once and no dialog is
        // shown.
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
        // Remembered so the grid rebuilt by openDialog and closeDialog scrolls back to this racer.
        activeRacer = racer;
        if (viewMode == 0 && context instanceof RacerBox) {
            setActiveColumn((RacerBox) context);
        }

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
        // The title shows the tap's sequence, racer and time, or a generic prompt naming the
        // sequence for unassigned taps.
        if (controlDialog != null) {
            return;
        }
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(2);
        Racer racer = thisTap.getRacer();
        String title;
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
        // Tap-based dialogs may have no racer; then activeRacer is null and no scrolling is
        // requested.
        activeRacer = racer;
        if (viewMode == 0 && context instanceof RacerBox) {
            setActiveColumn((RacerBox) context);
        }
        if ((options & 1) != 0) {
            controlDialog.addButton(1,
                    resources.getString(R.string.Cancel_Tap),
                    resources.getString(R.string.Accidental_tap));
        }
        // The swap button is kept so it can be passed to the listener when it is preselected
        // below.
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
        // A single-button dialog is clicked at once, except when the only option is swap. Swap
        // needs the dialog open while the user picks the target.
        if ((controlDialog.getButtonCount() == 1) && (options != 2)) {
            controlDialog.clickButton(controlDialog.getFirstButtonId());
        } else {
            openDialog();
            // When swap is offered without cancel, it is selected and fired immediately. This sets
            // tapMode 1 after openDialog's reset, so the next box tap or bib completes the swap.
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
        // Opens the split results view with a new SplitManager each time. The grid is rebuilt to
        // fit, and the selection jumps to the last tapped racer.
        resetSortOrder(false);
        // The arrow listener is made once and reused. It opens RacerInfo for the row's racer and
        // sets refreshSplits so onStart reloads the results afterwards.
        if (onArrowClick == null) {
            onArrowClick = new View.OnClickListener() {
                public void onClick(View view) {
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
                    refreshSplits = true;
                    raceFinish.startNonResumableActivity(RacerInfo.class, extras, false);
                }
            };
        }
        // This fragment is passed as listener, so onCalculateAdjustedTimes receives the manager's
        // recalculation results.
        splitManager = new SplitManager(null, raceTimer, false, true, this);
        clearRacerView(false);
        initSplitView();
        newSplitRow = -1;
        if (lastTappedRacer != null)
            splitManager.setCurrent(lastTappedRacer);
        splitDataSetChanged(true);
        // The position comes from setCurrent above; postSplitSetSelection scrolls it into view.
        if (lastTappedRacer != null) {
            int totalRows = splitManager.getCurrentPosition();
            postSplitSetSelection(totalRows);
        }
        // The numpad hides the grid, so the grid is only rebuilt when the numpad is closed.
        if (!numPadVisible)
            initRacerView(-1);
        updateSplitStatus(splitManager);
    }

    /**
     * Closes split view.
     */
    public void closeSplitView() {
        // The manager is shut down and dropped, split view hidden and the grid rebuilt at full
        // height. The race's adjust-times and scroll-suspend flags are cleared.
        resetTapMode();
        clearRacerView(false);
        // shutdown gets the activity, which may be null once the fragment is detached.
        if (splitManager != null) {
            splitManager.shutdown(getActivity());
        }
        splitManager = null;
        splitSubview.setVisibility(View.GONE);
        splitDataSetChanged(false);
        if (viewMode == 1) {
            fastTapLayout.setVisibility(View.VISIBLE);
        }
        if (!numPadVisible)
            initRacerView(-1);
        raceFinish.setDefaultStatus();
        race.setAdjustTimes(false);
        race.setSuspendScrolling(false);
    }

    /**
     * Initializes the display for split viewing
     */
    public void initSplitView() {
        // Split view takes the fast-tap area. In fast-tap mode the list is hidden while the split
        // view is shown.
        if (viewMode == 1) {
            fastTapLayout.setVisibility(View.GONE);
        }
        splitSubview.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) splitSubview.getLayoutParams();
        layoutParams.height = getFastTapHeight();
        // Like the fast-tap list, split view loses its top margin under the numpad and shrinks
        // when a dialog or editor shares the area.
        if (numPadVisible) {
            layoutParams.topMargin = 0;
        } else {
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.fasttap_top_margin);
        }
        if (controlDialog != null || (timeEditFragment != null && !numPadVisible)) {
            layoutParams.height -= getDialogHeight();
        }
        splitSubview.setLayoutParams(layoutParams);
        // Sorting done in the list no longer applies once split view takes over, so automatic
        // scrolling resumes.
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
        // Switches between lap and cumulative times while keeping the same racer selected: the
        // racer is read before the refresh and found again after it.
        LapResult lapResult;
        if (splitManager == null) {
            return;
        }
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
        // Recalculates split results after an adjust-times change. With postpone, only the result
        // set is reinitialised and the current racer saved; onCalculateAdjustedTimes later sorts,
        // places and reselects it.
        if (splitManager == null) {
            return;
        }
        LapResult lapResult = splitManager.getCurrentResult();
        if (lapResult != null) {
            currentSplitRacer = lapResult.getRacer();
        } else {
            currentSplitRacer = null;
        }
        splitManager.initResultSet(false);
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
        // Sorts the recalculated results by time, recomputes places and reselects the racer
        // remembered by adjustTimes.
        manager.sortbyTime(true);
        manager.recalcPlace();
        if (currentSplitRacer != null) {
            manager.setCurrentPosition(manager.locateRacerRecord(currentSplitRacer));
        }
        splitDataSetChanged(false);
        updateSplitStatus(manager);
    }

    /**
     * When sorted by time, the status line shows the manager title and the gap to the leader. For
     * example, a positive gap gets an explicit "+" before the formatted time; a zero gap shows the
     * title alone. Other sorts name the sort column instead.
     */
    private void updateSplitStatus(SplitManager manager) {
        if (manager.sortedByTime()) {
            String title = manager.getTitle();
            long timeToLeader = manager.diffToLeader();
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
        // Shows dlgFrame and sizes the view under it. Normal mode rebuilds the grid with two fewer
        // rows, fast-tap mode shrinks the list, and split view moves the dialog below the split
        // list. Call it after controlDialog is set, because it reads the control type.
        raceFinish.lockOrientation();
        dlgFrame.setVisibility(View.VISIBLE);
        // The separator line is shown only when the numpad sits under the dialog.
        dlgFrame.setSeparatorVisibility(numPadVisible ? View.VISIBLE : View.GONE);
        if (viewMode == 0 && splitManager == null) {
            clearRacerView(false);
            initRacerView(-1);
        } else {
            if (splitManager == null) {
                initFastTapView();
            } else {
                // The BELOW rule is cleared with 0 before it is set again to anchor the dialog
                // under the split view.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dlgFrame.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, 0);
                params.addRule(RelativeLayout.BELOW, R.id.splitview);
                dlgFrame.setLayoutParams(params);
                initSplitView();
            }
        }
        // Every dialog opens from a clean tap mode. Callers that need a mode set it after this
        // call.
        resetTapMode();
        raceFinish.onControlOpened(controlDialog.getCtrlType());
    }

    public enum CorrectionSource
    {
        RacerBox,
        FastTap,
        LapControl,
        SplitView,
    }

    /**
     * Hides the active control dialog and restores the layout it shrank. shouldCloseControl also
     * lets the ControlDialog close itself. A frame already hidden only clears the reference and
     * resets the status line.
     */
    public void closeDialog(boolean shouldCloseControl)
    {
        if (controlDialog == null)
            return;

        raceFinish.unlockOrientation();
        // close() is left to the caller's choice; the frame's visibility below then decides how
        // much layout work follows.
        if (shouldCloseControl)
            controlDialog.close();

        if (dlgFrame.getVisibility() == View.GONE)
        {
            controlDialog = null;
            raceFinish.setDefaultStatus();
            return;
        }

        // The activity learns the type while the dialog is still set. The type is read before the
        // field is cleared.
        dlgFrame.setVisibility(View.GONE);
        raceFinish.onControlClosed(controlDialog.getCtrlType());
        int ctrlType = controlDialog.getCtrlType();
        boolean fastTapShown = false;
        // Closing the lap control dialog (type 4) also ends lap control tapping.
        if (ctrlType == 4)
            tapMode = 0;
        // Cleared before the rebuild: with no dialog, normal mode's fast-tap height is 0 and the
        // boxes reclaim the full height.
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
                // The fragment may already be detached when a delayed close arrives, and resizing
                // would need resources.
                if (isAdded())
                    initFastTapView();
            }
            else
            {
                // Place the dialog frame below the fast tap view.
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)dlgFrame.getLayoutParams();
                // In split view the dialog is anchored back below the fast-tap view.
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

    /**
     * Returns 0 when no dialog is open.
     */
    public int selectedControlId()
    {
        if (isControlDialogOpen())
            return controlDialog.getSelectedId();
        else
            return 0;
    }

    /**
     * The editor appears under the fast-tap list or split view, depending on invoker, and any
     * numpad or scanner is hidden while it is open. position is a fast-tap row or, for split view,
     * a full result index.
     */
    public void openTimeEditor(Tap tap, LapResult lapResult, int position,
            CorrectionSource invoker)
    {
        // Only the first call creates and attaches the fragment. Later calls reuse it and just
        // retarget it to the new tap, lap result and invoker.
        if (timeEditFragment == null)
        {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            timeEditFragment = new TimeEditFragment();
            timeEditFragment.setListener(this);
            timeEditFragment.setContextObject(tap);
            timeEditFragment.setContextObject2(lapResult);
            timeEditFragment.setUserObject(invoker);

            // The input view is hidden rather than closed, so closeTimeEditor can show it again
            // with its state intact.
            if (numPadVisible)
            {
                if (race.usePhoneScanner())
                    qrcodeScanner.setVisibility(View.GONE);
                else
                    numPad.setVisibility(View.GONE);
            }

            // Resizing needs timeEditFragment already set so getDialogHeight returns the editor
            // height.
            if (invoker == CorrectionSource.FastTap)
                initFastTapView();
            else
                initSplitView();

            transaction.replace(R.id.timeedit_bottom, timeEditFragment);
            transaction.commit();

            // Split positions count the leader, which is not in splitView, hence position - 1.
            if (invoker == CorrectionSource.FastTap)
                fastTapView.post(new ListViewRunnable(fastTapView, position));
            else if (position > 0)
                splitView.post(new ListViewRunnable(splitView, position - 1));
        }
        else
        {
            timeEditFragment.setContextObject(tap);
            timeEditFragment.setContextObject2(lapResult);
            timeEditFragment.setUserObject(invoker);
            // Reuse case: the editor exists only after onTimeEditViewCreated, so before that only
            // the fragment's context is updated and the view reads it when created.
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

        // 5 is the control type for the time editor, the same value closeTimeEditor passes to
        // onControlClosed.
        raceFinish.onControlOpened(5);
    }

    /**
     * Removes the editor fragment, shows the numpad or scanner again if one was active, and
     * resizes the list or split view the editor came from.
     */
    public void closeTimeEditor()
    {
        // The fallback invoker is used when no fragment is found, for example after a restore.
        CorrectionSource invoker = isSplitViewOpen() ? CorrectionSource.SplitView
                : CorrectionSource.FastTap;
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.timeedit_bottom);
        if (fragment != null)
        {
            // The fragment's user object is the CorrectionSource stored by openTimeEditor.
            invoker = (CorrectionSource)((TimeEditFragment)fragment).getUserObject();
            transaction.remove(fragment);
        }
        // commitAllowingStateLoss does not throw when the state was already saved, so this method
        // may also run during onCreateView restore.
        transaction.commitAllowingStateLoss();
        raceFinish.onControlClosed(5);

        // Both are cleared before the resize, so getDialogHeight and initFastTapView no longer
        // reserve editor space.
        timeEditFragment = null;
        timeEditor = null;

        if (numPadVisible)
        {
            if (race.usePhoneScanner())
                qrcodeScanner.setVisibility(View.VISIBLE);
            else
            {
                numPad.setVisibility(View.VISIBLE);
                // The numpad or scanner is restarted because it was only hidden while the editor
                // was open.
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
        // The editor view exists only now, so its listener, status button, accuracy and starting
        // time are set here rather than in openTimeEditor.
        timeEditor = fragment.getTimeEditor();
        timeEditor.setListener(this);
        Tap tap = (Tap)fragment.getContextObject();
        LapResult lapResult = (LapResult)fragment.getContextObject2();
        setStatusButtonState(tap.getRacer());
        timeEditor.setAccuracy(race.getAccuracy());
        timeEditor.setContextObj(tap);
        // Fast-tap edits and edits without a lap result start from the tap time. Split edits start
        // from the lap result's cumulative time.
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
        // Builds and submits a time change for the edited tap or lap. An invalid fast-tap time
        // shows an alert and keeps the editor open.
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
        // An unknown tap only needs a positive time. A racer's tap must pass canUpdateTapTime,
        // which is given the lap, the old time and the new one.
        if (invoker == CorrectionSource.FastTap)
        {
            if ((tap.isUnknown() && timeValue > 0) || (!tap.isUnknown()
                    && raceTimer.canUpdateTapTime(tap.getRacer(), tap.getLapNumber(), tap.getTapTime(), timeValue)))
            {
                event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_TAP_TIME);
                event.setTap(tap);
            }
            else
            {
                // The editor stays open so the user can correct the value.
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
            // Split view: a result without a racer updates its tap time, a single-lap race updates
            // the race time, and a multi-lap race updates that lap's time.
            if (lapResult.getRacer() == null)
            {
                event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_TAP_TIME);
                event.setTap(lapResult.getTap());
            }
            else if (!race.multiLap())
                event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_RACE_TIME);
            else
            {
                event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_LAP_TIME);
                event.addOption(RaceTimer.OPTION_BROADCAST_RESPONSE);
                event.setLap(lapResult.getRacer().getLap(lapResult.getNumber()));
                // The editor shows cumulative time, but the lap event needs a lap time. For
                // example, a current time of 600,000 ms with a lap time of 120,000 ms, edited to
                // 590,000, gives 590,000 - 600,000 + 120,000 = 110,000.
                timeValue = timeValue - lapResult.getCurrentTime() + lapResult.getLapTime();
                // Keeps the split manager on this lap when the update reloads results.
                if (splitManager != null)
                    splitManager.setKeepCurrentLap(true);
            }
            event.setRacer(lapResult.getRacer());
            // The fast-tap rows for this racer change as well, so they are refreshed on the next
            // update.
            refreshTaps = true;
        }

        // event is non-null whenever closeFragment is still true.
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
            // Items 0, 1 and 2 send statuses 4, 16 and 8, the same codes that box taps send in the
            // DNS, DNF and DSQ modes. Any other item just closes.
            builder.setItems(R.array.dnf_options, (DialogInterface dialog, int which) ->
            {
                RaceEvent event;
                // The editor may have closed while the list was open, so it is checked again.
                if (which < 3 && timeEditor != null)
                {
                    event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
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
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
        else    // Want the "Undo"
        {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
            event.setRacer(racer);
            event.setRacerStatus(0);
            raceTimer.addEvent(event);
            closeTimeEditor();
        }
    }

    @Override
    public void onEditorClose(TimeEditor editor)
    { closeTimeEditor(); }

    /**
     * The status button appears only for a tap with a racer when the race records the last timing
     * point. Its label offers DNS/DNF/DSQ, or undo together with the current state.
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

    /**
     * Switches between large and small buttons and rebuilds the grid; the same size again does
     * nothing.
     */
    public void switchButtonMode(boolean miniButtons)
    {
        if (smallButtons == miniButtons)
            return;

        smallButtons = miniButtons;

        initLayoutParams();
        clearRacerView(false);
        initRacerView(-1);
    }

    /**
     * Removes every box view. With collapse, each listed racer also loses the flags in mask 0xe
     * (saved if any were set), its pending tap and its running correction timer.
     */
    private void clearRacerView(boolean collapse)
    {
        boxLayout.removeAllViews();
        if (racers != null && collapse)
        {
            for (Racer racer : racers)
            {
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

    /**
     * Removes all boxes and cancels every racer's correction timer. The whole pass is retried
     * whenever the racer list changes during iteration.
     */
    private void resetRacerView()
    {
        boxLayout.removeAllViews();
        boolean success = false;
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
     * Returns the view id for a grid cell given as 1-based row and column offset. Index 0 is the
     * unknown box (Integer.MAX_VALUE). For example, row 2, 4 per row, column 1 gives index 5,
     * which is racers.get(4).
     */
    protected int leftBox(int column, int row, int racersPerRow)
    {
        int index = ((row - 1) * racersPerRow + column);
        if (index == 0)
            return Integer.MAX_VALUE;

        return (int)(racers.get(index - 1).getId());
    }

    /**
     * Taps or untaps every live racer in the grid at once. Select creates a tap at the current
     * race offset for each; unselect cancels each pending tap. Returns whether any live racer was
     * found.
     */
    public boolean selectUnselectAll(boolean selectAll)
    {
        long now = System.currentTimeMillis();
        // The same offset, wall-clock now minus race start, is used for every racer so all get the
        // same time.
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
                event = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                Tap tap = race.createTap(0, thisRacer);
                tap.setBibTime(offset);
                event.setTap(tap);
                thisRacer.setPendingTap(tap);
            }
            else if (thisRacer.getPendingTap() != null)
            {
                event = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
                event.setTap(thisRacer.getPendingTap());
                event.setRacer(thisRacer);
                thisRacer.setPendingTap(null);
            }

            if (event != null)
            {
                // Every event except the one for the last list index carries the bulk option.
                if (i < racers.size() - 1)
                    event.addOption(RaceTimer.OPTION_BULK_OPERATION);
                event.setContext(thisRacer.getId());
                raceTimer.addEvent(event);
            }
        }

        return count > 0;
    }

    /**
     * View.OnClickListener method.
     */
    @Override
    public void onClick(View view)
    {
        // Click handler for racer boxes. The current mode decides whether a tap records a time,
        // assigns a tap, swaps, sets a status or runs a lap control action.
        RacerBox box = (RacerBox)view;
        Racer racer = box.getRacer();

        // In normal mode an open dialog blocks box taps. In other modes, such as swap or status,
        // the dialog is waiting for exactly this tap.
        if (tapMode == 0 && controlDialog != null)
            return;

        // A normal tap resets the sort so new rows land at the bottom. Other modes only refresh
        // the list.
        if (tapMode == 0)
            resetSortOrder(false);
        else
            listAdapter.dataSetChanged();

        if (viewMode == 1 || tapMode == 3 || tapMode == 4 || tapMode == 5)
            theApp.getSpp().chimeBell();
        else
            theApp.getSpp().beep();

        // Lap control mode hands the racer to doLapControlAction and records nothing.
        if (tapMode == 6)
        {
            doLapControlAction(racer);
            return;
        }

        // Status modes send a RACER_STATUS event and open the racer's correction window. The
        // unknown box (type 1) has no racer and is ignored.
        if (tapMode == 3 || tapMode == 4 || tapMode == 5)
        {
            if (box.getType() == 1)
                return;

            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
            event.setRacer(racer);
            // Statuses: DNS mode (3) sends 4, DNF mode (4) sends 16 and DSQ mode (5) sends 8.
            int status = 4;
            if (tapMode == 4)
                status = 16;
            else if (tapMode == 5)
                status = 8;
            event.setRacerStatus(status);
            raceTimer.addEvent(event);

            // The tapped box becomes the dialog context, so later corrections act on it.
            if (controlDialog != null)
                controlDialog.setUserContext(box);

            racer.setCorrectionAllowed(true);
            return;
        }

        // The unknown-racer box records a no-bib tap, assigns one to the selected row, or in swap
        // mode moves the dialog's tap to no-bib.
        if (box.getType() == 1)
        {
            // In races that sync in any order, the sequence number is asked for first.
            // onActivityResult stores it on the box and calls onClick again.
            if (race.synchInAnyOrder() && tapMode != 2 && box.getSequence() == 0)
            {
                recordSequenceNumber(box);
                return;
            }

            RaceEvent event;
            Tap tap;
            if (tapMode == 0 || tapMode == 2)
            {
                event = new RaceEvent(RaceEvent.EVENT_TYPE_NOBIB);
                if (tapMode == 0)
                {
                    // The grid uses the box's own tap time relative to race start. Fast-tap mode
                    // records now, with the box's sequence number if one was entered.
                    if (viewMode == 0)
                        tap = race.createTap(box.tapTime - race.getStartTime(), null);
                    else if (box.getSequence() == 0)
                        tap = race.createTap(0, null);
                    else
                        tap = race.createTapWithSequence(box.getSequence(), 0, null);
                }
                else
                {
                    // Select mode assigns the selected row's tap. A missing or unknown row just
                    // leaves the mode.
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

                    event.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
                    resetTapMode();
                }
            }
            else
            {
                // In swap mode the tap to move comes from the dialog context: a tap, or a box's
                // pending tap. Its owner becomes the swap source.
                if (controlDialog == null)
                {
                    box.setSequence(0);
                    return;
                }

                event = new RaceEvent(RaceEvent.EVENT_TYPE_SWAP_TAP);
                tap = tapFromUserContext(controlDialog.getUserContext());
                if (tap != null)
                    event.setSource(tap.getRacer());
                else
                    event.setSource(racerFromUserContext(controlDialog.getUserContext()));

                event.setOptions(RaceTimer.OPTION_SWAP_TO_NOBIB);
            }
            // The sequence is used once; the next tap on this box asks for a new one.
            box.setSequence(0);
            event.setTap(tap);
            raceTimer.addEvent(event);
            return;
        }

        // Taps in any mode other than normal or select, or on a racer with an open correction
        // window or pending time, become corrections instead of new taps.
        if (tapMode != 0 && tapMode != 2 ||
                racer.isTimerRunning() || racer.isTimePending())
        {
            // Racer box is clicked for correction.
            if (tapMode == 1)
            {
                // In swap mode, tapping a different racer who is neither finished nor failed moves
                // the dialog's tap to that racer. Any other tap ends the click.
                boxToCancel = null;
                if (controlDialog != null && controlDialog.getRacer() != racer &&
                        !(racer.isFinished() || racer.isDnfDnsDsq()))
                {
                    RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_SWAP_TAP);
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

            // Cancelling the timer above keeps the window from closing while the correction dialog
            // is open.
            boxToCancel = box;
            // Options 3 offer cancel and swap. 65 offers cancel and edit sequence, for races that
            // sync in any order.
            int dialogOptions = 3;
            if (race.synchInAnyOrder())
                dialogOptions = 65;

            if (racer.getPendingTap() != null)
            {
                Log.d("onClick", String.format("pending tap lap %d, previous lap %d",
                        racer.getPendingTap().getLapNumber(), racer.previousLap()));
                // A pending tap for the latest lap can be cancelled or swapped, and also restarted
                // in a paused interval race. An older lap offers swap or no bib (6).
                if (racer.getPendingTap().getLapNumber() >= racer.previousLap())
                {
                    if (race.isPaused() && race.isIntervalStart())
                        dialogOptions |= 0x20;
                }
                else
                    dialogOptions = 6;

                // The box is taken out of activeBoxes, so rebuilds while the dialog holds it as
                // context don't hand it to another racer.
                activeBoxes.remove(box);
                openCorrectionDialog(racer.getPendingTap(), dialogOptions, box,
                        new ControlDialog.OnDialogClickListener()
                {
                    @Override
                    public void onClick(int button, ControlButton selectedButton)
                    {
                        // The racer and its pending tap are read from the box when the button is
                        // pressed, not when the dialog was opened.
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
            // Unstarted racers can be tapped only in individual-start races, where the tap starts
            // them.
            if (!racer.started() && !race.isIndividualStart())
                return;

            // In chip-start races that time the race start, box taps are ignored until the wave's
            // or race's chip read delay has passed.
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

            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
            event.setContext(box.getId());
            Tap tap;

            // The grid uses the box's tap time. Fast-tap mode records now; with an external timer
            // the bib time is also taken from the local clock.
            if (tapMode == 0)
            {
                if (viewMode == 0)
                    tap = race.createTap(box.tapTime - race.getStartTime(), racer);
                else if (box.getSequence() == 0)
                {
                    tap = race.createTap(0, racer);
                    if (race.useExternalTimer())
                        tap.setBibTime(System.currentTimeMillis() - race.getLocalStartTime());
                }
                else
                    tap = race.createTapWithSequence(box.getSequence(), 0, racer);
            }
            else
            {
                // Select mode attaches this racer to the selected row's tap instead of creating a
                // new one.
                tap = raceTimer.getTapAt(selectedRow);
                if (tap == null)
                    return;

                tap.setRacer(racer);
                event.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
                resetTapMode();
            }
            event.setTap(tap);
            // The tap is stored on the racer before the event is queued, so corrections and
            // updateRacer find it while it is pending.
            racer.setPendingTap(tap);

            if (viewMode == 0)
            {
                // Show the box as pending and reset it after a delay.
                updateRacerBox(box, racer, racer.nextLap());
                // Opens a 5 s correction window for the grid tap.
                startTimer(racer, 5000L);
            }

            raceTimer.addEvent(event);
        }
    }

    /**
     * Opens RecordSequence for a box. The box id is passed as Tag so onActivityResult can find the
     * box and replay the tap. The racer's correction window is marked open meanwhile.
     */
    private void recordSequenceNumber(RacerBox box)
    {
        Racer racer = box.getRacer();
        if (racer != null)
            racer.setCorrectionAllowed(true);

        Intent sequenceIntent = new Intent(raceFinish, RecordSequence.class);
        HashMap<String, Object> data = new HashMap<>();
        data.put("Edit", Boolean.FALSE);
        data.put("Tag", box.getId());
        data.put("Scanner", race.scannerView());
        RaceFinish.addExtrasFromHash(sequenceIntent, data);
        startActivityForResult(sequenceIntent, R.id.sequence);
    }

	/**
	 * Variant for a tap row: Tag is the row index and RacerId names the racer; 0 when there is
	 * none.
	 */
	private void recordSequenceNumber(final Racer racer, final int tag) {
		Intent intent = new Intent(raceFinish, RecordSequence.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Edit", false);
		map.put("Tag", tag);
		map.put("RacerId", racer != null ? racer.getId() : 0L);
		map.put("Scanner", race.scannerView());
		RaceFinish.addExtrasFromHash(intent, map);
		startActivityForResult(intent, R.id.sequence);
	}

	/**
	 * Opens RecordSequence to change a tap's sequence number. Tag carries the current sequence so
	 * the result can find the tap. When names are not synced in any order, the allowed range is
	 * limited. Always returns true.
	 */
	private boolean editSequenceNumber(final Tap tap) {
		Intent intent = new Intent(raceFinish, RecordSequence.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Edit", true);
		map.put("Tag", tap.getSequenceNumber());
		map.put("Sequence", tap.getSequenceNumber());
		map.put("RacerId", tap.getRacerId());
		map.put("Scanner", race.scannerView());
		if (!race.namesInAnyOrder()) {
			map.put("Title", getString(R.string.edit_sequence));
			int minimum;
			// At-finish mode allows the first listed tap's sequence, or 1, as the lowest value.
			// Otherwise the lowest is the sequence after the last synced one. For example, last
			// synced 30 and current 42 allow 31 to 41.
			if (race.isAtFinishTimingMode()) {
				Tap firstTap = raceTimer.getTapAt(0);
				minimum = firstTap != null ? firstTap.getSequenceNumber() : 1;
			} else {
				minimum = raceTimer.getLastSynchedSequence() + 1;
			}
			map.put("Minimum", minimum);
			map.put("Maximum", race.currentSequence() - 1);
		}
		RaceFinish.addExtrasFromHash(intent, map);
		startActivityForResult(intent, R.id.sequence);
		return true;
	}
    
	/**
	 * Handles RecordSequence results (R.id.sequence), RacerInfo results for unknown taps
	 * (R.id.rowimage) and the distance picker (request 26).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R.id.sequence) {
			int sequence = data.getIntExtra("Sequence", 0);
			int tag = data.getIntExtra("Tag", 0);
			// "Edit" separates a new sequence for a tap still to be recorded from a change to an
			// existing tap. "Tag" is a box id, a row index or a sequence, depending on which
			// launcher was used.
			boolean updateTap = data.getBooleanExtra("Edit", false);
			long racerId = data.getLongExtra("RacerId", 0);
			RacerBox box = null;
			// A non-null tap here means another tap already has the chosen sequence.
			Tap tap = raceTimer.findTap(sequence);
			Resources resources = getResources();
			String errorMsg = null;
			if (!updateTap) {
				Racer racer = null;
				if (racerId == 0) {
					box = (RacerBox)boxLayout.findViewById(tag);
					if (box != null) {
						racer = box.getRacer();
						if (racer != null) racer.setCorrectionAllowed(false);
					} else if (tag == Integer.MAX_VALUE) {
						// Just in case - click on dummy box
						Context context = this.getActivity();
						box = new RacerBox(context, false, 1);
					}
				} else {
					racer = race.findRacer(racerId);
					if (racer != null) racer.setCorrectionAllowed(false);
				}
				// Accepted when a sequence was chosen, a box or racer is known and no tap already
				// uses that number.
				if (sequence != 0 && (box != null || racerId != 0) && tap == null) {
					if (box != null) {
						// With the sequence set, onClick no longer asks for it and records the
						// tap.
						box.setSequence(sequence);
						onClick(box);
					} else {
						// Record as finish tap - get tap from tag
						tap = raceTimer.getTapAt(tag);
						if (racer != null && tap != null) {
							tap.setSequenceNumber(sequence);
							// tapMode 8 makes enterBib skip the branch that would ask for a
							// sequence again, so the bib is assigned directly to the row's tap.
							tapMode = 8;
							selectedRow = tag;
							enterBib(racer.getBib(), 0, false);
							resetTapMode();
							listAdapter.dataSetChanged();
						}
					}
				} else {
					// Cancelled or rejected: the racer's correction window ends.
					if (racer != null) {
						correctionTimerExpired(racer.getId());
					}
					if (tap != null) {
						String name;
						if (tap.isUnknown()) {
							name = "";
						} else {
							Racer tapRacer = tap.getRacer();
							name = tapRacer.getDisplayName();
						}
						errorMsg = String.format(resources.getString(R.string.sequence_error), sequence, name);
						raceFinish.showAlert(errorMsg, false);

						// On a duplicate, the row's tap is made unknown again, losing its racer,
						// so it can be reassigned.
						tap  = raceTimer.getTapAt(tag);
						if (tap != null) {
							// Set to new unknown
							tap.setUnknown(true);
							tap.setRacer(null);
							tap.save();
						}
					}

					// Cancelling a new sequence for a racer's row deletes that tap.
					if(sequence == 0 && racerId != 0) {
						tap = raceTimer.getTapAt(tag);
						if(tap != null) {
							// remove the original tap
							raceTimer.synchDeleteTap(tap);
						}						
					}
					listAdapter.dataSetChanged(); // always update after a cancel
				}
			} else {
				// An edit cancelled with sequence 0: Tag holds the edited tap's sequence, and
				// updateRacer is called with no flags to restore the racer's display.
				if(sequence == 0) {
					tap = raceTimer.findTap(tag); // in this case tag is the sequence of the tap being edited
					if(tap.getRacer() != null && tap.getRacer().isCorrectionAllowed()) {
						// Update racer status
						updateRacer(tap.getRacerId(), 0, 0, tap.getSequenceNumber());
					}
					return;
				}

				boolean namesInAnyOrder = race.namesInAnyOrder();
				// With names in any order, the sequence is changed locally, and a duplicate is
				// refused with an alert. Otherwise a CHANGE_TAP_SEQUENCE event goes to the race
				// timer after 250 ms.
				if (namesInAnyOrder) {
					Racer racer = null;
					if (tap != null) {
						String name;
						if (tap.isUnknown()) {
							name = "";
						} else {
							Racer tapRacer = tap.getRacer();
							name = tapRacer.getDisplayName();
						}
						errorMsg = String.format(resources.getString(R.string.sequence_error), sequence, name);
						raceFinish.showAlert(errorMsg, false);

						tap  = raceTimer.findTap(tag); // tap being edited
						if (tap != null) {
							if (!tap.isUnknown()) {
								restartCorrectionTimer(tap.getRacer());
							}
						}
						return;
					} else if (tag != 0) {
						// A non-zero tag is the sequence of the tap being edited. Otherwise the
						// racer's last tap is used.
						tap = raceTimer.findTap(tag); // edit the tap with actual sequence in tag
					} else if (racerId != 0) {
						racer = race.findRacer(racerId);
						tap = raceTimer.findRacerLastTap(racer);
					}
					
					if (tap != null) {
						tap.setSequenceNumber(sequence);
						tap.save();
						// The racer's correction window restarts so the edited tap stays
						// correctable a little longer.
						if (!tap.isUnknown()) {
							racer = tap.getRacer();
							restartCorrectionTimer(racer);
						}
					}
					
				} else {
					RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_CHANGE_TAP_SEQUENCE);
					event.setSequence(tag);
					event.setNewSequence(sequence);
					raceTimer.addEventAfterDelay(event, 250);
				}
				listAdapter.dataSetChanged(); // always update after a cancel
			}
		} else if (requestCode == R.id.rowimage) {
			// RacerInfo returns the row index as Tag and the chosen racer id as RID. Only unknown
			// taps within range are assigned.
			if(resultCode == Activity.RESULT_OK) {
				long tag = data.getLongExtra("Tag", -1);
				long racerId = data.getLongExtra("RID", 0);
				String chip = data.getStringExtra("ChipId");
				// Record tap to selected racer
				if (tag >= 0 && tag < raceTimer.getTapCount() && racerId > 0) {
					Tap tap = raceTimer.getTapAt((int)tag);
					if (tap.isUnknown()) {
						// Record as finish tap
						Racer racer = race.findRacer(racerId);
						if (racer != null) {
							RaceEvent event;
							// In chip-timed races with a chip id, the racer's chip detections are
							// assigned by the racer's RFID tag. Otherwise the row's tap becomes an
							// ordinary assigned tap that also checks the start list.
							if(race.chipTiming() && !TextUtils.isEmpty(chip)) {
								event = new RaceEvent(RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER);
								event.setRacer(racer);
								event.setChipId(racer.getRfidTag());
							} else {
								tap.setRacer(racer);
								racer.setPendingTap(tap);
								event = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
								event.setContext(racerId);
								event.setOptions(RaceTimer.OPTION_ASSIGN_TAP | RaceTimer.OPTION_CHECK_STARTRESULT_LIST);
								event.setTap(tap);
							}
							// Queued after 100 ms rather than at once.
							raceTimer.addEventAfterDelay(event, 100);
						}
					}
					resetTapMode();
				}
			}
		} else if (requestCode == 26) {
			// select list
			if(resultCode == Activity.RESULT_OK) {
				// Indexes point into the distances list that onSetLastLap handed to the picker, so
				// that list is replaced by the chosen subset.
				int[] indexes = data.getIntArrayExtra("Indexes");
				ArrayList<Distance> selectedDistances = new ArrayList<Distance>();
				String msg = "\n\n";
				if (distances != null && indexes != null) {
					for(final int index : indexes) {
						final Distance distance = distances.get(index);
						selectedDistances.add(distance);
						msg += distance.getName() + "\n";
					}
				}
				distances = selectedDistances;
				// The confirmation is tagged 26, which confirmedClicked and confirmedCancelled
				// recognise. An empty choice clears the list.
				if (distances.size() > 0) {
					raceFinish.showConfirmDialog(getString(R.string.set_distance_last_lap) + msg, requestCode, getString(R.string.OK), getString(R.string.Cancel));
				} else {
					distances = null;
					return;
				}
			} else {
				distances = null;
				return; 
			}			
		}
	}
	
	/**
	 * Handles confirmations tagged 26 (set last lap for the chosen distances), 22 (all to lead
	 * lap) and 23 (zero-lap racers to DNS).
	 */
	public void confirmedClicked(final long tag) {
		if (tag == 26) {
			if (distances != null && !distances.isEmpty()) {
				for (Distance distance : distances) {
					setDistanceLastLap(distance);
				}
				distances = null;
				clearRacerView(false);
				initRacerView(-1);
			}
		} else if (tag == 22) {
			// Closing the lap control dialog also clears lap control tapMode, via ctrl type 4.
			RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_MOVE_TO_LEAD_LAP);
			raceTimer.addEvent(event);
			closeDialog(true);
		} else if (tag == 23) {
			RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_SET_ZERO_LAPS_DNS);
			raceTimer.addEvent(event);
			closeDialog(true);
		}
	}
	
	/**
	 * Cancelling the last-lap picker drops the chosen distances. Cancelling 22 or 23 unselects the
	 * button and restores the lap control hint.
	 */
	public void confirmedCancelled(final long tag) {
		if (tag == 26) {
			distances = null;
		} else if (tag == 22 || tag == 23) {
			// Reset after cancel
			if (controlDialog != null) {
				controlDialog.unselect();
				raceFinish.setStatusText(lapControlStatus(-1));
			}
		}
	}

	/**
	 * The leader's current lap becomes the distance's last lap. It is saved locally and also sent
	 * as an event whose Lap carries that number.
	 */
	private void setDistanceLastLap(final Distance distance) {
		int leaderLap = distance.getLeaderCurrentLap();
		distance.setLastLap(leaderLap);
		distance.save();
		RaceEvent lastlapevent = new RaceEvent(RaceEvent.EVENT_TYPE_SET_DISTANCE_LASTLAP);
		lastlapevent.setDistance(distance.getId());
		Lap lap = new Lap(race.getId(), 0, leaderLap); // Passed Lap is estimate for leader
		lastlapevent.setLap(lap);
		raceTimer.addEvent(lastlapevent);
	}
	
	/**
	 * Runs the lap control action chosen by lcMode on the tapped racer. Modes 1 and 3 reuse the
	 * correction handler's skip-lap (8) and finish (16) actions. Modes 5 to 7 act when their
	 * button is pressed, so box taps do nothing in them.
	 */
	private void doLapControlAction(final Racer racer) {
		switch(lcMode) {
		case 1:
			onCorrectionClicked(8, null, racer, CorrectionSource.LapControl);
			break;
		case 2:
			// Pull racer finishes the racer with the laps-behind option and closes the dialog.
			RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_FINISH_RACER);
			event.setRacer(racer);
			event.setOptions(RaceTimer.OPTION_LAPS_BEHIND);
			raceTimer.addEvent(event);
			closeDialog(true);
			break;
		case 3:
			onCorrectionClicked(16, null, racer, CorrectionSource.LapControl);
			break;
		case 4:
			final RaceEvent removeEvent = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_SKIP_LAP);
			removeEvent.setRacer(racer);
			raceTimer.addEvent(removeEvent);
			closeDialog(true);
			break;
		}
	}

	/**
	 * With more than one distance, a multi-select picker lists unfinished distances with their
	 * leader laps, and the result comes back as request 26. A single distance is confirmed with a
	 * simple alert.
	 */
	private void onSetLastLap(final ControlDialog dialog) {
		final Resources resources = getResources();
		if (race.multiDistance() && race.raceDistances().size() != 1) {
			closeDialog(true);
			Intent intent = new Intent(raceFinish, ListPicker.class);
			HashMap<String, Object> b2 = new HashMap<String, Object>();
			b2.put("Title", resources.getString(R.string.select_distance));
			b2.put("MultiSelect", true);
			b2.put("First", 1);
			b2.put("Last", 0);
			b2.put("Tag", 26);
			b2.put("Header", true);
			b2.put("Column1", resources.getString(R.string.Distance));
			b2.put("Column2", resources.getString(R.string.Leader_lap));
			b2.put("Help", resources.getString(R.string.select_distance_last_lap));
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> items2 = new ArrayList<String>();
			// The list is sorted by name before its rows are built, so the picker's indexes refer
			// to this sorted list.
			distances = raceTimer.getUnfinishedDistances(true, true);
			Collections.sort(distances, new DistanceNameComparator());
			for (Distance distance : distances) {
				int leaderLap = distance.getLeaderCurrentLap();
				items.add(distance.getName());
				items2.add(Integer.toString(leaderLap));
			}
			b2.put("Extras", items);
			b2.put("Column2Values", items2);
			RaceFinish.addExtrasFromHash(intent, b2);
			startActivityForResult(intent, 26);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(raceFinish);
			builder.setMessage(resources.getString(R.string.timelimited_set_last_lap));
			builder.setPositiveButton(resources.getString(R.string.OK), (dialog1, which) -> {
                Distance distance = (Distance) race.raceDistances().get(0);
				setDistanceLastLap(distance);
				dialog1.dismiss();
				closeDialog(true);
			}
			);
			// Cancel keeps the dialog open with nothing selected.
			builder.setNegativeButton(resources.getString(R.string.Cancel), (dialog12, which) -> {
				dialog.unselect();
				raceFinish.setStatusText(lapControlStatus(-1));
				dialog12.dismiss();
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
	}
	
	/**
	 * Asks for confirmation with tag 22; confirmedClicked sends the event.
	 */
	private void onAllToLeadLap(final ControlDialog dialog) {
		raceFinish.showConfirmDialog(getString(R.string.move_to_lead_lap), 22L, getString(R.string.OK), getString(R.string.Cancel));
	}
	
	/**
	 * Asks for confirmation with tag 23; confirmedClicked sends the event.
	 */
	private void onMarkAllDns(final ControlDialog dialog) {
		raceFinish.showConfirmDialog(getString(R.string.mark_all_dns), 23L, getString(R.string.OK), getString(R.string.Cancel));
	}
	
	/**
	 * Called after the race timer has processed a tap or correction. Redraws the racer's box or
	 * list row, manages numpad focus and scrolls the list and split view. boxId is the racer id.
	 * updateFlags are bit flags tested one at a time. tapIndex is 1-based, and 0 means no tap row.
	 */
	public void updateRacer(final long boxId, final long passedTime, final long updateFlags, int tapIndex) {
		int listPos = -1;
		boolean updateAdaptor = false;
		Racer racer = null;
		// Grid branch: only when the boxes are visible and the race uses a start list.
		if (!numPadVisible && race.useStartList()) {
			RacerBox racerBox = null;
			if (boxId > 0) {
				racerBox = (RacerBox)boxLayout.findViewById((int)boxId);
			}
			if (racerBox != null) {
				// An invisible box belongs to a zombie. It is shown again unless the racer has
				// finished.
				boolean familyView = racerBox.getVisibility() == View.INVISIBLE;
				racer = racerBox.getRacer();
				if (familyView && !racer.finished()) {
					racer.setZombie(false);
					racerBox.setVisibility(View.VISIBLE);
				}

				// Pending time: yellow box. The list target is its last row.
				if (racer.isTimePending()) {
					racerBox.setBackgroundResource(lapImages[6]);
					if (racer.getCurrentLap() > 0) {
						racerBox.setTime(timePending);
					} else {
						if (smallButtons) {
							racerBox.setDistText("");
						}
						racerBox.setStatus(startPending);
					}
					listPos = fastTapView.getCount() - 1;
				} else if((updateFlags & 0x1L) != 0) {
					updateRacerBox(racerBox, racer, racer.getCurrentLap());
					startTimer(racer, 5000L);
					if(racer.failed()) {
						racerBox.setBackgroundResource(lapImages[6]);
						if(!racer.DNF() || !racer.getDistance().isTimeLimited()) {
							racerBox.setTime(racer.formatState());
						} else {
							// For example, leader on lap 10 and racer's current lap 8 gives 10 -
							// (8 - 1) = 3 laps behind.
							int lapsBehind = racer.getDistance().getLeaderLap() - (racer.getCurrentLap() - 1);
							String text = "";
							if (lapsBehind > 0) {
		                        text = getResources().getQuantityString(R.plurals.laps_behind, lapsBehind, lapsBehind);								
							}
							racerBox.setTime(text);
						}
					} else {
						if(racer.getCurrentTime() > 0) {
							// Bit 0x20 also turns the box yellow.
							if ((updateFlags & 0x20L) != 0) racerBox.setBackgroundResource(lapImages[6]);
							racerBox.setTime(racer.formatCurrentTime());
							updateStatus(racer);
							// Bit 0x100 with a tap index scrolls the list to that tap. At-finish
							// lists use the raw 1-based index as the cap. For example, tapIndex 7
							// in a 20-row list gives min(6, 19) = 6.
							if((updateFlags & 0x100L) != 0 && tapIndex > 0) {
								int index = (race.isAtFinishTimingMode() ? 0 : 1);
								listPos = Math.min(tapIndex - 1, fastTapView.getCount() - index);
								// Scroll only when the row is not visible
								if (fastTapView.getFirstVisiblePosition() <= listPos && fastTapView.getLastVisiblePosition() >= listPos) {
									listPos = -1;
								}
							}
						} else {
							racerBox.setTime("");
						}
					}
				} else if(racer.isTimerRunning() && (updateFlags & 0x40L) == 0) {
					// A correction window still running shows its time in yellow, unless bit 0x40
					// is set.
					racerBox.setBackgroundResource(lapImages[6]);
					if(race.relayRace()) racerBox.setText(racer.getBib(), racer.getName());
					if(racer.getCurrentTime() > 0) {
						racerBox.setTime(racer.formatCurrentTime());
						updateStatus(racer);
					} else {
						racerBox.setTime("");
					}
				} else {
					// Bit 0x1000 keeps or starts the window and redraws the box. Without it the
					// window is closed now and the list scrolls to the bottom on connected or
					// hardware setups.
					if((updateFlags & 0x1000L) != 0) {
						if (!racer.isTimerRunning()) startTimer(racer, 5000L);
						updateRacerBox(racerBox, racer, racer.getCurrentLap());
						if(racer.getCurrentTime() > 0) {
							racerBox.setTime(racer.formatCurrentTime());
						}
					} else {
						racer.cancelTimer();
						correctionTimerExpired(boxId);
						// Scroll to bottom of the list
						if ((race.chipTiming() || race.useStartGate() || race.getRole() != Race.DeviceRole.Standalone) && viewMode != 0) {
							listPos = fastTapView.getCount() - 1;
						}
					}
					updateStatus(racer);
				}
			} else {
				if (boxId > 0) {
					// A racer without a box: standalone races without chips, or bit 0x200, rebuild
					// the grid unless bit 0x2000 is set. Otherwise only the racer's correction
					// window is closed.
					if ((!race.chipTiming() && race.getRole() == Race.DeviceRole.Standalone) || (updateFlags & 0x200L) != 0) {
						if((updateFlags & 0x2000L) == 0) {
							clearRacerView(false);
							initRacerView(-1);
						}
					} else {
						// Racer without a box got a new tap
						racer = race.findRacer(boxId);
						correctionTimerExpired(racer);
						updateStatus(racer);
						// Scroll to bottom of the list
						if (viewMode != 0) {
							listPos = fastTapView.getCount() - 1;
						}						
					}
				} else if ((updateFlags & 0x40L) == 0) {
					// No racer and bit 0x40 clear: scroll to the last row and show the first
					// unassigned tap in the status line.
					listPos = fastTapView.getCount() - 1;
					if(listPos != -1) {
						Tap tap = raceTimer.getFirstUnassignedTap();
						if(tap != null) raceFinish.updateStatus(tap);
					}
				}
			}
		} else if (numPadVisible) {
			// Numpad branch: bit 0x40 clear lets focus follow new taps.
			if((updateFlags & 0x40L) == 0) {
				if (numPadFocus == -1) {
					// Not counting yet - scroll to first unassigned tap
					Tap firstUnassigned = raceTimer.getFirstUnassignedTap();
					// Without focus, the first unassigned tap takes it and is scrolled to when off
					// screen. With no unassigned tap, bit 0x80 scrolls to the last tap instead.
					if (firstUnassigned != null) {
						numPadFocus = raceTimer.getTapIndex(firstUnassigned);
						if (!isSplitViewOpen() && numPadFocus >= 0 && ( 
								fastTapView.getFirstVisiblePosition() > numPadFocus || 
								fastTapView.getLastVisiblePosition() < numPadFocus)) {
							listPos = numPadFocus;
						}
					} else if (!isSplitViewOpen() && (updateFlags & 0x80L) != 0) {
						listPos = raceTimer.getTapCount() - 1;
					}
				} else if(numPadFocus < raceTimer.getTapCount()) {
					// With focus on a tap and something already typed, the buffer is re-entered at
					// the end of this method when the update concerns the focused row or no row
					// (tapIndex 0), unless bit 0x400 or 0x800 is set.
					if((updateFlags & 0x400L) == 0 && (updateFlags & 0x800L) == 0 &&
							!numPad.getBuffer().isEmpty() && (numPadFocus == tapIndex - 1 || tapIndex == 0) ) {
						// Re-enter the pending numpad buffer at the end
						updateAdaptor = true;
					}					
				} else {
					// Focus past the end of the list means the focused tap disappeared.
					resetTapMode();
					numPadFocus = -1;
				}
			}
			if (boxId != 0) {
				Racer tappedRacer = race.findRacer(boxId);
				if (tappedRacer != null) {
					// In split view a racer with pending time is not followed. Otherwise the
					// racer's position is requested and bit 0x80 scrolls to the last row.
					if (splitManager != null) {
						if (!tappedRacer.isTimePending()) {
							racer = tappedRacer;
						}
					} else {
						if (tappedRacer.getCurrentTime() > 0) {
							updateStatus(tappedRacer);
						}
						if (listPos == -1 && (updateFlags & 0x80L) != 0) {
							listPos = fastTapView.getCount() - 1;
						}
						racer = tappedRacer;
					}
					// In automatic master/helper mode, the racer's last tap is queued for the
					// server unless it came from the master reader.
					if (isAutoMasterHelper()) {
						Tap tap = raceTimer.findRacerLastTap(racer);
						if (tap != null) {
							if (tap.getTapTime() > 0 && !RaceUtils.isMasterReader(tap.getReader())) {
								theApp.getDatabase().insertTapToClientQueue(tap);
								raceTimer.sendToServer(false);
							}
						}
					}
				}
			} else if (listPos == -1 && (updateFlags & 0x80L) != 0) {
				listPos = fastTapView.getCount() - 1;
			}
		} else {
			// Remaining case, the grid without a start list: update the position and scroll to the
			// last row.
			if (boxId > 0) {
				racer = race.findRacer(boxId);
				if (racer != null && racer.getCurrentTime() > 0) {
					updateStatus(racer);
				}
			}
			listPos = fastTapView.getCount() - 1;
		}

		if (viewMode != 0) {
			// The list is rebuilt only for updates that name a tap row. Scrolling is skipped while
			// the user's sort has suspended it.
			if(tapIndex != 0) {
				listAdapter.dataSetChanged();
				refreshTaps = false;
			}
			if (listPos >= 0 && !race.isSuspendScrolling()) {
				fastTapView.post(new ListViewRunnable(fastTapView, listPos));
			}
		}
		// A refresh requested earlier, for example by a split-view time edit, is applied here.
		if (viewMode == 1 && refreshTaps) {
			listAdapter.dataSetChanged();
			refreshTaps = false;
		}	
		if (splitManager != null) {
			if (!race.isSuspendScrolling()) {
				// Split view follows the racer once it has passed at least one lap. Otherwise the
				// results are just reloaded. When scrolling is suspended, only the status line
				// updates.
				if (racer != null && racer.getCurrentLap() > 1) {
					splitManager.setCurrent(racer);
				} else {
					splitManager.initResultSet(false);
				}
				// Bit 0x1 re-sorts results by time when that is the current order.
				if (splitManager.sortedByTime() && (updateFlags & 0x1L) != 0) {
					splitManager.sortbyTime(true);
				}
				splitDataSetChanged(false);
				if (racer != null && !racer.isTimePending()) {
					postSplitSetSelection(splitManager.getCurrentPosition());
				} else {
					postSplitSetSelection(splitManager.resultSetSize() - 1);
				}
				newSplitRow = -1; // reset after scroll
			} 
			updateSplitStatus(splitManager);
		}
		// Remembered so openSplitView can start at this racer.
		lastTappedRacer = racer;
		
		// The pending numpad entry is applied last, once focus and list state are current.
		if (numPadVisible && updateAdaptor) {
			numPadEnterClicked(numPad, numPad.getBuffer());
		}
	}

	/**
	 * Rebuilds the grid so racers of the restarted wave show their new state; skipped under the
	 * numpad.
	 */
	public void waveRestarted(long time) {
		if (!numPadVisible) {
			clearRacerView(false);
			initRacerView(-1);
		}
	}

	/**
	 * Called when a swap has been processed. Closes the dialog, replays queued follow-ups and
	 * leaves swap mode. On failure, the box with boxId goes yellow again with its pending tap
	 * (found by groupIdx as sequence) and a 5 s window.
	 */
	public void swapCompleted(boolean succeeded, long boxId, long time, int groupIdx) {
		TapError err;
		RacerBox box = null;
		if (controlDialog != null) {
			// The box is taken from the dialog context before closeDialog clears the dialog.
			if (controlDialog.getUserContext() instanceof RacerBox) {
				box = (RacerBox)controlDialog.getUserContext();
			}
			closeDialog(true);
		}
		
		while ((err = postSwapQ.poll()) != null) {
			// Post command 1 restores the saved mode and row, then enters the bib again now that
			// the clearing swap is done.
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
		// resetTapMode runs after the replay, because enterBib picks its target from the restored
		// tapMode.
		resetTapMode();
		if (succeeded) {
			if (box != null) {
				Racer racer = box.getRacer();
				// A successful swap gives the box's racer a short 2 s window, unless its time is
				// still pending.
				if (racer != null && racer.isCorrectionAllowed() && !racer.isTimePending()) {
					startTimer(racer, 2000L);
				}
			}
		}
		else {
			RacerBox errBox = (RacerBox)boxLayout.findViewById((int)boxId);
			if (errBox != null) {
				startTimer(errBox.getRacer(), 5000L);
				errBox.getRacer().setPendingTap(raceTimer.findTap(groupIdx));
				errBox.setBackgroundResource(lapImages[6]);
			}
		}
	}

	/**
	 * Called when a status change has been processed; closes any dialog and leaves the status
	 * mode.
	 */
	public void statusCompleted(final long boxId, long time, int groupIdx) {
		if (controlDialog != null) {
			closeDialog(true);
		}
		resetTapMode();
	}
	
	/**
	 * Forces the list back to ascending sequence order and redraws it and the header. Skipped when
	 * the fragment is detached.
	 */
	public void reloadTaps() {
		if (isAdded()) {
			resetSortOrder(true);
		}
	}
	
	/**
	 * Rebuilds the grid (unless the numpad hides it), reloads the tap list and refreshes split
	 * view.
	 */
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
	 * True for helper devices in helper auto mode, or servers in master auto mode, as long as
	 * neither chips nor a scanner feed taps.
	 */
	private boolean isAutoMasterHelper() {
		return ((race.getRole() == DeviceRole.Client && race.isHelperAutoMode()) || (race.getRole() == DeviceRole.Server && race.isMasterAutoMode())) && !race.chipTiming() && !race.useScanner();
	}

	/**
	 * Ends the correction window of the racer with this id. A box drops its time, and a done
	 * racer's box becomes an invisible zombie. Otherwise status text and background are restored
	 * as in initRacerBox. In auto master/helper mode the result is then sent on.
	 */
	public void correctionTimerExpired(long boxId) {
		RacerBox box = (RacerBox)boxLayout.findViewById((int)boxId);
		Racer racer = null;
		if (box != null) {
			racer = box.getRacer();	
			racer.setCorrectionAllowed(false);
			String status;
			box.setTime("");	
			// Zombie boxes keep their grid slot, and the page count shrinks to the live racers.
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
					if (!smallButtons || showRaceFinish() || currentLap == 0) {
						box.setStatus(status, false);
					}
					else {
						box.setStatus("", false);
					}
				}
				// Same background rule as initRacerBox: plain for lap 0 or the chip-start wait,
				// otherwise the lap colour.
				if ((currentLap == 0) || useGrayButtonBackground(racer)) {
					box.setBackgroundResource(lapImages[5]);					
				}
				else {
					box.setBackgroundResource(lapImages[(currentLap - 1) % 5]);
				}
			}
			// The pending tap is cleared and the racer saved, so the closed window persists.
			racer.setPendingTap(null);
			racer.save(false, false);
		}
		if (!numPadVisible) {
			// In auto modes, failed racers have their status queued for the server or helpers, and
			// other racers their last tap unless it came from the master reader. Skipped while the
			// numpad is shown.
			if ((race.getRole() == DeviceRole.Client && race.isHelperAutoMode()) || (race.getRole() == DeviceRole.Server && race.isMasterAutoMode())) {
				if (racer == null) {
					racer = race.findRacer(boxId);
				}
				if (racer != null) {
					if (racer.isDnfDnsDsq()) {
						if (race.getRole() == DeviceRole.Client || (race.getRole() == DeviceRole.Server && race.isMasterAutoMode())) {
							Log.d("setStatus", String.format("Send racer %s status to %s", racer.getDisplayName(), (race.getRole() == DeviceRole.Server ? "helpers" : "master")));
							FenraroApplication.getInstance().getDatabase().insertStatusToClientQueue(racer.getId(), Racer.statusToInt(racer.getStatus()));
							// A server sends at once; helpers only in helper auto mode.
							if (race.getRole() == DeviceRole.Server || race.isHelperAutoMode()) {
								raceTimer.sendToServer(false);
							}
						}
					}
					else if (!race.chipTiming() && !race.useScanner()) {
						Tap tap = raceTimer.findRacerLastTap(racer);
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
	 * Ends a correction window for a racer without a box: a done racer becomes a zombie, and the
	 * window and pending tap are cleared and saved.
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

	/**
	 * Asks whether to cancel a tap. The message names the sequence, time and racer, or only what
	 * is known for unknown or untimed taps. Yes and No go to onClick(DialogInterface), where
	 * BUTTON_POSITIVE (-1) reaches onSelection's cancel case.
	 */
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
			// A tap without a time is described as the racer's last tap.
			if (tap.getTapTime() <=0) {
				errTxt = resources.getString(R.string.cancel_last_tap);
			}
			if (race.useBibs()) {
				String bib = racer.getDisplayName();
				// Split view shows the racer's cumulative time rather than the tap's clock time.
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
		// This fragment is the DialogInterface.OnClickListener for both buttons.
		alertdialogbuilder.setPositiveButton(resources.getString(R.string.Yes), this);
		alertdialogbuilder.setNegativeButton(resources.getString(R.string.No), this);
		AlertDialog alertdialog = alertdialogbuilder.create();
		alertdialog.setCanceledOnTouchOutside(false);
		alertdialog.show();
	}
	

	/**
	 * Carries out a correction-dialog button. Button 0 comes from the dialog's cancel. The other
	 * ids are the option bits chosen when the dialog was opened.
	 */
	private void onCorrectionClicked(int clickedButton, Tap tap, Racer racer, CorrectionSource source) {
		RaceEvent event = null;
		switch (clickedButton) {
		case 0: // Back 
			// Backing out of a normal or select dialog is handled like the Negative button (-2).
			// In swap mode it ends the swap as if it succeeded.
			if (tapMode == 0 || tapMode == 2) {
				onSelection(-2, false);
			}
			else if (tapMode == 1){
				swapCompleted(true, 0, 0, 0);
			}
        	raceFinish.setDefaultStatus();
			break;
		case 1: // Cancel Tap
			// An untimed tap in a dialog with more than one button is cancelled without asking.
			// Otherwise a confirmation popup is shown.
			if ((tap == null || tap.getTapTime() <= 0) && controlDialog.getButtonCount() != 1) {
				this.onSelection(-1, true);
			}
			else {
				showCancelTapPopup(tap, source);
			}
			raceFinish.lockNumPad(false);
			break;
		case 2:  // Swap
			// Only the mode is set; the next box tap, bib or split bib names the target racer.
			tapMode = 1;
			break;
		case 4:
			// No bib detaches the tap from the racer. Reporting a failed swap then puts the
			// racer's box back into its yellow correction state.
			event = new RaceEvent(RaceEvent.EVENT_TYPE_NOBIB);
			event.setTap(tap);
			event.setRacer(racer);
			raceTimer.addEvent(event);
			boxToCancel = null;
			swapCompleted(false, racer.getId(), 0, 0);
			break;
		case 8:
		case 16: // racer status 
			if (clickedButton == 8) {
				event = new RaceEvent(RaceEvent.EVENT_TYPE_SKIP_LAP); 
			}
			else {
				event = new RaceEvent(RaceEvent.EVENT_TYPE_FINISH_RACER); 
			}
			event.setTap(tap);
			event.setRacer(racer);			
			// The event is queued only when there is a racer. A new 5 s window is opened first so
			// the result stays correctable.
			if (racer != null) {
                // RaceTimer.OPTION_RESET_LAPTIME tells the status event that the racer still had an
                // open correction window or a pending tap.
                if (racer.isCorrectionAllowed() || racer.isTapPending()) {
                    event.setOptions(RaceTimer.OPTION_RESET_LAPTIME);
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
			event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACER);
			event.setTap(tap);
			event.setRacer(racer);
			raceTimer.addEvent(event);
			boxToCancel = null;
			closeDialog(true);
			break;
		case 64:  // Edit Sequence Number
			// Editing continues in RecordSequence; the dialog closes now.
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
	
	/**
	 * Ends a correction dialog. which is -1 (the popup's Yes) to cancel the tap, or anything else
	 * to keep it. The subject is the pending box, else the tap being cancelled, else the dialog
	 * racer.
	 */
	private void onSelection(int which, boolean dismiss) {
		Racer racer = null;
		RacerBox box = boxToCancel;
		Tap tap = null;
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
		case -1: // Cancelled
			RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
			// For a box, the event carries the box id and the racer's pending tap is dropped.
			if (box != null) {
				event.setContext(box.getId());
				racer.setPendingTap(null);
			}
			event.setTap(tap);
			event.setRacer(racer);
			// Removing a row at or above the numpad focus moves focus up one. Removing the focused
			// row clears focus and buffer. For example, focus 5 with index 3 cancelled becomes 4.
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
				// Keeping the tap gives the racer a fresh 3 s window, unless its time is pending.
				if (box != null || (racer != null && racer.isCorrectionAllowed())) {
					if (!racer.isTimePending()) {
						startTimer(racer, 3000L);						
					}
				}
		}
    	boxToCancel = null;
    	tapToCancel = null;
		// activeRacer is set before closeDialog, so the grid rebuilt there scrolls back to this
		// racer.
		activeRacer = racer;	
		closeDialog(dismiss);
		// After a cancel, any open time editor for the tap is closed too.
		if (which == -1) {  // cancelled
			if (isTimeEditorOpen()) {
				closeTimeEditor();
			}
        	resetTapMode();
		}	
        // On devices other than x86, the numpad screen returns to sensor portrait once the dialog
        // is gone.
        if (numPadVisible && !theApp.isAndroid_x86()) {
        	raceFinish.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);			
        }
	}


	/**
	 * Both popup buttons pass their DialogInterface button constant straight to onSelection.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		onSelection(which, true);
		dialog.dismiss();
	}

	/**
	 * Selects a tap row to receive the next bib or box tap. With the numpad shown, focus moves to
	 * the row and the buffer is preloaded with the row's current bib, or emptied.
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

	/**
	 * Returns to normal tapping. Select-style modes (2, 7, 8) also lose their row, numpad focus
	 * and typed buffer.
	 */
	public void resetTapMode() {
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
	
	/**
	 * Drops numpad focus and buffer without changing the tap mode.
	 */
	public void releaseFocus() {
		if (numPadVisible) {
			numPadFocus = -1;
			Log.d("releaseFocus", "reset numpad focus");
			numPad.clearBuffer();
		}		
	}
	
	/**
	 * Opens a correction dialog for a tap from its sequence cell. Options depend on whether the
	 * tap has a racer and on sync settings.
	 */
	private void sequenceClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null ) {
			return;
		}
		Racer racer = tap.getRacer();
		// An open correction window is paused while the dialog decides.
		if (racer != null && racer.isCorrectionAllowed()) {
			racer.cancelTimer();
		}
		tapToCancel = tap;
		// option bits are the button ids handled by onCorrectionClicked
		int options = 1;
		if (tap.getRacer() == null) {	
			raceFinish.setStatusText(resources.getString(R.string.tap_correct_racer));
			// && binds tighter than ||. Edit sequence is offered either to a standalone, synced
			// race more than two sequences behind, or to any race that syncs in any order. For
			// example, current 50 and last synced 45: 45 < 48.
			if (race.isSynchOn() && race.getRole() == DeviceRole.Standalone && raceTimer.getLastSynchedSequence() < (race.currentSequence() - 2) || race.synchInAnyOrder()) {
				options |= 64;
			}
		}
		else {
			// Swap and no-name are offered only in name-based start-list races.
			if (!race.useBibs() && race.useStartList()) {
				options |= 2 | 4;
			}
			// At-finish mode offers edit sequence when names sync in any order or more than one
			// tap exists.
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
	
	/**
	 * A known tap's bib cell offers swap or no bib, unless the numpad is shown. Otherwise the row
	 * is selected for bib entry.
	 */
	private void bibClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null ) {
			return;
		}
		if (!tap.isUnknown() && tap.getRacer() != null && !numPadVisible) {
			if (tap.getRacer().isCorrectionAllowed()) {
				tap.getRacer().cancelTimer();			
			}
			tapToCancel = tap;
			// Options 2 | 4: swap is preselected and fired by openCorrectionDialog, so the dialog
			// opens in swap mode.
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

	/**
	 * Opens the time editor for the row.
	 */
	private void timeClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null ) {
			return;
		}
		openTimeEditor(tap, null, index, CorrectionSource.FastTap);
	}
	
	/**
	 * Opens RacerInfo for the row. A known racer is shown for viewing and editing. An unknown tap
	 * opens in add mode, and the result returns as R.id.rowimage with the row index as Tag.
	 */
	private void arrowClicked(View v, int index) {
		Tap tap = raceTimer.getTapAt(index);
		if (tap == null || (tap.getRacer() == null && !tap.isUnknown())) {
			return;
		}
		// Limited promo versions without a start list allow only a fixed number of rows.
		if (theApp.isLimitedPromo() && !race.useStartList() && index >= theApp.getPromoRacerLimit()) {
			raceFinish.showAlert(String.format(getString(R.string.promo_limit), theApp.getPromoRacerLimit()), true);
			return;
		}
		HashMap<String,Object> map = new HashMap<String,Object>();
		// AddRacer is true only for unknown taps, which also get their chip id passed in
		// chip-timed or phone-scanner races.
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
			// Validation is asked for racers without a valid name or marked as unknown; for the
			// latter the grid is refreshed on return.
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
			// Unknown taps need the result to assign the new racer, hence startActivityForResult.
			startActivityForResult(intent, R.id.rowimage);
    	}
	}

	/**
	 * Gets the tap held by a dialog context: the tap itself, or the pending tap of a box's racer.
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

	/**
	 * Gets the racer held by a dialog context: the racer itself, or a box's racer.
	 */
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
	
	/**
	 * Checks whether a bib entry for this racer may be recorded. If not, it shows the matching tap
	 * error and returns false. The scanner view instead silently cancels the focused numpad tap
	 * for racers already done.
	 */
	private boolean validateState(Racer racer, Object groupKey, long time) {
		if (racer.done()) {
			if (race.scannerView()) {
	    		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
	    		event.setTap(raceTimer.getTapAt(numPadFocus));
	    		raceTimer.addEvent(event);
	    		raceFinish.lockNumPad(false);
			}
    		else if (racer.finished() || racer.getCurrentLap() > racer.getDistance().getLapCount()) {
    			// Finished, or past the lap count, is error 2; any other done state is error 4.
    			showTapError(2, groupKey, time, racer);
    		}
    		else {
    			showTapError(4, groupKey, time, racer);
    		}
    		return false;
		}
		// Races with intervals or manual wave starts need the racer started (error 3). Pending
		// time is error 5.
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

    /**
     * Runs on the java.util.Timer thread. It clears the racer's timer and posts the racer id, so
     * the activity can close the correction window on its own thread instead of touching views
     * here.
     */
    public class RaceTimerTask extends TimerTask {

        private Racer racer;

        public RaceTimerTask(Racer r) {
            racer = r;
        }

        @Override
        public void run() {
            // The timer is cleared first, so startTimer can set a new one once this has fired.
            racer.setTimer(null);
            // hand the expired timer over to the race finish message handler
            Message m = Message.obtain();
            m.what = RaceEvent.EVENT_TYPE_CANCEL_TIMER_EXPIRED;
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

    /**
     * Records or assigns a bib, given as an Integer or a String. With a start list the racer must
     * exist and, under repeatCheck, pass validateState. Without one a racer is created for the
     * bib. Returns false when an error dialog took over.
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
            // Without a start list a bib already in use is only an error when repeatCheck is set.
            if (oldRacer != null && repeatCheck) {
                showTapError(2, bib, ts, oldRacer);
                return false;
            }

            if ( oldRacer == null &&
                 theApp.isLimitedPromo() &&
                 race._getRacers().size() >= theApp.getPromoRacerLimit() ) {
                showRacerLimitError();
                return false;
            }
            racer = raceTimer.synchCreateRacer("", bib, null, false);
        }

        event = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
        // Normal mode creates a tap, timed from ts when given. Split select uses the selected
        // result's last tap. Other modes fill the selected row's tap.
        if (tapMode == 0) {
            if (ts > 0) {
                tap = race.createTap(ts - race.getStartTime(), racer);
            } else {
                tap = race.createTap(0, racer);
            }
        } else if ( tapMode == 7 ) {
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
            event.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
        } else {
            tap = raceTimer.getTapAt(selectedRow);
            if (null == tap) {
                return false;
            }
            // A row without a sequence in a race that syncs bibs in any order gets the racer now
            // and its sequence asked for next. tapMode 8 skips this branch when that answer comes
            // back.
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
            event.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
        }

        event.setTap(tap);
        // The pending tap is set before queuing so updateRacer and corrections see it.
        racer.setPendingTap(tap);

        raceTimer.addEvent(event);
        return true;
    }

    /**
     * Records a tap without a bib, or marks the focused or selected tap as having no bib. Without
     * a start list, a placeholder racer is created and the event becomes an ordinary tap.
     */
    public void enterNoBib(long ts) {
        Tap tap;
        RaceEvent event;

        event = new RaceEvent(RaceEvent.EVENT_TYPE_NOBIB);
        if (tapMode == 0) {
            tap = null;
            if (numPadFocus != -1) {
                tap = raceTimer.getTapAt(numPadFocus);
            }

            if (tap == null) {
                // no tap at the numpad focus
                if (race.synchInAnyOrder()) {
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
                // An existing focused tap is assigned rather than recreated.
                tap.setBibIncomplete(false);
                event.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
            }

            // Focus is released because this entry is complete.
            numPadFocus = -1;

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
                    // A tap with no start list still needs an owner, so a racer without a bib is
                    // created.
                    event.setEventType(RaceEvent.EVENT_TYPE_TAP);
                    Racer newRacer = theApp.getRaceTimer().synchCreateRacer("", null, null, false);
                    tap.setRacer(newRacer);
                    event.setRacer(newRacer);
                }
            }
        } else if ( tapMode == 7 ) {
            // Split select only applies within the existing results; otherwise the mode is left.
            int lastLapResult = splitManager.lastLapResult();
            tap = null;
            if ( lastLapResult >= 0 && numPadFocus <= lastLapResult ) {
                LapResult lapResult = splitManager.getResult(numPadFocus);
                if ( lapResult != null ) {
                    tap = raceTimer.findRacerLastTap(lapResult.getRacer());
                }
            }
            if ( tap != null ) {
                event.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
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
            // An unknown selected row is only redrawn.
            if (tap.isUnknown()) {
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
            event.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
        }

        event.setTap(tap);
        raceTimer.addEvent(event);
    }

    /**
     * Moves a tap to the racer with this bib; false when no racer has it.
     */
    public boolean swapTap(Tap tap, Object bib) {
        Racer racer = race.findRacerByBib(bib);
        if ( racer == null ) {
            return false;
        }

        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_SWAP_TAP);
        event.setTap(tap);
        event.setRacer(racer);
        event.setOptions(0);
        raceTimer.addEvent(event);
        return true;
    }

    /**
     * Shows a dialog for a rejected bib entry and queues a TapError. Positive processes it: record
     * anyway, start, reactivate or clear the racer. Negative cancels the entry.
     */
    private void showTapError(final int errorType, Object b, long ts, Racer r) {
        String bib;

        Resources res = getResources();
        int posBtnLabel = R.string.done;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // The bib is shown as text: Integers are formatted, other objects cast to String, and null
        // shows as "0".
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
                // At the promo racer limit an unknown bib can't become a new racer, so the entry
                // is cancelled after a notice.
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
                // A timestamp of 0 means status-only wording; otherwise the wording includes the
                // time and bib being assigned.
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
        // Queued so the dialog buttons poll it in order.
        final TapError e = new TapError(errorType, ts, b, r);
        tapErrorQ.add(e);
        // With an external scanner or the suppress preference, an unknown bib is recorded straight
        // away. Skipped while a bib change waits on racerToRestore.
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

            // In select modes, an unknown bib for a tap that already has a racer becomes error 6,
            // so the tap is swapped to the new unknown racer instead of getting a second tap.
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
            // Processing runs before the restore, so a replaced racer is reactivated only after
            // the new entry is queued.
            processError(tapErrorQ.poll());
            if (racerToRestore != null) {
                // re-activate the racer held for restore
                RaceEvent restore = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_LAST_LAP);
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
        // An Enter key from an external scanner is consumed so it can't trigger a dialog button.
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
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Shows the promo limit and cancels the entry like a rejected unknown bib.
     */
    private void showRacerLimitError() {
        raceFinish.showAlert(String.format(getString(R.string.promo_limit),
                theApp.getPromoRacerLimit()),true);
        tapErrorCancel(new TapError(1,0,0,null));
    }

    /**
     * Abandons a rejected entry: clears the buffer and any bib change awaiting restore. A new
     * untimed row created for an unknown bib is deleted, with its placeholder split.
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
                // Only rows with tap time 0 are deleted; timed rows stay unassigned.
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
     * Carries out the positive choice for a tap error. 1 and 6 create an unknown racer, 2 and 5
     * clear the racer's last tap via a swap and replay later, 3 starts the racer, and 4 resets its
     * status. Each then records the bib again.
     */
    private void processError(TapError e) {
        if ( e == null ) {
            return;
        }
        boolean enforceStartTime = false;
        switch (e.errorType) {
            case 1:
            case 6:
                // Unknown racers go into the race's first distance.
                Distance dist = (Distance) race.raceDistances().get(0);
                Racer racer = raceTimer.synchCreateRacer("", e.bib, dist, false);
                racer.setUnknownRacer(true);
                // How the unknown racer starts depends on the race. Interval races send a
                // START_RACER event at time 0. Individual starts leave it to the tap. Non-wave
                // races start it at 0 and re-check the entry. Wave races use the wave's start time
                // once the wave has started.
                if ( race.hasIntervals() || race.isIndividualStart() ) {
                    if ( race.hasIntervals() ) {
                        racer.setInterval(0);
                        racer.save(false);
                        RaceEvent intervalEvent = new RaceEvent(RaceEvent.EVENT_TYPE_START_RACER);
                        intervalEvent.setRacer(racer);
                        intervalEvent.setTime(0);
                        raceTimer.addEvent(intervalEvent);
                    }
                }
                else if ( !race.isWaveStart() ) {
                    racer.setStarted(true);
                    racer.setStartTime(0);
                    enforceStartTime = true;
                }
                else {
                    racer.setStarted(true);
                    racer.setCurrentLap(racer.firstLap());
                    Wave wave = racer.getWave();
                    if ( wave != null && wave.started() ) {
                        racer.setStartTime(wave.getStartTime());
                    }
                }
                racer.save(false);
                // Error 1 records the bib again. Error 6 moves the edited tap to the new racer.
                if (e.errorType == 1) {
                    enterBib(e.bib, e.timeStamp, enforceStartTime);
                }
                else {
                    RaceEvent update = new RaceEvent(RaceEvent.EVENT_TYPE_SWAP_TAP);
                    update.setTap(e.tap);
                    update.setRacer(racer);
                    update.setOptions(0);
                    raceTimer.addEvent(update);
                }
                return;
            case 2:
            case 5:
                {
                    // The racer's last tap goes through a swap event without a target racer. Error
                    // 2 also clears the status. The bib is re-entered from swapCompleted through
                    // postSwapQ.
                    RaceEvent cleared = new RaceEvent(RaceEvent.EVENT_TYPE_SWAP_TAP);
                    cleared.setTap(raceTimer.findRacerLastTap(e.racer));
                    if ( e.errorType == 2 ) {
                        cleared.setOptions(RaceTimer.OPTION_CLEAR_STATUS);
                    }
                    // In at-finish mode, when findRacerLastTap finds nothing, the racer's last tap
                    // in the race list is used and RaceTimer.OPTION_TAP_RESURRECTED is added.
                    if ( cleared.getTap() == null &&
                         race.isAtFinishTimingMode() ) {
                        // At-finish mode falls back to the last tap in the race's list for this
                        // racer.
                        ArrayList<Tap> taps = race.getRacerTaps(e.racer);
                        if ( !taps.isEmpty() ) {
                            cleared.setTap(taps.get(taps.size() - 1));
                            cleared.addOption(RaceTimer.OPTION_TAP_RESURRECTED);
                        }
                    }

                    e.setTapRow(selectedRow);
                    e.setTapMode(tapMode);
                    e.setPostCmd(1);
                    postSwapQ.add(e);

                    raceTimer.addEvent(cleared);
                }
                return;
            case 3:
                RaceEvent restore = new RaceEvent(RaceEvent.EVENT_TYPE_START_RACER);
                restore.setRacer(e.racer);
                restore.setTime(0);
                raceTimer.addEvent(restore);
                 // The start event is queued before the bib, so the tap finds the racer started.
                 enterBib( e.bib, e.timeStamp, false );
                return;
            case 4:
                 RaceEvent activate = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
                 activate.setRacer(e.racer);
                 activate.setRacerStatus(0);
                 raceTimer.addEvent(activate);
                 enterBib( e.bib, e.timeStamp, false );
                 return;
        }
    }

    /**
     * A bib of 0, or one out of range, can be recorded as no bib for the focused row, or
     * discarded.
     */
    public void showZeroBibError( final String bib ) {
        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(res.getString(R.string.error_zero_not_valid_bib), bib));
        builder.setPositiveButton(res.getString(R.string.No_Bib), (dialog, which) -> {
            clearEditBuffer(numPadFocus);
            // Select mode on the focused row makes enterNoBib mark that row rather than create a
            // new tap.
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
     * Opens a correction window that closes after delay ms, when RaceTimerTask posts the expiry.
     * Does nothing while the racer already has a timer, so an open window is never shortened or
     * extended here.
     */
    private void startTimer(Racer racer, long delay) {
        if (racer.getTimer() != null) {
            return;
        }
        racer.setCorrectionAllowed(true);
        Timer timer = new Timer();
        RaceTimerTask task = new RaceTimerTask(racer);
        racer.setTimer(timer);
        // A new Timer is created per window and stored on the racer so it can be cancelled.
        timer.schedule(task, delay);
        racer.save(false, false);
    }

    /**
     * Gives a racer whose window is open and who has a box a fresh 3 s window. startTimer ignores
     * this while the old timer is still set.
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
     * Sets a box's status line for the given lap. Relay races also show the leg racer for that lap
     * when there is one distance and category.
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
            // isLastLap is asked about lap - 1, the lap just completed. Time-limited finished or
            // DNF racers also show "finished".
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
            // Single-lap races on lap 1 show "started", or nothing for failed racers.
            if ( !racer.failed() ){
                rb.setStatus(started,true);
            }
            else {
                rb.setStatus("",true);
            }
        }
    }

    /**
     * Requests the racer's position asynchronously, only in start-list races, outside split view
     * and after at least one completed lap.
     */
    private void updateStatus(Racer racer) {
        if ( racer != null && splitManager == null && race.useStartList() && racer.previousLap() > 0 ) {
            raceTimer.asyncGetRacerPosition( Long.toString(racer.getId()), racer, racer.previousLap() );
        }
    }

    /**
     * Screen height minus the race clock, vertical margins, toolbar, app status bar, navigation
     * bar and Android status bar. This is the height shared by the grid, fast-tap list and
     * dialogs.
     */
    private int getAvailableHeight() {
        Resources res = getResources();
        int vertMargin = res.getDimensionPixelSize(R.dimen.racefinish_vertical_margin);
        int timeHeight = res.getDimensionPixelSize(R.dimen.raceclock_layout_height);

        int appTopHeight = timeHeight + (vertMargin*2) + ToolBar.toolbarHeightpx +
            res.getDimensionPixelSize(R.dimen.status_bar_height_tall) + NavigationBar.navBarHeight()
                + boxFrame.getAndroidStatusBarHeight();
        int fastTapBottom = boxFrame.getScreenHeight() - appTopHeight;      // visible space for fasttap
        return fastTapBottom;
    }

    /**
     * Returns how many normal rows the fast-tap area takes, not a pixel height. Normal mode
     * without a dialog gives 0, and with a dialog 2. The numpad leaves all but 4 or 5 rows.
     * Fast-tap mode scales with screen size, for example 3 rows when maxRows is 6 or 7.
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
                rowCnt = maxRows - 5;
            }
            else {
                rowCnt = maxRows - 4;
            }
        }
        else {
            // Without a start list there are no boxes, so the list takes every row.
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
     * Pixels lost when the remaining height is split into whole box rows; they are added to the
     * fast-tap area. For example, 610 px at a 150 px pitch makes 4 rows of 152 with 2 px left
     * over.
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

    /**
     * Pixel height of the fast-tap area: the space above the numpad, scanner or camera, or normal
     * rows plus leftover pixels. 0 when no fast-tap rows are needed.
     */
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

    /**
     * The fast-tap height plus its top margin; 0 stays 0.
     */
    private int getFastTapTotalHeight() {
        Resources res = getResources();

        int fastTapHeight = getFastTapHeight();

        if ( fastTapHeight > 0 ) {
            return fastTapHeight +
                    res.getDimensionPixelSize(R.dimen.fasttap_top_margin);
        }
        else {
            return fastTapHeight;
        }
    }

    /**
     * The control dialog takes two normal rows; the time editor uses its own fixed height.
     */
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

    /**
     * Boxes including the unknown-racer box when splitTimer is off.
     */
    public int boxCount() {
        if ( racers != null ) {
           return racers.size() + ((!splitTimer)?1:0);
        }
        else{
            return 0;
        }
    }

    /**
     * Racers in the grid that are not done.
     */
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

	// Sort columns: 9 sequence, 1/16 bib, 0 name, 3 distance, 4 category, 100 lap/tap, 5 race clock
	public int getNextSortColumn() {
		// Moves to the next entry of sortOrders and skips columns this race doesn't show. For
		// example, from race clock (5) comes 16; without bibs it steps on to 9. Each kind of
		// column is checked once, in array order.
		int sortOrder = raceTimer.getTapSortColumn();
		int i = 0;
		for (i = 0; i < sortOrders.length; i++) {
			if (sortOrders[i] == sortOrder) break;
		}
		i++;
		i %= sortOrders.length;
		sortOrder = sortOrders[i];
		// Each check advances at most one slot; this works because sortOrders never puts two
		// unavailable columns of one kind next to each other.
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

	/**
	 * Returns the tap list to ascending sequence order when requested, or when another order is in
	 * effect. Automatic scrolling always resumes.
	 */
	public void resetSortOrder(boolean all) {
		if (all || raceTimer.getTapSortColumn() != 9 || raceTimer.isDescending()) {
			raceTimer.setDescending(false);
			raceTimer.sortTaps(9);
			listAdapter.dataSetChanged();
			initHeaderView();
		}
		race.setSuspendScrolling(false);
	}

	/**
	 * A new column starts ascending, except 16, which starts descending. Choosing the same column
	 * again reverses it. Any order other than ascending sequence suspends automatic scrolling, so
	 * new taps don't move the list.
	 */
	public void sortTaps(int sortColumn) {
		if (sortColumn != raceTimer.getTapSortColumn()) {
			raceTimer.setDescending(sortColumn == 16);
		}
		else {
			raceTimer.setDescending(!raceTimer.isDescending());
		}
		raceTimer.sortTaps(sortColumn);
		race.setSuspendScrolling(raceTimer.getTapSortColumn() != 9 || raceTimer.isDescending());
		listAdapter.dataSetChanged();
		initHeaderView();
	}

	/**
	 * Labels the fast-tap header. The active sort column gets an arrow, and each header cell sorts
	 * by its column when clicked. Null when detached.
	 */
	public View initHeaderView() {
		if (!isAdded()) {
			return null;
		}
		boolean b = (raceTimer.isDescending());
		View headerView = fastTapLayout.getHeaderView();
		TextView distance = (TextView) headerView.findViewById(R.id.distance);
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
			if (raceTimer.getTapSortColumn() == 1 || raceTimer.getTapSortColumn() == 16) {
				col.setText(getString(R.string.Bib) + (b ? "▼" : "▲"));
			}
			else {
				col.setText(R.string.Bib);
			}
			col.setOnClickListener(view -> sortTaps(1));
		}
		col = (TextView) headerView.findViewById(R.id.name);
		// The name column is shown when names are used or there is no start list.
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
		// The lap column needs pro. It shows "Lap" for multi-lap races, or "Tap" for individual or
		// chip starts. Without a distance column it instead sorts by distance or category.
		col = (TextView) headerView.findViewById(R.id.lap);
		if (col != null) {
			if (!theApp.isPro()) {
				col.setVisibility(View.GONE);
			}
			else if (!race.multiLap() && !race.multiDistance() && !race.multiCategory() && !race.hasChipStart()) {
				col.setVisibility(View.GONE);
			}
			else if (race.multiLap() || race.hasChipStart() || race.isIndividualStart()) {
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

	/**
	 * Once-a-second refresh of running times on boxes of type 0 for racers that have started.
	 * Boxes in a correction window or with pending time are left alone. Seconds are rounded:
	 * 12,600 ms elapsed gives (12,600 + 500) / 1000 = 13.
	 */
	private void updateRacerTimes() {
		long elapsed = System.currentTimeMillis() - race.getLocalStartTime();
		int count = boxLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = boxLayout.getChildAt(i);
			if (view instanceof RacerBox) {
				RacerBox racerBox = (RacerBox) view;
				if (racerBox.getType() == 0) {
					Racer racer = ((RacerBox) view).getRacer();
					if (racer != null && racer.started() && !racer.isZombie() && !racer.isCorrectionAllowed() && !racer.isTimePending()) {
						long rt = (elapsed - racer.getStartTime() + 500L) / 1000L;
						String timeStr = RaceUtils.formatTimeMedium(rt);
						racerBox.setTime(timeStr);
					}
				}
			}
		}
	}

	/**
	 * Inflates the split-view header and hides bib, name, category and distance columns the race
	 * doesn't use.
	 */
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

	/**
	 * Both split lists share the manager's results, so both are refreshed together.
	 */
	private void splitDataSetChanged(boolean sortResults) {
		if (sortResults) splitManager.sortbyTime(false);
		leaderAdapter.dataSetChanged();
		splitAdapter.dataSetChanged();
	}

	/**
	 * Row count used in postSplitSetSelection to keep the selection a little below the top.
	 */
	private static final int visibleRows = 5;

	/**
	 * selection is a full result index; 0 is the leader, shown in its own list. Other rows scroll
	 * splitView so a few earlier rows stay visible. For example, selection 10 with at least 5
	 * visible rows scrolls to position 7.
	 */
	private void postSplitSetSelection(int selection) {
		if (selection > 0) {
			int target = (selection - 1);
			if (target >= 1) {
				int visible = splitView.getLastVisiblePosition() - splitView.getFirstVisiblePosition();
				if (visible >= visibleRows && target >= 2) {
					target = selection - visibleRows + 2;
				}
				else if (visible >= 3) {
					// With 3 or 4 visible rows, the selection sits two rows down.
					target = selection - 2;
				}
			}
			splitView.post(new ListViewRunnable(splitView, target));
		}
		else if (selection == 0) {
			leaderView.post(new ListViewRunnable(leaderView, 0));
		}
	}

	/**
	 * Leaves split select mode and reloads the results after a pause in updates, scrolling back to
	 * the current row.
	 */
	public void resumeSplitUpdates() {
		if (splitManager != null) {
			if (tapMode == 7) {
				resetTapMode();
			}
			splitManager.initResultSet(false);
			splitDataSetChanged(false);
			postSplitSetSelection(splitManager.getCurrentPosition());
		}
	}

	/**
	 * Place cells offer only cancel tap. A typed split bib is committed first so it isn't lost.
	 */
	public void svPlaceClicked(View cell, int position, LapResult result) {
		Tap tap = raceTimer.findRacerLastTap(result.getRacer());
		if (tap == null) {
			tap = result.getTap();
		}
		tapToCancel = tap;
		if (tap == null) return;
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

	/**
	 * With the numpad, the bib cell selects the row for bib entry; scanners only show a hint.
	 * Otherwise a correction dialog offers swap, plus no bib unless splitTimer is on.
	 */
	private void svBibClicked(View cell, int position, LapResult result) {
		Tap tap = raceTimer.findRacerLastTap(result.getRacer());
		if (tap == null) return;
		if (numPadVisible) {
			if (numPad.getType() == InputMethod.InputType.Scanner)
				raceFinish.setStatusText(getString(R.string.scanner_bib_edit));
			else {
				selectSplitRacer(position, result);
			}
			return;
		}
		tapToCancel = tap;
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

	/**
	 * Racers are edited through their last tap. Rows without a racer use their own tap.
	 */
	private void svTimeClicked(View cell, int position, LapResult result) {
		Racer racer = result.getRacer();
		Tap tap = racer != null ? raceTimer.findRacerLastTap(racer) : result.getTap();
		if (tap == null) return;
		if (tapMode == 7 && numPad != null) {
			numPadEnterClicked(numPad, numPad.getBuffer());
		}
		openTimeEditor(tap, result, position, CorrectionSource.SplitView);
	}

	/**
	 * Split select mode: numpad input now edits this result's bib, starting from the current bib.
	 */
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
		return controlDialog != null ? controlDialog.getCtrlType() : 0;
	}

	public void setCtrlType(int val) {
		if (controlDialog != null) controlDialog.setCtrlType(val);
	}

	/**
	 * Empties the numpad buffer and the edit buffer of the focused tap row, or of the split result
	 * in split select mode.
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

	/**
	 * Handles each digit. Without focus, a new tap is created and focused, and a placeholder split
	 * row is added. With focus, the tap's edit buffer and the split placeholder's bib are updated
	 * as the user types.
	 */
	@Override
	public void numPadNumKeyClicked(InputMethod numPad, String buffer) {
		int topRow = -1, splitRow = -1;
		if (tapMode != 7) {
			if (numPadFocus < 0) {
				Tap tap;
				// Races that sync bibs in any order create the tap at offset 0 and copy its bib
				// time into the tap time.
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
				// The numpad is locked to this row until the entry is finished or cancelled.
				raceFinish.lockNumPad(true);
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
					// When the remembered placeholder row is gone, the first new split row is
					// used.
					if (splitRow < 0 || splitRow >= splitManager.resultSetSize()) {
						splitRow = splitManager.firstNewSplit();
					}
				}
				listAdapter.updateView(numPadFocus);
			}
		}
		else {
			// Split select only updates the selected result's edit buffer; nothing is created.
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

	/**
	 * Finishes a numpad entry. Numeric races need a bib from 1 to Race.MAX_BIBNUMBER, and empty
	 * means no bib. The bib is assigned to the focused row, or moved to it from another racer.
	 * Returning early keeps focus and buffer while an error dialog is open.
	 */
	@Override
	public void numPadEnterClicked(InputMethod numPad, String buffer) {
		Object newBib = buffer;
		int len = buffer.length();
		if (!race.isAlphaNumBibs()) {
			if (len > 0) {
				try {
					int bib = Integer.parseInt(buffer);
					if (bib == 0 || bib > Race.MAX_BIBNUMBER) {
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
				// An empty buffer becomes a null bib and then a no-bib entry.
				newBib = buffer = null;
			}
		}
		newSplitRow = -1;
		if (tapMode != 7) {
			if (numPadFocus >= 0 && numPadFocus < raceTimer.getTapCount()) {
				Tap tap = raceTimer.getTapAt(numPadFocus);
				if (len <= 0) {
					// An empty entry on a row with a racer turns it into a no-bib tap. An empty
					// entry on an unassigned row does nothing.
					if (tap != null && tap.getRacer() != null) {
						enterNoBib(0L);
					}
				}
				else {
					// Start-only races store the tap as lap 0.
					if (race.recordStartOnly()) {
						tap.setLapNumber(0);
						tap.save();
					}
					Racer racer = tap.getRacer();
					if (racer == null) {
						selectedRow = numPadFocus;
						tapMode = 2;
						if (!enterBib(newBib, tap.getTapTime(), true)) return;
					}
					else if (!racer.hasBib(newBib)) {
						// A different bib moves the tap to the racer with that bib. The same bib
						// sets len to 0, so the row is only redrawn.
						if (!moveRacerTapToBib(racer, tap, newBib)) return;
					}
					else {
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
		// Mode and row are saved before resetTapMode clears them; the redraw below needs them.
		int mode = tapMode;
		int row = numPadFocus;
		resetTapMode();
		if (numPad != null) {
			numPad.clearBuffer();
		}
		numPadFocus = -1;
		Log.d("numPadEnterClicked", "reset numpad focus");
		raceFinish.lockNumPad(false);
		// Only entries that sent nothing to the race timer redraw their row here; the others are
		// redrawn by updateRacer.
		if (len == 0) {
			if (mode != 7) {
				listAdapter.updateView(row);
			}
			else {
				splitDataSetChanged(true);
			}
		}
	}

	/**
	 * Mirrors a backspace into the focused tap's edit buffer, and into the first new split row's
	 * bib; an empty buffer gives bib 0. In split select mode, the selected result's buffer is
	 * updated.
	 */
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

	/**
	 * The custom key records a no-bib tap and leaves any tap mode.
	 */
	@Override
	public void numPadCustomKeyClicked(InputMethod numPad, int id, String buffer) {
		numPad.clearBuffer();
		enterNoBib(0L);
		resetTapMode();
	}

	/**
	 * Moves a tap to a new bib. Without a start list, an unused bib just renames the tap's racer.
	 * Otherwise the new bib's racer must pass validateState, with the old racer held in
	 * racerToRestore meanwhile. Falls back to enterBib when no swap is possible.
	 */
	private boolean moveRacerTapToBib(Racer racerToRestore, Tap tap, Object newBib) {
		Racer racer = race.findRacerByBib(newBib);
		if (racer == null && !race.useStartList()) {
			tap.getRacer().setBib(newBib);
			listAdapter.dataSetChanged();
		}
		else {
			this.racerToRestore = racerToRestore;
			if (racer != null && !validateState(racer, newBib, tap.getTapTime())) return false;
			this.racerToRestore = null;
			if (racer == null || !swapTap(tap, newBib)) {
				// false tells numPadEnterClicked that an error path or a fresh entry has taken
				// over.
				enterBib(newBib, tap.getTapTime(), true);
				return false;
			}
		}
		return true;
	}

	public boolean isRestarting() {
		return restarting;
	}

	/**
	 * Stops the box clock and forgets the last tapped racer. TapListAdapter.getCount returns 0
	 * while restarting.
	 */
	public void setRestarting(boolean value) {
		restarting = value;
		timerKeepRunning = false;
		lastTappedRacer = null;
	}

	/**
	 * Adapter for the fast-tap list; each row is the tap at that index in the race timer.
	 */
	public class TapListAdapter extends ListViewAdapter
	{
		@Override
		public void dataSetChanged()
		{
			// Uses the same lock as getItem, so a refresh doesn't interleave with reads of the tap
			// list.
			synchronized (raceTimer.synchObject)
			{
				super.dataSetChanged();
			}
		}
		
		// Refreshes a single visible row in place, without rebuilding the list
		public void updateView(int position)
		{
			// Child views are numbered from the first visible position, so off-screen rows have no
			// view and are skipped.
			View theView = fastTapView.getChildAt(position - fastTapView.getFirstVisiblePosition());
			if (theView == null) return;
			
			Tap tap = (Tap)getItem(position);
			if (tap == null) return;
			
			Racer racer = tap.getRacer();
			Holder holder = (Holder)theView.getTag();
			FastTapOnClickListener fastTapOnClickListener = new FastTapOnClickListener(tap);
			
			if (race.useBibs())
			{
				if (racer != null)
				{
					holder.bibView.setText(racer.bibToString());
				}
				else
				{
					holder.bibView.setText("-");
				}
				
				// Rows being typed into, or with an incomplete bib, show the typed buffer on gray.
				// Other rows get a yellow, clickable bib cell.
				if (!tap.isBibIncomplete() && position != numPadFocus)
				{
					if (racer == null && !tap.isUnknown())
					{
						holder.bibView.setOnClickListener(fastTapOnClickListener);
					}
					else
					{
						holder.bibView.setBackgroundResource(R.drawable.fasttapyellow32);
						holder.bibView.setOnClickListener(fastTapOnClickListener);
					}
				}
				else
				{
					holder.bibView.setBackgroundResource(R.drawable.fasttapgray32);
					holder.bibView.setText(tap.getEditBuffer());
				}
				
				holder.bibView.setPadding(ftMargin2, 0, ftMargin2, 0);
			}
			
			if (racer != null)
			{
				if (numPadVisible && position == numPadFocus)
				{
					holder.nameView.setText(numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
				}
				else
				{
					holder.nameView.setText(racer.getResultName());
				}
				
				if (race.multiDistance() && holder.distanceView != null)
				{
					holder.distanceView.setText(racer.getDistance().getName());
				}
				if (race.multiCategory() && racer.getCategory() != null && holder.categoryView != null)
				{
					holder.categoryView.setText(racer.getCategory().getName());
				}
				
				holder.rowImage.setOnClickListener(fastTapOnClickListener);
			}
			else
			{
				if (!tap.isUnknown())
				{
					holder.rowImage.setVisibility(View.INVISIBLE);
					if (race.useStartGate() && tap.getChannel() == PhotoCellTimer.PhotoCellChannel.Start)
					{
						holder.nameView.setText(String.format("(%s)", start));
					}
					else
					{
						holder.nameView.setText("-");
					}
				}
				else
				{
					holder.nameView.setText("");
					holder.rowImage.setOnClickListener(fastTapOnClickListener);
				}
				
				// The selected row, or outside select mode the first unassigned known tap, shows
				// the entry prompt.
				if (tapMode == 2 && position == selectedRow ||
						tapMode != 2 && !tap.isUnknown() &&
						raceTimer.getFirstUnassignedTap() == tap)
				{
					if (numPadVisible)
					{
						holder.nameView.setText(numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
					}
					else
					{
						holder.nameView.setText(race.useBibs() ? selectBib : selectRacer);
					}
				}
			}
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
	
		/**
		 * getCount reports 0 while restarting, so the list shows nothing during a race restart.
		 */
		@Override
		public int getCount() 
		{
			if (restarting) return 0;
			
			return raceTimer.getTapCount();
		}
	
		@Override
		public Object getItem(int position) 
		{
			synchronized (raceTimer.synchObject)
			{
				return raceTimer.getTapAt(position);
			}
		}
	
		/**
		 * Builds a row for a tap. Recycled rows are reset, then sequence, bib, name, distance,
		 * category, time and lap cells are filled. Only the racer's last tap, or the last
		 * detection, gets clickable highlighted cells.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View theView;
			Holder holder;
			
			Tap tap = (Tap)getItem(position);
			
			if (convertView == null)
			{
				holder = new Holder();
				theView = raceFinish.getLayoutInflater().inflate(R.layout.fasttaprow, parent, false);
	
				holder.seqView = (TextView)theView.findViewById(R.id.sequence);
				holder.bibView = (TextView)theView.findViewById(R.id.bib);
				holder.nameView = (TextView)theView.findViewById(R.id.name);
				holder.distanceView = (TextView)theView.findViewById(R.id.distance);
				// Columns the race doesn't use are hidden once, when the row view is created.
				if (holder.distanceView != null)
				{
					if (!race.multiDistance()) holder.distanceView.setVisibility(View.GONE); 
				}
				
				holder.categoryView = (TextView)theView.findViewById(R.id.category);
				if (holder.categoryView != null)
				{
					if (!race.multiCategory()) holder.categoryView.setVisibility(View.GONE); 
				}
				
				holder.lapView = (TextView)theView.findViewById(R.id.lap);
				if (holder.lapView != null)
				{
					// The lap column stays only when it has something to show: laps, chip or
					// individual starts, or distance and category with no separate distance
					// column.
					if (!race.multiLap() && !race.hasChipStart() && !race.isIndividualStart() &&
							(!race.multiDistance() && !race.multiCategory() || holder.distanceView!= null) ) holder.lapView.setVisibility(View.GONE);
				}
				
				holder.timeView = (TextView)theView.findViewById(R.id.time);
				holder.rowImage = (ImageView)theView.findViewById(R.id.rowimage);
	
				theView.setTag(holder);
			}
			else
			{
				theView = convertView;
				holder = (Holder)theView.getTag();
				
				// Reset saved holder values before recycling...
				holder.seqView.setBackgroundResource(0);
				// Recycled views keep old text, backgrounds and listeners, so they are cleared
				// first.
				holder.bibView.setText("");
				holder.bibView.setBackgroundResource(0);
				if (holder.distanceView != null) holder.distanceView.setText("");
				if (holder.categoryView != null) holder.categoryView.setText("");
				holder.timeView.setText("");
				holder.timeView.setBackgroundResource(0);
				holder.rowImage.setVisibility(View.VISIBLE);//default
				
				holder.seqView.setOnClickListener(null);
				holder.bibView.setOnClickListener(null);
				holder.rowImage.setOnClickListener(null);
			}
	        
			if (tap == null) return theView;
			
			Racer racer = tap.getRacer();
			
			// Set the values...
			if (tap.getSequenceNumber() > 0)
			{
				holder.seqView.setText(Integer.toString(tap.getSequenceNumber()));
			}
			else
			{
				holder.seqView.setText("-");
			}

            // Tap is "last detection/clock" or last of racer's taps...
			boolean isLastDetected; 
			// Editable cells are limited to the most recent tap of each racer, or the last
			// detection for unassigned taps.
			if (racer == null)
			{
	            isLastDetected = raceTimer.isLastDetect(tap);
			}
            else if (!racer.failed() && raceTimer.isLastTap(racer, tap))
            {
            	isLastDetected = true;
            }
            else
            {
            	isLastDetected = false;
            }
			
			FastTapOnClickListener fastTapOnClickListener = new FastTapOnClickListener(tap);

			if (isLastDetected)
        	{
        		holder.seqView.setBackgroundResource(R.drawable.fasttapyellow32);
        		holder.seqView.setPadding(ftMargin2, 0, ftMargin2, 0);
        		holder.seqView.setOnClickListener(fastTapOnClickListener);
        	}
 
        	if (race.useBibs())
        	{
				if (racer != null && racer.hasBib())
				{
					holder.bibView.setText(racer.bibToString(tap.getLapNumber()));
				}
				else if	(racer == null && race.useBibs() &&
						(race.usePhoneScanner() || race.getRole() == Race.DeviceRole.Server) &&
						!TextUtils.isEmpty(tap.getRfidTag()))
				{
					// Leading zeros are stripped from the RFID tag, so "000123" shows as "123".
					String tagId = tap.getRfidTag().replaceFirst("^0*", "");
					holder.bibView.setText(tagId);
				}
				else 
				{
					holder.bibView.setText("-");
				}
				
				if (isLastDetected && race.useBibs())
				{
					if (!tap.isBibIncomplete() &&
							(position != numPadFocus || tapMode == 7))
					{
	        			// Chip-start lap 0 rows are not highlighted.
	        			if (race.hasChipStart() && !race.isIndividualStart() && tap.getLapNumber() == 0)
						{
	        				holder.bibView.setBackgroundResource(0);
						}
	        			else if (racer == null && !tap.isUnknown())
						{
							holder.bibView.setOnClickListener(fastTapOnClickListener);
						}
						else
						{    		
							holder.bibView.setBackgroundResource(R.drawable.fasttapyellow32);
 							holder.bibView.setOnClickListener(fastTapOnClickListener);
						}
					}
					else
					{
						// Incomplete bib or bib being entered on this row: show the edit buffer
						holder.bibView.setText(tap.getEditBuffer());
						holder.bibView.setBackgroundResource(R.drawable.fasttapgray32);
					}
					
					holder.bibView.setPadding(ftMargin2, 0, ftMargin2, 0);
				}
      	  	}
        	
			// Racer rows are filled when there is a start list or the tap has a time.
			if (racer != null && (race.useStartList() || tap.getTapTime() > 0))
			{
				try
				{
					holder.rowImage.setOnClickListener(fastTapOnClickListener);

					// The row with the number pad focus shows the entry prompt
					if (numPadVisible && position == numPadFocus && tapMode != 7)
					{
	        			holder.nameView.setText(numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
					}
					else
					{
						holder.nameView.setText(racer.getResultName());
					}

					// Without a lap column, multi-lap distances append the lap to the name, such
					// as "Ann (3)".
					if (holder.lapView == null && racer.getDistance().getLapCount() > 1 && tap.getLapNumber() > 0)
					{
						holder.nameView.setText(String.format("%s (%d)", holder.nameView.getText().toString(), tap.getLapNumber()));
					}
	
					if (race.multiDistance() && !racer.isUnknownRacer() && holder.distanceView != null)
					{
						holder.distanceView.setText(racer.getDistance().getName());
					}
					if (race.multiCategory() && racer.getCategory() != null && holder.categoryView != null)
					{
						holder.categoryView.setText(racer.getCategory().getName());
					}
				}
				catch (Exception e)
				{
					Log.d("TapListAdapter", String.format("Exception:%s", e.getMessage()));
				}
			}
			else
        	{
        		if (!tap.isUnknown())
    			{
    				holder.rowImage.setVisibility(View.INVISIBLE);
    				if (race.useStartGate() && tap.getChannel() == PhotoCellTimer.PhotoCellChannel.Start)
    				{
    					holder.nameView.setText(String.format("(%s)", start));
    				}
    				else
    				{
    					holder.nameView.setText("-");
    				}
    			}
    			else
    			{
    				// unknown...
    				holder.nameView.setText("");
					// Unknown chip or scanner taps show their tag, with a chip id prefix and the
					// lap for chip timing. Phone scanner bib races leave the name empty.
					if ((race.chipTiming() || race.useScanner()) && !TextUtils.isEmpty(tap.getRfidTag()))
					{
						// Show the RFID tag of the unknown racer...
						if (race.chipTiming())
						{
							holder.nameView.setText(getResources().getString(R.string.chipid) + " " + tap.getRfidTag());
							if (holder.lapView == null && race.multiLap() && tap.getLapNumber() > 0)
							{
								holder.nameView.setText(String.format("%s (%d)", holder.nameView.getText().toString(), tap.getLapNumber()));
							}
						}
						else if (race.useBibs() && race.usePhoneScanner())
						{
							// Do not show, because it already shows in the bib column... 
							holder.nameView.setText("");
						}
						else
						{
							holder.nameView.setText(tap.getRfidTag());
						}
					}
    				holder.rowImage.setOnClickListener(fastTapOnClickListener);
    			}
        		
				// The selected row, or outside select mode the first unassigned known tap, shows
				// the entry prompt. Start-gate photocell taps are marked as starts.
				if (tapMode == 2 && position == selectedRow ||
						tapMode != 2 && !tap.isUnknown() &&
						raceTimer.getFirstUnassignedTap() == tap)
				{
					String prompt;
					if (numPadVisible)
					{
						prompt = numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib;
					}
					else
					{
						prompt = race.useBibs() ? selectBib : selectRacer;
					}
					
					if (race.useFinishPhotoCell() && race.useStartGate() && tap.getChannel() == PhotoCellTimer.PhotoCellChannel.Start)
					{
						holder.nameView.setText(String.format("%s (%s)", prompt, start));
					}
					else
					{
						holder.nameView.setText(prompt);
					}

					if (!numPadVisible) holder.bibView.setBackgroundResource(0);
				}
        	}
			
			// Time field...
			if (tap.getTapTime() <= 0 && (tap.getLapNumber() != 0 ||
					!race.hasChipStart() && tap.getBibTime() != 0 && (racer == null || !racer.started())))
			{
				// An untimed tap shows "time pending", or a failed racer's state, in a clickable
				// cell.
				if (racer != null && racer.failed())
        		{
					holder.timeView.setText(racer.formatState());
					setTimeFieldBackground(holder.timeView, fastTapOnClickListener);
        		}
				else
            	{
            		holder.timeView.setText(tapTimePending);
            	}
            }
            else
        	{
        		// Timed taps of failed racers show the state instead of the time in races without
        		// a time limit, when the tap is the racer's last lap or at-finish or without a
        		// start list.
        		if (racer != null && racer.failed() &&
        				!race.timeLimited() &&
        				(race.isAtFinishTimingMode() || tap.getLapNumber() == racer.previousLap() || !race.useStartList()))
        		{
        			holder.timeView.setText(racer.formatState());
        		}
        		else
        		{
            		holder.timeView.setText(Racer.formatTimeEx(tap.getTapTime(), race.getAccuracy()));
        		}
        		
        		setTimeFieldBackground(holder.timeView, fastTapOnClickListener);
            }
        		
			if (theApp.isPro() && holder.lapView != null)
			{
				// Lap column: start/finish/lap number, or distance/category for single-lap races
				try
				{
					// Laps, chip starts and individual starts show "Start" for lap 0, then
					// "Finish" or the lap number. Other races show distance or category here when
					// there is no distance column.
					if (race.multiLap() || race.hasChipStart() || race.isIndividualStart())
					{
						if (race.isIndividualStart() && (tap.isBibIncomplete() || tap.getRacer() == null))
						{
							holder.lapView.setText("");
						}
						else if (tap.getLapNumber() == 0)
						{
							holder.lapView.setText(start);
						}
						else
						{
							if (!race.multiLap()) {
								holder.lapView.setText(finish);
							} else {
								holder.lapView.setText(Integer.toString(tap.getLapNumber()));
							}
						}
					}
					else
					{
						if (racer != null && holder.distanceView == null)
						{
							if (race.multiDistance())
							{
								holder.lapView.setText(racer.getDistance().getName());
							}
							else if (race.multiCategory())
							{
								holder.lapView.setText(racer.getCategory()!= null ? racer.getCategory().getName() : "");
							}
						}
						else
						{
							holder.lapView.setText("");
						}
					}
				}
				catch (Exception e)
				{
					Log.d("TapListAdapter", String.format("Exception:%s", e.getMessage()));
					holder.lapView.setText("");
				}
			}
			else if (holder.lapView != null)
			{
				holder.lapView.setText("");
			}

			return theView;
		}

		/**
		 * Highlights a time cell and makes it open the time editor.
		 */
		private void setTimeFieldBackground(TextView timeView, FastTapOnClickListener fastTapOnClickListener)
		{
			timeView.setBackgroundResource(R.drawable.fasttapyellow32);
			timeView.setPadding(ftMargin5, ftMargin2, ftMargin5, 0);
			timeView.setOnClickListener(fastTapOnClickListener);
		}

		private class Holder
		{
	        public TextView seqView;
			public TextView bibView;
			public TextView nameView;
			public TextView categoryView;
			public TextView timeView;
			public TextView distanceView;
			public TextView lapView;
			public ImageView rowImage;
		}
	}

    /**
     * Two adapters share the split manager's results. The leader adapter shows only result 0, and
     * the other shows results 1 to n - 1.
     */
    public class SplitAdapter extends ListViewAdapter {
        private final boolean leader;

        public SplitAdapter(boolean leader) {
            this.leader = leader;
        }

        private boolean isSelected(int position) {
            return (numPadVisible && tapMode == 7 && numPadFocus == position);
        }

        // Moves the place up while the previous results are tied with this one.
        private int findPlace(int position) {
            // For example, times 58.0, 60.0, 60.0 at indices 0 to 2: place 3 compares index 2 with
            // index 1, finds a tie and becomes place 2. Index 0 differs, so the loop stops.
            if (position > 1) {
                int i = position - 2;
                long t = splitManager.getResult(position - 1).getCurrentTime();
                boolean match = true;
                while (i >= 0 && position > 1 && match) {
                    if (RaceUtils.isTie(t, splitManager.getResult(i).getCurrentTime(), race.getAccuracy())) {
                        position--;
                        i--;
                    } else {
                        match = false;
                    }
                }
            }

            return position;
        }

        @Override
        public int getCount() {
            int result = 0;

            if (splitManager != null) {
                // For example, 5 results give 1 leader row and 4 other rows; 0 results give 0 and
                // 0.
                if (leader) {
                    result = Math.min(splitManager.resultSetSize(), 1);
                } else {
                    result = Math.max(splitManager.resultSetSize() - 1, 0);
                }
            }

            return result;
        }

        @Override
        public Object getItem(int position) {
            if (leader) {
                return splitManager.getResult(position);
            } else {
                return splitManager.getResult(position + 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            Holder holder;
            if (convertView == null) {
                result = raceFinish.getLayoutInflater().inflate(R.layout.splitviewrow, parent, false);
                holder = new Holder();

                holder.placeView = (TextView) result.findViewById(R.id.place);
                holder.bibView = (TextView) result.findViewById(R.id.bib);
                holder.nameView = (TextView) result.findViewById(R.id.name);
                holder.distanceView = (TextView) result.findViewById(R.id.distance);
                holder.categoryView = (TextView) result.findViewById(R.id.category);
                holder.timeView = (TextView) result.findViewById(R.id.time);
                holder.rowImage = (ImageView) result.findViewById(R.id.rowimage);

                result.setTag(holder);
            } else {
                result = convertView;
                holder = (Holder) result.getTag();
                holder.rowImage.setVisibility(View.VISIBLE);
                if (holder.categoryView != null) {
                    holder.categoryView.setText("");
                }
                holder.timeView.setText("");

                holder.placeView.setBackgroundResource(0);
                holder.placeView.setOnClickListener(null);
                holder.bibView.setBackgroundResource(0);
                holder.bibView.setOnClickListener(null);
                holder.timeView.setBackgroundResource(0);
                holder.timeView.setOnClickListener(null);
            }

            LapResult lr = (LapResult) getItem(position);
            Racer racer = lr.getRacer();
            int lap = lr.getNumber();
            // Listeners get the full result index, leader counted as 0.
            SplitViewOnClickListener onClickListener = new SplitViewOnClickListener((leader ? position : position + 1), lr);
            Racer thisRacer;

            // From here on position is the full result index, matching the manager's current
            // position.
            if (!leader) {
                position++;
            }

            // The current row is gray; rows of the user's own team are highlighted.
            if (position == splitManager.getCurrentPosition()) {
                result.setBackgroundColor(whiteGray);
            } else if (racer != null && racer.getTeam() != null && racer.getTeam().getName().compareToIgnoreCase(myTeamRacer) == 0) {
                result.setBackgroundColor(yellowGreen);
            } else if (racer != null && racer.getTeam2() != null && racer.getTeam2().getName().compareToIgnoreCase(myTeamRacer) == 0) {
                result.setBackgroundColor(yellowGreen);
            } else {
                result.setBackgroundColor(clearColor);
            }

            // Places are computed with ties shown as equal, unless times are being adjusted or the
            // list is sorted another way; then the stored place is used.
            int place = position + 1;
            if (race.isAdjustTimes() || !splitManager.sortedByTime()) {
                place = lr.getPlace();
            } else if (place > 1 && racer != null) {
                place = findPlace(place);
            }

            if (racer == null || racer.failed()) {
                holder.placeView.setText("-");
            } else {
                holder.placeView.setText(Integer.toString(place));
            }
            // The place cell can be clicked on a racer's newest lap, on rows without a racer and
            // on new split rows.
            if (racer == null || racer.getCurrentLap() == lap + 1 || lr.isNewSplitTime()) {
                holder.placeView.setBackgroundResource(R.drawable.fasttapyellow32);
                holder.placeView.setOnClickListener(onClickListener);
                holder.placeView.setPadding(ftMargin2, 0, ftMargin2, 0);
            }

            thisRacer = null;
            if (racer != null && race.mixedRelayRace()) {
                if (racer.getTeam() != null) {
                    thisRacer = racer.getTeam().getLapOwner(lr.getNumber());
                }
            }

            // The selected row shows its typed bib. Mixed relays show the bib of the lap's owner.
            if (race.useBibs() && racer != null) {
                if (isSelected(position)) {
                    holder.bibView.setText(lr.getEditBuffer());
                } else if (thisRacer == null) {
                    holder.bibView.setText(racer.bibToString(lap));
                } else {
                    holder.bibView.setText(thisRacer.bibToString());
                }
            } else {
                if (lr.isNewSplitTime() && lr.getBib() > 0) {
                    holder.bibView.setText(Integer.toString(lr.getBib()));
                } else {
                    holder.bibView.setText("");
                }
            }
            // The bib cell can be clicked on the racer's newest lap or a new split row; gray while
            // selected.
            if (race.useBibs() && racer != null && (racer.getCurrentLap() == lap + 1 || lr.isNewSplitTime())) {
                if (isSelected(position)) {
                    holder.bibView.setBackgroundResource(R.drawable.fasttapgray32);
                } else {
                    holder.bibView.setBackgroundResource(R.drawable.fasttapyellow32);
                }
                holder.bibView.setOnClickListener(onClickListener);
                holder.bibView.setPadding(ftMargin2, 0, ftMargin2, 0);
            }
            if (isSelected(position)) {
                holder.nameView.setText(numPadVisible && numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
            } else {
                if (racer != null) {
                    holder.nameView.setText(racer.getResultName());
                } else {
                    if (lr.isNewSplitTime()) {
                        holder.nameView.setText(numPadVisible && numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
                    }
                }
            }

            if (holder.distanceView != null) {
                if (racer != null) {
                    holder.distanceView.setText(race.multiDistance() ? racer.getDistance().getName() : "");
                }
            }

            if (holder.categoryView != null) {
                if (racer != null) {
                    holder.categoryView.setText(race.multiCategory() ? (racer.getCategory() != null ? racer.getCategory().getName() : "") : "");
                }
            }

            long t;
            if (splitManager.isLapTimes()) {
                t = lr.getLapTime();
            } else {
                t = lr.getCurrentTime();
            }
            // A positive time can be edited unless times are being adjusted. Rows whose racer has
            // not passed this lap are made read-only below.
            boolean pending = (t > 0 && !race.isAdjustTimes());
            // A time is shown only when the racer is already past the viewed lap. With differences
            // on, other rows show the gap to the current row. For example, 125,000 ms against
            // 120,000 ms gives +5,000.
            if (t > 0 && racer != null && splitManager.getCurrentLap() < racer.getCurrentLap()) {
                if (showDifference && position != splitManager.getCurrentPosition()) {
                    LapResult current = splitManager.getCurrentResult();

                    long diff = t;
                    if (splitManager.isLapTimes()) {
                        diff -= current.getLapTime();
                    } else {
                        diff -= current.getTime();
                    }
                    holder.timeView.setText(Racer.formatTimeWithSign(diff, race.getAccuracy(), true));
                } else {
                    if (!racer.failed()) {
                        holder.timeView.setText(Racer.formatTime(t, race.getAccuracy()));
                    } else {
                        holder.timeView.setText(racer.formatState());
                    }
                }
            } else {
                if (racer != null) {
                    // Racers without a time at this lap get no editable time cell.
                    pending = false;
                    String state = racer.formatState();
                    if (!state.isEmpty()) {
                        holder.timeView.setText(state);
                    } else {
                        holder.timeView.setText(tapTimePending);
                    }
                } else {
                    if (t > 0) {
                        holder.timeView.setText(Racer.formatTime(t, race.getAccuracy()));
                    }
                }
            }

            if (pending) {
                holder.timeView.setBackgroundResource(R.drawable.fasttapyellow32);
                holder.timeView.setOnClickListener(onClickListener);
                holder.timeView.setPadding(ftMargin2, 0, ftMargin2, 0);
            }

            // The arrow opens racer info only for real racers, and not while adjusting times.
            if (racer != null && !race.isAdjustTimes()) {
                holder.rowImage.setTag(lr);
                holder.rowImage.setOnClickListener(onArrowClick);
            } else {
                holder.rowImage.setVisibility(View.INVISIBLE);
            }

            return result;
        }

        private class Holder {
            TextView timeView;
            public TextView placeView;
            public TextView bibView;
            public TextView nameView;
            public TextView distanceView;
            public TextView categoryView;
            public ImageView rowImage;
        }
    }

    /**
     * Static handler holding the fragment explicitly. It applies race-timer messages on the thread
     * it was created on. 2 adds a tap, 5 removes one, 1003 clears all, 1009 only refreshes, and 19
     * removes the event's tap then re-queues the event.
     */
    public static class TapHandler extends Handler {
        private final RacerBoxFragment racerView;

        public TapHandler(RacerBoxFragment racerView) {
            this.racerView = racerView;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are ignored until the application and its race timer exist.
            if (racerView.theApp != null && racerView.theApp.getRaceTimer() != null) {
                if (msg.what == 2) {
                    // arg1 non-zero is passed through as the boolean flag of synchAddTap.
                    racerView.theApp.getRaceTimer().synchAddTap((Tap) msg.obj, (msg.arg1 != 0));
                    racerView.listAdapter.dataSetChanged();
                } else if (msg.what == 5) {
                    if (msg.obj != null) {
                        racerView.theApp.getRaceTimer().removeTap((Tap) msg.obj, (msg.arg1 != 0));
                    }
                    racerView.listAdapter.dataSetChanged();
                    // Removing a tap in fast-tap mode also refreshes the page number.
                    if (racerView.isFastTapMode() && racerView.raceFinish != null) {
                        racerView.raceFinish.updatePageNumber(-1);
                    }
                } else if (msg.what == 1003) {
                    racerView.theApp.getRaceTimer().clearTaps();
                    racerView.listAdapter.dataSetChanged();
                } else if (msg.what == 1009) {
                    racerView.listAdapter.dataSetChanged();
                } else if (msg.what == 19) {
                    Log.d("TapHandler", "Complete swap");
                    RaceEvent e = (RaceEvent) msg.obj;
                    // The event's tap is removed from the list before the event is queued again.
                    racerView.theApp.getRaceTimer().removeTap(e.getTap(), true);
                    racerView.listAdapter.dataSetChanged();
                    racerView.theApp.getRaceTimer().addEvent(e);
                }
            }
        }
    }

    /**
     * Routes clicks on split-row cells by view id: place, bib or time.
     */
    public class SplitViewOnClickListener implements View.OnClickListener {
        private final int position;
        private final LapResult lr;

        public SplitViewOnClickListener(int position, LapResult lr) {
            this.position = position;
            this.lr = lr;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.place) {
                svPlaceClicked(view, position, lr);
            } else {
                if (view.getId() == R.id.bib) {
                    svBibClicked(view, position, lr);
                } else {
                    if (view.getId() == R.id.time) {
                        svTimeClicked(view, position, lr);
                    }
                }
            }
        }
    }

    /**
     * Routes clicks on fast-tap row cells by view id; any other view is treated as the arrow.
     */
    public class FastTapOnClickListener implements View.OnClickListener {
        private int position;
        private Tap tap;

        public FastTapOnClickListener(Tap tap) {
            this.tap = tap;
            position = -1;
        }

        @Override
        public void onClick(View view) {
            // The tap index is looked up lazily on the first click.
            if (position == -1) {
                position = raceTimer.getTapIndex(tap);
            }
            // Sequence, bib and time cells have their own handlers.
            if (view.getId() == R.id.sequence) {
                sequenceClicked(view, position);
            } else {
                if (view.getId() == R.id.bib) {
                    bibClicked(view, position);
                } else {
                    if (view.getId() == R.id.time) {
                        timeClicked(view, position);
                    } else {
                        arrowClicked(view, position);
                    }
                }
            }
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public Tap getTap() {
            return tap;
        }

        public void setTap(Tap tap) {
            this.tap = tap;
        }
    }
}
