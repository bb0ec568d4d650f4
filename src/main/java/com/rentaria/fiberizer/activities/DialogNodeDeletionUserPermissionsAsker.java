/*
 * Asks the user, through a yes/no alert dialog, whether a node may be deleted, and reports the
 * answer to FilesystemViewModel's callback: Yes gives Granted, No gives Denied.
 */
package com.rentaria.fiberizer.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel;
import com.rentaria.utils.common.ExceptionsUtils;

class DialogNodeDeletionUserPermissionsAsker implements FilesystemViewModel.UserPermissionsAsker {
    private Context context;

    /**
     * The context builds the dialog and supplies its strings, so it has to be one that can show a
     * dialog, such as an activity.
     */
    DialogNodeDeletionUserPermissionsAsker(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForPermission(final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.node_deleting_question))
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPermissionResultReceived(Callback.Result.Granted);
                    }
                })
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPermissionResultReceived(Callback.Result.Denied);
                    }
                });
        builder.create().show();
    }
}
