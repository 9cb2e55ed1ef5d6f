/*
 * Orders racers by their gender's integer code, with gender None moved after every other code, and
 * breaks ties with RacerNameComparator.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerGenderComparator implements Comparator<Racer>
{
    @Override
    public int compare(Racer r1, Racer r2)
    {
        int gender1 = r1.getGender().toInteger();
        int gender2 = r2.getGender().toInteger();
        int result;

        // None is given the code one past FemaleMale, so it sorts after every gender that has a
        // code.
        if (gender1 == Racer.Gender.None.toInteger())
            gender1 = Racer.Gender.FemaleMale.toInteger() + 1;
        
        if (gender2 == Racer.Gender.None.toInteger())
            gender2 = Racer.Gender.FemaleMale.toInteger() + 1;
        
        result = gender1 - gender2;
        
        if (result == 0)
            result = new RacerNameComparator().compare(r1, r2);
                    
        return result;
    }
}
