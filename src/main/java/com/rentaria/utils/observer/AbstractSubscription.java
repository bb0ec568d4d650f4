/*
 * Base for subscription handles that pair an observer with the object able to remove it;
 * subclasses only choose which removal call to make.
 */
package com.rentaria.utils.observer;

import com.rentaria.utils.common.ExceptionsUtils;

public abstract class AbstractSubscription<Observer, Unsubscriptable> implements Subscription {
    protected final Observer observer;
    protected final Unsubscriptable unsubscriptable;

    protected AbstractSubscription(Observer observer, Unsubscriptable unsubscriptable) {
        // Both arguments pass a null check before being stored.
        ExceptionsUtils.throwIfArgumentIsNull(observer, "observer");
        this.observer = observer;

        ExceptionsUtils.throwIfArgumentIsNull(unsubscriptable, "unsubscriptable");
        this.unsubscriptable = unsubscriptable;
    }

}
