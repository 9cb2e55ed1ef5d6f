package com.fenraro.webscorerforandroid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RaceTimer implements WebRequest.WebRequestListener {

    private final int[] updateIntervals = { 10000, 30000, 60000, Integer.MAX_VALUE };
    private final int[] postIntervals = { 5000, 10000, 20000, 30000 };
    
    private int updateInterval;
    private boolean useSameTimeOption;
    
    private UpdatePoller updatePoller;
    private LiveUpdater liveUpdater;
    private StatusPoller statusPoller;
    
    private Thread pollThread;
    private Thread statusThread;
    
    private Race race;

    private final AtomicInteger liveVersion;
    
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
            sendReceiveTapsCompleted(300, null);
        }

        else if (request.getRequestType() == 2 ) {
        	
        	// A positive live version from the partial results is confirmed back with a type 3
        	// request, whose completion fires event 301.
        	int liveVersion = syncTapsFromPartialResults( (ArrayList<PartialResult> )parsedJsonData);
        	
        	if ( liveVersion > 0)
        		confirmOrderData(liveVersion);
        }
 
        else if (request.getRequestType() == 3 ) {
            sendReceiveTapsCompleted(301, null);
        }

    }



    @Override
    public void webRequestFailed(WebRequest request, String error, int status) {

        // Failures of type 1 report event 300. Every other type, including 2 and 3, reports 301
        // with the error.
        if (request.getRequestType() == 1)       
            sendReceiveTapsCompleted(300, error);
        else
        	sendReceiveTapsCompleted(301, error);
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
                
                evt = new RaceEvent(1005);
                evt.setRace( race ) ;
                evt.setOptions(2048);
                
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
	            	msg.putExtra("eventtype", 3002);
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
            
        	// Listeners of a final update get eventtype 3002 with the failure status. On success
        	// the same broadcast carries status 0.
        	if ( finalUpdate ) {
	        	Intent msg = new Intent(LiveUpdater.class.getName());
	        	msg.putExtra("eventtype", 3002);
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
    
    
    
    class SettingsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
			int msg = intent.getIntExtra("eventtype", -1);

			if (msg == 3000) {
	            FenraroApplication app = FenraroApplication.getInstance();
	            // The default 1 gives 30000 ms. The stored index is capped at the last entry,
	            // which turns polling off for later starts.
	            updateInterval = Math.min( app.getPreferences().getInt("UpdateInterval", 1), updateIntervals.length - 1);
	            
	            // Wakes a running poller so the new interval applies now.
	            if ( updatePoller != null)
	                updatePoller.resetTimeout();
	            
	            useSameTimeOption = app.getPreferences().getBoolean("ShowOnlySameTime", false);
			}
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
    
    
}
