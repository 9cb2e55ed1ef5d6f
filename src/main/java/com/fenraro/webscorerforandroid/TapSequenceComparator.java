/*
 * Orders taps by ascending sequence number, e.g. 3 before 7, with no further tie-break.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapSequenceComparator implements Comparator<Tap> {

    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {
        return(lhsTap.getSequenceNumber() - rhsTap.getSequenceNumber());
    }
}
