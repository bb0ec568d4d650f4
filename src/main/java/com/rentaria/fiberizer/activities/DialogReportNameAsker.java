/*
 * Asks for a report file name through FileNameDialog and forwards the entered name from onOk to
 * the callback. The dialog always starts from the localized default report name, since this asker
 * takes no caller-supplied name. The constructor rejects a null context.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.ReportInputPanelViewModel;
import com.rentaria.gui.FileNameDialog;
import com.rentaria.utils.common.ExceptionsUtils;

public class DialogReportNameAsker implements ReportInputPanelViewModel.ReportNameAsker{
    private Context context;

    public DialogReportNameAsker(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForString(final Callback callback) {
        final String title =
                context.getString(R.string.report_name_request);
        FileNameDialog.show(
                title,
                context.getString(R.string.default_report_name),
                context,
                new FileNameDialog.Callback() {
                    @Override
                    public void onOk(String newName) {
                        callback.onUserStringReceived(newName);
                    }
                });
    }
}
