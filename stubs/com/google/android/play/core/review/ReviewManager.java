/*
 * Stand-in for Play In-App Review's ReviewManager (with the old Play Core tasks, which no registry
 * serves here). There is no Play Store review service here: requesting a review flow gives a
 * failed task and no ReviewInfo, so the app goes on without asking for a review.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.failed(new UnsupportedOperationException("No in-app review service here"));
    }

    /** Like the real flow, completes successfully whether or not a review was shown (none is). */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Task.succeeded(null);
    }
}
