/*
 * Prompts for a new name for an existing filesystem node. The localized title is a format string
 * filled with originalName, and the dialog starts with that same name so the user edits it in
 * place. The answer reaches the view model's callback only through onOk, and the constructor
 * rejects a null context.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.gui.FileNameDialog;
import com.rentaria.utils.common.ExceptionsUtils;

class DialogNewNodeNameAsker implements FilesystemViewModel.FilesystemNodeNameAsker {
    private Context context;

    DialogNewNodeNameAsker(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForString(String originalName,
                                    final Callback callback) {
        // String.format substitutes originalName into the resource's placeholder, so the title
        // shows which node is being renamed.
        final String title =
        String.format(
                context.getString(R.string.new_filesystem_node_name_entering_request),
                originalName);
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
