package com.fenraro.webscorerforandroid;

import java.util.Comparator;

/************************************************************************
 * LapResultTimeComparator: This class is used for sorting individual results.
 * They are sorted by time or if equal by bib.
 *****************************************************/

class LapResultTimeComparator implements Comparator<LapResult> {
	
    /**
     * Defaults to false, which ranks failed racers by failure status instead of by time.
     */
    private boolean ignoreFailedState;

    public LapResultTimeComparator()
    {

    }
    public LapResultTimeComparator(boolean ignoreFailedState)
    {
        this.ignoreFailedState = ignoreFailedState;
    }

    @Override
	public int compare(LapResult r1, LapResult r2) {
		int t; // yes - I know this variable is badly named
        Racer f1 = r1.getRacer();
        Racer f2 = r2.getRacer();
		if (f1 != null && f2 != null)
        {
            long o1 = r1.getTime();
            long o2 = r2.getTime();
            // Time order applies when failed state is ignored or neither racer failed. Equal times
            // fall back to bib.
            if (ignoreFailedState || !(f1.failed() || f2.failed()))
            {
                // compare results, then bibs if the times are equal
                t = LapResult.compareLongs(o1, o2);
                if (t == 0)
                    t = f1.race.isAlphaNumBibs() ? f1.compareTextBib(f2) : f1.getIntBib() - f2.getIntBib();
            }
            else
            {
                int dns1 = f1.getDnsDnfDsq();
                int dns2 = f2.getDnsDnfDsq();
                // Racers who did not fail come first. Among failures a larger DnsDnfDsq code ranks
                // earlier. With equal codes, the racer on the higher current lap is ahead, then
                // bib decides.
                if (dns1 == 0 && dns2 != 0)  // if not failure, it is better
                    return -1;
                else
                if (dns1 != 0 && dns2 == 0)
                    return 1;
                else
                if (dns1 > dns2)
                    return -1;
                else
                if (dns1 < dns2)
                    return 1;
                else
                {
                    // if same DNS, we prefer racer who took further
                    int l1 = f1.getCurrentLap();
                    int l2 = f2.getCurrentLap();
                    if (l1 > l2)
                        return -1;
                    else
                    if (l1 < l2)
                        return 1;
                    else
                        // otherwise compare by bib
                        t = f1.race.isAlphaNumBibs() ? f1.compareTextBib(f2) : f1.getIntBib() - f2.getIntBib();
                }
            }
		} 
		else if (f1 == f2)
			t = 0;
		else if (f1 == null)
			t = 1;
		else
			t = -1;
		return t;
	}

}
