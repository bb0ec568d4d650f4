/*
 * Save-as prompt for the trace panel: a FileNameDialog titled with the localized save-as request
 * and pre-filled with originalName. The typed name is relayed to the callback from onOk, and the
 * constructor rejects a null context.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.TracePanelViewModel;
import com.rentaria.gui.FileNameDialog;
import com.rentaria.utils.common.ExceptionsUtils;

public class DialogSaveAsNameAsker implements TracePanelViewModel.FileNameAsker {
    private Context context;

    public DialogSaveAsNameAsker(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForString(String originalName,
                                    final Callback callback) {
        final String title =
                context.getString(R.string.save_as_name_entering_request);
        FileNameDialog.show(
                title,
                originalName,
                context,
                new FileNameDialog.Callback() {
                    @Override
                    public void onOk(String newName) {
                        callback.onUserStringReceived(newName);
                    }
                });
    }
}
