/*
 * Holds an icon resource id and a text as bindable observables; the no-argument constructor leaves
 * both unset.
 */
package com.rentaria.fiberizer.viewmodels;

import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class IconTextViewModel {
    public final IntegerObservable Icon = new IntegerObservable();
    public final StringObservable Text = new StringObservable();

    public IconTextViewModel() {}

    public IconTextViewModel(int iconId, String text) {
        Icon.set(iconId);
        Text.set(text);
    }
}
