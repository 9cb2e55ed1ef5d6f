/*
 * Orders distances by name via RaceUtils.compareStringNumeric, putting empty names after non-empty
 * ones and treating two empty names as equal.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class DistanceNameComparator implements Comparator<Distance> {
	@Override
	public int compare(Distance lhs, Distance rhs) {
		String s1 = lhs.getName();
		String s2 = rhs.getName();
		int result = 0;
		if (!s1.isEmpty() && !s2.isEmpty())
			result = RaceUtils.compareStringNumeric(s1, s2);
		else if (s1.isEmpty() && !s2.isEmpty())
			result = 1;
		else if (!s1.isEmpty())
			result = -1;
		return result;
	}

}
