/*
 * Wraps a non-cancellable loading ProgressDialog in horizontal bar style with the app's loading
 * string; the class offers only show and dismiss and has no method to update the bar's value.
 */
package ru.torledex.rszone.components;

import android.app.ProgressDialog;
import android.content.Context;

import ru.torledex.rszone.R;

public class LoadProgressWithDataDialog {
    private final ProgressDialog mDialogInstance;

    public LoadProgressWithDataDialog(Context context) {
        mDialogInstance = new ProgressDialog(context);
        mDialogInstance.setMessage(context.getString(R.string.loading));
        mDialogInstance.setCanceledOnTouchOutside(false);
        mDialogInstance.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialogInstance.setCancelable(false);
    }

    public void show() {
        mDialogInstance.show();
    }

    public void dismiss() {
        mDialogInstance.dismiss();
    }

}
