/*
 * Adapts Android's AsyncTask to AsyncCallback: subclasses supply doWork, which runs on the
 * background thread, and the framework's main-thread hooks forward its outcome. onStart fires
 * before the work, and onEnd fires after either the outcome or a cancellation.
 */
package com.rentaria.filesystem.async.impl;

import android.util.Pair;

import com.rentaria.filesystem.async.AsyncCallback;

public abstract class AsyncTask<Result, Error> extends android.os.AsyncTask<Void, Void, Pair<Result, Error>> {

    private AsyncCallback<Result, Error> callback;

    public AsyncTask(AsyncCallback<Result, Error> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected Pair<Result, Error> doInBackground(Void... params) {
        return doWork();
    }

    @Override
    protected void onPostExecute(Pair<Result, Error> result) {
        // A non-null error wins even if a result is also set.
        if (result.second != null) {
            callback.onError(result.second);
        } else {
            callback.onSuccess(result.first);
        }
        callback.onEnd();
    }

    @Override
    protected void onCancelled() {
        callback.onCanceled();
        callback.onEnd();
    }

    protected abstract Pair<Result, Error> doWork();
}
