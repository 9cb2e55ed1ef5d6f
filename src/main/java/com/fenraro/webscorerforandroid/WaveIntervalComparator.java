/*
 * Sorts waves by ascending interval and puts waves with a negative (unset) interval after all
 * others. Ties are ordered by numeric name comparison. Subtraction is used only when both
 * intervals are non-negative, so it cannot overflow.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class WaveIntervalComparator implements Comparator<Wave>
{
	@Override
	public int compare (Wave wave1, Wave wave2)
	{
		int interval1 = wave1.getInterval();
		int interval2 = wave2.getInterval();
		int c;

		if (interval1 >= 0 && interval2 >= 0)
			c = interval1 - interval2;
		else if (interval1 < 0 && interval2 >= 0)
			c = 1;
		else if (interval1 >= 0 && interval2 < 0)
			c = -1;
		else
			c = 0;

		if (c == 0)
			c = new WaveNameComparator(WaveNameComparator.CompareOption.NumericCompare).compare(wave1, wave2);

		return c;
	}
}
