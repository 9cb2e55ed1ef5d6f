/*
 * Sorts racers by descending team points, truncated to int; a null on either side compares as
 * equal.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerPointsReverseComparator implements Comparator<Racer>
{
    public int compare(Racer lhs, Racer rhs)
    {
        int result = 0;
        
        if (lhs == null || rhs == null)
            ;
        else
            result = (int)rhs.getTeamPoints() - (int)lhs.getTeamPoints();
        
        return(result);
    }
}
