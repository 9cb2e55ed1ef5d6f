/*
 * Stand-in for the old Play Core library's task listener (com.google.android.play:core), which no
 * registry serves here. Called once with the task when it has completed.
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
