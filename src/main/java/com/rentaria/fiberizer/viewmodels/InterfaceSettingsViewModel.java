/*
 * Mirrors the stored layout choice into three radio-style flags: automatic, tablet and handheld.
 * Any later flag change is written back to SharedPreferences, and a restart notice is shown the
 * first time this instance saves one. The stored value is read before the observers are attached,
 * so loading it neither writes nor shows the notice.
 */
package com.rentaria.fiberizer.viewmodels;

import android.content.SharedPreferences;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;

import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.observables.BooleanObservable;

import java.util.Collection;

public class InterfaceSettingsViewModel {
    public final BooleanObservable AutomaticLayout = new BooleanObservable(false);
    public final BooleanObservable TabletLayout = new BooleanObservable(false);
    public final BooleanObservable HandheldLayout = new BooleanObservable(false);

    private Observer layoutTypeChangingObserver;
    /**
     * Limits the restart notice to one per view model instance.
     */
    private boolean restartMessageWasShown = false;

    /**
     * Reading must come before subscribing, or setting the flags from preferences would trigger a
     * write and the notice.
     */
    public InterfaceSettingsViewModel(SharedPreferences preferences) {
        readLayoutType(preferences);
        subscribeToLayoutTypeChanges(preferences);
    }

    private void readLayoutType(SharedPreferences preferences) {
        BooleanObservable[] layoutTypes = {TabletLayout, HandheldLayout};
        // Index 0 is tablet and 1 is handheld; a missing key reads as -1, automatic, and anything
        // else throws.
        int layoutTypeIndex = preferences.getInt("LayoutTypePreference", -1);
        AndroidBindingUtils.setIfDiffers(AutomaticLayout, layoutTypeIndex == -1);
        if (layoutTypeIndex < -1 ||
            layoutTypeIndex >= layoutTypes.length) {
            throw new IllegalStateException("preferences contains wrong layout type");
        }
        for (int i = 0; i < layoutTypes.length; ++i) {
            // For index 0 or 1 exactly one of tablet and handheld is set; for -1 both are cleared
            // and only AutomaticLayout is true.
            AndroidBindingUtils.setIfDiffers(layoutTypes[i], i == layoutTypeIndex);
        }
    }

    /**
     * The first set flag wins, and -1 (automatic) is stored when neither is set.
     */
    private void writeLayoutTypes(SharedPreferences preferences) {
        BooleanObservable[] layoutTypes = {TabletLayout, HandheldLayout};
        // Tablet false and handheld true gives 1; with both false, as when automatic is chosen, -1
        // is stored.
        int layoutTypeIndex = -1;
        for (int i = 0; i < layoutTypes.length; ++i) {
            if (layoutTypes[i].get()) {
                layoutTypeIndex = i;
                break;
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LayoutTypePreference", layoutTypeIndex);
        // commit writes synchronously, so the stored index is in place before the restart notice
        // is sent.
        editor.commit();
    }

    private void showRestartMessageIfRequired() {
        if (!restartMessageWasShown) {
            BroadcastCommands.ShowMessage.send(
                    this, R.string.restart_application_to_apply_layout_changes,
                    BroadcastCommands.ShowMessage.Duration.Long);
            restartMessageWasShown = true;
        }
    }

    private void subscribeToLayoutTypeChanges(final SharedPreferences preferences) {
        // One observer serves all three flags; each change recomputes the stored index from the
        // tablet and handheld flags only, so AutomaticLayout counts just by leaving them unset.
        layoutTypeChangingObserver = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
                writeLayoutTypes(preferences);
                showRestartMessageIfRequired();
            }
        };
        AutomaticLayout.subscribe(layoutTypeChangingObserver);
        TabletLayout.subscribe(layoutTypeChangingObserver);
        HandheldLayout.subscribe(layoutTypeChangingObserver);
    }
}
