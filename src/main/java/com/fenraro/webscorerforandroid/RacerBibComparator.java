/*
 * Orders racers by bib. When DNSLast is set, racers who did not start go last. Races without
 * alphanumeric bibs sort numeric bibs ascending with 0 after positive bibs; alphanumeric races
 * compare text bibs with empty ones last. Equal bibs fall back to RacerNameComparator.
 */
package com.fenraro.webscorerforandroid;

import android.text.TextUtils;

import java.util.Comparator;

class RacerBibComparator implements Comparator<Racer> {
    /**
     * When true, racers who did not start sort after those who did, before bibs are compared.
     */
    private final boolean DNSLast;

    public RacerBibComparator() {
        DNSLast = false;
    }

    public RacerBibComparator(boolean DNSLast) {
        this.DNSLast = DNSLast;
    }

    @Override
    public int compare(Racer racer1, Racer racer2) {
        // sort DNS last
        if (DNSLast) {
            if ((!racer1.DNS() && racer2.DNS()) )  {
                return -1;
            } else if ((racer1.DNS() && !racer2.DNS()))  {
                return 1;
            }
        }

        // The bib mode is taken from racer1's race only.
        if(!racer1.race.isAlphaNumBibs()) {
            // for pure numeric bibs, sort 0 last
            if (racer1.getIntBib() == 0 && racer2.getIntBib() > 0) {
                return 1;
            } else if (racer2.getIntBib() == 0 && racer1.getIntBib() > 0) {
                return -1;
            }
            // The difference of the bibs gives the order: bibs 12 and 7 give 5, so 7 sorts first.
            int compare = racer1.getIntBib() - racer2.getIntBib();

            // If the bibs are the same sort by name
            if (compare == 0) {
                return new RacerNameComparator().compare(racer1, racer2);
            }

            return compare;
        }
        return compareTextBib(racer1, racer2);
    }

    private int compareTextBib(Racer racer1, Racer racer2){
        // put empty bibs after populated bibs
        if (TextUtils.isEmpty(racer1.getTextBib()) && !TextUtils.isEmpty(racer2.getTextBib())) {
            return 1;
        } else if (TextUtils.isEmpty(racer2.getTextBib()) && !TextUtils.isEmpty(racer1.getTextBib())) {
            return -1;
        }
        int compare = 0;
        if (!TextUtils.isEmpty(racer1.getTextBib()) && !TextUtils.isEmpty(racer2.getTextBib())) {
            // String order compares characters, so "10" sorts before "9".
            compare = racer1.getTextBib().compareTo(racer2.getTextBib()) ;
        }

        // if text bibs are equal sort by name
        if (compare == 0) {
            return new RacerNameComparator().compare(racer1, racer2);
        }
        return compare ;
    }
}
