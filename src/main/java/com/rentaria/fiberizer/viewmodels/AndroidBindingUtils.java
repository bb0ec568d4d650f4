/*
 * Helpers for the gueei binding library: a setter that writes an observable only on change, and
 * dialog creation that inflates a layout and binds it to a view model.
 */
package com.rentaria.fiberizer.viewmodels;

import android.app.Dialog;
import android.content.Context;

import com.rentaria.utils.common.ExceptionsUtils;

import gueei.binding.Binder;
import gueei.binding.Observable;

public class AndroidBindingUtils {
    /**
     * Sets target only when the values differ by equals and returns whether it did. "a" to "a"
     * gives false, and null to null gives false. null to "b" sets and gives true, and so does "a"
     * to null.
     */
    public static <T> boolean setIfDiffers(Observable<T> target, T source) {
            ExceptionsUtils.throwIfArgumentIsNull(target, "target");
            T targetVal = target.get();

            boolean changed = false;

            if (targetVal == null && source == null) return changed;
            if (targetVal != null && !targetVal.equals(source)) {
                target.set(source);
                changed = true;
            }
            else if (source != null && !source.equals(targetVal)) {
                target.set(source);
                changed = true;
            }
            return changed;
    }

    public static void inflateAndBind(Dialog dialog, Context dialogContext, int dialogLayoutId, Object dialogViewModel) {
        // The layout is inflated without a parent, set as the dialog content, then bound, so the
        // bindings attach to the views the dialog shows.
        Binder.InflateResult dialogInflate = Binder.inflateView(dialogContext, dialogLayoutId, null, false);
        dialog.setContentView(dialogInflate.rootView);
        Binder.bindView(dialogContext, dialogInflate, dialogViewModel);
    }

    public static Dialog createDialog(Context dialogContext, int dialogLayoutId, Object dialogViewModel) {
        Dialog dialog = new Dialog(dialogContext);
        inflateAndBind(dialog, dialogContext, dialogLayoutId, dialogViewModel);
        return dialog;
    }


}
