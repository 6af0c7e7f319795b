/*
 * Shows one expandable group of KDE names as check boxes and records which ones the user ticked.
 * The constructor runs setListFunction, which fills a names list from kdeList and a parallel flags
 * list of the same length, all false. After that, kdeList, data and dataFlags are indexed by the
 * same child position. Each check box click writes its state into dataFlags, and getDataFlags
 * returns the names whose flags are true. Row indent, weight and background follow each KDE's type
 * 0, 1 or 2.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.KDE;

public class FilterKDEExpAdapter extends BaseExpandableListAdapter {

    // контекст
    private Context context;

    // названия элементов
    private List<String> data = new ArrayList<>();

    // флаги выбранных элементов
    private List<Boolean> dataFlags = new ArrayList<>();

    /**
     * Source items; their order fixes the child positions used in data and dataFlags.
     */
    List<KDE> kdeList = new ArrayList<>();
    String TAG = "FilterKDEExpAdapter";

    public FilterKDEExpAdapter(Context context, List<KDE> kdeList) {
        this.context = context;
        this.kdeList = kdeList;

        data = setListFunction();
    }

    /**
     * Builds the names in kdeList order and resets every flag to false, so a second call clears
     * all choices. It assigns data and dataFlags itself and also returns data. If an exception
     * occurs, it logs it and returns whatever data holds at that point.
     */
    List<String> setListFunction(){
        try {
            List<String> filterNameList = new ArrayList<>();							//полный список названий элементов (фильтр)
            List<Boolean> filterFlagsList = new ArrayList<>();						    //полный список флагов для элементов

            for (int i = 0; i < kdeList.size(); i++) {
                filterNameList.add(kdeList.get(i).getName());      						    //запихиваем все названия
            }

            data = filterNameList;

            dataFlags = new ArrayList<>();
            filterFlagsList = new ArrayList<>();
            for (int i = 0; i < filterNameList.size(); i++) {
                filterFlagsList.add(false);
            }
            // One false per name, so dataFlags index i always refers to the name at data index i.
            dataFlags = filterFlagsList;

            } catch (Exception ex) { //логируем ошибку
                Helper.logException(ex);
            }
        return data;

    }

    // возвращает количество групп
    @Override
    public int getGroupCount() {
        // Always a single group, whatever groupPosition is asked for.
        return 1;
    }

    // возвращает количество элементов в определенной группе
    @Override
    public int getChildrenCount(int groupPosition) {
        // One row per name: five KDE items give five check boxes.
        return data.size();
    }

    // возвращает данные определенной группы
    @Override
    public Object getGroup(int groupPosition) {
        // Returns the title of the single group, the same text shown in the group view.
        return context.getString(R.string.filter_kde);
    }

    // возвращает данные дочернего объекта
    @Override
    public String getChild(int groupPosition, int childPosition) {
        return data.get(childPosition);
    }


    // возвращает id группы
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // возвращает id дочернего элемента
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    // указывает, фиксированные ли id
    @Override
    public boolean hasStableIds() {
        return true;
    }

    // возвращает группу
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.contact_group_item,
                    null);
        }

        //подключаем TextView
        TextView textGroup = (TextView) convertView
                .findViewById(R.id.contact_group_text);
        textGroup.setText(context.getString(R.string.filter_kde));

        return convertView;
    }

    /**
     * Despite its name, returns the checked names rather than the flags, in data order. With names
     * A, B, C and flags false, true, true, it returns B, C; with nothing ticked it returns an
     * empty list.
     */
    public List<String> getDataFlags(){
        List<String> listString = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (dataFlags.get(i)){
                listString.add(data.get(i));
            }
        }
        return listString;

    }

    // возвращает дочерний элемент
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.filter_child, null);
        }

        final CheckBox radioButton = (CheckBox) convertView.findViewById(R.id.filter_child_radio);
        if (radioButton != null){

            // This is a click listener, not a change listener, so the setChecked call below does
            // not trigger it. Restoring a recycled row's state therefore never writes back into
            // dataFlags.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs after the click has toggled the box, so it stores the new state for
                    // this row.
                    dataFlags.set(childPosition, radioButton.isChecked());
                    Log.e(TAG, "isChecked " + radioButton.isChecked());
                }
            });

            // Restores this row's saved state so that a recycled view does not keep the tick of
            // another row.
            radioButton.setChecked(dataFlags.get(childPosition));
        }

        // отступ и цвет фона зависят от уровня элемента
        radioButton.setTypeface(null, Typeface.NORMAL);
        // Type 1 adds three leading spaces and type 2 adds six. Any other type keeps the normal
        // typeface, while the text and background stay as the recycled view left them.
        switch (kdeList.get(childPosition).getType()){
            case 0:
                // Only type 0 is bold; other rows keep the normal typeface set above.
                radioButton.setTypeface(null, Typeface.BOLD);
                radioButton.setText(data.get(childPosition));
                radioButton.setBackgroundColor(ContextCompat.getColor(context, R.color.isabeline));
                break;
            case 1:
                radioButton.setText("   " + data.get(childPosition));
                radioButton.setBackgroundColor(ContextCompat.getColor(context, R.color.platinum1));
                break;
            case 2:
                radioButton.setText("      " + data.get(childPosition));
                radioButton.setBackgroundColor(ContextCompat.getColor(context, R.color.whiteSmoke));
                break;
        }

        return convertView;
    }

    // можно ли выбрать дочерний элемент
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
