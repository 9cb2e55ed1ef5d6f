/*
 * Orders standings by ascending place, so Collections.min finds the lowest place.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class SeriesResultComparator implements Comparator<SeriesResult> {
    @Override
    public int compare(SeriesResult resultA, SeriesResult resultB) {
        return resultA.getPlace() - resultB.getPlace();
    }
}
