/*
 * Sorts results by racer bib in ascending order. Races with alphanumeric bibs use the text
 * comparison; others use compareLongs, which puts a zero bib after positive ones. Results with no
 * racer go last.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

/************************************************************************
 * LapResultBibComparator
 * This class is used for sorting results by bib number
 *****************************************************/

class LapResultBibComparator implements Comparator<LapResult> {

    @Override
    public int compare(LapResult r1, LapResult r2) {
        Racer f1 = r1.getRacer();
        Racer f2 = r2.getRacer();
        if (f1 != null && f2 != null)
        {
            if (f1.race.isAlphaNumBibs())
                return f1.compareTextBib(f2);
            return LapResult.compareLongs(f1.getIntBib(), f2.getIntBib());
        }
        else
        if (f1 == f2)
            return 0;
        else
        if (f1 == null)
            return 1;
        else
            return -1;
    }
}
