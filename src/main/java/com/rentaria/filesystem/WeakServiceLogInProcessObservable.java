/*
 * Fan-out helper that can back a Service's weakSubscribeToLogInProcessNotifications. Observers
 * register through weakSubscribe, and each notify method calls the matching LogInProcessObserver
 * callback on every observer that WeakObservable currently yields. It keeps no log-in state of its
 * own, so the order of the started, success or failure, and finished notifications is left
 * entirely to the caller.
 */
package com.rentaria.filesystem;

import com.rentaria.utils.observer.Subscription;
import com.rentaria.utils.observer.WeakObservable;

public class WeakServiceLogInProcessObservable {
    private WeakObservable<Service.LogInProcessObserver> observable = new WeakObservable<>();

    /**
     * Returns WeakObservable's Subscription unchanged; how long an observer stays registered is
     * decided there.
     */
    public Subscription weakSubscribe(Service.LogInProcessObserver observer) {
        return observable.weakSubscribe(observer);
    }

    public void notifyAboutLogInStarted() {
        observable.forEachObserver(new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
            @Override
            public void onIteration(Service.LogInProcessObserver observer) {
                observer.logInStarted();
            };
        });
    }

    /**
     * The same details value is handed unchanged to every observer.
     */
    public void notifyAboutLogInSuccess(Service.LogInProcessObserver.SuccessDetails details) {
        observable.forEachObserver(new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
            @Override
            public void onIteration(Service.LogInProcessObserver observer) {
                observer.logInSuccess(details);
            };
        });
    }
    public void notifyAboutLogInFailure(Service.LogInProcessObserver.FailureDetails details) {
        observable.forEachObserver(new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
            @Override
            public void onIteration(Service.LogInProcessObserver observer) {
                observer.logInFailure(details);
            };
        });
    }
    public void notifyAboutLogInFinished() {
        observable.forEachObserver(new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
            @Override
            public void onIteration(Service.LogInProcessObserver observer) {
                observer.logInFinished();
            };
        });
    }
}
