/*
 * Receives Firebase push messages, decides from the app state and the message fields whether the
 * user should see them, and if so posts one notification. onMessageReceived does the filtering.
 * notify reads the local contacts database to build either a single-message text or a summary of
 * unread counts, then targets MainActivity when App.running is true and AuthorizationActivity
 * otherwise. Every notification uses id 0, so a new one replaces the previous one and
 * cancelNotification(0, ...) removes it.
 */
package ru.torledex.rszone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.torledex.rszone.activities.AuthorizationActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.fragments.FeedFragment;

/**

 * класс получении пуша и формирование текста и кнопки для отображения

 */

public class FireMsgService extends FirebaseMessagingService {
    private static final String TAG = "FireMsgService";
    private AppCompatDelegate mDelegate;
    public static boolean openInService = false;
    DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());

    boolean OpenDataBase = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // само поступление пуша

        super.onMessageReceived(remoteMessage);

        // While the app is running (or openInService is set) and the feed is open, only pushes
        // from the feed's own client are muted; in every other case only the user's own messages
        // are muted. Example: feed open for client 7, a push from client 7 is dropped and a push
        // from client 8 is shown.
        if (App.running || openInService) {
          if (FeedFragment.isOpened) {   // проверка на открытость окна ленты сообщений
                // If the data has no "Client" key, the lookup gives null, equals returns false,
                // and the push is shown.
                if (!FeedFragment.clientID.equals(remoteMessage.getData().get("Client"))) {
                   notify(remoteMessage);
                    Log.e(TAG, "PUSH 1");
                }
            }
            if ((!FeedFragment.isOpened)) {
                // Requires an "AuthorID" field, since equals is called on the value taken from the
                // data map.
                if (!remoteMessage.getData().get("AuthorID").equals(RunningParams.IDSotr)) {

                    notify(remoteMessage);
                    Log.e(TAG, "PUSH 2");
                }
            }
        } else {
            if (!remoteMessage.getData().get("AuthorID").equals(RunningParams.IDSotr)) {

                notify(remoteMessage);

                Log.e(TAG, "PUSH 3");
            }

        }
    }

    /**
     * Cancels by id only, so passing 0 clears the notification posted by notify.
     */
    public static void cancelNotification(int NotificationID, Context cont) {
        NotificationManager notificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationID);
    }


    // отображение (формирование пуша в зависимости от точки входа)

    public void notify(RemoteMessage remoteMessage) {


        Cursor ff = null;
        String dataBase_path = getDatabasePath("DB_Alfa").getPath();

        // Opens DB_Alfa directly by path rather than through dbHelper, and throws if the file
        // cannot be opened; the handle is closed at the end of notify.
        final SQLiteDatabase DataBase1 = SQLiteDatabase.openDatabase(dataBase_path, null, SQLiteDatabase.OPEN_READWRITE);

        String SQL_select = "";
        if (DataBase1.isOpen()) {
            SQL_select = "SELECT contactID FROM my_contacts WHERE contactID=?";
            ff = DataBase1.rawQuery(SQL_select, new String[]{String.valueOf(remoteMessage.getData().get("Client"))});
        }

        Log.e(TAG, "notify ");

        Intent intent;
        if (App.running) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, AuthorizationActivity.class);
        }
        intent.putExtra("clientID", remoteMessage.getData().get("Client"));
        String messageBody = "";
        String sender = "";
        int sum = 0;
        if (App.running) {

            // Called before the unread counts are read, so any rows it writes for this client are
            // included in the sum.
            ContentProvider.LoadMyClientInfo(remoteMessage.getData().get("Client"), false);
            Cursor c = DataBase1.rawQuery("SELECT contactID,sumNewMessage,contactFIO FROM my_contacts",
                    null);
            String name_ = "";
            boolean f = false;
            // Sums sumNewMessage over every contact whose count is not the string "0" and joins
            // their names with ", ". Example: rows (A,2), (B,0), (C,1) give sum 3 and name_ "A,
            // C". A non-numeric count throws NumberFormatException.
            while (c.moveToNext()) {
                // Извлекает значение конкретной строки и данного столбца
                if (!c.getString(1).equals("0")) {
                    sum = sum + Integer.parseInt(c.getString(1));
                    if (f) {
                        name_ = name_ + ", ";
                    }
                    name_ = name_ + c.getString(2);
                    f = true;
                }
            }

            // One unread message shows that message under its sender. More than one shows the
            // joined names under a count title such as "3 новых сообщений". Zero falls back to
            // this push and sets sum to 1 so a notification is still posted.
            if (sum == 1) {
                messageBody = remoteMessage.getData().get("Message");
                sender = remoteMessage.getData().get("ClientFIO");
            }else if(sum>0){
                messageBody=name_;
                sender = String.valueOf(sum) + " новых сообщений";
            }else{
                sum=1;
                messageBody = remoteMessage.getData().get("Message");
                sender = remoteMessage.getData().get("ClientFIO");
            }

            c.close();
        } else {
            sum = 1;
            messageBody = remoteMessage.getData().get("Message");
            sender = remoteMessage.getData().get("ClientFIO");
        }
        // Every path above leaves sum at 1 or more, so this branch runs whenever notify gets this
        // far.
        if (sum>0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification overwrite the
            // pending intent's extras, so a tap opens the latest clientID; FLAG_ONE_SHOT lets the
            // intent be used once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int idLogo = R.mipmap.ic_rticon;
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(idLogo)
                            .setContentTitle(sender)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager)

                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 0 means a new push replaces the existing notification instead of stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }

        if (ff != null) {
            ff.close();
        }
        if (DataBase1 != null) {
            DataBase1.close();
        }
    }
}
