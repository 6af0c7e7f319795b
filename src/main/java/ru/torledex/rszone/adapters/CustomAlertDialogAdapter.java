/*
 * Lists plain strings for a custom alert dialog and marks only the first row with a background
 * image.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.torledex.rszone.R;

public class CustomAlertDialogAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<String> list;

    public CustomAlertDialogAdapter(Context context, List<String> list) {
        // The same list feeds ArrayAdapter's count and this class's text lookup.
        super(context, R.layout.custom_alert_dialog_item, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_dialog_item, null);
        }

        TextView textView = view.findViewById(R.id.custom_alert_dialog_item_textview);
        ImageView imageView = view.findViewById(R.id.custom_alert_dialog_item_image_background);

        // Both branches set visibility because views are recycled: a view first used for row 0
        // would otherwise keep its image when reused for row 3.
        if (position == 0) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        textView.setText(list.get(position));
        return view;
    }
}
