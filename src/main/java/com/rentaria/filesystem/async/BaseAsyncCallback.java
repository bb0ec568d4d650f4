/*
 * No-op implementation of every AsyncCallback method, so callers can subclass it and override only
 * the events they need.
 */
package com.rentaria.filesystem.async;

public class BaseAsyncCallback<ResultType, ErrorType> implements AsyncCallback<ResultType, ErrorType> {

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(ResultType result) {
    }

    @Override
    public void onError(ErrorType error) {
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onEnd() {
    }
}
