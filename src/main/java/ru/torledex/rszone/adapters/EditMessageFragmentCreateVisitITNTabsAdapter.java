/*
 * Supplies the five tabs of the visit-editing pager for ITN visits: data, ITN, AS, photos and
 * results. All five fragments are created with the adapter, and each receives the same args bundle
 * before any tab is requested. getItem only hands back these instances by position. As a
 * FragmentStatePagerAdapter, it can destroy off-screen tabs with their state saved and later ask
 * getItem again, which returns the same instance. Titles come from string resources, except the
 * photo tab, whose title is fixed text.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import ru.torledex.rszone.R;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitAS;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitData;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitFiles;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitITN;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisitResult;

public class EditMessageFragmentCreateVisitITNTabsAdapter extends FragmentStatePagerAdapter {
    /**
     * Positions fix the tab order; the ITN tab at 1 pushes AS, files and results one slot later
     * than in EditMessageFragmentCreateVisitTabsAdapter.
     */
    public final static int PAGE_DATA = 0;
    public final static int PAGE_ITN = 1;
    public final static int PAGE_AS = 2;
    public final static int PAGE_FILES = 3;
    public final static int PAGE_RESULT = 4;

    /**
     * Must equal the number of PAGE_ constants so getItem never sees a position without a case.
     */
    private static final int PAGE_COUNT = 5;

    private static final String TAG = "AK_ADAPTER_VISIT_ITN_TABS";

    /**
     * Final and built eagerly, so each adapter instance owns exactly one fragment per tab.
     */
    private final EditMessageFragmentCreateVisitData _fragmentCreateVisitData = new EditMessageFragmentCreateVisitData();
    private final EditMessageFragmentCreateVisitAS _fragmentCreateVisitAS = new EditMessageFragmentCreateVisitAS();
    private final EditMessageFragmentCreateVisitITN _fragmentCreateVisitITN = new EditMessageFragmentCreateVisitITN();
    private final EditMessageFragmentCreateVisitFiles _fragmentCreateVisitFiles = new EditMessageFragmentCreateVisitFiles();
    private final EditMessageFragmentCreateVisitResult _fragmentCreateVisitResult = new EditMessageFragmentCreateVisitResult();
    private final Context _context;

    public EditMessageFragmentCreateVisitITNTabsAdapter(FragmentManager fm, Context context, Bundle args) {
        super(fm);

        this._context = context;
        // Arguments are set here, before the pager can call getItem, because a fragment's
        // arguments cannot be replaced once it is added to a manager.
        this._fragmentCreateVisitData.setArguments(args);
        this._fragmentCreateVisitAS.setArguments(args);
        this._fragmentCreateVisitFiles.setArguments(args);
        this._fragmentCreateVisitResult.setArguments(args);
        this._fragmentCreateVisitITN.setArguments(args);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Delegates unchanged; the base class restores a saved fragment or obtains one from
        // getItem.
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container,position,object);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 4.
        Fragment fragmentReturn = null;
        switch (position) {
            case PAGE_DATA:
                fragmentReturn = this._fragmentCreateVisitData;
                break;
            case PAGE_ITN:
                fragmentReturn = this._fragmentCreateVisitITN;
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
        // An unknown position yields an empty title rather than null.
        String pageTitle = "";
        switch (position) {
            case PAGE_DATA:
                pageTitle = this._context.getString(R.string.data);
                break;
            case PAGE_ITN:
                pageTitle = this._context.getString(R.string.itn);
                break;
            case PAGE_AS:
                pageTitle = this._context.getString(R.string.otn);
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
