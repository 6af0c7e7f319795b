/*
 * Base class for background tasks that produce a String result from subclass work. doInBackground
 * returns the result of asyncWork, or null if the task is already cancelled. onPostExecute passes
 * that result to doOnPostExecute through Helper.runInContext on the task's context. doOnPreExecute
 * runs first, through the main context from RunningParams.
 */
package ru.torledex.rszone.tasks;

import android.content.Context;
import android.os.AsyncTask;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.RunningParams;

public abstract class UploadFileStreamAsync extends AsyncTask<String, Integer, String> {

    private final Context mContext;
    String path = "none";

    public UploadFileStreamAsync(Context context, boolean showProgress) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        String path = null;
        if (!isCancelled()) {
            path = asyncWork();
        }
        return path;
    }

    protected abstract String asyncWork();

    @Override
    protected void onPostExecute(final String result) {
        Helper.runInContext(mContext, new Runnable() {
            @Override
            public void run() {
                doOnPostExecute(result);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        Helper.runInContext(RunningParams.getMainContext(), new Runnable() {
            @Override
            public void run() {
                doOnPreExecute();
            }
        });

    }

    @Override
    protected void onProgressUpdate(Integer... track) {
        super.onProgressUpdate(track);
    }

    protected void doOnPreExecute() {
    }

    protected String doOnPostExecute(String result) {
        return result;
    }
}
