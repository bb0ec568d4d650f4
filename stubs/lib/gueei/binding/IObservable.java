// Stand-in for android-binding (gueei.binding): a value that tells its observers when it changes.
package gueei.binding;

public interface IObservable<T> {
    T get();

    void subscribe(Observer observer);

    void unsubscribe(Observer observer);
}
