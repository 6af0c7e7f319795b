/*
 * Shows one block of text on its own screen. onCreateView inflates the layout and copies the
 * static clientResume into the text view, onResume sets the action-bar title, and the options menu
 * hides the tool, filter and search entries while the home arrow goes back.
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
import android.widget.TextView;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;

/**
 * Резюме клиента: shows the text ContactDataFragment puts into the static clientResume.
 */
public class ClientResumeFragment extends Fragment {

    /**
     * This is read only in onCreateView. A value set while the view is already on screen appears
     * only after the view is created again.
     */
    public static String clientResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, neither onCreateOptionsMenu nor onOptionsItemSelected is called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.client_resume_title));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null for an item the menu lacks. The catch then drops the exception,
        // and any items after the missing one keep their visibility.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.client_resume_fragment, container, false);
        TextView textResume = (TextView) view.findViewById(R.id.client_resume_text);
        textResume.setText(clientResume);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow acts like the back key, so this fragment is popped.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
