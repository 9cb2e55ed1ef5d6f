/*
 * Stand-in for Play In-App Review's ReviewManagerFactory (with the old Play Core tasks, which no
 * registry serves here). Makes the stand-in ReviewManager, which offers no review flow.
 */
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
