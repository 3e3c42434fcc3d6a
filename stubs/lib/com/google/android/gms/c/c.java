// Stand-in for play-services-tasks' OnSuccessListener, under the names the code calls
// (package c = tasks, c.a = onSuccess).
package com.google.android.gms.c;

public interface c<TResult> {
    void a(TResult result);
}
