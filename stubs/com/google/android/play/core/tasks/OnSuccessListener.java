// Stand-in for Play Core's tasks API: called with a successful task's result.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
