/*
 * Sorts checkpoints by ascending number, using the difference of the two numbers.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class CheckPointComparator implements Comparator<CheckPoint> {
	@Override
	public int compare(CheckPoint lhs, CheckPoint rhs) {
		return lhs.getNumber() - rhs.getNumber();
	}
}
