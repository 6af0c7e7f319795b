/*
 * Runs the message-editing flow. It starts with EditMessageFragmentContract, which receives this
 * activity's intent extras as its arguments. Fragments are kept on the back stack, and emptying
 * the stack finishes the activity. The save/delete/send menu is shown with send and search hidden,
 * and each tap is passed to the fragment at the top of the back stack. Back presses are
 * intercepted while the current fragment is an unsaved EditMessageFragmentFinal or
 * EditMessageFragmentCreateVisit.
 */
package ru.torledex.rszone.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.MyExceptionHandler;
import ru.torledex.rszone.fragments.EditMessageFragmentContract;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisit;
import ru.torledex.rszone.fragments.EditMessageFragmentFinal;

public class EditMessageActivity extends AppCompatActivity {

    public static boolean isSearchMessage=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_message);
        } catch (Exception e) {
            Helper.logException(e);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(EditMessageActivity.this));
        }
        // Set after the try too, so the crash handler is in place even when setContentView threw.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(EditMessageActivity.this));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_36dp);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // When back or up removes the last fragment, the activity closes instead
                        // of leaving the container empty.
                        if (fragmentManager.getBackStackEntryCount()==0) finish();
                        }
                });

        Bundle b = getIntent().getExtras();
        EditMessageFragmentContract MF = new EditMessageFragmentContract();
        // The intent's extras go unchanged to the first fragment, which is how the values this
        // screen was started with reach it.
        MF.setArguments(b);
        // The tag and back-stack name match, as required by the name-based lookup in
        // onOptionsItemSelected.
        if (savedInstanceState == null) fragmentManager.beginTransaction().replace(R.id.containerView, MF, "AK_EDIT_FMT_CONTRACT").addToBackStack("AK_EDIT_FMT_CONTRACT").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_delete_send, menu);
        // The shared menu includes send and search items that this screen hides. Only save and
        // delete stay visible.
        menu.findItem(R.id.menu_send).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabled on resume and disabled on pause, so location updates run only while this screen
        // is in front.
        App.enableLocationManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.disableLocationManager(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Takes the name of the newest back-stack entry and finds the fragment added under that
        // tag. That fragment handles the item before the activity does.
        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
        Fragment f = fragmentManager.findFragmentByTag(entry.getName());
        return f.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Uses whichever fragment currently fills the container, not the back-stack name.
        Fragment f = fm.findFragmentById(R.id.containerView);

        if ((f!=null)&&(f instanceof EditMessageFragmentFinal)) {
            EditMessageFragmentFinal fFinal = (EditMessageFragmentFinal) f;
            // While the final fragment reports unsaved changes, back goes to its BackButtonTouch
            // instead of popping the stack. Once isSave is true, the normal pop runs.
            if (!fFinal.isSave) fFinal.BackButtonTouch();
            else super.onBackPressed();
        } else if ((f!=null)&&(f instanceof EditMessageFragmentCreateVisit)) {
            EditMessageFragmentCreateVisit fCreate = (EditMessageFragmentCreateVisit) f;
            // The visit-creation fragment is treated the same way: unsaved means its
            // BackButtonTouch runs, and saved means the default back action runs.
            if (!fCreate.isSave) fCreate.BackButtonTouch();
            else super.onBackPressed();
        } else super.onBackPressed();

    }
}
