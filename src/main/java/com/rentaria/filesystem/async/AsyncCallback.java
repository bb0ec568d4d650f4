/*
 * Lifecycle hooks of one background job: start, then success, error or cancellation, then end.
 */
package com.rentaria.filesystem.async;

public interface AsyncCallback<ResultType, ErrorType> {

    void onStart();

    void onSuccess(ResultType result);

    void onError(ErrorType error);

    void onCanceled();

    void onEnd();
}
