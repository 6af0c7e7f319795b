/*
 * The main screen after login. It opens the app's database (the static DataBase every layer uses),
 * starts the Firebase loading, and hosts ClientsFragment and every screen opened from it in the
 * shared main layout. The first fragment is a back-stack entry like the others, so popping it
 * finishes the activity. Menu taps go first to the fragment at the top of the back stack, and Back
 * asks an unsaved visit or message editor to save, as EditMessageActivity does.
 */
package ru.torledex.rszone.activities;

import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ru.torledex.rszone.App;
import ru.torledex.rszone.DBHelper;
import ru.torledex.rszone.GlobalParams;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.MyExceptionHandler;
import ru.torledex.rszone.fragments.ClientsFragment;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisit;
import ru.torledex.rszone.fragments.EditMessageFragmentFinal;
import ru.torledex.rszone.fragments.ImagesPagerFragment;
import ru.torledex.rszone.tasks.AsyncTaskSendMessages;
import ru.torledex.rszone.tasks.AsyncTaskSendMessagesITN;

public class MainActivity extends AppCompatActivity {

    /**
     * The one connection to "DB_Alfa" (opened through DBHelper, so onCreate/onUpgrade run). It is
     * opened once and kept open for the life of the process; the loaders use it from many threads.
     */
    public static SQLiteDatabase DataBase;
    /**
     * Set on every start; ClientsFragment.onStart then recomputes the client summaries once and
     * clears it.
     */
    public static boolean RefreshClientFirst = false;
    /**
     * Read by the send tasks after the photo upload: when set, the task clears it and stops the
     * pass.
     */
    public static boolean isStopTask = false;
    /**
     * The Firebase loading adds listeners and timers, so it is started once per process.
     */
    static boolean isLoadStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            Helper.logException(e);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(MainActivity.this));
        }
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(MainActivity.this));

        // The loaders show their dialogs and toasts with this context, and the notification
        // service opens this screen directly while the app runs.
        RunningParams.setMainContext(this);
        App.running = true;
        // Must be open before ClientsFragment and the Firebase loader read the tables.
        if (DataBase == null) DataBase = new DBHelper(this).getWritableDatabase();
        RefreshClientFirst = true;

        // Nothing fills the shared layout's drawer, so it stays shut here too.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_36dp);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // Back on the client list pops its entry; the app then closes instead of
                        // showing an empty container.
                        if (fragmentManager.getBackStackEntryCount() == 0) finish();
                    }
                });

        if (!isLoadStarted) {
            isLoadStarted = true;
            FireBaseLoader fb = FireBaseLoader.getInstance();
            if (GlobalParams.isFirstRun()) {
                // The full load clears the tables and fetches everything; later runs only attach
                // the listeners to what is stored.
                fb.LoadMyContact();
                GlobalParams.noFirstRun();
            } else {
                fb.ListnerAll();
            }
        }
        FireBaseLoader.getInstance().CheckAppVersion();

        // A restored activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            String clientID = getIntent().getStringExtra("clientID");
            Bundle args = new Bundle();
            // ClientsFragment needs a non-null id; a non-empty one opens that client's feed.
            args.putString("clientID", clientID == null ? "" : clientID);
            args.putString("back", "0");
            ClientsFragment MF = new ClientsFragment();
            MF.setArguments(args);
            // The tag and the back-stack name are the same string, because onOptionsItemSelected
            // finds the fragment by the top entry's name.
            fragmentManager.beginTransaction()
                    .replace(R.id.containerView, MF, "ClientsFragment")
                    .addToBackStack("ClientsFragment")
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Messages still waiting (offline, server unreachable, or resent from their info screen)
        // are sent whenever the app comes to the front.
        AsyncTaskSendMessages.startTask(this);
        AsyncTaskSendMessagesITN.startTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragments show, hide and reuse these items; all of them start hidden.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment named by the top back-stack entry handles the item first.
        Fragment f = null;
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
            f = fragmentManager.findFragmentByTag(entry.getName());
        } catch (Exception e) {
            Helper.logException(e);
        }
        return (f != null && f.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.containerView);

        // Drafts open the visit and message editors here; while one is unsaved, Back goes to its
        // BackButtonTouch (the save-draft prompt) instead of popping it.
        if ((f != null) && (f instanceof EditMessageFragmentFinal)) {
            EditMessageFragmentFinal fFinal = (EditMessageFragmentFinal) f;
            if (!fFinal.isSave) fFinal.BackButtonTouch();
            else super.onBackPressed();
        } else if ((f != null) && (f instanceof EditMessageFragmentCreateVisit)) {
            EditMessageFragmentCreateVisit fCreate = (EditMessageFragmentCreateVisit) f;
            if (!fCreate.isSave) fCreate.BackButtonTouch();
            else super.onBackPressed();
        } else super.onBackPressed();
    }

    /**
     * Plays the default notification sound (a new chat message while the chat is open).
     */
    public static void PlaySound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(RunningParams.getMainContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    /**
     * Shows one image (or a pdf) full screen. The argument is the name of a stored copy or, when
     * there is none, the file's URL.
     */
    public void fullScreenImage(String image) {
        String url = ImageStorage.getImageFullInternalPath(image);
        if (url.equals("error")) url = HttpHelper.toServer(image);

        ImagesPagerFragment.arrayUrls = new String[]{url};
        ImagesPagerFragment.position = 0;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, new ImagesPagerFragment(), "ImagesPagerFragment")
                .addToBackStack("ImagesPagerFragment")
                .commit();
    }
}
