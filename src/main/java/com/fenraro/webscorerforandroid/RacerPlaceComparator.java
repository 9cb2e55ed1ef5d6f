/*
 * Sorts racers by ascending place, putting unplaced racers (place 0) and DNF/DNS/DSQ racers after
 * placed ones. A null on either side compares as equal.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerPlaceComparator implements Comparator<Racer>
{
    public int compare(Racer lhs, Racer rhs)
    {
        int result;
        
        if (lhs == null || rhs == null)
            result = 0;
        else if ((lhs.getPlace() == 0 && rhs.getPlace() > 0) ||
                 (lhs.isDnfDnsDsq() && !rhs.isDnfDnsDsq()))
            result = 1;
        else if ((lhs.getPlace() > 0 && rhs.getPlace() == 0) ||
                 (!lhs.isDnfDnsDsq() && rhs.isDnfDnsDsq()))
            result = -1;
        else
            result = lhs.getPlace() - rhs.getPlace();
        
        return(result);
    }
}
