/*
 * Renders draft messages as single italic rows in a list, one row per Message. The constructor
 * hands the caller's list to ArrayAdapter and keeps that same reference as mFilteredDataList.
 * getView, getCount and getItem all read that list, so the adapter and the caller share it. Each
 * row joins the contract, stage and type names with the formatted draft date.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.R;
import ru.torledex.rszone.data.Message;

public class ContractsDraftAdapter extends ArrayAdapter<Message> implements Filterable {
    /**
     * Copy of the list contents taken at construction; later changes to the caller's list do not
     * reach it.
     */
    private List<Message> mAllDataList = new ArrayList<>();

    private List<Message> mFilteredDataList = null;

    /**
     * 24-hour pattern with zero-padded day and month, so an afternoon time of 2:15 prints as
     * 14:15.
     */
    private final SimpleDateFormat mCodeCalendarFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private FragmentManager mFragmentManager;
    private Fragment mFragment;
    private Context mContext;

    public ContractsDraftAdapter(Context context, List<Message> all, FragmentManager fm, Fragment fragment) {
        // The list held by ArrayAdapter and mFilteredDataList are the same object, so counts from
        // the base class and from the overrides below agree.
        super(context, R.layout.alert_dialog_item, all);
        this.mAllDataList.addAll(all);
        this.mFilteredDataList = all;
        this.mFragmentManager = fm;
        this.mFragment = fragment;
        this.mContext = context;
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled row; the calls below then reset text, style
            // and color, so a reused view shows no stale data.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_item, null);
        }

        TextView textView = convertView.findViewById(R.id.alert_text);

        String Contact = mFilteredDataList.get(position).getContract().getName();
        String Stage = mFilteredDataList.get(position).getStage().getName();
        String Type = mFilteredDataList.get(position).getType().getName();
        String Date = mCodeCalendarFormat.format(mFilteredDataList.get(position).getDate().getTime());
        textView.setTypeface(null, Typeface.ITALIC);
        // The newline splits the row into two lines: the contract first, then stage, type and
        // date.
        textView.setText("Черновик \"" + Contact + "\n" + Stage + " - " + Type + "\" от " + Date);
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.main_theme_color));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return mFilteredDataList.size();
    }

    @Override
    public Message getItem(int position) {
        return mFilteredDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list changes.
        return position;
    }
}
