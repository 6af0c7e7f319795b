/*
 * Fluent builder for an error AlertDialog: each setter stores a value and returns this so calls
 * can be chained, and create builds an AlertDialog whose content is the inflated errors_dialog
 * layout.
 */
package ru.torledex.rszone.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;

import ru.torledex.rszone.R;

public class ErrorsDialog {
    private Context context;
    private String title, message, primaryButtonTitle, secondaryButtonTitle;
    private DialogInterface.OnClickListener primaryButtonListener, secondaryButtonListener;
    private boolean showIcon, cancellable;

    public ErrorsDialog(Context context) {
        this.context = context;
    }

    public ErrorsDialog setTitle(@StringRes int title) {
        // The resource id is resolved through the context at call time and kept only as a string.
        this.title = this.context.getString(title);
        return this;
    }

    public ErrorsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ErrorsDialog setMessage(@StringRes int message) {
        this.message = this.context.getString(message);
        return this;
    }

    public ErrorsDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Sets the flag with no way to clear it again; a fresh instance starts with false.
     */
    public ErrorsDialog setShowIcon() {
        this.showIcon = true;
        return this;
    }

    public ErrorsDialog setPrimaryButton(String string, DialogInterface.OnClickListener listener) {
        this.primaryButtonTitle = string;
        this.primaryButtonListener = listener;
        return this;
    }

    public ErrorsDialog setSecondaryButton(@StringRes int title, DialogInterface.OnClickListener listener) {
        // Like setTitle(int), the title is resolved to a string immediately.
        this.secondaryButtonTitle = this.context.getString(title);
        secondaryButtonListener = listener;
        return this;
    }

    public ErrorsDialog setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    /**
     * Builds a new AlertDialog from the errors_dialog layout on every call and returns it unshown,
     * so the caller must call show.
     */
    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.errors_dialog, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        return dialog;
    }
}
