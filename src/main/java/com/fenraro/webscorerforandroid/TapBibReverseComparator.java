/*
 * Reverses TapBibComparator by swapping its arguments, so racer-less taps come first.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapBibReverseComparator implements Comparator<Tap> {

    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {

        return(new TapBibComparator().compare(rhsTap, lhsTap));
    }
}
