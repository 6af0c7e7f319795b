/*
 * Wraps a ProgressDialog showing a caller-supplied message that neither a back press nor a touch
 * outside can cancel; show and dismiss forward to that one instance.
 */
package ru.torledex.rszone.components;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomLoadProgressDialog {
    private final ProgressDialog _dialogInstance;

    public CustomLoadProgressDialog(Context context, String message) {
        _dialogInstance = new ProgressDialog(context);
        _dialogInstance.setMessage(message);
        _dialogInstance.setCanceledOnTouchOutside(false);
        _dialogInstance.setCancelable(false);
    }

    public void show() {
        _dialogInstance.show();
    }

    public void dismiss() {
        _dialogInstance.dismiss();
    }

}
