/*
 * Counterpart of the log-in process observable for logged-in and logged-out transitions. Observers
 * subscribe through weakSubscribe, and each notify method calls loggedIn or loggedOut on every
 * observer the underlying WeakObservable yields, in its iteration order.
 */
package com.rentaria.filesystem;

import com.rentaria.utils.observer.Subscription;
import com.rentaria.utils.observer.WeakObservable;

public class WeakServiceStateChangesObservable {
    private final WeakObservable<Service.StateChangesObserver> observable = new WeakObservable<>();

    public Subscription weakSubscribe(Service.StateChangesObserver observer)
    {
        return this.observable.weakSubscribe(observer);
    }

    /**
     * No state is kept, so calling a notify method twice reports the transition twice.
     */
    public void notifyAboutLoggingIn() {
        observable.forEachObserver(new WeakObservable.ForEachCallback<Service.StateChangesObserver>() {
            @Override
            public void onIteration(Service.StateChangesObserver stateChangesObserver) {
                stateChangesObserver.loggedIn();
            }
        });
    }
    public void notifyAboutLoggingOut() {
        observable.forEachObserver(new WeakObservable.ForEachCallback<Service.StateChangesObserver>() {
            @Override
            public void onIteration(Service.StateChangesObserver stateChangesObserver) {
                stateChangesObserver.loggedOut();
            }
        });
    }
}
