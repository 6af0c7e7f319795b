/*
 * Background task that sends one chat message. It first uploads the message's files and keeps the
 * returned paths, then posts the message. The result is the message when both steps succeed. The
 * result is null when offline, when posting reports failure, or when either step throws.
 */
package ru.torledex.rszone.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.data.ChatMessage;

public abstract class AsyncTaskSendChatMessages extends AsyncTask<Void, Void, ChatMessage> {
    /**
     * Written on the background thread from the upload result; stays null if the task ends before
     * or during the upload.
     */
    public List<String> paths;

    /**
     * The message this instance will send.
     */
    ChatMessage chatMessage;

    private final Context context;
    private static AsyncTask<Void, Void, ChatMessage> asyncTask = null;
    private static final String TAG = "AK_ASYNC_TASK_CHAT";

    public AsyncTaskSendChatMessages(Context context, ChatMessage chatMessageT) {
        this.context = context;
        chatMessage = chatMessageT;
    }

    public static void startTask(Context context, ChatMessage chatMessage){
        if (asyncTask != null && asyncTask.getStatus() != Status.RUNNING) {
        }
    }

    protected abstract void asyncWork();

    @Override
    protected ChatMessage doInBackground(Void... params) {
        // A null result tells onPostExecute that sending failed.
        return postData() ? chatMessage : null;
    }

    /** True once the photos are uploaded and the server has taken the message. */
    private boolean postData() {
        // проверка на наличие Интернета
        if (!HttpHelper.isOnline()) {
            // Offline returns early, before any permission check or upload.
            Log.d(TAG, "Offline, not send anything");
            return false;
        }

        // A missing read or write storage permission is only logged, and the upload below still
        // runs.
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Have not rights READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE");
        }

        try {
            // Files are uploaded before posting, so if sendPhotos throws, the message is never
            // posted.
            paths = PhotosSending.sendPhotos(chatMessage.getFiles());
            return ContentProvider.requestPostMessage(chatMessage);
        } catch (Exception e) {
            // Any exception from either call is logged and reported as failure.
            Helper.logException(e);
            return false;
        }
    }
}
