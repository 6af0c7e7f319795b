/*
 * Shows people in an expandable list split into two groups, unread and read, and opens a call
 * screen for a tapped person. The constructor builds both groups once from the given list and
 * starts avatar downloads for them, so later changes to that list are not shown until a new
 * adapter is made. Group headers take their text from a string array indexed by group position.
 * Each child row shows a person's name, function and photo. Tapping a child passes that person to
 * CallFragment through its static fields and swaps it into the main container.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Person;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.fragments.CallFragment;

public class FeedReadExpListAdapter extends BaseExpandableListAdapter {
    String TAG = "FeedReadExpList";
    private Context context;
    List<Person> listPersons;
    FragmentManager _fragmentManager;

    Fragment fragmentF;

    private ArrayList<ArrayList<Person>> data;
    String[] groupNameArray;

    ImageLoader loader;
    DisplayImageOptions options;

    public FeedReadExpListAdapter(Context context, FragmentManager fragmentManager, List<Person> ArrayListPerson, Fragment fragmentFrom) {
        this.context = context;
        this.listPersons = ArrayListPerson;
        this._fragmentManager = fragmentManager;
        this.fragmentF = fragmentFrom;
        // Grouping runs once here and data is not rebuilt later, so getGroupCount is always 2.
        data = setListFunction();
        // The array needs at least two entries, one per group, or getGroupView goes out of bounds.
        groupNameArray = context.getResources().getStringArray(R.array.groups_send_watch);

    }

    // Splits persons into two groups: not yet read first, read second
    ArrayList<ArrayList<Person>> setListFunction() {
        ArrayList<ArrayList<Person>> data = new ArrayList<>();
        ArrayList<Person> ArrayList1 = new ArrayList<>();
        ArrayList<Person> ArrayList2 = new ArrayList<>();

        for (int i = 0; i < listPersons.size(); i++) {
            // Exact, case-sensitive match: a read value of "true" goes to the read group, while
            // "false", "TRUE" or null all land in the unread group.
            if ("true".equals(listPersons.get(i).getRead())) {
                ArrayList2.add(listPersons.get(i));
            } else {
                ArrayList1.add(listPersons.get(i));
            }
        }
        data.add(ArrayList1);
        // Avatars are requested for every person in both groups right after grouping, before any
        // row is drawn.
        ContentProvider.downloadAvatarsPerson(ArrayList1);
        data.add(ArrayList2);
        ContentProvider.downloadAvatarsPerson(ArrayList2);

        return data;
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
    public Person getChild(int groupPosition, int childPosition) {
        return data.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions within a grouping fixed at construction, so they hold steady for this
        // adapter's life.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contact_group_item, null);
        }
        TextView textGroup = (TextView) convertView.findViewById(R.id.contact_group_text);
        textGroup.setText(groupNameArray[groupPosition]);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contact_child_item, null);
        }
        TextView textName = (TextView) convertView.findViewById(R.id.info_item_name);
        TextView textFunction = (TextView) convertView.findViewById(R.id.info_item_function);
        de.hdodenhof.circleimageview.CircleImageView avatar = (de.hdodenhof.circleimageview.CircleImageView) convertView.findViewById(R.id.info_item_icon);
        textName.setText(data.get(groupPosition).get(childPosition).getName());
        textFunction.setText(data.get(groupPosition).get(childPosition).getFunction());
        UniversalLoader universalLoader = UniversalLoader.getInstance();
        // The photo goes through the shared UniversalLoader instance, which is given the view to
        // fill; this is separate from the avatar downloads started in setListFunction.
        universalLoader.GetImage(data.get(groupPosition).get(childPosition).getPhoto(),avatar);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up again at click time from the captured positions, which still match the
                // row because data never changes after construction.
                Person child = getChild(groupPosition, childPosition);
                Log.e(TAG, "child " + child.getName());
                Fragment fragmentContract = new CallFragment();
                ClientInfo clientInfo = new ClientInfo();

                clientInfo.setClientID(child.getId());
                clientInfo.setClientName(child.getName());
                clientInfo.setClientPhoto(child.getPhoto());
                // CallFragment takes its input from static fields, so they are set before the
                // transaction commits and the new fragment starts with this person; type is set to
                // 3 on this path.
                CallFragment.clientInfo = clientInfo;
                CallFragment.type = 3;

                // Replacing the container and adding to the back stack lets Back return to this
                // list.
                _fragmentManager.beginTransaction()
                        .replace(R.id.containerView, fragmentContract, "CallFragment")
                        .addToBackStack("CallFragment")
                        .commit();
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
