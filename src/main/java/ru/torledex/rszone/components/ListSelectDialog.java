/*
 * Shows a list of items as strings in a dialog, reports the chosen item's index in the original
 * list through OnItemSelect, and then dismisses itself. Each constructor converts the list once
 * with ItemToString and displays it through updateList. The first constructor adds a search field
 * whose watcher filters the strings case-insensitively and rebuilds the adapter with a map from
 * filtered row to original index; the second hides the field and centres the dialog vertically.
 * Rows whose text contains a colon are styled as highlighted headings.
 */
package ru.torledex.rszone.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torledex.rszone.R;

public class ListSelectDialog<T> {
    /**
     * Display strings in the same order as the source list, so a position here is a position in
     * that list.
     */
    private final List<String> _listItems = new ArrayList<>();
    final Context _context;
    final OnItemSelect _onItemSelect;

    private final Dialog _dialog;
    private final ListView _listClients;
    /**
     * Set only by the first constructor; the click handler uses it to hide the keyboard, so it
     * stays null when search is hidden.
     */
    private EditText mEditText = null;

    /**
     * editTextWatcher is declared further down, but as an instance field initializer it is
     * assigned before this body runs, so it is non-null here.
     */
    public ListSelectDialog(Context context, List<T> list, ItemToString<T> stringizer, OnItemSelect onItemSelect) {
        this._context = context;
        this._onItemSelect = onItemSelect;
        this._dialog = new Dialog(context);

        this._dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = _dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the dialog to the top end corner of the screen.
        wlp.gravity = Gravity.END | Gravity.TOP;
        window.setAttributes(wlp);

        View customView = LayoutInflater.from(context).inflate(R.layout.alert_list_select, null, false);

        mEditText = customView.findViewById(R.id.edit_search);
        mEditText.addTextChangedListener(editTextWatcher);
        mEditText.setVisibility(View.VISIBLE);
        mEditText.requestFocus();

        // Opens the keyboard for the search field while the dialog window is shown, so it closes
        // with the dialog. The click handler also hides it on selection.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        _listClients = customView.findViewById(R.id.alert_list);

        // Identity map for the unfiltered list: row i is source item i.
        Map<Integer, Integer> positionMap = new HashMap<>();
        int i = 0;
        for (T value : list) {
            _listItems.add(stringizer.toString(value));
            positionMap.put(i, i);
            i++;
        }
        updateList(_listItems, positionMap);

        this._dialog.setContentView(customView);
    }

    /**
     * Variant without visible search: the field is GONE, the dialog sits at the vertical centre of
     * the end edge, and mEditText stays null.
     */
    public ListSelectDialog(Context context, List<T> list, ItemToString<T> stringizer, OnItemSelect onItemSelect, boolean hideSearch) {
        this._context = context;
        this._onItemSelect = onItemSelect;
        this._dialog = new Dialog(context);

        this._dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = _dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        window.setAttributes(wlp);

        View customView = LayoutInflater.from(context).inflate(R.layout.alert_list_select, null, false);

        EditText editText = customView.findViewById(R.id.edit_search);
        editText.addTextChangedListener(editTextWatcher);
        editText.setVisibility(View.GONE);

        _listClients = customView.findViewById(R.id.alert_list);

        Map<Integer, Integer> positionMap = new HashMap<>();
        int i = 0;
        for (T value : list) {
            _listItems.add(stringizer.toString(value));
            positionMap.put(i, i);
            i++;
        }
        updateList(_listItems, positionMap);

        this._dialog.setContentView(customView);
    }

    public void show() {
        this._dialog.show();
    }

    /**
     * Replaces the adapter and the click listener together, so the click handler always uses the
     * map that belongs to the rows on screen.
     */
    private void updateList(List<String> list, final Map<Integer, Integer> positionMap) {
        _listClients.setAdapter(new ArrayAdapter<String>(_context, R.layout.alert_dialog_item, R.id.alert_text, list) {
            @Override
            @NonNull
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.alert_text);
                String title = (String)textView.getText();
                // A colon in the text marks a heading row with bold white text on the primary
                // colour; other rows get black normal text on a transparent background. Both
                // branches set every attribute because a recycled convertView may still carry the
                // other style.
                if (title.contains(":")) {
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(null, Typeface.BOLD);
                    TextViewCompat.setTextAppearance(textView, R.style.GWDListItemSpecial);
                    textView.setTextColor(ContextCompat.getColor(_context, R.color.white));
                    view.setBackgroundColor(ContextCompat.getColor(_context, R.color.colorPrimary));
                } else {
                    textView.setTextColor(Color.BLACK);
                    textView.setTypeface(null, Typeface.NORMAL);
                    TextViewCompat.setTextAppearance(textView, R.style.GWDListItemNormal);
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

                return view;
            }
        });

        _listClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Translates the visible row into the source index; e.g. after filtering down to
                // only the third item, row 0 reports 2.
                _onItemSelect.itemSelect(positionMap.get(index));

                if (mEditText != null) {
                    InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }

                _dialog.dismiss();
            }
        });
    }

    /**
     * Receives the index in the list given to the constructor, not the filtered row.
     */
    public interface OnItemSelect {
        void itemSelect(int listPosition);
    }

    public interface ItemToString<T> {
        String toString(T value);
    }

    private final TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Lower-cases both sides for a case-insensitive substring match; an empty query
            // matches every line and restores the identity map.
            final String findStr = s.toString().toLowerCase();

            List<String> filteredList = new ArrayList<>();
            Map<Integer, Integer> positionMap = new HashMap<>();

            int i = 0;
            for (String line : _listItems) {
                if (line.toLowerCase().contains(findStr)) {
                    filteredList.add(line);
                    // Maps the new row to source index i; e.g. items Apple, Banana and Cherry with
                    // the query "an" give one row, mapped 0 to 1.
                    positionMap.put(filteredList.size() - 1, i);
                }
                i++;
            }

            updateList(filteredList, positionMap);
        }
    };
}
