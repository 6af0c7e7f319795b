package ru.torledex.rszone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.fragments.FeedFragment;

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

    /**
     * Runs the main looper until the app's AsyncTasks have ended and the Firebase loader's queued feed and
     * document runs have run. Called after each test: work that ends in the next test would find a looper
     * that no longer holds its state (a dialog's, or the posted run that clears the loader's pending flag).
     */
    public static void drain() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || loaderRunPending())
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loader's flags (package-private) that keep one feed-queue and one document-queue run pending. */
    private static boolean loaderRunPending() throws Exception {
        if (MainActivity.DataBase == null) return false;
        for (String flag : new String[]{"RunLentaTimer", "RunTimer"}) {
            java.lang.reflect.Field f = FireBaseLoader.class.getDeclaredField(flag);
            f.setAccessible(true);
            if (f.getBoolean(FireBaseLoader.getInstance())) return true;
        }
        return false;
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
        mainController = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = mainController.get();
        waitFor("the clients", () -> MainActivity.DataBase != null && count("my_contacts") > 0);
        return main;
    }

    private static ActivityController<MainActivity> mainController;

    /** MainActivity made again from its saved state, as after a rotation. */
    public static MainActivity recreate() throws Exception {
        MainActivity main = mainController.recreate().get();
        settle(300);
        return main;
    }

    /** Signs in as petrov and opens the feed of the client with this name. */
    public static FeedFragment openFeed(String client) throws Exception {
        return openFeed(signIn("petrov", "123456"), client);
    }

    /** Taps the client with this name in the client list until its feed opens (a client still loading opens none). */
    public static FeedFragment openFeed(MainActivity main, String client) throws Exception {
        ListView clients = (ListView) main.findViewById(R.id.clients_list_view);
        waitFor("the feed of " + client, () -> {
            for (int i = 0; clients.getAdapter() != null && i < clients.getAdapter().getCount(); i++)
                if (((Contact) clients.getAdapter().getItem(i)).getFio().equals(client)) {
                    clients.performItemClick(clients.getAdapter().getView(i, null, clients), i, i);
                    settle(100);
                }
            return main.getSupportFragmentManager().findFragmentByTag("FeedFragment") != null;
        });
        return (FeedFragment) main.getSupportFragmentManager().findFragmentByTag("FeedFragment");
    }

    public static int count(String table) {
        android.database.Cursor c = MainActivity.DataBase.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The fragment the activity shows in its containerView. */
    public static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /** The Firebase node at this path ("a/b/c") as the app's tree now holds it. */
    public static DataSnapshot firebase(String path) throws Exception {
        DataSnapshot[] got = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(path, () -> got[0] != null);
        return got[0];
    }

    /** A small one-colour JPEG written to the app's files dir, as a camera or a gallery would hand it over. */
    public static File jpeg(String name, int width, int height, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        javax.imageio.ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The list of items of the support PopupMenu shown last over the activity. */
    public static ListView popupItems(Activity activity) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return find(windows.get(windows.size() - 1), ListView.class);
    }

    /** Taps the item of the support PopupMenu shown last over the activity. */
    public static void popup(Activity activity, int itemId) {
        ListView items = popupItems(activity);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        assertTrue("no such item in the popup", false);
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null
                && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
