// Stand-in for android-binding (gueei.binding): an Observable<Integer>.
package gueei.binding.observables;

import gueei.binding.Observable;

public class IntegerObservable extends Observable<Integer> {
    public IntegerObservable() {
        super(Integer.class);
    }

    public IntegerObservable(int initialValue) {
        super(Integer.class, initialValue);
    }
}
