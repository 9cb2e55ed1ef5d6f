/*
 * Orders race headers by name with case-sensitive String.compareTo and puts null names after all
 * others.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RaceHeaderNameComparator implements Comparator<RaceHeader> {
  @Override
  public int compare(RaceHeader o1, RaceHeader o2) {
    // Two null names compare equal.
    if (o1.getName() != null && o2.getName() != null)
      return o1.getName().compareTo(o2.getName());
    else if (o1.getName() == null && o2.getName() == null)
      return 0;
    else
      // Show blank names at the end
      return o1.getName() == null ? 1 : -1;
  }
}
