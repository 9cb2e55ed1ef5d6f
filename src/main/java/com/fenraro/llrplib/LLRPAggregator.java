/*
 * Merges tag sightings from LLRP access reports into one record per tag and passes finished
 * records to onTagReceived, which does nothing until a subclass overrides it. Records are keyed by
 * the tag's hex string. onTagDetected merges into tagMap while holding synchObject. reportTags
 * drains entries under the same lock, then sorts them and delivers them outside it. When not
 * polling, start runs reportTags every 250 ms and stop cancels the timer and flushes every entry;
 * when polling, no timer runs and each incoming report flushes the whole map at once.
 */
package com.fenraro.llrplib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LLRPAggregator implements LLRPEndpoint.TagAggregator {

    public static final int AGGREGATE_PERIOD = 500;
    /**
     * Minimum age in ms, measured from the record's getTimeStamp, before the timer reports an
     * entry; forced reports ignore it.
     */
    private int interval = AGGREGATE_PERIOD;
    private Timer timer;
    private final boolean polling;
    /**
     * Passed to TagDataComparator on every report to choose the delivery order.
     */
    private boolean bestDetect = false;
    /**
     * Must only be touched while holding synchObject, because the timer thread and the report
     * thread both use it.
     */
    private final HashMap<String, LLRPROAccessReport.TagData> tagMap = new HashMap<>();
    /**
     * Lock for tagMap; because it is public, outside code that synchronizes on it also blocks
     * merging and reporting.
     */
    public final Object synchObject;


    public LLRPAggregator(boolean isPolling) {
        polling = isPolling;
        synchObject = new Object();
    }

    public boolean isBestDetect() {
        return bestDetect;
    }

    public void setBestDetect(boolean bestDetect) {
        this.bestDetect = bestDetect;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int msec) {
        // Clamped to the 250 ms timer period, so setInterval(100) stores 250.
        interval = Math.max(msec, 250);
    }
    private String formatTagData(String tag, LLRPROAccessReport.TagData tagData) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        // Timestamps are divided by 1000 before building a Date, so a stored value of 1,500,000
        // becomes Date(1500), 1.5 s after the epoch.
        Date firstSeen = new Date(tagData.getFirstSeenTimeStamp() / 1000);
        Date lastSeen = new Date(tagData.getLastSeenTimeStamp() / 1000);
        return String.format("%s %s %s %d %d", tag, fmt.format(firstSeen), fmt.format(lastSeen),
                             tagData.getTagSeenCount(),tagData.getAntennaId());
    }

    public void start() {
        // A second start while a timer exists does nothing, so ticks never double up.
        if (timer == null) {
            if (!polling) {
                timer = new Timer();

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        reportTags(false);
                    }
                };
                // The period stays 250 ms whatever interval is, so an entry goes out on the first
                // tick after it has aged interval ms.
                timer.scheduleAtFixedRate(timerTask, 0, 250);
                Log.d("Aggregator", "Tag aggregator started");
            }
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            // Cleared before flushing so a later start can create a fresh timer; in polling mode
            // timer is always null and stop does nothing.
            timer = null;
            reportTags(true);
            Log.d("Aggregator", "Tag aggregator stopped");
        }
    }

    @Override
    public void onTagDetected(LLRPROAccessReport accessReport, LLRPEndpoint endpoint) {
        ArrayList<LLRPROAccessReport.TagData> tags = accessReport.getTags();
        if (tags != null) {
            for (LLRPROAccessReport.TagData data : tags) {
                // Set before the merge so a first sighting is stored with its reader address.
                data.setReaderAddress(endpoint.getHostAddress());
                final String hex = LLRPUtils.bytesToHexString(data.getTag());
                synchronized (synchObject) {
                    final LLRPROAccessReport.TagData newTagData = tagMap.get(hex);
                    // On a first sighting the report's own TagData object is stored, and its
                    // best-seen time starts at its first-seen time.
                    if (newTagData == null) {
                        data.setHexTag(hex);
                        data.setBestSeenTimeStamp(data.getFirstSeenTimeStamp());
                        tagMap.put(hex, data);
                    } else {
                        // Counts add up and the last-seen time follows the newest report; a stored
                        // count of 3 plus a report count of 2 gives 5.
                        newTagData.setTagSeenCount(newTagData.getTagSeenCount() + data.getTagSeenCount());
                        newTagData.setLastSeenTimeStamp(data.getLastSeenTimeStamp());
                        // Only a strictly higher RSSI moves the peak, best-seen time, reader
                        // address and antenna; an equal reading keeps the earlier one.
                        if (data.getPeakRSSI() > newTagData.getPeakRSSI()) {
                            newTagData.setPeakRSSI(data.getPeakRSSI());
                            newTagData.setBestSeenTimeStamp(data.getFirstSeenTimeStamp());
                            newTagData.setReaderAddress(data.getReaderAddress());
                            newTagData.setAntennaId(data.getAntennaId());
                        }
                    }
                }
            }
            if (polling) {
                // In polling mode every report forces out all entries, so nothing waits for
                // interval.
                reportTags(true);
            }
        }
    }

    @Override
    public void onError(EndPoint.EndpointState endpointState, String s, LLRPEndpoint llrpEndpoint) {

    }

    @Override
    public void onStateChange(EndPoint.EndpointState endpointState, LLRPEndpoint llrpEndpoint) {

        // States other than Active and Disconnected leave the timer as it is.
        if (endpointState == EndPoint.EndpointState.Active) {
            start();
        } else if (endpointState == EndPoint.EndpointState.Disconnected) {
            stop();
        }
    }

    private void reportTags(boolean force) {
        ArrayList<LLRPROAccessReport.TagData> filteredTags = new ArrayList<>();
        // Matching entries are removed while the lock is held, so no record is reported twice;
        // callbacks run after the lock is released.
        synchronized (synchObject) {
            Iterator<Map.Entry<String, LLRPROAccessReport.TagData>> it = tagMap.entrySet().iterator();
            while (it.hasNext()) {
                LLRPROAccessReport.TagData tagData = it.next().getValue();
                // An entry merged 600 ms ago with interval 500 is taken; one merged 300 ms ago
                // stays for a later tick.
                if (force || System.currentTimeMillis() - tagData.getTimeStamp() >= interval) {
                    filteredTags.add(tagData);
                    it.remove();
                }
            }
        }
        Collections.sort(filteredTags, new TagDataComparator(bestDetect));
        for (LLRPROAccessReport.TagData tagData : filteredTags) {
            onTagReceived(tagData);
        }
    }

    /**
     * Runs on the timer thread for timed reports, or on the calling thread for polling and stop.
     */
    public void onTagReceived(LLRPROAccessReport.TagData tagData) {

    }

    @Override
    public void onDisconnected(Connection connection, LLRPEndpoint endpoint) {
    }
}
