/*
 * Wraps a spinner-style ProgressDialog with the app's loading string as its message, which neither
 * a back press nor a touch outside can cancel; show and dismiss forward to one instance.
 */
package ru.torledex.rszone.components;

import android.app.ProgressDialog;
import android.content.Context;

import ru.torledex.rszone.R;

public class LoadProgressDialog {
    private final ProgressDialog _dialogInstance;

    public LoadProgressDialog(Context context) {
        _dialogInstance = new ProgressDialog(context);
        _dialogInstance.setMessage(context.getString(R.string.loading));
        _dialogInstance.setCanceledOnTouchOutside(false);
        _dialogInstance.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _dialogInstance.setCancelable(false);
    }

    public void show() {
        _dialogInstance.show();
    }

    public void dismiss() {
        _dialogInstance.dismiss();
    }

}
