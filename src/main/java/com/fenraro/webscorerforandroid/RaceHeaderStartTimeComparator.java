package com.fenraro.webscorerforandroid;

import java.util.Comparator;

// Compares posted start time, falling back to the race date
class RaceHeaderStartTimeComparator implements Comparator<RaceHeader> {
  @Override
  public int compare(RaceHeader o1, RaceHeader o2) {
    // A posted start of zero or less counts as unset, so the race date is used instead.
    long first = o1.getPostedStart() > 0 ? o1.getPostedStart() : o1.getRaceDate();
    long second = o2.getPostedStart() > 0 ? o2.getPostedStart() : o2.getRaceDate();

    return Long.compare(first, second);
  }
}
