/*
 * Orders racers by distance name, ignoring case, and places racers with no distance or an empty
 * distance name after all named ones.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerDistanceComparator implements Comparator<Racer>
{
    @Override
    public int compare(Racer r1, Racer r2)
    {
        String distance1 = "";
        String distance2 = "";
        int result;
        
        if (r1.getDistance() != null)
            distance1 = r1.getDistance().getName();
        
        if (r2.getDistance() != null)
            distance2 = r2.getDistance().getName();
        
        // Example: "10k" against "5k" compares as text, so "10k" sorts first; an empty name
        // against "5k" returns 1, so blanks go last.
        if (!distance1.isEmpty() && !distance2.isEmpty())
            result = distance1.compareToIgnoreCase(distance2);
        else if (distance1.isEmpty() && !distance2.isEmpty())
            result = 1;
        else if (!distance1.isEmpty())
            result = -1;
        else
            result = 0;
        
        return result;
    }
}
