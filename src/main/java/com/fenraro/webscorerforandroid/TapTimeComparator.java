/*
 * Orders taps by tap time, earliest first, and orders equal times by sequence number.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapTimeComparator implements Comparator<Tap> {
    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {
        int result = (int)(lhsTap.getTapTime() - rhsTap.getTapTime());

        if (result == 0) {
            result = lhsTap.getSequenceNumber() - rhsTap.getSequenceNumber();
        }

        return(result);
    }
}
