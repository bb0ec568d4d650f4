// Stand-in for android-binding (gueei.binding): an observable list whose get() is the list itself.
package gueei.binding;

import java.util.List;

public interface IObservableCollection<T> extends IObservable<List<T>>, Iterable<T> {
}
