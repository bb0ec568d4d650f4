/*
 * Subscription handle that cancels by passing the stored name and observer back to a by-name
 * remover.
 */
package com.rentaria.utils.observer;

import com.rentaria.utils.common.ExceptionsUtils;

public class NamedSubscription<Observer> extends AbstractSubscription<Observer, UnsubscriptableByName<Observer>> {

    private final String name;

    public NamedSubscription(String name, Observer observer, UnsubscriptableByName<Observer> unsubscriptable) {
        super(observer, unsubscriptable);
        // The name is checked after super, so the observer and remover checks run first.
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(name, "name");
        this.name = name;
    }

    @Override
    public void unsubscribe() {
        unsubscriptable.unsubscribe(name, observer);
    }

}
