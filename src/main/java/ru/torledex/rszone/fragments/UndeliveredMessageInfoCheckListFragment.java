/*
 * Shows the details of one undelivered check-list message in tabs, swapping content by toggling
 * the visibility of sibling views. Two MessageArrayAdapter lists pair titles from string resources
 * with values from getMainList and getMoreList. The tab listener picks what to show by matching
 * the tab's text. Selecting the photo tab writes the paths of mMessage's photos into
 * ImagesFragment's static message and hosts a new ImagesFragment in the photo container. Tapping
 * row 2 or 10 opens CallFragment, and a SimpleAsyncTask recalculates the expandable list's height
 * when it posts back.
 */
package ru.torledex.rszone.fragments;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.ListUtils;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.adapters.CheckListExpListAdapter;
import ru.torledex.rszone.adapters.UndeliveredMessageAdapter;
import ru.torledex.rszone.data.CheckList;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class UndeliveredMessageInfoCheckListFragment extends Fragment
        implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
    /**
     * Static, so it is shared by every instance, and separate from
     * CheckListFragment.openCheckList. In this file only the Home handler writes it.
     */
    public static boolean openCheckList;
    /**
     * Static and reassigned in every onCreateView, so it refers to the tab bar of the most
     * recently created view.
     */
    public static TabLayout tabLayout;
    public String TAG = "CheckListFragment";
    /**
     * This value is taken from the adapter's static field when the fragment is created, so each
     * opened check list shows its own.
     */
    public CheckListMessageITN mMessage = UndeliveredMessageAdapter.sUndeliverCheckList;
    ListView listView;
    ListView listViewMore;
    RelativeLayout scrollView;
    ListView check_list_extendAS_list;
    TextView check_textViewWarning;
    ScrollView check_expand_scrollview;
    LinearLayout photoContainer;
    RelativeLayout imageTextViewLayout;
    TextView attachFiles;
    BroadcastReceiver receiver;
    private final Handler handler = new Handler();
    ExpandableListView expandCheck;
    CheckListExpListAdapter adapterExp;
    /**
     * Instance state that is not saved in a Bundle. It survives only while this fragment object
     * lives, for example when its view is rebuilt from the back stack, and then reopens the photo
     * tab in onCreateView.
     */
    boolean isPhotoTabSelected = false;
    private Runnable runPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Helper.getSupportActionBar(getActivity())
                .setTitle(getResources().getString(R.string.check_list));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_undelivered_message_info_check_list, container, false);


        // Each optional section starts hidden; the tab listener below then makes one set visible
        // at a time.
        imageTextViewLayout = (RelativeLayout) view.findViewById(R.id.undelivered_message_info_check_list_imageTextViewLayout);
        imageTextViewLayout.setVisibility(View.GONE);
        photoContainer = (LinearLayout) view.findViewById(R.id.undelivered_message_info_check_list_containerViewPhoto);
        photoContainer.setVisibility(View.GONE);
        listView = (ListView) view
                .findViewById(R.id.undelivered_message_info_check_list_check_message_list);
        scrollView = (RelativeLayout) view
                .findViewById(R.id.undelivered_message_info_check_list_check_message_scroll);

        listViewMore = (ListView) view.findViewById(R.id.undelivered_message_info_check_list_check_message_list_more);
        listViewMore.setVisibility(View.GONE);

        check_expand_scrollview = (ScrollView) view.findViewById(R.id.undelivered_message_info_check_list_check_expand_scrollview);
        check_expand_scrollview.setVisibility(View.GONE);
        check_textViewWarning = (TextView) view.findViewById(R.id.undelivered_message_info_check_list_check_textViewWarning);
        check_textViewWarning.setVisibility(View.GONE);
        check_list_extendAS_list = (ListView) view.findViewById(R.id.undelivered_message_info_check_list_check_list_extendAS_list);
        check_list_extendAS_list.setVisibility(View.GONE);
        expandCheck = (ExpandableListView) view
                .findViewById(R.id.undelivered_message_info_check_list_check_message_expand);

        attachFiles = (TextView) view
                .findViewById(R.id.undelivered_message_info_check_list_check_message_photos);


        // The row count follows the value list, and each row reads the title at the same index.
        // The title array therefore needs at least as many entries as there are values.
        MessageArrayAdapter adapter = new MessageArrayAdapter(getMainList(),
                Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list)));
        listView.setAdapter(adapter);

        MessageArrayAdapter adapterMore = new MessageArrayAdapter(getMoreList(),
                Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list_more)));
        listViewMore.setAdapter(adapterMore);

        tabLayout = (TabLayout) view.findViewById(R.id.undelivered_message_info_check_list_check_tabLayout);
        // getTabAt(3) expects at least four tabs in the layout, with the photo tab fourth. This
        // branch does not rebuild ImagesFragment.message, so it reuses the static message last
        // written by the photo tab.
        if (isPhotoTabSelected == true) {
            TabLayout.Tab tab = tabLayout.getTabAt(3);
            tab.select();
            photoContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            listViewMore.setVisibility(View.GONE);
            imageTextViewLayout.setVisibility(View.GONE);
            check_expand_scrollview.setVisibility(View.GONE);

            isPhotoTabSelected = true;
            Fragment fragment = new ImagesFragment();
            ImagesFragment.fragmentManager = getActivity().getSupportFragmentManager();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.containerViewPhoto, fragment, "FilesFragment")
                    .commit();
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are matched by their exact displayed text, and a tab whose text matches
                // none of these literals changes nothing. Each branch sets isPhotoTabSelected so
                // that a rebuilt view knows whether to reopen the photos.
                if (tab.getText().equals("Данные")) {
                    photoContainer.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listViewMore.setVisibility(View.GONE);
                    imageTextViewLayout.setVisibility(View.GONE);
                    check_expand_scrollview.setVisibility(View.GONE);
                    check_textViewWarning.setVisibility(View.GONE);
                    isPhotoTabSelected = false;
                }
                // This branch and the АС branch below show the same expandable section.
                if (tab.getText().equals("ИТН")) {
                    photoContainer.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    listViewMore.setVisibility(View.GONE);

                    check_expand_scrollview.setVisibility(View.VISIBLE);
                    imageTextViewLayout.setVisibility(View.GONE);
                    check_textViewWarning.setVisibility(View.GONE);
                    isPhotoTabSelected = false;
                }
                if (tab.getText().equals("АС")) {
                    photoContainer.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    listViewMore.setVisibility(View.GONE);
                    imageTextViewLayout.setVisibility(View.GONE);
                    check_expand_scrollview.setVisibility(View.VISIBLE);
                    check_textViewWarning.setVisibility(View.GONE);
                    isPhotoTabSelected = false;
                }
                if (tab.getText().equals("ФОТО")) {
                    photoContainer.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    listViewMore.setVisibility(View.GONE);
                    imageTextViewLayout.setVisibility(View.GONE);
                    check_expand_scrollview.setVisibility(View.GONE);
                    check_textViewWarning.setVisibility(View.GONE);
                    isPhotoTabSelected = true;
                    Fragment fragment = new ImagesFragment();
                    // ImagesFragment shows the files named in its static message: this check list's photos
                    ImagesFragment.message = "";
                    // Each local URL is followed by "!;!", so two photos a and b give "a!;!b!;!".
                    for (MessagePhoto photo : mMessage.getPhotos()) ImagesFragment.message += photo.getLocalUrl() + "!;!";
                    ImagesFragment.fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Uses replace without addToBackStack, so switching tabs swaps the hosted
                    // ImagesFragment and Back does not step through earlier ones.
                    fragmentManager.beginTransaction()
                            .replace(R.id.containerViewPhoto, fragment, "FilesFragment")
                            .commit();

                }
                if (tab.getText().equals("Результаты")) {
                    photoContainer.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    listViewMore.setVisibility(View.VISIBLE);
                    check_expand_scrollview.setVisibility(View.GONE);
                    imageTextViewLayout.setVisibility(View.GONE);
                    check_textViewWarning.setVisibility(View.GONE);
                    isPhotoTabSelected = false;
                    List<String> list = new ArrayList<>();

                    // A fresh adapter over getMoreList is set each time this tab is chosen,
                    // replacing the one set in onCreateView.
                    MessageArrayAdapter adapter = new MessageArrayAdapter(getMoreList(),
                            Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list_more)));
                    listViewMore.setAdapter(adapter);
                }
            }

            // Unselect and reselect do nothing, so tapping the photo tab again does not rebuild
            // its fragment.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        expandCheck
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        // Recalculates the list height for the clicked group. Returning false
                        // leaves the expand or collapse itself to the ExpandableListView.
                        ListUtils.setListViewHeight(parent, groupPosition, adapterExp);

                        return false;
                    }
                });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {
                // The single | evaluates both comparisons, which gives the same result as || here.
                // Only rows 2 and 10 open a call screen.
                if (position == 2 | position == 10) {
                    ClientInfo clientInfo;
                    Fragment fragment;
                    fragment = new CallFragment();
                    clientInfo = new ClientInfo();
                    // Only row 2 fills in the client ID and name; for row 10 the ClientInfo stays
                    // as newly constructed.
                    switch (position) {

                        case 2:
                            clientInfo.setClientID(CheckListActivity.ClientID);
                            clientInfo.setClientName(RunningParams.clientName);
                            break;

                    }
                    // CallFragment receives the client through this static field, which is set
                    // before the transaction commits.
                    CallFragment.clientInfo = clientInfo;
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.containerView, fragment, "CallFragment")
                            .addToBackStack("CallFragment").commit();


                }
            }
        });


        // asyncWork is empty, so this task only serves to run updateHeights from doOnPostExecute.
        new SimpleAsyncTask(getActivity(), true) {

            private CheckList messageTask;

            @Override
            protected void asyncWork() {


            }

            @Override
            protected void doOnPostExecute() {


                updateHeights();
            }
        }.execute();


        return view;
    }

    void updateHeights() {
        // Guards against calls made before onCreateView has found the view.
        if (expandCheck != null) {
            ListUtils.setListViewHeight(expandCheck);
        }
    }


    @Override
    public void onGroupExpand(int groupPosition) {
        // Both group callbacks only refresh the drawable state of the container layout.
        scrollView.refreshDrawableState();
    }


    @Override
    public void onGroupCollapse(int groupPosition) {
        scrollView.refreshDrawableState();

    }

    List<String> getMainList() {

        // Returns a new list on each call, and the adapter keeps it as its backing data.
        List<String> list = new ArrayList<>();
        return list;

    }

    List<String> getMoreList() {

        List<String> list = new ArrayList<>();
        return list;

    }

    public class MessageArrayAdapter extends ArrayAdapter<String> {

        private List<String> list;
        private List<String> titles;

        public MessageArrayAdapter(List<String> _list, List<String> _titles) {
            // The value list becomes ArrayAdapter's backing data, which sets getCount. The titles
            // are only read by index in getView.
            super(getActivity(), R.layout.message_list_item, _list);
            list = _list;
            titles = _titles;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused as it is. All three of its views are reset below, so no
            // stale text or icon survives.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.message_list_item, null);

            TextView textTitle = (TextView) view
                    .findViewById(R.id.message_item_title);
            TextView textMain = (TextView) view
                    .findViewById(R.id.message_item_text);
            ImageView image = (ImageView) view.findViewById(R.id.message_img);

            textTitle.setText(titles.get(position));
            // Matching is by substring and is case-sensitive for each spelling, so "None", or any
            // value containing "none", is shown as blank.
            boolean none = list.get(position).contains("none");
            if (list.get(position).contains("None")
                    | none) {
                textMain.setText("");
            } else {
                textMain.setText(list.get(position));
            }
            // The icon shows on rows whose title contains either phrase. INVISIBLE keeps the
            // icon's space in the layout.
            if (titles.get(position).contains("Клиент")
                    | titles.get(position).contains("Ответственное лицо")) {
                image.setVisibility(View.VISIBLE);
            } else
                image.setVisibility(View.INVISIBLE);

            return view;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than Home go to the superclass, whose result is returned.
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The static flag is cleared before going back to the list.
                openCheckList = false;
                getActivity().onBackPressed();
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;

        }
        return res;
    }


}
