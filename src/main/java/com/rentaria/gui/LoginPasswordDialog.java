/*
 * Shows a dialog from the login_password_dialog layout with the login and password fields
 * prefilled and a save-credentials checkbox; show returns at once, and only the OK button calls
 * the callback, with all three values.
 */
package com.rentaria.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rentaria.fiberizer.R;

/**
 * Asks for a login and a password, and whether to save them. OK hands them to the callback;
 * Cancel hands nothing.
 */
public class LoginPasswordDialog {

    public interface Callback {
        void onOk(String login, String password, boolean saveCredentials);
    }

    public static void show(String title, String initialLogin, String initialPassword, Context context, final Callback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.login_password_dialog);
        dialog.setTitle(title);

        final EditText loginEdit = (EditText) dialog.findViewById(R.id.login_edit);
        final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password_edit);
        // The checkbox starts in whatever state the layout gives it, since show takes no initial
        // value for it.
        final CheckBox saveCredentialsCheckBox = (CheckBox) dialog.findViewById(R.id.save_credentials_checkbox);
        loginEdit.setText(initialLogin);
        passwordEdit.setText(initialPassword);

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Both fields are passed exactly as typed, empty ones included; the dialog is
                // dismissed first, but its views still hold the text read here.
                callback.onOk(
                        loginEdit.getText().toString(),
                        passwordEdit.getText().toString(),
                        saveCredentialsCheckBox.isChecked());
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports nothing, so a caller that waits for credentials gets no answer.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
