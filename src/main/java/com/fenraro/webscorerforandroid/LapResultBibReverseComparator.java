/*
 * Reverses the ascending bib order by swapping the operands. Results with no racer come first, and
 * zero bibs come before positive ones, since compareLongs(5, 0) returns -1.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class LapResultBibReverseComparator implements Comparator<LapResult> {

    @Override
    public int compare(LapResult r1, LapResult r2) {
        Racer f1 = r1.getRacer();
        Racer f2 = r2.getRacer();
        if (f1 != null && f2 != null)
        {
            if (f1.race.isAlphaNumBibs())
                return f2.compareTextBib(f1);
            return LapResult.compareLongs(f2.getIntBib(), f1.getIntBib());
        }
        else
        if (f1 == f2)
            return 0;
        else
        if (f1 == null)
            return -1;
        else
            return 1;
    }
}
