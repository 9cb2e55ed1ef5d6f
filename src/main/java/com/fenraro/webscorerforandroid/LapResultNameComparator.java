/*
 * Sorts results by racer name, ignoring case. Empty names sort after non-empty ones, and results
 * with no racer sort last.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

/************************************************************************
 * LapResultNameComparator
 * This class is used for sorting results by racer / team name
 *
 *****************************************************/

class LapResultNameComparator implements Comparator<LapResult> {

    @Override
    public int compare(LapResult oo1, LapResult oo2) {
        Racer f1 = oo1.getRacer();
        Racer f2 = oo2.getRacer();

        if (f1 != null && f2 != null)
        {
            String n1 = f1.getName();
            String n2 = f2.getName();
            // Two empty names return 0. The third branch is reached only when n2 is empty and n1
            // is not, so "Ann" against "" gives -1 and "Ann" sorts first.
            if (!n1.isEmpty() && !n2.isEmpty())
                return n1.compareToIgnoreCase(n2);
            else
            if (n1.isEmpty() && !n2.isEmpty())
                return 1;
            else
            if (!n1.isEmpty())
                return -1;
            else
                return 0;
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
