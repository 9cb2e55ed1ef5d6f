/*
 * Orders files newest first, comparing last-modified times in reverse so the later file sorts
 * ahead.
 */
package com.fenraro.webscorerforandroid;

import java.io.File;
import java.util.Comparator;

class FileDateComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        long lm = lhs.lastModified();
        long rm = rhs.lastModified();
        return Long.compare(rm, lm);
    }
}
