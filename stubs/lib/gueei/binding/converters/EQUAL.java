// Stand-in for android-binding (gueei.binding): EQUAL(a, b) is true when a equals b.
package gueei.binding.converters;

import gueei.binding.Converter;
import gueei.binding.IObservable;

public class EQUAL extends Converter<Boolean> {
    public EQUAL(IObservable<?>[] dependents) {
        super(Boolean.class, dependents);
    }

    @Override
    public Boolean calculateValue(Object... args) {
        return args[0] == null ? args[1] == null : args[0].equals(args[1]);
    }
}
