package com.rentaria.utils.observer;

/**
 * Should be implemented by a class that can unsubscribe observers by name.
 */
public interface UnsubscriptableByName<Observer> {

    /**
     * Called by NamedSubscription with the non-empty name it was created with.
     */
    void unsubscribe(String name, Observer observer);

}
