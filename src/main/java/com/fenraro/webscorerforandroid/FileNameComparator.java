/*
 * Compares only the last part of each path, so files in different folders whose names differ only
 * in case compare as equal.
 */
package com.fenraro.webscorerforandroid;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files by name, A to Z, ignoring case.
 */
class FileNameComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
}
