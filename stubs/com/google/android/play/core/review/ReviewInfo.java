/*
 * Stand-in for Play In-App Review's ReviewInfo. The served review library (2.0.1) hands back
 * com.google.android.gms.tasks.Task, while the app uses the old Play Core's
 * com.google.android.play.core.tasks.Task, which no registry serves here. The stand-in review
 * manager never hands one out, since there is no review flow here.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {
    private ReviewInfo() {
    }
}
