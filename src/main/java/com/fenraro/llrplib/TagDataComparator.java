/*
 * Orders tag reads earliest first by one timestamp, either best-seen or first-seen, as chosen once
 * at construction.
 */
package com.fenraro.llrplib;

import java.util.Comparator;

/**
 * Comparator for tag data that compares first time seen or best time detected
 */

public class TagDataComparator implements Comparator<LLRPROAccessReport.TagData> {

    private final boolean bestDetect;

    public TagDataComparator() {
        this.bestDetect = false;
    }
    public TagDataComparator(boolean bestDetect) {

        this.bestDetect = bestDetect;
    }

    @Override
    public int compare(LLRPROAccessReport.TagData tagData0, LLRPROAccessReport.TagData tagData1) {
        long time0;
        long time1;
        if (bestDetect) {
            time0 = tagData0.getBestSeenTimeStamp();
            time1 = tagData1.getBestSeenTimeStamp();
        }
        else {
            time0 = tagData0.getFirstSeenTimeStamp();
            time1 = tagData1.getFirstSeenTimeStamp();
        }

        // Only the sign of the difference is returned, since the int result cannot hold a long
        // difference; for example, times 100 and 250 give -150 and so -1.
        long timeDiff = time0 - time1;
        if (timeDiff < 0)
            return -1;
        if (timeDiff > 0)
            return 1;
        return 0;
    }
}
