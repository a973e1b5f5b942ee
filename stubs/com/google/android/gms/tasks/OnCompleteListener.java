// Stand-in for Google Play services (a host program not available here): the listener of a Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
