/*
 * Orders racer penalties by ascending number.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerPenaltyComparator implements Comparator<RacerPenalty>
{
    public int compare(RacerPenalty penalty0, RacerPenalty penalty1)
    {
        return(penalty0.getNumber() - penalty1.getNumber());
    }

}
