/*
 * Keeps observers through weak references, so registration alone does not keep them alive.
 * weakSubscribe stores a reference and returns a handle whose unsubscribe calls back into
 * unsubscribe here. forEachObserver first prunes references whose target was collected, then
 * passes each live observer to the callback.
 */
package com.rentaria.utils.observer;

import com.rentaria.utils.common.ExceptionsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WeakObservable<Observer> implements Unsubscriptable<Observer> {

    private List<WeakReference<Observer>> observers = new ArrayList<WeakReference<Observer>>();

    public Subscription weakSubscribe(Observer observer) {

        ExceptionsUtils.throwIfArgumentIsNull(observer, "observer");

        observers.add(new WeakReference<Observer>(observer));

        return new UnnamedSubscription<Observer>(observer, this);
    }

    @Override
    public void unsubscribe(Observer observer) {
        ExceptionsUtils.throwIfArgumentIsNull(observer, "observer");

        WeakReference<Observer> observerToBeRemoved = null;

        for(WeakReference<Observer> observerRef : observers) {
            // Identity comparison, not equals; a cleared reference yields null and never matches
            // the non-null argument.
            if (observerRef.get() == observer) {
                observerToBeRemoved = observerRef;
                break;
            }
        }

        if (observerToBeRemoved != null) {
            // Only the first match is removed, so subscribing the same instance twice leaves one
            // entry.
            observers.remove(observerToBeRemoved);
        }
    }

    private void cleanupDeadWeakReferences(List<WeakReference<Observer>> references) {
        List<WeakReference<Observer>> refsToBeRemoved = new ArrayList<WeakReference<Observer>>();

        Iterator<WeakReference<Observer>> iterator = references.iterator();
        while (iterator.hasNext()) {
            WeakReference<Observer> ref = iterator.next();
            // Dead references are gathered into a second list and removed afterwards, so the list
            // is not modified while it is being iterated.
            if (ref.get() == null) {
                refsToBeRemoved.add(ref);
            }
        }

        iterator = refsToBeRemoved.iterator();
        while (iterator.hasNext()) {
            WeakReference<Observer> ref = iterator.next();
            references.remove(ref);
        }
    }

    public void forEachObserver(ForEachCallback<Observer> callback) {
        cleanupDeadWeakReferences(observers);

        for (WeakReference<Observer> observerRef : observers) {
            Observer observer = observerRef.get();
            // Entries are rechecked because a target can be collected after the cleanup pass.
            if (observer != null) {
                callback.onIteration(observer);
            }
        }
    }

    public static interface ForEachCallback<Observer> {

        void onIteration(Observer observer);

    }

}
