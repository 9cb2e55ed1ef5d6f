package com.fenraro.webscorerforandroid;

import java.util.Comparator;

/**
 * Orders laps by time, placing laps without a time (0) last.
 */

class LapTimeComparator implements Comparator<Lap> {


    @Override
    public int compare(Lap lap1, Lap lap2) {

        // Zero means no time and sorts after any positive time, so 5, 0, 3 sorts as 3, 5, 0. Two
        // zeros compare equal.
        long left = lap1.getTime();
        long right = lap2.getTime();
        if ( left == 0 && right > 0 )
            return 1;
        if ( right == 0 && left > 0 )
            return -1;
        return Long.compare(left,right);
    }
}
