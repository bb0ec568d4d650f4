/*
 * Builds the fixed list of settings categories, keeps one of them marked as selected, and
 * broadcasts the matching show-settings command when the user picks an entry. The constructor
 * fills the list and then selects the interface category, so that entry starts selected.
 */
package com.rentaria.fiberizer.viewmodels;

import android.view.View;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;

import java.util.ArrayList;
import java.util.List;

public class SettingsCategoriesViewModel
{
    /**
     * These ids tie each list entry to its show command in SelectCategory; they must stay
     * distinct, since duplicate case labels in the switch would not compile.
     */
    private final static int INTERFACE_SETTINGS_CATEGORY_ID = 1;
    private final static int DATA_SOURCES_SETTINGS_CATEGORY_ID = 2;
    private final static int MEASUREMENT_SETTINGS_CATEGORY_ID = 3;

    private static class SettingsCategoryViewModel extends IconTextViewModel
    {
        /**
         * True only for the entry most recently passed to selectCategory.
         */
        public final BooleanObservable Selected = new BooleanObservable(false);
        public final int categoryId;
        private SettingsCategoryViewModel(int iconResourceId, String text, int categoryId) {
            super(iconResourceId, text);
            this.categoryId = categoryId;
        }
    }

    public final ArrayListObservable<SettingsCategoryViewModel> Categories =
        new ArrayListObservable<>(SettingsCategoryViewModel.class);

    public final Command SelectCategory = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            SettingsCategoryViewModel selectedViewModel = (SettingsCategoryViewModel) objects[0];
            // The selection flags are updated before the broadcast, so listeners already see the
            // new entry marked; an id outside the three known ones throws IllegalStateException
            // after every flag was set to false.
            selectCategory(selectedViewModel.categoryId);

            switch (selectedViewModel.categoryId)
            {
                case INTERFACE_SETTINGS_CATEGORY_ID:
                    BroadcastCommands.ShowInterfaceSettings.send(this);
                    break;

                case DATA_SOURCES_SETTINGS_CATEGORY_ID:
                    BroadcastCommands.ShowDataSourcesSettings.send(this);
                    break;

                case MEASUREMENT_SETTINGS_CATEGORY_ID:
                    BroadcastCommands.ShowMeasurementSettings.send(this);
                    break;

                default:
                    throw new IllegalStateException("wrong settings category detected");
            }
        }
    };

    public SettingsCategoriesViewModel() {
        Categories.setAll(buildCategoriesList());
        selectCategory(INTERFACE_SETTINGS_CATEGORY_ID);
    }

    private void selectCategory(int categoryId) {
        // Passes true for the entry whose id matches and false for all others; an id matching no
        // entry leaves every entry unselected.
        for (SettingsCategoryViewModel category: Categories)
            AndroidBindingUtils.setIfDiffers(category.Selected, category.categoryId == categoryId);
    }

    private List<SettingsCategoryViewModel> buildCategoriesList() {
        // List order here is the display order; labels are read from string resources through the
        // current Application instance.
        List<SettingsCategoryViewModel> result = new ArrayList<>();
        result.add(new SettingsCategoryViewModel(R.drawable.interface_settings_category, Application.current().getString(R.string.interface_category), INTERFACE_SETTINGS_CATEGORY_ID));
        result.add(new SettingsCategoryViewModel(R.drawable.data_sources_settings_category, Application.current().getString(R.string.data_sources_category), DATA_SOURCES_SETTINGS_CATEGORY_ID));
        result.add(new SettingsCategoryViewModel(R.drawable.measurement_settings_category, Application.current().getString(R.string.measurement_category), MEASUREMENT_SETTINGS_CATEGORY_ID));
        return result;
    }
}
