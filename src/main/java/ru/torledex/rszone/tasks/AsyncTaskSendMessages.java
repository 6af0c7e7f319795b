/*
 * Sends locally queued, unsent messages to a web service in the background and shows a dialog when
 * the last send reported an error. startTask keeps at most one running instance at a time on the
 * thread pool. doInBackground runs postData, which reads the pending list from LocalStorage,
 * uploads each message's photos through PhotosSending, builds an XML request with XMLCreationAK,
 * posts it, and then either marks the message sent or stores the error. The static
 * ErrorSendingMessage string is shared state: postData copies it into failed messages after a
 * response is parsed, and onPostExecute reads it on the main thread, shows its text for an
 * "ERROR2" entry and resets it.
 */
package ru.torledex.rszone.tasks;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import ru.torledex.rszone.GlobalParams;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.ErrorInfo;
import ru.torledex.rszone.data.FireBaseErrorSending;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.MessagePhoto;

public class AsyncTaskSendMessages extends AsyncTask<Void, Void, Void> {
    private final static String TAG = "AK_ASYNC_TASK_NEW";

    private final Context context;

    /**
     * Holds the last started task so startTask can tell whether one is still running; it is
     * static, so every caller shares it.
     */
    static private AsyncTask<Void, Void, Void> asyncTask = null;

    /**
     * Status made of fields separated by ';': part 0 is compared with "ERROR2" and part 2 is the
     * text shown to the user. The default " ; ; " splits into three blank parts, so it passes the
     * length checks, but its first part is not "ERROR2". When it is copied into a message, that
     * message stays eligible for resending.
     */
    public static String ErrorSendingMessage = " ; ; ";

