// Stand-in for android-binding (gueei.binding): a value calculated from other observables.
package gueei.binding;

import java.util.Collection;

public abstract class DependentObservable<T> extends Observable<T> implements Observer {
    final IObservable<?>[] dependents;

    public DependentObservable(Class<T> type, IObservable<?>... dependents) {
        super(type);
        this.dependents = dependents;
        for (IObservable<?> dependent : dependents) {
            dependent.subscribe(this);
        }
    }

    public abstract T calculateValue(Object... args) throws Exception;

    @Override
    public T get() {
        Object[] args = new Object[dependents.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = dependents[i].get();
        }
        try {
            return calculateValue(args);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
        if (!initiators.contains(this)) {
            notifyChanged(initiators);
        }
    }
}
