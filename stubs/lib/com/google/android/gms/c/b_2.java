// Stand-in for play-services-tasks' OnFailureListener, under the names the code calls (b_2, a = onFailure).
package com.google.android.gms.c;

public interface b_2 {
    void a(Exception e);
}
