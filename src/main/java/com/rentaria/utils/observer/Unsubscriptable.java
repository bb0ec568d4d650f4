package com.rentaria.utils.observer;

/**
 * Should be implemented by a class that can unsubscribe its observers.
 */
public interface Unsubscriptable<Observer> {

    /**
     * Called by UnnamedSubscription.unsubscribe with the observer it was created with.
     */
    void unsubscribe(Observer observer);

}
