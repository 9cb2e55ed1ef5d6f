/*
 * Orders race headers by race date, earliest first.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class RaceHeaderDateComparator implements Comparator<RaceHeader> {
  @Override
  public int compare(RaceHeader o1, RaceHeader o2) {
    return Long.compare(o1.getRaceDate(), o2.getRaceDate());
  }
}
