/*
 * Shows one AKMessageFragment inside the shared main layout. The second app-bar section is hidden,
 * the navigation drawer is locked shut, and the action bar's up arrow is used instead. The public
 * static fields hold the ids, the date, the agreement flag and the photo URL list that other
 * classes share with this screen. The fragment is pushed as the only back-stack entry, so popping
 * it empties the stack and the listener finishes the activity. Menu taps go first to the fragment
 * at the top of the back stack, and location updates run only while the activity is resumed.
 */
package ru.torledex.rszone.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.ImagesSendURL;
import ru.torledex.rszone.data.MyExceptionHandler;
import ru.torledex.rszone.fragments.AKMessageFragment;

public class AKMessageActivity extends AppCompatActivity {

    public String TAG = "AKMessageActivity";

    public static String sourceID,ClientID,documentID,LentaDate;
    public static boolean flagSogl = false;
    /**
     * Replaced with a new empty list when onCreate starts a fresh screen, so photo URLs collected
     * during an earlier opening of this screen are not carried over.
     */
    public static ArrayList<ImagesSendURL> ListURLMessagePhoto = new ArrayList<ImagesSendURL>();
    public static FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            Helper.logException(e);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(AKMessageActivity.this));
        }
        // Runs whether or not layout inflation threw, so the crash handler is set in both cases.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(AKMessageActivity.this));

        // activity_main is a shared layout, so this screen hides the second app-bar section and
        // locks the drawer closed so a swipe cannot open it.
        findViewById(R.id.layout_app_bar_main2).setVisibility(View.GONE);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.message_object));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_36dp);

        // Declared final so the back-stack listener below can use it.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // Once the last entry is popped, by back or by up, the activity finishes
                        // instead of showing an empty container.
                        if (fragmentManager.getBackStackEntryCount() == 0)  finish();
                    }
                });

        if (savedInstanceState == null) ListURLMessagePhoto = new ArrayList<ImagesSendURL>();
        AKMessageFragment MF = new AKMessageFragment();
        // The tag and the back-stack name are the same string, because onOptionsItemSelected finds
        // the fragment by the top entry's name.
        if (savedInstanceState == null) fragmentManager.beginTransaction()
                .replace(R.id.containerView, MF, "AKMessageFragment")
                .addToBackStack("AKMessageFragment")
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the disable call in onPause, so location tracking runs only while this
        // screen is in the foreground.
        App.enableLocationManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.disableLocationManager(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gets the top back-stack entry, looks up the fragment whose tag matches that entry's
        // name, and lets it handle the item first. Exceptions from the lookup are logged.
        Fragment f = null;
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
            f = fragmentManager.findFragmentByTag(entry.getName());
        } catch (Exception e) {
            Helper.logException(e);
        }
        // If the fragment does not consume the item, the activity's default handling runs.
        return f.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
