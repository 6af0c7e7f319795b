/*
 * Builds one group holding a single tabbed child whose spinners let the user pick a year, a month
 * of a year, or a from–to day range, and turns that pick into a date string. getChildView inflates
 * a new row each time and fills the year list from 2012 to the current year, the month list from
 * resources, and day lists sized to the chosen month. It then restores positions saved in the pos
 * fields. The tab listener keeps dateCode at 0, 1 or 2 for the open tab, a caller reads it with
 * getDataCode, and getPickedPate saves the spinner positions and builds the string. The spinner
 * fields are shared, so getPickedPate needs getChildView to have run first.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torledex.rszone.R;

public class FilterListDateExpAdapter extends BaseExpandableListAdapter {

    public String textNumber;

    String TAG = "FilterListExpAdapter";
    // контекст
    private Context context;

    // список групп
    String[] groupNameArray;


    /**
     * Becomes true on the first tab change, and this class never sets it back to false.
     */
    boolean  flag = false;
    /**
     * Code of the open tab: "0" for year, "1" for month, "2" for period. It is empty until
     * getChildView first runs and is then "0".
     */
    String dateCode = "";

    /**
     * A value of -1 means no saved choice. Restore happens when a value is >= 0, so a saved
     * position of 0 is kept as well.
     */
    int posYearYear = -1;
    int posMonthYear = -1;
    int posMonthMonth = -1;
    int posFromYear = -1;
    int posFromMonth = -1;
    int posFromDay = -1;
    int posToYear = -1;
    int posToMonth = -1;
    int posToDay = -1;


    /**
     * Spinners of the most recently built child view; every getChildView call replaces them, and
     * getPickedPate reads them.
     */
    Spinner yearYear;
    Spinner monthYear;
    Spinner monthMonth;
    Spinner fromYear;
    Spinner fromMonth;
    Spinner fromDay;
    Spinner toYear;
    Spinner toMonth;
    Spinner toDay;


    public FilterListDateExpAdapter(Context context) {
        this.context = context;

        // Only index 0 is read, because there is a single group.
        groupNameArray = context.getResources().getStringArray(R.array.groups_filter_date);

    }

    // возвращает количество групп
    @Override
    public int getGroupCount() {
        return 1;
    }

    // возвращает количество элементов в определенной группе
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    // возвращает данные определенной группы
    @Override
    public Object getGroup(int groupPosition) {
        return 1;
    }

    // возвращает данные дочернего объекта
    @Override
    public String getChild(int groupPosition, int childPosition) {
        return  "";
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

            // A fresh group row is inflated on every call, even when convertView is supplied.
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.contact_group_item,
                    null);

        //подключаем TextView
        TextView textGroup = (TextView) convertView
                .findViewById(R.id.contact_group_text);
        textGroup.setText(groupNameArray[groupPosition]);

        return convertView;
    }

    public String getDataCode(){
        return dateCode;
    }

    /**
     * Turns a zero-based spinner position into a two-digit, one-based number: 0 gives "01" and 11
     * gives "12". getPickedPate also uses it for day positions, where item 0 holds day 1.
     */
    public String getTextMonth(int number){
        String stringMonth = String.valueOf(number + 1);
        if (stringMonth.length() < 2){
            stringMonth = "0" + stringMonth;
        }
        return stringMonth;
    }

    /**
     * Gives the same result as getTextMonth: position 8 gives "09".
     */
    public String getTextMonthPicker(int number){
        String stringMonth = String.valueOf(number + 1);
        if (stringMonth.length() < 2){
            stringMonth = "0" + stringMonth;
        }
        return stringMonth;
    }


    /**
     * Pads the value without adding one: 7 gives "07", 12 stays "12", and -1 stays "-1" because it
     * is already two characters long.
     */
    public String getTextNumber(int number){
        String stringNumber = String.valueOf(number);
        if (stringNumber.length() < 2){
            stringNumber = "0" + stringNumber;
        }
        return stringNumber;
    }

    /**
     * Reads the spinners of the tab named by code, saves their positions for the next
     * getChildView, and returns "2015", "2015-03" or "2015-03-01/2015-04-30". An unknown code
     * returns an empty string, and calling it before getChildView has built the spinners throws
     * NullPointerException.
     */
    public String getPickedPate(String code){
        String date = "";
        switch (code){
            case "0":
                posYearYear = yearYear.getSelectedItemPosition();
                date = yearYear.getSelectedItem().toString();
                break;
            case "1":
                posMonthYear = monthYear.getSelectedItemPosition();
                posMonthMonth = monthMonth.getSelectedItemPosition();
                date = monthYear.getSelectedItem().toString() + "-" + getTextMonth(monthMonth.getSelectedItemPosition());
                break;
            case "2":
                posToYear = toYear.getSelectedItemPosition();
                posToMonth = toMonth.getSelectedItemPosition();
                posToDay = toDay.getSelectedItemPosition();

                posFromYear = fromYear.getSelectedItemPosition();
                posFromMonth = fromMonth.getSelectedItemPosition();
                posFromDay = fromDay.getSelectedItemPosition();

                // Day positions also go through getTextMonth, since day item i holds day i+1:
                // position 4 prints "05".
                String dateFrom = fromYear.getSelectedItem().toString() + "-" + getTextMonth(fromMonth.getSelectedItemPosition()) + "-" + getTextMonth(fromDay.getSelectedItemPosition());
                date = dateFrom + "/" + toYear.getSelectedItem().toString() + "-" + getTextMonth(toMonth.getSelectedItemPosition()) + "-" + getTextMonth(toDay.getSelectedItemPosition());
                break;
        }

        Log.e(TAG, "date getPickedPate " + date);
        return date;
    }




    /**
     * Returns the day numbers "1" up to the last day of the month. The month is zero-based, as
     * Calendar.MONTH expects: year "2016" with month "1" gives 29 entries, and "2015" with "1"
     * gives 28. Text that is not a number throws NumberFormatException.
     */
    public List<String> getNumbersOfMonth (String year, String month){
        List<String> list = new ArrayList<>();
        Log.e(TAG, "getNumbersOfMonth year " + year);
        Log.e(TAG, "getNumbersOfMonth month " + month);
        int iYear = Integer.parseInt(year);
        int iMonth = Integer.parseInt(month);

        int iDay = 1;
        GregorianCalendar calendar = new GregorianCalendar(iYear, iMonth, iDay);

        // A current-time Calendar is adjusted instead of the unused GregorianCalendar above; its
        // day is set to the first, so setting a shorter month does not roll it into the next
        // month.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, iDay);
        cal.set(Calendar.YEAR, iYear);
        cal.set(Calendar.MONTH, iMonth);
        // getActualMaximum follows the calendar, so leap years change February's length.
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int i = 1; i <= days; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    // возвращает дочерний элемент
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // The child row is always inflated anew, so each build recreates the spinners and
        // listeners, and the pos fields are the only state carried between builds.
        LayoutInflater infalInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.filter_date_child, null);

        Log.e("FILTER", "getChildView " + groupPosition + " " + childPosition );
        // Only the single child at group 0, position 0 is built; any other position returns null.
        if (groupPosition == 0 && childPosition == 0) {
            final ViewHolder holder;
            holder = new ViewHolder();


            final Calendar calendar = Calendar.getInstance();

            holder.tabHost = (TabHost)convertView.findViewById(R.id.tabHost);

            yearYear = (Spinner)convertView.findViewById(R.id.year_year);
            monthYear = (Spinner)convertView.findViewById(R.id.month_year);
            monthMonth = (Spinner)convertView.findViewById(R.id.month_month);
            fromYear = (Spinner)convertView.findViewById(R.id.from_day_year);
            fromMonth = (Spinner)convertView.findViewById(R.id.from_day_month);
            fromDay = (Spinner)convertView.findViewById(R.id.from_day_day);
            toYear = (Spinner)convertView.findViewById(R.id.to_day_year);
            toMonth = (Spinner)convertView.findViewById(R.id.to_day_month);
            toDay = (Spinner)convertView.findViewById(R.id.to_day_day);


            List<String> listYear = new ArrayList<>();
            // Years run from 2012 to the current year inclusive: for a current year of 2020 that
            // is nine items, and the default position is 8.
            for (int i = 2012; i <= calendar.get(Calendar.YEAR); i++) {
                listYear.add(String.valueOf(i));
            }
            ArrayAdapter<String> adapterYear = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, listYear);
            adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // One adapter serves all four year spinners, so a saved position means the same year
            // in each of them.
            yearYear.setAdapter(adapterYear);
            monthYear.setAdapter(adapterYear);
            toYear.setAdapter(adapterYear);
            fromYear.setAdapter(adapterYear);


            ArrayAdapter<?> adapterMonth = ArrayAdapter.createFromResource(context, R.array.months,
                    android.R.layout.simple_spinner_item);
            monthMonth.setAdapter(adapterMonth);
            toMonth.setAdapter(adapterMonth);
            fromMonth.setAdapter(adapterMonth);

            if (posYearYear >= 0){
                yearYear.setSelection(posYearYear);
            } else{
                yearYear.setSelection(listYear.size() - 1);
            }
            if (posMonthYear >= 0){
                monthYear.setSelection(posMonthYear);
            } else{
                monthYear.setSelection(listYear.size() - 1);
            }
            if (posMonthMonth >= 0){
                monthMonth.setSelection(posMonthMonth);
            } else{
                // Calendar.MONTH is zero-based, so it is used directly as the default spinner
                // position.
                monthMonth.setSelection(calendar.get(Calendar.MONTH));
            }
            if (posFromYear >= 0){
                fromYear.setSelection(posFromYear);
            } else{
                fromYear.setSelection(listYear.size() - 1);
            }
            if (posFromMonth >= 0){
                fromMonth.setSelection(posFromMonth);
            } else{
                fromMonth.setSelection(calendar.get(Calendar.MONTH));
            }
            // The day lists are made here, so that the day picked below is kept.
            fromDay.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                    getNumbersOfMonth(fromYear.getSelectedItem().toString(), String.valueOf(fromMonth.getSelectedItemPosition()))));
            if (posFromDay >= 0){
                fromDay.setSelection(posFromDay);
            } else{
                // Defaults to today; item 0 holds day 1.
                fromDay.setSelection(calendar.get(Calendar.DAY_OF_MONTH) - 1);
            }
            if (posToYear >= 0){
                toYear.setSelection(posToYear);
            } else{
                toYear.setSelection(listYear.size() - 1);
            }
            if (posToMonth >= 0){
                toMonth.setSelection(posToMonth);
            } else {
                toMonth.setSelection(calendar.get(Calendar.MONTH));
            }
            // Built the same way as the fromDay list, sized by the chosen to year and to month.
            toDay.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                    getNumbersOfMonth(toYear.getSelectedItem().toString(), String.valueOf(toMonth.getSelectedItemPosition()))));
            if (posToDay >= 0){
                toDay.setSelection(posToDay);
            } else{
                toDay.setSelection(calendar.get(Calendar.DAY_OF_MONTH) - 1);
            }

            // The day list is rebuilt when the month or the year changes.
            fromMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The new day list keeps the picked (restored or default) day, or the month's
                    // last day when it is shorter.
                    int day = fromDay.getSelectedItemPosition();
                    ArrayAdapter<?> adapterDay = new ArrayAdapter(context, android.R.layout.simple_spinner_item,
                            getNumbersOfMonth(fromYear.getSelectedItem().toString(), String.valueOf(fromMonth.getSelectedItemPosition())));
                    fromDay.setAdapter(adapterDay);
                    // Clamping keeps the old position inside the new list: position 30 (day 31)
                    // becomes 27 (day 28) when a non-leap February is chosen.
                    fromDay.setSelection(Math.min(day, adapterDay.getCount() - 1));

                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            toMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    int day = toDay.getSelectedItemPosition();
                    ArrayAdapter<?> adapterDay = new ArrayAdapter(context, android.R.layout.simple_spinner_item,
                            getNumbersOfMonth(toYear.getSelectedItem().toString(), String.valueOf(toMonth.getSelectedItemPosition())));
                    toDay.setAdapter(adapterDay);
                    toDay.setSelection(Math.min(day, adapterDay.getCount() - 1));

                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The year spinners reuse the month listeners, so a new year also rebuilds the day
            // list, which is what changes February's length in leap years.
            fromYear.setOnItemSelectedListener(fromMonth.getOnItemSelectedListener());
            toYear.setOnItemSelectedListener(toMonth.getOnItemSelectedListener());

            // setup() has to come before addTab, because this TabHost comes from a layout found
            // with findViewById.
            holder.tabHost.setup();

            // The tags tag1, tag2 and tag3 are the keys the change listener maps to dateCode 0, 1
            // and 2.
            TabHost.TabSpec tabSpec = holder.tabHost.newTabSpec("tag1");
            tabSpec.setContent(R.id.linearLayout);
            tabSpec.setIndicator(context.getString(R.string.year));
            holder.tabHost.addTab(tabSpec);

            tabSpec = holder.tabHost.newTabSpec("tag2");
            tabSpec.setContent(R.id.linearLayout2);
            tabSpec.setIndicator(context.getString(R.string.month));
            holder.tabHost.addTab(tabSpec);

            tabSpec = holder.tabHost.newTabSpec("tag3");
            tabSpec.setContent(R.id.linearLayout3);
            tabSpec.setIndicator(context.getString(R.string.period));
            holder.tabHost.addTab(tabSpec);

            // Set back to the year code because the rebuilt TabHost opens on its first tab; the
            // tab chosen in an earlier build is not kept.
            dateCode = "0";

            holder.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tag) {
                    flag = true;
                    switch (tag){
                        case "tag1":
                            Log.e(TAG, "year" );
                            dateCode = "0";
                            break;
                        case "tag2":
                            dateCode = "1";
                            Log.e(TAG, "month" );
                            break;
                        case "tag3":
                            dateCode = "2";
                            Log.e(TAG, "period" );
                            break;
                    }
                }
            });

        }else{
            convertView = null;
        }


        return convertView;
    }

    /**
     * Holds the TabHost for one build; each call makes a new holder and does not attach it to the
     * view.
     */
    static class ViewHolder {
        TabHost tabHost;
    }

    // можно ли выбрать дочерний элемент
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
