/*
 * Shows a dialog built from the filesystem_node_name_dialog layout with its name field prefilled;
 * show returns at once, and the typed name arrives later through the callback only if OK is
 * pressed.
 */
package com.rentaria.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.rentaria.fiberizer.R;

/**
 * Asks for a file or folder name. OK hands the typed name to the callback; Cancel hands nothing.
 */
public class FileNameDialog {

    public interface Callback {
        void onOk(String name);
    }

    public static void show(String title, String initialText, Context context, final Callback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.filesystem_node_name_dialog);
        dialog.setTitle(title);

        final EditText nameEdit = (EditText) dialog.findViewById(R.id.new_folder_name_edit);
        nameEdit.setText(initialText);

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The text goes out as typed, without trimming or checks, so an empty or blank
                // name reaches the callback too.
                callback.onOk(nameEdit.getText().toString());
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports nothing, so a caller waiting for a name gets no answer at all.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
