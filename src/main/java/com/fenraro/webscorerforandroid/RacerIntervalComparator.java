package com.fenraro.webscorerforandroid;

import java.util.Comparator;

/**
 * Compare two racers by start interval.
 */
class RacerIntervalComparator implements Comparator<Racer> {

  private final boolean DNSLast;

  public RacerIntervalComparator() {
    DNSLast = false;
  }

  public RacerIntervalComparator(boolean DNSLast) {
    this.DNSLast = DNSLast;
  }

  /**
   * Compare two intervals
   * <p/>
   * The result of this sort is the interval ascending.
   *
   * @param lhs First object to compare to.
   * @param rhs Second object to compare to.
   * @return if lhs is less than rhs, returns negative value. If lhs is greater
   * than rhs, returns positive value. If lhs is equal to rhs, returns
   * zero.
   */
  @Override
  public int compare(Racer lhs, Racer rhs) {

    // When enabled, DNS racers sort after all others, whatever their interval.
    if (DNSLast) {
      if (!lhs.DNS() && rhs.DNS()) {
        return -1;
      }
      else if (lhs.DNS() && !rhs.DNS()) {
        return 1;
      }
    }

    int intervalSecondsLhs = lhs.getIntervalSeconds();
    int intervalSecondsRhs = rhs.getIntervalSeconds();

    // unknown interval is greater than known and known is less than unknown.
    if (intervalSecondsLhs < 0 && intervalSecondsRhs >= 0) {
      return 1;
    }
    else if (intervalSecondsRhs < 0 && intervalSecondsLhs >= 0) {
      return -1;
    }

    // For example, 30 against 45 gives -15. Equal intervals are ordered by bib.
    int result = intervalSecondsLhs - intervalSecondsRhs;
    if (result == 0) {
      result = (new RacerBibComparator()).compare(lhs, rhs);
    }

    return result;
  }
}
