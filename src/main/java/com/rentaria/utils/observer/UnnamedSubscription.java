/*
 * Subscription handle whose unsubscribe hands the stored observer back to its remover, with no
 * name involved.
 */
package com.rentaria.utils.observer;

public final class UnnamedSubscription<Observer> extends AbstractSubscription<Observer, Unsubscriptable<Observer>> {

    public UnnamedSubscription(Observer observer, Unsubscriptable<Observer> unsubscriptable) {
        super(observer, unsubscriptable);
    }

    @Override
    public void unsubscribe() {
        unsubscriptable.unsubscribe(observer);
    }

}
