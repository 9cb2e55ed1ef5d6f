package com.fenraro.webscorerforandroid;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compare two racers by name.
 */
class RacerNameComparator implements Comparator<Racer> {

  private final boolean DNSLast;

  public RacerNameComparator() {
    DNSLast = false;
  }

  public RacerNameComparator(boolean DNSLast) {
    this.DNSLast = DNSLast;
  }

  /**
   * Compare two names
   * <p/>
   * The result of this sort is the name ascending.
   *
   * @param lhs First object to compare to.
   * @param rhs Second object to compare to.
   * @return if lhs is less than rhs, returns negative value. If lhs is greater
   * than rhs, returns positive value. If lhs is equal to rhs, returns
   * zero.
   */
  @Override
  public int compare(Racer lhs, Racer rhs) {

    // When enabled, DNS racers sort after all others, whatever their name.
    if (DNSLast) {
      if (!lhs.DNS() && rhs.DNS()) {
        return -1;
      }
      else if (lhs.DNS() && !rhs.DNS()) {
        return 1;
      }
    }

    String nameLhs = lhs.getName();
    String nameRhs = rhs.getName();

    // empty name is greater than non-empty and non-empty is less than empty.
    if (TextUtils.isEmpty(nameLhs) && !TextUtils.isEmpty(nameRhs)) {
      return 1;
    }
    else if (!TextUtils.isEmpty(nameLhs) && TextUtils.isEmpty(nameRhs)) {
      return -1;
    }

    // both empty names equal
    if (TextUtils.isEmpty(nameLhs) && TextUtils.isEmpty(nameRhs)) {
      return 0;
    }

    // Secondary strength ignores case but keeps accents distinct, using the default locale's
    // rules.
    Collator coll = Collator.getInstance();
    coll.setStrength(Collator.SECONDARY);
    return coll.compare(nameLhs, nameRhs);
  }
}
