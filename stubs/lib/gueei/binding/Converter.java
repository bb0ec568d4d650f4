// Stand-in for android-binding (gueei.binding): a DependentObservable named by class in a binding
// expression and built through its (IObservable[]) constructor.
package gueei.binding;

public abstract class Converter<T> extends DependentObservable<T> {
    public Converter(Class<T> type, IObservable<?>[] dependents) {
        super(type, dependents);
    }
}
