/*
 * Lists an object's files in an expandable list. On each view creation it hands the static list to
 * FilesExpListAdapter, together with the activity's fragment manager that the adapter opens files
 * with. It then opens the first group. onResume sets the title, and the menu hides the tool,
 * filter and search entries.
 */
package ru.torledex.rszone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.adapters.FilesExpListAdapter;
import ru.torledex.rszone.data.FileLink;

/**
 * Документы объекта: the static list (set by KDEObjectFragment) shown through FilesExpListAdapter.
 * A tap opens the file in WebViewFragment (the adapter does that).
 */
public class DocsObjectListFragment extends Fragment {

    /**
     * Read only when the view is built, so it must be set before the fragment is shown. A later
     * change reaches the screen only after the view is created again.
     */
    public static List<FileLink> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that this fragment receives the menu callbacks below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.docs_object_list_title));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // If an item is absent, findItem gives null and the catch swallows the failure. Items
        // after that one keep their visibility.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.docs_object_list_fragment, container, false);
        ExpandableListView expandableListView = (ExpandableListView) view.findViewById(R.id.docs_object_list_expand);
        expandableListView.setAdapter(new FilesExpListAdapter(getActivity(), getActivity().getSupportFragmentManager(), list));
        // Opens the first group so that its files show without a tap.
        expandableListView.expandGroup(0);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back navigation pops this fragment off the back stack.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
