/*
 * Orders racers by category name, ignoring case, and places racers with no category or an empty
 * category name after all named ones.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerCategoryComparator implements Comparator<Racer>
{
    @Override
    public int compare(Racer r1, Racer r2)
    {
        String category1 = "";
        String category2 = "";
        int result;
        
        if (r1.getCategory() != null)
            category1 = r1.getCategory().getName();
        
        if (r2.getCategory() != null)
            category2 = r2.getCategory().getName();
        
        // Example: "elite" before "Masters"; an empty name against "Elite" returns 1, so blanks go
        // last; two blanks are equal.
        if (!category1.isEmpty() && !category2.isEmpty())
            result = category1.compareToIgnoreCase(category2);
        else if (category1.isEmpty() && !category2.isEmpty())
            result = 1;
        else if (!category1.isEmpty())
            result = -1;
        else
            result = 0;
        
        return result;
    }
}
