/*
 * Names of the preference file and key that hold the chosen layout, and its two values: 0 for
 * tablet, 1 for handheld.
 */
package com.rentaria.fiberizer.activities;

public class Constants {
    public final static String LAYOUT_TYPE_PREFERENCE_NAME = "LayoutTypePreference";
    public final static String LAYOUT_TYPE_SETTINGS_NAME = "LayoutTypeSettings";
    public final static int TABLET_LAYOUT_TYPE = 0;
    public final static int HANDHELD_LAYOUT_TYPE = 1;
}
