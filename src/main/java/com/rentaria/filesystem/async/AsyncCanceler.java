/*
 * Wraps a started Android AsyncTask so callers can ask for cancellation without holding the task
 * itself.
 */
package com.rentaria.filesystem.async;

import android.os.AsyncTask;

import com.rentaria.utils.common.ExceptionsUtils;

public final class AsyncCanceler {

    private AsyncTask task;

    AsyncCanceler(AsyncTask task) {
        ExceptionsUtils.throwIfArgumentIsNull(task, "task");
        this.task = task;
    }

    public void cancel() {
        // Passing false lets a running doInBackground finish instead of interrupting its thread,
        // so work must poll isCancelled to stop early.
        task.cancel(false);
    }
}
