// Stand-in for android-binding (gueei.binding): an Observable<Boolean>.
package gueei.binding.observables;

import gueei.binding.Observable;

public class BooleanObservable extends Observable<Boolean> {
    public BooleanObservable() {
        super(Boolean.class);
    }

    public BooleanObservable(boolean initialValue) {
        super(Boolean.class, initialValue);
    }
}
