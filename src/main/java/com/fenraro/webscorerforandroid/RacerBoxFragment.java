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

public class RacerBoxFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener,
		InputMethod.InputListener, TimeEditFragment.TimeEditFragmentListener, TimeEditor.TimeEditorListener,
		SplitManager.SplitManagerListener {

	private static final boolean RESET_FAILED_STATE = false;

	private static final String U_DOWN = "\u25BC";
	private static final String U_UP = "\u25B2";

	// ----------------------------------------------------------------------------

	public static class TapError {
		public int errorType;
		public final long timeStamp;
		public final Object bib;
		public final Racer racer;
		public Tap tap;
		private int postCmd;
		private int tapRow;
		private int tapMode;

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
		private final int column;

		public ScrollRunnable(int column) {
			this.column = column;
		}

		@Override
		public void run() {
			boxFrame.scrollToColumn(column, columnWidth);
		}
	}

	// ----------------------------------------------------------------------------

	private RacerBoxCache freeBoxes, activeBoxes;
	private int hMargin, vMargin, boxWidth, boxHeight;
	private int rfvMargin;
	private int maxRows, rowHeight, fvc, columnWidth;
	private final int dlgRowHeight = 2;
	private int defaultRowHeight;
	private ColumnLayout boxLayout;
	private RacerBoxLayout boxFrame;
	private int rows, columns;
	private int numPadFocus;
	private boolean numPadVisible;
	private boolean splitTimer;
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
	private Queue<TapError> tapErrorQ, postSwapQ;
	private Tap tapToCancel;
	private RacerBox boxToCancel;
	private Racer activeRacer, currentSplitRacer;
	private boolean refreshTaps, refreshSplits;
	private int tapMode, activeColumn;
	private long lastTimerTick;
	private Racer racerToRestore;
	private Racer lastTappedRacer;
	private ArrayList<Racer> racers;
	ArrayList<Distance> distances;
	private FenraroApplication theApp;
	private int viewMode;
	private int selectedRow;
	private int newSplitRow;
	private boolean restarting;
	private SplitManager splitManager;
	private SplitSubview splitSubview;
	private FastTapView fastTapLayout;
	private ListView fastTapView;

	private boolean showDifference;
	private boolean smallButtons;
	private int ftMargin2, ftMargin5;

	private TimeEditor timeEditor;
	private TimeEditFragment timeEditFragment;

	private ControlDialog controlDialog;

	private int lvc, lcMode;

	private static final int POST_SWAP_CMD_ENTER_BIB = 1;

	public static final int NORMAL_MODE = 0;
	public static final int FASTTAP_MODE = 1;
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
	private static final int ERROR_BIB_NOT_FOUND = 1;
	private static final int ERROR_RACER_FINISHED = 2;
	private static final int ERROR_RACER_NOT_STARTED = 3;
	private static final int ERROR_RACER_STATUS = 4;
	private static final int ERROR_RACER_TIME_PENDING = 5;
	private static final int ERROR_SWAP_TO_BIB_NOT_FOUND = 6;
	/**
	 * The button values from here to SKIPLAP_BUTTON are distinct powers of two (1 to 64), so they
	 * can be OR-ed into one mask.
	 */
	private static final int RESTARTRACER_BUTTON = 32;
	private static final int EDITSEQUENCE_BUTTON = 64;
	private static final int NOBIB_BUTTON = 4;
	private static final int CANCEL_BUTTON = 1;
	private static final int SWAP_BUTTON = 2;
	private static final int SKIPLAP_BUTTON = 8;
	private static final int FINISHRACER_BUTTON = 16;
	public static final int SET_SEQUENCE_BUTTON = 7;
	public static final int TAP_MODE_NORMAL = 0;
	public static final int TAP_MODE_SWAP = 1;
	public static final int TAP_MODE_SELECT = 2;
	public static final int TAP_MODE_DNS = 3;
	public static final int TAP_MODE_DNF = 4;
	public static final int TAP_MODE_DSQ = 5;
	public static final int TAP_MODE_LC = 6;
	public static final int TAP_MODE_SPLIT_SELECT = 7;
	public static final int TAP_MODE_RECORD_SEQ = 8;

	public static final int LC_MODE_MOVE_TO_NEXT = 1;
	public static final int LC_MODE_PULL_RACER = 2;
	public static final int LC_MODE_FINISH_RACER = 3;
	public static final int LC_MODE_CANCEL_MOVE = 4;
	public static final int LC_MODE_LAST_LAP = 5;
	public static final int LC_MODE_ALL_TO_LEAD = 6;
	public static final int LC_MODE_DNS = 7;
	/**
	 * Indexes 0 to 4 hold the lap 1 to 5 images. Index 5 is plain, 6 is yellow and 7 is unknown,
	 * matching LAP_BUTTONS/GRAY_BUTTON (5), YELLOW_BUTTON (6) and UNKNOWN_BUTTON (7).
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

	public InputMethod getNumPad() {
		return numPad;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
		Log.d("RBF", "onCreateView()");
		theApp = FenraroApplication.getInstance();
		splitTimer = theApp.isSplitTimer();

		// The hosting activity must be a RaceFinish, or this cast throws ClassCastException.
		raceFinish = (RaceFinish) getActivity();

		View rootView = inflater.inflate(R.layout.racerbox_frame, container, false);

		boxFrame = (RacerBoxLayout)rootView.findViewById(R.id.racerbox_frame);
		// add columns as they scroll into view; jump to the ends when scrolling past them
		boxFrame.setOnScrollChangedListener(new RacerBoxLayout.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				if (isAdded()) {
					int ps = boxFrame.pageSize(columnWidth);
					// Columns are added lazily on both sides. fvc walks down toward 0 while the
					// first visible column lies left of it. Each new column on the right is
					// created a page (ps) ahead of the new lvc.
					while (fvc > 0 && boxFrame.getFirstVisibleColumn(columnWidth) < fvc)
						addColumn(--fvc);
					while (boxFrame.getLastVisibleColumn(columnWidth) > lvc)
						addColumn(++lvc + ps);
				}
			}

			@Override
			public boolean canScrollToEnd(int direction) {
				if (!isAdded())
					return false;
				// A direction of -1 jumps to the last page. With lastColumn() = 20 and a page of 4
				// columns, the view is rebuilt from column 17, so columns 17 to 20 fill exactly
				// one page.
				if (direction == -1) {
					int lc = lastColumn();
					if (lvc < lc) {
						int column = lc - boxFrame.pageSize(columnWidth) + 1;
						clearRacerView(false);
						initRacerView(column);
						boxFrame.post(new ScrollRunnable(column));
						// Returning false stops the default scroll, because the view has already
						// been rebuilt and repositioned.
						return false;
					}
				} else if (fvc > 0) {
					clearRacerView(false);
					initRacerView(0);
					boxFrame.scrollToStart();
					return false;
				}
				return true;
			}
		});

		freeBoxes = new RacerBoxCache();
		activeBoxes = new RacerBoxCache();

		boxLayout = (ColumnLayout)rootView.findViewById(R.id.racerbox_layout);
		fastTapLayout = (FastTapView)rootView.findViewById(R.id.fasttapview);
		fastTapView = fastTapLayout.getFastTapView();

		splitSubview = (SplitSubview)rootView.findViewById(R.id.splitview);
		splitView = splitSubview.getSplitView();
		leaderView = splitSubview.getLeaderView();

		dlgFrame = (ControlDialog)rootView.findViewById(R.id.controldlg);
		
		customNumpad = (NumPad)rootView.findViewById(R.id.numpad);
		customNumpad.setListener(this);
		customNumpad.setMaxDigits(5);

		barcodeScanner = (Scanner)rootView.findViewById(R.id.scanner);
		barcodeScanner.setListener(this);
		barcodeScanner.setMaxDigits(100);

		qrcodeScanner = (QRScanner)rootView.findViewById(R.id.qrscanner);

		race = theApp.getCurrentRace();
		raceTimer = theApp.getRaceTimer();

		// The initial capacity of 2 is only a hint; ArrayDeque grows as errors queue up.
		tapErrorQ = new ArrayDeque<>(2);
		postSwapQ = new ArrayDeque<>(2);
		tapMode = TAP_MODE_NORMAL;
		// -1 means no focused entry and no active column.
		numPadFocus = -1;
		activeColumn = -1;

		ftMargin2 = (int)boxFrame.pxFromDp(2);
		ftMargin5 = (int)boxFrame.pxFromDp(5);

		listAdapter = new TapListAdapter();

		fastTapView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		fastTapView.setAdapter(listAdapter);
		fastTapView.setOnItemClickListener((adapterView, view, position, id) -> {
			if (position >= 0) {
				Tap tap = raceTimer.getTapAt(position);
				// A tap with no racer attached, or an unknown one, opens racer selection instead
				// of showing a status.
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
		// The header sits at list position 0 and is not selectable, so the leader rows start at 1;
		// hence position - 1 below.
		leaderView.addHeaderView(getSplitHeaderView(leaderView), null, false);
		leaderAdapter = new SplitAdapter(true);
		HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), leaderAdapter);
		leaderView.setAdapter(headerViewListAdapter);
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
		splitView.setOnItemClickListener((adapterView, view, position, id) -> {
			if (position >= 0) {
				// Any bib still in the number pad is committed before the split position moves.
				if (tapMode == TAP_MODE_SPLIT_SELECT && numPad != null)
					numPadEnterClicked(numPad, numPad.getBuffer());
				// Row n of the split list is passed to the split manager as position n + 1.
				splitManager.setCurrentPosition(position + 1);
				splitDataSetChanged(true);
				updateSplitStatus(splitManager);
			}
		});

		racers = new ArrayList<>();

		initLayoutParams();
		recalcRowHeight();

		resources = getResources();
		onLapn = resources.getString(R.string.on_lapn);
		onLap = resources.getString(R.string.on_lap);

		tapToFinish = resources.getString(R.string.tap_to_finish);
		// Only individual-start races prompt a tap to start.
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

		hideInactiveWaves = theApp.getPreferences().getBoolean("HideInactiveWaves", true);

		if (savedInstanceState != null) {
			resetRacerView();
			// A time editor that was open when the state was saved is closed on recreation.
			if (savedInstanceState.getBoolean("timeEditor", false))
				closeTimeEditor();
		}

		// viewMode is 0 (NORMAL_MODE) on a fresh instance, so the box view is built unless the
		// mode was changed earlier.
		if (viewMode == NORMAL_MODE) {
			initRacerView(-1);
		} else {
			openFastTapView(false);
		}

		initHeaderView();

		// The per-second refresh exists only for races that are neither mass start nor SplitTime.
		// For the others timerHandler stays null and startTimer does nothing.
		if (!race.isMassStart() && race.getTimingMode() != Race.TimingMode.SplitTime) {
			lastTimerTick = 0;
			timerHandler = new Handler();
			timerRunnable = new Runnable() {
				@Override
				public void run() {
					long timeSinceLastTick = System.currentTimeMillis() - lastTimerTick;
					lastTimerTick = System.currentTimeMillis();
					// The runnable reposts itself every 1000 ms. The loop ends at the first tick
					// after timerKeepRunning turns false.
					if (timerTick(timeSinceLastTick))
						timerHandler.postDelayed(this, 1000);
				}
			};
		}

		if (race.chipTiming()) {
			final IntentFilter mScreenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenOnReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The racer boxes are rebuilt when the screen turns on, except while the
					// number pad is showing.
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
			// The overload with receiver export flags exists from API 33 (TIRAMISU); older
			// versions use the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				raceFinish.registerReceiver(screenOnReceiver, mScreenStateFilter, Context.RECEIVER_EXPORTED);
			} else
				raceFinish.registerReceiver(screenOnReceiver, mScreenStateFilter);
		}

		raceFinish.fragmentCreated(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("RBF", "onResume()");
		race = theApp.getCurrentRace();
		if (race.externalScannerView()) {
			barcodeScanner.getFocus();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("RBF", "onStart()");
		race = theApp.getCurrentRace();
		// A handler is installed only if none is set. onDestroy clears it again.
		if (raceTimer.getTapHandler() == null)
			raceTimer.setTapHandler(new TapHandler(this));
		// Taps are reloaded when a refresh was requested, or always for races without a start
		// list, with external hardware, or on the server device.
		if (refreshTaps || !race.useStartList() || race.useExternalHardware() || race.getRole() == Race.DeviceRole.Server)
			listAdapter.dataSetChanged();
		if (refreshSplits) {
			if (splitManager != null) {
				splitManager.refreshResultSet();
				updateSplitStatus(splitManager);
				splitDataSetChanged(false);
			}
		}
		// Both flags are one-shot and are cleared once handled.
		refreshTaps = false;
		refreshSplits = false;

		hideInactiveWaves = theApp.getPreferences().getBoolean("HideInactiveWaves", true);

		if (race.externalScannerView())
			barcodeScanner.getFocus();
		startTimer();
	}


	@Override
	public void onStop() {
		super.onStop();
		Log.d("RBF", "onStop()");
		// This does not remove the posted runnable. It makes the next tick return false, so the
		// loop stops within a second.
		timerKeepRunning = false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Only whether a time editor was open is saved; onCreateView then closes it.
		bundle.putBoolean("timeEditor", timeEditor != null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("RBF", "onDestroy()");
		if (screenOnReceiver != null) {
			// The receiver is registered only for chip timing races, so it is unregistered only
			// when it exists.
			raceFinish.unregisterReceiver(screenOnReceiver);
			screenOnReceiver = null;
		}
		if (qrcodeScanner != null)
			qrcodeScanner.releaseCodeScanner();
		if (raceTimer != null)
			raceTimer.setTapHandler(null);
	}

	public void onKeyboardStateChanged(boolean raised) {
		// numPad is only touched while it is visible.
		if (numPadVisible)
			numPad.onSoftKeyboardStateChanged(raised);
	}

	private boolean timerTick(long interval) {
		if (timerKeepRunning)
			updateRacerTimes();
		return timerKeepRunning;
	}

	private void startTimer() {
		// The guard prevents posting a second runnable while one loop is already running, which
		// would double the tick rate. The timer also stays off while the number pad is showing.
		if (timerHandler != null && !timerKeepRunning && !numPadVisible) {
			timerKeepRunning = true;
			timerHandler.postDelayed(timerRunnable, 1000);
		}
	}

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

		// Each column is a box plus a horizontal margin on both sides, e.g. boxWidth 100 and
		// hMargin 5 give 110.
		columnWidth = boxWidth + hMargin * 2;

		// rowHeight is also kept in defaultRowHeight and normalModeRowHeight, so it can be
		// restored after other row heights are used.
		defaultRowHeight = rowHeight = boxHeight + vMargin * 2;

		int availableHeight = getAvailableHeight();

		// Integer division drops the partial row, e.g. a height of 500 with rowHeight 60 gives 8
		// rows.
		maxRows = availableHeight / rowHeight;
		normalModeRowHeight = rowHeight;
		boxFrame.setColumnWidth(columnWidth);
	}

}
