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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;
import android.os.Bundle;
import java.util.Map;
import java.util.Iterator;
import android.app.Activity;
import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.collection.LongSparseArray;
import java.util.ConcurrentModificationException;
import android.content.SharedPreferences;
import org.json.JSONException;
import org.json.JSONObject;
import java.net.HttpURLConnection;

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
			if (type == RaceEvent.EVENT_TYPE_SETTINGS_CHANGED) {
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

	/**
	 * Starts timing, or resumes timing of a race already marked started; a second call while
	 * running is ignored. The first branch sets up clocks and lists from scratch, the second
	 * rebuilds them from stored racers and taps.
	 */
	public void startRace(long startTime) {
        if (running) {
            return;
        }
        lastSynchedSequence = 0;
		running = true;
		exit = false;
        eventQueue.clear();

        FenraroApplication app = FenraroApplication.getInstance();
        // Index into updateIntervals, capped at 3 (the last entry); the default 1 selects 30 s.
        updateInterval = Math.min(app.getPreferences().getInt("UpdateInterval", 1), updateIntervals.length - 1);
        useSameTimeOption = app.getPreferences().getBoolean("ShowOnlySameTime", false);

        registerSettingsReceiver();

        long now;
        if (!race.isRaceStarted()) {
            clear(false);

            // A startTime of 0 means start now; the time adjustment is then subtracted.
            now = startTime == 0 ? System.currentTimeMillis() : startTime;
            now -= race.getTimeAdjustment();

            race.setTimedWithFan(!app.isPro());
            race.setOriginalTimingMode(race.getTimingMode());

            if (race.isSynchRaceClocks())
                race.setRaceDate(System.currentTimeMillis());
            else
                race.setRaceDate(now);

            if (!race.isSynchTimes()) {
                // A zero start time, or one equal to the start gate's external clock delta, is
                // still only an offset; adding now makes it an absolute clock time.
                if (race.getStartTime() == 0 || (race.useStartGate() && race.getStartTime() == race.getExternalClockDelta()))
                    race.setStartTime(race.getStartTime() + now);
            } else {
                // With synched times all times count from local midnight, so the start time is
                // today's midnight, not the tap moment.
                now = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis());
                race.setStartTime(now);
            }
            race.setRaceStartTime(now);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            Log.d("START", String.format("Race clock:%s, start time:%s", sdf.format(new Date(race.getStartTime())), sdf.format(new Date(race.getRaceStartTime()))));

            if (race.useStartList()) {
                if (race.isIntervalOrPursuit()) {
                    // Interval and pursuit races put every racer, done or not, in the start list,
                    // ordered by interval.
                    startList.addAll(race.getRacers());
                    Collections.sort(startList, new RacerIntervalComparator());
                } else {
                    for (Racer r : race.getRacers()) {
                        if (r.done()) {
                            resultList.add(r);
                        } else {
                            startList.add(r);
                        }
                    }
                    Collections.sort(resultList, new RacerTimeComparator());
                }
            }
            race.save(false);

            if (race.isSplitTime() && ((race.skippedLaps() && race.isIndividualStart()) || (race.isIndividualStart() && !race.recordRaceStart() || race.isMassStart()) && ((!race.recordRaceStart() || !race.hasChipStart())))) {
                moveRacersToFirstRecordedLap();

                if (msgHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = RaceEvent.EVENT_TYPE_RESULTS_UPDATED;
                    sendMessage(msg);
                }
            }

            if (race.chipTiming() && !race.isNFCChipTiming() && race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID) {
                if (!race.multiLap()) {
                    // Non-multilap chip timing keeps a shortest lap of at least 10.
                    race.setShortestLap(Math.max(race.getShortestLap(), 10));
                    race.save(false);
                }
                initRfidReader();
            } else if (race.getRfidReader() != null) {
                stopRfidReader();
            }

            if (race.useExternalTimer()) {
                initPhotoCellTimer();
            } else if (race.getPcTimer() != null) {
                stopPhotocell();
            }
            if (msgHandler != null) {
                sendResponse(RaceEvent.EVENT_TYPE_START_RACE, 0, null, 0);
            }

            Intent intent = new Intent(RaceTimer.class.getName());
            intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_START_RACE);
            FenraroApplication.getInstance().sendBroadcast(intent);

        } else {
            for (Racer r : race.getRacers()) {
                if (r.done()) {
                    resultList.add(r);
                } else {
                    if (race.useStartList()) {
                        startList.add(r);
                    }
                }
            }
            Collections.sort(resultList, new RacerTimeComparator());
            if (race.isIntervalOrPursuit())
                Collections.sort(startList, new RacerIntervalComparator());

            taps.addAll(race.getTaps());
            Collections.sort(taps, new TapSequenceComparator());

            if (taps.size() > 0) {
                Tap tap = taps.get(taps.size() - 1);
                // New taps continue after the highest stored sequence, e.g. last tap 41 gives 42;
                // this relies on the sort by sequence just above.
                race.setSequence(tap.getSequenceNumber() + 1);
            }

            if (!race.isAtFinishTimingMode()) {
                for (Tap tap : taps) {
                    // Kept pending when the tap has no time yet but carries a lap, or a bib time
                    // without chip start, or when it has no racer and is not marked unknown.
                    if ((tap.getTapTime() == 0 && (tap.getLapNumber() != 0 || (!race.hasChipStart() && tap.getBibTime() != 0))) || (tap.getRacerId() == 0 && !tap.isUnknown())) {
                        synchronized (synchObject) {
                            pendingTaps.add(tap);
                        }
                    }
                }
            } else {
                // Walks backwards so removing an entry does not shift the ones still to be
                // visited.
                for (int i = taps.size() - 1; i >= 0; --i) {
                    Tap tap = taps.get(i);
                    if (tap.isSynched())
                        taps.remove(i);
                }
            }
            initLapResults();

            if (race.chipTiming() && !race.isNFCChipTiming() && race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID) {
                initRfidReader();
            }

            if (race.useExternalTimer()) {
                initPhotoCellTimer();
            }
        }

        if (race.getRole() == Race.DeviceRole.Server || race.isSyncStartMaster())
            initMessageServer();
        else if (race.getRole() == Race.DeviceRole.Client || race.isSyncStartClient()) {
            // A client is created only when none exists or the existing one has no device.
            if (messageClient == null || messageClient.getDevice() == null) {
                if (race.getSynchMode() == Race.SynchMode.Bluetooth) {
                    String address = app.getPreferences().getString("BluetoothServerAddress", null);
                    if (address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null) {
                            BluetoothDevice device = adapter.getRemoteDevice(address);
                            if (device != null)
                                initMessageClient(device);
                        }
                    }
                } else {
                    // The websocket client needs Android 7.0 (API 24); on older versions no client
                    // is created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String url = MessageWebSocket.urlToWSUrl(FenraroApplication.webServiceUrl);
                        initMessageClient(url);
                    } else {
                        Log.d("START", "Websocket requires Android 7.0+");
                    }
                }
            }
        }

        startLoop();

        timer = null;

        if (race.hasIntervals() || (race.hasChipStart() && !race.isIndividualStart() && !race.isReadDelayExpired())) {
            startTimerTask();
        }

        if (race.liveRace()) {
            // Delay between 500 and 2400 ms.
            int delay = (int)(100 + 1900 * Math.random()) + 500;
            Log.d("START", String.format("Start live updater with delay %d", delay));
            new Handler().postDelayed(this::startLiveUpdates, delay);
        }
	}

    private void startTimerTask() {
        if (timer != null)
            return;

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RaceEvent e = new RaceEvent(RaceEvent.EVENT_TYPE_TIMER_TICK);
                addEvent(e);
            }
        };

        // First run is immediate, then every 250 ms; each run queues an event of type 1. The null
        // check above keeps this to one timer at a time.
        timer.scheduleAtFixedRate(task, 0, 250);
    }

    public void restartRace(RaceEvent e) {
		clear(true);
		race.setExternalClockDelta(0);
		race.setStartTime(0);
		race.setRaceStartTime(0);
		race.setTimeAdjustment(0);
		race.resetSequence();
		race.setPaused(false);
		race.setReadDelayExpired(false);
		race.setScannerView(false);
		race.setSignalStart(false);
		race.resetSeriesIds();
		startList.clear();

		DatabaseOpenHelper dh = FenraroApplication.getInstance().getDatabase();
		// Changes are committed only if setTransactionSuccessful is reached; endTransaction runs
		// in every case.
		dh.beginTransaction();
        try {
            if (race.isSplitTime()) {
                if (race.recordRaceStart()) {
                    race.deleteTaps();
                }
                if (race.timeLimited()) {
                    race.resetRecordedLaps();
                }
            }
            // OPTION_QUICK_RESTART keeps the racers, waves and distances exactly as they are.
            if (!e.isOptionSet(OPTION_QUICK_RESTART)) {
                if (race.useStartList()) {
                    ArrayList<Racer> deleteList = new ArrayList<>();
                    // Unknown racers are collected first and deleted after the loop, so the racer
                    // list is not changed while it is iterated.
                    for (Racer racer : race._getRacers()) {
                        if (racer.isUnknownRacer()) {
                            deleteList.add(racer);
                        } else {
                            racer.restart(false, true);
                        }
                    }
                    for (Racer racer : deleteList) {
                        race.deleteRacer(racer);
                    }
                    for (Wave w : race.getWaves()) {
                        w.restart(false);
                        // Restores the interval saved before any pause shift; a negative value
                        // means the wave was never shifted.
                        if (w.getOriginalInterval() >= 0) {
                            w.setInterval(w.getOriginalInterval());
                        }
                        w.save();
                    }
                    for (Distance d : race.getDistances()) {
                        d.restart();
                    }
                } else {
                    race.deleteAllRacers(0);
                }
            }

            race.save(false);
            dh.setTransactionSuccessful();
        }
		finally
        {
            dh.endTransaction();
        }

        if (race.liveRace()) {
            eraseLiveData();
            if (race.isSplitTime()) {
                stopStatusUpdates();
            }
        }

		stopExternalDevice();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Cleared only after the devices are stopped and the timer is cancelled.
		running = false;
		exit = true;

		if (msgHandler != null) {
			Message msg = Message.obtain();
			msg.what = e.getEventType();
            // The event context is narrowed to int for the message.
            msg.arg1 = (int) e.getContext();
			sendMessage(msg);
		}

        unregisterSettingsReceiver();

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", e.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);
	}

    public void pauseRace(RaceEvent e) {
        race.setPaused(true);
        race.save(false);

        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = e.getEventType();
            sendMessage(msg);
        }

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", e.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    public void resumeRace(RaceEvent e) {
        recalcStartTimes();
        race.setPaused(false);
        race.save(false);

        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = e.getEventType();
            sendMessage(msg);
        }

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", e.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    public void loadRace(Race race) {
		// Selecting the race that is already running does nothing.
		if (race == this.race && running)
			return;

		this.race = race;
		loadRace();
	}

	public void loadRace() {
		Log.d("LOAD", String.format("Load current race %s", race.getName()));
        long startTime = System.currentTimeMillis();

		running = true;
		exit = false;
        eventQueue.clear();
		clear(false);
		startList.clear();

        registerSettingsReceiver();

        resultList.addAll(race.getRacers());
		synchronized (racerListSynchObject) {
			Collections.sort(resultList, new RacerTimeComparator());
			if (race.reverseResults()) {
				Collections.reverse(resultList);
			}
            try {
                // The flag stays set for the whole rebuild and is cleared in finally even on an
                // exception; sorting is then done once explicitly.
                noLapResultSort = true;
                initLapResults();
                sortLapResults();
            } finally {
                noLapResultSort = false;
            }
        }

		taps.clear();
		taps.addAll(race.getTaps());
		sortTaps(9);

        Log.d("LOAD", String.format("Load (%d) complete:%f", resultList.size(), (System.currentTimeMillis() - startTime) / 1000d));

        startLoop();
	}

    public void reloadRace(RaceEvent e) {
        race = e.getRace();
        FenraroApplication.getInstance().replaceCurrentRace(race);
        synchronized (synchObject) {
            taps.clear();
            resultList.clear();
            resultList.addAll(race.getRacers());
            Collections.sort(resultList, new RacerTimeComparator());
            if (race.reverseResults()) {
                Collections.reverse(resultList);
            }
            try {
                noLapResultSort = true;
                initLapResults();
                sortLapResults();
            } finally {
                noLapResultSort = false;
            }
        }
        taps.addAll(race.getTaps());
        sortTaps(9);

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RESULTS_UPDATED);
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    private void recalcStartTimes() {
        int startInterval = race.getStartInterval();

        if (race.isIntervalStart()) {
            Racer firstRacer = null;
            for (Racer r : startList) {
                if (r.started() || r.DNS())
                    continue;

                if (firstRacer == null
                        || r.getInterval() < firstRacer.getInterval())
                    firstRacer = r;
            }
            // Seconds since the race clock started.
            long runningTime = (System.currentTimeMillis() - race.getStartTime()) / 1000;
            if (firstRacer != null && (runningTime + startInterval > firstRacer.getIntervalSeconds())) {
                // Example: startInterval 30, 100 s elapsed, first unstarted racer due at 90 s:
                // delta = (100-90)/30 + 2 = 2, so every unstarted racer moves two intervals later.
                int delta = (int)((runningTime - firstRacer.getIntervalSeconds()) / startInterval + 2);
                for (Racer r : startList) {
                    if (r.started())
                        continue;
                    // A negative original interval means none was stored, so only the first shift
                    // records it and later shifts keep the true original.
                    if (r.getOriginalInterval() < 0) {
                        r.setOriginalInterval(r.getInterval());
                    }
                    r.setInterval(r.getInterval() + delta);
                    r.save(false);
                }
            }
        } else if (race.isIntervalWaveStart()) {
            Wave firstWave = null;
            // Waves are pushed out to at least 20 s ahead, even when the start interval is
            // shorter.
            long intervalOffset = Math.max(20, startInterval);
            for (Wave w : race.getWaves()) {
                if (w.started())
                    continue;

                if (firstWave == null
                        || w.getInterval() < firstWave.getInterval()) {
                    firstWave = w;
                }
            }
            long runningTime = (System.currentTimeMillis() - race.getStartTime()) / 1000;
            if (firstWave != null && (runningTime + intervalOffset > (long) firstWave.getInterval() * startInterval)) {
                // Shifts waves far enough ahead that the first unstarted wave starts at least
                // intervalOffset seconds from now. Example: startInterval 10, offset 20, 200 s
                // elapsed, first wave at interval 19 (190 s): delta = 10/10 + 20/10 = 3, so that
                // wave moves to interval 22 (220 s).
                int delta = (int)((runningTime - (long) firstWave.getInterval() * startInterval) / startInterval + intervalOffset / startInterval);
                for (Wave w : race.getWaves()) {
                    if (w.started())
                        continue;

                    if (w.getOriginalInterval() < 0) {
                        w.setOriginalInterval(w.getInterval());
                    }

                    w.setInterval(w.getInterval() + delta);
                    w.save();
                }
            }
        }
    }

    private void initLapResults() {
		lapResults.clear();
		for (Racer r : race.getRacers()) {
			Lap lap;
			int lapnum = 0;
			// Laps are numbered from 1, so this visits laps 1 to size.
			while (lapnum < r.getLaps().size()) {
				lapnum++;
				lap = r.getLap(lapnum);
				saveLapTime(r, lap, false);
			}
		}
		Intent intent = new Intent(RaceTimer.class.getName());
		intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_LAP_RESULTS_UPDATED);
		FenraroApplication.getInstance().sendBroadcast(intent);
	}

	private void moveRacersToFirstRecordedLap() {
		DatabaseOpenHelper dh = FenraroApplication.getInstance().getDatabase();
		dh.beginTransaction();
        try {
            // The flag is cleared in finally, even when the transaction fails.
            moveToFirstLap = true;
            for (Racer r : race.getRacers()) {
                if (!race.isIndividualStart() || !race.recordRacerStart(r)) {
                    moveRacerToFirstRecordedLap(r);
                }
            }
            dh.setTransactionSuccessful();
        }
		finally {
            dh.endTransaction();
            moveToFirstLap = false;
        }
		sortLapResults();
		Collections.sort(resultList, new RacerTimeComparator());
	}

	private void moveRacerToFirstRecordedLap(Racer r) {
		// Capped at lapCount + 1 so a racer whose first recorded lap lies beyond the distance
		// lands past the last lap and is finished below. Example: 3 laps, firstLap 5 gives 4.
		int firstLapToRecord = Math.min(r.firstLap(), r.getDistance().getLapCount() + 1);
		if ((firstLapToRecord > 1 && r.getCurrentLap() < firstLapToRecord) ||
				(!r.started() && race.isIndividualStart() && !race.recordRacerStart(r))) {
			if (r.started()) {
				// Absolute time of the lap being closed: racer start plus elapsed current time.
				long lapTime = r.getStartTime() + r.getCurrentTime();
				saveLapTime(r, r.createNewLap(r.getCurrentLap(), 0, lapTime));
                r.setCurrentLap(moveRacerToNextLap(r, lapTime));
			} else {
				r.setStarted(true);
				// Start time is stored relative to the race clock: the recorded race start minus
				// the clock start.
				r.setStartTime(race.getRaceStartTime() - race.getStartTime());
				r.setCurrentTime(0);
                r.setCurrentLap(moveRacerToNextLap(r, r.getStartTime()));
			}
			// Past the last lap, the racer finishes at its start with race time 0 and moves from
			// the start list to the results.
			if (r.getCurrentLap() > r.getDistance().getLapCount()) {
				r.setFinished(true);
				r.setFinishTime(r.getStartTime());
				r.setRaceTime(0);
				startList.remove(r);
				resultList.add(r);
			}
			r.save(false);
		}
	}

    public enum EndOption {
        Normal(0),
        DNS(1),
        DNF(2),
        LapsDown(3),
        Unknown(4);

        private static final Map<Integer,EndOption> intToEnum = new HashMap<>();
        private final int intValue;

        static {
            for( EndOption option : values() ) {
                intToEnum.put(option.toInteger(), option);
            }
        }

        EndOption(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return this.intValue;
        }

        /**
         * Returns null for any value with no constant, e.g. -1 or 5.
         */
        public static EndOption fromInteger(int value) {
            return intToEnum.get(value);
        }

        /**
         * Unknown (4) is outside this range, so it never counts as a valid end option.
         */
        public static boolean isValidEndOption(int value) {
            return value >= Normal.intValue && value <= LapsDown.intValue;
        }
    }

    public void finishRace(RaceEvent msg) {
        final String TAG = "FINISH";

        Log.d(TAG, String.format("Finish race '%s'", this.race.getName()));

        final DatabaseOpenHelper dbHelper = FenraroApplication.getInstance().getDatabase();

        // All racer, tap, distance and race changes below are committed together; if any step
        // throws, endTransaction runs without success and none are committed.
        dbHelper.beginTransaction();
        try {
            final EndOption endOption = EndOption.fromInteger(msg.getOptions());
            final boolean timeLimited = this.race.timeLimited();
            final boolean waveStart = this.race.isWaveStart();
            final boolean individualStart = this.race.isIndividualStart();
            final boolean lapOrder = this.race.lapOrder();
            final Map<String,Integer> leaders = new HashMap<>();

            // Set the race finish time only once
            if(!this.race.completed() || this.race.getFinishTime() == 0) {
                this.race.setFinishTime(System.currentTimeMillis());
                this.race.setPaused(false);
                this.race.save(false);
            }

            // Clients are told the race ended only when the event carries a nonzero context.
            if( msg.getContext() != 0 ) {
                // Notify the connected clients that the race has ended
                if(this.messageServer != null) {
                    this.messageServer.sendEnd( msg.getOptions() );
                }
            }

            if( this.race.chipTiming() ) {
                this.stopRfidReader();
            }

            if( this.race.useExternalTimer() ) {
                this.stopPhotocell();
            }

            this.stopMessageClient();
            this.stopMessageServer();

            // Mark every racer still on the start list as finished, DNS or DNF depending on
            // the end option and the race type, then move the racer to the result list.
            for (int i= this.startList.size()-1; i >= 0; i--) {
                final Racer racer = this.startList.get(i);

                if( endOption == EndOption.Normal && this.race.hasChipStart() && !this.race.timeLimited() ) {
                    // Chip start: a racer without a recorded start did not start
                    if( waveStart ) {
                        // A racer whose start time differs from the wave start had a start of
                        // their own recorded and is DNF; otherwise the racer is DNS.
                        if( racer.getWave() != null && racer.getWave().getStartTime() != racer.getStartTime() ) {
                            racer.setDNF(true);
                        } else {
                            racer.setDNS(true);
                        }
                    } else if( racer.getStartTime() <= 0 ) {
                        racer.setDNS(true);
                    } else {
                        racer.setDNF(true);
                    }
                } else if( (endOption != null && endOption != EndOption.Normal && !this.race.timeLimited()
                        && (!lapOrder || racer.getCurrentLap() <= racer.firstLap()))
                        || endOption == EndOption.Unknown ) {
                    if(endOption == EndOption.DNS) {
                        racer.setDNS(true);
                    } else if ((endOption == EndOption.DNF || endOption == EndOption.LapsDown)) {
                        if( racer.started() &&
                            (!this.race.multiLap() ||
                             racer.getCurrentLap() > 1 ||
                             (individualStart && racer.started()))) {
                            // Racer has started and actually run a lap
                            racer.setDNF(true);
                            if( endOption == EndOption.LapsDown ) {
                                // Example: a lap count of 5 with current lap 3 gives 2 completed
                                // laps and 5 - 2 = 3 laps behind.
                                racer.setLapsBehind(racer.getDistance().getLapCount() - (racer.getCurrentLap()-1) );
                            }
                        } else {
                            racer.setDNS(true);
                        }
                    } else if( endOption == EndOption.Unknown ) {
                        racer.setFinished(true);
                        racer.setUnknown(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                        if( this.race.timeLimited() && this.race.isSplitTime() && this.race.recordAnyLap()) {
                            racer.setCurrentLap(this.race.previousRecordedLap(racer.getCurrentLap())+1);
                        }
                    }
                } else if( !timeLimited && !lapOrder ) {
                    if( racer.started() ) {
                        // Racer started but did not finish
                        racer.setDNF(true);
                    } else {
                        // Racer did not start
                        racer.setDNS(true);
                    }
                } else if( timeLimited ) {
                    // A racer who has completed more laps than the leader lap of the distance is finished
                    final Distance distance = racer.getDistance();
                    // Leader laps are cached by distance name so each distance is looked up only
                    // once across the loop.
                    Integer maxLap = leaders.get(distance.getName());
                    if(maxLap == null) {
                        maxLap = getLeaderLap(distance, null, Racer.Gender.None);
                        leaders.put(distance.getName(), maxLap);
                    }

                    // Only racers past the leader lap finish. A leader lap of 0 means no leader,
                    // so nobody finishes through this branch.
                    if( racer.getCurrentLap() > maxLap && maxLap > 0 ) {
                        racer.setFinished(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                    } else if( waveStart && (racer.getWave() == null || !racer.getWave().started()) ) {
                        // Wave has not started
                        racer.setDNS(true);
                    } else if( racer.getCurrentLap() <= racer.firstLap() && endOption == EndOption.DNS ) {
                        racer.setDNS(true);
                    } else if( individualStart && !racer.started() && endOption != EndOption.DNF ) {
                        racer.setDNS(true);
                    } else {
                        racer.setDNF(true);
                    }
                } else {
                    // Lap order race: a racer who has started is finished
                    if(racer.started()) {
                        racer.setFinished(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                    } else {
                        racer.setDNS(true);
                    }
                }

                this.resultList.add(racer);
                this.startList.remove(i);
                racer.save(false);
            }

            if( this.race.recordBibsAtFinish() ) {
                // Assign a new racer to any tap that has no racer yet
                for( Tap tap : this.taps ) {
                    if(tap.getRacer() == null) {
                        // A tap still without a racer gets a new racer with an empty bib, so every
                        // recorded time ends up in the results.
                        final Racer racer = this.synchCreateRacer("", 0, null, true);
                        tap.setRacer(racer);
                        this.addLapToRacer(racer, tap, false);
                        tap.setUnknown(false);
                        tap.setBibIncomplete(false);
                        tap.save();
                    }
                }
            }

            if( timeLimited ) {
                // For distances that are not completed yet, set the lap count from the leader lap,
                // then update the racers who have or have not reached that number of laps.
                for( Distance distance : race.raceDistances() ) {
                    if( !distance.isCompleted() ) {
                        // Distances whose racers all left the start list earlier have no cached
                        // entry and are looked up here.
                        Integer maxLap = leaders.get(distance.getName());
                        if(maxLap == null) {
                            maxLap = this.getLeaderLap(distance, null, Racer.Gender.None);
                        }
                        if( maxLap != 0 ) {
                            // Example: a leader lap of 4 gives a lap count of 4. Max keeps the
                            // count at least 1 when the leader lap is negative.
                            distance.setLapCount(Math.max(maxLap, 1));
                        } else {
                            // No leader lap for the distance
                            distance.setLapCount(1);
                        }

                        if( race.lapPenalties() ) {
                            distance.setPenaltyCount(distance._getLapCount());
                        }

                        distance.setCompleted(true);
                        distance.save();
                    }
                }

                // Racers are rechecked against the final lap count: finished racers at or below it
                // become DNF, and DNF racers past it become finished.
                for( Racer racer : this.resultList ) {
                    if( racer.finished() && racer.getCurrentLap() <= racer.getDistance().getLapCount() ) {
                        racer.setFinished(false);
                        racer.setDNF(true);
                        racer.save(false);
                    } else if( racer.DNF() && racer.getCurrentLap() > racer.getDistance().getLapCount() ) {
                        racer.setDNF(false);
                        racer.setFinished(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                        racer.save(false);
                    }
                }
            }

            this.race.setCompleted(true);
            this.race.save(false);
            dbHelper.setTransactionSuccessful();
        } finally {
            dbHelper.endTransaction();
        }

        if(msgHandler != null) {
            final Message message = Message.obtain();
            message.what = msg.getEventType();
            sendMessage(message);
        }

        // Receivers of this broadcast read the event type from the "eventtype" extra.
        final Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", msg.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);

        this.unregisterSettingsReceiver();

        if( timer != null) {
            timer.cancel();
            timer = null;
        }

        this.liveAbort = null;

        // If in live mode, send final result update to the live timing site
        if(this.race.liveRace() || this.race.isLiveAborted()) {
            if(this.race.liveRace()) {
                if( liveUpdater != null) {
                    liveUpdater.setStopAfterUpdate(true);
                }
                updateNow(true);
                if( this.race.isSplitTime() ) {
                    stopStatusUpdates();
                }
            } else {
                Log.d(TAG, "Live updates aborted, sending final update");
                this.sendFinalUpdate();
            }
        }

        // pendingTaps is shared with code that locks synchObject, so it is cleared under the same
        // lock.
        synchronized( synchObject ) {
            // Unprocessed taps
            pendingTaps.clear();
        }

        // Set completed flag to exit thread
        this.running = false;
        this.exit = true;
    }

    public void unloadRace(RaceEvent msg) {
        this.clear(false);
        this.startList.clear();
        this.running = false;
        this.exit = true;
    }

    public void racerPosition(RaceEvent msg) {
        final LapResult lapResult = getRacerPosition(msg.getRacer(), (int) msg.getContext());
        // The result is cached under the event key before the message is sent, so the receiver can
        // look it up with the "Key" value in the bundle.
        this.responseCache.put(msg.getKey(), lapResult);
        Message message = Message.obtain();
        message.what = RaceEvent.EVENT_TYPE_CMDCMPLT;
        Bundle bundle = new Bundle();
        bundle.putInt("Command", msg.getEventType());
        bundle.putLong("RacerId", msg.getRacer().getId());
        bundle.putString("Key", msg.getKey());
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Create a new tap and add it to the taps and pending taps lists.
     */

    public Tap synchCreateTap() {
        final Tap tap = race.createTap(0, null);
        tap.setBibIncomplete(true); // Mark tap as not bib complete since no bib has been assigned yet

        // Both lists change under one lock, so a holder of synchObject never sees the tap in one
        // list but not the other.
        synchronized( synchObject ) {
            this.taps.add(tap);
            this.pendingTaps.add(tap);
        }
        return tap;
    }

    public Tap synchCreateTap(int sequenceNumber) {
        final Tap tap = race.createTapWithSequence(sequenceNumber, 0, null);
        tap.setBibIncomplete(true);                  // Mark tap as not bib complete since no bib has been assigned yet

        synchronized( synchObject ) {
            this.taps.add(tap);
            this.pendingTaps.add(tap);
        }
        return tap;
    }

    public void synchDeleteTap(Tap tap) {
        this.race.deleteTap(tap);
        this.removeTap(tap, true);
    }

    public Racer synchAddRacer(Racer racer, boolean forResults) {
        // A racer already on the target list is returned unchanged and not added a second time.
        if( forResults && this.resultList.contains(racer)) {
            return racer;
        }
        if( !forResults && this.startList.contains(racer)) {
            return racer;
        }

        this.addRacerToRace(racer, forResults);
        return racer;
    }

    public Racer synchCreateRacer(String bib, Object tag, Distance distance, boolean forResults) {
        Racer racer;
        racer = this.race.createNewRacer(bib, tag, false, false);
        if( distance != null ) {
            racer.addToDistance(distance);
        }
        if( this.race.isWaveStart() && this.race.getWaveType() != Race.WaveType.Custom ) {
            // Assign the racer to a wave automatically
            racer.autoAssignWave();
        }
        racer.setRecordActions(true);
        this.addRacerToRace(racer, forResults);

        return racer;
    }

    private void addRacerToRace(Racer racer, boolean forResults) {
        if( !this.race.completed() && !forResults ) {
            if( this.race.isRaceStarted() ) {
                // Racer added to a running race
                synchronized (this.racerListSynchObject) {
                    if( this.race.useStartList() && !racer.done() ) {
                        // Don't put racers who are done back on the start list
                        this.startList.add(racer);
                    }
                    if( this.race.isIntervalOrPursuit() ) {
                        // Interval and pursuit start lists are re-sorted after each add so they
                        // stay in start order.
                        Collections.sort(this.startList, new RacerIntervalComparator());
                    }
                }

                if( this.race.isMassStart() ) {
                    // Racer added to an already running mass start race, start the racer
                    // at the start time of the race
                    racer.setStarted(true);
                    // The racer's start time is the race start time minus the race's start time.
                    // Example: 36,000,000 - 35,000,000 gives 1,000,000.
                    racer.setStartTime(this.race.getRaceStartTime() - this.race.getStartTime());
                    racer.setCurrentLap(Math.max(1, racer.getCurrentLap()));
                    this.moveRacerToFirstRecordedLap(racer);
                } else if( !this.race.isIndividualStart() ) {
                    if( racer.shouldHaveStarted() && !racer.started() ) {
                        // The racer should already have started, start the racer now
                        this.startRacer(racer);
                    } else if( racer.started() ) {
                        racer.setCurrentLap(Math.max(1, racer.getCurrentLap()));
                    }
                } else {
                    // Individual start race
                    racer.setCurrentLap(Math.max(0, racer.getCurrentLap()));
                    if( this.race.isSplitTime() ) {
                        if( !this.race.recordRacerStart(racer) ) {
                            this.moveRacerToFirstRecordedLap(racer);
                        }
                    }
                }
            }
        } else {
            // Completed race or racer added for results
            if (!racer.started()) {
                racer.setStarted(true);

                if (forResults && this.race.checkInRequired()) {
                    racer.setCheckedIn(true);
                }

                if (this.race.isWaveStart() && racer.getWave() != null) {
                    // Use the wave start time as the racer start time
                    racer.setStartTime(racer.getWave().getStartTime());
                } else if( !this.race.isIndividualStart() && this.race.getRaceStartTime() > 0 ) {
                    racer.setStartTime(this.race.getRaceStartTime() - this.race.getStartTime());
                } else {
                    racer.setStartTime(0);
                }
            }
            // Lap numbers begin at 1 before laps are added.
            if( racer.getCurrentLap() <= 0 ) {
                racer.setCurrentLap(1);
            }
            if( !racer.done() ) {
                this.addLapToRacer(racer, null, true);
                // Laps are added until the racer is finished. In a running time-limited race only
                // the one lap above is added.
                if (this.race.completed() || !this.race.timeLimited()) {
                    while (!racer.finished()) {
                        addLapToRacer(racer, null, true);
                    }
                }
            }
        }

        racer.save(false);
    }

    private void addTap(RaceEvent msg, boolean external, boolean visible) {
        Tap tap = msg.getTap();
        Racer racer = tap.getRacer();

        long status = 0;
        boolean addToList;
        boolean skipSave = false;

        final boolean isMaster = msg.isOptionSet(4);

        // Each option bit copied here sets its own bit in the status that is later sent with the
        // update; the bits are independent, so their order does not matter.
        if( msg.isOptionSet(OPTION_TAP_SYNC) ) {
            status |= 32L;
        }
        if( msg.isOptionSet(OPTION_TAG_DETECTED) ) {
            status = status | 0x400L;
        }
        if( msg.isOptionSet(OPTION_BULK_OPERATION) ) {
            status = status | 0x2000L;
        }

        // A server device fills in its own name when the tap names no client, so every tap a
        // server records names the device that sent it.
        if( this.race.getRole() == Race.DeviceRole.Server && TextUtils.isEmpty(tap.getClient()) ) {
            tap.setClient(FenraroApplication.getDeviceName());
        }

        if( race.isAtFinishTimingMode() ) {
            // In this mode only master taps count as external, so taps from other devices take the
            // non-external path further down.
            if(external) {
                external = isMaster;
            }

            // Use the bib time as tap time when no tap time is set
            if( tap.getTapTime() == 0 ) {
                tap.setTapTime(tap.getBibTime());
                status |= 1L;
            }
        }

        if( external ) {
            if( !isMaster ) {
                // With sequence matching the racer may only go to the tap with the same sequence
                // number; if none exists, the incoming tap is dropped with no update or save.
                final boolean matchBySequence = msg.isOptionSet(OPTION_MATCH_TAP_SEQUENCE);
                Tap unassignedTap = null;

                if( racer != null && tap.getTapTime() == 0 ) {
                    // Racer is known, tap time is zero: assign the racer to an unassigned tap
                    if (!matchBySequence) {
                        unassignedTap = getFirstUnassignedTap();
                    } else {
                        unassignedTap = this.findTap(tap.getSequenceNumber());
                    }

                    if (unassignedTap == null ) {
                        if( matchBySequence ) {
                            return;
                        }
                        addToList = true;
                    } else {
                        // The existing unassigned tap keeps its time and takes the racer. It
                        // leaves the pending queue because it now has both racer and time.
                        unassignedTap.setRacer(racer);
                        racer.setPendingTap(unassignedTap);
                        status = status | 1L;

                        synchronized( synchObject ) {
                            pendingTaps.remove(unassignedTap);
                        }

                        // Without sequence matching the incoming tap is a separate record whose
                        // racer has been moved to the unassigned tap, so it is deleted.
                        if( !matchBySequence ) {
                            this.race.deleteTap(tap);
                        }

                        tap = unassignedTap;
                        addToList = false;
                    }
                } else if( racer == null && tap.getTapTime() > 0 ) {
                    // Time without racer: set the time on a pending tap

                    if( this.race.useStartGate() && this.race.isIntervalOrPursuit() && msg.getChannel() == PhotoCellTimer.PhotoCellChannel.Start) {
                        // Start gate for interval or pursuit starts: assign the next racer to start
                        racer = getNextRacerToStart();
                        // A racer found through the start gate leaves unassignedTap null, so this
                        // tap is added to the list as the racer's lap 0 start.
                        if(racer != null) {
                            tap.setRacer(racer);
                            tap.setLapNumber(0);
                        }
                    }

                    if( racer == null ) {
                       // Find pending tap
                       unassignedTap = getFirstPendingTap();
                    }

                    if( unassignedTap == null) {
                       addToList = true;
                    } else {
                       // The time moves onto the oldest pending tap and the incoming tap is
                       // deleted. An unknown pending tap keeps no racer, so racer stays null.
                       unassignedTap.setTapTime(tap.getTapTime());
                       status |= 1L;

                       synchronized( synchObject ) {
                          pendingTaps.remove(unassignedTap);
                       }

                       this.race.deleteTap(tap);

                       if( !unassignedTap.isUnknown() ) {
                          racer = unassignedTap.getRacer();
                          if( racer != null ) {
                             racer.setPendingTap(unassignedTap);
                             racer.setTimePending(false);
                          }
                       }

                       tap = unassignedTap;
                       addToList = false;
                    }
                } else {
                    addToList = true;
                }

                if( this.race.getSynchMode() != Race.SynchMode.None ) {
                    if( this.isPendingQueueEmpty() ) {
                        status = status | 4L;
                    }
                }
            } else {
                // Master external taps are not added to the list here; they are only taken off the
                // pending queue after processing.
                addToList = false;
            }
        } else {
            addToList = true;
        }

        if( addToList ) {
            this.asynchAddTap(tap, visible);
            if( !visible ) {
                status = status | 0x80L;
            }
        }

        long tapTime = tap.getTapTime();

        if( (racer != null || tap.isUnknown()) && tapTime > 0 ) {
            // Tap with a time that can be processed
            if( racer != null ) {
                // The shortest-lap check applies only from lap 2 on and only when a shortest lap
                // is set. A tap that fails it is removed from the list and the database, and the
                // return skips both the update and the save.
                if( this.race.multiLap() && this.race.useScanner() && this.race.getShortestLap() > 0 && racer.getCurrentLap() > 1) {
                    if( !racer.isNextLapTimeValid(tapTime) ) {
                        Log.d("addTap", String.format("Ignore tap, lap time < %d", this.race.getShortestLap()));
                        asynchRemoveTap(tap, true);
                        this.race.deleteTap(tap);
                        return;
                    }
                }

                // A tap for a racer who has already finished is dropped unless OPTION_TAG_DETECTED
                // is set. The save is skipped because the tap has just been deleted.
                if( race.chipTiming() && external && racer.finished() && !msg.isOptionSet(OPTION_TAG_DETECTED) ) {
                    // Racer has already finished, drop the tap
                    if( tap != null ) {
                        Log.d("addTap", String.format("Racer %s has finished, delete tap %d", racer.getDisplayName(), tap.getSequenceNumber() ));
                        asynchRemoveTap(tap, true);
                        this.race.deleteTap(tap);
                    }
                    skipSave = true;
                } else {
                    if( this.addLapToRacer(racer, tap, false, false) ) {
                        if (this.race.mixedRelayRace()) {
                            final MemberUpdater memberUpdater = new MemberUpdater(racer, 1);
                            memberUpdater.tap = tap;
                            memberUpdater.option = false;
                            memberUpdater.doUpdate();
                        }

                        tap.setUnknown(false);
                        tap.setBibIncomplete(false);

                        // With OPTION_CHECK_STARTRESULT_LIST a racer who is not finished is moved
                        // from the results back to the start list. The contains check keeps the
                        // start list free of duplicates.
                        if (msg.isOptionSet(OPTION_CHECK_STARTRESULT_LIST) &&
                                !this.race.isCompleted() &&
                                !racer.isFinished()) {
                            // Put the racer back on the start list while the race is in progress
                            synchronized (this.racerListSynchObject) {
                                this.resultList.remove(racer);

                                if (this.race.useStartList() && !this.startList.contains(racer)) {
                                    this.startList.add(racer);
                                }
                            }
                        }
                        if (insertClientQItem(msg)) {
                            FenraroApplication.getInstance().getDatabase().insertTapToClientQueue(tap);

                            // && binds tighter than ||, so this reads as (client in helper auto
                            // mode) or (server in master auto mode).
                            if (this.race.getRole() == Race.DeviceRole.Client && this.race.isHelperAutoMode() ||
                                    this.race.getRole() == Race.DeviceRole.Server && this.race.isMasterAutoMode()) {
                                clientUpdater.updateNow(false);
                            }
                        }
                    } else {
                        Log.d("addTap", String.format("Tap (# %d, time %d) not valid", tap.getSequenceNumber(), tap.getTapTime()));

                        // An invalid tap either becomes an unknown tap with no racer, or is
                        // inserted among the racer's earlier laps. The error goes out only when
                        // the tap is an existing one reused above, not one added to the list here.
                        if( (msg.isOptionSet(OPTION_TAG_DETECTED) ||
                                this.race.isSplitTime() ||
                                (racer.getDistance().getLapCount() <= 1 && !this.race.isIndividualStart()))) {
                            tap.setUnknown(true);
                            tap.setRacer(null);

                            if (!addToList) {
                                sendError(FenraroApplication.getContext().getString(R.string.error_negative_time), racer.getId());
                            }
                        } else {
                            // Insert the tap among the racer's existing laps
                            this.insertTapForRacer(racer, tap);
                            status = status | 0x1000L;
                        }
                    }
                }
            }

            if (external && isMaster) {
                // remove tap from pending queue
                synchronized( synchObject ) {
                    final int index = pendingTaps.indexOf(tap);
                    if( index != -1 ) {
                        pendingTaps.remove(index);
                    }
                }
            }
        } else {
            synchronized( synchObject ) {
                // The contains check stops a tap from entering the pending queue twice; temporary
                // taps never enter it.
                if( !tap.isTemporary() && !pendingTaps.contains(tap) ) {
                    this.pendingTaps.add(tap);
                }
            }

            if(racer != null) {
                racer.setTimePending(true);
                // The tap is tagged with the lap the racer is on, so the time that arrives later
                // counts for that lap.
                tap.setLapNumber(racer.getCurrentLap());
                tap.setBibIncomplete(false);
                tap.setUnknown(false);
                racer.save(false);
            } else if (this.race.getSynchMode() != Race.SynchMode.None) {
                // No racer for the tap
                status = status | 2L;
            }
        }

        if( this.msgHandler != null ) {
            final int info = tap.getSequenceNumber();
            // Set pending bit
            status = status | (multiplePendingTaps() ? 8L : 16L);
            this.sendUpdate(msg.getContext(), racer, info, status | 0x100L);
        }

        if( !skipSave ) {
            tap.save();
        }
    }

    private boolean insertClientQItem(RaceEvent msg) {
        boolean insert = false;

        // Nothing is queued for a standalone device, without a client updater, or when
        // OPTION_DONOT_FORWARD is set.
        if( this.clientUpdater != null && this.race.getRole() != Race.DeviceRole.Standalone && !msg.isOptionSet(OPTION_DONOT_FORWARD) ) {
            if( this.race.getRole() == Race.DeviceRole.Client ) {
                // A client queues every tap unless it is in helper auto mode with neither chip
                // timing nor a scanner.
                insert = !(this.race.isHelperAutoMode() && !this.race.chipTiming() && !this.race.useScanner());
            } else if(this.race.isMasterAutoMode() && (this.race.chipTiming() || this.race.useScanner())) {
                insert = true;
            }
        }

        return insert;
    }

    // Inserts a tap into the racer's laps at the position given by its time and moves the
    // lap numbers of the racer's later taps up by one lap.
    private void insertTapForRacer(Racer racer, Tap tap) {
        int maxLap;
        // In an individual start race, a tap earlier than the racer's start time is treated as lap
        // 0.
        if( this.race.isIndividualStart() && tap.getTapTime() < racer.getStartTime() ) {
            // Tap before the racer's start time
            maxLap = 0;
        } else {
            maxLap = racer.lapAfterTime(tap.getTapTime());
        }

        boolean saveAll = false;

        Lap lap;
        long lastTapTime;

        if( maxLap == 0 ) {
            // Tap prior to start time: the tap becomes the start time
            final long startTime = racer.getStartTime();
            // The tap becomes the new start, and the old start is recorded as lap 1. Example:
            // start 10,000 and tap 9,000 give start 9,000 and lap 1 with lap time 1,000 at time
            // 10,000.
            final long laptime = startTime - tap.getTapTime();
            racer.setStartTime(tap.getTapTime());
            lap = racer.createLapOnly(1, laptime, startTime);
        } else {
            if( maxLap == 1 ) {
                // The first lap is timed from the racer's start; later laps from the previous
                // lap's tap. Example: previous lap tap 50,000 and tap 62,000 give a lap time of
                // 12,000.
                lastTapTime = tap.getTapTime() - racer.getStartTime();
            } else {
                final Lap previousLap = racer.getLap(racer.previousLap(maxLap));
                lastTapTime = tap.getTapTime() - previousLap.getTapTime();
            }
            lap = racer.createLapOnly(
                    maxLap,
                    lastTapTime,
                    tap.getTapTime());
        }
        this.insertLapForRacer(racer, lap, maxLap == 0, saveAll);


        if( this.race.mixedRelayRace() ) {
            final MemberUpdater memberUpdater = new MemberUpdater(racer, 13 );
            memberUpdater.tap = tap;
            memberUpdater.lap = lap;
            memberUpdater.option = maxLap == 0;
            memberUpdater.doUpdate();
        }

        tap.setLapNumber( maxLap );
        tap.setUnknown(false);

        // Later taps of the same racer, or of a teammate in a mixed relay, move up one lap. The
        // inserted tap already carries maxLap and is skipped, so it is not moved.
        for(int i = 0; i < this.taps.size(); i++) {
            final Tap startTap = this.taps.get(i);
            if( startTap != tap && startTap.getRacer() != null && startTap.getLapNumber() >= maxLap && (startTap.getRacer() == racer || (this.race.mixedRelayRace() && racer.sameTeam((startTap.getRacer())))) ) {
                startTap.setLapNumber(racer.nextLap(startTap.getLapNumber()));
                startTap.save();
            }
        }
    }

	private void insertLapForRacer(Racer racer, Lap lap, boolean pendingCancel, boolean importRace) {
		long nextTime = 0;
		if(importRace) {
			// An imported lap is replaced by a fresh lap carrying the same number and times, and
			// it is marked inherited.
			lap = racer.createLapOnly(lap.getNumber(), lap.getTime(), lap.getTapTime());
			lap.setInherited(true);
		}
		racer.insertLap(lap, pendingCancel);
		// The next lap is chosen from the team's last tap, so relay members advance together.
		Tap lastTap = findTeamLastTap(racer);
		if(lastTap != null)
			nextTime = lastTap.getTapTime();
		racer.setCurrentLap(moveRacerToNextLap(racer, nextTime));
		if(pendingCancel) {
			racer.updateCurrentTime(lap.getTime());
		}
		// Inserting a lap can shift the times of later laps, so every completed lap is saved
		// again.
		for(int i=0; i<racer.getCurrentLap()-1; i++) {
			Lap currentLap = racer.getLap(i+1);
			if(currentLap != null)
				saveLapTime(racer, currentLap, true);
		}
		// Finish when the current lap is past the lap count, or when the lap just completed is the
		// distance's last lap.
		if(racer.getCurrentLap() > racer.getDistance().getLapCount()
				|| racer.getDistance().isLastLap(racer.getCurrentLap()-1)) {
			finishRacer(racer, nextTime);
		}
		racer.save(true, true);
	}

	private boolean addLapToRacer(Racer racer, Tap tap, boolean synching) {
		return addLapToRacer(racer, tap, synching, false);
	}

	private boolean addLapToRacer(Racer racer, Tap tap, boolean synching, boolean importRace) {
		long nextTime = 0;
		if(tap != null)
			nextTime = tap.getTapTime();
		if(racer.started()) {
			long lapTime = 0;
			if(!synching) {
				// Lap time is the elapsed time since start minus time already credited to earlier
				// laps. For example, start 1000, tap 61000 and current time 40000 give a lap of
				// 20000. While synching it stays 0.
				lapTime = (nextTime - racer.getStartTime()) - racer.getCurrentTime();
				// A tap earlier than the time already credited is rejected, and nothing is saved
				// for the racer.
				if(lapTime < 0) {
					return false;
				}
			}
			Lap lap = racer.createLap(racer.getCurrentLap(), lapTime, nextTime, importRace);
			racer.updateCurrentTime(lap.getTime());
			if(tap != null && !synching)
				tap.setLapNumber(lap.getNumber());
			saveLapTime(racer, lap);
			racer.setCurrentLap(moveRacerToNextLap(racer, nextTime));
		} else {
			// An unstarted racer can be started by a tap only in individual start, or in
			// interval/pursuit with a start gate. Other start types reject the tap.
			if(!race.isIndividualStart() && !(race.isIntervalOrPursuit() && race.useStartGate())) {
				return false;
			}
			racer.setStarted(true);
			racer.setStartTime(nextTime);
			racer.setCurrentTime(0);
			if(tap != null)
				tap.setLapNumber(0);
			racer.setCurrentLap(moveRacerToNextLap(racer, nextTime));
		}
		// The racer stays on course while laps remain and the lap just left is not the distance's
		// last lap. Otherwise the racer is finished at this tap time.
		if(racer.getCurrentLap() <= racer.getDistance().getLapCount()
				&& !racer.getDistance().isLastLap(racer.getCurrentLap()-1))  {
			if(racer.getDistance().getLastLap() > 0) {
				RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_FINISH_RACER);
				raceEvent.setTap(tap);
				raceEvent.setRacer(racer);
				raceEvent.setOptions(OPTION_LAPS_BEHIND);
				skipLap(raceEvent);
			}
		} else {
			finishRacer(racer, nextTime);
		}
		racer.save(false, true);
		return true;
	}

	private void addTimeLimitedLap(Racer racer, int lapNumber, long lapTime, boolean pendingCancel, boolean importRace) {
		Lap prevLap = racer.getLastNonNullLap();
		// A new lap's tap time is the previous lap's tap time plus the lap time. For example,
		// 50000 + 30000 gives 80000. With no previous lap it counts from 0.
		long tapTime = prevLap != null ? prevLap.getTapTime() : 0;
		if(lapNumber <= 0) {
			lapNumber = prevLap != null ? prevLap.getNumber()+1 : racer.getCurrentLap();
		}
		// This only applies with no previous lap and a current lap of 0 or less. Lap 1 is used so
		// the lap number is never 0 or negative.
		if(prevLap == null && lapNumber <= 0) {
			lapNumber = 1;
			racer.setCurrentLap(lapNumber);
		}
		Lap lap = racer.createLap(lapNumber, lapTime, tapTime+lapTime, importRace);
		if(!pendingCancel)
			racer.updateCurrentTime(lap.getTime());
		saveLapTime(racer, lap);
		if(prevLap != null || (race.completed() && racer.getCurrentLap() <= lapNumber)) {
			int newLapNumber = moveRacerToNextLap(racer, tapTime);
			// In time-limited races the current lap must move past the lap just added, even when
			// the next-lap search stays on it.
			if(newLapNumber == lapNumber && race.timeLimited()) {
				newLapNumber++;
			}
			racer.setCurrentLap(newLapNumber);
		}
		if(race.completed() && racer.getCurrentLap() > racer.getDistance().getLapCount()) {
			racer.setFinished(true);
			racer.setDNF(false);
			racer.setStatusUpdateTime(System.currentTimeMillis());
			racer.setRaceTime(racer.sumOfLapTimes(0));
			racer.setCurrentTime(racer.getRaceTime());
			racer.setFinishTime(racer.getStartTime()+racer.getRaceTime());
			// A time-limited racer who completed more laps than the distance holds raises the
			// distance's lap count to match.
			if(race.timeLimited() && racer.getCurrentLap()-1 > racer.getDistance().getLapCount()) {
				racer.getDistance().setLapCount(racer.getCurrentLap()-1);
				racer.getDistance().save();
				racer.getDistance().setLapsBehind(-1);
			}
		}
	}

	private void finishRacer(Racer racer, long tapTime) {
		racer.setFinished(true);
		// A tap time of 0 means no tap, so the last valid lap's tap time is used. If there is no
		// such lap, the finish time stays 0.
		if(tapTime == 0) {
			Lap lastLap = racer.getLastValidLap();
			if(lastLap != null)
				tapTime = lastLap.getTapTime();
		}
		racer.setFinishTime(tapTime);
		racer.setRaceTime(tapTime-racer.getStartTime());
		synchronized(racerListSynchObject) {
			// During the race a finisher moves from the start list to the results. After
			// completion the racer is added only if missing, so results hold no duplicate.
			if(!race.isCompleted()) {
				startList.remove(racer);
				resultList.add(racer);
			} else {
				if(!resultList.contains(racer))
					resultList.add(racer);
			}
			Collections.sort(resultList, new RacerTimeComparator());
		}
	}

	private void cancelTap(RaceEvent raceEvent) {
		Tap tap = raceEvent.getTap();
		Racer racer = raceEvent.getRacer();
		long options = 64;
		boolean updateCurrentLap = false;
		if(raceEvent.isOptionSet(OPTION_BULK_OPERATION)) {
			options |= 8192;
		}
		if(racer != null) {
			// Undoing a time-limited finish or DNF is done only while the racer's distance is not
			// completed.
			if(raceEvent.isOptionSet(OPTION_ALLOW_RESURRECT)
					&& race.timeLimited() && (racer.finished() || racer.DNF()) && !racer.getDistance().isCompleted()) {
				resurrectRacer(racer);
				if(race.mixedRelayRace())
					new MemberUpdater(racer, 16).doUpdate();
				if(race.isIntervalOrPursuit())
					Collections.sort(startList, new RacerIntervalComparator());
			} else {
				// With no tap given, the racer's last tap is looked up. In at-finish timing mode
				// it falls back to the race's tap for the previous lap.
				if(tap == null && raceEvent.isOptionSet(OPTION_CANCEL_LAST_TAP)) {
					tap = findRacerLastTap(racer);
					if(tap == null && race.isAtFinishTimingMode() && racer.getCurrentLap() > 1 && !racer.isDnfDnsDsq()) {
						tap = race.findRacerTap(racer, racer.getCurrentLap()-1);
					}
				}
				if(tap != null) {
					if(cancelRacerLap(racer))
						options |= 0x200;
					if(race.mixedRelayRace())
						new MemberUpdater(racer, 2).doUpdate();
					updateCurrentLap = race.liveRace();
				} else {
					clearRacerStatus(racer, false);
					if(race.mixedRelayRace())
						new MemberUpdater(racer, 6).doUpdate();
					synchronized(racerListSynchObject) {
						Collections.sort(resultList, new RacerTimeComparator());
					}
				}
				if(!race.useStartList()) {
					race.deleteRacer(racer);
				}
			}
			// Without a tap the update carries sequence number 0.
			if(tap == null && msgHandler != null) {
				sendUpdate(raceEvent.getContext(), racer, 0, options);
			}
			if(raceEvent.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
				Intent showIntent = new Intent(RaceTimer.class.getName());
				showIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
				showIntent.putExtra("racerid", racer.getId());
				FenraroApplication.getInstance().sendBroadcast(showIntent);
			}
		}
		if(tap != null) {
			// An unassigned tag's count goes down only when this tap holds the count's current
			// lap. The entry is dropped once it would reach 0 outside individual start, or below
			// 0.
			if(racer == null && race.chipTiming() && race.multiLap() && tap.getRfidTag() != null) {
				Integer lapNumber = unassignedTags.get(tap.getRfidTag());
				if(lapNumber != null && lapNumber == tap.getLapNumber()) {
					lapNumber--;
					if(lapNumber >= 0) {
						if(race.isIndividualStart() || lapNumber != 0)
							unassignedTags.put(tap.getRfidTag(), lapNumber);
						else
							unassignedTags.remove(tap.getRfidTag());
					} else {
						unassignedTags.remove(tap.getRfidTag());
					}
				}
			}
			// The sequence number is read before the tap is deleted, because it is needed for the
			// update and the next-tap search.
			int tapSequence = tap.getSequenceNumber();
			race.deleteTap(tap);
			if(!tap.isSynched()) {
				asynchRemoveTap(tap, true);
			}
			if(race.liveRace() && racer == null) {
				// After cancelling an unknown racer's tap, the next assigned tap after it is found
				// and its racer saved again.
				int prevSequenceNumber = tapSequence-1;
				Log.d("cancelTap", String.format("Locate next tap after %d", prevSequenceNumber));
				Tap newLastTap = nextAssignedTap(prevSequenceNumber);
				if(newLastTap != null) {
					Log.d("cancelTap", String.format("Found tap %d, racer %s", newLastTap.getSequenceNumber(), newLastTap.getRacer().getDisplayName()));
					newLastTap.getRacer().save(false);
					updateNow(false);
				} else if(updateCurrentLap)
					updateNow(false);
			} else if(updateCurrentLap)
				updateNow(false);
			options |= multiplePendingTaps() ? 8 : 16;
			if(race.getSynchMode() != Race.SynchMode.None && isPendingQueueEmpty())
				options |= 4;
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), racer, tapSequence, options);
		}
		// An unknown racer left on its first lap has no timing left, so it is deleted.
		if(racer != null && racer.isUnknownRacer() && racer.getCurrentLap() == racer.firstLap()) {
			Log.d("cancelTap", String.format("Deleting unknown racer:%s", racer.getDisplayName()));
			deleteRacer(raceEvent);
		}
		race.save(false);
	}

	private void swapTap(RaceEvent raceEvent) {
		Racer newRacer;
		Tap tap = raceEvent.getTap();
		Racer oldRacer = (tap != null) ? tap.getRacer() : raceEvent.getSource();
		int dnsDnfDsq = 0;
		newRacer = raceEvent.getRacer();
		if(oldRacer != null) {
			if(tap != null) {
				// Action recording is off while the tap is removed from the old racer and comes
				// back on at 279.
				oldRacer.setRecordActions(false);
				if(race.liveRace()) {
					// In a live race, if the new racer's current lap differs from the old racer's
					// previous lap, actions are recorded. Otherwise the old racer is marked as
					// swap source, so completeSwap saves it.
					if(newRacer != null && newRacer.getCurrentLap() != oldRacer.previousLap()) {
						oldRacer.setRecordActions(true);
					} else {
						oldRacer.setSwapSource(true);
					}
				}
				// A tap on the old racer's latest lap cancels that lap. A tap on an earlier lap is
				// removed from the middle.
				boolean previousLap = tap.getLapNumber() == oldRacer.previousLap();
				if(previousLap) {
					cancelRacerLap(oldRacer);
				} else {
					removeRacerTap(oldRacer, tap);
					if(oldRacer.isTimePending()) {
						oldRacer.setTimePending(false);
						oldRacer.save(false, false);
					}
				}
				if(raceEvent.isOptionSet(OPTION_CLEAR_STATUS))
					oldRacer.clearDnsDnfDsq();
				oldRacer.setRecordActions(true);
				if(previousLap) {
					if(race.mixedRelayRace())
						new MemberUpdater(oldRacer, 2).doUpdate();
				}
				oldRacer.setPendingTap(null);
				if(newRacer == null && !race.useStartList()) {
					race.deleteRacer(oldRacer);
				}
			} else {
				// With no tap, the old racer's status is cleared and passed to the new racer at
				// 314.
				dnsDnfDsq = oldRacer.getDnsDnfDsq();
				clearRacerStatus(oldRacer, false);
				if(race.mixedRelayRace())
					new MemberUpdater(oldRacer, 6).doUpdate();
			}
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), oldRacer, tap != null ? tap.getSequenceNumber() : 0);
		} else if(tap != null)
			tap.setUnknown(false);
		if(tap != null) {
			tap.setRacer(newRacer);
			if(newRacer != null) {
				if(!raceEvent.isOptionSet(OPTION_TAP_RESURRECTED))
					newRacer.setPendingTap(tap);
			} else {
				tap.setUnknown(true);
			}
			// Without this option the rest runs asynchronously as EVENT_TYPE_COMPLETE_SWAP_TAP
			// (completeSwap). The early return leaves the tap save and response to that path.
			if(!raceEvent.isOptionSet(OPTION_TAP_RESURRECTED)) {
				Log.d("swapTap", "Remove/add tap asynchronously");
				raceEvent.setSource(oldRacer);
				raceEvent.setEventType(RaceEvent.EVENT_TYPE_COMPLETE_SWAP_TAP);
				asynchCompleteSwap(raceEvent);
				return;
			}
		} else if(newRacer != null) {
			setRacerStatus(newRacer, dnsDnfDsq);
			if(race.mixedRelayRace()) {
				MemberUpdater newUpdater = new MemberUpdater(newRacer, 5);
				newUpdater.status = dnsDnfDsq;
				newUpdater.option = false;
				newUpdater.doUpdate();
			}
			synchronized(racerListSynchObject) {
				Collections.sort(resultList, new RacerTimeComparator());
			}
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), newRacer, 0, 1L);
		}
		if(tap != null)
			tap.save();
		if(msgHandler != null)
			sendResponse(RaceEvent.EVENT_TYPE_SWAP_TAP, raceEvent.getContext(), newRacer, tap != null ? tap.getSequenceNumber() : 0, 0L);
		if(race.liveRace())
			updateNow(false);
	}

	private void completeSwap(RaceEvent raceEvent) {
		Log.d("completeSwap", "Finishing swap");
		Racer oldRacer = raceEvent.getSource();
		addTap(raceEvent, false, true);
		if(oldRacer != null) {
			if(oldRacer.isSwapSource())
				oldRacer.save(false);
		}
		synchronized(synchObject) {
			// Adding the tap can leave pending taps out of order, so they are sorted again by
			// sequence.
			Collections.sort(pendingTaps, new TapSequenceComparator());
		}
		if(msgHandler != null)
			sendResponse(RaceEvent.EVENT_TYPE_SWAP_TAP, raceEvent.getContext(), raceEvent.getRacer(), raceEvent.getTap() != null ? raceEvent.getTap().getSequenceNumber() : 0, 0L);
		if(race.liveRace())
			updateNow(false);
	}

	private void createStartTap(RaceEvent raceEvent) {
		createStartTapForRacer(raceEvent.getRacer(), raceEvent);
		if(race.isSplitTime() && race.mixedRelayRace() && !raceEvent.isOptionSet(OPTION_NO_MEMBER_UPDATES)) {
			MemberUpdater eventUpdater = new MemberUpdater(raceEvent.getRacer(), 15);
			eventUpdater.event = raceEvent;
			eventUpdater.status = 1;
			eventUpdater.doUpdate();
		}
	}

	private void createStartTapForRacer(Racer racer, RaceEvent raceEvent) {
		long timeNow = raceEvent.getTime();
		// A start tap always has lap number 0.
		Tap tap = race.createTap(timeNow, racer, 0);
		tap.setBibTime(timeNow);
		tap.setRfidTag(raceEvent.getChipId());
		tap.setReader(raceEvent.getReaderAddress());
		tap.setAntennaId(raceEvent.getAntennaId());
		tap.setSignalStrength(raceEvent.getPeakSignal());
		tap.setBattery(raceEvent.getBattery());
		if(!raceEvent.isOptionSet(OPTION_EXCLUDE_FROM_TAPLIST))
			asynchAddTap(tap, false);
		tap.save();
		if(msgHandler != null)
			sendUpdate(0, racer, tap.getSequenceNumber());
		if(race.isSplitTime())
			moveRacerToFirstRecordedLap(racer);
	}

	private void setStatus(RaceEvent raceEvent) {
		Racer racer = raceEvent.getRacer();
		try {
			// Action recording turned off by this option is turned back on in finally, even if a
			// step throws.
			if(raceEvent.isOptionSet(OPTION_NO_LIVEUPDATE))
				racer.setRecordActions(false);
			int status = raceEvent.getRacerStatus();
			// With OPTION_LAPS_BEHIND the status value is a laps-behind count, not a DNS/DNF/DSQ code.
			if(raceEvent.isOptionSet(OPTION_LAPS_BEHIND)) {
				setRacerLapsBehindState(racer, status);
				if(race.mixedRelayRace()) {
					MemberUpdater newUpdater = new MemberUpdater(racer, 3);
					newUpdater.status = status;
					newUpdater.doUpdate();
				}
			} else {
				// Status 0 on a failed racer clears the failure rather than setting a status.
				if(racer.failed() && status == 0) {
					clearRacerStatus(racer, raceEvent.isOptionSet(OPTION_RESULTS_UPDATE));
					if(race.mixedRelayRace()) {
						MemberUpdater newUpdater = new MemberUpdater(racer, 6);
						newUpdater.option = raceEvent.isOptionSet(OPTION_RESULTS_UPDATE);
						newUpdater.doUpdate();
					}
				} else {
					setRacerStatus(racer, status);
					if(race.mixedRelayRace()) {
						MemberUpdater newUpdater = new MemberUpdater(racer, 5);
						newUpdater.status = status;
						newUpdater.option = false;
						newUpdater.doUpdate();
					}
				}
				if(race.completed() && race.timeLimited() && !racer.DNS() && !racer.DSQ()) {
					updateTimeLimitedRacerState(racer);
					if(race.mixedRelayRace())
						new MemberUpdater(racer, 9).doUpdate();
				}
				if(race.timeLimited()) // Reset laps behind once the status changes
					racer.setLapsBehind(0);
				if(race.mixedRelayRace())
					new MemberUpdater(racer, 4).doUpdate();
			}
			racer.save(false);
		} finally {
			if(raceEvent.isOptionSet(OPTION_NO_LIVEUPDATE))
				racer.setRecordActions(true);
		}
		synchronized(racerListSynchObject) {
			Collections.sort(resultList, new RacerTimeComparator());
			// The results are sorted by time first, then reversed when the race shows results in
			// reverse.
			if(race.reverseResults())
				Collections.reverse(resultList);
		}
		if(msgHandler != null) {
			sendUpdate(raceEvent.getContext(), racer, 0, 1L);
			sendResponse(raceEvent.getEventType(), raceEvent.getContext(), racer, 0);
		}
		if(raceEvent.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
			Intent showIntent = new Intent(RaceTimer.class.getName());
			showIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
			showIntent.putExtra("racerid", racer.getId());
			FenraroApplication.getInstance().sendBroadcast(showIntent);
		}
		if(race.liveRace())
			updateNow(false);
	}

	private void updateTimeLimitedRacerState(Racer racer) {
		int sequenceNumber = 0;
		// The highest numbered lap with a nonzero time sets the current lap. For example, timed
		// laps 1 to 3 give current lap 4.
		for(int i=0; i<racer.getLaps().size(); i++) {
			Lap lap = racer.getLap(i+1);
			if(lap != null && lap.getTime() != 0) {
				sequenceNumber = Math.max(sequenceNumber, lap.getNumber());
			}
		}
		if(sequenceNumber > 0) {
			racer.setCurrentLap(sequenceNumber+1);
		}
		if(racer.DNF()) {
			// A DNF racer with at least one timed lap, but fewer than the lap count, is no longer
			// finished.
			if(sequenceNumber > 0 && sequenceNumber < racer.getDistance().getLapCount()) {
				racer.setFinished(false);
			}
		} else if(racer.getCurrentLap() > racer.getDistance().getLapCount()) {
			racer.setFinished(true);
		} else {
			racer.setDNF(true);
		}
	}

	private void setRacerLapsBehindState(Racer racer, int lapsBehind) {
		if(race.timeLimited()) {
			// For time-limited races, laps behind becomes a current lap. For example, lap count 10
			// and 2 behind give lap 9.
			racer.setCurrentLap(racer.getDistance().getLapCount()-lapsBehind+1);
		} else {
			racer.setLapsBehind(lapsBehind);
		}
		// A laps-behind status always leaves the racer DNF and not finished.
		racer.setDNF(true);
		racer.setFinished(false);
	}

	private void resurrectRacer(Racer racer) {
		racer.setFinished(false);
		racer.clearDnsDnfDsq();
		racer.setRaceTime(0);
		racer.setFinishTime(0);
		racer.setZombie(false);
		racer.save(false);
		synchronized(racerListSynchObject) {
			resultList.remove(racer);
			startList.add(racer);
		}
	}

	private void clearRacerStatus(Racer racer, boolean checkIn) {
		racer.clearDnsDnfDsq();
		if(race.checkInRequired() && checkIn) {
			racer.setCheckedIn(true);
		}
		racer.setStatusUpdateTime(System.currentTimeMillis());
		if(racer.getCurrentLap() > racer.getDistance().getLapCount()) {
			racer.setFinished(true);
		} else if(race.isRaceActive()) {
			if(racer.getCurrentLap() == 0) {
				startRacer(racer);
			} else if(race.isSplitTime() && racer.getCurrentLap() < race.firstRecordedLap()) {
				racer.setCurrentLap(race.firstRecordedLap());
			}
		} else if(race.completed()) {
			// A completed race gives a cleared racer a lap and a start time from the start type,
			// and sums the timed laps into the race time.
			if(racer.getCurrentLap() == 0)
				racer.setCurrentLap(race.firstRecordedLap());
			if(!racer.started()) {
				racer.setStarted(true);
				if(race.isMassStart() || race.isIndividualStart()) {
					racer.setStartTime(0);
				} else if(race.isIntervalOrPursuit()) { 
					racer.setStartTime(racer.getIntervalTime());
				} else if(race.isWaveStart() && racer.getWave() != null) {
					racer.setStartTime(racer.getWave().getStartTime());
				}
			}
			if(!race.timeLimited() || (racer.getDistance() != null && racer.getCurrentLap() > racer.getDistance().getLapCount()))
				racer.setFinished(true);
			racer.setRaceTime(racer.sumOfTimedLaps(-1));
			racer.setCurrentTime(racer.getRaceTime());
		}
		// Only during the race does an unfinished racer go back to the start list.
		if(!race.completed() && !racer.finished()) {
			racer.setZombie(false);
			synchronized(racerListSynchObject) {
				resultList.remove(racer);
				startList.add(racer);
				if(race.isIntervalOrPursuit())
					Collections.sort(startList, new RacerIntervalComparator());
			}
		}
		racer.save(false);
	}

	private void setRacerStatus(Racer racer, int status) {
		racer.setDnsDnfDsq(status);
		if(status != 0)
			racer.setFinished(false);
		racer.setStatusUpdateTime(System.currentTimeMillis());
		racer.save(false);
		// After completion the result and start lists are left as they are.
		if(!race.completed()) {
			if(resultList.indexOf(racer) < 0) {
				synchronized(racerListSynchObject) {
					resultList.add(racer);
					startList.remove(racer);
				}
			}
		}
	}

	private void removeRacerTap(Racer racer, Tap newTap) {
		if(removeRacerLap(racer, newTap.getLapNumber())) {
			if(race.mixedRelayRace()) {
				MemberUpdater laneUpdater = new MemberUpdater(racer, 14);
				laneUpdater.lapNumber = newTap.getLapNumber();
				laneUpdater.doUpdate();
			}
			for(int i=0; i<taps.size(); i++) {
				Tap tap = taps.get(i);
				// After the lap merge, later taps of the same racer or a relay teammate move down
				// one lap. Taps on lap 1 or less go to 0.
				if(tap != newTap && tap.getRacer() != null && !tap.isCancelled() && tap.getLapNumber() > newTap.getLapNumber()) {
					if(tap.getRacer() == racer
							|| (race.mixedRelayRace() && racer.sameTeam(tap.getRacer()))) {
						tap.setLapNumber(tap.getLapNumber() <= 1 ? 0 : racer.previousLap(tap.getLapNumber()));
						tap.save();
					}
				}
			}
		}
	}

	private boolean removeRacerLap(Racer racer, int previousLapNumber) {
		// The previous lap is read before mergeLap, which changes the racer's laps.
		int previousLap = racer.previousLap();
		if(mergeLap(racer, previousLapNumber)) {
			if(racer.finished()) {
				racer.setFinished(false);
				racer.setRaceTime(0);
				racer.setFinishTime(0);
				racer.setZombie(false);
				synchronized(racerListSynchObject) {
					resultList.remove(racer);
					if(race.useStartList())
						startList.add(racer);
					if(race.isIntervalOrPursuit())
						Collections.sort(startList, new RacerIntervalComparator());
				}
			}
			removeLapResult(racer, previousLap);
			// Lap times after the merged lap change, so every completed lap is saved again.
			for(int i=0; i<racer.getCurrentLap()-1; i++) {
				Lap currentLap = racer.getLap(i+1);
				if(currentLap != null) {
					saveLapTime(racer, currentLap, true);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Lap 0 or less merges the first lap into the start: the start time moves to that lap's tap
	 * time and its time leaves the running current time.
	 */
	private boolean mergeLap(Racer r, int lap) {
		if (lap > 0) {
			Lap toMerge = r.getLap(lap);
			if (toMerge != null) {
				r.mergeLap(toMerge);
				return true;
			}
		} else {
			Lap toMerge = r.getLap(r.firstLap());
			if (toMerge != null) {
				r.mergeLap(toMerge);
				r.setStartTime(toMerge.getTapTime());
				r.updateCurrentTime(-toMerge.getTime());

				// The lap now reported as first has the merged lap's time taken off, e.g. a merged
				// lap of 60000 turns a 150000 lap into 90000.
				Lap nextLap = r.getLap(r.firstLap());
				if (nextLap != null)
					nextLap.setTime(nextLap.getTime() - toMerge.getTime());

				return true;
			}
		}
		return false;
	}

	/**
	 * A pending time is cleared without touching any lap. True is returned only when the start
	 * list is in use, though the racer leaves the result list either way.
	 */
	private boolean cancelRacerLap(Racer r) {
		/*
		 * Remove the most recent lap time. Returns true if the racer was moved from the result list to the startlist.
		 */

		boolean toStartList = false;
		if (r.isTimePending()) {
			r.setTimePending(false);
		} else {
			boolean firstLap = (r.getCurrentLap() == r.firstLap());
			// Nothing is undone on the first lap with no earlier lap unless race starts are
			// recorded.
			if (firstLap && r.previousLap(r.getCurrentLap()) == 0 && !race.recordRaceStart()) {
				Log.d("RT", String.format("Racer %s on first lap, nothing to cancel", r.getDisplayName()));
				return false;
			}

			Lap previousLap = moveRacerToPreviousLap(r);
			// A null lap means every lap is gone, so the racer is reset to the start state.
			// Split-time races keep the started state unless this racer's start is recorded.
			if (previousLap == null && ((race.isIndividualStart() && firstLap) || race.isPaused())) {
				if (r.finished()) {
					synchronized(racerListSynchObject) {
						resultList.remove(r);
						toStartList = true;
						if (race.useStartList()) {
							startList.add(r);
						} else {
							toStartList = false;
						}

						if (race.isIntervalOrPursuit()) {
							Collections.sort(startList, new RacerIntervalComparator());
						}
					}
				}
				if (!race.isSplitTime() || race.recordRacerStart(r)) {
					r.setStarted(false);
					r.setStartTime(0);
                    r.setCurrentLap(0);
				}
				r.setFinished(false);
				r.setCurrentTime(0);
			} else if ((r.finished())) {
				r.setFinished(false);
				r.setRaceTime(0);
				r.setFinishTime(0);
				r.setZombie(false);
				synchronized(racerListSynchObject) {
					resultList.remove(r);
					toStartList = true;
					if (race.useStartList()) {
						startList.add(r);
					} else {
						toStartList = false;
					}
					if (race.isIntervalOrPursuit()) {
						Collections.sort(startList, new RacerIntervalComparator());
					}
				}
			} else if (race.hasChipStart() && firstLap && r.isStartTimeUpdated()) {
				r.setStartTime(race.isIntervalOrPursuit() ? r.getIntervalTime() : (race.isWaveStart() ? r.getWave().getStartTime() : 0));
				r.setStartTimeUpdated(false);
			}
		}
		r.save(false);

		return toStartList;
	}


	/**
	 * The current lap is not changed here; callers store the result. With lapCount 5, current lap
	 * 2 and nextLap 8, laps 3, 4 and 5 are saved and 6 is returned.
	 */
	private int moveRacerToNextLap(Racer r, long currentTime) {
		int lap = r.getCurrentLap() + 1;
        int nextLap = r.nextLap();

		// Save results for any skipped laps except for the last lap
		while (lap < nextLap && lap <= r.getDistance().getLapCount()) {
			saveLapTime(r, r.createLap(lap, 0, currentTime));
			lap++;
		}

		return Math.min(nextLap, r.getDistance().getLapCount() + 1); // Don't go past the last lap plus one
	}


	/**
	 * Every lap numbered at or above previousLap() is undone, rolling back current time, lap, race
	 * time (never below 0) and finish time. Returns the last lap left, or null if none remain.
	 */
	private Lap moveRacerToPreviousLap(Racer racer) {
        int previousLap = racer.previousLap();
		Lap lap = racer.getLastLap();

		while (lap != null && lap.getNumber() >= previousLap) {
			removeLapResult(racer, lap);

			racer.updateCurrentTime(-lap.getTime());
			racer.setCurrentLap(racer.getCurrentLap() - 1);

			if (racer.getRaceTime() > 0) {
				racer.setRaceTime(Math.max(0, racer.getRaceTime() - lap.getTime()));
			}
			if (racer.finished()) {
				racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
			}

			racer.deleteLap(lap);

			lap = racer.getLastLap();
		}

		return lap;
	}


	private void deleteRacerLap(Racer racer, Lap lapToDelete) {
		// Taken before the deletion so the time-limited check below can see whether the leader
		// lost a lap.
		int leaderLap = getLeaderLap(racer.getDistance(), null, Racer.Gender.None);

		if (lapToDelete.getNumber() + 1 == racer.getCurrentLap()) {
			moveRacerToPreviousLap(racer);
		} else {
			// A middle lap is folded into the following lap, so total time is kept and later laps
			// and results shift down by one.
			Lap nextLap = racer.getLap(lapToDelete.getNumber() + 1);
			if (nextLap != null) {
				nextLap.setTime(nextLap.getTime() + lapToDelete.getTime());
				racer.deleteLap(lapToDelete);
				nextLap.setNumber(nextLap.getNumber() - 1);
				updateLapTime(racer, nextLap, true, false);

				// After renumbering, the old next lap carries the deleted number, so this starts
				// at the lap after it. Deleting lap 3 at current lap 6: lap 4 becomes 3, then i=5
				// turns lap 5 into 4 and moves its result.
				for (int i = nextLap.getNumber() + 2; i < racer.getCurrentLap(); ++i) {
					Lap iter = racer.getLap(i);
					iter.setNumber(iter.getNumber() - 1);
					moveLapResult(racer, iter.getNumber() + 1, iter.getNumber());
				}

				racer.setCurrentLap(racer.getCurrentLap() - 1);
                removeLapResult(racer, racer.getCurrentLap());
			}
		}

		if (race.timeLimited()) {
			long now = System.currentTimeMillis();

			int currentLeaderLap = getLeaderLap(racer.getDistance(), null, Racer.Gender.None);
			// In a time-limited race, a racer no longer ahead of the leader's lap is set DNF.
			if (currentLeaderLap >= racer.getCurrentLap()) {
				racer.setDNF(true);
				racer.setStatusUpdateTime(now);
				racer.setFinished(false);
			}

			Distance distance = racer.getDistance();

			if (race.isCompleted() || distance.isCompleted()) {

				// Lap count should reflect the number of complete laps

				if (currentLeaderLap < leaderLap) {
					distance.setLapCount(currentLeaderLap);
					distance.save();

					for (Racer r : distance.getRacers()) {
						// Once the lap count shrinks, DNF racers who reached the new last lap
						// count as finished.
						if (r.DNF() && r.getCurrentLap() == currentLeaderLap + 1) {
							r.setDNF(false);
							r.setStatusUpdateTime(now);
							r.setFinished(true);
							r.setRaceTime(r.getCurrentTime());
							r.setFinishTime(r.getStartTime() + r.getCurrentTime());
							r.save(false);
						}
					}
				}
			}
		}

		racer.save(true);
	}


	/**
	 * Time-limited races end the racer right away as DNF or finished. Otherwise laps are added
	 * until addLapToRacer sets finished, so that call must eventually finish the racer.
	 */
	private void skipLapsUntilRacerFinished(Racer r, Tap tap, boolean updateTeam) {
		if (race.timeLimited()) {
			int leaderLap = r.getDistance().getLeaderCurrentLap();
			if ((!race.lapOrder() || r.getCurrentLap() <= r.firstLap()) && (r.getCurrentLap() < leaderLap || !race.isCompleted())) {
				r.setDNF(true);
			} else {
				r.setFinished(true);
			}

			if (r.finished()) {
				r.setRaceTime(r.getCurrentTime());
				r.setFinishTime(r.getStartTime() + r.getCurrentTime());
			}

			synchronized (racerListSynchObject) {
				startList.remove(r);
				resultList.add(r);
			}
		} else {
			while (!r.finished()) {
				addLapToRacer(r, tap, true, updateTeam);
			}
		}
	}


	private void skipLap(RaceEvent event) {
		Tap tap = event.getTap();
		Racer r = tap != null ? tap.getRacer() : event.getRacer();

		long data = 0;
		// OPTION_RESET_LAPTIME replaces the last lap: it is cancelled first, and the tap is deleted
		// at the end.
		if (event.isOptionSet(OPTION_RESET_LAPTIME)) {
			cancelRacerLap(r);
			if (race.mixedRelayRace()) {
				new MemberUpdater(r, 2).doUpdate();
			}
		}

		if (event.getEventType() == RaceEvent.EVENT_TYPE_FINISH_RACER) {
			if (!event.isOptionSet(OPTION_LAPS_BEHIND)) {
				skipLapsUntilRacerFinished(r, tap, false);
				if (race.mixedRelayRace()) {
					MemberUpdater updater = new MemberUpdater(r, 7);
					updater.tap = tap;
					updater.doUpdate();
				}
			} else {
				setRacerStatus(r, 16);
                if (!race.timeLimited()) {
                    // Laps not completed, e.g. lapCount 10 on current lap 4 gives 7.
                    r.setLapsBehind(r.getDistance().getLapCount() - (r.getCurrentLap() - 1));
                }
				if (race.mixedRelayRace()) {
					MemberUpdater updater = new MemberUpdater(r, 5);
					updater.status = 16;
					updater.option = !race.timeLimited();
					updater.doUpdate();
				}
			}
			data = 1;
		} else {
			// The lap before the add is kept so the tap sent out refers to the lap that was
			// skipped.
			int lap = r.getCurrentLap();
			addLapToRacer(r, tap, true);

			if (race.getTimingMode() == Race.TimingMode.Normal &&
					(race.getRole() == Race.DeviceRole.Client || (race.getRole() == Race.DeviceRole.Server && race.isMasterAutoMode()))) {
				Log.d("addLap", "Send add lap to master/helpers");

				Tap skipLap = race.createTap(r.getCurrentTime(), r, lap);
				if (race.getRole() == Race.DeviceRole.Server) {
					skipLap.setReader("BT.WS");
				}
				skipLap.save();
				asynchAddTap(skipLap, false);
				FenraroApplication.getInstance().getDatabase().insertTapToClientQueue(skipLap);

				if ((race.getRole() == Race.DeviceRole.Client && race.isHelperAutoMode()) || (race.getRole() == Race.DeviceRole.Server && race.isMasterAutoMode())) {
					clientUpdater.updateNow(false);
				}
			}
			if (race.mixedRelayRace()) {
				MemberUpdater updater = new MemberUpdater(r, 1);
				updater.tap = tap;
				updater.option = true;
				updater.doUpdate();
			}
		}

		r.setPendingTap(null);
		r.setTimePending(false);
		r.save(false);

        if (tap != null && event.isOptionSet(OPTION_RESET_LAPTIME)) {
            asynchRemoveTap(tap, true);
            race.deleteTap(tap);
        }

		if (msgHandler != null) {
			sendUpdate(event.getContext(), r, 1, data);
		}
	}


	private void cancelSkipLap(RaceEvent event) {
		Racer racer = event.getRacer();
		Lap lastLap = racer.getLastLap();
		// Only a lap with no tap time, one added by a skip, is undone here.
		if (lastLap != null && lastLap.getTapTime() <= 0) {
			cancelRacerLap(racer);
			if (race.mixedRelayRace()) {
				new MemberUpdater(racer, 2).doUpdate();
			}
			if (event.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
				Intent updateIntent = new Intent(RaceTimer.class.getName());
				updateIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
				updateIntent.putExtra("racerid", racer.getId());
				FenraroApplication.getInstance().sendBroadcast(updateIntent);
			}
			if (msgHandler != null) {
				sendUpdate(event.getContext(), racer, 1);
			}
		}
	}


	private void moveRacersToLap(RaceEvent event) {
		// Lap 1 or less leaves no laps to skip.
		int lap = event.getRacerStatus(); // Field is overloaded to store a lap number
		if (lap <= 1)
			return;

		for (Racer r : race.getRacers()) {
			if (r.getCurrentLap() < lap && !r.done()) {
				moveRacerToLap(r, lap);

				if (msgHandler != null) {
					sendUpdate(event.getContext(), r, 0);
				}
			}
		}

		// Moving racers may finish some, so results are re-sorted.
		synchronized (racerListSynchObject) {
			Collections.sort(resultList, new RacerTimeComparator());
		}
	}

    private void moveRacersToLeadLap(RaceEvent event) {
        HashMap<Distance, Integer> lapCache = new HashMap<>(race.getDistances().size()); // Cache leader laps by distance
        for (Racer r : startList) {
            if (r.started()) {
                Integer lap = lapCache.get(r.getDistance());
                if (lap == null) {
                    lap = r.getDistance().getLeaderCurrentLap();
                    lapCache.put(r.getDistance(), lap);
                }

                // A leader lap past the lap count means the leader has finished; racers are not
                // moved then.
                if (lap <= r.getDistance().getLapCount() && r.getCurrentLap() < lap) {
                    moveRacerToLap(r, lap);
                    if (msgHandler != null) {
                        sendUpdate(event.getContext(), r, 0);
                    }
                }
            }
        }
    }

    private void markRacersDns(RaceEvent event) {
        // Walks backwards so removing the current entry leaves unvisited indexes unchanged.
        for (int i = startList.size()-1; i >= 0; i--) {
            Racer racer = startList.get(i);
            if (racer.started() && !racer.isTimePending() && !racer.isDnfDnsDsq() && racer.getCurrentLap() == racer.firstLap()) {
                setRacerStatus(racer, 4);
                racer.save(true);
                if (msgHandler != null) {
                    sendUpdate(event.getContext(), racer, 0);
                }
            }
        }
    }

	private void moveRacerToLap(Racer racer, int lap) {
		while (racer.getCurrentLap() < lap && !racer.finished()) {
			Lap newLap = racer.createLap(racer.getCurrentLap(), 0, 0);
			racer.updateCurrentTime(newLap.getTime());
			saveLapTime(racer, newLap);
			racer.setCurrentLap(moveRacerToNextLap(racer, 0));
			// Passing the last lap here finishes the racer with race time 0 and finish time equal
			// to the start time.
			if (racer.getCurrentLap() > racer.getDistance().getLapCount()) {
				synchronized (racerListSynchObject) {
					racer.setFinished(true);
					racer.setFinishTime(racer.getStartTime());
					racer.setRaceTime(0);
					startList.remove(racer);
					resultList.add(racer);
				}
			}
		}

		racer.save(false);
	}


	private void changeTapSequence(RaceEvent event) {
		Tap tap = resequenceTaps(event.getSequence(), event.getNewSequence());

		if (msgHandler != null && tap != null) {
			sendUpdate(0, tap.getRacer(), tap.getSequenceNumber());
		}
	}

	/**
	 * Taps from min to max sequence shift by one, then the moved tap takes toSequence. Moving 7 to
	 * 3: taps 3..7 become 4..8, then the moved tap becomes 3. Both ends must exist, or no sequence
	 * changes.
	 */
	public Tap resequenceTaps(int fromSequence, int toSequence) {
        Tap tap;
		int delta = (fromSequence >= toSequence) ? 1 : -1;
		int from = Math.min(fromSequence, toSequence);
		int to = Math.max(fromSequence, toSequence);

		synchronized (synchObject) {
			tap = findTap(fromSequence);
			if (toSequence != fromSequence) {
				int fromIndex = indexOfTap(from);
				int toIndex = indexOfTap(to);
				if (fromIndex >= 0 && toIndex >= 0) {
					for (int i = fromIndex; i <= toIndex; ++i) {
						Tap iter = taps.get(i);
						iter.setSequenceNumber(iter.getSequenceNumber() + delta);
						iter.save();
					}
					tap.setSequenceNumber(toSequence);
					tap.save();
				}
				// The taps list is kept ordered by sequence number.
				Collections.sort(taps, new TapSequenceComparator());
			}
		}

        return tap;
	}

    private void noBib(RaceEvent event) {
        Tap tap = event.getTap();
        Racer r = tap.getRacer();

        long data = 0;
        if (event.isOptionSet(OPTION_TAG_DETECTED))
            data |= 1024;

        boolean replaceTap;
        if (r != null) {
            // A tap for the racer's most recent lap is undone as a lap. Without a start list the
            // racer record is deleted.
            if (tap.getLapNumber() == r.previousLap()) {
                cancelRacerLap(r);
                if (!race.useStartList()) {
                    race.deleteRacer(r);
                } else {
                    if (race.mixedRelayRace()) {
                        new MemberUpdater(r, 2).doUpdate();
                    }
                    r.setPendingTap(null);
                    r.setTimePending(false);
                    r.save(false);
                }
            } else {
                removeRacerTap(r, tap);
                r.setPendingTap(null);
                r.setTimePending(false);
                r.save(true);
            }
            replaceTap = false;
        } else if ((event.getOptions() & OPTION_ASSIGN_TAP) == 0) {
            boolean useSequence = event.isOptionSet(OPTION_MATCH_TAP_SEQUENCE);
            Tap replacement;
            if (!useSequence) {
                replacement = getFirstUnassignedTap();
            } else {
                replacement = findTap(tap.getSequenceNumber());
            }

            if (replacement != null) {
                synchronized (synchObject) {
                    pendingTaps.remove(replacement);
                }
                if (!useSequence) {
                    race.deleteTap(tap);
                }
                tap = replacement;
                replaceTap = false;
            } else if (!useSequence) {
                replaceTap = true;
            } else {
                return;
            }
        } else {
            // OPTION_ASSIGN_TAP keeps this tap as unknown and drops it from pending if it already has
            // a time.
            replaceTap = false;
            synchronized (synchObject) {
                if (tap.getTapTime() != 0) {
                    pendingTaps.remove(tap);
                }
            }
        }

        tap.setRacer(null);
        tap.setUnknown(true);

        // No replacement was found, so this tap itself becomes an unassigned tap, pending while it
        // has no time.
        if (replaceTap) {
            data |= 0x80;
            if (race.isAtFinishTimingMode()) {
                tap.setTapTime(tap.getBibTime());
            }

            if (!event.isOptionSet(OPTION_TAG_DETECTED)) {
                if (race.recordStartOnly()) {
                    tap.setLapNumber(0);
                } else if (race.getTimingMode() == Race.TimingMode.SplitTime) {
                    tap.setLapNumber(race.firstRecordedLap());
                }
            }

            asynchAddTap(tap, false);

            synchronized (synchObject) {
                if (tap.getTapTime() == 0 && !pendingTaps.contains(tap)) {
                    pendingTaps.add(tap);
                    // 0x08 is set in the response when more than one tap is waiting.
                    if (multiplePendingTaps()) {
                        data |= 0x08;
                    }
                }
            }
        }

        tap.save();

        if (msgHandler != null) {
            sendResponse(RaceEvent.EVENT_TYPE_RACER_UPDATE, event.getContext(), r, tap.getSequenceNumber(), data | 0x100);
        }
    }

    private void startRacer(RaceEvent event) {
        Racer racer = event.getRacer();
        long startTime = event.getTime();
        if (racer != null && !racer.started()) {
            startRacer(racer, startTime, null);
            if (msgHandler != null) {
                sendUpdate(event.getContext(), racer, 0);
            }
        }
    }

    private void startRacer(Racer racer) {
        if (race.isMassStart()) {
            startRacer(racer, 0, null);
        } else if (race.isIntervalOrPursuit() && timer == null) { // Don't auto start if timer is running
            startRacer(racer, racer.getIntervalTime(), null);
        } else if (race.isWaveStart() && racer.getWave() != null && racer.getWave().started()) {
            startRacer(racer, racer.getWave().getStartTime(), null);
        }
    }

    /**
     * With a non-null list, a racer finished on start goes into that list, and the start and
     * result lists are left unchanged.
     */
    private void startRacer(Racer racer, long racerStartTime, ArrayList<Racer> list) {
        if (racer.started())
            return;

        synchronized (synchObject) {
            racer.setStarted(true);
            racer.setStartTime(racerStartTime);
            racer.setCurrentLap(1);
            racer.setCurrentTime(0);
            racer.setGateTime(racer.getStartTime());

            // In split-time races whose first lap is not recorded, the racer jumps to the first
            // recorded lap. This can finish the racer at the start.
            if (race.isSplitTime() && (race.firstRecordedLap() > 1 || race.recordStartOnly() || (race.skippedLaps() && racer.getDistance().isSkippedLap(1))) &&
                    !(race.recordRaceStart() && race.hasChipStart())) {
                racer.setCurrentLap(0);
                racer.setCurrentLap(moveRacerToNextLap(racer, racerStartTime));
                if (racer.getCurrentLap() > racer.getDistance().getLapCount()) {
                    racer.setFinished(true);
                    racer.setFinishTime(racerStartTime);
                    racer.setRaceTime(0);
                    if (list == null) {
                        startList.remove(racer);
                        resultList.add(racer);
                    } else {
                        list.add(racer);
                    }
                }
            }
            racer.save(false);
        }
	}


	private void restartRacer(RaceEvent event) {
		Racer racer = event.getRacer();
		if (racer == null || !racer.started())
			return;

		Tap tap = event.getTap();
		// A pending tap is detached and its cancel queued before the racer's other taps are
		// handled.
		if (tap != null && tap.getTapTime() == 0) { // a manual restart with pending tap
			racer.setTimePending(false);
			tap.setRacer(null);
			RaceEvent cancelTime = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
			cancelTime.setTap(tap);
			addEvent(cancelTime);
		}

        ArrayList<Tap> tempList = new ArrayList<>();

		synchronized (synchObject) {
			for (int i = taps.size()-1; i >= 0; --i) {
				Tap iter = taps.get(i);
				if (iter.getRacer() == racer) {
					if (!iter.isCancelled())
                        tempList.add(iter);
				}
			}
		}

		// The restart happens through the queued cancel events. The racer is restarted directly
		// only when no live taps exist.
		if (tempList.size() > 0) {
			for (Tap iter : tempList) {
				RaceEvent cancelTime = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
				cancelTime.setRacer(racer);
				cancelTime.setTap(iter);
				addEvent(cancelTime);
			}
		} else {
			racer.restart(false, false);
			if (msgHandler != null) {
				sendUpdate(event.getContext(), racer, 0);
			}
		}

		if (msgHandler != null) {
			sendResponse(event.getEventType(), event.getContext(), racer, 0);
		}
	}

	private void startWave(RaceEvent event) {
		Wave wave = event.getWave();
		if (wave == null)
			return;

        long startTime = event.getTime();

        if (race.isManualWaveStart())
            startTime = event.getTimeStamp() - startTime - race.getLocalStartTime();

        Log.d("startWave", String.format("Starting wave %d - %s", wave.getId(), wave.getName()));

		synchronized (synchObject) {
			DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
			database.beginTransaction();

			try {
                // A negative start moves the race start earlier by that amount and every wave and
                // tap later by it, so this wave starts at 0. With -5000 the race start drops 5000
                // and the others gain 5000.
                if (startTime < 0) {
                    // Adjust the race start time for negative time waves
                    race.setStartTime(race.getStartTime() + startTime);
                    race.save(false);

                    // Shift wave start times and tap times by the same amount
                    adjustWaveStartTimes(-startTime);
                    adjustTapTimes(-startTime);
                    startTime = 0;
                }

                // This stays set only while the wave's racers are started and is cleared in
                // finally, even on failure.
                moveToFirstLap = true;
				boolean recordRacerStarts = race.isSplitTime() && race.isManualWaveStart() && !race.hasChipStart();

				for (Racer racer : wave.getRacers()) {
                    startRacer(racer, startTime, null);

					if (recordRacerStarts && race.recordRacerStart(racer)) {
						RaceEvent event2 = new RaceEvent(RaceEvent.EVENT_TYPE_CREATE_START_TAP);
						event2.setRacer(racer);
                        event2.setTime(startTime);
						event2.setOptions(OPTION_NO_MEMBER_UPDATES | OPTION_EXCLUDE_FROM_TAPLIST);
						addEvent(event2);
					}

					if (msgHandler != null) {
                        sendUpdate(event.getContext(), racer, 0, race.intervalWave() ? 2048L : 0L);
					}
				}

				wave.setStarted(true);
                wave.setStartTime(startTime);

				wave.save();

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();

                moveToFirstLap = false;
			}

			sortLapResults();
		}

		if (msgHandler != null) {
			Message msg = Message.obtain();
			msg.what = event.getEventType();
			Bundle b = new Bundle();
			b.putLong("WaveId", wave.getId());
			b.putLong("Context", event.getContext());
			msg.setData(b);
			sendMessage(msg);
		}

		Intent updateIntent = new Intent(RaceTimer.class.getName());
		updateIntent.putExtra("eventtype", event.getEventType());
		updateIntent.putExtra("WaveId", wave.getId());
		FenraroApplication.getInstance().sendBroadcast(updateIntent);
	}

	private void restartWave(RaceEvent raceEvent){
		Wave wave = raceEvent.getWave();
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			// One event object is reused for every racer, with its racer replaced each time.
			RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACER);
			for(Racer racer: wave.getRacers()){
				if(race.hasChipStart()){
					event.setRacer(racer);
					restartRacer(event);
				}
				racer.restart(false, false);
			}
			wave.restart(false);
			wave.save();
			// The flag is cleared before the timer task is restarted.
			if(race.hasChipStart() && race.isReadDelayExpired()){
				race.setReadDelayExpired(false);
				race.save(false);
				Log.d("restartWave", "Restarting timer task");
				startTimerTask();
			}			
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}

		// Notifications go out only after the transaction has ended.
		if(msgHandler != null){
			Message childmsg = Message.obtain();
			childmsg.what = raceEvent.getEventType();
	
			Bundle b = new Bundle();
			b.putLong("WaveId", wave.getId());
			b.putLong("Context", raceEvent.getContext());
	
			childmsg.setData(b);
			sendMessage(childmsg);
		}
		
		Intent intent = new Intent(RaceTimer.class.getName());
		intent.putExtra("eventtype", raceEvent.getEventType());
		FenraroApplication.getInstance().sendBroadcast(intent);

		// the race is only restarted once no wave has started any more
		for(Wave childWave: race.getWaves()){
			if(childWave.started())
				return;
		}
		raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACE);
		raceEvent.setOptions(OPTION_QUICK_RESTART);
		restartRace(raceEvent);
	}

	
	private void finishDistanceWaveRacer(Racer racer, long timeStamp, int winnerLap){
		// A racer counts as finished only once past the leader's lap, or, with lap order, past
		// their first lap. Example: winnerLap 3 and current lap 4 means finished; current lap 3 is
		// DNF, or DNS if the racer never got past the first lap. A winnerLap of 0 never finishes
		// anyone.
		boolean finishedEvents = (winnerLap > 0) && ((racer.getCurrentLap() > winnerLap) || ((race.lapOrder() && (racer.getCurrentLap() > racer.firstLap()))));
		if(finishedEvents){
			racer.setFinished(true);
			racer.setRaceTime(racer.getCurrentTime());
			racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
		}else
			if(!racer.failed()){
				if(racer.getCurrentLap() > racer.firstLap())
					racer.setDNF(true);
				else
					racer.setDNS(true);
				racer.setStatusUpdateTime(timeStamp);
			}
		
		// Both lists change together under the list lock so readers never see a racer in both or
		// in neither.
		synchronized(racerListSynchObject){
			resultList.add(racer);
			startList.remove(racer);
		}
		racer.save(false);
	}
	private void unfinishDistanceWaveRacer(Racer racer){
		racer.setFinished(false);
		racer.clearDnsDnfDsq();
		racer.setRaceTime(0);
		racer.setFinishTime(0);
		synchronized(racerListSynchObject){
			resultList.remove(racer);
			startList.add(racer);
		}
		racer.save(false);
	}

	private void finishWave(RaceEvent raceEvent){
		Wave wave = raceEvent.getWave();
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			int winnerLap = 0;
			long now;
			Distance distance = null;
			ArrayList<Distance> distances = new ArrayList<Distance>();
	
			now = System.currentTimeMillis();
			for(Racer racer: wave.getRacers()){
				// The distance is looked up again only when it changes from the previous racer.
				// Racers of one distance may not be next to each other, so the list is
				// deduplicated.
				if((distance == null) || (distance.getId() != racer.getDistance().getId())){
					distance = racer.getDistance();
	
					// make sure leader lap has been set
					distance._setLeaderLap(getLeaderLap(distance, null, Racer.Gender.None));
	
					if(!distances.contains(distance))
						distances.add(distance);
				}
	
				winnerLap = distance._getLeaderLap();
	
				finishDistanceWaveRacer(racer, now, winnerLap);
	
				if(msgHandler != null){
					sendUpdate(raceEvent.getContext(), racer, 0);
				}
			}
	
			Iterator<Distance> iterator = distances.iterator();
			while(iterator.hasNext()){
				distance = iterator.next();
	
				// Only distances whose racers have all completed get their lap count fixed at the
				// leader's lap.
				if(distance.allCompleted()){
					Log.d("RT", String.format("Distance %s completed", distance.getName()));
					distance.setLapCount(distance._getLeaderLap());
					if(race.lapPenalties())
						distance.setPenaltyCount(distance._getLeaderLap());
					distance.setCompleted(true);
					distance.save();
				}
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	private void unfinishWave(RaceEvent raceEvent){
		Wave wave = raceEvent.getWave();
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			Distance distance = null;
			ArrayList<Distance> distances = new ArrayList<Distance>();
	
			for(Racer racer: wave.getRacers()){
				if(racer.isFinished() || racer.DNF()){
					if(!distances.contains(racer.getDistance()))
						distances.add(racer.getDistance());
	
					unfinishDistanceWaveRacer(racer);
	
					if(msgHandler != null){
						sendUpdate(raceEvent.getContext(), racer, 0);
					}
				}
			}
			if(race.isIntervalOrPursuit()){
				// now sort start list, just to make sure everything is okay
				Collections.sort(startList, new RacerIntervalComparator());
			}
	
			Iterator<Distance> iterator = distances.iterator();
			while(iterator.hasNext()){
				distance = iterator.next();

				if(distance.isCompleted()){
					Log.d("RT", String.format("Distance %s 'uncompleted'", distance.getName()));
					// Both unfinish paths reset to lap count 1 and penalty count 1000000; keep
					// them the same.
					distance.setLapCount(1);
					if(race.lapPenalties())
						distance.setPenaltyCount(Race.TIMELIMITED_LAPS);
					distance.setCompleted(false);
					distance.save();

				}
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	private void finishDistance(RaceEvent raceEvent){
		long id;
		id = raceEvent.getDistance();
		Distance distance = race.getDistance(id);
		long now;
		int winnerLap;
		winnerLap = getLeaderLap(distance, null, Racer.Gender.None);

		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			now = System.currentTimeMillis();
			for(Racer racer: distance.getRacers()){
	
				finishDistanceWaveRacer(racer, now, winnerLap);
				if(msgHandler != null)
					sendUpdate(raceEvent.getContext(), racer, 0);
			}
			distance.setLapCount(winnerLap);
			if(race.lapPenalties())
				distance.setPenaltyCount(winnerLap);
			distance.setCompleted(true);
			distance.save();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	private void unfinishDistance(RaceEvent raceEvent){
		long id;
		id = raceEvent.getDistance();
		Distance distance = race.getDistance(id);
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			for(Racer racer: distance.getRacers()){
				if(racer.isFinished() || racer.DNF()){
					unfinishDistanceWaveRacer(racer);
					if(msgHandler != null)
						sendUpdate(raceEvent.getContext(), racer, 0);
				}
			}
			if(race.isIntervalOrPursuit()){
				// now sort start list, just to make sure everything is okay
				Collections.sort(startList, new RacerIntervalComparator());
			}
		
			distance.setLapCount(1);
			if(race.lapPenalties())
				distance.setPenaltyCount(Race.TIMELIMITED_LAPS);
			distance.setCompleted(false);
			distance.save();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		} 
	}

	private void setDistanceLastLap(RaceEvent raceEvent){
		Lap lap = raceEvent.getLap();
		Distance distance = race.getDistance(raceEvent.getDistance());
		int count = lap.getNumber();
		distance.setLastLap(count);
		distance.save();
		distance.setLapsBehind(count);
	}

	private void updateRaceTime(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		long racerTime = raceEvent.getTime();
		// The difference from the old race time is applied to finish, lap tap and tap times alike.
		// Example: old 60000, new 61500 gives +1500. A finish time of 0 is set directly instead.
		long timeDiff = racerTime - racer.getRaceTime();
		racer.setRaceTime(racerTime);
		racer.setCurrentTime(racerTime);
		if(racer.getFinishTime() == 0){
			racer.setFinishTime(racerTime);
		}else{
			racer.setFinishTime(racer.getFinishTime() + timeDiff);
		}

		Lap lap = racer.getLap(1);
		if(lap != null){
			lap.setTime(racerTime);
			lap.setTapTime(lap.getTapTime() + timeDiff);
			updateLapTime(racer, lap, false, false);
			lap.save();
		}else{
			// With no lap 1, a lap is created only for a completed single-lap distance. The
			// current lap then becomes 2 to mark that lap as done.
			if(race.isCompleted()){
				if(racer.getDistance().getLapCount() == 1){
					lap = racer.createLap(1, racerTime, racerTime);
					saveLapTime(racer, lap);
					lap.save();
					racer.setCurrentLap(2);
				}
			}
		}
		
		// A failed racer is not marked finished.
		if(!racer.failed())
			racer.setFinished(true);
			
		// Taps are adjusted only while the race is running.
		if(!race.isCompleted()){
			Tap tap = findRacerLastTap(racer);
			if(tap != null){
				// only move the bib time along if it is close to the tap time
				if((tap.getBibTime() != 0) && (Math.abs(tap.getBibTime() - tap.getTapTime()) < 50)){
					tap.setBibTime(tap.getBibTime() + timeDiff);
				}
				tap.setTapTime(tap.getTapTime() + timeDiff);
				tap.save();
			}
		}
		racer.save(false);
		if(msgHandler != null)
			sendUpdate(raceEvent.getContext(), racer, 0);
		Intent intent = new Intent(RaceTimer.class.getName());
		intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
		intent.putExtra("racerid", racer.getId());
		FenraroApplication.getInstance().sendBroadcast(intent);
	}
	
	private void updateLapTime(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		long newLapTime = raceEvent.getTime();
		Lap lap = raceEvent.getLap();
		long diff = 0;

		// A missing lap is added only with OPTION_ADD_LAP, and the context holds the lap number.
		if(lap == null){
			if(raceEvent.isOptionSet(OPTION_ADD_LAP)){
				addTimeLimitedLap(racer, (int)raceEvent.getContext(), newLapTime, raceEvent.isOptionSet(OPTION_INCREMENTED_LAP) , false);
				if(race.mixedRelayRace()){
					MemberUpdater updater = new MemberUpdater(racer, 17);
					updater.lapNumber = (int)raceEvent.getContext();
					updater.time = newLapTime;
					updater.option = raceEvent.isOptionSet(OPTION_INCREMENTED_LAP);
					updater.doUpdate();
	
				}
			}
		}else{
			diff = newLapTime - lap.getTime();
			lap.setTime(newLapTime);
			lap.setTapTime(lap.getTapTime() + diff);

			updateRacerLapTime(racer, lap, diff);
			if(race.mixedRelayRace()){
				MemberUpdater updater = new MemberUpdater(racer, 8);
				updater.lap = lap;
				updater.diff = diff;
				updater.doUpdate();
			}
			if(!race.isCompleted()){
				Tap tap = findRacerTap(racer, lap.getNumber());
				if(tap != null){
					// only move the bib time along if it is close to the tap time
					if((tap.getBibTime() != 0) && (Math.abs(tap.getBibTime() - tap.getTapTime()) < 50)){
						tap.setBibTime(tap.getBibTime() + diff);
					}
					tap.setTapTime(tap.getTapTime() + diff);
					tap.save();
				}
			}else 
				if(raceEvent.isOptionSet(OPTION_NEW_RACER)){
					if(racer.finished() && (racer.getCurrentLap() > racer.getDistance().getLapCount())){
						long newFinishTime = racer.sumOfLapTimes(0);
						racer.setRaceTime(newFinishTime);
						racer.setCurrentTime(racer.getRaceTime());
						racer.setFinishTime(racer.getStartTime() + newFinishTime);
					}
				}
		}
		racer.save(false);
		if(lap != null)
			lap.save();
		if(msgHandler != null)
			sendUpdate(raceEvent.getContext(), racer, 0);
		
		if(raceEvent.isOptionSet(OPTION_BROADCAST_RESPONSE)){
			Intent intent = new Intent(RaceTimer.class.getName());
			intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
			intent.putExtra("racerid", racer.getId());
			FenraroApplication.getInstance().sendBroadcast(intent);
		}
	}
	
	
	
	private void cancelRacerLastLap(RaceEvent raceEvent){
		
		Racer racer = raceEvent.getRacer();
		if((racer != null) && racer.started()){
			cancelRacerLap(racer);
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), racer, 0);
			if(raceEvent.isOptionSet(OPTION_BROADCAST_RESPONSE)){
				Intent intent = new Intent(RaceTimer.class.getName());
				intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
				intent.putExtra("racerid", racer.getId());
				FenraroApplication.getInstance().sendBroadcast(intent);
			}
		}
	}
	private void deleteRacerLap(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		if((racer != null) && racer.started()){
			Lap lap = raceEvent.getLap();
			deleteRacerLap(racer, lap);
			if(raceEvent.isOptionSet(OPTION_ALL_LAPS)){
				// also delete every lap after it
				Lap lastLap;
				while((lastLap = racer.getLastLap()) != null){
					deleteRacerLap(racer, lastLap);
				}
			}
			if(race.mixedRelayRace()){
				MemberUpdater updater = new MemberUpdater(racer, 11);
				// The lap from the event is still read after deletion, so it must not be null
				// here.
				updater.lapNumber = lap.getNumber();
				updater.option = raceEvent.isOptionSet(OPTION_ALL_LAPS);
				updater.doUpdate();
			}
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), racer, 0);

			if(raceEvent.isOptionSet(OPTION_BROADCAST_RESPONSE)){
				Intent intent = new Intent(RaceTimer.class.getName());
				intent.putExtra("eventtype", raceEvent.getEventType());
				intent.putExtra("racerid", racer.getId());
				intent.putExtra("lap", lap.getNumber());
				FenraroApplication.getInstance().sendBroadcast(intent);
			}

		}
	}
	private void updateRacerLapFromLap(Racer racer, Lap lap, long diff){
		Lap localLap = racer.getLap(lap.getNumber());
		if(localLap != null){
			localLap.setTime(lap.getTime());
			localLap.setTapTime(lap.getTapTime());
			localLap.save();
		}
		updateRacerLapTime(racer, lap, diff);
	}
	
	private void updateRacerLapTime(Racer racer, Lap lap, long diff){
		if(lap != null){
			// The running time moves only when the edited lap is the latest completed one, and it
			// is clamped at 0.
			if(lap.getNumber() == racer.getCurrentLap() - 1)
				racer.setCurrentTime(Math.max(racer.getCurrentTime() + diff, 0));
		}
		updateLapTime(racer, lap, false, false);
		// For finished racers the race time is rebuilt from the laps, not shifted.
		if(racer.finished() || ((racer.getDistance() != null) && (racer.getCurrentLap() > racer.getDistance().getLapCount()))){
			racer.setRaceTime(racer.sumOfLapTimes(0));
			racer.setCurrentTime(racer.getRaceTime());
		}		
	}
	
	private void updateTapTime(RaceEvent raceEvent){
		Tap tap = raceEvent.getTap();
		long timeDiff = raceEvent.getTime() - tap.getTapTime();
		boolean applyToCategory = raceEvent.isOptionSet(OPTION_UPDATE_ALL_STARTTAPS);

		// A rejected change still sends an update so the display shows the kept time.
		if(updateRacerTapTime(raceEvent, tap, raceEvent.getTime(), timeDiff)){
			if(applyToCategory && (tap.getRacer() != null)){
				Racer originalRacer = tap.getRacer();
				Racer relativeRacer;
				ArrayList<Racer> racers = new ArrayList<Racer>();
				Wave wave;
				Tap relativeTap;
				
				// Wave starts apply the change to the racer's wave, and mass starts to every
				// racer. Otherwise the list stays empty.
				if(race.isWaveStart()){
					wave = originalRacer.getWave();
					if(wave != null)
						racers = wave.getRacers();
				}else if(race.isMassStart())
					racers = race.getRacers();
				
				Iterator<Racer> iterator = racers.iterator();
				while(iterator.hasNext()){
					relativeRacer = iterator.next();
					if(relativeRacer == originalRacer)
						continue;
		
					relativeTap = race.findRacerTap(relativeRacer, 0);
					if(relativeTap != null){
						relativeTap.setTapTime(raceEvent.getTime());
						updateRacerTapTime(null, relativeTap, raceEvent.getTime(), timeDiff);
					}
				}
			}
		}else{
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), tap.getRacer(), tap.getSequenceNumber());
			return;
		}
		
		if(msgHandler != null)
			sendUpdate(raceEvent.getContext(), tap.getRacer(), tap.getSequenceNumber());
	}
	
	
	/**
	 * Moving a tap by timeDiff lengthens lap `lap` and shortens the next lap by the same amount,
	 * and both must stay above 0. Example: lap 2 = 60000 and lap 3 = 55000; +5000 gives 65000 and
	 * 50000, which is allowed, while +55000 leaves lap 3 at 0 and is rejected. For lap 0 only the
	 * next lap is checked.
	 */
	public boolean canUpdateTapTime(Racer racer, int lap, long oldTapTime, long newTapTime){
		long timeDiff = newTapTime - oldTapTime; 
		long minimumTime = 0;
		Lap comparableLap;
		boolean canUpdate = true;

		if(racer != null){
			if(lap > 0){
				comparableLap = racer.getLap(lap);
				if(comparableLap != null){
					if(comparableLap.getTime() + timeDiff <= minimumTime){
						// invalid lap time
						canUpdate = false;
					}
				}
			}
			if(canUpdate){
				comparableLap = racer.getLap(racer.nextLap(lap));
				if(comparableLap != null){
					if(comparableLap.getTime() - timeDiff <= minimumTime){
						// invalid lap time
						canUpdate = false;
					}
				}
			}
		}
		
		return canUpdate;
	}
	
	private boolean updateRacerTapTime(RaceEvent raceEvent, Tap tap, long newTapTime, long timeDiff){
		long previousTime = tap.getTapTime();
		// The tap time is set before the laps are checked and is restored if they reject the
		// change.
		tap.setTapTime(newTapTime);
		Racer racer = tap.getRacer();
		
		if(racer != null){
			if(!updateRacerLapsFromTap(racer, tap, timeDiff)){
				tap.setTapTime(previousTime);
				return false;
			}

			// The bib time follows the tap time only when the two were equal.
			if(previousTime == tap.getBibTime())
				tap.setBibTime(tap.getTapTime());

			if(race.mixedRelayRace()){
				MemberUpdater updater = new MemberUpdater(racer, 12);
				updater.tap = tap;
				updater.diff = timeDiff;
				updater.doUpdate();
			}
		}
		tap.save();
		return true;
	}

	/**
	 * A tap with lap number above 0 moves the end of that lap, so the lap grows by timeDiff and
	 * must stay positive. A tap with lap number 0 moves the racer's start time instead, and the
	 * old start time is kept so it can be put back.
	 */
	private boolean updateRacerLapsFromTap(Racer racer, Tap tap, long timeDiff){
		boolean updateValid = true;  
		long startTime=0;

		if(tap.getLapNumber() > 0){
			Lap lap = racer.getLap(tap.getLapNumber());
			if((lap != null) && (lap.getTime() + timeDiff > 0)){
				lap.setTapTime(tap.getTapTime());
				lap.setTime(lap.getTime() + timeDiff);
				updateLapTime(racer, lap, true, false);
				lap.save();
			}else{
				updateValid = false;
			}
		}else{
			startTime = racer.getStartTime();
			racer.setStartTime(racer.getStartTime() + timeDiff);
		}
		// the following lap absorbs the change
		if(updateValid){
			Lap lap = racer.getLap(racer.nextLap(tap.getLapNumber()));

			if(lap != null){
				// The following lap shrinks by the same amount. If it would reach 0 or less, the
				// update is rejected and a moved start time is restored.
				if(lap.getTime() - timeDiff <= 0){
					updateValid = false;
					if(tap.getLapNumber() == 0)
						racer.setStartTime(startTime);
				}else{
					lap.setTime(lap.getTime() - timeDiff);
					updateLapTime(racer, lap, true, true);
					lap.save();
					if(tap.getLapNumber() == 0){
						racer.setCurrentTime(racer.getCurrentTime() - timeDiff);
						if(racer.finished())
							racer.setRaceTime(racer.getRaceTime() - timeDiff);
					}
				}
			}else{
				// With no following lap, only a lap tap lengthens the running time. A shifted
				// start tap changes nothing more here.
				if(tap.getLapNumber() != 0){
					if(racer.getCurrentTime() + timeDiff <= 0){
						updateValid = false;
					}else{
						racer.setCurrentTime(racer.getCurrentTime() + timeDiff);
						if(racer.finished()){
							racer.setRaceTime(racer.getRaceTime() + timeDiff);
							if(racer.getFinishTime() > 0)
								racer.setFinishTime(racer.getFinishTime() + timeDiff);
						}
					}
				}
			}
		}
		racer.save(false);
		return updateValid;
	}


	/**
	 * The id is taken before deletion so the broadcast can still carry it.
	 */
	public void deleteRacerSynch(RaceEvent raceEvent){
		Racer racer;
		long racerId;
		
		racer = raceEvent.getRacer();
		if(racer == null)
			return;

		racerId = racer.getId();

		synchronized(synchObject){
			deleteRacer(raceEvent);
		}
		
		if(raceEvent.isOptionSet(OPTION_BROADCAST_RESPONSE)){
			Intent intent = new Intent(RaceTimer.class.getName());
			intent.putExtra("eventtype", raceEvent.getEventType());
			intent.putExtra("racerid", racerId);
			FenraroApplication.getInstance().sendBroadcast(intent);
		}
	}
	private void deleteRacer(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		
		if(race.useStartList())
			startList.remove(racer);

		resultList.remove(racer);

		// Only a started racer has taps to release.
		if(racer.started()){
			if(racer.getCurrentLap() > 1){
				removeLapResults(racer);
			}
			boolean isIndividualStart = race.isIndividualStart();

			ArrayList<Tap> deletedTaps = new ArrayList<Tap>();
		
			for(Tap tap: taps){
				if(tap.getRacer() != racer)
					continue;
				
				int tapLap = tap.getLapNumber();
				// With a start list, the racer's taps stay as unknown taps. They are reset to lap
				// 0 for individual starts and lap 1 otherwise.
				if(race.useStartList()){
					// the tap is kept as an unknown tap
					tap.setRacer(null);
					tap.setUnknown(true);
					tap.setInvalidBib(false);
					tap.setLapNumber(isIndividualStart ? 0 : 1);

					tap.save();
					
				}else{
					// Taps are only collected here and deleted after the loop over taps ends.
					deletedTaps.add(tap);
				}
				// The scan stops at the tap of the racer's last completed lap.
				if(tapLap == racer.getCurrentLap() - 1)
					break;					
			}

			Iterator<Tap> tapIterator = deletedTaps.iterator();
			while(tapIterator.hasNext()){
				synchDeleteTap(tapIterator.next());
			}
			deletedTaps.clear();
		}		
		// The id is read before the racer is removed from the race.
		long id = racer.getId();
		race.deleteRacer(racer);
		if(msgHandler != null)
			sendResponse(RaceEvent.EVENT_TYPE_DELETE_RACER, raceEvent.getCategory(), id, 0, 0L);
		if(raceEvent.isOptionSet(OPTION_BROADCAST_RESPONSE)){
			Intent intent = new Intent(RaceTimer.class.getName());
			intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_DELETE_RACER);
			intent.putExtra("racerid", id);
			FenraroApplication.getInstance().sendBroadcast(intent);
		}
	}

	public int validateNewStartTime(long newStartTime){
		return validateNewStartTime(false, race.getRacers(true), race.getStartTime(), newStartTime);
	}
	public int validateNewStartTime(long newStartTime, long startTime){
		return validateNewStartTime(false, race.getRacers(true), startTime, newStartTime);
	}
	public int validateNewWaveStartTime(Wave wave, long newStartTime){
		if(wave == null)
			return 0;
		ArrayList<Racer> racers = wave.getRacers();

		long waveStartTime = wave.getStartTime();
		// Wave start times are relative, so the race start time is added to compare absolute
		// times.
		return validateNewStartTime(true, racers, race.getStartTime() + waveStartTime, newStartTime + race.getStartTime());
	}
	// returns 0 if valid, 1 if in the future, 2 if a first lap would become empty, 3 if a chip start time would be too early
	private int validateNewStartTime(boolean isWaveStart, ArrayList<Racer> racers, long raceStartTime, long newStartTime){
		long T = 0;
		// The external clock offset lets a start time run ahead of the device clock.
		if(race.useExternalTimer()){
			T = race.getExternalClockDelta();
		}
		
		if(newStartTime > System.currentTimeMillis() + T){
			return 1;
		}
		
		// A negative difference means the start moved later, which shortens first laps. Example:
		// start 1000000 moved to 1005000 gives -5000, so a first lap of 4000 would become negative
		// and 2 is returned.
		long timeDiff = raceStartTime - newStartTime;
		if(timeDiff < 0){
			// Races that record only the start have no laps to check.
			if(!race.recordStartOnly()){
				boolean hasChipStart = race.hasChipStart();
				int firstLap = race.firstRecordedLap();
				Lap firstRacerLap;
				for(Racer racer: racers){
					if(!racer.DNS() && racer.started() && (racer.getCurrentLap() > firstLap)){
						firstRacerLap = racer.getLap(racer.firstLap());
						if(firstRacerLap != null){
							if((firstRacerLap.getTime() + timeDiff) <= 0){
								return 2;
							}else if(hasChipStart && racer.isStartTimeUpdated() && 
									((isWaveStart && (racer.getStartTime() + timeDiff < racer.getWave().getStartTime())) ||
											(racer.getStartTime() + timeDiff < 0))){
								return 3;
							}
						}
					}
				}
			}
		}
		return 0;
	}

    private void updateRaceStartTime(RaceEvent event) {
        long startTime = System.currentTimeMillis();
        long newStartTime = event.getTime();
        // Positive diff means the start moved earlier, so every elapsed time grows by diff. With
        // an old start of 10000 and a new one of 8000, diff is 2000 and the racers' current times
        // gain 2000 ms.
        long diff = race.getStartTime() - newStartTime;
        if (Math.abs(diff) >= 500) {
            // Don't change start time if this is a synchronized clock for a mass start
            if (race.getStartType() != Race.StartType.Mass || !race.isSynchRaceClocks()) {
                // If both start fields were equal, they stay equal. Otherwise raceStartTime is
                // shifted by the same amount so the gap between them is kept.
                if (race.getStartTime() == race.getRaceStartTime()) {
                    race.setRaceStartTime(newStartTime);
                } else
                    race.setRaceStartTime(race.getRaceStartTime() - diff);
                race.setStartTime(newStartTime);
                // Change the race date to match the new race start time
                race.setRaceDate(newStartTime);
            }
            // These locals shadow the fields of the same names. This method never calls
            // adjustRacerStartTime, so the fields are left as they were.
            boolean startOnly = race.recordStartOnly();
            int firstLap = race.firstRecordedLap();
            boolean hasChipStart = race.hasChipStart();
            DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            db.beginTransaction();
            try {
                for (Racer racer : race.getRacers()) {
                    // Only racers past the first recorded lap in a race that records more than
                    // starts have times to shift. Others keep their stored values.
                    if (racer.started() && !startOnly && racer.getCurrentLap() > firstLap) {
                        // A chip start that was updated per racer keeps its race time; only the
                        // start is moved by diff.
                        if (hasChipStart && racer.isStartTimeUpdated())
                            racer.setStartTime(racer.getStartTime() + diff);
                        else {
                            racer.setCurrentTime(racer.getCurrentTime() + diff);
                            if (racer.getRaceTime() > 0)
                                racer.setRaceTime(racer.getRaceTime() + diff);
                            // Synchronized mass clocks leave the race start fields untouched
                            // above, so the shift is applied to the racer's own start instead.
                            if (race.getStartType() == Race.StartType.Mass && race.isSynchRaceClocks())
                                racer.setStartTime(racer.getStartTime() - diff);
                            Lap lap = racer.getLap(racer.firstLap());
                            if (lap != null) {
                                lap.setTime(lap.getTime() + diff);
                                lap.save();
                            }
                        }
                        for (Lap lap : racer.getLaps()) {
                            lap.setTapTime(lap.getTapTime() + diff);
                            lap.save();
                        }
                        racer.save(false);
                    }
                }
                // Runs inside the same transaction, so racer, lap and tap shifts commit or roll
                // back together.
                adjustTapTimes(diff);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.d("URST", String.format("Completed:%f", (System.currentTimeMillis() - startTime) / 1000.0));
            // Saved after the transaction has ended, so it isn't rolled back with it.
            race.save(false);
            initLapResults();
        }
        // The response is sent even when the change was under 500 ms and nothing was altered.
        if (msgHandler != null)
            sendResponse(RaceEvent.EVENT_TYPE_RESULTS_UPDATED, event.getCategory(), null, 0, 0L);
        if (event.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
            // Broadcast this status update
            Intent serviceIntent = new Intent(RaceTimer.class.getName());
            serviceIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RESULTS_UPDATED);
            FenraroApplication.getInstance().sendBroadcast(serviceIntent);
        }
    }

    private void updateRacerStartTime(RaceEvent event) {
        Racer racer = event.getRacer();
        long eventTime = event.getTime();

        long diff;
        int perInterval = race.getRacersPerInterval();
        if (race.isIntervalOrPursuit() && !race.useStartGate()) {
            // Use the new racer order (interval), if necessary, to adjust start time (interval).
            diff = (long) (racer.getInterval() / perInterval - event.getSequence() / perInterval) * race.getStartInterval() * 1000L;
        } else {
            // Get the difference between this racer's start time and the new start time.
            diff = racer.getStartTime() - eventTime;
        }

        Lap lap = null;
        long firstLapTime = -1;
        // firstLapTime stays -1 when there is no first lap or the race uses lap order, which
        // disables the second test below.
        if (race.multiLap() && !race.lapOrder() && (lap = racer.getLap(1)) != null)
            // Get the time for the first lap.
            firstLapTime = lap.getTime();
        // Rejected when a finished racer's finish is before the new start, or when lap 1 would
        // become zero or negative. For example, lap 1 at 20000 with diff -25000 gives -5000.
        if (racer.finished() && ((racer.getFinishTime() < eventTime && !race.recordStartOnly()) ||
                (firstLapTime >= 0 && firstLapTime + diff <= 0))) {
            // The new start time would give a negative time, so only force it if asked to
            String errorMessage = null;
            // With OPTION_NEW_RACER the start time is written anyway, but lap and race times are not
            // recomputed. An error is still reported unless an interval or pursuit sequence is
            // supplied.
            if (event.isOptionSet(OPTION_NEW_RACER)) {
                racer.setStartTime(eventTime);
                if (race.isIntervalOrPursuit() && event.getSequence() >= 0) {
                    // Since we forced it, we need to update the interval as well
                    racer.setInterval(event.getSequence());
                } else {
                    errorMessage = FenraroApplication.getContext().getString(R.string.error_negative_time);
                }
            } else {
                errorMessage = FenraroApplication.getContext().getString(R.string.error_negative_time);
            }

            if (errorMessage != null && event.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
                // Broadcast an error
                Intent serviceIntent = new Intent(RaceTimer.class.getName());
                serviceIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_SHOW_ERROR);
                serviceIntent.putExtra("errormessage", errorMessage);
                FenraroApplication.getInstance().sendBroadcast(serviceIntent);
            }
        } else if (Math.abs(diff) >= race.getTimeDelta()) {
            if (racer.started()) {
                // Must be set before adjustRacerStartTime, which reads these fields.
                startOnly = race.recordStartOnly();
                firstLap = race.firstRecordedLap();

                // If the adjustment succeeded, adjust the start tap time, if any, as well
                if (adjustRacerStartTime(racer, eventTime, diff)) {
                    // The interval follows the new sequence only when the time adjustment
                    // succeeded.
                    if (race.isIntervalOrPursuit() && event.getSequence() >= 0)
                        racer.setInterval(event.getSequence());
                    if (!race.isCompleted() && (race.isIndividualStart() || race.isIntervalOrPursuit() && race.useStartGate())) {
                        Tap tap = findRacerTap(racer, 0);
                        if (tap != null) {
                            tap.setTapTime(eventTime);
                            tap.save();
                        }
                    }
                    if (race.mixedRelayRace()) {
                        MemberUpdater updater = new MemberUpdater(racer, 10);
                        updater.time = eventTime;
                        updater.diff = diff;
                        updater.doUpdate();
                    }
                    initLapResults();
                }
            } else {
                // A racer not yet started gets only a new order; both interval fields are set so
                // the original matches the new slot.
                if (race.isIntervalOrPursuit() && event.getSequence() >= 0) {
                    racer.setInterval(event.getSequence());
                    racer.setOriginalInterval(event.getSequence());
                }
            }
            // If an interval start, need to re-sort
            if (race.isStarted() && race.isIntervalOrPursuit()) {
                synchronized (racerListSynchObject) {
                    Collections.sort(startList, new RacerIntervalComparator());
                }
            }
            // Saved even when adjustRacerStartTime refused the change.
            racer.save(false);
        }

        if (msgHandler != null)
            sendUpdate(event.getContext(), racer, 0);
        if (event.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
            // Broadcast this status update
            Intent serviceIntent = new Intent(RaceTimer.class.getName());
            serviceIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
            serviceIntent.putExtra("racerid", racer.getId());
            FenraroApplication.getInstance().sendBroadcast(serviceIntent);
        }
    }

    private void updateWaveStartTime(RaceEvent event) {
        Wave wave = event.getWave();
        long newStartTime = event.getTime();
        // Set for adjustRacerStartTime below.
        startOnly = race.recordStartOnly();
        firstLap = race.firstRecordedLap();
        boolean hasChipStart = race.hasChipStart();
        long diff = wave.getStartTime() - newStartTime;
        // Waves use half the racer threshold, e.g. a delta of 1000 accepts changes of 500 and up.
        if (Math.abs(diff) >= race.getTimeDelta() / 2) {
            // A negative time moves the race start back, sets this wave to 0:00
            // and shifts the other started waves forward by the same amount.
            long timeChange = 0;
            // A negative new start moves the race start earlier by its size. With -3000 the race
            // start drops 3000 ms, all taps and other started waves move +3000, and this wave
            // becomes 0.
            if (newStartTime < 0) {
                // Change the race start time (plus update other wave start times)
                DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
                db.beginTransaction();
                try {
                    timeChange = Math.abs(newStartTime);
                    if (race.getStartTime() == race.getRaceStartTime())
                        race.setRaceStartTime(race.getRaceStartTime() + newStartTime);
                    race.setStartTime(race.getStartTime() + newStartTime);
                    // Change the race date to match the new race start time
                    race.setRaceDate(race.getStartTime());
                    // Adjust all existing tap times
                    adjustTapTimes(-newStartTime);
                    race.save(false);
                    // Adjust the start times of existing waves (but not the one we're changing)
                    for (Wave waveData : race.getWaves()) {
                        // This wave is skipped because it is set to 0 afterwards.
                        if (waveData != wave && waveData.started()) {
                            waveData.setStartTime(waveData.getStartTime() + timeChange);
                            for (Racer racerData : waveData.getRacers()) {
                                if (racerData.started()) {
                                    // Chip-start racers keep their own offset; the others snap to
                                    // the wave start.
                                    if (hasChipStart && racerData.isStartTimeUpdated())
                                        racerData.setStartTime(racerData.getStartTime() + timeChange);
                                    else
                                        racerData.setStartTime(waveData.getStartTime());
                                    // Shift the lap tap times by the same amount
                                    if (!startOnly && racerData.getCurrentLap() > firstLap) {
                                        for (Lap lap : racerData.getLaps()) {
                                            lap.setTapTime(lap.getTapTime() + timeChange);
                                            lap.save();
                                        }
                                    }
                                    racerData.save(false);
                                }
                            }
                            waveData.save();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // diff keeps the old value minus the negative time, e.g. old 0 and new -3000 gives
                // diff 3000. The wave's racers below are therefore shifted by 3000 to start at 0.
                newStartTime = 0;
            }
            wave.setStartTime(newStartTime);
            wave.save();
            DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            db.beginTransaction();
            try {
                // Change all wave racer (and possibly lap) start times to match new wave start time.
                for (Racer racer : wave.getRacers()) {
                    if (racer.started()) {
                        if (hasChipStart && racer.isStartTimeUpdated()) {
                            // In this wave, chip-start racers move only when the race start itself
                            // moved.
                            if (timeChange > 0)
                                // Increase this racer's start time to adjust for wave start time change
                                racer.setStartTime(racer.getStartTime() + timeChange);
                        } else {
                            adjustRacerStartTime(racer, newStartTime, diff);
                        }
                        // Shift the lap tap times by the same amount
                        if (!startOnly && racer.getCurrentLap() > firstLap) {
                            for (Lap lap : racer.getLaps()) {
                                lap.setTapTime(lap.getTapTime() + timeChange);
                                lap.save();
                            }
                        }
                        racer.save(false);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            initLapResults();
        }
        if (msgHandler != null)
            sendResponse(RaceEvent.EVENT_TYPE_RESULTS_UPDATED, event.getCategory(), null, 0, 0L);
    }

    private void adjustWaveStartTimes(long timeDiff) {
        // Only forward shifts are applied. Racer starts are overwritten with the wave start,
        // replacing any per-racer offset.
        if (timeDiff <= 0)
            return;
        for (Wave wave : race.getWaves()) {
            if (wave.started()) {
                wave.setStartTime(wave.getStartTime() + timeDiff);
                wave.save();
                for (Racer racer : wave.getRacers()) {
                    if (racer.started()) {
                        racer.setStartTime(wave.getStartTime());
                        racer.save(false);
                    }
                }
            }
        }
    }

    private void reconfigRacer(RaceEvent event) {
        // Change the wave, if any, and start time. Optionally finish.
        Racer racer = event.getRacer();
        Wave wave = event.getWave();
        startOnly = race.recordStartOnly();
        firstLap = race.firstRecordedLap();
        if (wave != null && race.isWaveStart()) {
            if (wave.started() && racer.started()) {
                // OPTION_ASSIGN_WAVE snaps the start to the wave and keeps the race time: wave start
                // 60000 and race time 300000 give a finish of 360000.
                if (event.isOptionSet(OPTION_ASSIGN_WAVE)) {
                    racer.setStartTime(wave.getStartTime());
                    if (racer.finished() && racer.getRaceTime() > 0) {
                        racer.setFinishTime(racer.getStartTime() + racer.getRaceTime());
                    }
                } else {
                    long diff = racer.getStartTime() - wave.getStartTime();
                    if (Math.abs(diff) >= race.getTimeDelta()) {
                        adjustRacerStartTime(racer, wave.getStartTime(), diff);
                    }
                }
            } else if (wave.started() && !racer.started()) {
                startRacer(racer, wave.getStartTime(), null);
            } else if (!wave.started() && racer.started()) {
                // A started racer in an unstarted wave is reset and returned to the start list.
                racer.restart(false, false);
                synchronized (racerListSynchObject) {
                    if (resultList.contains(racer)) {
                        resultList.remove(racer);
                        startList.add(racer);
                        if (race.isIntervalOrPursuit())
                            Collections.sort(startList, new RacerIntervalComparator());
                    }
                }
            }
        }
        long distanceId = event.getDistance();
        // A distance id of 0 leaves the distance unchanged.
        if (distanceId != 0) {
            Distance distance = race.getDistance(distanceId);
            if (distance != null) {
                // The racer is past the last lap of the new distance. With 3 laps and currentLap
                // 5, the finish becomes lap 3's tap time, lap 4 is deleted and currentLap becomes
                // 4. Lap 3 must exist, since its result is used without a null check.
                if (distance.getLapCount() < racer.getCurrentLap() && !racer.done()) {
                    // If they were previously on the course and are now finished
                    racer.setFinished(true);
                    long lapTime = racer.getLap(distance.getLapCount()).getTapTime();
                    racer.setFinishTime(lapTime);
                    racer.setRaceTime(lapTime - racer.getStartTime());
                    racer.setCurrentTime(racer.getRaceTime());
                    for (int lapNumber = racer.getCurrentLap() - 1; lapNumber > distance.getLapCount(); --lapNumber) {
                        Lap lap = racer.getLap(lapNumber);
                        if (lap != null)
                            racer.deleteLap(lap);
                    }
                    racer.setCurrentLap(distance.getLapCount() + 1);
                    // The lists are moved only while the race is active.
                    if (race.isRaceActive()) {
                        synchronized (racerListSynchObject) {
                            startList.remove(racer);
                            resultList.add(racer);
                            Collections.sort(resultList, new RacerTimeComparator());
                        }
                    }
                } else if (distance.getLapCount() >= racer.getCurrentLap() && racer.finished()) {
                    // If they were previously finished and are now on the course
                    racer.setFinished(false);
                    racer.setZombie(false);
                    racer.setRaceTime(0);
                    if (race.isRaceActive()) {
                        synchronized (racerListSynchObject) {
                            resultList.remove(racer);
                            startList.add(racer);
                            if (race.isIntervalOrPursuit())
                                Collections.sort(startList, new RacerIntervalComparator());
                        }
                    }
                }
            }
        }
        racer.save(false);
        initLapResults();
        if (msgHandler != null)
            sendUpdate(event.getContext(), racer, 0);
        if (event.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
            // Broadcast this status update
            Intent serviceIntent = new Intent(RaceTimer.class.getName());
            serviceIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
            serviceIntent.putExtra("racerid", racer.getId());
            FenraroApplication.getInstance().sendBroadcast(serviceIntent);
        }
    }

    private void assignChipDetectsToRacers(RaceEvent event) {
        if (taps.isEmpty())
            return;
        Racer currentRacer = event.getRacer();
        if (currentRacer != null) {
            // Find chip detects to assign to this racer
            assignChipDetectsToRacer(event, currentRacer);
        } else {
            // Try to assign chip detects to every racer still on the start list
            synchronized (racerListSynchObject) {
                // Walks backwards because assignChipDetectsToRacer can remove the current racer
                // from startList, and removing behind the index keeps the remaining indices valid.
                // The lock is reentrant, so the nested synchronized blocks don't deadlock.
                for (int i = startList.size() - 1; i >= 0; --i) {
                    currentRacer = startList.get(i);
                    if (!currentRacer.done())
                        assignChipDetectsToRacer(event, currentRacer);
                }
            }
        }
    }

    private void assignChipDetectsToRacer(RaceEvent event, Racer racer) {
        String oldRfidTag = null;
        String newRfidTag = null;
        String oldRfidTag2 = null;
        oldRfidTag = racer.getRfidTag();
        if (race.getTagCount() > 1)
            oldRfidTag2 = racer.getRfidTag2();
        // OPTION_UNASSIGN_TAGS drops all earlier assignments so detections are matched again from
        // scratch.
        if (event.isOptionSet(OPTION_UNASSIGN_TAGS))
            unassignRacerChipDetects(racer);
        boolean changed = false;
        if (racer.isFinished() && racer.getCurrentLap() > racer.getDistance().getLapCount()) {
            // Already finished, no more taps to assign
        } else {
            for (Tap tap : taps) {
                // The racer's finished state and lap are re-read for every tap rather than once
                // before the loop. A tap must be unassigned, carry a tag and be at or after the
                // racer's start. Matching is by team in relays, by the racer's tag or tags, or by
                // bib when the bib is the chip id.
                if (tap.getRacer() == null && tap.getRfidTag() != null && tap.getTapTime() >= racer.getStartTime() &&
                        !racer.finished() && racer.getCurrentLap() <= racer.getDistance().getLapCount() &&
                        (race.relayRace() ?
                                race.findTeamByTag(tap.getRfidTag()) == racer :
                                !race.bibIsChipId() ?
                                        race.rfidTagMatch(tap.getRfidTag(), oldRfidTag) ||
                                                race.rfidTagMatch(tap.getRfidTag(), oldRfidTag2) :
                                        race.rfidTagMatch(tap.getRfidTag(), racer.getBib()))) {
                    newRfidTag = tap.getRfidTag();
                    racer.clearDnsDnfDsq();
                    // Individual-start races are not started from a chip detection.
                    if (!racer.started() && !race.isIndividualStart()) {
                        startRacer(racer);
                    }
                    tap.setRacer(racer);
                    tap.save();
                    RaceEvent e = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                    e.setTap(tap);
                    e.addOption(OPTION_ASSIGN_TAP | OPTION_CHECK_STARTRESULT_LIST);
                    addTap(e, true, false);
                    unassignedTags.remove(newRfidTag);
                    changed = true;
                }
            }
        }
        if (changed) {
            // In a completed race, a racer who still has not finished is marked DNF.
            if (race.isCompleted() && !racer.isFinished()) {
                racer.setDNF(true);
                // Also add DNFS to result list, for display
                synchronized (racerListSynchObject) {
                    startList.remove(racer);
                    if (!resultList.contains(racer)) {
                        resultList.add(racer);
                        Collections.sort(resultList, new RacerTimeComparator());
                    }
                }
            }
            racer.save(true);
            if (event.isOptionSet(OPTION_BROADCAST_RESPONSE)) {
                // Broadcast this status update
                Intent serviceIntent = new Intent(RaceTimer.class.getName());
                serviceIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACER_UPDATE);
                serviceIntent.putExtra("racerid", racer.getId());
                FenraroApplication.getInstance().sendBroadcast(serviceIntent);
            }
            if (msgHandler != null)
                sendUpdate(event.getContext(), racer, 1, 512L);
        }
    }

    private void unassignRacerChipDetects(Racer racer) {
        Log.d("RT", String.format("Unassign racer '%s' chip detects", racer.getDisplayName()));

        // The lap count is read once, so cancelRacerLap is called once for every lap present at
        // entry.
        for (int i = racer._getLaps().size() - 1; i >= 0; --i)
            cancelRacerLap(racer);
        for (Tap tap : taps) {
            if (tap.getRacer() == racer) {
                tap.setRacer(null);
                tap.setUnknown(true);
                // A tag seen on several taps keeps the lap number of the last one processed.
                unassignedTags.put(tap.getRfidTag(), tap.getLapNumber());
                tap.save();
            }
        }
        racer.clearDnsDnfDsq();
        racer.save(true);
    }

    /**
     * Reads the startOnly and firstLap fields, so every caller must set them from the race first.
     * Returns false only when a finished racer's race time would go negative; every other path
     * saves and returns true.
     */
    private boolean adjustRacerStartTime(Racer racer, long newStartTime, long diff) {
        if (!startOnly && racer.getCurrentLap() > firstLap && racer.getRaceTime() > 0 && racer.getRaceTime() + diff < 0)
            // Not a valid start time adjustment. It would give a negative finish time.
            return false;
        // The right side is the time elapsed since the local race start. A new start still in the
        // future resets an interval or pursuit racer so the timer starts them again. Other start
        // types change nothing here but still return true.
        if (newStartTime > (System.currentTimeMillis() - race.getLocalStartTime())) {
            if (race.isIntervalOrPursuit()) {
                // Start time has changed. Set the racer back to a starting state so the timer will
                // start again for this racer at the new start time
                racer.restart(true, false);
                startTimerTask();
            }
        } else {
            racer.setStartTime(newStartTime);
            if (!startOnly && racer.getCurrentLap() > firstLap) {
                racer.setCurrentTime(racer.getCurrentTime() + diff);
                if (racer.getRaceTime() > 0)
                    racer.setRaceTime(racer.getRaceTime() + diff);
                Lap lap = racer.getLap(racer.firstLap());
                if (lap != null) {
                    lap.setTime(lap.getTime() + diff);
                    lap.save();
                }
            }
        }
        racer.save(false);
        return true;
    }

    private void adjustTapTimes(long timeChange) {
        for (Tap tap : taps) {
            if (tap.getTapTime() > 0) {
                // The bib time moves only when it matched the tap time. Taps at 0 or below are
                // left as they are.
                if (tap.getBibTime() == tap.getTapTime())
                    tap.setBibTime(tap.getBibTime() + timeChange);
                tap.setTapTime(tap.getTapTime() + timeChange);
                tap.save();
            }
        }
    }

    public void startExternalDevice(Activity activity) {
        if (race.chipTiming()) {
            // NFC and BRFID systems need setup only for BNFC; other chip systems use the RFID
            // reader.
            if (race.isNFCChipTiming() || race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
                    initNFCReader(activity);
            } else
                initRfidReader();
        } else if (race.useExternalTimer())
            initPhotoCellTimer();
    }

    public void stopExternalDevice() {
        if (race.chipTiming()) {
            if (race.isNFCChipTiming() || race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
                    stopNfcReader();
            } else
                stopRfidReader();
        } else if (race.useExternalTimer())
            stopPhotocell();
    }

    public boolean isExternalDeviceConnected() {
        if (race.chipTiming()) {
            // NFC other than BNFC, and BRFID, report connected without any check.
            if (race.isNFCChipTiming()) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC) {
                    final FenraroApplication app = FenraroApplication.getInstance();
                    return app.getBluetoothNFC() != null ? app.getBluetoothNFC().isConnected() : false;
                } else
                    return true;
            } else if (race.getRfidReader() != null)
                return race.getRfidReader().isConnected(true);
            else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID)
                return true;
        } else if (race.getPcTimer() != null) {
            return race.getPcTimer().isConnected(true);
        }
        return false;
    }

    public boolean isChipTimingStarted() {
        if (race.chipTiming()) {
            if (race.isNFCChipTiming()) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
                    return FenraroApplication.getInstance().getBluetoothNFC() != null;
            } else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID)
                return true;
            else
                return race.getRfidReader() != null;
        }
        // Also reached by non-chip races and by NFC other than BNFC.
        return true;
    }

    public long getExternalTime() {
        if (race.getRfidReader() != null)
            return race.getRfidReader().getTime();
        return 0;
    }

    // Return an array list of readers we're not connected to
    public ArrayList<String> unconnectedDeviceList() {
        if (race.getRfidReader() != null)
            return race.getRfidReader().unconnectedReaders();
        return new ArrayList<>(0);
    }

    public void initRfidReader() {
        // Without reader addresses, neither the reader nor Lynx is started.
        if (race.getReaderAddresses() != null && race.getReaderAddresses().length != 0) {
            if (race.getRfidReader() == null) {
                race.setRfidReader(RFIDReader.Factory.createReader(race.getChipTimingSystem(), race.getReaderAddresses(), false, race));
                race.getRfidReader().addListener(new RFIDReader.OnDetectedListener() {
                    @Override
                    public long getId() {
                        return race.getId();
                    }

                    @Override
                    public void onTagDetected(RFIDReader reader, String rfidTag, long detectTime, Racer racer,
                                              String bibNumber, int lap, int status, int reads) {
                        if (race.isRaceActive())
                            tagDetected(rfidTag, detectTime, racer, bibNumber, lap, status, reads, -1, null);
                        else {
                            // Race isn't active, so let the reader forget this tag
                            race.getRfidReader().forgetTag(rfidTag);
                            if (racer != null)
                                // Forget the complementary tag, as well
                                race.getRfidReader().forgetTag(racer.getOtherTag(rfidTag));
                        }
                    }

                    @Override
                    public void onConnected(RFIDReader reader, String address) {
                    }

                    @Override
                    public void onDisconnected(RFIDReader reader, String address) {
                    }
                }, false);
                race.getRfidReader().start(0L, true);
            } else if (!race.getRfidReader().isStarted(true)) {
                race.getRfidReader().setAddresses(race.getReaderAddresses());
                race.getRfidReader().start(0L, true);
            }
            // Created once and only when Lynx settings are found; its epoch is the race start
            // time.
            if (race.useLynx() && race.getLynxConnector() == null) {
                Race.IpAddress address = race.findLynxSettings();
                if (address != null) {
                    LynxConnector lynx = new LynxConnector(
                            address.lynxAddress, address.lynxPort, address.lynxSyncType);
                    lynx.setEpochTime(race.getStartTime());
                    lynx.start();
                    race.setLynxConnector(lynx);
                }
            }
        }
    }

    public void stopRfidReader() {
        if (race.getRfidReader() != null) {
            // The reference is dropped, so the next initRfidReader builds a new reader and
            // listener.
            race.getRfidReader().clearListeners();
            race.getRfidReader().stop(true);
            race.setRfidReader(null);
        }
        if (race.getLynxConnector() != null) {
            race.getLynxConnector().stop();
            race.setLynxConnector(null);
        }
    }

    public void initNFCReader(Activity activity) {
        final FenraroApplication app = FenraroApplication.getInstance();
        // A new reader is kept only if initialization succeeds; an existing one is dropped when
        // re-init fails.
        if (app.getBluetoothNFC() == null) {
            final BluetoothNFC nfcReader = new BluetoothNFC(activity, race);
            if (nfcReader.initNFC(this, false))
                app.setBluetoothNFC(nfcReader);
        } else {
            app.getBluetoothNFC().setActivity(activity);
            if (!app.getBluetoothNFC().initNFC(this, false))
                app.setBluetoothNFC(null);
        }
    }

    public static class ToastRunnable implements Runnable {
        private final String message;

        public ToastRunnable(String msg) {
            message = msg;
        }

        @Override
        public void run() {
            // run always shows the full-screen layout.
            showToast(message, true);
        }
        private void showToast(String msg, boolean fullScreen) {

            final Context context = FenraroApplication.getContext();

            @SuppressLint("InflateParams")
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.custom_toast,null);

            TextView toastText = layout.findViewById(R.id.tag);
            toastText.setText(msg);

            Toast toast = new Toast(context);
            if (fullScreen) {
                toast.setGravity(Gravity.FILL, 0, 0);
            }
            else {
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            }
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

    public void stopNfcReader() {
        FenraroApplication ap = FenraroApplication.getInstance();
        // The application instance is cleared so a later reader starts fresh.
        if (ap.getBluetoothNFC() != null) {
            ap.getBluetoothNFC().stop();
            ap.setBluetoothNFC(null);
        }
    }

    public void initMessageServer() {
        // Calling this again while a server exists does nothing.
        if (messageServer == null) {
            if (race.getSynchMode() == Race.SynchMode.Bluetooth) {
                messageServer = new BluetoothServer();
            }
            else {
                messageServer = new WebSocketServer();
            }
            messageServer.setRace(race);

            // The callback acts only while this device is the server, so a role change leaves late
            // messages unhandled.
            messageServer.start((chipId, racer, time, lapNumber, client) -> {
                if (race.getRole() != Race.DeviceRole.Server) return;
                if (chipId != null) {
                    tagDetected(chipId, time, racer, "BT.WS", 0, 0, 0, lapNumber, client);
                }
                else {
                    // without a chip id the time carries the racer's new status
                    if (Racer.statusToInt(racer.getStatus()) != (int) time) {
                        RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
                        ev.setRacer(racer);
                        ev.setRacerStatus(Racer.statusFromInt((int) time));
                        addEvent(ev);
                    }
                }
            });
            if (race.isMasterAutoMode()) {
                startServerClient();
            }
        }
    }

    public void stopMessageServer() {
        if (clientUpdater != null) {
            clientUpdater.stop();
            clientUpdater = null;
        }
        if (messageServer != null) {
            messageServer.stop();
            messageServer = null;
            // The client may be the server itself (see startServerClient), so it is dropped
            // together with it.
            messageClient = null;
        }
    }

    public boolean isMessageServerRunning() {
        return messageServer != null;
    }

    public void initMessageClient(Object deviceOrAddr) {
        // An existing client is reused even if the device type differs. It is restarted only when
        // disconnected.
        if (messageClient == null) {
            if (deviceOrAddr instanceof BluetoothDevice) {
                messageClient = new BluetoothClient();
            } else {
                messageClient = new WebSocketClient();
            }
        }
        messageClient.setRace(race);
        if (!messageClient.isConnected()) {
            messageClient.start(
                deviceOrAddr,
                (chipId, racer, time, lapNumber, client) -> {
                    // Messages are handled only while this device is a client.
                    if (race.getRole() != Race.DeviceRole.Client) return;
                    if (chipId != null) {
                        tagDetected(chipId, time, racer, "BT.WS", 0, 0, 0, lapNumber, client);
                    }
                    else {
                        if (Racer.statusToInt(racer.getStatus()) != (int) time) {
                            RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
                            ev.setRacer(racer);
                            ev.setRacerStatus(Racer.statusFromInt((int) time));
                            addEvent(ev);
                        }
                    }
                }
            );
        }
        if (clientUpdater == null) {
            clientUpdater = new ClientUpdater(race, race.isHelperAutoMode());
            clientThread = new Thread(clientUpdater);
            clientThread.setName("clientThread");
            // A daemon thread does not keep the process alive on its own.
            clientThread.setDaemon(true);
            clientThread.start();
        }
    }

    public void stopMessageClient() {
        if (clientUpdater != null) {
            clientUpdater.stop();
            clientUpdater = null;
        }
        if (messageClient != null) {
            messageClient.stop(true);
            messageClient = null;
        }
    }

    public void restartMessageClient() {
        if (clientUpdater != null && messageClient != null) {
            Log.d("RT",String.format("Restarting client updater %b", race.isHelperAutoMode()));
            clientUpdater.setAuto(race.isHelperAutoMode());
        }
    }

    public void restartMessageServer() {
        if (messageServer == null) return;
        // This only toggles auto mode when it disagrees with whether an updater is running. The
        // race is registered again after each change.
        if (race.isMasterAutoMode() && clientUpdater == null) {
            Log.d("RaceTimer", "Enable master auto-mode");
            startServerClient();
            messageServer.registerRace();
        } else if (!race.isMasterAutoMode() && clientUpdater != null) {
            Log.d("RaceTimer", "Disable master auto-mode");
            stopMessageClient();
            messageServer.registerRace();
        }
    }

    private void startServerClient() {
        // In master auto mode the server also acts as the client, and its updater always runs in
        // auto mode.
        messageClient = (MessageClientInterface) messageServer;
        if (clientUpdater == null) {
            clientUpdater = new ClientUpdater(race, true);
            clientThread = new Thread(clientUpdater);
            clientThread.setName("clientThread");
            clientThread.setDaemon(true);
            clientThread.start();
        }
    }

    public void sendRaceStart(long startTime) {
        if (messageServer != null) {
            messageServer.sendStart(startTime);
        }
    }

    public void sendStartWaves(ArrayList<Wave> wavesInfo, long startTime) {
        if (messageServer != null) {
            messageServer.sendStartWaves(wavesInfo, startTime);
        }
    }

    public boolean isMessageClientConnected() {
        return clientUpdater != null && messageClient != null && messageClient.isConnected();
    }

    public void sendToServer(boolean all) {
        if (clientUpdater != null) {
            clientUpdater.updateNow(all);
        }
    }

    public void tagDetected(
        String chipId,
        long time,
        Racer racer,
        String readerAddress,
        int antennaId,
        int peakSignal,
        int battery,
        int lapNumber,
        String client
    ) {
        if (chipId == null) return;
        // A missing racer, or a standalone race not chip timed by NFC or BRFID, is checked on the
        // spot by _onTagDetected. Every other detect becomes a tap whose validity is decided only
        // when its event is processed.
        if (racer == null || (race.getRole() == Race.DeviceRole.Standalone && (!race.chipTiming() || (!race.isNFCChipTiming() && race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID)))) {
            _onTagDetected(false, chipId, time, racer, readerAddress, antennaId,
                    peakSignal, battery, client);
            return;
        }
        Tap tap = race.createTap(time, racer);
        tap.setRfidTag(chipId);
        tap.setReader(readerAddress);
        tap.setAntennaId(antennaId);
        tap.setSignalStrength(peakSignal);
        tap.setBattery(battery);
        tap.setClient(client);

        RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
        ev.setContext(racer.getId());
        ev.setTap(tap);
        ev.setOptions(OPTION_TAG_DETECTED);
        // Detects from the master reader are marked with an extra option.
        if (RaceUtils.isMasterReader(readerAddress)) ev.addOption(OPTION_DONOT_FORWARD);
        // the detect is validated when the event is processed
        ev.setEventListener((event) -> {
            Tap tp = event.getTap();
            Racer rc = tp.getRacer();
            boolean valid = true;
            synchronized (synchObject) {  // don't allow concurrent access
                // On a networked device, detects for laps already recorded are ignored
                if (race.getRole() != Race.DeviceRole.Standalone && lapNumber >= 0 && lapNumber < rc.getCurrentLap()) {
                    valid = false;
                }
                if (valid) {
                    valid = rc.isValidLapTime(tp.getTapTime());
                }
            }

            boolean done;
            done = rc.done();

            // A rejected or finished detect is marked handled so the default handler skips it, and
            // its tap is removed and deleted. Only a racer who is not done gets the invalid-detect
            // handling.
            if (!valid || done) {
                Log.d("RT", String.format("Ignore tag %s detect", tp.getRfidTag()));
                event.setHandled(true);  // skip default handler
                asynchRemoveTap(tp, true);
                race.deleteTap(tp);
                if (!done) handleInvalidDetect(rc, tp.getTapTime(), tp.getRfidTag(), tp.getReader(), tp.getAntennaId(), (int) tp.getSignalStrength(), (int) tp.getBattery());
            }
            else {
                // The tap time is made relative to the race start. If the detect predates the
                // start, the current clock is used instead, and the result is floored at 100 ms.
                // Example: start 5050, tag 5000 gives -50, so the clock is used; if that gives 40,
                // the tap stores 100.
                long tapTime = tp.getTapTime() - race.getStartTime();
                if (tapTime <= 0) {
                    Log.d("RT", String.format("Negative tap time: %d, time %d, start time %d", tapTime, tp.getTapTime(), race.getStartTime()));
                    tapTime = System.currentTimeMillis() - race.getStartTime();
                }
                Log.d("RT",String.format("Tag %s detect is valid", tp.getRfidTag()));
                tp.setTapTime(Math.max(tapTime, 100));
                // The bib time starts equal to the chip time.
                tp.setBibTime(tp.getTapTime());
                spp.beep();
                // Toasts are posted to the main looper because views may only be shown from the
                // main thread.
                if (race.isChipDetectPopup() && race.getChipTimingSystem() != RFIDReader.ReaderType.BNFC) {
                    new Handler(Looper.getMainLooper()).post(
                        new ToastRunnable(
                            displayTag(tp.getRfidTag(), rc)
                        )
                    );
                }
            }
        });
        tap.save();
        addEvent(ev);
    }

    private void handleInvalidDetect(Racer rc, long tagTime, String rfidTag, String reader, int antennaId, int peakSignal, int battery) {
        // flag 0x40 is cleared once and reported as a chip time event
        if ((rc.getFlags() & 0x40L) != 0) {
            rc.setFlags(rc.getFlags() & ~0x40L);
            RaceEvent e = new RaceEvent(RaceEvent.EVENT_TYPE_CREATE_START_TAP);
            e.setRacer(rc);
            e.setTime(rc.getStartTime());
            e.setChipId(rfidTag);
            e.setReaderAddress(reader);
            e.setAntennaId(antennaId);
            e.setPeakSignal(peakSignal);
            e.setBattery(battery);
            addEvent(e);
        }
        // The reader forgets the tag while a wave-start racer has not started, or while the detect
        // falls within the chip read delay after the racer's start. A delay of 10 s means 10000
        // ms.
        if ((race.isWaveStart() && !rc.started()) || (tagTime - rc.getAbsoluteStartTime()) <= race.getChipReadDelay() * 1000L) {
            if (race.getRfidReader() != null) {
                race.getRfidReader().forgetTag(rfidTag);
            }
        }
    }

    private String displayTag(String rfidTag, Racer racer) {
        if (race.useBibs() && racer != null) {
            Object bib = racer.getBib();
            // A non-integer bib is shown as its string.
            if (bib instanceof Integer) {
                rfidTag = String.format(Locale.getDefault(), "%d", (Integer) bib);
            }
            else {
                rfidTag = (String) bib;
            }
        }
        else if (race.getChipIdLength() > 0 && race.getChipIdLength() < rfidTag.length()) {
            // The chip id is cut to its last getChipIdLength() characters when that is shorter.
            // With a length of 4, "E2003412" shows as "3412".
            rfidTag = rfidTag.substring(rfidTag.length() - race.getChipIdLength());
        }
        return rfidTag;
    }

    private void _onTagDetected(
        boolean skipValidation,
        String rfidTag,
        long tagTime,
        Racer racer,
        String reader,
        int antennaId,
        int peakSignal,
        int battery,
        String client
    ) {
        Racer tapRacer = racer;
        if (rfidTag == null) {
            return;
        }
        RaceEvent ev;
        // A racer marked DNS falls through to the unassigned path and is recorded without a racer.
        if (racer != null && !racer.DNS()) {
            if (!skipValidation) {
                boolean validTime = false;
                synchronized (synchObject) {  // don't allow concurrent access
                    validTime = racer.isValidLapTime(tagTime);
                }
                if (!validTime) {
                    handleInvalidDetect(racer, tagTime, rfidTag, reader, antennaId, peakSignal, battery);
                    return;
                }
            }

            if (racer.done()) {
                if (race.getRfidReader() != null) {
                    race.getRfidReader().forgetTag(rfidTag);
                }
                return;
            }

            if (!race.isSelfTimed()) {
                spp.beep();
            }
            if (race.isChipDetectPopup() && race.getChipTimingSystem() != RFIDReader.ReaderType.BNFC) {
                new Handler(Looper.getMainLooper()).post(
                    new ToastRunnable(
                        displayTag(rfidTag, racer)
                    )
                );
            }

            ev = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
            ev.setContext(racer.getId());
        }
        else {
            // In a chip-timed race without chip start or individual start, an unassigned detect
            // within the read delay after the race start is dropped. The reader forgets the tag.
            if (race.chipTiming() && !race.chipStart()
                    && (tagTime - race.getStartTime()) <= (race.getChipReadDelay() * 1000L) && !race.isIndividualStart()) {
                if (race.getRfidReader() != null) {
                    race.getRfidReader().forgetTag(rfidTag);
                }
                return;
            }
            // the tap is recorded as unassigned
            tapRacer = null;
            // In a single-lap race a chip that already has a tap is ignored. The exception is an
            // individual or chip start race whose earlier tap is still lap 0, so the finish detect
            // after the start detect is kept.
            if (!race.multiLap()) {
                Tap tag = findTap(rfidTag, null, true);
                if (tag != null && ((!race.isIndividualStart() && !race.hasChipStart()) || tag.getLapNumber() > 0)) {
                    return;
                }
            }
            if (race.isUnknownTagBeep()) spp.playLongBeep();
            // With chip start, the popup shows only for a chip already seen as unassigned, so its
            // first (start) detect shows none.
            if (race.isChipDetectPopup() && race.getChipTimingSystem() != RFIDReader.ReaderType.BNFC && (!race.chipStart() || unassignedTags.get(rfidTag) != null)) {
                new Handler(Looper.getMainLooper()).post(
                    new ToastRunnable(
                        displayTag(rfidTag, null)
                    )
                );
            }
            ev = new RaceEvent(RaceEvent.EVENT_TYPE_NOBIB);
        }

        long tapTime = tagTime - race.getStartTime();
        if (tapTime <= 0) {
            Log.d("RT", String.format("Negative tap time: %d, time %d, start time %d", tapTime, tagTime, race.getStartTime()));
            tapTime = System.currentTimeMillis() - race.getStartTime();
        }
        // The same 100 ms floor applies as for validated taps. The tap is created without a racer
        // when the chip is unassigned.
        Tap tap = race.createTapSynch(Math.max(tapTime, 100), tapRacer);
        tap.setRfidTag(rfidTag);
        tap.setReader(reader);
        tap.setAntennaId(antennaId);
        tap.setSignalStrength(peakSignal);
        tap.setBattery(battery);
        tap.setClient(client);

        if (tapRacer == null) {  // this is an unassigned chip
            setTapLapNumber(tap, rfidTag);
        }

        ev.setTap(tap);
        ev.setOptions(OPTION_TAG_DETECTED);
        if (RaceUtils.isMasterReader(reader)) ev.addOption(OPTION_DONOT_FORWARD);
        tap.save();
        addEvent(ev);

        if (race.useLynx() && race.getLynxConnector() != null) {
            // Lynx receives the elapsed time with the bib, or the chip id when the chip is
            // unassigned.
            race.getLynxConnector().sendElapsedTime(tapTime, tapRacer != null ? tapRacer.bibToString() : rfidTag);
        }
    }

    // The lap number of an unassigned chip follows from its previous detects
    private void setTapLapNumber(Tap tap, String rfidTag) {
        // Lap numbers are tracked per chip only for multi-lap, individual start or chip start
        // races. The map keeps the last lap given, so a chip seen at lap 2 is given lap 3 next
        // time outside split timing.
        if (race.multiLap() || race.isIndividualStart() || race.chipStart()) {
            Integer lap = unassignedTags.get(rfidTag);
            if (lap != null) {
                if (race.getTimingMode() == Race.TimingMode.SplitTime) {
                    tap.setLapNumber(race.recordStartOnly() ? 0 : race.nextRecordedLap(lap));
                }
                else {
                    tap.setLapNumber(lap + 1);
                }
            }
            else {
                if (race.getTimingMode() == Race.TimingMode.SplitTime) {
                    tap.setLapNumber(race.recordStartOnly() ? 0 : race.firstRecordedLap());
                }
                else {
                    // In individual or chip start races the first detect is the start, lap 0.
                    // Otherwise it counts as lap 1.
                    tap.setLapNumber(race.isIndividualStart() || race.chipStart() ? 0 : 1);
                }
            }
            unassignedTags.put(rfidTag, tap.getLapNumber());
        }
    }

    public void initPhotoCellTimer() {
        PhotoCellTimer.OnDetectedListener listener = new PhotoCellTimer.OnDetectedListener() {
            private final int UPDATE_RACER = 1;
            private final int UPDATE_AND_CREATE_TAP = 2;

            @Override
            public void onTimeDetected(PhotoCellTimer timer, long deviceTime, PhotoCellTimer.PhotoCellChannel channel, boolean useLocalClock, long clNS) {
                if (!useLocalClock) {
                    // The external clock delta is computed once, on the first device time after
                    // the race started, while it is still zero and local time is not used.
                    if (race.getExternalClockDelta() == 0 && !timer.useLocalTime() && race.isStarted()) {
                        race.calculateExternalClockDelta(clNS, deviceTime, true);
                    }
                    if (channel == PhotoCellTimer.PhotoCellChannel.Start) {
                        // Start-channel signals count only with a start gate, and never for mass
                        // or manual wave starts.
                        if (!race.useStartGate() || race.isMassStart() || race.isManualWaveStart()) {
                            return;
                        }
                        lastStartGateSignal = deviceTime;
                        if (race.isIntervalWaveStart()) {
                            startNextWave(deviceTime - race.getStartTime());
                            return;
                        } else if (race.isIntervalOrPursuit()) {
                            synchronized (racerListSynchObject) {  // don't allow concurrent access
                                long gateTime = -1;
                                boolean found = false;
                                Racer r;
                                // All racers sharing the first found racer's interval time are
                                // started or adjusted by one gate signal. The loop stops at the
                                // first racer with a different interval time.
                                while ((r = getNearestRacerToInterval(deviceTime - race.getStartTime())) != null) {
                                    int result = 0;
                                    if (gateTime == -1) {
                                        gateTime = r.getIntervalTime();
                                    } else if (gateTime != r.getIntervalTime()) {
                                        break;
                                    }
                                    if (!r.started()) {
                                        Log.d("timeDetected", String.format("Start racer '%s' time %d", r.getDisplayName(), deviceTime - race.getStartTime()));
                                        startRacer(r, deviceTime - race.getStartTime(), null);
                                        result = UPDATE_RACER;
                                    } else if (r.getStartTime() == gateTime) {
                                        Log.d("timeDetected", String.format("Update racer '%s' start time: %d", r.getDisplayName(), deviceTime - race.getStartTime()));
                                        r.setStartTime(deviceTime - race.getStartTime());
                                        if (r.getStartTime() == gateTime) {
                                            r.setStartTime(r.getStartTime() + 1);
                                        }
                                        r.setGateTime(r.getStartTime());
                                        r.save(false);
                                        result = UPDATE_RACER;
                                    }
                                    if (result >= UPDATE_RACER) {
                                        sendUpdate(0, r, 1, 0);
                                        if (result >= UPDATE_AND_CREATE_TAP) {
                                            Tap tp = race.createNonPersistedTap(r.getStartTime());
                                            tp.setRacer(r);
                                            tp.setLapNumber(0);
                                            tp.setChannel(channel);
                                            tp.save();
                                            asynchAddTap(tp, true);
                                        }
                                    }
                                    found = true;
                                }
                                // With no racer matched, the gate time goes to the last racer
                                // started on its interval time. Gate equal to start means it has
                                // not been set yet.
                                if (!found) {
                                    Racer lastStarted = getLastStartedRacer();
                                    if (lastStarted != null && lastStarted.getStartTime() == lastStarted.getIntervalTime()) {
                                        if (lastStarted.getGateTime() == lastStarted.getStartTime()) {  // only set the gate time once
                                            lastStarted.setGateTime(deviceTime - race.getStartTime());
                                            lastStartGateSignal = 0;
                                            lastStarted.save(false);
                                            Log.d("timeDetected", String.format("Set racer '%s' gate time %d", lastStarted.getDisplayName(), lastStarted.getGateTime()));
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                    // Any other channel, or a start signal not handled above, becomes a plain tap
                    // event at the device time relative to the race start.
                    Tap tb = race.createNonPersistedTap(deviceTime - race.getStartTime());
                    tb.setChannel(channel);
                    tb.save();
                    RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                    ev.setTap(tb);
                    ev.setChannel(channel);
                    ev.setOptions(OPTION_EXTERNAL_TIMER);
                    // This option is added only when useSameTimeOption is set.
                    if (useSameTimeOption) ev.addOption(OPTION_SAME_TIME);
                    addEvent(ev);
                }
            }

            @Override
            public void onConnected(PhotoCellTimer timer) {
            }

            @Override
            public void onDisconnected(PhotoCellTimer timer) {
            }

            @Override
            public void onPermissionGranted(PhotoCellTimer timer, boolean granted) {
                if (granted) timer.start();
            }
        };

        if (race.getPcTimer() == null) {
            race.setPcTimer(new PhotoCellTimer(race, listener));
        }
        else {
            race.getPcTimer().addListener(listener, false);
        }
        // With no connection type set, the timer starts only once permission is granted.
        if (race.getPcConnectionType() != 0) {
            race.getPcTimer().start();
        }
    }

    public void stopPhotocell() {
        if (race.getPcTimer() != null) {
            race.getPcTimer().stop();
            race.setPcTimer(null);
        }
    }

    private void sendUpdate(long context, Racer racer, int tap) {
        sendResponse(RaceEvent.EVENT_TYPE_RACER_UPDATE, context, racer != null ? racer.getId() : 0, tap, 0);
    }

    private void sendUpdate(long context, Racer racer, int tap, long flags) {
        sendResponse(RaceEvent.EVENT_TYPE_RACER_UPDATE, context, racer != null ? racer.getId() : 0, tap, flags);
    }

    private void sendResponse(int rsp, long context, Racer racer, int tap) {
        sendResponse(rsp, context, racer != null ? racer.getId() : 0, tap, 0);
    }

    private void sendResponse(int rsp, long context, Racer racer, int tap, long flags) {
        sendResponse(rsp, context, racer != null ? racer.getId() : 0, tap, flags);
    }

    /**
     * Nothing is sent until a message handler is set. The other overloads always send.
     */
    public  void sendResponse(int rsp) {
        if (msgHandler != null) {
            sendResponse(rsp, 0, 0, 0, 0);
        }
    }

    private void sendResponse(int rsp, long context, long racerId, int tap, long flags) {
        Message msg = Message.obtain();
        msg.what = rsp;
        Bundle b = new Bundle();
        b.putLong("RacerId", racerId);
        b.putLong("Context", context);
        b.putInt("Tap", tap);
        b.putLong("Flags", flags);
        msg.setData(b);
        sendMessage(msg);
    }

    private void sendError(String err, long context) {
        Message msg = Message.obtain();
        msg.what = RaceEvent.EVENT_TYPE_SHOW_ERROR;
        Bundle b = new Bundle();
        b.putString("ErrorMessage", err);
        // The context is sent under the RacerId key.
        b.putLong("RacerId", context);
        msg.setData(b);
        sendMessage(msg);
    }

    public ArrayList<Tap> getTapsToSync(int firstSequence, int lastSequence) {
        ArrayList<Tap> synchTaps = new ArrayList<>();
        Log.d("SYNCHTAPS",String.format("first %d, last %d",firstSequence,lastSequence));
        synchronized (synchObject) {  // don't allow concurrent access
            for (Tap tap : taps) {
                // A tap is skipped if it lies beyond lastSequence, is already synched or has an
                // incomplete bib. Taps below firstSequence are resent only if they are known and
                // have a valid bib.
                if (tap.getSequenceNumber() > lastSequence
                        || tap.isSynched()
                        || tap.isBibIncomplete()
                        || (tap.getSequenceNumber() < firstSequence && (tap.isUnknown() || !tap.isBibValid()))) {
                    continue;
                }
                synchTaps.add(tap);
            }
        }
        Log.d("SYNCHTAPS", String.format("found %d taps",synchTaps.size()));
        return synchTaps;
    }
    public boolean anyTapsToSync() {
        // The full range means every unsynched tap with a complete bib counts.
        return getTapsToSync(0, Integer.MAX_VALUE).size() > 0;
    }

    public int lastTapSequence() {
        // Example: a current sequence of 42 makes 41 the last tap sent.
        return race.currentSequence() - 1;
    }

    public int syncTapsFromPartialResults(ArrayList<PartialResult> list) {
        int lastSequence = 0;
        for (PartialResult pr : list) {
            RaceEvent event = null;
            Racer racer = null;

            if (!pr.isUnknown()) {
                event = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                if (race.useBibs()) {
                    Object bib = race.isAlphaNumBibs() ? pr.bibText : pr.bib;
                    racer = race.findRacerByBib(bib);
                } else {
                    racer = race.findRacerByName(pr.name);
                }

                // A known entry with no matching racer is queued as EVENT_TYPE_NOBIB.
                if (racer == null) {
                    event.setEventType(RaceEvent.EVENT_TYPE_NOBIB);
                } else if (racer.done() || racer.getCurrentLap() > pr.lap) {
                    continue;
                }
            } else {
                event = new RaceEvent(RaceEvent.EVENT_TYPE_NOBIB);
            }

            Tap tap = new Tap(pr.sequenceNumber);
            tap.setRace(race);
            tap.setTapTime(0);
            tap.setBibTime(pr.tapTime);

            if (racer != null) {
                tap.setRacer(racer);
            }

            event.setOptions(OPTION_MATCH_TAP_SEQUENCE | OPTION_TAP_SYNC);
            event.setTap(tap);
            addEvent(event);

            lastSequence = Math.max(lastSequence, pr.sequenceNumber);
        }

        // An empty list, or one where every entry is skipped, returns 0 and leaves
        // lastSynchedSequence unchanged.
        if (lastSequence > 0) {
            lastSynchedSequence = lastSequence;
        }

        return lastSequence;
    }

    private void sendTaps(RaceEvent event)
    {
        ArrayList<Tap> listToSend = getTapsToSync(0, Integer.MAX_VALUE);

        // With nothing to send, completion is reported at once with a null error and no request is
        // made.
        if (listToSend.size() == 0) {
            sendReceiveTapsCompleted(RaceEvent.EVENT_TYPE_SEND_ORDERDATA, null);
            return;
        }

        WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);

        webRequest.setParseResponse(true);
        webRequest.setRequestType(1);
        webRequest.setPostData(new JsonBuilder().buildOrderData(race, listToSend, 1));
        // The sent list rides along as the request context.
        webRequest.setContext(listToSend);
        webRequest.setArgument(RaceUtils.addAccountDeviceToQueryArgs(""));
        webRequest.setMethod("orderdata");

        Thread thread = new Thread(webRequest);

        // Daemon thread, so a pending request never keeps the process alive.
        thread.setDaemon(true);
        thread.setName("SendOrderData");
        thread.start();
    }

    /**
     * Reports both to the current handler, if any, and by broadcast. error may be null.
     */
    private void sendReceiveTapsCompleted(int evtType, String error)
    {
        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = evtType;
            Bundle data = new Bundle();
            data.putString("Error", error);
            msg.setData(data);
            sendMessage(msg);
        }
        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", evtType);
        intent.putExtra("error", error);
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    private void receiveTaps(RaceEvent event)
    {
        if (isPendingQueueEmpty()) {
            sendReceiveTapsCompleted(RaceEvent.EVENT_TYPE_RECEIVE_ORDERDATA, null);
            return;
        }

        WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);

        webRequest.setParseResponse(true);
        webRequest.setRequestType(2);
        // The requested range runs from the first to the last pending tap's sequence number,
        // cancelled taps included. It assumes pendingTaps is in sequence order.
        Tap firstTap = pendingTaps.get(0);
        Tap lastTap = pendingTaps.get(pendingTaps.size() - 1);
        webRequest.setPostData(
                new JsonBuilder().buildReceiveOrderData(race, firstTap.getSequenceNumber(), lastTap.getSequenceNumber(),
                2));
        webRequest.setArgument(RaceUtils.addAccountDeviceToQueryArgs(""));
        webRequest.setMethod("orderdata");

        Thread thread = new Thread(webRequest);

        thread.setDaemon(true);
        thread.setName("ReceiveOrderData");
        thread.start();
    }

    private void tapsSynched(RaceEvent event)
    {
        ArrayList<Tap> list = (ArrayList<Tap>)event.getObj();

        synchronized (synchObject) {
            for (Tap tap : list) {
                // Unknown taps are neither marked nor removed, so they stay in taps.
                if (tap.isUnknown()) continue;

                // mark tap as synched
                tap.setSyched(true);
                tap.save();

                taps.remove(tap);
            }
        }
    }

    private void processOrderData(RaceEvent event)
    {
        int lastSequence = syncTapsFromPartialResults((ArrayList<PartialResult>)event.getObj());

        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = event.getEventType();
            Bundle data = new Bundle();
            data.putInt("LastSequence", lastSequence);
            msg.setData(data);
            sendMessage(msg);
        }
    }

    private Racer getNearestRacerToInterval(long targetTime)
    {
        Racer racer = null;
        ArrayList<Racer> moveList = new ArrayList<Racer>();

        for (Racer next : startList) {
            long diff;

            if (next.DNS()) {
                moveList.add(next);
                continue;
            } else if (next.started() && next.getStartTime() != next.getIntervalTime()) {
                continue;
            }

            diff = next.getIntervalTime() - targetTime;
            // A racer matches if the scheduled time is within 3,000 ms either side of the target.
            if (Math.abs(diff) <= 3000L) {
                racer = next;
                Log.d("getNearest", String.format("Match %s (%d)", racer.getDisplayName(), diff));
                break;
            } else if (diff > 3000L) {
                // give up search since this won't get any closer
                break;
            }
        }

        // move any DNS racers in case more than one...
        if (!moveList.isEmpty()) {
            // DNS racers are moved after the scan, because removing from startList inside the
            // for-each would throw ConcurrentModificationException.
            synchronized (racerListSynchObject) {
                for (Racer item : moveList) {
                    startList.remove(item);
                    resultList.add(item);
                }
                Collections.sort(resultList, new RacerTimeComparator());
            }
        }

        return racer;
    }

    public Racer getLastStartedRacer()
    {
        Racer racer = null;

        for (int i = startList.size() - 1; i >= 0; --i) {
            if (startList.get(i).started() && !startList.get(i).DNS()) {
                racer = startList.get(i);
                break;
            }
        }

        return racer;
    }

    private Racer getNextRacerToStart()
    {
        Racer racer = null;
        ArrayList<Racer> moveList = new ArrayList<Racer>();

        for (Racer next : startList) {
            if (!next.started()) {
                if (!next.DNS()) {
                    // Only DNS racers before the first startable racer are moved.
                    racer = next;
                    break;
                } else {
                    moveList.add(next);
                }
            }
        }

        // move any DNS racers...
        if (!moveList.isEmpty()) {
            synchronized (racerListSynchObject) {
                for (Racer item : moveList) {
                    startList.remove(item);
                    resultList.add(item);
                }
                Collections.sort(resultList, new RacerTimeComparator());
            }
        }

        return racer;
    }

    private void startNextWave(long offsetTime)
    {
        long timeStamp = System.currentTimeMillis();
        Wave eligibleWave = null;

        for (Wave wave : race.getWaves()) {
            if (wave.started()) continue;
            // Starts the first unstarted wave and every following unstarted wave with the same
            // interval. It stops at the first wave whose interval differs. All of them share one
            // timestamp.
            if (eligibleWave != null && wave.getInterval() != eligibleWave.getInterval()) break;

            if (eligibleWave == null) {
                eligibleWave = wave;
            }

            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_START_WAVE);

            event.setTimeStamp(timeStamp);
            event.setTime(offsetTime);
            event.setWave(wave);
            startWave(event);
        }
    }

    private void timerEvent(RaceEvent event)
    {
        boolean timerDone = true;

        if (timer != null)
        {
            // The next tick is expected 250 ms from now while the timer exists.
            nextTimerTick = System.currentTimeMillis() + 250;
        }

        if (race.hasIntervals())
        {
            // A paused race skips this tick entirely, including the done broadcast and the
            // chip-start check below.
            if (race.isPaused()) {
                return;
            }

            long now = System.currentTimeMillis();
            long offsetTime = now - race.getLocalStartTime();

            // Truncated to whole seconds, e.g. 12,750 ms gives 12.
            long amtSecElapsed = (offsetTime / 1000);
            int intervalTime = race.getStartInterval();

            if (!race.isIntervalWaveStart())
            {
                ArrayList<Racer> moveList = new ArrayList<Racer>();

                synchronized (racerListSynchObject) {
                    for (Racer next : startList) {
                        if (next.started()) continue;

                        // Stops at the first racer not yet due. This relies on startList being in
                        // ascending interval-time order.
                        if (!next.DNS() && next.getIntervalTime() > offsetTime) {
                            timerDone = false;
                            break;
                        }

                        if (!next.DNS()) {
                            startRacer(next, next.getIntervalTime(), moveList);
                            long gateTime = lastStartGateSignal - race.getStartTime();
                            // The gate signal is paired with this racer only if it lies within
                            // (interval - 3) seconds of the scheduled start. With a 30 s interval
                            // that is under 27,000 ms. The signal is then zeroed, so only one
                            // racer takes it.
                            if (race.useStartGate() && gateTime > 0 &&
                                Math.abs(next.getIntervalTime() - gateTime) < (intervalTime - 3) * 1000L)
                            {
                                next.setGateTime(gateTime);
                                lastStartGateSignal = 0;

                                Log.d("timerEvent", String.format("Racer '%s' started, gate time:%d", next.getDisplayName(), gateTime));
                            }
                        } else {
                            moveList.add(next);
                        }

                        if (race.liveRace()) {
                            incrementLiveVersion();
                        }

                        if (msgHandler != null) {
                            sendUpdate(event.getContext(), next, 0, 2048L);
                        }
                    }

                    // move the collected racers to the result list
                    if (!moveList.isEmpty()) {
                        for (Racer item : moveList) {
                            startList.remove(item);
                            resultList.add(item);
                        }
                        Collections.sort(resultList, new RacerTimeComparator());
                    }
                }
            }
            else
            {
                for (Wave wave : race.getWaves())
                {
                    // waves with a negative interval are not started by the timer
                    if (wave.started() || wave.getInterval() < 0) continue;

                    // The cast keeps the product in long. Example: wave interval 2 and start
                    // interval 30 make 60, so the wave starts once 60 whole seconds have passed,
                    // at time 60,000 ms.
                    if ((long) wave.getInterval() * intervalTime > amtSecElapsed)
                    {
                        timerDone = false;
                        continue;
                    }

                    RaceEvent startWaveEvent = new RaceEvent(RaceEvent.EVENT_TYPE_START_WAVE);

                    startWaveEvent.setTimeStamp(now);
                    startWaveEvent.setTime(wave.getInterval() * (intervalTime * 1000L));
                    startWaveEvent.setWave(wave);
                    startWave(startWaveEvent);

                    if (race.liveRace()) {
                        incrementLiveVersion();
                    }
                }
            }

            if (timerDone) {
                Intent intent = new Intent(RaceTimer.class.getName());
                intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_ALL_RACERS_STARTED);
                FenraroApplication.getInstance().sendBroadcast(intent);
                // With a chip start the timer keeps ticking until the read delay has expired, so
                // the chip-start block can still run.
                if (!race.hasChipStart() || race.isReadDelayExpired()) {
                    stopTimer();
                }
            }
        }

        // Runs on every tick, with or without start intervals.
        if (race.hasChipStart() && !race.isIndividualStart()) {
            boolean readDelayExpired = race.hasChipReadDelayExpired();
            boolean startTimeExpired = false;

            if (race.isWaveStart()) {
                startTimeExpired = race.hasAnyNewWaveExpired();
            }

            if (readDelayExpired || startTimeExpired) {
                if (readDelayExpired && timerDone) {
                    stopTimer();
                }

                boolean updateStartTime = true;

                if (race.isSplitTime()) {
                    updateStartTime = race.recordRaceStart();
                }

                if (!race.isWaveStart()) {
                    Log.d("timerEvent", "Chip-start expired");
                    if (updateStartTime) {
                        for (Racer racer : startList) {
                            // Only started, non-DNS racers whose start time was not yet updated
                            // get a start-time event.
                            if (racer.started() && !racer.isStartTimeUpdated() && !racer.DNS()) {
                                RaceEvent evt = new RaceEvent(RaceEvent.EVENT_TYPE_CREATE_START_TAP);
                                evt.setRacer(racer);
                                evt.setTime(racer.getStartTime());
                                evt.setOptions(OPTION_NO_MEMBER_UPDATES);
                                addEvent(evt);
                            }
                        }
                    }
                } else {
                    for (Wave wave : race.getWaves()) {
                        if (!wave.chipStartExpired() && wave.hasChipStartTimeExpired()) {
                            Log.d("timerEvent", String.format("Wave %s chip-start expired", wave.getName()));
                            if (updateStartTime) {
                                for (Racer racer : wave.getRacers()) {
                                    if (racer.started() && !racer.isStartTimeUpdated() && !racer.DNS()) {
                                        RaceEvent evt = new RaceEvent(RaceEvent.EVENT_TYPE_CREATE_START_TAP);
                                        evt.setRacer(racer);
                                        evt.setTime(racer.getStartTime());
                                        evt.setOptions(OPTION_NO_MEMBER_UPDATES);
                                        addEvent(evt);
                                    }
                                }
                            }
                            // Flagged and saved so each wave's chip-start expiry is handled only
                            // once.
                            wave.setChipStartExpired(true);
                            wave.save();
                        }
                    }
                }

                if (readDelayExpired) {
                    Log.d("timerEvent", "Chip-start completed");
                    race.setReadDelayExpired(true);
                    race.save(false);
                }

                Intent intent = new Intent(RaceTimer.class.getName());
                intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CHIPSTART_EXPIRED);
                intent.putExtra("race", readDelayExpired);
                FenraroApplication.getInstance().sendBroadcast(intent);
            }
        }
    }

    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            nextTimerTick = 0;
            Log.d("timerEvent", "Done");
        }
    }

    private void processEvent(RaceEvent event)
    {
        // A listener can consume the event by marking it handled, and then no built-in handling
        // runs.
        if (event.getEventListener() != null)
        {
            event.getEventListener().onRaceEvent(event);
            if (event.isHandled()) {
                return;
            }
        }

        switch (event.getEventType())
        {
        case RaceEvent.EVENT_TYPE_TAP:
        {
            // While other taps are pending, each of them gets a copy of
            // this tap with the same times.
            boolean checkPending = event.isOptionSet(OPTION_SAME_TIME);
            boolean cascade = false;

            // This pass repeats only while OPTION_SAME_TIME is set and multiplePendingTaps()
            // still finds more than one pending tap. Every repeat adds a fresh tap with the same
            // tap and bib times and sets OPTION_BULK_OPERATION on the event.
            do
            {
                if (checkPending) {
                    cascade = multiplePendingTaps();
                }
                addTap(event, true, false);
                // If other taps were pending, clone another tap
                if (cascade)
                {
                    Tap cloneTap = race.createTap(event.getTap().getTapTime());
                    cloneTap.setBibTime(event.getTap().getBibTime());
                    event.setTap(cloneTap);
                    event.setOptions(OPTION_BULK_OPERATION);
                }
            } while (cascade);
            break;
        }
        case RaceEvent.EVENT_TYPE_CANCEL_TAP:
            cancelTap(event);
            break;
        case RaceEvent.EVENT_TYPE_CREATE_START_TAP:
            createStartTap(event);
            break;
        case RaceEvent.EVENT_TYPE_CANCEL_SKIP_LAP:
            cancelSkipLap(event);
            break;
        case RaceEvent.EVENT_TYPE_NOBIB:
            noBib(event);
            break;
        case RaceEvent.EVENT_TYPE_MOVE_TO_LAP:
            moveRacersToLap(event);
            break;
        case RaceEvent.EVENT_TYPE_MOVE_TO_LEAD_LAP:
            moveRacersToLeadLap(event);
            break;
        case RaceEvent.EVENT_TYPE_UPDATE_TAP_TIME:
            updateTapTime(event);
            break;
        case RaceEvent.EVENT_TYPE_UPDATE_START_TIME:
            updateRacerStartTime(event);
            break;
        case RaceEvent.EVENT_TYPE_RACER_STATUS:
            setStatus(event);
            break;
        case RaceEvent.EVENT_TYPE_COMPLETE_SWAP_TAP:
            completeSwap(event);
            break;
        case RaceEvent.EVENT_TYPE_CHANGE_TAP_SEQUENCE:
            changeTapSequence(event);
            break;
        case RaceEvent.EVENT_TYPE_SET_DISTANCE_LASTLAP:
            setDistanceLastLap(event);
            break;
        case RaceEvent.EVENT_TYPE_UNFINISH_DISTANCE:
            unfinishDistance(event);
            break;
        case RaceEvent.EVENT_TYPE_START_RACER:
            startRacer(event);
            break;
        case RaceEvent.EVENT_TYPE_CANCEL_LAST_LAP:
            cancelRacerLastLap(event);
            break;
        case RaceEvent.EVENT_TYPE_UNFINISH_WAVE:
            unfinishWave(event);
            break;
        case RaceEvent.EVENT_TYPE_SWAP_TAP:
            swapTap(event);
            break;
        case RaceEvent.EVENT_TYPE_DELETE_LAP:
            deleteRacerLap(event);
            break;
        case RaceEvent.EVENT_TYPE_START_WAVE:
            startWave(event);
            break;
        case RaceEvent.EVENT_TYPE_FINISH_WAVE:
            finishWave(event);
            break;
        case RaceEvent.EVENT_TYPE_FINISH_DISTANCE:
            finishDistance(event);
            break;
        case RaceEvent.EVENT_TYPE_RESTART_WAVE:
            restartWave(event);
            break;
        case RaceEvent.EVENT_TYPE_UPDATE_RACE_TIME:
            updateRaceTime(event);
            break;
        case RaceEvent.EVENT_TYPE_UPDATE_LAP_TIME:
            updateLapTime(event);
            break;
        case RaceEvent.EVENT_TYPE_UPDATE_RACE_START:
            updateRaceStartTime(event);
            break;
        case RaceEvent.EVENT_TYPE_UPDATE_WAVE_START:
            updateWaveStartTime(event);
            break;
        case RaceEvent.EVENT_TYPE_DELETE_RACER:
            deleteRacer(event);
            break;
        case RaceEvent.EVENT_TYPE_RESTART_RACER:
            restartRacer(event);
            break;
        case RaceEvent.EVENT_TYPE_RACER_RECONFIG:
            reconfigRacer(event);
            break;
        case RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER:
            assignChipDetectsToRacers(event);
            break;
        case RaceEvent.EVENT_TYPE_SET_ZERO_LAPS_DNS:
            markRacersDns(event);
            break;
        case RaceEvent.EVENT_TYPE_SKIP_LAP:
        case RaceEvent.EVENT_TYPE_FINISH_RACER:
            skipLap(event);
            break;
        }

        // Runs for every event reaching the switch, including unmatched types. It is skipped only
        // when the listener handled the event.
        incrementLiveVersion();
    }

    private void runRace()
    {
        RaceEvent event;

        Log.d("runRace", "Starting");

        // exit is read only after an event is taken, so a loop blocked in getNextEvent() ends only
        // once another event is queued, or goes on for the next race when exit is cleared first.
        while (keepRunning())
        {
            event = getNextEvent();

            // A failing event is logged and dropped, so one exception never stops the loop.
            try
            {
                switch (event.getEventType())
                {
                case RaceEvent.EVENT_TYPE_PING:
                    if (msgHandler != null)
                    {
                        Message msg = Message.obtain();
                        msg.what = event.getEventType();
                        sendMessage(msg);
                    }
                    if (event.isOptionSet(OPTION_BROADCAST_RESPONSE))
                    {
                        Intent intent = new Intent(RaceTimer.class.getName());
                        intent.putExtra("eventtype", event.getEventType());
                        FenraroApplication.getInstance().sendBroadcast(intent);
                    }
                    break;
                case RaceEvent.EVENT_TYPE_TIMER_TICK:
                    timerEvent(event);
                    break;
                case RaceEvent.EVENT_TYPE_RACERPOSITION:
                    racerPosition(event);
                    break;
                case RaceEvent.EVENT_TYPE_END_RACE:
                    finishRace(event);
                    break;
                case RaceEvent.EVENT_TYPE_PAUSE_RACE:
                    pauseRace(event);
                    break;
                case RaceEvent.EVENT_TYPE_RESUME_RACE:
                    resumeRace(event);
                    break;
                case RaceEvent.EVENT_TYPE_RESTART_RACE:
                    restartRace(event);
                    break;
                case RaceEvent.EVENT_TYPE_UNLOAD_RACE:
                    unloadRace(event);
                    break;
                case RaceEvent.EVENT_TYPE_RELOAD_RACE:
                    reloadRace(event);
                    break;
                case RaceEvent.EVENT_TYPE_SEND_ORDERDATA:
                    sendTaps(event);
                    break;
                case RaceEvent.EVENT_TYPE_RECEIVE_ORDERDATA:
                    receiveTaps(event);
                    break;
                case RaceEvent.EVENT_TYPE_PROCESS_ORDERDATA:
                    processOrderData(event);
                    break;
                case RaceEvent.EVENT_TYPE_TAPS_SYNCHED:
                    tapsSynched(event);
                    break;
                default:
                    processEvent(event);
                    break;
                }
            }
            catch (Exception e)
            {
                Log.d("runRace", e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }

        // Notify caller that the event loop has exited
        if (msgHandler != null)
        {
            Message msg = Message.obtain();
            msg.what = RaceEvent.EVENT_TYPE_WORKER_EXIT;
            sendMessage(msg);
        }

        Log.d("runRace", "Exiting");
    }

    /**
     * Starts the event loop unless one is still running; that one serves the race from now on,
     * so events are never taken by two loops out of order.
     */
    private synchronized void startLoop()
    {
        exit = false;
        if (thread == null)
        {
            // Daemon thread, so it does not keep the process alive on its own.
            thread = new Thread(this::runRace);
            thread.setDaemon(true);
            thread.setName("RaceTimer");
            thread.start();
        }
    }

    // Read under the lock startLoop() takes, so a loop either goes on or is gone before another starts.
    private synchronized boolean keepRunning()
    {
        if (exit)
            thread = null;
        return !exit;
    }

    private RaceEvent getNextEvent()
    {
        RaceEvent event;

        synchronized (this)
        {
            // The wait runs in a loop so a wakeup with an empty queue goes back to waiting. An
            // interrupt is swallowed, so this call returns only with an event.
            while (eventQueue.size() == 0)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
            event = eventQueue.remove(0);
        }

        return event;
    }

    public synchronized int addEvent(RaceEvent event)
    {
        int numEntries = eventQueue.size();
        eventQueue.add(event);
        // notify the waiting thread that event has been added
        notify();
        // Returns the queue length including the new event, e.g. 3 if two events were waiting.
        return numEntries + 1;
    }

    public void addEventAfterDelay(final RaceEvent event, long delay)
    {
        if (delay > 0) {
            // new Handler() binds to the calling thread's Looper, so this needs a Looper thread,
            // and the delayed add runs there.
            new Handler().postDelayed(() -> addEvent(event), delay);
        } else {
            addEvent(event);
        }
    }

    public Handler getMsgHandler() {
        return msgHandler;
    }

    public void removeMsgHandler(Handler msgHandler)
    {
        synchronized (this)
        {
            // Cleared only if it is still the current handler, so a stale owner cannot remove a
            // newer one.
            if (this.msgHandler == msgHandler) {
                this.msgHandler = null;
            }
        }
    }

    public void setMsgHandler(Handler handler)
    {
        synchronized (this)
        {
            msgHandler = handler;
        }
    }

    public void pushMsgHandler(Handler handler)
    {
        // A null handler is never pushed, so popping an empty stack leaves no handler.
        if (msgHandler != null) {
            handlerStack.push(msgHandler);
        }

        setMsgHandler(handler);
    }

    public void popMsgHandler()
    {
        if (handlerStack.isEmpty()) {
            setMsgHandler(null);
        } else {
            setMsgHandler(handlerStack.pop());
        }
    }

    public Race getRace()
    {
        return race;
    }

    public void setRace(Race race)
    {
        // Passing the same race keeps the loop and the lists as they are.
        if (race != this.race)
        {
            // terminate runRace thread
            exit = true;
            running = false;
            clear(false);
            startList.clear();
        }

        this.race = race;
    }

    public boolean isRunning() {
        return running;
    }

    public Tap getFirstUnassignedTap() {
        Tap firstTap = null;
        synchronized (synchObject) {
            for (Tap tap : pendingTaps) {
                // A racer id of 0 marks the tap as unassigned.
                if (tap.getRacerId() == 0 && !tap.isUnknown() && !tap.isCancelled()) {
                    firstTap = tap;
                    break;
                }
            }
        }
        return firstTap;
    }

    public Tap getFirstPendingTap() {
        Tap firstTap = null;
        synchronized (synchObject) {
            for (Tap tap : pendingTaps) {
                // A tap time of 0 marks the tap as still pending.
                if (!tap.isCancelled() && tap.getTapTime() == 0) {
                    firstTap = tap;
                    break;
                }
            }
        }
        return firstTap;
    }

    public boolean multiplePendingTaps() {
        int count = 0;
        synchronized (synchObject) {
            for (Tap tap : pendingTaps) {
                if (!tap.isCancelled() && tap.getTapTime() == 0) {
                    // Returns as soon as a second pending tap is found.
                    if (++count > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isPendingQueueEmpty()
    {
        boolean result = true;

        synchronized (synchObject) {
            for (Tap tap : pendingTaps)
            {
                // Cancelled taps do not count, so a list holding only cancelled taps is empty.
                if (!tap.isCancelled())
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /*
     * Returns true if this is the last tap in a sequence for the specified
     * racer. This could be the last lap, but not necessarily the current lap.
     */
    public boolean isLastTap(Racer racer, Tap tap)
    {
        // Example: current lap 3 with a time pending gives 4. If nextLap() returns 4 for this
        // tap's lap, 4 <= 4 is true.
        return (racer.getCurrentLap() +
                        (racer.isTimePending() ? 1 : 0) <= racer.nextLap(tap.getLapNumber()));
    }

    public boolean isLastDetect(Tap tap)
    {
        boolean result = true;

        // Without chip timing or without a tag the tap is always the last detect. With one, it is
        // not the last while its lap is below the tag's stored lap limit.
        if (race.chipTiming() && !TextUtils.isEmpty(tap.getRfidTag())) {
            Integer lapLimit = unassignedTags.get(tap.getRfidTag());
            if (lapLimit != null && tap.getLapNumber() < lapLimit) {
                result = false;
            }
        }

        return result;
    }

    public ArrayList<Distance> getDistancesAfterLap(int lapNum)
    {
        ArrayList<Distance> distances = new ArrayList<>(race.raceDistances());
        LongSparseArray<Distance> distanceSparseArray = new LongSparseArray<>();

        for (Distance distance : distances) {
            // The sparse array keys by distance id, so each distance is added at most once.
            if (distanceSparseArray.indexOfKey(distance.getId()) < 0) {
                for (Racer racer : distance.getRacers()) {
                    if (racer.getCurrentLap() > lapNum) {
                        distanceSparseArray.put(distance.getId(), distance);
                        break;
                    }
                }
            }
        }
        ArrayList<Distance> resultList = new ArrayList<>(distanceSparseArray.size());
        for (int index = 0; index < distanceSparseArray.size(); index++) {
            resultList.add(distanceSparseArray.valueAt(index));
        }
        // The result is ordered by distance name, whatever the order in raceDistances().
        Collections.sort(resultList, new DistanceNameComparator());
        return resultList;
    }

    /**
     * Get a list of categories for which racers have passed the given lap.
     * @param dist A distance to filter the results by. May be null to not filter by distance.
     * @param lap  The lap number that racers must have passed.
     * @return A sorted list of categories for which there have been some results.
     */
    public ArrayList<Category> getCategoriesAfterLap(Distance dist, int lap) {
        ArrayList<Category> categories = new ArrayList<>();
        if (!race.multiCategory())
            return categories;

        // Keyed by id, so each distance or category is taken once. The final order comes from the
        // name sort, not the key order.
        LongSparseArray<Category> sortedCats = new LongSparseArray<>();
        for (Racer r : race.getRacers()) {
            if (r.getCategory() == null )
                continue;

            if (sortedCats.indexOfKey(r.getCategoryId()) >= 0)
                continue;

            if (dist != null && r.getDistanceId() != dist.getId())
                continue;

            // getCurrentLap is the lap being run, so passing lap 2 means being on lap 3 or later.
            if (r.getCurrentLap() <= lap)
                continue;

            sortedCats.put(r.getCategoryId(), r.getCategory());
        }

        for (int i = 0; i < sortedCats.size(); i++)
          categories.add(sortedCats.valueAt(i));

         Collections.sort(categories, new CategoryNameComparator());

        return categories;
    }


    /**
     * Loop through all finished racers and return the distances that have (so far)
     *  finished racers.
     * This function uses the result list not the race.getRacers list
     * @return A sorted list of distances, one for each finished distance
     */
    public ArrayList<Distance> getDistances() {
        ArrayList<Distance> distances = new ArrayList<>();

        // If we don't have multiple distances, just use the race default distance
        if (!race.multiDistance()) {
            distances.add(race.getDefaultDistance());
            return distances;
        }

        LongSparseArray<Distance> sortedDistances = new LongSparseArray<>();

        // A ConcurrentModificationException restarts the scan, up to three tries. If all three
        // fail, the collected map is cleared and an empty list is returned.
        int retryCount = 3;

        while (retryCount > 0) {
            try {
                for (Racer r : resultList) {
                    if (r.getDistance() == null || r.getDistance().isDefault())
                        continue;

                    if (sortedDistances.indexOfKey(r.getDistanceId()) >= 0)
                        continue;

                    sortedDistances.put(r.getDistanceId(), r.getDistance());
                }
                retryCount = 0;

            } catch (ConcurrentModificationException e) {
                // The result list changed while we were reading it; start over.
                sortedDistances.clear();
                retryCount--;
            }
        }

        for (int i = 0; i < sortedDistances.size(); i++)
            distances.add(sortedDistances.valueAt(i));

        Collections.sort(distances, new DistanceNameComparator());

        return distances;
    }



    /**
     * Loop through all finished racers and return the categories that have (so far)
     *  finished racers.
     * This function uses the result list not the race.getRacers list
     * @param d If a valid distance is passed, we only return categories for that distance.
     *          If null, we return all categories, regardless of distance.
     * @return A sorted list of categories, one for each finished category
     */
    public ArrayList<Category> getCategories(Distance d) {
        ArrayList<Category> categories = new ArrayList<>();

        if (!race.multiCategory())
            return categories;

        LongSparseArray<Category> sortedCategories = new LongSparseArray<>();

        int retryCount = 3;

        // Same three-try retry as getDistances. After three failures the result is an empty list.
        while (retryCount > 0) {
            try {
                for (Racer r : resultList) {
                    if (r.getCategory() == null)
                        continue;

                    if (sortedCategories.indexOfKey(r.getCategory().getId()) >= 0)
                        continue;

                    if (d != null && r.getDistanceId() != d.getId())
                        continue;

                    sortedCategories.put(r.getCategoryId(), r.getCategory());
                }
                retryCount = 0;

            } catch (ConcurrentModificationException e) {
                sortedCategories.clear();
                retryCount--;
            }
        }

        for (int i = 0; i < sortedCategories.size(); i++)
            categories.add(sortedCategories.valueAt(i));

        Collections.sort(categories, new CategoryNameComparator());
        return categories;
    }




        /**
         * Get the highest completed lap count for this race or distance, category or gender
         */
    public int getLeaderLap(Distance d, Category c, Racer.Gender g) {
        int best = 0;
        for (Racer r : race.getRacers()) {
            // Completed laps are the current lap minus 1. Gender.None and null filters match
            // everything, and with no racers the result is 0.
            if (r.getCurrentLap() - 1 > best)
                if (d == null || r.getDistanceId() == d.getId())
                    if (c == null || r.getCategoryId() == c.getId())
                        if (g == Racer.Gender.None || r.getGender() == g)
                            best = r.getCurrentLap() -1;
        }

        return best;
    }

    /**
     * Does the RaceTimer model have any racers of given gender?
     * @param d The distance to filter by, or null for any distance
     * @param c The category to filter by, or null for any category
     * @param g The gender to filter by. If g is Gender.None, then all genders are returned
     * @return True if there are one or more racers who match all of that criteria
     */
    public boolean hasGender(Distance d, Category c, Racer.Gender g) {

        for (Racer r : resultList) {
            if (g != Racer.Gender.None && r.getGender() != g)
                continue;

            if (d != null && r.getDistanceId() != d.getId())
                continue;

            if (c != null && r.getCategoryId() != c.getId())
                continue;

            return true;
        }

        return false;
    }



    /**
     * Does the RaceTimer model have any finished racers of given gender?
     * @param d The distance to filter by, or null for any distance
     * @param c The category to filter by, or null for any category
     * @param g The gender to filter by, or Gender.None for any gender
     * @return True if there are one or more finished racers who match all of that criteria
     */
    public boolean hasFinishedGender(Distance d, Category c, Racer.Gender g) {
        for (Racer r : resultList) {
            if (g != Racer.Gender.None && r.getGender() != g)
                continue;

            if (d != null && r.getDistanceId() != d.getId())
                continue;

            if (c != null && r.getCategoryId() != c.getId())
                continue;

            if (r.completedOk())
                return true;
        }

        return false;
    }

    /**
     * Does the RaceTimer model have racers of given gender who have passed the given lap?
     * @param d The distance to filter by, or null for any distance
     * @param c The category to filter by, or null for any category
     * @param g The gender to filter by, or Gender.None for any gender
     * @param lap The lap number that racers must have passed
     * @return True if there are one or more racers who match all of that criteria
     */
    public boolean hasGenderAfterLap(Distance d, Category c, Racer.Gender g, int lap) {
        for (Racer r : race.getRacers()) {
            if (g != Racer.Gender.None && r.getGender() != g)
                continue;

            if (d != null && r.getDistanceId() != d.getId())
                continue;

            if (c != null && r.getCategoryId() != c.getId())
                continue;

            // A racer counts only once the current lap is past the given one.
            if (r.getCurrentLap() <= lap)   // note less-than-or-equals lap comparison
                continue;
            else
                return true;
        }

        return false;
    }


    private void sortLapResults() {
        for (ArrayList<LapResult> lap : lapResults)
            LapResult.sortByResultsOrder(lap, race);
    }




    // returns a LapResult for the time this racer passed the given lap.
    private LapResult saveLapTime(Racer r, Lap l) {
        return saveLapTime(r, l, false );
    }

    // returns a LapResult for the time this racer passed the given lap.
    // If update is true, an existing result of this racer for the lap is replaced.
    private LapResult saveLapTime(Racer r, Lap l, boolean update) {

        if (l == null || l.getNumber() == 0)
            return null;

        // Needs r.getDistance() to be non-null. An untimed lap keeps the previous race time, as
        // below.
        boolean countedLap = r.getDistance().isTimedLap(l.getNumber());

        LapResult result = new LapResult();

        synchronized(synchObject) {    // Any change to the lapResults collection should be made on the Race Synch Object

            // make sure at least (say) lap 2 exists before we add (some) results to (say) 3
            while (lapResults.size() < l.getNumber())
                lapResults.add(new ArrayList<LapResult>(race.getRacers().size() ));

            ArrayList<LapResult> lap = lapResults.get(l.getNumber() - 1);
            result.setNumber(l.getNumber());
            result.setRacer(r);
            result.setLapTime(l.getTime());


            if (countedLap) {

                if (l.getNumber() == 1) {
                    // If this is the first lap, the lap time and the race time are the same.
                    result.setTime(l.getTime());
                }
                else if (race.lapOrder() == false) {

                    // With downloaded split-time results, the race time is rebuilt by summing the
                    // racer's own timed lap times instead of reading the previous lap's result.
                    if (race.resultsDownloaded() == true &&
                        (race.getTimingMode() == Race.TimingMode.SplitTime || race.getOriginalTimingMode() == Race.TimingMode.SplitTime) ) {
                        // Loop through all timed laps and add lap times.
                        result.setTime(getSplitTimeAfterLap(r, l.getNumber()));
                    }
                    else
                    {
                        // When moveToFirstLap is set, the racer's current time becomes the lap
                        // time and no race time is set here. Otherwise the race time is the
                        // previous lap's stored race time plus this lap time, e.g. 600000 + 150000
                        // = 750000 ms. That needs the previous lap saved first, because
                        // getTimeAfterLap gives 0 for a racer with no result there.
                        if (moveToFirstLap) {
                            result.setLapTime( r.getCurrentTime() );
                        } else {
                            // otherwise, look for the result to add to.
                            result.setTime(l.getTime() + getTimeAfterLap(r, l.getNumber() - 1));
                        }
                    }
                }
                else {
                    // For lap-order races, we can only show the best time so far
                    Lap bestLap = r.bestLap(l.getNumber());
                    if (bestLap != null)
                        result.setTime(bestLap.getTime());
                    else
                        result.setTime(l.getTime());
                }
            }
            else { // not counted lap
                // this is a lap we won't count, so the race time is the same as the previous result
                if (l.getNumber() == 1)
                    result.setTime( 0 );
                else if (race.lapOrder() == false)
                    result.setTime(getTimeAfterLap(r, l.getNumber() - 1));
                else  {
                    // For lap-order races, we can only show the best time so far
                    Lap bestLap = r.bestLap(l.getNumber() - 1);
                    if (bestLap != null)
                        result.setTime(bestLap.getTime());
                    else
                        result.setTime(l.getTime());
                }
            }


            // With update, the racer keeps at most one result in this lap. Without it, a second
            // call for the same racer and lap adds a second entry.
            if (update)
                replaceLapResult(lap, r, result);
            else
                lap.add(result);

            // Sorting is skipped while moveToFirstLap or noLapResultSort is set. sortLapResults
            // re-sorts every lap afterwards.
            if (!moveToFirstLap && !noLapResultSort)
                LapResult.sortByResultsOrder(lap, race);
            return result;
        }
    }

    // Assume we already have a lap result -- update it with the new lap time.
    private void updateLapTime(Racer r, Lap l, boolean one, boolean isPlacePassing) {

        if (l == null)
            return ;

        if (lapResults.size() < l.getNumber())
            return;      // The original lap is missing. Don't do anything.

        long delta = 0;   // change of the edited lap time, carried into the race time of later laps

        // Walks from the edited lap through every later stored lap, with i as a 1-based lap
        // number. The delta found on the first pass is carried into the race time of each later
        // lap. For example, lap 2 changed from 150000 to 145000 ms gives a delta of -5000, applied
        // to laps 2, 3 and onward.
        for (int i = l.getNumber(); i <= lapResults.size(); i++) {

            if (i > r.getDistance().getLapCount())
                break;            // we don't need to update laps after the finish

            synchronized (synchObject ) {

                ArrayList<LapResult> lap = lapResults.get(i - 1); // first loop is the number we're updating


                for (LapResult result : lap) {
                    if (result.getRacer() == r) {

                        // Delta is set only on the edited lap itself. If the racer has no result
                        // there, delta stays 0 and later laps keep their race times.
                        if (i == l.getNumber()) {
                            delta = l.getTime() - result.getLapTime();
                            result.setLapTime(l.getTime());
                        }

                        if (race.lapOrder() == false) {
                            // A place-passing edit changes only the lap time and leaves race times
                            // as they are.
                            if (!isPlacePassing) {
                                result.setTime(result.getTime() + delta);
                            }
                        }
                        else  {
                            // For lap-order races, we can only show the best time so far
                            Lap bestLap = r.bestLap(l.getNumber());
                            if (bestLap != null)
                                result.setTime(bestLap.getTime());
                            else
                                result.setTime(l.getTime());
                        }

                        LapResult.sortByResultsOrder(lap, race);
                        break;
                    }

                }
            }

            // With one set, only the edited lap is touched and later race times are not shifted.
            if (one)  // Only update the time for this lap, do not update the race time for all laps after.
                break;
        }

    }



    // Move a racer's lap result from one lap list to another.
    private void moveLapResult(Racer r, int from, int to) {

        synchronized(synchObject) {    // Any change to the lapResults collection should be made on the Race Synch Object

            // from and to are 1-based and both laps must already exist. Only the destination list
            // is re-sorted, since removing an entry keeps the source in order.
            if (from > lapResults.size() || to > lapResults.size()  )
                return;

            ArrayList<LapResult> fromlap = lapResults.get(from-1);
            int i;

            for (i=0;i<fromlap.size();i++) {
                LapResult result = fromlap.get(i);
                if (result.getRacer() == r) {
                    ArrayList<LapResult> tolap = lapResults.get(to-1);

                    // remove the same racer from the destination array
                    for (int j=0;j<tolap.size();j++) {
                        if (tolap.get(j).getRacer()== r) {
                            tolap.remove(j);
                            break;
                        }
                    }

                    fromlap.remove(i);
                    tolap.add(result);
                    LapResult.sortByResultsOrder(tolap, race);
                    return;
                }
            }
        }
    }

    // Replace the racer's result in the lap list, or add it if the racer has none yet.
    // Returns true if an existing result was replaced.
    private boolean replaceLapResult(ArrayList<LapResult> lap, Racer r, LapResult result) {
        // Matches by racer identity. The caller holds synchObject.
        int i;
        for (i=0;i<lap.size();i++) {
            if (lap.get(i).getRacer() == r) {
                lap.set(i, result  );
                return true;
            }
        }

        // wasn't in the list, so add it.
        lap.add(result);

        return false;
    }

    private void removeLapResult(Racer racer, Lap lap) {
        removeLapResult(racer, lap.getNumber());
    }

    private void removeLapResult(Racer racer, int number) {
        // Compares racer ids and removes only one entry, searching from the end.
        if (lapResults.size() < number)
            return;

        synchronized(synchObject) {
            ArrayList<LapResult> list = lapResults.get(number - 1);
            for (int i = list.size()-1; i >= 0; i--) {
                if (list.get(i).getRacer().getId() == racer.getId() ) {
                    list.remove(i);
                    return;
                }
            }
        }
    }

    // Remove the racer's results from all laps.
    private void removeLapResults(Racer racer) {
        int i = 0;
        int j = 0;

        while ( i < lapResults.size())
        {
            // The lock is taken per lap, so other threads can change lapResults between laps. Only
            // the first match in each lap is removed.
            synchronized(synchObject) {
                ArrayList<LapResult> list = lapResults.get(i);
                for (j = 0; j < list.size(); j++) {
                    if (list.get(j).getRacer().getId() == racer.getId() ) {
                        list.remove(j);
                        break;
                    }
                }

                i++;
            }
        }
    }





    // Find the given racer in the lapResults, and get the time they finished the given lap
    private long getTimeAfterLap(Racer r, int number) {

        if (number == 0)
            return 0; // there is no lap before the first one

        synchronized(synchObject) {
            // number must not exceed lapResults.size(). A racer with no result in that lap gives
            // 0.
            ArrayList<LapResult> lap = lapResults.get(number - 1);

            for (LapResult result : lap) {

                if (result.getRacer().getId() == r.getId()) {
                    return result.getTime();
                }

            }
        }

        return 0;

    }

    // Sum the racer's timed lap times up to the given lap, stopping at the first lap with no time.
    private long getSplitTimeAfterLap(Racer r, int number) {
        long totalTime = 0;

        // Walks backwards from the given lap towards lap 1 and sums only timed laps. It stops at
        // the first zero-time lap it meets. For example, laps 1 to 3 timed 100, 0 and 120 give 120
        // for lap 3. With no distance, every stored lap counts.
        while (number >= 1)
        {
            Lap l = r.getLap(number);
            if (l != null && ( r.getDistance() == null || r.getDistance().isTimedLap(l) ) )
            {
                if (l.getTime() == 0)
                    return totalTime;

                totalTime += l.getTime();
            }

            number -- ;
        }

        return totalTime;
    }



    /**
     * Get the leading time in milliseconds for given distance/category/gender after the given lap
     */
    public long getLeadingTime(long distance, long category, Racer.Gender gender, int lap) {
        LapResult result = getLeadingResult(distance, category, gender, lap, 1);
        if (result != null)
            return result.getTime();
        else
            return 0;
    }

    /***
     * Loop through lap times to find a racer with a certain position in the race at the end of a certain lap.
     */
    public LapResult getLeadingResult(long distance, long category, Racer.Gender gender, int lap, int position) {

        if (lap > lapResults.size())
            return null;  // no results for this lap were passed.


        int matchCount = 0;

        synchronized(synchObject) {

            ArrayList<LapResult> list = lapResults.get(lap - 1);

            // Collapses a relay team to one entry so teams, not legs, are counted.
            if (race.mixedRelayRace())
                list = LapResult.dropDuplicateTeamMembers(list);

            // If we're not filtering out the leaders by some criteria, just return the nth lap result
            if (race.multiDistance() == false && (category == 0 || race.multiCategory() == false || race.categoryResults() == false) && (gender == Racer.Gender.None || race.genderResults() == false)) {
                if (list.size() >= position)
                    return list.get(position - 1);
                else
                    return null;
            }

            // otherwise, we find the nth lap result that matches the criteria.
            for (LapResult res : list) {
                Racer r = res.getRacer();

                // In the filtered path the distance must match exactly; 0 is not treated as any
                // distance here.
                if (r.getDistanceId() != distance)
                    continue;

                if (category != 0 && race.categoryResults() == true && r.getCategoryId() != category)
                    continue;

                if (gender != Racer.Gender.None && race.genderResults() == true && r.getGender() != gender)
                    continue;

                matchCount++;
                if (matchCount == position)
                    return res;
            }
        }
        return null;
    }


    /**
     * Build an ArrayList of the lap results for the given lap that match the given distance, category and gender.
     */
    public ArrayList<LapResult> getLapResults(long distance, long category, Racer.Gender gender, int lap, boolean includeDns) {
        ArrayList<LapResult> list = new ArrayList<>();

        if (lap == 0)
            return list;

        if (lapResults.size() < lap )
            return list;  // no results for this lap were passed.

        synchronized(synchObject) {
            ArrayList<LapResult> results = lapResults.get(lap - 1);
            for (LapResult res : results) {
                Racer r = res.getRacer();

                if (includeDns == false && r.DNS())
                    continue;

                if (distance != 0 && distance != r.getDistanceId())
                    continue;
                // The category filter applies only when the race has category results, while
                // gender always filters. Distance or category 0 means any. A new list is returned,
                // holding the same LapResult objects.
                if (category != 0 && race.categoryResults() == true && category != r.getCategoryId())
                    continue;
                if (gender != Racer.Gender.None && gender != r.getGender())
                    continue;

                list.add(res);
            }
        }
        return list;
    }





    /**
     * Returns a list of racers that satisfy the given conditions.
     */
     public ArrayList<Racer> getFilteredResults(long distance, long category, Racer.Gender gender, boolean includeDns) {
         ArrayList<Racer> list = new ArrayList<>();

         synchronized (racerListSynchObject) {
             for (Racer r : resultList) {
                 if (includeDns == false && r.DNS())
                     continue;
                 if (distance != 0 && distance != r.getDistanceId())
                     continue;
                 // Here the category always filters, unlike getLapResults.
                 if (category != 0 && category != r.getCategoryId())
                     continue;
                 if (gender != Racer.Gender.None && gender != r.getGender())
                     continue;

                 list.add(r);
             }
         }

         return list;
     }


    /**
     * Returns the racers without DNF, DNS or DSQ that satisfy the given conditions.
     * @param gender Use Gender.None for all genders
     */
    public ArrayList<Racer> getFilteredResults(long distance, long category, Racer.Gender gender) {
        ArrayList<Racer> list = new ArrayList<>();

        synchronized (racerListSynchObject) {
            for (Racer r : resultList) {
                if (r.isDnfDnsDsq() == false)
                    if (distance == 0 || distance == r.getDistanceId())
                        if (category == 0 || category == r.getCategoryId())
                            if (gender == Racer.Gender.None || gender == r.getGender())
                                list.add(r);
            }
        }
        return list;
    }


    public ArrayList<Racer> topNFinishers(long distId, int n) {
        Distance dist = race.getDistance(distId);
        if (dist != null) {
            return dist.topNFinishers(n);
        }

        return new ArrayList<>();
    }



    public int getRacerPositionInOrderedList(Racer racer, ArrayList<Racer> list) {
        int place;

        // Failed racers and racers without a positive race time get -1.
        if (racer.failed() || racer.getRaceTime() <= 0)
            return -1;

        place = list.indexOf(racer);
        if (place == -1) {
            return -1;
        }

        if (place > 0)
        {
            // handle time ties -- racers with same time get same place
            while (place > 0 && list.get(place-1).getRaceTime() == racer.getRaceTime() )
                place--;
        }

        return place + 1; // the first racer in  list has position 1, not position 0
    }




    public boolean anyLapTimesRecorded() {
        if (lapResults.size() > 0 && lapResults.get(0).size() > 0)
            return true;

        return false;
    }


    public boolean allFinished() {

        if (startList.size() == 0)
            return true;
        else
            return false;
    }

    public boolean allRacersFinished() {

        // An empty start list counts as finished. Otherwise it is true only when no racer left on
        // the start list has started.
        if (allFinished())
            return true;

        boolean allRacersPassedFinishLine = true;

        for (Racer racer : startList) {
          if (racer.started())
          {
              allRacersPassedFinishLine = false;
              break;
          }
        }

        return allRacersPassedFinishLine;
    }

    public boolean anyRacerFinished() {

        boolean anyRacersFinished = false;

        for (Racer racer : resultList) {
            if (racer.completedOk())
            {
                anyRacersFinished = true;
                break;
            }
        }

        return anyRacersFinished;
    }


    public boolean anyRacersWithNoLapTimes() {
        boolean anyRacersWithNoLapTimes = false;

        if (allFinished())
            return false;

        for (Racer racer : startList) {
            // A racer still on their first lap has no lap times yet.
            if (racer.getCurrentLap() == racer.firstLap())
            {
                anyRacersWithNoLapTimes = true;
                break;
            }
        }

        return anyRacersWithNoLapTimes;
    }



    // Queue an event to look up the racer's position; the answer is later fetched with getRacerPosition(identifier).
    public int asyncGetRacerPosition(String identifier, Racer racer, int place) {
        // EVENT_TYPE_RACERPOSITION is returned so the caller can tell which event to wait for. The
        // identifier is the key used later with getRacerPosition.
        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACERPOSITION);
        event.setRacer(racer);
        event.setContext( place );
        event.setKey(identifier);
        addEvent(event);
        return event.getEventType();
    }

    public LapResult getRacerPosition(String identifier) {
        // Each answer can be read only once, and it is null until the queued event has stored it.
        LapResult result = (LapResult) responseCache.get(identifier);
        responseCache.remove(identifier);
        return result;
    }

    public LapResult getRacerPosition(Racer r, int lap) {

        if (lapResults.size() < lap )
            return null;  // no results for this lap were passed.

        LapResult result = null;

        synchronized(synchObject) {

            ArrayList<LapResult> list = lapResults.get(lap - 1);

            // For mixed relay races, drop duplicate team members and find the result of this racer's team.
            Team currentTeam = null;

            if (race.mixedRelayRace())
            {
                list = LapResult.dropDuplicateTeamMembers(list);
                currentTeam = r.getTeam();
            }


            // Searches from the end of the lap list, so the last matching entry wins if there are
            // several.
            for (int i=list.size()-1;i>=0;i--) {
                LapResult res = list.get(i);

                // In mixed relay races the match is by team, so any leg of the racer's team
                // counts. Otherwise the match is by racer id.
                if (currentTeam != null)  {
                    if (race.mixedRelayRace()) {
                        Team team = res.getRacer().getTeam();
                        if (team != null && team.getId() == currentTeam.getId()) {
                            result = res;
                            // indexOfLapResult locks synchObject again. Java monitors are
                            // reentrant, so this does not block. A result not found in its lap
                            // gets rank 0 (-1 + 1).
                            result.setRank(indexOfLapResult(res) + 1);
                            break;
                        }
                    }
                }
                else if (res.getRacer().getId() == r.getId())
                {
                    result = res;
                    result.setRank(indexOfLapResult(res) + 1);
                    break;
                }
            }
        }

        if (result != null) {
            // The gap to the leader is worked out after the lock is released. getLeadingResult
            // takes the lock again on its own.
            LapResult leadingResult = getLeadingResult(r.getDistanceId(), r.getCategoryId(), r.getGender(), lap, 1);
            if (leadingResult != null)
                result.setDiffToLeader(result.getTime() - leadingResult.getTime());
            else
                result.setDiffToLeader(0);
        }

        return result;
    }

    // Position of the result among the results of its lap that share its distance
    // (and category and gender, when results are split by them). Returns -1 if not found.
    private int indexOfLapResult(LapResult r) {

        int count = 0;
        int number = r.getNumber();

        if (number <= 0 || number > lapResults.size())
            return -1;

        synchronized(synchObject) {
            ArrayList<LapResult> list = lapResults.get(number - 1);



            if (race.mixedRelayRace())
                list = LapResult.dropDuplicateTeamMembers(list);

            long distance = r.getRacer().getDistanceId();
            long category = r.getRacer().getCategoryId();
            Racer.Gender gender = r.getRacer().getGender();

            boolean anyCategory = race.multiCategory() == false || race.categoryResults() == false;
            // A racer with Gender.None is ranked against all genders.
            boolean anyGender = race.genderResults() == false || r.getRacer().getGender() == Racer.Gender.None;

            for (LapResult result : list) {



                // Matched by identity, not by racer. Only earlier results sharing the distance
                // count, plus category and gender where results are split by them. The returned
                // value is 0-based.
                if (result == r)
                    return count;

                if (result.getRacer().getDistanceId() != distance)
                    continue;

                if (anyCategory == false && result.getRacer().getCategoryId() != category)
                    continue;

                if (anyGender == false && result.getRacer().getGender() != gender)
                    continue;

                count++;
            }
        }

        return -1;
    }

    public ArrayList<Wave> getRestartableWaves() {
        ArrayList<Wave> list = new ArrayList<>();

        for (Wave w : race.getWaves())
            if (w.canRestart() == true)
                list.add(w);

        return list;
    }

    public ArrayList<Wave> getActiveWaves() {
        ArrayList<Wave> list = new ArrayList<>();

        for (Wave w : race.getWaves())
            if (w.started() == true && w.anyUnfinishedRacers())
                list.add(w);

        return list;
    }

    public ArrayList<Wave> getFinishedWaves() {
        ArrayList<Wave> list = new ArrayList<>();

        for (Wave w : race.getWaves())
            if (w.started() == true && w.anyUnfinishedRacers() == false)
                list.add(w);

        return list;
    }


    /**
     * Returns the started, not yet completed distances that have racers.
     * @param unstartedNoLastLap if true, only distances without a last lap
     * @param unstartedTypedLastLap if true, only time-limited distances
     * @return the matching distances
     */
    public ArrayList<Distance> getUnfinishedDistances(boolean unstartedNoLastLap, boolean unstartedTypedLastLap) {
        ArrayList<Distance> list = new ArrayList<>();

        for (Distance d : race.raceDistances()) {
            if (d.isCompleted() == false && d._getRacers().size() > 0 && d.started())
                if (unstartedTypedLastLap == false || d.isTimeLimited())
                    if (unstartedNoLastLap == false || d.getLastLap() == 0)
                        list.add(d);
        }

        return list;
    }

    /**
     * Returns the not yet completed distances where the leader has completed at least 1 lap.
     * @param unstartedNoLastLap if true, only distances without a last lap
     * @param unstartedTypedLastLap if true, only time-limited distances
     * @return the matching distances
     */
    public ArrayList<Distance> getUnfinishedLappedDistances(boolean unstartedNoLastLap, boolean unstartedTypedLastLap) {
        ArrayList<Distance> list = new ArrayList<>();

        for (Distance d : race.raceDistances()) {
            // The leader has completed at least one lap of this distance.
            if (d.isCompleted() == false && getLeaderLap(d, null, Racer.Gender.None) >= 1)
                if (unstartedTypedLastLap==false || d.isTimeLimited())
                    if (unstartedNoLastLap==false || d.getLastLap() == 0)
                        list.add(d);
        }

        return list;
    }


    public ArrayList<Distance> getFinishedDistances() {
        ArrayList<Distance> list = new ArrayList<>();

        for (Distance d : race.raceDistances()) {
            if (d.isCompleted() == true)
                list.add(d);
        }

        return list;
    }






    /**
     * Start the live update thread, if it isn't running and the race has started.
     */
    public void startLiveUpdates() {

        liveAbort = null;

        // liveAbort is cleared even when no thread is started. Only one updater runs, and none
        // runs before the race starts.
        if (liveUpdater != null || race.isStarted() == false)
            return;


        liveUpdater = new LiveUpdater();
        liveThread = new Thread(liveUpdater);
        liveThread.setName("liveThread");
        // Daemon, so the thread does not keep the process alive.
        liveThread.setDaemon(true);
        liveThread.start();

        if (race.isSplitTime()) {
            startStatusUpdates();
        }

    }




    /**
     * Start a new live update thread that stops after a single update.
     */
    private void sendFinalUpdate()
    {
        liveUpdater = new LiveUpdater();
        liveThread = new Thread( liveUpdater);
        liveThread.setName("liveThread");
        liveThread.setDaemon(true);
        // Set before start(), so the new thread sees it from the beginning.
        liveUpdater.setStopAfterUpdate(true);
        liveThread.start();
    }


    /**
     * Stop the current live update thread.
     */
    public void stopLiveUpdates() {

        if (liveUpdater != null) {
            liveUpdater.stopLiveUpdates();
            // Cleared so startLiveUpdates can create a new updater.
            liveUpdater = null;
        }

    }

    public void incrementLiveVersion() {
        liveVersion.incrementAndGet();
    }

    /***
     * Ask the live updater for an immediate update.
     */
    public void updateNow(boolean forcePlacePass)
    {
        Log.d("NOW", "Update now!");
        // The version is bumped even when no updater is running.
        incrementLiveVersion();

        if (liveUpdater != null)
            liveUpdater.updateNow(forcePlacePass);
    }


    public void raceUpdated(boolean updateNow, boolean forcePlacePass) {
        // Without a running updater this does nothing, and the live version is not bumped.
        if (liveUpdater == null )
            return;

        liveUpdater.setRaceUpdate(true);
        if (updateNow)
            updateNow(forcePlacePass);
    }

    public void eraseLiveData() {
        if ( liveUpdater != null)
        {
            liveUpdater.setEraseLiveResults(true);
            liveUpdater.updateNow(false);
        }
    }

    public long getLastLiveUpdate() {
        return ( liveUpdater != null ) ? liveUpdater.getLastUpdate() : 0;
    }
    
    public String getLastLiveStatus() {
        return ( liveUpdater != null ) ? liveUpdater.getStatus() : null;
    }

    public synchronized void startPollUpdates() {
        
        // The last entry of updateIntervals, Integer.MAX_VALUE, means polling is off, so no poller
        // is started.
        if (updateIntervals[updateInterval] == Integer.MAX_VALUE )
            return;

        // Starts are counted, so a second caller shares the running poller. stopPollUpdates must
        // be called once per start before polling ends.
        if ( updatePoller != null) {
            updatePoller.incrementStartCount();
        }
        
        else {
            updatePoller = new UpdatePoller( updateIntervals[updateInterval] );
            pollThread = new Thread(updatePoller);
            pollThread.setName("pollThread");
            pollThread.setDaemon(true);
            pollThread.start();
        }
    }
    
    public synchronized void stopPollUpdates() {
        // The field is cleared only when the count reaches 0. Earlier calls leave the poller
        // running for other callers.
        if ( updatePoller != null && updatePoller.stopUpdates() == 0 ) {
        	updatePoller = null;
        }
    }

    
    public synchronized void startStatusUpdates() {

        // Same counted start/stop rule as the poll updates.
        if (statusPoller != null) {
            statusPoller.incrementStartCount();
        }
        
        else {

            statusPoller = new StatusPoller(race, 15000);
            statusThread = new Thread(statusPoller);
            statusThread.setName("statusThread");
            statusThread.setDaemon(true);
            statusThread.start();
        }
    }
    
    public synchronized void stopStatusUpdates() {
        if ( statusPoller != null && statusPoller.stopUpdates() == 0) {
            statusPoller = null;
        }
    }

    private void confirmOrderData(int liveVersion) {
        
        WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);

        webRequest.setParseResponse(true);
        webRequest.setRequestType(3);
        JsonBuilder builder = new JsonBuilder();
        webRequest.setPostData( builder.buildReceiveOrderData(race, 0, liveVersion, 3) );
        webRequest.setArgument(RaceUtils.addAccountDeviceToQueryArgs( "" ));
        webRequest.setMethod("orderdata");
        
        // The confirmation runs on its own daemon thread so the caller is not blocked.
        Thread t = new Thread(webRequest);
        t.setDaemon(true);
        t.setName("ReceiveOrderData");
        t.start();
    }
    
    @Override
    public Object webRequestParseJsonResponse(WebRequest request, String jsonData) {
               
        // Only type 2 replies are parsed, into a tap list. Other types get null.
        if (request.getRequestType() == 2 ) {
            return new JsonParser().tapListFromJsonString ( race, jsonData );
        }
        else {
            return null;
        }
    }
    
    @Override
    public void webRequestCompleted(WebRequest request, String jsonData, Object parsedJsonData) {
        
        if (request.getRequestType() == 1) {
            
            @SuppressWarnings("unchecked")
            ArrayList<Tap> tapsSent = (ArrayList<Tap>) request.getContext();
            
            // Unknown taps are skipped and stay unsynched. All others are marked synched, saved
            // and removed, and event 300 fires either way.
            for (Tap tap : tapsSent) {
                if ( tap.isUnknown() )
                    continue;
                tap.setSyched(true);
                tap.save();
                asynchRemoveTap(tap, false);
            }
            sendReceiveTapsCompleted(RaceEvent.EVENT_TYPE_SEND_ORDERDATA, null);
        }

        else if (request.getRequestType() == 2 ) {
        	
        	// A positive live version from the partial results is confirmed back with a type 3
        	// request, whose completion fires event 301.
        	int liveVersion = syncTapsFromPartialResults( (ArrayList<PartialResult> )parsedJsonData);
        	
        	if ( liveVersion > 0)
        		confirmOrderData(liveVersion);
        }
 
        else if (request.getRequestType() == 3 ) {
            sendReceiveTapsCompleted(RaceEvent.EVENT_TYPE_RECEIVE_ORDERDATA, null);
        }

    }



    @Override
    public void webRequestFailed(WebRequest request, String error, int status) {

        // Failures of type 1 report event 300. Every other type, including 2 and 3, reports 301
        // with the error.
        if (request.getRequestType() == 1)       
            sendReceiveTapsCompleted(RaceEvent.EVENT_TYPE_SEND_ORDERDATA, error);
        else
        	sendReceiveTapsCompleted(RaceEvent.EVENT_TYPE_RECEIVE_ORDERDATA, error);
    }

    @Override
    public String webRequestGetPostData(WebRequest request) {
        
        return null;
    }
    
    public class UpdatePoller implements WebRequest.WebRequestListener, Runnable {

        private final Object signalObject = new Object();
        private boolean stopPolling;
        private int timeOut;
        private int liveVersion;
        
        private final AtomicInteger startCount;

        public UpdatePoller(int initialTimeOut) {
            
            this.timeOut = initialTimeOut;
            liveVersion = 0;
            // Starts at 1 for the start that creates the poller.
            startCount = new AtomicInteger(1);
        }
        
        public int stopUpdates() {
            int cnt = decrementStartCount();
            
            if ( cnt > 0 ) {
                return cnt;
            }
            
            else {
                // The flag is set before the notify so the woken thread leaves its loop instead of
                // polling again.
                stopPolling = true;
                synchronized(signalObject) {
                    signalObject.notify();
                }
            }
            
            return 0;
        }
        
        public void resetTimeout() {
            synchronized (signalObject) {
                signalObject.notify();
            }
        }
        
        public int incrementStartCount() {
            return startCount.incrementAndGet();
        }

        public int decrementStartCount() {
            return startCount.decrementAndGet();
        }

            
        @Override
        public void run() {

            try {
            // Each round polls first and then waits, so a wake-up from resetTimeout causes an
            // immediate poll.
            while(! stopPolling) {
                pollUpdates();
                // The interval is re-read every round, so a settings change takes effect at the
                // next wait. If it is switched to Integer.MAX_VALUE while running, the wait lasts
                // about 24.8 days unless notified.
                timeOut = updateIntervals[updateInterval];
                synchronized (signalObject) {
                    try {
                        signalObject.wait(timeOut);
                    } catch (InterruptedException ie) {
                    }
                }
            }
            
            } catch ( Exception ex ) {
                
            }
        }


        private void pollUpdates() {
            WebRequest request = new WebRequest(FenraroApplication.webServiceUrl, this);
            
            // liveVersion is 0 on the first poll. Later polls send the last version received.
            String getData = RaceUtils.addAccountDeviceToQueryArgs(String.format(Locale.ENGLISH, "raceid=%d&version=%d", race.getWsRaceId(), liveVersion));
            
            request.setMethod("results");
            request.setArgument(getData);
            request.setPostData(null);
            request.setParseResponse(true);
            request.run();
        }
        
        @Override
        public Object webRequestParseJsonResponse(WebRequest request, String jsonData) {
            int newLiveVersion;
            
            newLiveVersion = liveVersion;

            try {
            	JSONObject jsonRoot = new JSONObject(jsonData);
            	if ( JsonParser.hasNonNullMapping(jsonRoot, "LiveVersion") )
            		newLiveVersion = jsonRoot.getInt("LiveVersion");
            } catch (JSONException e) {
                // ignore
            }
            
            Race otherRace = null;
            
            // A full race is parsed only on the first poll or when LiveVersion changed. A missing
            // or unparseable LiveVersion keeps the old value, so such replies yield null after the
            // first poll.
            if ( newLiveVersion != liveVersion || liveVersion == 0 ) {
                otherRace = new JsonParser().raceFromJsonString(jsonData, Race.UseAs.AsIs);
                liveVersion = newLiveVersion;
            }
            
            return otherRace;
        }
        

        @Override
        public void webRequestCompleted(WebRequest request, String jsonData,
                Object parsedJsonData) {
            
            Race race = (Race)parsedJsonData;
            
            if ( race != null ) {
                DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
                Race oldRace = db.getOtherRaceByFenraroId(race.getWsRaceId(), race.getId(), 0);
                
                // Another local race with the same fenraro id but a different local id is
                // deleted before the update event is queued.
                if ( oldRace != null && oldRace.getId() != race.getId() ) {
                    db.deleteRace( oldRace);
                }
                
                RaceEvent evt;
                
                evt = new RaceEvent(RaceEvent.EVENT_TYPE_RELOAD_RACE);
                evt.setRace( race ) ;
                evt.setOptions(OPTION_VALID_LAP_DATA);
                
                addEvent(evt);
            }
           

        }

        @Override
        public void webRequestFailed(WebRequest request, String jsonData,
                int status) {
            
        }

        @Override
        public String webRequestGetPostData(WebRequest request) {
            return null;
        }
        
       
    }
    
    public class LiveUpdater implements WebRequest.WebRequestListener, Runnable {

    	private static final int MAX_LIVEDATA_SIZE = 512 * 1024;
    	
        private static final int WEB_REQUEST_POST_LIVEDATA = 1;
        private static final int WEB_REQUEST_DELETE_LIVEDATA = 2;
        private static final int WEB_REQUEST_POST_LIVEACTIONS = 3;
        
        private final String[] WEB_REQUEST_NAMES = new String[] { "0", "WEB_REQUEST_POST_LIVEDATA", "WEB_REQUEST_DELETE_LIVEDATA", "WEB_REQUEST_POST_LIVEACTIONS", "4"};

        final private Object signalObject = new Object();
        private ArrayList<Racer> racers;
        private int lastUpdateVersion = -1;
        private boolean stopUpdates;
        private boolean raceUpdate;
        private boolean eraseLiveResults;
        private LiveAction lastAction;
        private String status;
        
        private final int maxRacers = 100;
        private int state; // >= 0: sending racerIndex
        private long lastUpdate;
        private boolean stopAfterUpdate;
        private boolean firstUpdate = true;
        private boolean finalUpdate = false;
        private boolean pending = false;
        
        
        
        @Override
        public void run() {
        	
            try {
                Log.d("UPDATER", "starting live updates");
                
                while( ! stopUpdates) {
                    // pending stays true from a send until its completed or failed callback, so no
                    // new upload starts over one still in progress.
                    if ( ! pending) {
                    	
                        // firstUpdate picks a full header-and-racers upload. Afterwards only
                        // racers from live actions are sent, and updateNow(true) forces a full
                        // upload again.
                        if ( firstUpdate) {
                        	sendLiveUpdate();
                        }
                    	else {
                    		sendLiveActions();
                    	}
                    	
                    }
                    
                    // stopAfterUpdate ends the loop after one send pass without waiting.
                    if ( stopUpdates || stopAfterUpdate ) {
                        break;
                    }
                    
                    synchronized(signalObject) {
                        try {
                        	SharedPreferences p = FenraroApplication.getInstance().getPreferences();
                        	// The stored index is capped at the last entry, and the default 1
                        	// gives 10000 ms between passes. updateNow and stopLiveUpdates cut the
                        	// wait short.
                        	int idx = Math.min( p.getInt("LivePostInterval", 1), postIntervals.length -1 );
                        	
                            signalObject.wait( postIntervals[idx] );
                        }
                        catch ( InterruptedException ie) {
                        }
                    }
                }
            } catch ( Exception ex) {
            	String s = String.format("exception:%s", ex.getMessage() );
                Log.d("UPDATER", s);
            } finally {
                status = null;
                lastUpdate = 0;
                liveUpdater = null;
                Log.d("UPDATER", "exiting");
            }
            
        }
        
        private void sendLiveUpdate() {
        	
            // Erasing is one-shot and also ends the loop. A self-timed race deletes only the first
            // racer's live results.
            if ( eraseLiveResults ) {
            	
            	eraseLiveResults = false;
            	stopUpdates = true;
    	        if (race.isSelfTimed() )
    	        	deleteLiveRacer();
    	        else
    	        	deleteLiveRace();
            	
            	return;
            }
            
            // lastUpdateVersion starts at -1, so version 0 is still sent once.
            int curVersion = liveVersion.get();
            		
            // don't update if there were no changes since last update
        	if ( curVersion <= lastUpdateVersion )
        		return;
            
        	// A full update is final only when stopAfterUpdate was set before it started.
        	finalUpdate = stopAfterUpdate;
        	pending = true;
        	status = null;
            state = -1;
            // Batches index into this copy, so racers added to the race mid-upload do not shift
            // them. The copy is shallow, so Racer objects are shared.
            racers = (ArrayList<Racer>) race.getRacers().clone();
            
            Log.d("LIVEUPDATE", String.format("Sending update, final %b", finalUpdate));
            
            WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);
            webRequest.setParseResponse(true);
            webRequest.setMethod("race");
            webRequest.setArgument(null);
            webRequest.setRequestType(WEB_REQUEST_POST_LIVEDATA);
            webRequest.run();
            
            lastUpdateVersion = curVersion;
        }
        
        private void sendLiveActions() {
            if ( eraseLiveResults ) {
	        	eraseLiveResults = false;
	        	stopUpdates = true;
		        if (race.isSelfTimed() )
		        	deleteLiveRacer();
		        else
		        	deleteLiveRace();
		        
		        return;
            }
            
            int curVersion = liveVersion.get();
            
            // don't update if there were no changes since last update
        	if ( curVersion <= lastUpdateVersion )
        		return;
        	
            status = null;
            state = -1;
            // raceUpdate is consumed here: it makes this pass final and is then reset.
            finalUpdate = race.isCompleted() || raceUpdate || stopAfterUpdate;
            
            Log.d("LIVEACTION", String.format("Final update:%b", finalUpdate));
                
            raceUpdate = false;

            racers = new ArrayList<Racer>();
            
            // With no live action recorded and no final update due, the version counts as sent and
            // no request is made.
            if ( (lastAction = LiveAction.getRacers(race, racers)) == null  && ! finalUpdate) {
            	racers = null;
            	lastUpdateVersion = curVersion;
            	return;
            }
            
            Integer numUpdates = new Integer(racers.size());
            long lastActionId = (lastAction != null ? lastAction.getId() : 0);
            
            Log.d("LIVEACTION",String.format("sending %d updates, last %d", numUpdates, lastActionId));
            
            pending = true;
            
            WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);
            
            String getArgs = null;
            
            // Final updates post to "race" with no query arguments. Others go to "liveupdate" with
            // product and device id, plus splittimes in split-time mode.
            if ( ! finalUpdate ) {
	            String product = "?product=Pro";
	            String udid = "&udid=" + FenraroApplication.getInstance().deviceId();
	            String splittimes = "";
	            
	            if (race.getTimingMode() == Race.TimingMode.SplitTime ) {
	            	splittimes = "&splittimes=yes";
	            }
            	
	            getArgs = product + udid + splittimes;
            
            }
            
            webRequest.setArgument(getArgs);
            
            webRequest.setParseResponse(true);
            webRequest.setMethod(finalUpdate ? "race" : "liveupdate");
            webRequest.setRequestType(WEB_REQUEST_POST_LIVEACTIONS);
            webRequest.run();

            lastUpdateVersion = curVersion;
        }


        public void updateNow(boolean first) {
            synchronized(signalObject) {
            	firstUpdate = first;
                signalObject.notify();
            }
        }
        
        public void stopLiveUpdates() {
            stopUpdates = true;
            synchronized(signalObject) {
                signalObject.notify();
            }
        }
        
        public void setStopUpdates(boolean stopUpdates) {
            this.stopUpdates = stopUpdates;
        }

        public void setStopAfterUpdate(boolean stopAfterUpdate) {
            this.stopAfterUpdate = stopAfterUpdate;
        }

        public boolean isRaceUpdate() {
            return raceUpdate;
        }

        public void setRaceUpdate(boolean raceUpdate) {
            this.raceUpdate = raceUpdate;
        }

        private void deleteLiveRace() {
        	
        	String s = String.format("Delete posted live results (wsraceid=%d)", race.getWsRaceId());
        	
        	Log.d("DLV", s);
        	
            WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);
            webRequest.setParseResponse(true);
            
            JsonBuilder builder = new JsonBuilder();
            webRequest.setPostData(builder.buildDeleteRace(race, true));
            webRequest.setMethod("delete");
            webRequest.setArgument("race=yes&data=yes");
            webRequest.setRequestType(WEB_REQUEST_DELETE_LIVEDATA);
            
            webRequest.run();
        }
        private void deleteLiveRacer() {
        	
	        if (race.isSelfTimed() ) {
	        	
	        	if ( race.getRacers(true).size() == 0 )
	        		return;
	        	
	        	Racer racer = race.getRacers(true).get(0);
	        	
	        	String s = String.format("Delete racer %d posted live results (wsraceid=%d)", racer.getWsRacerId(), race.getWsRaceId());
	        	
	        	Log.d("DLV", s);
	
	            WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);
	            webRequest.setParseResponse(true);
	            
	            JsonBuilder builder = new JsonBuilder();
	            webRequest.setPostData(builder.buildDeleteRacer(race, racer));
	            webRequest.setMethod("delete");
	            webRequest.setArgument("racer=yes");
	            webRequest.setRequestType(WEB_REQUEST_DELETE_LIVEDATA);
	            
	            webRequest.run();
	            
	        }
        }
        
        @Override
        public Object webRequestParseJsonResponse(WebRequest request, String jsonData) {
        
            // Outside the first full update, only live-action replies carry data to parse.
            if ( ! firstUpdate && request.getRequestType() != WEB_REQUEST_POST_LIVEACTIONS )
            	return null;
            
            JsonParser parser = new JsonParser();
            
            // A header reply (state -1, not live actions) updates the race, and a result of -1
            // sets state to Integer.MAX_VALUE so no racer batches follow. Replies to a final
            // live-actions header (state -1) are not parsed.
            if ( state == -1 && request.getRequestType() != WEB_REQUEST_POST_LIVEACTIONS) {
            	int result = parser.updateRaceFromJsonString(race, jsonData);
            	if ( result != 0 ) {
                	if ( result == -1)
                		state = Integer.MAX_VALUE;
            	}
            }
            else if ( state != -1 )
            	parser.updateRacersFromJsonString(race, racers, jsonData);
            
            return null;
        }
        
        @Override
        public String webRequestGetPostData(WebRequest request) throws WebRequest.InvalidJsonDataLengthException {
            String postData = null;
            
            if ( request.getRequestType() == WEB_REQUEST_DELETE_LIVEDATA)
                return postData;
            
            JsonBuilder builder = new JsonBuilder();
            
            if ( request.getRequestType() == WEB_REQUEST_POST_LIVEACTIONS) {
            	
            	// Non-final updates, and later batches of a final one, send racers from state.
            	// Only the first request of a final update sends the race header.
            	if ( !finalUpdate || state != -1) {
            		
	            	if ( state < Integer.MAX_VALUE ) {
	            		
		            	// Live actions skip the header: -1 becomes 0 here, so the first request
		            	// already carries racers 0 to 99.
		            	if ( state == -1)
		            		state = 0;
		            	
		            	postData = builder.racersToString(race, racers, state, maxRacers, 1, false);
		            	
		            	// A batch over 524288 characters (512 * 1024) throws only when the race is
		            	// both chip-timed and time-limited. Other races send the oversized batch.
		            	if ( postData.length() > MAX_LIVEDATA_SIZE && race.chipTiming() && race.timeLimited() ) {
		            		String s = String.format("JSON length %d exceeds %d", postData.length(), MAX_LIVEDATA_SIZE);
		            		Log.d("GETDATA", s);
		            		throw new WebRequest.InvalidJsonDataLengthException();
		            	}
	            	}
            	}
            	else {
            		
            		Log.d("GETDATA", "race update");
            		
            		postData = builder.raceHeaderToString(race, 1, true);
            	}
            }
            
            else {

            	if ( state  == -1 )
            		postData = builder.raceHeaderToString(race, firstUpdate ? 0 : 1, true);
            	
            	else if ( state < Integer.MAX_VALUE )
            		postData = builder.racersToString(race, racers, state, maxRacers, firstUpdate ? 0 : 1, false);
            }
            return postData;
        }
        
        @Override
        public void webRequestCompleted(WebRequest request, String jsonData,
                Object parsedJsonData) {

            
            // WEB_REQUEST_NAMES covers request types 0 to 4. Any other type would throw here.
            Log.d("WRC", "completed " + WEB_REQUEST_NAMES[request.getRequestType()]);
            
            pending = false;

           
            if ( request.getRequestType() == WEB_REQUEST_DELETE_LIVEDATA) {
            	
            	// A finished delete drops all stored live actions by passing null.
            	LiveAction.deleteAll(null);
            	return;
            }
            

            // -1 means the header went out and racers start at index 0. After that each reply
            // advances state by maxRacers. With 250 racers the batches start at 0, 100 and 200,
            // and state 300 ends the upload. Integer.MAX_VALUE never advances, so it ends the
            // upload at once.
            if ( state == -1)
        		state = 0;
        	
            else if ( state < Integer.MAX_VALUE )
	            state += maxRacers;

            // A final live-actions update first sends only the race header, which leaves state at
            // 0 here. The state != 0 test then forces one racer batch from index 0 before
            // finishing, even when racers is empty.
            if ( state >= racers.size() && (state != 0 || request.getRequestType() != WEB_REQUEST_POST_LIVEACTIONS ) ) {
            	lastUpdate = System.currentTimeMillis();
                firstUpdate = false;
            	racers.clear();
            	racers = null;
            	// Live actions are deleted only after every batch of this upload has succeeded,
            	// passing the last action that was read into it.
            	if ( lastAction != null ) {
            		LiveAction.deleteAll(lastAction);
            		lastAction = null;
            	}
            	status = null;
            
            	if ( finalUpdate ) {
	            	Intent msg = new Intent(LiveUpdater.class.getName());
	            	msg.putExtra("eventtype", RaceEvent.EVENT_TYPE_LIVE_UPDATE_COMPLETED);
	            	msg.putExtra("status", 0);
	            	FenraroApplication.getInstance().sendBroadcast(msg);
            	}
            }
            else {

                String product = "?product=Pro";
                String udid = "&udid=" + FenraroApplication.getInstance().deviceId();
            	String splittimes = "";
            	if (race.getTimingMode() == Race.TimingMode.SplitTime ) {
                	splittimes = "&splittimes=yes";
            	}
                
            	String liveupdate = "";
            	
            	// Chained requests after the first full update are marked liveupdate=yes.
            	if ( ! firstUpdate)
            		liveupdate = "&liveupdate=yes";
            	
            	String getArgs = product + udid + splittimes + liveupdate;
                
                WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);
                webRequest.setParseResponse(true);
                webRequest.setArgument(getArgs);
                // Follow-up batches keep the request type of the one that just finished. Live
                // actions go on to "liveupdate" and full updates go on to "racer".
                if ( request.getRequestType() == WEB_REQUEST_POST_LIVEACTIONS )
                	webRequest.setMethod("liveupdate");
                else
                	webRequest.setMethod("racer");
                webRequest.setRequestType(request.getRequestType());
                webRequest.run();
            }
        }
        
        @Override
        public void webRequestFailed(WebRequest request, String jsonData,
                int status) {

            Log.d("WRC", String.format("failed %d, %s", status, jsonData));
            
            pending = false;

            
            if ( request.getRequestType() == WEB_REQUEST_DELETE_LIVEDATA) {
            	return;
            }
        	
            if ( request.getRequestType() == WEB_REQUEST_POST_LIVEACTIONS) {
                // Drops lastUpdateVersion one below the current liveVersion, e.g. 7 becomes 6, so
                // the curVersion <= lastUpdateVersion test no longer skips that version.
                if ( lastUpdateVersion >= liveVersion.get() ) {
            		lastUpdateVersion = liveVersion.get() - 1;
            	}
            	
            	// The status logged as too much data aborts live posting for this race and drops
            	// every pending live action.
            	if ( status == 70003 ) {
            		
            		Log.d("WRC", "Too much data, stopping live updates");
            		
            		race.setLiveRace(false);
            		race.setLiveAborted(true);
            		LiveAction.deleteAll(null);
            		RaceTimer.this.stopLiveUpdates();
            		setLiveAbort( jsonData );
            	}
            }

        	racers.clear();
        	racers = null;
        	lastAction = null;
        	this.status = jsonData;
            
        	// Listeners of a final update get EVENT_TYPE_LIVE_UPDATE_COMPLETED with the failure
        	// status. On success the same broadcast carries status 0.
        	if ( finalUpdate ) {
	        	Intent msg = new Intent(LiveUpdater.class.getName());
	        	msg.putExtra("eventtype", RaceEvent.EVENT_TYPE_LIVE_UPDATE_COMPLETED);
	        	msg.putExtra("status", status);
	        	FenraroApplication.getInstance().sendBroadcast(msg);
        	}
        }
        
        public String getStatus() {
            return status;
        }

        public long getLastUpdate() {
            return lastUpdate;
        }

		public boolean isEraseLiveResults() {
			return eraseLiveResults;
		}

		public void setEraseLiveResults(boolean eraseLiveResults) {
			this.eraseLiveResults = eraseLiveResults;
		}
    }
    
    
    
    public class TapRunnable implements Runnable {

        private final int event;
        private final Tap tap;
        private final boolean pending;
        private boolean sort;
        private final RaceEvent raceEvent;
        
        public TapRunnable(Tap tap) {
            // A single-tap runnable adds the tap without sorting.
            this(tap, false);
        }
        
        public TapRunnable(Tap tap, boolean sort) {
            event = 2;
            this.tap = tap;
            pending = false;
            this.sort = sort;
            raceEvent = null;
        }
        
        public TapRunnable(Tap tap, int event, boolean pending) {
            this.event = event;
            this.pending = pending;
            this.tap = tap;
            raceEvent = null;
        }
        
        public TapRunnable(RaceEvent evt, int event, boolean pending) {
            this.event = event;
            this.pending = pending;
            this.tap = null;
            raceEvent = evt;
        }

        public boolean isSort() {
            return sort;
        }

        public void setSort(boolean sort) {
            this.sort = sort;
        }

        @Override
        public void run() {
            // Event 19 removes the event's tap and then adds the event, and event 2 adds the tap.
            // Any other event removes the tap with the pending flag.
            if ( event == 19 )
            {
                if ( raceEvent != null ) {
                    removeTap(raceEvent.getTap(), true);
                    addEvent(raceEvent);
                }
            }
            else if ( event == 2) {
                if ( tap != null )
                    synchAddTap(tap, sort);
            }
            else {
                if ( tap != null )
                    removeTap(tap, pending);
            }
        }
    
    }

    /**
     * Copies a change made to one racer onto every other member of its team. Set the fields used
     * by the chosen updateCode before calling doUpdate().
     */
    private class MemberUpdater {

        public static final int DELETE_LAP = 11;
        public static final int UPDATE_TAP_TIME = 12;
        public static final int UPDATE_START_TIME = 10;
        public static final int CREATE_START_TAP = 15;
        public static final int REMOVE_LAP = 14;
        public static final int INSERT_LAP = 13;
        public static final int ADD_TIMELIMITED_LAP = 17;
        public static final int RESURRECT = 16;

        public static final int CLEAR_STATUS = 6;
        public static final int SET_STATUS = 5;
        public static final int CLEAR_LAPS_BEHIND = 4;
        public static final int SET_LAPS_BEHIND = 3;
        public static final int CANCEL_LAP  = 2;
        public static final int ADD_LAP = 1;
        public static final int SKIP_LAPS = 7;
        public static final int UPDATE_LAP_TIME = 8;
        public static final int UPDATE_TIME_LIMITED_STATE = 9;
        public final Racer racer;
        public final Team team;
        public final int updateCode;
        public RaceEvent event;
        public Tap tap;
        public Lap lap;
        public boolean option;
        public int status;
        public int lapNumber;
        public long diff;
        public long time;

        public MemberUpdater(Racer racer, int updateCode) {
            this.racer = racer;
            // The team is read once, at construction. A racer without a team makes doUpdate() do
            // nothing.
            this.team = racer.getTeam();
            this.updateCode = updateCode;
        }

        public void doUpdate() {
            if (team == null) {
                return;
            }

            for (Racer aRacer : team.getMembers()) {
                if (aRacer == racer) {
                    continue;
                }

                switch (updateCode) {
                    case ADD_LAP:
                        addLapToRacer (aRacer, tap, option, true);
                        // UI updates go out only when a handler is attached. Start-time, tap-time,
                        // laps-behind and time-limited updates never send one.
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CANCEL_LAP:
                        // Only teammates who are further along than the source racer lose a lap.
                        if (aRacer.getCurrentLap() > racer.getCurrentLap()) {
                            cancelRacerLap (aRacer);
                            if (msgHandler != null) {
                                sendUpdate(0, aRacer, 0);
                            }
                        }
                        break;

                    case SET_STATUS:
                        setRacerStatus(aRacer, status);
                        if (option) {
                            // Example: a lap count of 5 with a current lap of 3 gives 5 - (3 - 1)
                            // = 3 laps behind.
                            aRacer.setLapsBehind(racer.getDistance().getLapCount() - (aRacer.getCurrentLap() - 1));
                        }
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CLEAR_STATUS:
                        clearRacerStatus(aRacer, option);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case UPDATE_START_TIME:
                        adjustRacerStartTime (aRacer, time, diff);
                        break;

                    case DELETE_LAP:
                        deleteRacerLap(aRacer, aRacer.getLap(lapNumber));
                        // With option set, the requested lap is deleted first, then every
                        // remaining lap from the last backwards until none are left.
                        if (option) {
                            Lap lastLap;
                            while ((lastLap = aRacer.getLastLap()) != null) {
                                deleteRacerLap(aRacer, lastLap);
                            }
                        }
                        break;

                    case UPDATE_TAP_TIME:
                        updateRacerLapsFromTap(aRacer, tap, diff);
                        break;

                    case INSERT_LAP:
                        insertLapForRacer(aRacer, lap, option, true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case REMOVE_LAP:
                        removeRacerLap(aRacer, lapNumber);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CLEAR_LAPS_BEHIND:
                        aRacer.setLapsBehind(0);
                        aRacer.save(false);
                        break;

                    case SET_LAPS_BEHIND:
                        setRacerLapsBehindState(aRacer, status);
                        aRacer.save(false);
                        break;

                    case ADD_TIMELIMITED_LAP:
                        addTimeLimitedLap(aRacer, lapNumber, time, option, true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case RESURRECT:
                        resurrectRacer(aRacer);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CREATE_START_TAP:
                        moveRacerToFirstRecordedLap(aRacer);
                        // A nonzero status additionally marks the teammate's start time as
                        // updated.
                        if (status != 0) {
                            aRacer.setStartTimeUpdated(true);
                            aRacer.save(false);
                        }
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case SKIP_LAPS:
                        skipLapsUntilRacerFinished(aRacer, tap, true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case UPDATE_LAP_TIME:
                        updateRacerLapFromLap (aRacer, lap, diff);
                        aRacer.save(true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case UPDATE_TIME_LIMITED_STATE:
                        updateTimeLimitedRacerState(aRacer);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class StatusPoller implements Runnable, WebRequest.WebRequestListener {
        private static final int FIRST_TIMEOUT = 10 * 1000;
        private static final String Race_Method = "race";
        private static final String SearchRacers_Method = "searchracers";
        private final int timeOut;
        private final Object signalObject = new Object();// Wait/notify object
        private final Race race;
        private final AtomicInteger startCount;
        private boolean firstRound;
        private boolean stopPolling;

        public StatusPoller(Race race, int pollingInterval) {
            this.timeOut = pollingInterval;
            this.race = race;
            // Reference count of starters: begins at 1 for the creator. Polling stops only when
            // stopUpdates() brings it down to 0; earlier calls just return the remaining count.
            startCount = new AtomicInteger(1);
            firstRound = true;
        }

        public int stopUpdates() {
            int count = decrementStartCount();
            if (count > 0) {
                return count;
            }

            stopPolling = true;
            synchronized (signalObject) {
                signalObject.notify();
            }

            return 0;
        }

        public void resetTimeout() {
            // Wakes the poller early so the next poll runs now instead of after the full interval.
            synchronized (signalObject) {
                signalObject.notify();
            }
        }

        public int incrementStartCount() {
            return startCount.incrementAndGet();
        }

        public int decrementStartCount() {
            return startCount.decrementAndGet();
        }

        @Override
        public void run() {
            try {
                while (!stopPolling) {
                    // The first round only waits FIRST_TIMEOUT (10 s) and does not poll. Later
                    // rounds poll first, then wait the polling interval.
                    if (firstRound == false) {
                        pollStatusUpdates();
                    }
                    synchronized (signalObject) {
                        try {
                            signalObject.wait(firstRound ? FIRST_TIMEOUT : timeOut);
                            firstRound = false;
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        private void pollStatusUpdates() {
            String qargs;
            // A race that has no server id (0) cannot be searched, so nothing is requested.
            if (race.getWsRaceId() == 0) {
                return;
            }

            WebRequest request = new WebRequest(FenraroApplication.webServiceUrl, this);
            qargs = "";
            qargs = RaceUtils.addOSInfoToQueryArgs(qargs);
            request.setMethod(SearchRacers_Method);
            request.setArgument(qargs);
            request.setPostData(new JsonBuilder().buildSearchRacers (race.getWsRaceId(),
                    "Completed", "DNS|DSQ|DNF", race.getLastWsRacerId()));
            request.setParseResponse (true);
            request.run();
        }

        @Override
        public void webRequestCompleted(WebRequest request, String responseString, Object responseData) {
        }


        @Override
        public Object webRequestParseJsonResponse(WebRequest request, String responseString) {
            long latest = System.currentTimeMillis();

            if (request.getMethod().equals(SearchRacers_Method)) {
                JsonParser jsonParser = new JsonParser();
                RacerList list = jsonParser.parseSearchResponse(responseString);

                // Starts as every local racer with a failed state. Whatever the response does not
                // list ends up cleared below.
                ArrayList<Racer> failedRacers = race.failedRacers();

                for (RacerList.RacerData racerData : list.getRacers()) {
                    final Race race = this.race;
                    // In relay races the server entry is matched by team id, otherwise by racer
                    // id.
                    Racer racer = race.findRacerByWsId(race.relayRace() ? racerData.getWsTeamId() : racerData.getWsRacerId());
                    if (racer != null) {
                        // Skip racers whose status was changed locally within the last 15 seconds
                        if (!racerData.isEqualState(racer) && latest - racer.getStatusUpdateTime() >= 15000) {
                            Log.d("StatusUpdate", String.format("%s:%s",
                                    TextUtils.isEmpty(racerData.getName()) ? Integer.toString(racerData.getBib()) : racerData.getName(),
                                    racerData.getCompleted()));

                            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
                            event.setOptions (262144);
                            event.setRacer (racer);
                            // DNF maps to 16, DSQ to 8, and anything else to 4. The change is
                            // queued as an event rather than applied here.
                            event.setRacerStatus(racerData.isDNF()? 16 : racerData.isDSQ()? 8 : 4);
                            addEvent(event);
                        }
                        // Removed whether or not its state changed. Any racer the server still
                        // lists is therefore never cleared below.
                        failedRacers.remove (racer);
                    }
                }

                for (Racer racer : failedRacers) {

                    Log.d("StatusUpdate", String.format("%s:clear %s, dt %d", racer.getDisplayName(), racer.formatState(), (latest - racer.getStatusUpdateTime())));

                    // Skip racers whose status was changed locally within the last 15 seconds
                    if (latest - racer.getStatusUpdateTime() < 15000) {
                        continue;
                    }

                    // A racer already past the last recorded lap for its distance, or any racer in
                    // a start-only race, is finished directly. Others get a status-0 event so the
                    // clear goes through normal event handling.
                    if (race.recordStartOnly() || race.lastRecordedLapForDistance(racer.getDistance()) < racer.getCurrentLap()) {
                        racer.clearDnsDnfDsq();
                        racer.setFinished(true);
                        racer.save(false, false);
                    }
                    else {
                        RaceEvent event = new RaceEvent (10);
                        event.setOptions (262144);
                        event.setRacer (racer);
                        event.setRacerStatus(0);
                        addEvent(event);
                    }
                 }

                long latestId = jsonParser.parseSearchInfo (responseString);
                Log.d ("StatusUpdate", String.format ("Server last racer id %d, ours %d", latestId, race.getLastWsRacerId()));
                // The server knows racers newer than the highest one merged so far, so the start
                // list is downloaded from that id on.
                if (latestId > race.getLastWsRacerId()) {
                    requestRaceUpdate (race.getLastWsRacerId());
                }
                return list;
            }
            else {// Race download: merge the new racers into the local start list
                try {
                    Log.d("StatusUpdate", "Download race completed");
                    JsonParser jsonParser = new JsonParser();
                    Race wsRace = jsonParser.raceFromJsonString(responseString, Race.UseAs.AsIs);
                    if (wsRace != null) {
                        Log.d("StatusUpdate", String.format("Added %d new racers", mergeStartlistWith (wsRace)));
                        // The downloaded race is only a source for the merge and is deleted once
                        // its racers are copied.
                        Race.deleteRace(wsRace);
                    }
                }
                catch (Exception e) {
                    Log.d("StatusUpdate", String.format("Exception:%s", e.getMessage()));
                }
            }
            return null;
        }

        private void requestRaceUpdate(long lastRacerId) {
            String qargs="raceid=" + race.getWsRaceId() + "&objecttype=all&lastracerid=" + lastRacerId;
            qargs = RaceUtils.addAccountDeviceToQueryArgs(qargs);
            Log.d("StatusUpdate", String.format ("Download race %d", race.getWsRaceId()));
            WebRequest request = new WebRequest(FenraroApplication.webServiceUrl, this);
            request.setMethod(Race_Method);
            request.setArgument (qargs);
            request.setParseResponse (true);
            request.run();
        }

        @Override
        public void webRequestFailed(WebRequest request, String responseString, int resultCode) {
            Log.d("SearchFailed", String.format("Method:%s, failed:%s", request.getMethod(), responseString));
        }

        @Override
        public String webRequestGetPostData(WebRequest request) {
            return null;
        }

        private int mergeStartlistWith(Race wsRace) {
            int count = 0;
            Racer racer;
            Racer localRacer;
            final DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();

            // All inserts and the race save share one transaction. If anything throws,
            // endTransaction runs without success being set, so the whole merge is rolled back.
            database.beginTransaction();
            try {
                for (Racer machineRacer : wsRace._getRacers()) {
                    // Matching is by bib when the race uses bibs and the incoming racer has one;
                    // otherwise it is by name. Matched racers are left untouched.
                    localRacer = race.useBibs() && machineRacer.hasBib() ? race.findRacerByBib(machineRacer.getBib()) :
                            race.findRacerByName(machineRacer.getName());
                    if (localRacer == null) {
                        // The id high-water mark rises even for racers skipped below, so they are
                        // not requested again on the next poll.
                        race.setLastWsRacerId(Math.max(machineRacer.getWsRacerId(), race.getLastWsRacerId()));
                        // Skips a bibless racer once a bib race has started, a racer without a
                        // real distance in a multi-distance race, and a racer without a category
                        // in a multi-category race.
                        if (race.isStarted() && race.useBibs() && !machineRacer.hasBib()) {
                            continue;
                        }
                        if (race.multiDistance() && (machineRacer.getDistance() == null || machineRacer.getDistance().isDefault())) {
                            continue;
                        }
                        if (race.multiCategory() && machineRacer.getCategory() == null) {
                            continue;
                        }

                        Log.d("MERGE", String.format("Add racer:%s", machineRacer.getDisplayName()));
                        machineRacer.setInterval(-1);
                        racer = race.cloneRacer(race, machineRacer, false);
                        racer.setWsRacerId(machineRacer.getWsRacerId());
                        racer.setCheckedIn(machineRacer.checkedIn());
                        if (race.isWaveStart() && machineRacer.getWave() == null) {
                            racer.autoAssignWave();
                        }
                        racer.save(false);
                        ++count;
                        synchAddRacer (racer, false);
                        // The add is recorded as a live action first. Action recording on the new
                        // racer is switched on only after that.
                        LiveAction.recordLiveActionAndIncrementVersion (racer, LiveAction.ActionType.Update);
                        racer.setRecordActions (true);
                    }
                }

                race.save(false);
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
            }
            // Notifications are sent only when something was added and the race is active.
            // Chip-timing races also get EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER.
            if (count > 0) {
                if (race.isRaceActive()) {
                    sendResponse(HttpURLConnection.HTTP_OK);
                    if (race.chipTiming()) {
                        addEvent(new RaceEvent(RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER));
                    }
                }
            }
            return count;
        }
    }

    public class ClientUpdater implements Runnable {
        private final Race race;
        private final Object signalObject;
        private boolean stop;
        private int updateCount;
        private long timeOut;
        private int lss;

        public ClientUpdater(Race race, boolean auto) {

            Log.d ("CLIU", String.format("ClientUpdater:auto=%b", auto));
            stop = false;
            updateCount = 0;
            timeOut = Long.MAX_VALUE;
            lss = 0;
            this.race = race;
            if (auto) {
                timeOut = 10000;
            }
            signalObject = new Object();
        }

        public void setAuto (boolean auto) {
            // Switching to auto triggers an immediate pass. Switching to manual does not interrupt
            // a wait already in progress.
            timeOut = auto ? 10000 : Long.MAX_VALUE;

            if (auto) {
                updateNow(false);
            }
        }

        public void updateNow(boolean forceUpdate) {
            // A non-forced call always wakes the thread. A forced call wakes it only while the
            // message client is connected; otherwise it broadcasts error 1 with the last confirmed
            // sequence.
            if (!forceUpdate || messageClient.isConnected()) {
                synchronized (signalObject) {
                    ++updateCount;
                    signalObject.notify();
                }
            } else {
                broadcastErrorMsg(1, lss);
            }
        }

        public void stop() {
            // stop() goes through updateNow(true), so it wakes the loop only when the client is
            // connected.
            lss = 0;
            stop = true;
            updateNow(true);
        }

        @Override
        public void run() {

            Log.d("CLIU", "Update thread started");

            while (!stop) {

                synchronized (signalObject) {
                    try {
                        // updateCount records notifies that arrive while this thread is busy, so
                        // an updateNow() call is never lost. Any pending count skips the wait and
                        // runs a pass immediately.
                        if (updateCount == 0) {
                            signalObject.wait(timeOut);
                        }
                        updateCount = 0;
                    } catch (InterruptedException e) {
                        Log.d("CLIU", e.toString());
                    }
                }

                try {
                    if (!stop) {
                        // timeOut of Long.MAX_VALUE is manual mode: each pass waits for
                        // updateNow(). Only manual mode broadcasts success (3004) and the
                        // empty-queue error (3). Auto mode pauses 250 ms before each drain.
                        if (timeOut < Long.MAX_VALUE) {
                            Thread.sleep (250);
                        }
                        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
                        ArrayList<Number[]> list = db.getClientQueueTaps();
                        Number[] lastItem = {0l, 0};
                        ArrayList<Tap> listTaps = new ArrayList<Tap>(list.size());

                        if (list.size() > 0) {
                            Log.d("CLIU", String.format("Tap queue size %d", list.size()));
                            int lastSeq = 0;
                            for (Number[] item : list) {
                                // Consecutive queue rows with the same sequence number are sent
                                // once, but lastItem still advances so the repeats are deleted
                                // along with it. Because lastSeq starts at 0, a leading row with
                                // sequence 0 is also treated as a repeat.
                                if (item[1].intValue() == lastSeq) {// Skip all records with same lss
                                    lastItem = item;
                                    continue;
                                }

                                lastSeq = item[1].intValue();

                                Tap tap = findTap(item[1].intValue());

                                if (tap == null) {
                                    continue;
                                }

                                Racer racer = tap.getRacer();
                                if (racer == null) {
                                    continue;
                                }

                                if (messageClient.canDoBatch() && list.size() > 1) {
                                    listTaps.add(tap);
                                    lastItem = item;
                                } else {
                                    String tagName = race.useBibs() ? racer.bibToString() : racer.getName();
                                    boolean status = messageClient.sendTag(tap.getSequenceNumber(), tagName, tap.getTapTime(), tap.getLapNumber());
                                    // On the first failed send, lastItem stays on the last row
                                    // that was sent, so only rows up to that point are deleted.
                                    // The rest remain queued for the next pass.
                                    if (status == false) {
                                        break;
                                    }

                                    lastItem = item;
                                }
                            }

                            if (listTaps.size() > 0) {
                                // A batch is all or nothing: if it fails, lastItem is reset so no
                                // rows are deleted and error code 2 is broadcast.
                                if (!messageClient.sendTags(listTaps)) {
                                    lastItem = new Number[]{0l, 0};
                                }
                            }

                            // lastItem[0] is the queue row id and lastItem[1] its tap sequence. An
                            // id of 0 means nothing was confirmed sent. That happens when the
                            // first send fails or every row was skipped.
                            if ((long)lastItem[0] > 0) {
                                lss = (int)lastItem[1];
                                db.deleteClientQueueTaps((long) lastItem[0]);
                                if (timeOut == Long.MAX_VALUE) {
                                    Intent intent = new Intent(ClientUpdater.class.getName());
                                    intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_UPDATE_COMPLETED);
                                    intent.putExtra("lastsequence", (int) lastItem[1]);
                                    FenraroApplication.getInstance().sendBroadcast(intent);
                                }
                            } else {// Broadcast the error
                                broadcastErrorMsg(2, lss);
                            }
                        } else if (timeOut == Long.MAX_VALUE) {
                            broadcastErrorMsg(3, lss);
                        }
                        sendStatusUpdates();
                    } // stop
                    } catch (Exception e) {
                        Log.d("CLIU", e.toString());
                        if (timeOut == Long.MAX_VALUE) {
                            broadcastErrorMsg(2, lss);
                        }
                    }
                }

            // Clears the reference so a new update thread can be started after this one exits.
            clientThread = null;
            Log.d("CLIU", "Update thread exiting");
        }

        private void sendStatusUpdates() {
            try {
                DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();

                ArrayList<ClientQStatus> list = db.getClientQueueStatusItems();
                Iterator it = list.iterator();
                long deleteId = 0;
                while (it.hasNext()) {
                    ClientQStatus qStatus = (ClientQStatus)it.next();
                    Racer racer = race.findRacer(qStatus.getRacerId());
                    if (racer != null) {
                        String name = race.useBibs() ? racer.bibToString() : racer.getName();
                        if (!messageClient.sendStatus(name, qStatus.getStatus())) {
                            break;
                        }
                    }
                    // deleteId also advances past items whose racer is no longer in the race, so
                    // those are discarded rather than retried. Items after a failed send keep
                    // their place in the queue.
                    deleteId = qStatus.getId();
                }
                if (deleteId > 0) {
                    db.deleteClientQueueStatusItems(deleteId);
                }
            }
            catch (Exception e) {
                Log.d("CLISU", e.toString());
            }
        }

        /**
         * Codes used here: 1 is a forced update while the message client is disconnected, 2 is a
         * failed or aborted send, and 3 is a manual update with nothing queued.
         */
        private void broadcastErrorMsg(int code, int lastSeq) {
            Intent intent = new Intent(ClientUpdater.class.getName());
            intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_UPDATE_FAILED);
            intent.putExtra("code", code);
            intent.putExtra("lastsequence", lastSeq);
            FenraroApplication.getInstance().sendBroadcast(intent);
        }
    }
}
