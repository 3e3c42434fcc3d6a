// Stand-in for play-services-tasks' Task: complete when made, so a listener is called at once
// (a(Activity, c) = addOnSuccessListener, a(Activity, b_2) = addOnFailureListener).
package com.google.android.gms.c;

import android.app.Activity;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> a(Activity activity, c<? super TResult> listener) {
        if (exception == null) listener.a(result);
        return this;
    }

    public Task<TResult> a(Activity activity, b_2 listener) {
        if (exception != null) listener.a(exception);
        return this;
    }
}
