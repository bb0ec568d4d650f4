package com.rentaria.fiberizer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for background work, and finding views in a view tree. */
public final class Ui {
    private Ui() {
    }

    /** Runs the main looper until done holds, while background threads work; fails after 30 s. */
    public static void settle(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the shown view with exactly this text, or its clickable parent, then runs the main looper. */
    public static void tap(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    public static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> result = new ArrayList<T>();
        if (type.isInstance(view)) {
            result.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return result;
    }

    /** The first view of the type showing text, shown or not; null when there is none. */
    public static <T extends TextView> T withText(View view, Class<T> type, String text) {
        for (T found : all(view, type)) {
            if (found.getText().toString().equals(text)) {
                return found;
            }
        }
        return null;
    }
}
