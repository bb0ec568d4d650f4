/*
 * Holds a row's name and value as bindable string observables; the fields are public and not
 * final.
 */
package com.rentaria.fiberizer.viewmodels;

import gueei.binding.observables.StringObservable;

public class NameValueListItemViewModel {
    public StringObservable Name = new StringObservable();
    public StringObservable Value = new StringObservable();

    public NameValueListItemViewModel(String name, String value) {
        Name.set(name);
        Value.set(value);
    }
}
