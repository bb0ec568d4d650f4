package com.rentaria.utils.observer;

import com.rentaria.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of subscriptions and provides helper methods to work with them.
 */
public class Subscriptions {

    private List<Subscription> subscriptions = new ArrayList<Subscription>();

    public void add(Subscription subscription) {
        ExceptionsUtils.throwIfArgumentIsNull(subscription, "subscription");

        subscriptions.add(subscription);
    }

    public void unsubscribeAll() {
        for (Subscription s : subscriptions) {
            s.unsubscribe();
        }

        // Cleared only after every unsubscribe returns; if one throws, all entries stay, including
        // those already cancelled.
        subscriptions.clear();
    }

}
