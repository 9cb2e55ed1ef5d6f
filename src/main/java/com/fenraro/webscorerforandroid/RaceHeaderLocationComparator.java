/*
 * Orders race headers by location with case-sensitive String.compareTo and puts null locations
 * after all others.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RaceHeaderLocationComparator implements Comparator<RaceHeader> {
  @Override
  public int compare(RaceHeader o1, RaceHeader o2) {
    // Two null locations compare equal.
    if (o1.getLocation() != null && o2.getLocation() != null)
      return o1.getLocation().compareTo(o2.getLocation());
    else if (o1.getLocation() == null && o2.getLocation() == null)
      return 0;
    else
      // Show blank location at the end
      return o1.getLocation() == null ? 1 : -1;
  }
}
