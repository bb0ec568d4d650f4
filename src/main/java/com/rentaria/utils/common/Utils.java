package com.rentaria.utils.common;

import android.content.Context;

public class Utils {
    public static boolean areFlagsSet(int flags, int mask) {
        return (flags & mask) == mask;
    }

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * @return the parsed number, or null when text is null or not an integer
     */
    public static Integer tryParseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
