package com.fenraro.webscorerforandroid;

import java.util.Comparator;

// Sort by descending WS Race ID
class RaceHeaderWsIdComparator implements Comparator<RaceHeader> {
  @Override
  public int compare(RaceHeader o1, RaceHeader o2) {
  // The negated difference orders the highest id first, and equal ids compare as 0.
  return -(o1.getWsRaceId() - o2.getWsRaceId());
  }
}
