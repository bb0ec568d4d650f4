// Stand-in for android-binding (gueei.binding): an Observable<Float>.
package gueei.binding.observables;

import gueei.binding.Observable;

public class FloatObservable extends Observable<Float> {
    public FloatObservable() {
        super(Float.class);
    }
}
