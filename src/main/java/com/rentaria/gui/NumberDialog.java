/*
 * Shows a dialog from the number_dialog layout with defaultNumberText prefilled; show returns at
 * once, and the callback gets a double only when OK is pressed on text that parses.
 */
package com.rentaria.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.rentaria.fiberizer.R;

/**
 * Asks for a number. OK hands the typed number to the callback (text that is no number keeps the
 * dialog open); Cancel hands nothing.
 */
public class NumberDialog {

    public interface Callback {
        void onOk(double number);
    }

    public static void show(String promptText, String defaultNumberText, Context context, final Callback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.number_dialog);
        dialog.setTitle(promptText);

        final EditText numberEdit = (EditText) dialog.findViewById(R.id.number_edit);
        numberEdit.setText(defaultNumberText);

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double number;
                try {
                    // Spaces around the text are trimmed; parseDouble still accepts forms such as
                    // "1e3" (1000.0), "NaN" or "Infinity", while "1,5" or an empty field throws
                    // NumberFormatException.
                    number = Double.parseDouble(numberEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // On unparsable text the dialog stays open without any message, so the user
                    // can edit the number or press Cancel.
                    return;
                }
                dialog.dismiss();
                callback.onOk(number);
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
