/*
 * Stand-in for the old Play Core library's Task (com.google.android.play:core), which no registry
 * serves here. The stand-in's tasks are created already completed, either with a result or with
 * the exception that made them fail; a listener added later is called at once.
 */
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final boolean successful;
    private final ResultT result;
    private final Exception exception;

    private Task(boolean successful, ResultT result, Exception exception) {
        this.successful = successful;
        this.result = result;
        this.exception = exception;
    }

    /** A task that completed with this result (used by the stand-in review manager). */
    public static <ResultT> Task<ResultT> succeeded(ResultT result) {
        return new Task<>(true, result, null);
    }

    /** A task that failed with this exception (used by the stand-in review manager). */
    public static <ResultT> Task<ResultT> failed(Exception exception) {
        return new Task<>(false, null, exception);
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The result of a successful task; a failed task throws its exception, wrapped. */
    public ResultT getResult() {
        if (!successful)
            throw new IllegalStateException("The task failed", exception);
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
