/*
 * Shows the numbers held in the static field as a plain list, one per row, with an empty-state
 * text when nothing remains after splitting. The field is read only in onCreateView, so it must be
 * set before the view is built. onResume sets the action bar title, the options menu hides the
 * tool, filter and search items, and the home item goes back.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;

/**
 * Список номеров документов (неоплаченные ЗНР или нереализованные складские документы этапа).
 * The static numbers holds them as one raw string; it is split on the app's item separator "!;!"
 * and on ";", "," and line breaks, one number per row.
 */
public class ListNumbersFragment extends Fragment {

    /**
     * Shared static input; null gives an empty list.
     */
    public static String numbers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.list_numbers_title));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // If findItem finds no item and returns null, the exception is swallowed and the remaining
        // hide calls are skipped.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        TextView txtEmpty = (TextView) view.findViewById(R.id.empty);
        txtEmpty.setText(getString(R.string.list_empty));
        listView.setEmptyView(txtEmpty);

        List<String> list = new ArrayList<>();
        if (numbers != null) {
            // "!;!" is tried first, so it is removed whole; "12!;!34,56\n78" gives 12, 34, 56 and
            // 78.
            for (String number : numbers.split("!;!|[;,\\n]")) {
                // Trimming and skipping blanks drops empty pieces from runs like "1,,2" and stray
                // spaces or "\r".
                if (number.trim().length() > 0) list.add(number.trim());
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, list));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the back button.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
