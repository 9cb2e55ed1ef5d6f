package com.fenraro.webscorerforandroid;

import java.util.Comparator;

// Sort by date, then by descending WS Race ID
class RaceHeaderDateWsIdComparator implements Comparator<RaceHeader> {
  @Override
  public int compare(RaceHeader o1, RaceHeader o2) {
    int result = Long.compare(o1.getRaceDate(), o2.getRaceDate());
    // On equal dates the negated difference puts the higher WS race id first.
    if (result == 0)
      return -(o1.getWsRaceId() - o2.getWsRaceId());
    else
      return result;
  }
}
