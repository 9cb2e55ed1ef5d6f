package com.fenraro.webscorerforandroid;

import android.util.Log;

import java.text.Collator;
import java.util.Comparator;

/**
 * Natural-order comparison. Strings are cut into digit and non-digit runs, and digit runs compare
 * by value, so "Bib9" sorts before "Bib10".
 */
class StringLogicalComparator implements Comparator<String> {
    @Override
    public int compare(String str1, String str2) {
        // The split falls at every digit/non-digit boundary, e.g. "A12b" becomes ["A", "12", "b"].
        String[] str1arr = str1.split( "(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)" );
        String[] str2arr = str2.split( "(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)" );

        if ( str1arr.length == 0 || str2arr.length == 0 ) 
        	return str1arr.length - str2arr.length; // both 0 -> equal, else the shorter one is smaller
        
        int i;
        int result = 0;
        for ( i=0; i < str1arr.length && i < str2arr.length && result == 0; ++i ) {
        	// one of them is empty string: compare by length
        	if ( str1arr[i].isEmpty() || str2arr[i].isEmpty() ) 
        		return str1arr[i].length() - str2arr[i].length();
        	
        	// mixed chunks?
        	if ( ( Character.isDigit(str1arr[i].charAt(0)) && !Character.isDigit(str2arr[i].charAt(0)) ) ||
        	     ( !Character.isDigit(str1arr[i].charAt(0)) && Character.isDigit(str2arr[i].charAt(0))  ) )
    			return str1arr[i].charAt(0) - str2arr[i].charAt(0);	
        	
        	if ( !Character.isDigit(str1arr[i].charAt(0)) && !Character.isDigit(str2arr[i].charAt(0)) ) {
        		// SECONDARY strength ignores case but still tells accented letters apart.
        		Collator collator = Collator.getInstance(); // case insensitive comparison
        		collator.setStrength(Collator.SECONDARY);
        		result = collator.compare(str1arr[i], str2arr[i]);
        	} else {
        		try {
        			// A digit run too long for a long throws here and falls back to text
        			// comparison.
        			long num1 = Long.parseLong( str1arr[i] );
        			long num2 = Long.parseLong( str2arr[i] );
        			result = (num1 > num2) ? 1 : ( (num1 < num2) ? -1 : 0 );
        		} catch(NumberFormatException e) {
        			// number does not fit into long ... fall back to dictionary comparison
        			Log.d("StringLogicalComparator", e.toString());
        			result = str1arr[i].compareToIgnoreCase( str2arr[i] );
        		}
        	}
        }

        // When all shared runs are equal, the string with more runs sorts later, e.g. "A1" <
        // "A1b".
        if ( result == 0 ) {
        	if ( i < str1arr.length ) 
        		result = 1;  // earlier str2 finished : so, it is smaller than str1
        	else if ( i < str2arr.length ) 
        		result = -1; // earlier str1 finished : so, it is smaller than str2
        }
        
        return result;
    }
}
