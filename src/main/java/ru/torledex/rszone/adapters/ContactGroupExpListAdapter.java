/*
 * Shows a client's contacts in a two-group expandable list and opens a call screen when a contact
 * is tapped. The constructor builds data from the ClientInfo through setListFunction, then loads
 * group titles from a string array resource that is indexed by group position. getChildView binds
 * each Contact's name and function, plus an avatar taken from a stored image, a remote https photo
 * or a drawable generated from the name. Tapping a row passes a new ClientInfo to CallFragment
 * through its static fields and then replaces the container fragment.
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
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.fragments.CallFragment;

public class ContactGroupExpListAdapter extends BaseExpandableListAdapter {

    String TAG = "ContactAdapter";

    private Context context;

    private ArrayList<ArrayList<Contact>> data;
    /**
     * Source of both contact groups; it must be set before setListFunction runs.
     */
    ClientInfo clientInfo;

    /**
     * Titles are read by group position, so the resource array needs at least two entries, one for
     * each group.
     */
    String[] groupNameArray;

    FragmentManager _fragmentManager;

    Fragment fragmentF;

    public ContactGroupExpListAdapter(Context context, FragmentManager fragmentManager, ClientInfo clientInfo,
                                      Fragment fragment) {
        this.context = context;
        this._fragmentManager = fragmentManager;
        // Assigned before setListFunction because that method reads the responsible and watcher
        // lists of clientInfo.
        this.clientInfo = clientInfo;
        fragmentF = fragment;
        data = setListFunction();
        this.clientInfo = clientInfo;
        groupNameArray = context.getResources().getStringArray(R.array.groups_read_watch);

    }



    // Group 0: responsible contacts with a name, group 1: watchers
    ArrayList<ArrayList<Contact>> setListFunction() {

        // Both list sizes are logged at error level each time the groups are built.
        Log.e(TAG, "resp "+clientInfo.getListResponsible().size());
        Log.e(TAG, "watch "+clientInfo.getListWatches().size());

        ArrayList<ArrayList<Contact>> resultArrayGroup = new ArrayList<>();
        ArrayList<Contact> nestedContactArrayRead = new ArrayList<>();
        ArrayList<Contact> nestedContactArrayWatch = new ArrayList<>();

        // Responsible contacts with an empty name are dropped; a null name is kept, since
        // "".equals(null) is false.
        for(int i = 0; i<clientInfo.getListResponsible().size(); i++){
            if (!"".equals(clientInfo.getListResponsible().get(i).getFio())) { nestedContactArrayRead.add(clientInfo.getListResponsible().get(i));

            }
        }

        // Both groups are always added, even when empty, so getGroupCount is always 2, with
        // position 0 for responsible contacts and 1 for watchers.
        resultArrayGroup.add(nestedContactArrayRead);
        // Each group is passed to ContentProvider.downloadAvatarsContact right after it is added
        // to the result.
        ContentProvider.downloadAvatarsContact(nestedContactArrayRead);
        // Watchers are copied without any filtering.
        for(int i = 0; i<clientInfo.getListWatches().size(); i++){
            nestedContactArrayWatch.add(clientInfo.getListWatches().get(i));
        }

        resultArrayGroup.add(nestedContactArrayWatch);
        ContentProvider.downloadAvatarsContact(nestedContactArrayWatch);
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
    public Contact getChild(int groupPosition, int childPosition) {
        // Returns the Contact itself; the click listener uses it to build the call target.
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
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.contact_group_item, null);
        }
        TextView textGroup = (TextView) convertView
                .findViewById(R.id.contact_group_text);

        textGroup.setText(groupNameArray[groupPosition]);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.contact_child_item, null);
        }
        TextView textName = (TextView) convertView
                .findViewById(R.id.info_item_name);

        TextView textFunction = (TextView) convertView
                .findViewById(R.id.info_item_function);

        CircleImageView avatar =  (CircleImageView) convertView.findViewById(R.id.info_item_icon);
        ImageView imgAuthorPhotoGenerated = (ImageView) convertView.findViewById(R.id.contact_child_item_photo_generated);

        // One shared loader from UniversalLoader.getInstance serves every row.
        UniversalLoader universalLoader = UniversalLoader.getInstance();

        // The avatar source is tried in order: an image already stored under the contact id, then
        // a photo URL containing "https", then a drawable built from the name. Each branch sets
        // the visibility of both image views because convertView can be a recycled row left in the
        // other state.
        if (ImageStorage.imageExist(data.get(groupPosition).get(childPosition).getIdContact())) {

            imgAuthorPhotoGenerated.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
            universalLoader.GetImage(data.get(groupPosition).get(childPosition).getIdContact(), avatar);

            // With the normal image already present, the HD copy is requested only when nothing is
            // stored under the id plus "HD".
            if(!ImageStorage.imageExist((data.get(groupPosition).get(childPosition).getIdContact())+"HD")) {
                String urlFile = data.get(groupPosition).get(childPosition).getPhotoURL();
                String imageNameHD = data.get(groupPosition).get(childPosition).getIdContact()+"HD";
                universalLoader.LoadImageAvatarHD(urlFile, imageNameHD);
            }

        } else {

            if (data.get(groupPosition).get(childPosition).getPhotoURL().contains("https")) {
                imgAuthorPhotoGenerated.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);
                String urlFile = data.get(groupPosition).get(childPosition).getPhotoURL();
                String imageName = data.get(groupPosition).get(childPosition).getIdContact();

                // Loads the URL into the view under the contact id, then also requests the HD copy
                // under the id plus "HD".
                universalLoader.LoadImage(urlFile, avatar, imageName);

                String imageNameHD = imageName + "HD";
                universalLoader.LoadImageAvatarHD(urlFile, imageNameHD);

            } else {
                avatar.setVisibility(View.GONE);
                // Without a usable URL, the avatar is a drawable built from the contact's name.
                imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(data.get(groupPosition).get(childPosition).getFio()));
                imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
            }
        }

        textName.setText(data.get(groupPosition).get(childPosition).getFio());
        textFunction.setText(data.get(groupPosition).get(childPosition).getFunction());

        Log.e(TAG, "fio +" + textName.getText()+"!!!");

        // A new listener is set on every bind, so a recycled row opens the contact at its current
        // positions.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Contact kids = getChild(groupPosition, childPosition);
                Log.e(TAG, "child "+kids.getFio());

                Fragment fragmentCall = new CallFragment();

                // Only the id, name and photo are copied from the Contact into the ClientInfo that
                // is passed on.
                ClientInfo returnClientInfo = new ClientInfo();
                returnClientInfo.setClientID(kids.getIdContact());
                returnClientInfo.setClientName(kids.getFio());
                returnClientInfo.setClientPhoto(kids.getPhotoURL());

                // The target is handed over through static fields of CallFragment, not through
                // arguments. They are set before the commit and, being static, hold only the last
                // tapped contact.
                CallFragment.type = 3;
                CallFragment.clientInfo = returnClientInfo;
                // Replaces the container and adds the transaction to the back stack, so Back
                // returns to this list.
                _fragmentManager
                        .beginTransaction()
                        .replace(R.id.containerView, fragmentCall,
                                "CallFragment")
                        .addToBackStack("CallFragment").commit();
            }
        });


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
