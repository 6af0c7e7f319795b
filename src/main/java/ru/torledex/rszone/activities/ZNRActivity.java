/*
 * Hosts a single ZNRFragment inside the shared main layout and acts as a thin shell around it.
 * onCreate installs the crash handler, hides the second app bar and sets up the up-arrow and
 * title. It then commits the fragment to the back stack under the same name it uses as a tag.
 * Options-menu clicks go to whichever fragment is on top of that stack, and the activity finishes
 * itself once the stack empties.
 */
package ru.torledex.rszone.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.MyExceptionHandler;
import ru.torledex.rszone.fragments.ZNRFragment;

public class ZNRActivity extends AppCompatActivity {

    public String TAG = "ZNRActivity";
    /**
     * These static fields are shared by every instance and can be reached from other classes
     * without a reference to the activity.
     */
    public static Toolbar bar;
    public static boolean flagSogl = false;
    public static String LentaDateZNR, ClientID, documentID;
    public static FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
        }
        catch (Exception ex)
        {
            Helper.logException(ex);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(ZNRActivity.this));
        }
        // Runs whether or not the block above threw, so the crash handler is always installed.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(ZNRActivity.this));
        findViewById(R.id.layout_app_bar_main2).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.znr));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_36dp);
        // Close the activity once the back stack is empty
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Popping the last entry would leave the container empty, so the activity closes
                // instead.
                if (fragmentManager.getBackStackEntryCount() == 0)
                {
                    ZNRActivity.this.finish();
                }
            }
        });

        if (savedInstanceState == null)
        {
            ZNRFragment fragment = new ZNRFragment();
            // The back-stack name matches the tag, which lets onOptionsItemSelected look the fragment
            // up by the entry's name.
            fragmentManager
              .beginTransaction()
              .replace(R.id.containerView, fragment, "ZNRFragment")
              .addToBackStack("ZNRFragment")
              .commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates are enabled only while the activity is in the foreground; onPause turns
        // them off again.
        App.enableLocationManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.disableLocationManager(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        FragmentManager fm = getSupportFragmentManager();
        int nEntryCount = fm.getBackStackEntryCount();
        // This relies on a non-empty back stack: onCreate adds one entry, and the listener
        // finishes the activity once none remain.
        FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(nEntryCount - 1);
        Fragment fragment = fm.findFragmentByTag(bse.getName());
        // The fragment gets first chance at the item; the activity's default handling runs only if
        // the fragment returns false.
        return fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

}
