/*
 * Adapts the view model's LoginPasswordAsker to a LoginPasswordDialog. The dialog is titled with
 * the localized login/password request and pre-filled with the given login and password. The
 * user's answer is relayed to the callback together with the save-credentials choice. Only onOk is
 * forwarded, so no other dialog outcome reaches the callback here.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.DataSourcesSettingsViewModel;
import com.rentaria.gui.LoginPasswordDialog;

public class DialogLoginPasswordAsker implements DataSourcesSettingsViewModel.LoginPasswordAsker {
    private final Context context;

    /**
     * The same context supplies the title string and hosts the dialog.
     */
    public DialogLoginPasswordAsker(Context context) {
        this.context = context;
    }

    @Override
    public void askForLoginPassword(String initialLogin,
                                    String initialPassword,
                                    final Callback callback) {
        LoginPasswordDialog.show(
                context.getString(R.string.login_password_request),
                initialLogin,
                initialPassword,
                context,
                new LoginPasswordDialog.Callback() {
                    @Override
                    public void onOk(String login, String password, boolean saveCredentials) {
                        callback.onLoginPasswordReceived(login, password, saveCredentials);
                    }
                });
    }
}
