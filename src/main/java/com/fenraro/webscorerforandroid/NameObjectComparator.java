/*
 * Orders NameObjects by name: empty names go last, a name equal to NameObject.mtr (ignoring case)
 * goes first, and the rest compare either alphabetically ignoring case or through
 * RaceUtils.compareStringNumeric, as chosen at construction. For example, names "", "b", mtr and
 * "A" sort as mtr, "A", "b", "".
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

//
// The NameObjectComparator class is used to sort name objects
//
class NameObjectComparator implements Comparator<NameObject> {

    public enum CompareOption {
        StringCompare,
        NumericCompare
    }
    private final CompareOption compareOption;

    /**
     * Defaults to case-insensitive string order.
     */
    public NameObjectComparator() {
        this.compareOption = CompareOption.StringCompare;
    }

    public NameObjectComparator(CompareOption compareOption) {
        this.compareOption = compareOption;
    }

    @Override
    public int compare(NameObject n1, NameObject n2) {
        final String s1 = n1.getName();
        final String s2 = n2.getName();

        // Empty names sort after non-empty ones
        if (s1.isEmpty() || s2.isEmpty()) {
            if (s1.isEmpty() && !s2.isEmpty()) {
                return 1; // Put the empty string last
            } else if (!s1.isEmpty()) {
                return -1;
            } else {
                return 0;
            }
        }

        final int m1 = s1.compareToIgnoreCase(NameObject.mtr);
        final int m2 = s2.compareToIgnoreCase(NameObject.mtr);
        // Two copies of the special name compare equal, so neither is put ahead of the other.
        if (m1 == 0 && m2 == 0) {
            return 0;
        }
        if (m1 == 0) {
            return -1;
        }
        if (m2 == 0) {
            return 1;
        }

        if (compareOption == CompareOption.StringCompare) {
            return s1.compareToIgnoreCase(s2);
        } else {
            return RaceUtils.compareStringNumeric(s1, s2);
        }
    }

}
