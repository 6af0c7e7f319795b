/*
 * Uploads locally stored, unsent check-list messages and their photos in the background, then
 * posts each check-list to the server as an XML request. startTask keeps one static task
 * reference, so a new run starts only when the last one is not running. doInBackground runs
 * postData, which reads the wait list from LocalStorage, uploads the main, route and spot photos
 * through PhotosSending, sends the request and saves the outcome back to LocalStorage. Errors pass
 * through the static ErrorSendingMessage field of AsyncTaskSendMessages: a failed send copies it
 * into the message, and onPostExecute shows it in a dialog and then resets it.
 */
package ru.torledex.rszone.tasks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.List;

import ru.torledex.rszone.GlobalParams;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.ErrorInfo;
import ru.torledex.rszone.data.FireBaseErrorSending;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.MessagePhoto;

/*Класс выполяет отправку сообщений и фотографий на сервер.*/
public class AsyncTaskSendMessagesITN extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AK_ASYNC_TASK_NEW_ITN";
    /**
     * Holds the last started task across calls to startTask so that its status can be checked.
     */
    private static AsyncTask<Void, Void, Void> asyncTask = null;
    private final Context context;

    private AsyncTaskSendMessagesITN(Context context) {
        this.context = context;
    }

    /**
     * A new run starts on the thread pool only if no task was started yet or the last one is
     * PENDING or FINISHED, so this call does not start a second pass while one is running.
     */
    public static void startTask(Context context) {
        if (asyncTask == null || asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            asyncTask = new AsyncTaskSendMessagesITN(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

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
     * Runs on the UI thread after postData. The shared error text is split on semicolons, and a
     * dialog appears only when there are more than two fields and the first is exactly ERROR2,
     * with the third field as the message. For example "ERROR2;code;text" shows "text", while
     * "ERROR1;code;text" shows nothing here.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute");
        try {
            if (AsyncTaskSendMessages.ErrorSendingMessage != null) {
                String[] splitMessageError = AsyncTaskSendMessages.ErrorSendingMessage.split(";");
                if (splitMessageError.length > 2 && splitMessageError[0].equals("ERROR2")) {
                    String textError = splitMessageError[2];
                    // Known database-busy and deadlock texts are replaced with a plain request to
                    // send the message again.
                    if (textError.contains("данной транзакции уже происходили") || textError.contains("was deadlocked on lock resources with another process and has been chosen as the deadlock victim"))
                        textError = "База данных недоступна, попробуйте отправить сообщение еще раз";
                    if (textError.contains("Ошибка работы с Интернет"))
                        textError = "Ошибка. Отсутствует соединение с сервером. Повторите запрос немного позже.";

                    // The dialog is built on the main context from RunningParams, not on the
                    // task's own context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RunningParams.getMainContext(), R.style.AlertDialogCustom);
                    builder.setTitle("При отправке сообщения возникла ошибка")
                            .setMessage(textError)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    // The reset happens before show: " ; ; " splits into three blank fields whose
                    // first is not ERROR2, so a later run does not show the same error again.
                    AsyncTaskSendMessages.ErrorSendingMessage = " ; ; ";
                    alert.show();
                }
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    /**
     * Any return inside the loop ends the whole pass and leaves the later messages untried until
     * the next run. An exception is logged, and the loop then moves on to the next message.
     */
    private void postData() {
        Log.e(TAG, "postData start ASYNC_TASK_ITN");
        List<Message> waitList = LocalStorage.getNotSentListITN();
        if (waitList.size() == 0) {
            Log.d(TAG, "Empty wait list");
        } else {
            for (int i = 0; i < waitList.size(); i++) {
                Message m = waitList.get(i);
                Log.e(TAG, "Wait list: i = " + i + " uuid " + m.getUuid());
            }
            // Nothing is uploaded unless the device is online and both storage permissions are
            // granted.
            if (!HttpHelper.isOnline()) {
                Log.d(TAG, "Offline, not send anything");
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                for (int i = 0; i < waitList.size(); i++) {
                    Message m = waitList.get(i);
                    // Only CheckListMessageITN entries can be sent; any other message leaves
                    // checkListMessage null and is skipped.
                    final CheckListMessageITN checkListMessage = (m instanceof CheckListMessageITN ? (CheckListMessageITN) m : null);
                    String[] splitMessageError;
                    boolean sending = false;
                    boolean isAllFilesExist = false;
                    // A message is sent only when it carries a stored error text with more than
                    // two semicolon-separated fields and a first field other than ERROR2.
                    // "ERROR1;a;b" is sent, while "ERROR2;a;b", "x;y" or a null error is skipped.
                    if (checkListMessage != null && checkListMessage.getErrorMessage() != null) {
                        splitMessageError = checkListMessage.getErrorMessage().split(";");
                        if (splitMessageError.length > 2) {
                            if (!splitMessageError[0].equals("ERROR2")) {
                                sending = true;
                            }
                        }
                    }
                    if (sending) {
                        try {
                            // A null result from the upload is treated as being offline and stops
                            // the pass.
                            List<String> paths = PhotosSending.sendPhotos(m, m.getPhotos());
                            if (paths == null) {
                                Log.d(TAG, "Offline, not send anything");
                                return;
                            } else if (MainActivity.isStopTask) {
                                MainActivity.isStopTask = false;
                                Log.d(TAG, "Loading Task is stopping");
                                return;
                            }
                            isAllFilesExist = true;
                            // Проверяем, что каждая загруженная фотография доступна на сервере
                            for (int n = 0; n < paths.size(); n++) {
                                // Returned paths are URL-encoded; HttpHelper.exists decodes them
                                // before its HEAD request.
                                if (!HttpHelper.exists(paths.get(n))) {
                                    isAllFilesExist = false;
                                    ((MessagePhoto) m.getPhotos().get(n)).setExternalUrl("");
                                }
                            }
                            // If any uploaded photo cannot be found on the server, the message is
                            // saved with those photos' external URLs cleared, and the pass ends
                            // without sending the check-list.
                            if (!isAllFilesExist) {
                                LocalStorage.updateOrAddMessageITN(m);
                                return;
                            }
                            Log.d(TAG, "Sended " + paths.size() + " of " + (m.getPhotos() != null ? m.getPhotos().size() : 0) + " photos");
                            // Route photos and then spot photos are uploaded after the main
                            // photos; a null result from either ends the pass before the request
                            // is built.
                            List<String> pathsRoute = PhotosSending.sendPhotos(
                                    m.getRoutePhotos());
                            if (pathsRoute == null) {
                                Log.d(TAG, "Offline, not send anything");
                                return;
                            }
                            Log.d(TAG, "Sended pathsRoute" + pathsRoute.size() + " of " + (m.getRoutePhotos() != null ? m.getRoutePhotos().size() : 0) + " routePhotos");
                            List<String> pathsSpot = PhotosSending.sendPhotos(
                                    checkListMessage.getSpotPhotos());
                            if (pathsSpot == null) {
                                Log.d(TAG, "Offline, not send anything");
                                return;
                            }
                            Log.d(TAG, "Sended pathsSpot" + pathsSpot.size() + " of " + (checkListMessage.getSpotPhotos() != null ? checkListMessage.getSpotPhotos().size() : 0) + " spotPhotos");
                            XMLCreationAK xml = new XMLCreationAK();
                            // Without a login, no request is made and the pass ends.
                            if (GlobalParams.getLogin() == null || GlobalParams.getLogin().equals(""))
                                return;
                            String request = xml.createSendCheckListITNRequest(checkListMessage);
                            Log.d(TAG, "request \n " + request);
                            String response = HttpHelper.sendRequest(
                                    "https://erp.example/rst_upp_services/ws/archiveclientnew",
                                    request
                            );
                            Log.d(TAG, "response from 1C\n " + response);
                            // The boolean from parseSendCheckListResponse alone decides between
                            // the success and failure branches.
                            boolean result = xml.parseSendCheckListResponse(response);
                            if (result) {
                                Log.e(TAG, "form.UUID successfully sended" + checkListMessage.getUuid());
                                checkListMessage.setSent(true);
                                LocalStorage.updateOrAddMessageITN(checkListMessage);
                            } else {
                                // On failure, the shared error text is copied into the message and
                                // saved, so its first field decides whether a later pass retries
                                // it. The request and response are reported through
                                // FireBaseErrorSending together with the client, contract, stage
                                // and type names.
                                checkListMessage.setErrorMessage(AsyncTaskSendMessages.ErrorSendingMessage);
                                LocalStorage.updateOrAddMessageITN(checkListMessage);
                                FireBaseErrorSending err = new FireBaseErrorSending();
                                ErrorInfo errorInfo = new ErrorInfo(RunningParams.FIO, response, request,
                                        checkListMessage.getClient().getName(),
                                        checkListMessage.getContract().getName(),
                                        checkListMessage.getStage().getName(),
                                        checkListMessage.getType().getName());
                                err.SendingError(errorInfo);
                            }
                        } catch (Exception e) {
                            // Catching here means one failing message does not end the pass.
                            Helper.logException(e);
                        }
                    }
                }
            } else {
                Log.d(TAG, "Have not rights READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE");
            }
        }
    }

}
