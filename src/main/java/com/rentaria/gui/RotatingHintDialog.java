package com.rentaria.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.rentaria.fiberizer.R;

/**
 * A hint that turning the device gives access to other features. A tap anywhere closes it.
 */
public class RotatingHintDialog {

    public static void show(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rotating_hint_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.rotating_hint_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
