/*
 * Orders racers by team name ignoring case, with racers whose team is missing or has an empty name
 * after all named teams; two unnamed racers compare equal.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

// alphabetical order by team name, racers without a team after named teams
class RacerTeamComparator implements Comparator<Racer> {
    @Override
    public int compare(Racer r1, Racer r2) {
        // A null team counts as an empty name.
        String t1 = "";
        String t2 = "";
        Team team = r1.getTeam();
        if(team != null){
            t1 = r1.getTeam().getName();
        }
        team = r2.getTeam();
        if(team != null){
            t2 = r2.getTeam().getName();
        }
        if(!t1.isEmpty() && !t2.isEmpty()){
            return t1.compareToIgnoreCase(t2);
        } else if(t1.isEmpty() && !t2.isEmpty()){
            return 1;
        } else if(!t1.isEmpty()){
            return -1;
        }
        return 0;
    }
}
