// Stand-in for android-binding (gueei.binding): receives the changes of an IObservableCollection.
package gueei.binding;

import java.util.Collection;

public interface CollectionObserver extends Observer {
    void onCollectionChanged(IObservableCollection<?> collection, CollectionChangedEventArg args,
            Collection<Object> initiators);
}
