/*
 * Sorts racers by ascending team points, truncated to int first, so 3.7 and 3.2 compare as equal.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerPointsComparator implements Comparator<Racer>
{
    public int compare(Racer lhs, Racer rhs)
    {
        int result = 0;
        
        if (lhs == null || rhs == null)
            ;
        else
            result = (int)lhs.getTeamPoints() - (int)rhs.getTeamPoints();
        
        return(result);
    }

    @Override
    public Comparator<Racer> reversed()
    {
        // Gives the descending counterpart.
        return(new RacerPointsReverseComparator());
    }
}
