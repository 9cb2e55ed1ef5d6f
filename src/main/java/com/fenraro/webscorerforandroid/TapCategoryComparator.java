/*
 * Orders taps by racer category name, case-insensitively, then by sequence number.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapCategoryComparator implements Comparator<Tap> {

    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {
        int result = 0;

        // Taps without a racer sort after those with one, and two racer-less taps compare equal
        // without the sequence tie-break.
        if ((lhsTap.getRacer() == null) && (rhsTap.getRacer() == null)) {
            return 0;
        }

        if ((lhsTap.getRacer() != null) && (rhsTap.getRacer() == null)) {
            return(-1);
        } else if ((lhsTap.getRacer() == null) && (rhsTap.getRacer() != null)) {
            return(1);
        }

        Category lhsCategory = lhsTap.getRacer().getCategory();
        Category rhsCategory = rhsTap.getRacer().getCategory();
        // Racers with no category sort after those with one. Two racers without a category leave
        // result 0, so sequence number decides.
        if ((lhsCategory != null) && (rhsCategory != null)) {
            result = lhsCategory.getName().compareToIgnoreCase(rhsCategory.getName());
        } else if (lhsCategory != null) {
            result = -1;
        } else if (rhsCategory != null) {
            result = 1;
        }

        if (result == 0) {
            result = lhsTap.getSequenceNumber() - rhsTap.getSequenceNumber();
        }
        return(result);
    }
}
