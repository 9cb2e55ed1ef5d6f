/*
 * Runs a daemon worker thread that downloads the registered self-timed race list from the web
 * service, then fetches each listed race, saves it locally and broadcasts an update. doUpdates
 * starts at most one worker, throttled unless forced, while startTimer and stopTimer share a
 * reference-counted repeating timer that forces passes. The worker loop runs a request
 * synchronously in each pass, and the request callbacks move updateState from DownloadList to
 * DownloadRace, drain the races queue and set stopped to end the loop. setPaused and stopUpdates
 * notify signalObject to wake a paused worker.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RaceUpdater implements Runnable, WebRequest.WebRequestListener {

	/**
	 * The two phases of a pass; downloadRaces dispatches on this at each loop iteration.
	 */
	private enum UpdateState {
		DownloadList,
		DownloadRace
	}
	
	private UpdateState 		updateState = UpdateState.DownloadList;
	private Thread  			updateThread;
	private final Object 		signalObject = new Object();
	private final Object		lockObject = new Object();
	/**
	 * Queue filled by the list phase; downloadNextRace takes index 0 each time, so races download
	 * in list order.
	 */
	private ArrayList<RaceHeader> races = new ArrayList<RaceHeader>(10);
	/**
	 * Starts true so the first doUpdates can launch a thread; only doUpdates clears it, and every
	 * path that ends a pass sets it.
	 */
	private boolean 			stopped = true;
	private boolean 			paused;
	private int 				startCount;
	private Timer 				timer;
	/**
	 * Set only when a pass ends through webRequestCompleted, so a failed pass does not delay the
	 * next unforced start.
	 */
	private long 				lastUpdate;
	
	public static final int 	UPDATER_RACE_UPDATED = 1;
	public static final long	UPDATER_MIN_INTERVAL = 60000;
	
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		Log.d("UPDATER", paused ? "Paused" : "Resumed");
		if (!paused)
			synchronized (signalObject)	{
				signalObject.notify();
			}
	}
	
	public void doUpdates(boolean force) {
		doUpdates(force, UPDATER_MIN_INTERVAL);
	}

	public void doUpdates(boolean force, long minulseBetweenRatsDownloads) {
		synchronized (lockObject) {
			// Returns while a pass is still running or its worker thread has not yet exited, so at
			// most one worker thread exists.
			if (!FenraroApplication.getInstance().hasValidAccount() || paused || !stopped
					|| (updateThread != null && updateThread.isAlive()))
				return;
			// Example: with the default 60000 ms interval, a call 45000 ms after lastUpdate
			// returns without starting a thread.
			if (!force) {
				long ms = System.currentTimeMillis() - lastUpdate;
				if (ms < minulseBetweenRatsDownloads)
					return;
			}
			updateState = UpdateState.DownloadList;
			updateThread = new Thread(this);
			updateThread.setName("RaceUpdater");
			updateThread.setDaemon(true);
			stopped = false;
			updateThread.start();
		}
	}

	public void stopUpdates() {
		synchronized (signalObject)	{
			stopped = true;
			signalObject.notify();
		}
	}
	
	public void startTimer(long seconds) {
		synchronized (lockObject) {
			// Each startTimer needs a matching stopTimer; later calls only bump the count and keep
			// the first period.
			++startCount;
			if (timer != null)
				return;

			Log.d("UPDATER", String.format("Start update timer:%ds", seconds));

			timer = new Timer();
	
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					doUpdates(true);
				}
			};
	
			// Fires at once, then repeats with a 10 s floor, so seconds=5 gives a 10000 ms period.
			timer.scheduleAtFixedRate(timerTask, 0, Math.max(seconds, 10) * 1000);
		}
	}

	public void stopTimer() {
		synchronized (lockObject) {
			// Surplus stopTimer calls reset the count to 0 instead of letting it go negative.
			if (--startCount <= 0) {
				Log.d("UPDATER", "Stop update timer");
				startCount = 0;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		}
	}

	@Override
	public void run() {
		Log.d("UPDATER", "Update thread started");
		try {
			while (!stopped) {
				synchronized (signalObject) {
					// Waits once per check; after a wake from stopUpdates, the stopped test below
					// skips the download.
					if (paused) {
						try {
							signalObject.wait();
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}
				if (!stopped) {
					downloadRaces();
				}
			}
		}
		catch (Exception e) {
			Log.d("UPDATER", e.toString());
		}
		finally {
			stopped = true;
			paused = false;
		}
		
		Log.d("UPDATER", "Update thread exiting");
	}
	
	private void downloadRaces() {
		if (updateState == UpdateState.DownloadList) {
			downloadRaceList();
		}
		else if (updateState == UpdateState.DownloadRace) {
			downloadNextRace();
		}
		else {
			stopped = true;
		}
	}
	
	private void downloadRaceList() {
		
		// send web request
		WebRequest request = new WebRequest(FenraroApplication.webServiceUrl, this);
		
		String args = "registered=1";
		args = RaceUtils.addAccountDeviceToQueryArgs(args);
				
		request.setMethod("selftimed");
		request.setArgument(args);
		request.setPostData(null);
		request.setParseResponse(true);
		
		// run synchronously now, we're as a worker thread
		request.run();
	}

	private void downloadNextRace() {
		synchronized (lockObject) {
			if (races.size() == 0) {
				stopped = true;
				return;
			}
		}
		
		// send web request
		WebRequest request = new WebRequest(FenraroApplication.webServiceUrl, this);
		
		String args = String.format(Locale.ENGLISH, "raceid=%d&objecttype=all&usage=1", races.get(0).getWsRaceId());
		args = RaceUtils.addAccountDeviceToQueryArgs(args);
				
		// The race leaves the queue before its request runs, so a race whose download fails is
		// skipped rather than retried.
		races.remove(0);
		
		request.setMethod("results");
		request.setArgument(args);
		request.setPostData(null);
		request.setParseResponse(true);
		
		// run synchronously now, we're as a worker thread
		request.run();
	}

	@Override
	public Object webRequestParseJsonResponse(WebRequest request,
			String postData) {
		// The list phase fills the shared races list in place, which is what downloadNextRace then
		// consumes.
		if (updateState == UpdateState.DownloadList) {
			races.clear();
			JsonParser parser = new JsonParser();
			parser.raceListFromJsonString(postData, races, false);
			return races;
		}
		else {
			JsonParser parser = new JsonParser();
			return parser.raceFromJsonString(postData, Race.UseAs.AsIs);
		}
	}

	@Override
	public void webRequestCompleted(WebRequest request, String url,
			Object response) {
		
		if (updateState == UpdateState.DownloadList) {
			Log.d("UPDATER", String.format("Download registration list completed, %d races", races.size()));
			
			synchronized (lockObject) {
				if (races.size() > 0) {
					updateState = UpdateState.DownloadRace;
				}
				else {
					lastUpdate = System.currentTimeMillis();
					stopped = true;
				}
			}
		}
		else {
			Race race = (Race)response;

			Log.d("UPDATER", String.format("Downloaded registration %d", race.getWsRaceId()));
			
			FenraroApplication app = FenraroApplication.getInstance();
			// With no stored account id, the app adopts the one carried by the downloaded race and
			// commits it.
			if (app.getAccountId() != 0)
				race.setAccountId(app.getAccountId());
			else {
				app.setAccountId(race.getAccountId());
				app.commitAccount();
			}

			DatabaseOpenHelper db = app.getDatabase();
			Race existingRace = db.getOtherRaceByFenraroId(race.getWsRaceId(), race.getId(), app.getAccountId(), 0);
			// Any other local copy with the same fenraro id is deleted so the saved race takes
			// its place.
			if (existingRace != null && existingRace.getId() != race.getId()) {
				db.deleteRace(existingRace);
			}
			
			race.setSelfTimed(true);
			race.setType(0);
			race.save(false);
			
			broadcastRegistrationUpdated();
			
			synchronized (lockObject) {
				if (races.size() == 0) {
					lastUpdate = System.currentTimeMillis();
					stopped = true;
				}
			}
		}
	}

	@Override
	public void webRequestFailed(WebRequest request, String url, int errorCode) {

		Log.d("UPDATER", url);
		
		// A failed list download, or any failure while offline, empties the queue and ends the
		// pass; a race failing while the network is up just moves on to the next.
		if (!AsyncWebRequest.networkAvailable() || updateState == UpdateState.DownloadList) {
			synchronized (lockObject) {
				races.clear();
				stopped = true;
			}
		}
	}

	@Override
	public String webRequestGetPostData(WebRequest request) {
		return null;
	}

	private void broadcastRegistrationUpdated() {
		// notify anyone who cares
		Intent intent = new Intent(RaceUpdater.class.getName());
		// Receivers match the class name as the action and read eventtype from the extras.
		intent.putExtra("eventtype", UPDATER_RACE_UPDATED);
		FenraroApplication.getInstance().sendBroadcast(intent);
	}
}
