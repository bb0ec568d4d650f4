// Stand-in for android-binding (gueei.binding): a DependentObservable named by class in a binding
// expression and built through its (IObservable[]) constructor.
package gueei.binding;

public abstract class Converter<T> extends DependentObservable<T> {
    public Converter(Class<T> type, IObservable<?>[] dependents) {
        super(type, dependents);
    }

    // Stops following the dependents once the binding that built this converter is gone.
    void detach() {
        for (IObservable<?> dependent : dependents) {
            dependent.unsubscribe(this);
            if (dependent instanceof Converter) {
                ((Converter<?>) dependent).detach();
            }
        }
    }
}
