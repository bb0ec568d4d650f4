package com.rentaria.utils.observer;

/**
 * Represents the ability to cancel a previous call to Subscribe().
 */
public interface Subscription {

    /**
     * Cancels a previous call to Subscribe().
     *
     */
    void unsubscribe();

}
