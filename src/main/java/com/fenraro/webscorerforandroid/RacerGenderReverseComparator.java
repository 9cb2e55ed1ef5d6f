/*
 * Orders racers by gender with the codes for Female and Male swapped, so those two swap places
 * while None still sorts last; ties are broken with RacerNameComparator.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerGenderReverseComparator implements Comparator<Racer>
{
    @Override
    public int compare(Racer r1, Racer r2)
    {
        int gender1 = r1.getGender().toInteger();
        int gender2 = r2.getGender().toInteger();
        int result;

        // Female takes Male's code and Male takes Female's code, which reverses their order;
        // FemaleMale keeps its own code.
        if (gender1 == Racer.Gender.None.toInteger())
            gender1 = Racer.Gender.FemaleMale.toInteger() + 1;
        else if (gender1 == Racer.Gender.Female.toInteger())
            gender1 = Racer.Gender.Male.toInteger();
        else if (gender1 == Racer.Gender.Male.toInteger())
            gender1 = Racer.Gender.Female.toInteger();

        if (gender2 == Racer.Gender.None.toInteger())
            gender2 = Racer.Gender.FemaleMale.toInteger() + 1;
        else if (gender2 == Racer.Gender.Female.toInteger())
            gender2 = Racer.Gender.Male.toInteger();
        else if (gender2 == Racer.Gender.Male.toInteger())
            gender2 = Racer.Gender.Female.toInteger();
        
        // A negative difference puts r1 first; equal adjusted codes fall through to the name
        // comparison.
        result = gender1 - gender2;
        
        if (result == 0)
            result = new RacerNameComparator().compare(r1, r2);
                    
        return result;
    }
}
