/*
 * Orders race headers by sport with case-sensitive String.compareTo and puts null sports after all
 * others.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RaceHeaderSportComparator implements Comparator<RaceHeader> {
  @Override
  public int compare(RaceHeader o1, RaceHeader o2) {
    // Two null sports compare equal.
    if (o1.getSport() != null && o2.getSport() != null)
      return o1.getSport().compareTo(o2.getSport());
    else if (o1.getSport() == null && o2.getSport() == null)
      return 0;
    else
      // Show blank sport at the end
      return o1.getSport() == null ? 1 : -1;
  }
}
