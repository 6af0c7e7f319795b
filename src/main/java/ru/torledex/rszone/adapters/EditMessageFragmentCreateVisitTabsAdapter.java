/*
 * Supplies the four tabs of the visit-editing pager: data, AS, photos and results. Each tab's
 * fragment is created once per adapter and receives the shared args bundle in the constructor, and
 * getItem only returns these instances by position. As a FragmentPagerAdapter, it keeps fragments
 * in the FragmentManager after first use, so getItem is normally called once per tab. Every pager
 * callback is logged under TAG. The AS tab's title is the nameAS string passed in, not a resource.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import ru.torledex.rszone.R;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitAS;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitData;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitFiles;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitResult;

public class EditMessageFragmentCreateVisitTabsAdapter extends FragmentPagerAdapter {
    /**
     * With no ITN tab, AS sits at position 1 here.
     */
    public final static int PAGE_DATA = 0;
    public final static int PAGE_AS = 1;
    public final static int PAGE_FILES = 2;
    public final static int PAGE_RESULT = 3;

    private static final int PAGE_COUNT = 4;

    private static final String TAG = "AK_ADAPTER_VISIT_TABS";

    private final EditMessageFragmentCreateVisitData _fragmentCreateVisitData = new EditMessageFragmentCreateVisitData();
    private final EditMessageFragmentCreateVisitAS _fragmentCreateVisitAS = new EditMessageFragmentCreateVisitAS();
    private final EditMessageFragmentCreateVisitFiles _fragmentCreateVisitFiles = new EditMessageFragmentCreateVisitFiles();
    private final EditMessageFragmentCreateVisitResult _fragmentCreateVisitResult = new EditMessageFragmentCreateVisitResult();
    private final Context _context;
    /**
     * Caller-provided title shown on the AS tab instead of a string resource.
     */
    private String mNameAS;


    public EditMessageFragmentCreateVisitTabsAdapter(FragmentManager fm, Context context, Bundle args, String nameAS) {
        super(fm);
        Log.d(TAG,"Create");

        this._context = context;
        this.mNameAS = nameAS;
        // Set before any getItem call, since arguments cannot be replaced after the fragment is
        // added.
        this._fragmentCreateVisitData.setArguments(args);
        this._fragmentCreateVisitAS.setArguments(args);
        this._fragmentCreateVisitFiles.setArguments(args);
        this._fragmentCreateVisitResult.setArguments(args);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG,"instantiateItem " + position);

        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG,"destroyItem " + position);

        // For FragmentPagerAdapter this detaches the fragment rather than removing it, so the same
        // instance can be reattached later.
        super.destroyItem(container,position,object);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG,"getItem " + position);

        // Any position other than 0 to 3 returns null.
        Fragment fragmentReturn = null;
        switch (position) {
            case PAGE_DATA:
                fragmentReturn = this._fragmentCreateVisitData;
                break;
            case PAGE_AS:
                fragmentReturn = this._fragmentCreateVisitAS;
                break;
            case PAGE_FILES:
                fragmentReturn = this._fragmentCreateVisitFiles;
                break;
            case PAGE_RESULT:
                fragmentReturn = this._fragmentCreateVisitResult;
                break;
        }
        return fragmentReturn;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Log.d(TAG, "getPageTitle " + position);

        String pageTitle = "";
        switch (position) {
            case PAGE_DATA:
                pageTitle = this._context.getString(R.string.data);
                break;
            case PAGE_AS:
                // Taken directly from the constructor argument, so it changes only when a new
                // adapter is created.
                pageTitle = mNameAS;
                break;
            case PAGE_FILES:
                pageTitle = "Фото";
                break;
            case PAGE_RESULT:
                pageTitle = this._context.getString(R.string.results);
                break;
        }
        return pageTitle;
    }
}
