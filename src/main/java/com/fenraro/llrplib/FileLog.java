/*
 * Keeps one static writer and level shared by all callers under the class lock. open closes any
 * earlier file, sets the level and opens a new writer. d appends a time-stamped line while a
 * writer is open, and close ends it.
 */
package com.fenraro.llrplib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Trace log of the reader protocol, kept in fenraro/logs/ on external storage while it is open.
 * d() writes nothing while no log is open.
 */
public class FileLog {
    private static PrintWriter writer;
    private static int level = Log.DEBUG;
    private static final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /**
     * Opens the log file name; lines below logLevel are dropped. append 0 starts a new file,
     * any other value adds to the file that is there.
     */
    public static synchronized void open(String name, int logLevel, int append) {
        // Closing first means a second open never leaves the earlier file open.
        close();
        level = logLevel;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "fenraro" + File.separator + "logs");
            dir.mkdirs();
            // With auto-flush on, each println puts its line in the file as it is written.
            writer = new PrintWriter(new FileWriter(new File(dir, name), append != 0), true);
        } catch (IOException e) {
            // On failure the log stays closed, so d writes nothing.
            writer = null;
        }
    }

    public static synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    public static synchronized void d(String tag, String message) {
        if (writer != null && level <= Log.DEBUG) {
            writer.println(format.format(new Date()) + " " + tag + ": " + message);
        }
    }
}
