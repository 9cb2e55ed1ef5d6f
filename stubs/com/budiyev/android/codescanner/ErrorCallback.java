/*
 * Stand-in for the code scanner library (com.budiyev.android:code-scanner), which no registry
 * serves here. Called when the scanner fails.
 */
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
