/*
 * Splits a millisecond count into hours, minutes, seconds and a fraction ts rounded half up to the
 * given precision, carrying any rounding overflow into seconds, minutes and hours.
 */
package com.fenraro.webscorerforandroid;

class TimeParts {
	public int ts;
	public int s;
	public int m;
	public int h;
	
	public boolean isZero() { return (h == 0 && m == 0 && s == 0 && ts == 0); }
	
	// easily get TimeParts from mSecs
	public TimeParts(long ms) { this(ms, 10); }

	// precision should be one of 1, 10, 100, 1000
	// (0 is accepted to mean 10)
	public TimeParts(long mSec, long precision) {
		if (precision == 0) {
			precision = 10;
		}
		int ms = (int)(mSec%1000);
		mSec /= 1000;
		this.s = (int)(mSec%60);
		mSec /= 60;
		this.h = (int)mSec/60;
		this.m = (int)mSec-h*60;
		if (precision == 1000)
			ts = ms;
		else {
			if (precision == 100) {
				ts = ms/10;
				if (ms%10 >= 5) {
					ts++;
					if (ts == 100) {
						ts = 0;
					} else {
						return;
					} 
				} else {
					return;
				}
			} else if (precision == 1) {
				ts = 0;
				if (ms%1000 < 500) {
					return;
				}
			} else /* 10 */ {
				ts = ms/100;
				if (ms%100 >= 50) {
					ts++;
					if (ts == 10) {
						ts = 0;
					} else {
						return;
					}
				} else {
					return;
				}
			}
			
			// add 1 to seconds
			s++;
			if (s == 60) {
				s = 0;
				m++;
				if (m == 60) {
					m = 0;
					h++;
				}
			}
		}
	}
	
	/**
	 * Returns the number of decimal digits a precision implies: 1000 gives 3, 1 gives 0, and 0
	 * counts as 10 and gives 1.
	 */
	public int precision(int prec) {
		int pc = 0;
		if (prec == 0)
			prec = 10;
		while (prec>1) {
			pc++;
			prec /= 10;
		}
		return pc;
	}
}
