package ru.torledex.rszone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;

/**
 * What the tests share: the server stand-in and the Firebase tree from stubs/, the wait for the app's
 * background work, and a signed-in start of MainActivity.
 */
public final class StandIns {

    private StandIns() {
    }

    /** Starts the server stand-in once per JVM and points the app and the Firebase stand-in at stubs/. */
    public static void start() throws Exception {
        if (System.getProperty("rszone.server") == null) {
            System.setProperty("rszone.server", FirmServer.start(Paths.get("stubs/server-data.json")));
            System.setProperty("firebase.data", Paths.get("stubs/firebase.json").toAbsolutePath().toString());
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Lets queued main-looper work and short timers run. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Signs in as the login screen does and opens MainActivity, which loads the user's clients. */
    public static MainActivity signIn(String login, String password) throws Exception {
        start();
        RunningParams.setMainContext(RuntimeEnvironment.getApplication());
        GlobalParams.init();
        assertTrue("login refused", ContentProvider.requestAuthorization(login, password));
        GlobalParams.setLoginPassword(login, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        waitFor("the clients", () -> MainActivity.DataBase != null && count("my_contacts") > 0);
        return main;
    }

    public static int count(String table) {
        android.database.Cursor c = MainActivity.DataBase.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null
                && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
