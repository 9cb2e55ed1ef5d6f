/*
 * Orders teams by name with the default locale's collator, putting teams with a null or empty name
 * after named ones and treating two such teams as equal.
 */
package com.fenraro.webscorerforandroid;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

class TeamNameComparator implements Comparator<Team> {

	@Override
	public int compare(Team left, Team right) {

		String leftName = left.getName();
		String rightName = right.getName();

		if(TextUtils.isEmpty(leftName) || TextUtils.isEmpty(rightName)) {
			if(TextUtils.isEmpty(leftName) && !TextUtils.isEmpty(rightName))
				return 1;   // put teams without a name at the end
			else if(!TextUtils.isEmpty(leftName))
				return -1;

			return 0;
		}

		Collator collator = Collator.getInstance();
		// Secondary strength ignores differences of case but not of accents.
		collator.setStrength(Collator.SECONDARY);

		return collator.compare(leftName, rightName);
	}

}
