package com.fenraro.webscorerforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class RaceTimer implements WebRequest.WebRequestListener {
	
	/**
	 * The OPTION_ values are distinct single bits and may be combined with OR, even though they
	 * are not declared in numeric order.
	 */
	public final static int TIMER_TICK = 250;
	public final static int OPTION_RESET_LAPTIME = 1;
	public final static int OPTION_SWAP_TO_NOBIB = 2;
	public final static int OPTION_ASSIGN_TAP = 4;
	public final static int OPTION_LAPS_BEHIND = 8;
	public final static int OPTION_BROADCAST_RESPONSE = 16;
	public final static int OPTION_QUICK_RESTART = 32;
	public final static int OPTION_MATCH_TAP_SEQUENCE = 64;
	public final static int OPTION_CANCEL_LAST_TAP = 128;
	public final static int OPTION_SAME_TIME = 256;
	public final static int OPTION_TAP_SYNC = 512;
	public final static int OPTION_ADD_LAP = 1024;
	public final static int OPTION_VALID_LAP_DATA = 2048;
	public final static int OPTION_TAP_RESURRECTED = 4096;
	public final static int OPTION_EXTERNAL_TIMER = 0x20000;
	public final static int OPTION_TAG_DETECTED = 0x4000;
	public final static int OPTION_CHECK_STARTRESULT_LIST = 0x10000;
	public final static int OPTION_NO_LIVEUPDATE = 0x40000;
	public final static int OPTION_RESULTS_UPDATE = 0x80000;
	public final static int OPTION_ALLOW_RESURRECT = 0x100000;
	public final static int OPTION_UPDATE_ALL_STARTTAPS = 0x8000;
	public final static int OPTION_ASSIGN_WAVE = 0x2000;
	public final static int OPTION_EXCLUDE_FROM_TAPLIST = 0x2000000;
	public final static int OPTION_DONOT_FORWARD = 0x8000000;
	public final static int OPTION_BULK_OPERATION = 0x10000000;
	public final static int OPTION_CLEAR_STATUS = 0x4000000;
	public final static int OPTION_UNASSIGN_TAGS = 0x20000000;
	public final static int OPTION_INCREMENTED_LAP = 0x400000;
	public final static int OPTION_NO_MEMBER_UPDATES = 0x1000000;
	public final static int OPTION_NEW_RACER = 0x200000;
	public final static int OPTION_ALL_LAPS = 0x800000;
	
	/**
	 * The FLAG_ values are distinct single bits, combined like the options.
	 */
	public final static long FLAG_PENDING_RACER = 2;
	public final static long FLAG_PENDING_QUEUE_EMPTY = 4;
	public final static long FLAG_MULTIPLE_PENDING_RACERS = 8;
	public final static long FLAG_SINGLE_PENDING_RACER = 16;
	public final static long FLAG_TAP_SYNC = 32;
	public final static long FLAG_TAP_CANCELLED = 64;
	public final static long FLAG_TIME_SET = 1;
	public final static long FLAG_NEW_TAP = 128;
	public final static long FLAG_RACER_INTERVAL_START = 2048;
	public final static long FLAG_LAP_INSERTED = 4096;
	public final static long FLAG_STARTLIST_CHANGED = 512;
	public final static long FLAG_TAG_DETECT = 1024;
	public final static long FLAG_TAP_SEQUENCE_VALID = 256;
	public final static long FLAG_BULK_OPERATION = 0x2000;
	
	private final static int LIVE_UPDATE_INTERVAL = 1; //online update interval in seconds
	private final static int STATUS_UPDATE_INTERVAL = 1000 * 15; //status update interval in milliseconds
	private final static int WEB_REQUEST_SYNCH_TAPS = 1;
	private final static int WEB_REQUEST_REQUEST_TAPS = 2;
	private final static int WEB_REQUEST_CONFIRM_TAPS = 3;
	/**
	 * These are in milliseconds. The last entry is effectively "never".
	 */
	private final int[] updateIntervals = new int[]{10 * 1000, 30 * 1000, 60 * 1000, Integer.MAX_VALUE };
	private final int[] postIntervals = new int[]{ 5 * 1000, 10 * 1000, 20 * 1000, 30 * 1000 };
	private final static boolean debugMode = false;
	
	private Race race;
	private boolean startOnly;
	private boolean moveToFirstLap;
	private boolean noLapResultSort;
	private final ArrayList<RaceEvent> eventQueue;
	private final Stack<Handler> handlerStack;
	private final ArrayList<Tap> taps;
	private final ArrayList<Tap> pendingTaps;
	private final ArrayList<Racer>resultList;
	private final ArrayList<Racer> startList;
	private final ArrayList<ArrayList<LapResult>>lapResults;
	
	private Handler msgHandler;
	private boolean exit;
	private long nextTimerTick;
	private int updateInterval;
	private int tapSortColumn = 9;
	private boolean descending = false;
	private Handler tapHandler;
	private String liveAbort;
	private final Hashtable<String, Object>responseCache;
	private Thread liveThread;
	private LiveUpdater liveUpdater;
	private Thread clientThread;
	private ClientUpdater clientUpdater;
	private MessageServerInterface messageServer;
	private MessageClientInterface messageClient;
	private boolean running = false;
	private Thread thread;
	private boolean useSameTimeOption;
	private int lastSynchedSequence;
	private UpdatePoller updatePoller;
	private long lastStartGateSignal;
	private int firstLap;
	private StatusPoller statusPoller;
	private Thread pollThread;
	private Thread statusThread;
	private Timer timer;
	private final HashMap<String, Integer> unassignedTags;
	private final SoundPoolPlayer spp;
	/**
	 * These lock objects are public so callers can hold the same lock while using the lists.
	 */
	public final Object synchObject;
	public final Object racerListSynchObject;
	public final Object restartSynchObject;
	private SettingsBroadcastReceiver settingsReceiver;
	private final AtomicInteger liveVersion;
	
	public RaceTimer(Race race, Handler handler ) {
		this.race = race;
		msgHandler = handler;
		exit = false;
		eventQueue = new ArrayList<RaceEvent>();
		handlerStack = new Stack<Handler>();
		taps = new ArrayList<Tap>();
		pendingTaps = new ArrayList<Tap>();
		resultList = new ArrayList<Racer>();
		startList = new ArrayList<Racer>();
		lapResults = new ArrayList<ArrayList<LapResult>>();
		responseCache = new Hashtable<String, Object>();
		unassignedTags = new HashMap<String, Integer>();
		spp = FenraroApplication.getInstance().getSpp();
		synchObject = new Object();
		racerListSynchObject = new Object();
		restartSynchObject = new Object();
		liveVersion = new AtomicInteger();
	}
	
	public long getNextTimerTick() {
		return nextTimerTick;
	}
	
	public MessageServerInterface getMessageServer() {
		return messageServer;
	}
	
	public String getLiveAbort() {
		return liveAbort;
	}
	
	public void setLiveAbort(String abort) {
		liveAbort = abort;
	}
	
	/**
	 * Messages are dropped when no handler is set.
	 */
	private synchronized void sendMessage(Message msg) {
		if (msgHandler != null)
			msgHandler.sendMessage(msg);
	}
	
	private void registerSettingsReceiver() {
		if (settingsReceiver == null) {	
			settingsReceiver = new SettingsBroadcastReceiver();
			IntentFilter intfilt = new IntentFilter(Settings.class.getName());
			// From Android 13, a runtime receiver must declare whether it is exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { 
				FenraroApplication.getInstance().registerReceiver(settingsReceiver, intfilt, Context.RECEIVER_EXPORTED);
			}
			else {
				FenraroApplication.getInstance().registerReceiver(settingsReceiver, intfilt);
			}
		}
	}
	
	private void unregisterSettingsReceiver() {
		if (settingsReceiver != null) {
			FenraroApplication.getInstance().unregisterReceiver(settingsReceiver);
			settingsReceiver = null;
		}
	}

	class SettingsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("eventtype", -1);
			if (type == 3000) {
				FenraroApplication w = FenraroApplication.getInstance();
				// The stored preference is capped at the last index of updateIntervals, so a
				// stored 7 becomes 3, the Integer.MAX_VALUE slot, and the array lookup cannot run
				// past the end.
				updateInterval = Math.min(w.getPreferences().getInt("UpdateInterval", 1), updateIntervals.length-1);
				if (updatePoller!= null)
					updatePoller.resetTimeout();
				useSameTimeOption = w.getPreferences().getBoolean("ShowOnlySameTime", false);
			}
		}
	};

	/**
	 * With erase, the database deletes run in one transaction, so a failure rolls all of them
	 * back. Start-list races keep their racers but lose laps and penalties, while other races lose
	 * all racers. In-memory taps, results and live state are cleared either way.
	 */
	public void clear(boolean erase) {
		FenraroApplication w = FenraroApplication.getInstance();
		DatabaseOpenHelper db = w.getDatabase();
		
		if (erase) {
		 	db.beginTransaction();
			try {
				if (race.useStartList()) {
					for (Racer racer : race.getRacers()) {
						racer.deleteAllLaps();
						if (race.penalties())
							racer.deleteAllPenalties();
					}
				}
				else
					race.deleteAllRacers(0);
				
				for (Tap tap : taps)
					race.removeTap(tap);
				
				if (race.isAtFinishTimingMode())
					race.deleteTaps();
				
				race.resetSequence();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		liveAbort = null;
		LiveAction.deleteAll(null);
		db.deleteClientQueueTaps(-1L);
		lastStartGateSignal = 0;
		
		synchronized(synchObject) {
			// With a tap handler attached, the list is left for that handler, which is sent
			// message 1009 below after the lock is released. Clearing it here would change a list
			// the handler owns.
			if (tapHandler == null)
				taps.clear();
			pendingTaps.clear();
			unassignedTags.clear();
		}
		if (tapHandler != null)
			tapHandler.sendMessage(Message.obtain(tapHandler, 1009));
		
		resultList.clear();
		lapResults.clear();
	}
	
	public ArrayList<Racer> getResults() {
		return getResults(true);
	}
	
	public ArrayList<Racer> getResults(boolean includeDNS) {
		// This returns the live result list, not a copy; only the DNS-filtered form builds a new
		// list.
		if (includeDNS)
			return resultList;
		else {
			ArrayList<Racer> nsList = new ArrayList<Racer>();
			for (Racer r : resultList) {
				if (!r.DNS())
					nsList.add(r);
			}
			return nsList;
		}
	}
	
	public ArrayList<Tap> getTaps() {
		return taps;
	}
	
	public void sortTaps(int sortColumn) {
		synchronized(synchObject) {
			try {
				switch (sortColumn) {
				case 0: 
					Collections.sort(taps, new TapNameComparator());
					tapSortColumn = sortColumn;
					break;
				case 1:
				case 16:
					Collections.sort(taps, new TapBibComparator());
					tapSortColumn = sortColumn;
					break;
				case 3:
					Collections.sort(taps, new TapDistanceComparator());
					tapSortColumn = sortColumn;
					break;
				case 4:
					Collections.sort(taps, new TapCategoryComparator());
					tapSortColumn = sortColumn;
					break;
				case 5:
					Collections.sort(taps, new TapTimeComparator());
					tapSortColumn = sortColumn;
					break;
				case 100:
					Collections.sort(taps, new TapLapComparator());
					tapSortColumn = sortColumn;
					break;
				default:
					// any other column falls back to sequence order (column 9)
					Collections.sort(taps, new TapSequenceComparator());
					tapSortColumn = 9;
				}
			}
			catch (Exception e) {
				Log.d("SORTTAPS", e.toString());
			}
			// Reversal runs even when the sort above threw, so a failed sort still leaves the list
			// reversed when descending is set.
			if (descending)
				Collections.reverse(taps);
		}
	}
	
	public int getTapSortColumn() {
		return tapSortColumn;
	}
	
	public boolean isDescending() {
		return descending;
	}
	
	public void setDescending(boolean desc) {
		descending = desc;
	}
	
	public Tap getTapAt(int index) {
		synchronized (synchObject) {
			if (index >= 0 && index < taps.size())
				return taps.get(index);
			else
				return null;
		}
	}
	
	public int getTapIndex(Tap tap) {
		synchronized(synchObject) {
			if (tap != null)
				return taps.indexOf(tap);
			else
				return -1;
		}
	}
	
	public Tap getLastTap () {
		synchronized (synchObject) {
			// This is the last tap in the current sort order, which may not be the highest
			// sequence number.
			if (taps.size() > 0)
				return taps.get(taps.size() - 1);
			else
				return null;
			}
		}

	public int getTapCount() {
		return taps.size();
	}
	
	public int getLastSynchedSequence() {
		return lastSynchedSequence;
	}
	
	public Handler getTapHandler() {
		return tapHandler;
	}
	
	public void setTapHandler(Handler tapHandler) {
		this.tapHandler = tapHandler;
	}
	
	public void synchAddTap(Tap tap, boolean sort) {
		if (tap.isTemporary()) return;
		synchronized (synchObject) {
			taps.add(tap);
			if (sort) {
				try {
					// Collections.sort can throw IllegalArgumentException when a comparator breaks
					// its contract. The tap has already been added, so it stays in the list even
					// if the sort fails.
					Collections.sort(taps, new TapSequenceComparator());
				}
				catch (IllegalArgumentException iae) {
					Log.d("synchAddTap", iae.toString());
				}
			}
		}
	}

	public void removeTap(Tap tap, boolean cancelled) {
		synchronized (synchObject) {
			taps.remove(tap);
			if (cancelled)
				pendingTaps.remove(tap);
			// After removal the cancelled flag is reset, undoing the mark set by asynchRemoveTap.
			tap.setCancelled(false);
		}
	}
	
	public void clearTaps() {
		synchronized (synchObject) {
			taps.clear();
		}
	}

	private void asynchCompleteSwap(RaceEvent event) {
		if (tapHandler != null) {
			// Without a tap handler, the same work is posted to the main looper, so the list is
			// always changed on one thread.
			tapHandler.sendMessage(Message.obtain(tapHandler, 19, 1, 0,  event));
		}
		else {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new TapRunnable(event, 19, true));
		}
	}
	
	private void asynchRemoveTap(Tap tap, boolean onFinish) {
		// The tap is flagged cancelled at once, so the find and index lookups skip it while the
		// removal is still queued on the handler.
		if (tap != null)
			tap.setCancelled(true);
		
		if (tapHandler == null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new TapRunnable(tap, 5, onFinish));
		}
		else {
			tapHandler.sendMessage(Message.obtain(tapHandler, 5, onFinish ? 1 : 0, 0,  tap));
			}

		}
	
	public void asynchAddTap(Tap tap, boolean onFinish) {
		
		if (tap.isTemporary()) return;
		
		if (tapHandler == null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new TapRunnable(tap, onFinish));
		}
		else {
			tapHandler.sendMessage(Message.obtain(tapHandler, 2, onFinish ? 1 : 0, 0, tap));
			}
	}
	
	public ArrayList<Tap> getPendingTaps() {
		return pendingTaps;
	}
	
	public boolean anyUnassignedTaps() {
		synchronized(synchObject) {
			for (Tap tap : taps) {
				if (!tap.isCancelled() && (tap.getRacer() == null || tap.getRacer().isUnknownRacer()))
					return true;
			}
			return false;
		}
	}
	
	public Tap findTap(int sequenceNumber) {
		
		// Sequence number 0 never matches a tap.
		if (sequenceNumber == 0)
			return null;
		
		synchronized(synchObject) {
			for (Tap tap : taps) {
				if (tap.getSequenceNumber() == sequenceNumber && !tap.isCancelled())
					return tap;
			}
			return null;
		}
	}
	
	private Tap nextAssignedTap(int sequenceNumber) {
		synchronized (synchObject) {
			// This looks up the tap whose sequence is one higher, then walks forward in the list's
			// current sort order. It skips cancelled taps, taps with no racer and taps with no
			// time, and returns null once it passes the end.
			Tap tap = findTap(sequenceNumber + 1);
			if (tap != null) {
				int index = getTapIndex(tap);
				while (tap != null && (tap.isCancelled() || tap.getRacer() == null || tap.getTapTime() == 0)) {
					tap = getTapAt(++index);
				}
				return tap;
			}
			else
				return null;
		}
	}
	
	public Tap findTap(String trigger, String driftTrigger, boolean useOlder) {
		
		// This matches only when chip timing or the scanner is on and at least one trigger is
		// non-empty. Only uncancelled taps with no racer can match.
		if ((TextUtils.isEmpty(trigger) && TextUtils.isEmpty(driftTrigger)) || !(race.chipTiming() || race.useScanner()))
			return null;
		
		synchronized(synchObject) {
			if (useOlder) {
				// This scans from the end of the list backwards, so the match closest to the end
				// wins. The other branch returns the match closest to the start.
				for (int i=taps.size()-1; i>=0; i--) {
					Tap tap = taps.get(i);
					if (!tap.isCancelled() && tap.getRacer() == null && (race.rfidTagMatch(tap.getRfidTag(), trigger) || race.rfidTagMatch(tap.getRfidTag(), driftTrigger)))
						return tap;
				}
			}
			else {
				for (Tap tap : taps ) {
					if (!tap.isCancelled() && tap.getRacer() == null && (race.rfidTagMatch(tap.getRfidTag(), trigger) || race.rfidTagMatch(tap.getRfidTag(), driftTrigger)))
						return tap;
				}
			}
			return null;
		}
	}
	
	public Tap findTapWithTag(Object tagOrBib) {
		if (!(tagOrBib != null && race.chipTiming() && race.bibIsChipId())) return null;
		synchronized(synchObject) {
			for (Tap tap : taps) {
				if (!tap.isCancelled() && tap.getRacer() == null && race.rfidTagMatch(tap.getRfidTag(), tagOrBib)) 
					return tap;
			}
		}
		return null;
	}

	public int indexOfTap(int sequenceNumber) {
		// This scans from the end and returns the position of the last uncancelled tap with this
		// sequence, or -1 if there is none.
		for (int i=taps.size()-1; i>=0; i--) {
			Tap tap = taps.get(i);
			if (tap.getSequenceNumber() == sequenceNumber && !tap.isCancelled())
				return i;
		}
		return -1;
	}
	
	public Tap findRacerLastTap (Racer racer) {
		synchronized(synchObject) {
			if (racer == null)
				return null;
			for (int i=taps.size()-1; i>=0; i--) {
				Tap tap = taps.get(i);
				if (tap.getRacer() == racer && !tap.isCancelled()) 
					return tap;
			}
			return null;
		}
	}
	
	public Tap findTeamLastTap (Racer racer) {
		synchronized(synchObject) {
			if (racer == null)
				return null;
			for (int i=taps.size()-1; i>=0; i--) {
				Tap tap = taps.get(i);
				// In a mixed relay, a teammate's tap also counts as this racer's last tap.
				if (tap.getRacer() != null && !tap.isCancelled() && 
						(tap.getRacer() == racer || (race.mixedRelayRace() && racer.sameTeam(tap.getRacer()))))
					return tap;
			}
			return null;
		}
	}
	
	private Tap findRacerTap (Racer racer, int lap){
		if (racer == null)
			return null;
		for (int i=taps.size()-1; i>=0; i--) {
			Tap tap = taps.get(i);
			if (tap.getRacer() == racer && !tap.isCancelled() && tap.getLapNumber() == lap) 
				return tap;
		}
		return null;
	}

	/**
	 * With manual wave starts, the answer is false while any wave is still included in the start
	 * list. With intervals, it is true only once the timer is null.
	 */
	public boolean allRacersStarted() {
		if (race.isManualWaveStart()) {
			synchronized (synchObject) {				
				for (Wave wave : race.getWaves()) {
					if (wave.includeInStartlist(false))
						return false;
				}
				return true;
			}
		}
		else if (race.hasIntervals())
			return timer == null;
		else
			return true;
	}

}
