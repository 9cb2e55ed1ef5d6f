/*
 * Orders categories by name with RaceUtils.compareStringNumeric, sorts empty names after non-empty
 * ones and treats two empty names as equal.
 */
package com.fenraro.webscorerforandroid;

import java.util.Comparator;

class CategoryNameComparator implements Comparator<Category> {

    @Override
    public int compare(Category o1, Category o2) {
        String name1 = o1.getName();
        String name2 = o2.getName();
        boolean name1Empty = name1.isEmpty();
        boolean name2Empty = name2.isEmpty();

        if (! name1Empty && ! name2Empty) {
            return RaceUtils.compareStringNumeric(name1, name2);
        } else if (name1Empty && ! name2Empty) {
            return 1;
        } else if (! name1Empty) {
            return -1;
        } else {
            return 0;
        }
    }
}
