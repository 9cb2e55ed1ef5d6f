/*
 * Orders distance names case-insensitively, putting empty names last and a name equal to "Overall"
 * (ignoring case) ahead of every other non-empty name. Both arguments must be non-null.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class SeriesDistanceComparator implements Comparator<String> {
    @Override
    public int compare(String distance1, String distance2) {
        if (distance1.isEmpty() || distance2.isEmpty()) {
            if (distance1.isEmpty() && !distance2.isEmpty())
                return 1;
            if (!distance1.isEmpty())
                return -1;
            return 0;
        }

        int result = distance1.compareToIgnoreCase(distance2);
        // The Overall check runs only when the names differ, so "Overall" against "overall" still
        // returns 0.
        if (result != 0) {
            //Overall is always first
            if (distance1.compareToIgnoreCase("Overall") == 0)
                return -1;
            if (distance2.compareToIgnoreCase("Overall") == 0)
                return 1;
        }
        return result;
    }
}
