// Stand-in for android-binding (gueei.binding): a list that reports Add, Remove and Reset to its
// observers.
package gueei.binding.collections;

import gueei.binding.CollectionChangedEventArg;
import gueei.binding.CollectionChangedEventArg.Action;
import gueei.binding.CollectionObserver;
import gueei.binding.IObservableCollection;
import gueei.binding.Observer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ArrayListObservable<T> extends AbstractList<T> implements IObservableCollection<T> {
    private final ArrayList<T> items = new ArrayList<T>();
    private final Set<Observer> observers = new LinkedHashSet<Observer>();

    /**
     * The type argument is dropped in this stub, while the library's ArrayListObservable keeps it
     * as the component type of the list.
     */
    public ArrayListObservable(Class<T> type) {
    }

    public List<T> get() {
        return this;
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, T item) {
        items.add(index, item);
        fire(Action.Add);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        items.addAll(collection);
        fire(Action.Add);
        return !collection.isEmpty();
    }

    @Override
    public boolean remove(Object item) {
        boolean removed = items.remove(item);
        fire(Action.Remove);
        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean removed = items.removeAll(collection);
        fire(Action.Remove);
        return removed;
    }

    @Override
    public void clear() {
        items.clear();
        fire(Action.Reset);
    }

    public void setAll(Collection<? extends T> collection) {
        items.clear();
        items.addAll(collection);
        fire(Action.Reset);
    }

    public void setArray(T[] array) {
        setAll(Arrays.asList(array));
    }

    public void subscribe(Observer observer) {
        observers.add(observer);
    }

    public void unsubscribe(Observer observer) {
        observers.remove(observer);
    }

    private void fire(Action action) {
        // The event carries only the action in this stub, while the library's event arguments also
        // carry the changed items and their positions.
        CollectionChangedEventArg args = new CollectionChangedEventArg(action);
        Collection<Object> initiators = new ArrayList<Object>();
        initiators.add(this);
        for (Observer observer : observers.toArray(new Observer[0])) {
            if (observer instanceof CollectionObserver) {
                ((CollectionObserver) observer).onCollectionChanged(this, args, initiators);
            } else {
                observer.onPropertyChanged(this, initiators);
            }
        }
    }
}
