/*
 * Orders taps by racer bib, putting taps without a racer after those with one, and breaks ties by
 * tap time.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapBibComparator implements Comparator<Tap> {

    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {
        int result = 0;

        if ((lhsTap.getRacer() != null) && (rhsTap.getRacer() == null)) {
            return(-1);
        } else if ((lhsTap.getRacer() == null) && (rhsTap.getRacer() != null)) {
            return(1);
        } else if (lhsTap.getRacer() == null) {
            return(0);
        }

        Race race = lhsTap.getRace();
        // The left tap's race picks the mode: text bibs case-insensitively, or numeric bibs by
        // difference, so bib 12 sorts before 105.
        if (race.isAlphaNumBibs()) {
            result = lhsTap.getRacer().getTextBib().compareToIgnoreCase(rhsTap.getRacer().getTextBib());
        } else {
            result = lhsTap.getRacer().getIntBib() - rhsTap.getRacer().getIntBib();
        }

        if (result == 0) {
            result = (int)(lhsTap.getTapTime() - rhsTap.getTapTime());
        }
        return(result);
    }
}
