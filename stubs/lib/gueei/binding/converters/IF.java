// Stand-in for android-binding (gueei.binding): IF(condition, a, b) is a when condition is true, else b.
package gueei.binding.converters;

import gueei.binding.Converter;
import gueei.binding.IObservable;

public class IF extends Converter<Object> {
    public IF(IObservable<?>[] dependents) {
        super(Object.class, dependents);
    }

    @Override
    public Object calculateValue(Object... args) {
        return Boolean.TRUE.equals(args[0]) ? args[1] : args[2];
    }
}
