// Stand-in for android-binding (gueei.binding): NOT(b) is true unless b is true.
package gueei.binding.converters;

import gueei.binding.Converter;
import gueei.binding.IObservable;

public class NOT extends Converter<Boolean> {
    public NOT(IObservable<?>[] dependents) {
        super(Boolean.class, dependents);
    }

    @Override
    public Boolean calculateValue(Object... args) {
        return !Boolean.TRUE.equals(args[0]);
    }
}
