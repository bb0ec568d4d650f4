/*
 * Implements the info panel's number prompt with NumberDialog, showing promptText with
 * defaultNumberText as the starting value. The double from onOk is forwarded to the view model's
 * callback. This class receives an already converted double and does no parsing of its own.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.viewmodels.InfoPanelViewModel;
import com.rentaria.gui.NumberDialog;

public class DialogNumberAsker implements InfoPanelViewModel.UserNumberAsker{
    private final Context context;

    public DialogNumberAsker(Context context) {
        this.context = context;
    }

    @Override
    public void askForNumber(
            final String promptText,
            final String defaultNumberText,
            final Callback callback) {
        NumberDialog.show(
                promptText,
                defaultNumberText,
                context,
                new NumberDialog.Callback() {
                    @Override
                    public void onOk(double number) {
                        callback.onNumberReceived(number);
                    }
                });
    }
}
