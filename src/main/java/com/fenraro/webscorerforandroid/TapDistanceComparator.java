/*
 * Orders taps by their racer's distance name, case-insensitively, then by sequence number;
 * racer-less taps go last and tie with each other.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapDistanceComparator implements Comparator<Tap> {

    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {

        if ((lhsTap.getRacer() == null) && (rhsTap.getRacer() == null)) {
            return(0);
        }

        if ((lhsTap.getRacer() != null) && (rhsTap.getRacer() == null)) {
            return(-1);
        } else if ((lhsTap.getRacer() == null) && (rhsTap.getRacer() != null)) {
            return(1);
        }

        // Example: the names are compared as text, so a distance named 10k sorts before one named
        // 5k.
        int result = lhsTap.getRacer().getDistance().getName().compareToIgnoreCase(rhsTap.getRacer().getDistance().getName());
        if (result == 0) {
            result = lhsTap.getSequenceNumber() - rhsTap.getSequenceNumber();
        }
        return(result);
    }
}
