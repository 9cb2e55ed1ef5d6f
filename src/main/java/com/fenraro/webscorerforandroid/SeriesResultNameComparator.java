/*
 * Orders standings alphabetically by name with String.compareToIgnoreCase, ignoring letter case.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class SeriesResultNameComparator implements Comparator<SeriesResult> {
    @Override
    public int compare(SeriesResult resultA, SeriesResult resultB) {
        return resultA.getName().compareToIgnoreCase(resultB.getName());
    }
}
