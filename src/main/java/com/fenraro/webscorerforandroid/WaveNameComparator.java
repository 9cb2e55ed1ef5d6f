/*
 * Orders waves by name, either with plain String.compareTo (the default) or with
 * RaceUtils.compareStringNumeric when NumericCompare is chosen. Empty names sort after non-empty
 * ones, and two empty names are equal. For example, comparing "" with "A" returns 1.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class WaveNameComparator implements Comparator<Wave>
{
	public enum CompareOption
	{
		StringCompare,
		NumericCompare
	};

	private final CompareOption compareOption;

	public WaveNameComparator()
	{
		compareOption = CompareOption.StringCompare;
	}

	public WaveNameComparator (CompareOption option)
	{
		compareOption = option;
	}

	@Override
	public int compare (Wave wave1, Wave wave2)
	{
		String name1 = wave1.getName();
		String name2 = wave2.getName();

		if (!name1.isEmpty() && !name2.isEmpty())
		{
			if (compareOption == CompareOption.StringCompare)
				return name1.compareTo(name2);
			else
				return RaceUtils.compareStringNumeric(name1, name2);
		}
		else if (name1.isEmpty() && !name2.isEmpty())
			return 1;
		else if (!name1.isEmpty())
			return -1;

		return 0;
	}
}
