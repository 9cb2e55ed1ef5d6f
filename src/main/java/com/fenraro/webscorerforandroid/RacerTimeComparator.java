/*
 * Orders racers for results. Racers with a finish come first, by time, then the rest grouped by
 * getDnsDnfDsq state value. Racers in state 16 are then ranked by laps and lap time, and any
 * remaining tie falls back to bib order. The race settings that decide each step are read from the
 * first racer only.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RacerTimeComparator implements Comparator<Racer> {

    @Override
    public int compare(Racer r1, Racer r2) {
        final int lt = -1;
        final int gt = 1;
        if (r1.getRace() == null ) return  gt;  // safety
        boolean fin1;
        boolean fin2;
        // Lap-order races rank by completed() instead of finished().
        if ( !r1.getRace().lapOrder() )
        {
            fin1 = r1.finished();
            fin2 = r2.finished();
        }
        else
        {
            fin1 = r1.completed();
            fin2 = r2.completed();
        }
        final boolean showGunTime = r1.getRace().isShowGunTime();
        // these all have time
        if ( fin1 && fin2 )
        {
            final boolean adjustTimes = r1.getRace().isAdjustTimes();
            long time1 = r1.getOrderTime(adjustTimes,showGunTime);
            long time2 = r2.getOrderTime(adjustTimes,showGunTime);
            // With adjusted times in predicted-time order the times compare directly. Otherwise a
            // time of zero or less goes after any positive time, e.g. 0 against 5000 puts the
            // second racer first.
            if ( adjustTimes && r1.getRace().getResultsOrder() == Race.ResultsOrder.PredictedTime ) {
                return Long.compare(time1, time2);
            } else if      ( time1 <= 0 && time2 > 0 ) return gt;
            else if ( time1 > 0 && time2 <= 0 ) return lt;
            return Long.compare(time1, time2);
        }
        // A finisher with a positive race time comes first. Without one it goes after a DNF
        // opponent unless it is itself DNF.
        if ( fin1 )
        {
            if ( r1.getRaceTime() > 0 ) return lt;
            if ( !r1.DNF() && r2.DNF()) return gt;
            return lt;
        }
        if ( fin2 )
        {
            if ( r2.getRaceTime() > 0 ) return gt;
            if ( !r2.DNF() && r1.DNF()) return lt;
            return gt;
        }
        // these all have no time but may have laps
        int state1  = r1.getDnsDnfDsq();
        int state2  = r2.getDnsDnfDsq();
        // A higher state value sorts earlier.
        if ( state1 > state2 ) return lt;
        if ( state1 < state2 ) return gt;
        // have same state

        if ( state1 == 16 ) {
            if ( ! r1.getRace().timeLimited() )
            {
                if      ( r1.getLapsBehind() > 0 && r2.getLapsBehind() > 0 )
                    return r1.getLapsBehind() - r2.getLapsBehind();
                else if ( r1.getLapsBehind() > 0 ) return lt;
                else if ( r2.getLapsBehind() > 0 ) return gt;
            }
            int laps1 = r1.getCurrentLap();
            int laps2 = r2.getCurrentLap();
            if      ( laps1 > laps2 ) return lt;
            else if ( laps1 < laps2 ) return gt;
            long time1 = r1.sumOfTimedLaps(0);
            long time2 = r2.sumOfTimedLaps(0);

            // Gun time adds the start offset, from the race start for mass starts or from the wave
            // start for wave starts, clamped at zero.
            if ( showGunTime )
            {
                if ( r1.race.isMassStart() )
                {
                    time1 = Math.max(time1 + r1.getStartTime(), 0);
                    time2 = Math.max(time2 + r2.getStartTime(), 0);
                }
                else if ( r1.getRace().isWaveStart() && r1.getWave() != null && r2.getWave() != null )
                {
                    time1 = Math.max(time1 + (r1.getStartTime() - r1.getWave().getStartTime()), 0);
                    time2 = Math.max(time2 + (r2.getStartTime() - r2.getWave().getStartTime()), 0);
                }
            }
            if (time1 < time2) return lt;
            if (time1 > time2) return gt;
        }
        return new RacerBibComparator().compare(r1,r2);
    }
}
