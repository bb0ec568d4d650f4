// Stand-in for android-binding (gueei.binding): an Observable<Object>.
package gueei.binding.observables;

import gueei.binding.Observable;

public class ObjectObservable extends Observable<Object> {
    public ObjectObservable() {
        super(Object.class);
    }

    public ObjectObservable(Object initialValue) {
        super(Object.class, initialValue);
    }
}
