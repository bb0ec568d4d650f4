// Stand-in for android-binding (gueei.binding): receives change notices of an IObservable.
package gueei.binding;

import java.util.Collection;

public interface Observer {
    void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators);
}
