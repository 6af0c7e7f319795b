/*
 * Parses a delimited check-list string into groups of CheckInfo rows and shows them in an
 * expandable list. The constructors store the string and, when it is non-null, call
 * setListFunction. That method fills data, with one inner list per group, and groupNameArray, with
 * one display name per group, in matching order. getGroupView reads groupNameArray and
 * getChildView reads data by the same positions, so the two lists must stay the same length. Each
 * child view shows a description, a count, a comment and a checkbox taken from its CheckInfo.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.CheckInfo;

public class CheckListExpListAdapter extends BaseExpandableListAdapter {

    /**
     * Field separator inside a row; String.split takes it as a regex, but none of its characters
     * are special, so it matches literally.
     */
    String separatorItem = "!;!";
    /**
     * Row separator; the whole string is cut into rows on this before each row is cut into fields
     * on separatorItem.
     */
    String separatorRows = "!!;!!";
    String TAG = "CheckListExpListAdapter";
    /**
     * When true, getChildView hides the count line of every child; only the three-argument
     * constructor sets it.
     */
    boolean countsTextFieldNeedHidden = false;

    private Context context;

    /**
     * One inner list per group, in the same order as groupNameArray; it stays null when the
     * constructor gets a null string, so the list methods need a non-null infoString.
     */
    private ArrayList<ArrayList<CheckInfo>> data;

    String checkListString;
    List<String> groupNameArray;

    public CheckListExpListAdapter(Context context, String infoString) {
        this.context = context;
        this.checkListString = infoString;

        if(checkListString != null) {
            data = setListFunction();
        }
    }

    public CheckListExpListAdapter(Context context, String infoString, boolean isNeedHideTextViewCount) {
        this.context = context;
        this.checkListString = infoString;
        countsTextFieldNeedHidden = isNeedHideTextViewCount;

        if(checkListString != null) {
            data = setListFunction();
        }
    }

    // Rows are sorted, so items of the same group follow each other
    ArrayList<ArrayList<CheckInfo>> setListFunction(){
        ArrayList<ArrayList<CheckInfo>> resultArrayGroup = new ArrayList<ArrayList<CheckInfo>>();
        CheckInfo checkInfo;

        // Any exception while parsing, such as a row with fewer than four fields reaching the else
        // branch, is logged and the groups completed up to that point are returned.
        try {

            ArrayList<CheckInfo> CheckInfoList = new ArrayList<>();
            groupNameArray = new ArrayList<>();
            String[] checkListRowsObjects = checkListString.split(separatorRows);
            // Sorting whole rows lexicographically brings rows that share a first field together,
            // so one pass can start a new group each time that field changes.
            Arrays.sort(checkListRowsObjects);
            String[] checkListRowItems = null;
            // The first sorted row seeds groupOld and the first group name, so the loop puts that
            // row into the current group instead of starting a new one.
            checkListRowItems = checkListRowsObjects[0].split(separatorItem);
            String groupOld = checkListRowItems[0];
            groupNameArray.add(checkListRowItems[0]);

            for (String checListRow : checkListRowsObjects) {
                checkListRowItems = checListRow.split(separatorItem);
                checkInfo = new CheckInfo();

                String count = "";
                String comment = "";
                // Four fields mean no count: group, two CheckInfo fields, then the comment. Five
                // or more put the count at index 3 and the comment at 4, and any further fields
                // are ignored. For example "A!;!x!;!y!;!c" gives count "" and comment "c".
                if(checkListRowItems.length == 4) {
                    count = "";
                    comment = checkListRowItems[3];
                } else {
                    count = checkListRowItems[3];
                    comment = checkListRowItems[4];
                }

                if(checkListRowItems.length >= 4) {
                    checkInfo = new CheckInfo(checkListRowItems[0], checkListRowItems[1],
                            checkListRowItems[2], count, comment);
                }

                    // A changed first field closes the current list, appends it to the result and
                    // starts a new list with this row, recording the new name in groupNameArray.
                    if (groupOld.equals(checkListRowItems[0])) {
                        CheckInfoList.add(checkInfo);

                    } else {
                        groupOld = checkListRowItems[0];
                        groupNameArray.add(checkListRowItems[0]);
                        resultArrayGroup.add(CheckInfoList);
                        CheckInfoList = new ArrayList<>();
                        CheckInfoList.add(checkInfo);
                    }

               }
            // After the loop groupNameArray has one more entry than the closed lists, so the last
            // open list is appended here. With sorted groups A, A, B the names are [A, B], the
            // closed lists are [[A, A]], and then [B] is added.
            if(!(groupNameArray.size() == resultArrayGroup.size())){
                resultArrayGroup.add(CheckInfoList);
            }

            for(int i = 0; i<groupNameArray.size();i++){
                // A group name containing "none" anywhere in it is shown as the localized "other"
                // string.
                if(groupNameArray.get(i).contains("none")){
                    groupNameArray.set(i, context.getResources().getString(R.string.other));
                }
            }

        } catch (Exception ex ){
            Helper.logException(ex);
        }
        return resultArrayGroup;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Returns only the description text, not the CheckInfo itself.
        return data.get(groupPosition).get(childPosition).getDesc();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds reports them as stable.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is; only its text is rewritten below.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.contact_group_item, null);
        }
        TextView textGroup = (TextView) convertView
                .findViewById(R.id.contact_group_text);

        textGroup.setText(groupNameArray.get(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.check_child, null);
        }

        // Logs every bound child's description and its length at error level.
        Log.e(TAG, "group " + data.get(groupPosition).get(childPosition).getDesc() +" "
                + data.get(groupPosition).get(childPosition).getDesc().length());

        TextView textDesc = (TextView) convertView
                .findViewById(R.id.check_child_group);

        TextView textCount = (TextView) convertView
                .findViewById(R.id.check_child_count);

        TextView textComment = (TextView) convertView
                .findViewById(R.id.check_child_comment);

        TextView check_child_yes_no_text = (TextView) convertView
                .findViewById(R.id.check_child_yes_no_text);

        CheckBox check = (CheckBox) convertView
                .findViewById(R.id.check_child_check);

        textDesc.setText(data.get(groupPosition).get(childPosition).getDesc());
        // The count label is the localized "count" prefix, a space and the raw count, which is
        // empty for four-field rows.
        textCount.setText(context.getResources().getString(R.string.count )+" "+data.get(groupPosition).get(childPosition)
                .getCount());

        // Visibility is set in both branches because convertView may be a recycled row whose
        // visibility was changed earlier.
        if(countsTextFieldNeedHidden){
            textCount.setVisibility(View.GONE);
        } else {
            textCount.setVisibility(View.VISIBLE);
        }

        // A comment containing "none" is shown as empty text.
        if(!data.get(groupPosition).get(childPosition)
                .getComment().contains("none")) {
            textComment.setText(data.get(groupPosition).get(childPosition).getComment());
        } else {
            textComment.setText("");
        }

        // The box is ticked only when the check value equals the localized yes string exactly; any
        // other value, including null, leaves it unticked.
        check.setChecked(context.getResources().getString(R.string.yes).equals(data.get(groupPosition).get(childPosition).getCheck()));
        // The label follows the box state with a fixed yes or no word, whatever the locale.
        if(check.isChecked()){

            check_child_yes_no_text.setText("да");
        } else {
            check_child_yes_no_text.setText("нет");
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
