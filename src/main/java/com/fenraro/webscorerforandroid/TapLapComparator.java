/*
 * Orders taps by lap number, then by sequence number within a lap.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class TapLapComparator implements Comparator<Tap> {
    @Override
    public int compare(Tap lhsTap, Tap rhsTap) {
        int result = lhsTap.getLapNumber() - rhsTap.getLapNumber();

        // Example: lap 2 with sequence 9 sorts before lap 3 with sequence 1.
        if (result == 0) {
            result = lhsTap.getSequenceNumber() - rhsTap.getSequenceNumber();
        }

        return(result);
    }
}
