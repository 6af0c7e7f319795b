/*
 * Base class for background tasks that can show a LoadProgressDialog while a subclass does its
 * work. Subclasses put the work in asyncWork and may override doOnPreExecute and doOnPostExecute.
 * onPreExecute shows the dialog and then calls the first hook through Helper.runInContext on the
 * main context from RunningParams. onPostExecute calls the second hook and then dismisses the
 * dialog through the task's own context.
 */
package ru.torledex.rszone.tasks;

import android.content.Context;
import android.os.AsyncTask;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.components.LoadProgressDialog;

public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Void> {

    private final Context _context;
    private LoadProgressDialog _loadProgressDialog = null;

    public SimpleAsyncTask(Context context, boolean showProgress) {
        _context = context;
        // The dialog exists only when showProgress is true, so every later use checks it for null.
        if (showProgress) {
            _loadProgressDialog = new LoadProgressDialog(context);
        }
    }

    protected Context getContext() {
        return _context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A task cancelled before it starts skips asyncWork; onPostExecute is not called for
        // cancelled tasks, so onCancelled dismisses the dialog.
        if(!isCancelled()){
            asyncWork();
        }
        return null;
    }

    protected abstract void asyncWork();

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (_loadProgressDialog != null) {
            _loadProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The hook runs before the dismiss, so work done in doOnPostExecute still happens while
        // the progress dialog is showing.
        Helper.runInContext(_context, new Runnable() {
            @Override
            public void run() {
                doOnPostExecute();
                if (_loadProgressDialog != null) {
                    _loadProgressDialog.dismiss();
                }

            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Helper.runInContext(RunningParams.getMainContext(), new Runnable() {
            @Override
            public void run() {
                if (_loadProgressDialog != null) {
                    _loadProgressDialog.show();
                }
                doOnPreExecute();
            }
        });

    }

    protected void doOnPreExecute() {
    }

    protected void doOnPostExecute () {};
}
