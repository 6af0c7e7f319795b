/*
 * Abstract background task whose input is lists of MessagePhoto and whose result is a list of
 * strings. It stores the context, a photo list and a date string given at construction. Subclasses
 * supply asyncWork and the background step.
 */
package ru.torledex.rszone.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import ru.torledex.rszone.data.MessagePhoto;

public abstract class AsyncTaskSendImageFeedMessages extends AsyncTask<List<MessagePhoto>, Void, List<String>> {
    public String DateString;

    private final Context context;
    private List<MessagePhoto> messages;

    /**
     * The photo list is stored by reference, so changes the caller makes to it are visible to the
     * task.
     */
    public AsyncTaskSendImageFeedMessages(Context context, List<MessagePhoto> messages, String dateString) {
        this.context = context;
        this.messages = messages;
        this.DateString = dateString;
    }

    protected abstract void asyncWork();
}
