/*
 * Models a queued change to a racer (add, update or delete) stored in the database for live
 * posting. Static helpers create and save these records, and keep racerCache mapping racer id to
 * the Racer object with its newest live id. getRacers turns the stored actions into a racer list
 * and records the last action's id as lastPostedId. deleteAll then removes stored actions up to a
 * given one, resets lastPostedId to -1 and drops the cache entries those actions covered.
 */
package com.fenraro.webscorerforandroid;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LiveAction {
	public enum ActionType {
		/**
		 * The integer codes are stable; fromInteger returns null for a code not listed here.
		 */
		Add(0), Update(1), Delete(2);
		private final int intValue;
		private ActionType(int val) {
			intValue = val;
		}
		public int toInteger() {
			return intValue;
		}
		private static final Map<Integer, ActionType> intToEnum = new HashMap<>();
		
		static {
			for (ActionType action : ActionType.values()) {
				intToEnum.put(action.toInteger(), action);
			}
		}
		
		public static ActionType fromInteger(int i) {
			return intToEnum.get(i);
		}
	}
	
	/**
	 * Stays 0 until a stored id is assigned; callers treat 0 as not stored and skip caching.
	 */
	private long id = 0;
	private long racerId;
	private ActionType action;
	private int wsRacerId;
	private final static HashMap<Long, Racer> racerCache = new HashMap<>();
	/**
	 * -1 means no batch of actions is currently taken for posting.
	 */
	private static long lastPostedid = -1;
	
	public LiveAction(long racerId, ActionType action) {
		this.racerId = racerId;
		this.action = action;
	}

	public static void reset() {
		lastPostedid = -1;
		racerCache.clear();
	}

	public static long getLastPostedId() {
		return lastPostedid;
	}

	public static void setLastPostedId(long id) {
		lastPostedid = id;
	}

	public static void racerUpdated(Racer racer) {
		// Only a racer whose action received a nonzero id is cached, together with that id as its
		// live id.
		LiveAction action = new LiveAction(racer.getId(), ActionType.Update).save();
		if (action.getId() != 0) {
			synchronized (LiveAction.class) {
				racer.setLiveId(action.getId());
				racerCache.put(racer.getId(), racer);
			}
		}
	}

	public static LiveAction recordLiveActionAndIncrementVersion(Racer racer, ActionType action) {
		LiveAction la = recordLiveAction(racer, action);
		incrementLiveVersion();
		return la;
	}

	public static LiveAction recordLiveAction(Racer racer, ActionType action) {
		LiveAction la = recordLiveAction(racer.getId(), action, racer.getWsRacerId());
		if (la.getId() != 0) {
			synchronized (LiveAction.class) {
				racer.setLiveId(la.getId());
				racerCache.put(racer.getId(), racer);
			}
		}
		return la;
	}

	public static LiveAction recordLiveAction(long racerId, ActionType action, int wsRacerId) {
		LiveAction la = new LiveAction(racerId, action);
		// An update for a racer with no remote id is not saved; the returned action keeps id 0, so
		// the Racer overload skips caching.
		if (action == ActionType.Update && wsRacerId == 0) {
			return la;
		}
		la.setWsRacerId(wsRacerId);
		la.save();
		return la;
	}
	
	public static void delete(LiveAction la) {
		FenraroApplication.getInstance().getDatabase().deleteLiveAction(la.getId());
	}
	
	public static void deleteAll(LiveAction maxaction) {
		FenraroApplication.getInstance().getDatabase().deleteAllLiveActions(maxaction);
		synchronized (LiveAction.class) {
			Log.d("DELALL", String.format("Reset LiveAction.LastPostedId (was %d)", getLastPostedId()));
			setLastPostedId(-1);
			// A null limit clears the whole cache. Otherwise only racers whose live id is at or
			// below the limit are removed: with limit 10, a racer at 8 goes and one at 12 stays,
			// because its later change is still pending.
			if (maxaction == null) {
				racerCache.clear();
			}
			else {
				Iterator<Map.Entry<Long, Racer>> iterator = racerCache.entrySet().iterator();
                int count = 0;
				while (iterator.hasNext()) {
					if (iterator.next().getValue().getLiveId() <= maxaction.getId()) {
						iterator.remove();
						count += 1;
					}
				}
				Log.d("DELALL", String.format("Removed %d entries from cache, %d left", count, racerCache.size()));
			}
		}
	}

	public static long getCount() {
		return FenraroApplication.getInstance().getDatabase().getLiveActionCount();
	}
	
	public static ArrayList<LiveAction> getLiveActions() {
		return FenraroApplication.getInstance().getDatabase().getLiveActions();
	}

	/**
	 * Returns null for an empty list and leaves lastPostedId unchanged. Otherwise each action
	 * appends one racer to riders, so a racer changed twice appears twice. Cached racers are
	 * preferred over race.findRacer, and an action whose racer cannot be found adds nothing. A
	 * delete adds a placeholder racer marked deleted that carries only the remote id and the
	 * default distance. The action returned is the list's last element.
	 */
	public static LiveAction getRacers(Race race, ArrayList<Racer> riders) {
		ArrayList<LiveAction> actions =  FenraroApplication.getInstance().getDatabase().getLiveActions();
		if (actions.isEmpty()) {
			return null;
		}
		setLastPostedId(actions.get(actions.size() - 1).getId());
		Log.d("GETR", String.format("Set LiveAction.LastPostedId = %d", getLastPostedId()));
		Racer racer;
		for (LiveAction action : actions) {
			if (action.getAction() != ActionType.Delete) {
				synchronized (LiveAction.class) {
					racer = racerCache.get(action.getRacerId());
				}
				if (racer == null) {
					Log.d("GETRS", String.format("Racer (%d) %d not in cache", action.getId(), action.getRacerId()));
					racer = race.findRacer(action.getRacerId());
				}
			}
			else {
				racer = null;
			}
			if (racer != null) {
				riders.add(racer);
			}
			else if (action.getAction() == ActionType.Delete) {
				racer = new Racer(race);
				racer.setDeleted(true);
				racer.setDistance(race.getDefaultDistance());
				racer.setWsRacerId(action.getWsRacerId());
				riders.add(racer);
			}
		}
		return actions.get(actions.size() - 1);
	}
	
	/**
	 * Does nothing when no race timer exists.
	 */
	public static void incrementLiveVersion() {
		RaceTimer rt = FenraroApplication.getInstance().getRaceTimer();
		if (rt != null) {
			rt.incrementLiveVersion();
		}
	}

	/**
	 * Returns this so creation and saving can be chained, as racerUpdated does.
	 */
	public LiveAction save()  {
		FenraroApplication.getInstance().getDatabase().insertLiveAction(this);
		return this;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRacerId() {
		return racerId;
	}

	public void setRacerId(long racerId) {
		this.racerId = racerId;
	}

	public ActionType getAction() {
		return action;
	}

	public void setAction(ActionType action) {
		this.action = action;
	}

	public int getWsRacerId() {
		return wsRacerId;
	}

	public void setWsRacerId(int wsRacerId) {
		this.wsRacerId = wsRacerId;
	}
}
