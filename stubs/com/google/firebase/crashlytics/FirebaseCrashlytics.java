/*
 * Stand-in for Firebase Crashlytics, which no registry serves here. Nothing is sent anywhere:
 * recorded exceptions and the user id are logged and kept in memory for the life of the process.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        // Needs no FirebaseApp, unlike the library's getInstance, which throws when the default
        // FirebaseApp is not initialized.
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded exception", throwable);
        recordedExceptions.add(throwable);
    }

    public synchronized void setUserId(String identifier) {
        Log.d(TAG, "User id: " + identifier);
        userId = identifier;
    }

    /** The exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }

    /** The last user id set, or null. */
    public synchronized String getUserId() {
        return userId;
    }
}
