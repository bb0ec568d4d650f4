/*
 * Prompts for a new folder name through FileNameDialog, pre-filled with originalName. The entered
 * text is passed to the view model's callback from onOk. The title is a fixed localized request
 * that does not include originalName. The constructor rejects a null context.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.gui.FileNameDialog;
import com.rentaria.utils.common.ExceptionsUtils;

class DialogNewFolderNameAsker implements FilesystemViewModel.FilesystemNodeNameAsker {
    private Context context;

    DialogNewFolderNameAsker(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForString(String originalName,
                                    final Callback callback) {
        final String title = context.getString(R.string.new_folder_name_entering_request);
        FileNameDialog.show(
                title,
                originalName,
                context,
                new FileNameDialog.Callback() {
                    @Override
                    public void onOk(String folderName) {
                        callback.onUserStringReceived(folderName);
                    }
                });
    }
}
