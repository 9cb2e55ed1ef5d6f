package com.fenraro.webscorerforandroid;

import java.util.Comparator;

/************************************************************************
 * LapResultLapTimeComparator
 * This comparator is used for sorting LapResuls by their lap time
 *****************************************************/

class LapResultLapTimeComparator implements Comparator<LapResult> {

    @Override
    public int compare(LapResult r1, LapResult r2) {
        // A zero lap time counts as missing and sorts after real times.
        int res =  LapResult.compareLongs(r1.getLapTime(), r2.getLapTime());

        if (res == 0)
        {
            // if the lap times are equal, then re-compare by raacers' bib
            Racer f1 = r1.getRacer();
            Racer f2 = r2.getRacer();
            if (f1 != null && f2 != null)
            {
                // Numeric bibs are subtracted here, so a zero bib sorts first, unlike in
                // LapResultBibComparator. Results without a racer sort last.
                res = f1.race.isAlphaNumBibs() ? f1.compareTextBib(f2) : f1.getIntBib() - f2.getIntBib();
            }
            else
            if (f1 == f2)
                res = 0;
            else
            if (f1 == null)
                res = 1;
            else
                res = -1;
        }
        return res;
    }
}
