// Stand-in for android-binding (gueei.binding): AND(a, b, ...) is true when all are true.
package gueei.binding.converters;

import gueei.binding.Converter;
import gueei.binding.IObservable;

public class AND extends Converter<Boolean> {
    public AND(IObservable<?>[] dependents) {
        super(Boolean.class, dependents);
    }

    @Override
    public Boolean calculateValue(Object... args) {
        for (Object arg : args) {
            if (!Boolean.TRUE.equals(arg)) {
                return false;
            }
        }
        return true;
    }
}
