package com.fenraro.webscorerforandroid;

import android.text.TextUtils;

import java.util.Comparator;

class RaceClassNameComparator implements Comparator<RaceClass>   // Sort the classes by name, empty names last.
{
	@Override
	public int compare(RaceClass lhs, RaceClass rhs) {

		String n1 = lhs.getName();
		String n2 = rhs.getName();
		boolean empty1 = TextUtils.isEmpty(n1);
		boolean empty2 = TextUtils.isEmpty(n2);
		// Non-empty names use numeric-aware ordering. Null and empty names sort after all others
		// and are equal to each other.
		if(!empty1){
			if(!empty2){
				return RaceUtils.compareStringNumeric(n1,n2);
			}
			else { // only n2 empty
				return -1;
			}
		}
		else { // n1 empty
			if(!empty2)
				return 1;					
			else { // both empty
				return 0;
			}    				
		}				
	}
}
