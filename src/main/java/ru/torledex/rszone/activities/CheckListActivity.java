/*
 * Shows one CheckListFragment in the shared main layout. The second app-bar section is hidden, the
 * drawer is locked closed, and the up arrow is used for navigation. The public static fields carry
 * the client and document ids, date, adoption value, agreement flag and check-list photo URLs
 * between this screen and other classes. The fragment is the single back-stack entry, so popping
 * it finishes the activity. The upload menu is inflated here, but each menu tap goes to the
 * fragment on top of the back stack before the activity's own handling.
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
import ru.torledex.rszone.fragments.CheckListFragment;

public class CheckListActivity extends AppCompatActivity {

    public String TAG = "CheckListActivity";

    public static String ClientID,LentaDateITN;
    public static String documentID,adopted;
    public static boolean FlagSoglCheckList = false;
    /**
     * Reset to a new empty list when onCreate starts a fresh screen, so photo URLs from an earlier
     * check list are not kept.
     */
    public static ArrayList<ImagesSendURL> ListURLCheckListPhoto = new ArrayList<ImagesSendURL>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            Helper.logException(e);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(CheckListActivity.this));
        }
        // Set after the try as well, so the crash handler is installed whether or not the layout
        // was inflated.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(CheckListActivity.this));

        // The hidden section and the locked drawer belong to the shared layout; this screen keeps
        // only the action bar with its up arrow.
        findViewById(R.id.layout_app_bar_main2).setVisibility(View.GONE);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.check_list));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_36dp);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // Finishes the activity as soon as the only fragment is popped, so the
                        // user never sees an empty container.
                        if (fragmentManager.getBackStackEntryCount()==0) finish();
                        }
                });

        if (savedInstanceState == null) ListURLCheckListPhoto = new ArrayList<ImagesSendURL>();
        CheckListFragment MF = new CheckListFragment();
        // The tag matches the back-stack name because onOptionsItemSelected looks up the top
        // fragment by that name.
        if (savedInstanceState == null) fragmentManager.beginTransaction().replace(R.id.containerView, MF, "CheckListFragment").addToBackStack("CheckListFragment").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location tracking is enabled here and disabled in onPause, so it runs only while this
        // screen is visible.
        App.enableLocationManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.disableLocationManager(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items from menu_upload_files are added before the default menu setup. The fragment
        // handles them in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_upload_files, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Uses the newest back-stack entry. Its name equals the tag the fragment was added with,
        // which is how the lookup finds it.
        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
        Fragment f = fragmentManager.findFragmentByTag(entry.getName());
        // The fragment gets the tap first; only if it returns false does the activity's default
        // handling, such as up navigation, run.
        return f.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

    }
}
