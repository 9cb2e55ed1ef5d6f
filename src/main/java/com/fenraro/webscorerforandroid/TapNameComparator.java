/*
 * Orders taps by racer name, case-insensitively, then by tap time, with taps lacking a racer
 * placed last.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapNameComparator implements Comparator<Tap> {

    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {
        int result = 0;

        if ((lhsTap.getRacer() != null) && (rhsTap.getRacer() == null)) {
            return(-1);
        } else if ((lhsTap.getRacer() == null) && (rhsTap.getRacer() != null)) {
            return(1);
        } else if (lhsTap.getRacer() == null) {

            if ((lhsTap.getRfidTag() != null) && (rhsTap.getRfidTag() != null)) {
                return(lhsTap.getRfidTag().compareToIgnoreCase(rhsTap.getRfidTag()));
            }

            return(0);
        }

        result = lhsTap.getRacer().getName().compareToIgnoreCase(rhsTap.getRacer().getName());
        if (result == 0) {
            result = (int)(lhsTap.getTapTime() - rhsTap.getTapTime());
        }
        return(result);
    }
}
