/*
 * Orders laps by ascending number, using a plain int difference.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class LapNumberComparator implements Comparator<Lap> {

	@Override
	public int compare(Lap l1, Lap l2) {
		return  l1.getNumber() - l2.getNumber();
		}
}
