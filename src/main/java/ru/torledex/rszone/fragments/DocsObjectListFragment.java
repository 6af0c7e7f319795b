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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.adapters.FilesExpListAdapter;
import ru.torledex.rszone.data.FileLink;

/**
 * Документы объекта: the static list (set by KDEObjectFragment) shown through FilesExpListAdapter,
 * ordered so that files of one category (Kat1, then Kat2) stand together. A tap opens the file in
 * WebViewFragment (the adapter does that).
 */
public class DocsObjectListFragment extends Fragment {

    public static List<FileLink> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        List<FileLink> files = list == null ? new ArrayList<FileLink>() : new ArrayList<>(list);
        Collections.sort(files, new Comparator<FileLink>() {
            @Override
            public int compare(FileLink f1, FileLink f2) {
                int result = text(f1.getKat1()).compareToIgnoreCase(text(f2.getKat1()));
                if (result == 0) result = text(f1.getKat2()).compareToIgnoreCase(text(f2.getKat2()));
                if (result == 0) result = text(f1.getFileName()).compareToIgnoreCase(text(f2.getFileName()));
                return result;
            }
        });

        expandableListView.setAdapter(new FilesExpListAdapter(getActivity(), getActivity().getSupportFragmentManager(), files));
        expandableListView.expandGroup(0);
        return view;
    }

    static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
