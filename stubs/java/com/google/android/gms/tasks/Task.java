/*
 * Stand-in for Play Services Tasks' Task (com.google.android.gms.tasks), which no registry serves.
 * The stand-ins create a Task with its outcome already known; a listener hears it on the main
 * thread, after the caller's current work, unless its activity is finishing by then.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final boolean successful;

    /** Used by the stand-ins that hand out tasks (FirebaseRemoteConfig.fetch). */
    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(final Activity activity,
                                               final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }
}
