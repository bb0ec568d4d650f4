// Stand-in for android-binding (gueei.binding): a value holder; observers are held strongly and
// notified synchronously on every set.
package gueei.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Observable<T> implements IObservable<T> {
    private final Set<Observer> observers = new LinkedHashSet<Observer>();
    private T value;

    /**
     * The type argument is ignored in this stub, while the library's Observable keeps it and
     * reports it through getType().
     */
    public Observable(Class<T> type) {
        this(type, null);
    }

    public Observable(Class<T> type, T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        value = newValue;
        notifyChanged();
    }

    public void subscribe(Observer observer) {
        observers.add(observer);
    }

    public void unsubscribe(Observer observer) {
        observers.remove(observer);
    }

    public void notifyChanged() {
        notifyChanged(new ArrayList<Object>());
    }

    public void notifyChanged(Collection<Object> initiators) {
        initiators.add(this);
        for (Observer observer : observers.toArray(new Observer[0])) {
            observer.onPropertyChanged(this, initiators);
        }
    }
}