    /**
     * A new task starts when none was started yet or the previous one is not RUNNING (pending or
     * finished); while one runs, the call does nothing. It runs on the shared thread pool instead
     * of the default serial executor.
     */
    static public void startTask(Context context) {
        if (asyncTask == null || asyncTask.getStatus() != Status.RUNNING) {
            asyncTask = new AsyncTaskSendMessages(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Private, so instances are made only through startTask; the context is used only for the
     * storage permission checks in postData.
     */
    private AsyncTaskSendMessages(Context context) {
        this.context = context;
    }


    /**
     * Runs on a worker thread; all the sending happens in postData, and nothing is returned.
     */
    @Override
    protected Void doInBackground(Void... params) {
        postData();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute");
    }

    /**
     * Runs on the main thread after postData and reports at most one error per run, taken from the
     * shared ErrorSendingMessage.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute");

        try{
            if (ErrorSendingMessage!=null) {
                // Example: "ERROR2;X;text" splits into three parts and shows "text". "ERROR2;X;"
                // loses its trailing empty part in split, gives only two parts and shows nothing.
                String[] splitMessageError = ErrorSendingMessage.split(";");
                if (splitMessageError.length > 2 ) {
                    if (splitMessageError[0].equals("ERROR2")) {
                        String textError = splitMessageError[2];
                        // Transaction and deadlock messages from the database are replaced by a
                        // plain request to try sending again.
                        if(textError.contains("данной транзакции уже происходили") || textError.contains("was deadlocked on lock resources with another process and has been chosen as the deadlock victim")){
                            textError = "База данных недоступна, попробуйте отправить сообщение еще раз";
                        }
                        // Messages about an Internet failure are replaced by a text saying the
                        // server cannot be reached and to retry later.
                        if(textError.contains("Ошибка работы с Интернет"))
                        {
                            textError = "Ошибка. Отсутствует соединение с сервером. Повторите запрос немного позже.";
                        }

                        // The dialog uses RunningParams.getMainContext() rather than the task's
                        // own context.
                        AlertDialog.Builder builder = new AlertDialog.Builder(RunningParams.getMainContext(), R.style.AlertDialogCustom);
                        builder.setTitle("При отправке сообщения возникла ошибка")
                                .setMessage(textError)
                                .setCancelable(false)
                                .setNegativeButton("\u041e\u041a",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        // Reset before showing, so a later run does not show the same error again.
                        ErrorSendingMessage = " ; ; ";
                        alert.show();
                    }
                }
            }
        }catch (Exception ex){
            // A failure while building or showing the dialog is only logged.
            Helper.logException(ex);
        }
    }

    /**
     * One sending pass over the pending messages, in list order. Any return inside the loop ends
     * the whole pass, so the remaining messages wait for a later startTask.
     */
    private void postData() {
        Log.e(TAG, "postData start");

        List<Message> waitList = LocalStorage.getNotSentList();
        // An empty list ends the pass before the network and permission checks.
        if (waitList.size() == 0) {
            Log.d(TAG, "Empty wait list");
            return;
        }

        for (int i = 0; i < waitList.size(); i++) {
            Message message = waitList.get(i);
            Log.e(TAG, "Wait list: i = " + i + " uuid " + message.getUuid());
        }

        // Being offline ends the pass without touching any message.
        if (!HttpHelper.isOnline()) {
            Log.d(TAG, "Offline, not send anything");
            return;
        }

        // Both read and write storage permissions are required; if either is missing, nothing is
        // sent.
        if (ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Have not rights READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE");
            return;
        }

        // A message goes to the first matching branch: CheckListMessage, then isZaezd, then
        // isBigFilesUploading, otherwise the generic branch.
        for (int i = 0; i < waitList.size(); i++) {
            Message message = waitList.get(i);
            if(message instanceof CheckListMessage) {
                CheckListMessage checkListMessage = (CheckListMessage) message;
                //Обработка чек листов
                if (checkListMessage.getErrorMessage() != null) {
                    // Gate shared by the checklist, big-file and generic branches: a message is
                    // tried only when its stored error has at least three ';' parts and part 0 is
                    // not "ERROR2". A null error or an "ERROR2" error means the message is skipped
                    // on every pass.
                    String[] splitMessageError = checkListMessage.getErrorMessage().split(";");
                    if (splitMessageError.length > 2 ) {
                        if (!splitMessageError[0].equals("ERROR2")) {
                            try {
                                // A null result is treated as offline and ends the pass. A set
                                // MainActivity.isStopTask is cleared and also ends the pass, so
                                // one stop request is consumed by one task.
                                List<String> paths = PhotosSending.sendPhotos(message, message.getPhotos());
                                if (paths == null) {
                                    Log.d(TAG, "Offline, not send anything");
                                    return;
                                } else if (MainActivity.isStopTask) {
                                    MainActivity.isStopTask = false;
                                    Log.d(TAG, "Loading Task is stopping");
                                    return;
                                }

                                boolean isAllFilesExist = true;

                                // Paths and photos are paired by index, so path n belongs to photo
                                // n. Any path that HttpHelper.exists does not find has its photo's
                                // external URL cleared.
                                for (int n = 0; n < paths.size(); n++) {
                                    if (!HttpHelper.exists(paths.get(n))) {
                                        isAllFilesExist = false;
                                        ((MessagePhoto) message.getPhotos().get(n)).setExternalUrl("");
                                    }
                                }

                                // If any upload is missing, the cleared URLs are saved and the
                                // pass ends without sending the metadata request, so the message
                                // stays unsent.
                                if (!isAllFilesExist) {
                                    LocalStorage.updateOrAddMessage(message);
                                    return;
                                }

                                Log.d(TAG, "Sended " + paths.size() + " of " + (message.getPhotos() != null ? message.getPhotos().size() : 0) + " photos");

                                //Формирование запроса на отправку метаданных
                                XMLCreationAK xml = new XMLCreationAK();
                                String request = "";

                                // With no login, the pass ends before any request is built.
                                if (GlobalParams.getLogin() == null || GlobalParams.getLogin().equals("")) {
                                    return;
                                }

                                // The request form depends on the type ID; for any other ID,
                                // request stays "".
                                if (checkListMessage.getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT")) {
                                    request = xml.createSendCheckListRequestPT(checkListMessage);
                                } else if (checkListMessage.getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB")) {
                                    request = xml.createSendCheckListRequestSeb(checkListMessage);
                                }
                                Log.d(TAG, "request \n " + request);

                                //отпраление запроса на передачу данных адресату
                                String response = HttpHelper.sendRequest("https://erp.example/upp_services/ws/archiveclientnew", request);
                                Log.d(TAG, "response from 1C\n " + response);
                                // The checklist branch decides success with
                                // parseSendCheckListResponse; every branch posts to the same
                                // service URL.
                                boolean result = xml.parseSendCheckListResponse(response);

                                if (result) {
                                    Log.e(TAG, "form.UUID successfully sended" + checkListMessage.getUuid());
                                    checkListMessage.setSent(true);
                                    LocalStorage.updateOrAddMessage(checkListMessage);
                                } else {
                                    // On failure, the send count goes up by one and the current
                                    // ErrorSendingMessage is stored in the message. If that value
                                    // starts with "ERROR2", the gate above skips this message on
                                    // later passes. The details are then reported through
                                    // FireBaseErrorSending.
                                    checkListMessage.setMessageSentCount(checkListMessage.getMessageSendCount() + 1);
                                    checkListMessage.setErrorMessage(ErrorSendingMessage);
                                    LocalStorage.updateOrAddMessage(checkListMessage);
                                    FireBaseErrorSending err = new FireBaseErrorSending();
                                    ErrorInfo errorInfo = new ErrorInfo(RunningParams.FIO, response, request, checkListMessage.getClient().getName(), checkListMessage.getContract().getName(), checkListMessage.getStage().getName(), checkListMessage.getType().getName());
                                    err.SendingError(errorInfo);
                                }
                            } catch (Exception e) {
                                // An exception is logged and the loop goes on to the next message.
                                Helper.logException(e);
                            }
                        }
                    }
                }
            }else if(message.isZaezd()) {
                //Обработка заездов
                try {
                    // Unlike the other branches, isZaezd messages are sent without checking their
                    // stored error.
                    Map<String, String> mapZaezd = new HashMap<>(20);
                    mapZaezd.put("ID", message.getTaskID());
                    // taskType is split on ','. Part 0 goes into the map, and parts 1 and 2 later
                    // pick the Firebase node to remove.
                    String[] temp = message.getTaskType().split(",");
                    mapZaezd.put("Type", temp[0]);

                    // The photos are uploaded first; the request names them by their stored URLs.
                    if (PhotosSending.sendPhotos(message, message.getPhotos()) == null) return;
                    XMLCreationAK xml = new XMLCreationAK();
                    String requestZaezd = xml.createTransferDataRequest(message);

                    Log.d(TAG, "request \n " + requestZaezd);

                    //отпраление запроса на передачу данных адресату
                    String responseZaezd = HttpHelper.sendRequest("https://erp.example/upp_services/ws/archiveclientnew", requestZaezd);
                    Log.d(TAG,"response \n "+responseZaezd);
                    // Success is decided by parseTransferDataResponse.
                    boolean result = xml.parseTransferDataResponse(responseZaezd);

                    if (result) {
                        // On success, the node ClientInfo/<part 2>/Lenta/<part 1> is removed from
                        // Firebase Realtime Database. removeValue does not wait for completion,
                        // and the message is saved as sent right after.
                        FirebaseDatabase.getInstance().getReference("ClientInfo")
                                .child(temp[2])
                                .child("Lenta")
                                .child(temp[1])
                                .removeValue();
                        message.setSent(true);
                        LocalStorage.updateOrAddMessage(message);
                    }else{
                        // On failure, the error is stored and reported, and a long toast asks the
                        // user to retry later. Unlike the checklist branch, the send count is not
                        // increased.
                        message.setErrorMessage(ErrorSendingMessage);
                        LocalStorage.updateOrAddMessage(message);
                        FireBaseErrorSending err = new FireBaseErrorSending();
                        ErrorInfo errorInfo = new ErrorInfo(RunningParams.FIO, responseZaezd, requestZaezd, message.getClient().getName(), message.getContract().getName(), message.getStage().getName(), message.getType().getName());
                        err.SendingError(errorInfo);
                        Toast.makeText(RunningParams.getMainContext(),"При отправке сообщения произошла ошибка. Повторите операцию позднее, либо обратитесь в техническую поддержку",Toast.LENGTH_LONG).show();
                    }
                }catch(IllegalArgumentException|IllegalStateException|XmlPullParserException|IOException ios){
                    // The listed exceptions are logged through Helper and any other one is only
                    // printed; in both cases the loop goes on.
                    Helper.logException(ios);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(message.isBigFilesUploading()){
                // Same error gate as the checklist branch.
                if (message.getErrorMessage() != null) {
                    String[] splitMessageError = message.getErrorMessage().split(";");
                    if (splitMessageError.length > 2 ) {
                        if (!splitMessageError[0].equals("ERROR2")) {
                            try {
                                // Any outcome of the big-file upload is handled inside
                                // sendBigSizeFiles; nothing is saved here.
                                PhotosSending.sendBigSizeFiles(message, message.getPhotos());
                            }
                            catch(Exception e){
                                Helper.logException(e);
                            }
                        }
                    }
                }
            }else {
                //обработка остальных сообщений
                if (message.getErrorMessage() != null) {
                    // Same error gate, photo check and stop handling as the checklist branch. The
                    // differences: the request comes from createTransferDataRequest, there is no
                    // login check, and no send count is kept.
                    String[] splitMessageError = message.getErrorMessage().split(";");
                    if (splitMessageError.length > 2) {
                        if (!splitMessageError[0].equals("ERROR2")) {
                            try {
                                List<String> paths = PhotosSending.sendPhotos(message, message.getPhotos());
                                if (paths == null) {
                                    Log.d(TAG, "Offline, not send anything");
                                    return;
                                } else if (MainActivity.isStopTask) {
                                    MainActivity.isStopTask = false;
                                    Log.d(TAG, "Loading Task is stopping");
                                    return;
                                }

                                boolean isAllFilesExist = true;

                                for (int n = 0; n < paths.size(); n++) {
                                    if (!HttpHelper.exists(paths.get(n))) {
                                        isAllFilesExist = false;
                                        ((MessagePhoto) message.getPhotos().get(n)).setExternalUrl("");
                                    }
                                }

                                if (!isAllFilesExist) {
                                    LocalStorage.updateOrAddMessage(message);
                                    return;
                                }

                                Log.d(TAG, "Sended " + paths.size() + " of " + (message.getPhotos() != null ? message.getPhotos().size() : 0) + " photos");

                                XMLCreationAK xml = new XMLCreationAK();
                                // The request is built only after every photo path was confirmed,
                                // so it refers to uploaded files.
                                String request = xml.createTransferDataRequest(message);
                                Log.d(TAG, "request \n " + request);

                                //отпраление запроса на передачу данных адресату
                                String response = HttpHelper.sendRequest("https://erp.example/upp_services/ws/archiveclientnew", request);
                                Log.d(TAG, "response from 1C\n " + response);
                                boolean result = xml.parseTransferDataResponse(response);

                                if (result) {
                                    Log.e(TAG, "form.UUID successfully sended" + message.getUuid());
                                    message.setSent(true);
                                    LocalStorage.updateOrAddMessage(message);
                                } else {
                                    // The current ErrorSendingMessage is stored in the message; an
                                    // "ERROR2" value keeps it out of later passes through the gate
                                    // above.
                                    message.setErrorMessage(ErrorSendingMessage);
                                    LocalStorage.updateOrAddMessage(message);
                                    FireBaseErrorSending err = new FireBaseErrorSending();
                                    ErrorInfo errorInfo = new ErrorInfo(RunningParams.FIO, response, request, message.getClient().getName(), message.getContract().getName(), message.getStage().getName(), message.getType().getName());
                                    err.SendingError(errorInfo);
                                }
                            } catch (Exception e) {
                                Helper.logException(e);
                            }
                        }
                    }
                }
            }
        }
    }

}
