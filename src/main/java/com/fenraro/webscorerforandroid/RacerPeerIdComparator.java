package com.fenraro.webscorerforandroid;

import java.util.Comparator;

/**
 * Compare two racers by peer id.
 */
class RacerPeerIdComparator implements Comparator<Racer> {

  /**
   * Compare two peer ids
   * <p/>
   * The result of this sort is the peer id ascending.
   *
   * @param lhs First object to compare to.
   * @param rhs Second object to compare to.
   * @return if lhs is less than rhs, returns negative value. If lhs is greater
   * than rhs, returns positive value. If lhs is equal to rhs, returns
   * zero.
   */
  @Override
  public int compare(Racer lhs, Racer rhs) {
    // Ascending by peer id, so 3 against 7 gives -4.
    return lhs.getPeerId() - rhs.getPeerId();
  }
}
