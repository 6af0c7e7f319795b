/*
 * Drives the app's background entry points under Robolectric: pushes handed to the messaging
 * service, a token refresh through the instance-ID service, the default uncaught-exception
 * handler, and the version check with its update dialogs. StandIns.start runs before each test and
 * StandIns.drain after it. Notifications are read back from the shadowed NotificationManager.
 * Where the code under test calls System.exit, a temporary SecurityManager turns the exit into an
 * exception, so the test can go on to its asserts.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import firmserver.Data;
import firmserver.FirmServer;
import ru.torledex.rszone.activities.AuthorizationActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.fragments.ClientsFragment;
import ru.torledex.rszone.fragments.FeedFragment;

/**
 * What runs by itself: push notifications, token refresh, crash restart and the update check. Only the push test starts MainActivity (the app's loading starts once per process).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * JUnit runs this after every test, failing ones included, so tasks a test leaves behind are
     * handled before the next test's setup.
     */
    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    /**
     * The list comes from the Robolectric shadow of the system NotificationManager; the tests
     * treat index 0 as the notification to check.
     */
    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Hands a push to the messaging service as the host does. */
    private static void push(String client, String author, String message, String clientFio) {
        // Only the four keys Client, AuthorID, Message and ClientFIO are set; calling
        // onMessageReceived directly runs the handling on the test thread, so results can be
        // asserted at once.
        Map<String, String> data = new HashMap<>();
        data.put("Client", client);
        data.put("AuthorID", author);
        data.put("Message", message);
        data.put("ClientFIO", clientFio);
        Robolectric.setupService(FireMsgService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static String title(Notification n) {
        // Title and text are joined as "title / text" so one assertEquals checks both; a missing
        // extra shows up as the word null.
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Runs what ends in System.exit(0); the exit is stopped (it throws) so the test goes on. */
    private static void endingInExit(Runnable r) {
        // The previous manager is kept so the finally block can put it back; a throwing manager
        // left installed would turn every later exit in this JVM into an exception.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so exit is the only operation refused; the default
            // checks could otherwise reject work the code under test does.
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        // If r returns without exiting, fail throws an AssertionError, which the SecurityException
        // catch does not catch.
        try {
            r.run();
            fail("the app did not exit");
        } catch (SecurityException e) {
            // System.exit was called
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void aPushShowsTheUnreadCountAndOpensTheAppAtTheClient() throws Exception {
        // Signs in, then waits until the local feed table holds at least ten rows and settles for
        // a second, so the loading the sign-in starts has ended before the pushes arrive.
        StandIns.signIn("petrov", "123456");
        waitFor("the feeds", () -> StandIns.count("feed") >= 10);
        settle(1000);

        // The author emp-001 is the signed-in employee, and the assert expects no notification for
        // that push.
        push("cli-002", "emp-001", "Моё сообщение", "Козлова Елена Павловна");
        assertTrue("his own message is notified", notifications().isEmpty());
        // as the host delivers it: the message's data as extras, handled on a worker thread
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("Client", "cli-002").putExtra("AuthorID", "emp-005")
                .putExtra("Message", "Бригада приедет завтра").putExtra("ClientFIO", "Козлова Елена Павловна");
        // The service's onStartCommand receives the event intent with start id 1; the result comes
        // later, so waitFor polls for it.
        Robolectric.buildService(FireMsgService.class, event).create().startCommand(0, 1);
        waitFor("the notification", () -> !notifications().isEmpty());
        // 6 unread in cli-001 and 2 in cli-002
        Notification n = notifications().get(0);
        // The title holds the summed count and the text names each client with unread messages, so
        // one notification stands for all of them.
        assertEquals("8 новых сообщений / Смирнов Андрей Николаевич, Козлова Елена Павловна", title(n));

        // The saved intent behind the notification's PendingIntent shows the screen a tap opens,
        // here MainActivity because the app is running.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Starting MainActivity with that intent must land on the feed of the pushed client;
        // FeedFragment.clientID is static and is read off the class.
        waitFor("the client's feed", () -> main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof FeedFragment);
        assertEquals("cli-002", FeedFragment.clientID);

        // the open feed's own client is not notified, another client is
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push("cli-002", "emp-005", "Ещё", "Козлова Елена Павловна");
        assertTrue(notifications().isEmpty());
        push("cli-001", "emp-003", "Фото готовы", "Смирнов Андрей Николаевич");
        assertEquals(1, notifications().size());
        // Back returns to the client list, which stays
        main.onBackPressed();
        // settle gives the back transaction time to commit before the container is inspected.
        settle(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof ClientsFragment);

        // with the app closed the tap goes through the login screen, which logs in at the client
        App.running = false;
        push("cli-002", "emp-005", "Бригада приедет завтра", "Козлова Елена Павловна");
        push("cli-001", "emp-003", "Фото готовы", "Смирнов Андрей Николаевич");
        // With the app closed, the title and text come from the latest push alone (client, then
        // message), not from the summed count.
        n = notifications().get(0);
        assertEquals("Смирнов Андрей Николаевич / Фото готовы", title(n));
        tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AuthorizationActivity.class.getName(), tap.getComponent().getClassName());
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, tap).setup().get();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        waitFor("MainActivity", () -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals("cli-001", shadowOf(auth).getNextStartedActivity().getStringExtra("clientID"));
    }

    @Test
    public void aNewTokenIsSentAndStoredOnlyWhileLoggedIn() throws Exception {
        // Sets up the context and parameters that requestAuthorization needs, then logs in as the
        // employee whose server record is emp-002.
        RunningParams.setMainContext(RuntimeEnvironment.getApplication());
        GlobalParams.init();
        assertTrue(ContentProvider.requestAuthorization("sidorova", "654321"));
        // AppID is read from this map after each service run, so it must be the map the server
        // itself updates.
        Map<String, String> user = Data.byId(FirmServer.data().users, "emp-002");
        // The token the service is expected to send and store once an employee is logged in.
        String token = FirebaseInstanceId.getInstance().getToken();

        // An empty IDSotr means no one is logged in, and the server's AppID must stay at old.
        RunningParams.IDSotr = "";
        user.put("AppID", "old");
        GlobalParams.setToken("old");
        Robolectric.buildService(FireIDService.class).create().startCommand(0, 1);
        // A fixed wait, because when nothing should change there is nothing to poll for.
        settle(500);
        assertEquals("old", user.get("AppID"));

        RunningParams.IDSotr = "emp-002";
        // A second service instance with start id 2; the wait polls the stored token, and the
        // server's copy is checked after it.
        Robolectric.buildService(FireIDService.class).create().startCommand(0, 2);
        waitFor("the stored token", () -> GlobalParams.getToken().equals(token));
        assertEquals(token, user.get("AppID"));
    }

    @Test
    public void aCrashRestartsAtTheLoginScreen() throws Exception {
        // An activity is on screen so the handler has one to finish, which the last assert checks.
        AuthorizationActivity screen = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        // Calls the default handler directly, as the runtime would on a crash; it starts the
        // restart and then exits, and endingInExit turns that exit into a caught exception.
        endingInExit(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException()));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), restart.getComponent().getClassName());
        // The mask keeps only the two flags, so other flags on the intent do not affect the check;
        // both flags must be set, giving a fresh task with the old one cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNewerVersionOffersTheUpdateOptionalOrForced() throws Exception {
        // the check MainActivity runs at each start, over the screen it shows
        AuthorizationActivity screen = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        // While the stored version matches the installed one, the check shows no dialog.
        FireBaseLoader.getInstance().CheckAppVersion();
        settle(300);
        assertNull("the installed version is offered", ShadowDialog.getLatestDialog());

        // Writing 4.2 under ApplicationVersion/Version makes the stored version newer than the
        // installed one; both fields are restored at the end of the test.
        DatabaseReference version = FirebaseDatabase.getInstance().getReference("ApplicationVersion");
        version.child("Version").setValue("4.2");
        FireBaseLoader.getInstance().CheckAppVersion();
        settle(300);
        // getLatestDialog returns the newest dialog, so the cast gets the offer just shown.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Буду работать в старой", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // In the optional offer the negative button only closes the dialog.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertFalse(offer.isShowing());

        // With CriticalUpdate set to true the offer becomes forced, and its negative button now
        // exits the app.
        version.child("CriticalUpdate").setValue("true");
        FireBaseLoader.getInstance().CheckAppVersion();
        settle(300);
        AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выйти из приложения", forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Idling the main looper runs whatever the click posted, so any exit it leads to happens
        // inside endingInExit.
        endingInExit(() -> {
            forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The download intent is taken from the activity that shows the dialog.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://foto.photohost.example/files/rszone.apk", store.getDataString());
        // Puts the version node back for tests that run after this one.
        version.child("Version").setValue("4.1");
        version.child("CriticalUpdate").setValue("false");
    }
}
