// Stand-in for android-binding (gueei.binding): an Observable<String>.
package gueei.binding.observables;

import gueei.binding.Observable;

public class StringObservable extends Observable<String> {
    public StringObservable() {
        super(String.class);
    }

    public StringObservable(String initialValue) {
        super(String.class, initialValue);
    }
}
