/*
 * Builds menu rows from two parallel arrays. The ArrayAdapter superclass holds the titles and
 * gives the row count and each row's title through getItem, and getView takes the icon at the same
 * index. The icons array must therefore be at least as long as the titles array.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.torledex.rszone.R;

/**
 * Menu rows of an icon and a title; icons[i] belongs to titles[i].
 */
public class MenuArrayAdapter extends ArrayAdapter<String> {
    private final int[] _icons;

    public MenuArrayAdapter(Context context, String[] titles, int[] icons) {
        super(context, R.layout.menu_array_item, titles);
        // The array is kept as passed; if it is shorter than titles, getView throws
        // ArrayIndexOutOfBoundsException at the first position past its end.
        _icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row passed back in as convertView is reused, so a row is inflated only
            // when the list has none to spare.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_array_item, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.menu_array_item_title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.menu_array_item_icon);
        title.setText(getItem(position));
        icon.setImageResource(_icons[position]);
        return convertView;
    }
}
