/*
 * Shows the user's client list with search, swipe-to-unsubscribe and pull-to-refresh, and switches
 * between three tabs in one cached view: the clients list, an embedded PhoneBookFragment and an
 * embedded SettingsFragment. Contacts come from ContentProvider's local store and feed a
 * ClientsArrayAdapter, whose filteredData is the list the ListView shows and the list every click
 * and swipe position indexes. A local broadcast with action "feedUpdate", registered in onStart
 * and unregistered in onStop, triggers updateListView, which rebuilds the adapter and can open a
 * client's feed passed in the fragment arguments. Static fields carry tab choice, scroll position
 * and the add button across fragment instances, and opening a feed copies the chosen contact into
 * FeedFragment and RunningParams static fields before the transaction.
 */
package ru.torledex.rszone.fragments;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.DBHelper;
import ru.torledex.rszone.GlobalParams;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

/**
 * Fragment that hosts the clients tab bar; it implements the search and refresh listener
 * interfaces itself, and its onRefresh is registered with the SwipeRefreshLayout in onCreateView.
 */
public class ClientsFragment extends Fragment implements SearchView.OnQueryTextListener,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag used by this fragment and by the adapter's filter logging.
     */
    public String TAG = "ClientsFragment";
     /**
      * Current adapter; updateListView and onResume may replace it with a new instance, so callers
      * must read the field each time rather than keep a reference.
      */
     public ClientsArrayAdapter clientsArrayAdapter;
    // BroudcastReceiver for update list clients
    BroadcastReceiver receiver;
    // Button for add client
  public static FloatingActionButton fabButton;
    /**
     * Full contact list loaded once in onCreate; hideSearchView restores the adapter from it when
     * the search is reset.
     */
    static  List<Contact> AllListMyContacts;
     /**
      * Starts true and is set to false by the first pull-to-refresh in updateListView.
      */
     static boolean onStart =true;
    /**
     * True only while this fragment is resumed on the clients screen; the broadcast receiver shows
     * the add button for "ViewFab" only when it is set.
     */
    static public boolean isClients = false;
    /**
     * When true, updateListView skips turning on the refresh spinner once and then resets it to
     * false.
     */
    static public boolean bugFix =false;
    /**
     * When set, onResume hides the first-load progress bar straight away.
     */
    static public boolean PermitionInv  = false;
    public SwipeMenuListView listView;


    /**
     * Adapter position to restore on return, with -1 meaning nothing to restore; set by
     * setElementOffest before a feed is opened and consumed by scrollMyListViewToBottom.
     */
    public  static  int  elementToScrollClients = -1;
    /**
     * Pixel distance of the saved row's top from the list's top, passed to setSelectionFromTop
     * together with the saved position.
     */
    public static  int  elementScrollOffsetClients = 0;



    /**
     * Despite the name, restores the saved row rather than scrolling to the end; requires the
     * saved position to still be valid for the current adapter, and resets both fields so the
     * restore happens once.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scrollMyListViewToBottom() {
        if (elementToScrollClients!= -1){
            listView.requestFocusFromTouch();
            listView.setSelectionFromTop(elementToScrollClients, elementScrollOffsetClients);
            elementScrollOffsetClients = 0;
            elementToScrollClients = -1;
        }
    }
    /**
     * Records a row's position and current top offset so onResume can put the list back where the
     * user tapped.
     */
    public  void  setElementOffest(int position ){
        elementToScrollClients =position;
        // For a row outside the visible range getViewByPosition returns a fresh, unattached view,
        // whose getTop is 0, so the row is then restored flush with the top.
        elementScrollOffsetClients = getViewByPosition(position , listView).getTop();
    }
    /**
     * Returns the on-screen child for a visible position, otherwise a newly built adapter view;
     * for example with first visible 10 and 5 children, last is 14, position 12 maps to child
     * index 2 and position 20 gets a new view.
     */
    public  View getViewByPosition(int pos, ListView listView ){
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Background task cancelled with interruption in onStop.
     */
    AsyncTask task;

    /* ArrayList jPopulate string value to list View  */
    List<Contact> listMyContacts = new ArrayList<>();

    /**
     * Embedded tab fragments created lazily on first selection of their tab and reused afterwards.
     */
    PhoneBookFragment _bookFragment;
    SettingsFragment _settingsFragment;
    /**
     * Root view, inflated once in onCreateView and returned unchanged on later calls so list, tabs
     * and containers survive view recreation.
     */
    View _view;


    /**
     * The tab chosen in this instance, restored by onResume; a new instance starts on the clients
     * tab (its menu does not exist yet when onResume runs).
     */
    boolean isEmployeeTabSelected = false;
    boolean isSettingsTabSelected = false;


    // Container of friends fragment
    RelativeLayout phoneBookContainer;
    RelativeLayout clientsRelativeLayout;
    RelativeLayout settingsContainer;

    /**
     * Client id from the arguments; when non-empty, updateListView opens that client's feed after
     * reloading.
     */
    String bundleClient = "";
    DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());

    String bundleBack="";

    /**
     * Reassigned on each successful unsubscribe to point at that contact's Sing node.
     */
    DatabaseReference mDatabase;

    //add firstloader
    ProgressBar firstloader;
    /* Refresh Layout**/
    public SwipeRefreshLayout refreshLayout;
// REF TO FIREBASE STORAGE
    FireBaseLoader fb =FireBaseLoader.getInstance();
    /**
     * Static reference to the tab bar in the current view, looked up again in onResume.
     */
    public static TabLayout MainTabLayout;

    /**
     * Undoes onStart: the receiver is unregistered here so list updates stop while the fragment is
     * not visible, and the shared add button is hidden because it belongs to this screen only.
     */
    @Override
    public void onStop() {


            if (task != null)
                task.cancel(true);
        isClients = false;
        fabButton.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(RunningParams.getMainContext()).unregisterReceiver(receiver);

        super.onStop();
    }

    /**
     * The add button is static and attached outside the fragment layout, so it has to be hidden
     * explicitly when another screen takes over.
     */
    @Override
    public void onPause() {


        fabButton.setVisibility(View.GONE);

        super.onPause();
    }

    @Override
    public void onStart() {
        Log.e(TAG, "onStart");
        // A flag on MainActivity requests one full contact refresh on the first start; clearing it
        // keeps later starts on the local data.
        if  (MainActivity.RefreshClientFirst) {
            ContentProvider.refreshAllContacts();
            MainActivity.RefreshClientFirst = false;
        }

        // Registered before super.onStart and paired with the unregister in onStop, so each start
        // adds exactly one registration.
        LocalBroadcastManager.getInstance(RunningParams.getMainContext()).registerReceiver(receiver,
                new IntentFilter("feedUpdate"));
        // a client passed in the arguments (a tapped notification) is opened without waiting for a broadcast
        if (!TextUtils.isEmpty(bundleClient) && AllListMyContacts.size() > 0) updateListView(false);

        super.onStart();
    }

    /**
     * Requires arguments holding a non-null "clientID" string and a "back" string; a missing
     * "clientID" throws on the length check.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = this.getArguments();


        // An empty id leaves bundleClient empty, so no feed is opened automatically.
        if (bundle.getString("clientID").length()>0){
            Log.e(TAG,"bundle getString ");
            bundleClient =bundle.getString("clientID");}
        bundleBack = bundle.getString("back");

        // The host must be MainActivity for the cast; only a missing action bar is tolerated and
        // logged.
        try {
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);}
        catch (NullPointerException ex){   Helper.logException(ex);       }
        // Reloads the list on each broadcast unless an "nFeed" extra is present with a value other
        // than "true"; for example "nFeed"="false" skips the reload, while a broadcast with no
        // "nFeed" extra reloads.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("nFeed")) {
                    if (intent.getStringExtra("nFeed").equals("true"))
                        updateListView(false);
                }
                else
                    updateListView(false);

                // Hides the loader once during the first load: OneInv is cleared here, so later
                // broadcasts skip this step.
                if (fb.firstLoad&&fb.OneInv){
                fb.OneInv= false;
            invisibleProgress();
                }
                if (intent.hasExtra("ViewFab")&&isClients) {
                    fabButton.setVisibility(View.VISIBLE);
                }
            }
        };


        // Cleared so the tab fragments are created fresh the first time each tab is selected.
        _bookFragment =null;
        _settingsFragment = null;
        LoadAllListContact();
        Log.e(TAG, "onCreate ");


    }

    /**
     * Fills the static full list from the local store; the empty list created first is immediately
     * replaced by the provider's result.
     */
    private  void LoadAllListContact(){
        AllListMyContacts =  new ArrayList<>();
        AllListMyContacts = ContentProvider.getMyContactsDB();
    }
    /**
     * Besides restoring title and action bar, re-binds the adapter, restores the saved scroll row
     * and reselects the tab that was active before leaving.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onResume() {

            if  (PermitionInv)
        {
            invisibleProgress();
        }

        Log.e(TAG, "onResume ");
        NotificationManager notificationManager =
                (NotificationManager) RunningParams.getMainContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Showing the client list dismisses every notification posted by the app, not only id 0 as
        // in onCreateView.
        notificationManager.cancelAll();
        Helper.getSupportActionBar(this.getActivity()).setTitle(R.string.user_clients);

        try {
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);}
        catch (NullPointerException ex){ Helper.logException(ex); }

        // The add button stays hidden while the first load is running and not all clients are
        // loaded yet.
        if (fb.firstLoad&&!fb.loadAllClient)
        fabButton.setVisibility(View.GONE);
            else
            fabButton.setVisibility(View.VISIBLE);


        isClients = true;

        // An empty list is reloaded from the local store with a new adapter; otherwise the
        // existing adapter, with its current filter, is attached again.
        if (listMyContacts.size() ==0) {
            listMyContacts= ContentProvider.getMyContactsDB();
            clientsArrayAdapter = new ClientsArrayAdapter(listMyContacts);
            listView.setAdapter(clientsArrayAdapter);
        }
        else
            listView.setAdapter(clientsArrayAdapter);
        // Outside the first run the refresh spinner is stopped here in case a refresh was left
        // running.
        if  (!GlobalParams.isFirstRun())
            refreshLayout.setRefreshing(false);
        // Must run after the adapter is set so the saved position refers to the rows now in the
        // list.
        scrollMyListViewToBottom();
        super.onResume();


        // Looked up from the cached root view; the tab restore below depends on tab indexes 1 for
        // employees and 2 for settings.
        MainTabLayout =(TabLayout) _view.findViewById(R.id.feed_tab_bar);
        MainTabLayout.setEnabled(false);
            // restore the tab that was selected before leaving the fragment
            if (isEmployeeTabSelected) {

                TabLayout.Tab tab = MainTabLayout.getTabAt(1);
                tab.select();
                Helper.getSupportActionBar(this.getActivity()).setTitle("Сотрудники");
                fabButton.setVisibility(View.GONE);
                isEmployeeTabSelected =true;
            }
             else
                if (isSettingsTabSelected)
            {
                // Creates the settings fragment if this instance has none yet and calls its
                // onResume directly; a null failure there is only logged.
                if (_settingsFragment==null) {
                    _settingsFragment = new SettingsFragment();
                    menuSearch.setVisible(false);
                }
                try {
                    _settingsFragment.onResume();}
                catch (NullPointerException ex)
                    { Helper.logException(ex);       }
                TabLayout.Tab tab = MainTabLayout.getTabAt(2);
                tab.select();
                Helper.getSupportActionBar(this.getActivity()).setTitle("Данные");

                fabButton.setVisibility(View.GONE);
                menuSearch.setVisible(false);

                isSettingsTabSelected=true;

            }
    }
   /**
    * Both helpers have empty bodies and change nothing when called.
    */
   private void  removeTabBarElements(){
    }

    private void  addTabBarElements(){
    }
/*Метод закрывает прогресс загрузки главного активити**/
    public void invisibleProgress() {


        firstloader = (ProgressBar) _view.findViewById(R.id.first_loader);
       firstloader.setVisibility(View.INVISIBLE);
    }
    /**
     * Uses the fragment's root window token, so it needs an attached view and a host activity.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    /**
     * Builds everything only when _view is null; later calls return the same view, so listeners
     * and adapters set here are installed once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Only the notification with id 0 is cancelled here.
        notificationManager.cancel(0);
        if (_view==null) {
            // The static add button is created before the layout and reassigned on each first view
            // creation, replacing any earlier instance.
            fabButton = new FloatingActionButton.Builder(getActivity())
                    .withDrawable(getResources().getDrawable(R.mipmap.ic_person_add_black_24px))
                    .withButtonColor(ContextCompat.getColor(getActivity(),R.color.colorAccent))
                    .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                    .withMargins(0, 0, 16, 16)
                    .create();
            if (fb.firstLoad&&!fb.loadAllClient)
                fabButton.setVisibility(View.GONE);
            else
                fabButton.setVisibility(View.VISIBLE);
            // Opens the add-client screen on the back stack and turns on the up arrow; the button
            // is hidden first because it floats over the new screen.
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabButton.setVisibility(View.GONE);
                    Fragment fragment = new ClientAddFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "ClientAddFragment").addToBackStack("ClientAddFragment").commit();
                    try {
                        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
                    catch (NullPointerException ex){ Helper.logException(ex);       }
                }
            });


            _view = inflater.inflate(R.layout.clients_fragment, container, false);
            firstloader = (ProgressBar) _view.findViewById(R.id.first_loader);
            phoneBookContainer = (RelativeLayout) _view.findViewById(R.id.phonebook_layout);
            phoneBookContainer.setVisibility(View.GONE);
            settingsContainer = (RelativeLayout) _view.findViewById(R.id.clients_fragment_settings_layout);
            settingsContainer.setVisibility(View.GONE);
            clientsRelativeLayout = (RelativeLayout) _view.findViewById(R.id.clients_relative_layout);
            clientsRelativeLayout.setVisibility(View.VISIBLE);
             MainTabLayout =(TabLayout) _view.findViewById(R.id.feed_tab_bar);

            // Each tab swaps which container is visible, sets the title, the add button and the
            // search item, and rebinds search to the matching adapter; the branch is chosen by
            // comparing the tab's text, so the texts must match the tab labels exactly.
            MainTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Any exception in a branch is caught at the end and only logged, so a failure
                    // can leave some views switched and others not.
                    try { if (tab.getText().equals("Клиенты")) {
                        listView.setVisibility(View.VISIBLE);
                        firstloader.setVisibility(View.GONE);
                        phoneBookContainer.setVisibility(View.GONE);
                        settingsContainer.setVisibility(View.GONE);
                        fabButton.setVisibility(View.VISIBLE);
                        clientsRelativeLayout.setVisibility(View.VISIBLE);

                        Helper.getSupportActionBar(ClientsFragment.this.getActivity()).setTitle("Мои клиенты");
                        isEmployeeTabSelected = false;
                        isSettingsTabSelected = false;
                        menuSearch.setVisible(true);
                        mSearchView.setIconified(true);
                        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

                        if (mSearchView != null) {
                            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                            // On this tab, search text filters the clients adapter and an empty
                            // query resets it.
                            queryTextListener = new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    if (TextUtils.isEmpty(newText)) {
                                        clientsArrayAdapter.clearFilter();
                                    } else {
                                        clientsArrayAdapter.getFilter().filter(newText);
                                    }

                                    return true;
                                }

                                @Override
                                public boolean onQueryTextSubmit(String query) {

                                    return false;
                                }
                            };

                            mSearchView.setOnQueryTextListener(queryTextListener);
                        }


                    } else if (tab.getText().equals("Сотрудники")) {
                        isEmployeeTabSelected =true;
                        isSettingsTabSelected = false;
                        listView.setVisibility(View.GONE);

                        firstloader.setVisibility(View.GONE);
                        phoneBookContainer.setVisibility(View.VISIBLE);
                        phoneBookContainer.bringToFront();
                        settingsContainer.setVisibility(View.GONE);
                        clientsRelativeLayout.setVisibility(View.GONE);
                        fabButton.setVisibility(View.GONE);
                        menuSearch.setVisible(true);
                        Helper.getSupportActionBar(ClientsFragment.this.getActivity()).setTitle("Сотрудники");
                        // The phone book fragment is created once and then replaced into its
                        // container on each selection, adding a back stack entry every time.
                        if (_bookFragment == null)
                            _bookFragment = new PhoneBookFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.phonebook_layout, _bookFragment, "PhoneBookFragment").addToBackStack("PhoneBookFragment").commit();

                         mSearchView.setIconified(true);
                        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                        // Takes the search view from the current menu item before binding, so the
                        // listener goes to the view the toolbar shows.
                        if (menuSearch!=null)
                            mSearchView = (SearchView) menuSearch.getActionView();
                    if (mSearchView != null) {
                        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                        // On this tab search drives PhonebookAdapter of the embedded fragment, so
                        // that adapter must exist before the user types.
                        queryTextListener = new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextChange(String newText) {
                                if (TextUtils.isEmpty(newText)) {
                                    _bookFragment.PhonebookAdapter.clearFilter();
                                } else {
                                    _bookFragment.PhonebookAdapter.getFilter().filter(newText);
                                }

                                return true;
                            }

                            @Override
                            public boolean onQueryTextSubmit(String query) {

                                return false;
                            }
                        };

                        mSearchView.setOnQueryTextListener(queryTextListener);
                    }

                    } else if (tab.getText().equals("Данные")) {
                        Helper.getSupportActionBar(ClientsFragment.this.getActivity()).setTitle("Данные");
                        listView.setVisibility(View.GONE);
                        firstloader.setVisibility(View.GONE);
                        phoneBookContainer.setVisibility(View.GONE);
                        settingsContainer.setVisibility(View.VISIBLE);
                        fabButton.setVisibility(View.GONE);
                        clientsRelativeLayout.setVisibility(View.GONE);
                        isEmployeeTabSelected =false;
                        isSettingsTabSelected = true;
                        menuSearch.setVisible(false);
                        // The settings tab hides search entirely, and the settings fragment is
                        // created once and replaced into its container with a back stack entry.
                        if (_settingsFragment==null) {
                            _settingsFragment = new SettingsFragment();
                            menuSearch.setVisible(false);
                        }
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.clients_fragment_settings_layout, _settingsFragment, "SettingsFragment").addToBackStack("SettingsFragment").commit();

                    }
                    }catch (Exception ex)
                    {Helper.logException(ex);}
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Assigned after the tab listener is set; the listener reads listView only when a tab
            // is selected later.
            listView = (SwipeMenuListView) _view.findViewById(R.id.clients_list_view);


// Assign adapter to ListView

            if (listMyContacts.size() ==0)
                listMyContacts = ContentProvider.getMyContactsDB();
            clientsArrayAdapter =  new ClientsArrayAdapter(listMyContacts);
            listView.setAdapter(clientsArrayAdapter);
            // Rows swipe left to reveal the menu built by the creator below.
            listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

            listView.setTextFilterEnabled(true);



            refreshLayout = (SwipeRefreshLayout) _view.findViewById(R.id.clients_refresh);

            refreshLayout.setOnRefreshListener(this);
            // Positions index filteredData, the list the adapter shows, so a tap after filtering
            // opens the visible contact.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()

            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    // A client whose data is still loading cannot be opened; the tap shows a wait
                    // message instead.
                    if(fb.GetStatusFinishClientToProgressLoad(clientsArrayAdapter.filteredData.get(position).getIdContact(),false))
                    {
                        // Saves the row and its offset before leaving so onResume can scroll back
                        // to it.
                        setElementOffest(position);
                        fabButton.setVisibility(View.GONE);
                        // The feed screen reads the chosen client from these static fields, so
                        // they must be set before the transaction commits.
                        FeedFragment.clientName = clientsArrayAdapter.filteredData.get(position).getFio();
                        FeedFragment.clientID = clientsArrayAdapter.filteredData.get(position).getIdContact();
                        fabButton.setVisibility(View.GONE);
                        RunningParams.clientName = clientsArrayAdapter.filteredData.get(position).getFio();
                        RunningParams.clientID = clientsArrayAdapter.filteredData.get(position).getIdContact();
                        RunningParams.clientPhoto = clientsArrayAdapter.filteredData.get(position).getPhotoURL();
                        RunningParams.clienContact= clientsArrayAdapter.filteredData.get(position);
                        // isClients is cleared so a "ViewFab" broadcast arriving during navigation
                        // does not show the add button over the feed.
                        hideKeyboard();
                        isClients = false;
                        Fragment fragment = new FeedFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "FeedFragment").addToBackStack("FeedFragment").commit();
                        try {
                            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
                        catch (NullPointerException ex){ Helper.logException(ex);       }
                    }
                    else
                    {
                        Toast.makeText(getActivity(),"Подождите, идет загрузка данных",Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Builds one swipe menu per view type; getItemViewType returns the contact's Sing
            // value, so Sing "1" gets the unsubscribe action and any other type gets a grey item
            // stating the user cannot unsubscribe.
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    // view type 1: the user can unsubscribe from this client
                    if (menu.getViewType()==1){
                        SwipeMenuItem closeItem = new SwipeMenuItem(
                                getActivity());
                        // set item background
                        closeItem.setBackground(new ColorDrawable(Color.rgb(239,
                                86, 114)));
                        // Both items use the same 100 dp width converted to pixels.
                        closeItem.setWidth(Helper.dpToPx(100));
                        closeItem.setTitle("Отписаться");
                        closeItem.setTitleSize(14);
                        closeItem.setTitleColor(Color.WHITE);
                        menu.addMenuItem(closeItem);

                    }else {
                        // create "open" item
                        SwipeMenuItem openItem = new SwipeMenuItem(
                                getActivity());
                        // set item background
                        openItem.setBackground(new ColorDrawable(Color.rgb(201,
                                201, 206)));




                        // set item width
                        openItem.setWidth(Helper.dpToPx(100));
                        // set item title
                        openItem.setTitle("Вы не можете отписаться от этого клиента");
                        // set item title fontsize
                        openItem.setTitleSize(14);
                        // set item title font color
                        openItem.setTitleColor(Color.WHITE);
                        // add to menu
                        menu.addMenuItem(openItem);
                    }

                }
            };
// set creator
            listView.setMenuCreator(creator);
            listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

            // Pull-to-refresh is disabled for the duration of a horizontal swipe so the two
            // gestures do not compete, and enabled again when the swipe ends.
            listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {



                @Override
                public void onSwipeStart(int position) {
                    refreshLayout.setEnabled(false);
                }

                @Override
                public void onSwipeEnd(int position) {
                    refreshLayout.setEnabled(true);
                }
            });

            // Only the first menu item, index 0, is handled, and only for contacts whose Sing is
            // "1"; grey items fall through to return false.
            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {

                    Log.i("ClickTest","ClickTest");

                    switch (index) {
                        case 0:
                            if (clientsArrayAdapter.filteredData.get(position).getSing().equals("1")){
                                // Unsubscribing needs a connection; offline the user only gets a
                                // long toast and nothing changes.
                                if(!HttpHelper.isOnline())
                                {
                                    Toast.makeText(RunningParams.getMainContext(),"Чтобы отписаться от клиента необходимо интернет-соединение. Пожалуйста, подключите устройство к интернету.", Toast.LENGTH_LONG).show();
                                }
                                else {
                                // The id is captured before the background call so the network
                                // request and the later updates use the same contact.
                                final String removeID =  clientsArrayAdapter.filteredData.get(position).getIdContact();
                                    new SimpleAsyncTask(getContext(), false) {
                                        // Stays empty when the request throws, so a failure takes
                                        // the error branch in doOnPostExecute.
                                        String response="";
                                        @Override
                                        protected void asyncWork() {
                                            try {
                                             // Runs in asyncWork, off the UI thread; the server
                                             // reply is kept for the post-execute step.
                                             response =  ContentProvider.requestAddRemoveClientWithTimeout(removeID,0);

                                            }
                                            catch (Exception ex){
                                                Helper.logException(ex);
                                            }

                                        }

                                        // PostExecute stuff goes here
                                        @Override
                                        protected void doOnPostExecute() {
                                                   // Only the expected reply string counts as success;
                                                   // any other reply, including an empty one, shows the
                                                   // error toast.
                                                   if (response.equals("\u041e\u041a")){
                                                       // Removes the contact with the id captured at click
                                                       // time from the adapter's lists.
                                                       for (Contact contact : new ArrayList<>(clientsArrayAdapter._list)) {
                                                           if (contact.getIdContact().equals(removeID)) clientsArrayAdapter.remove(contact);
                                                       }
                                                       // Writes "0" to this contact's Sing under the
                                                       // current employee's node, the value that gives the
                                                       // non-unsubscribable view type.
                                                       mDatabase = FirebaseDatabase.getInstance().getReference("ContacInfo").child(RunningParams.IDSotr).child(removeID).child("Sing");
                                                       mDatabase.setValue("0");
                                                       fb.RemoveClient(removeID,"6");
                                                   }
                                                   else
                                                       Toast.makeText(getActivity(), "Нет доступа к базе данных, нельзя отписаться от клиента, проверьте доступность интернет-соединения и повторите попытку", Toast.LENGTH_LONG).show();
                                        }
                                    }.execute();

                            }}
                            break;

                    }
                    return false;
                }
            });

        }
        return (_view);

    }
    /**
     * Search item from the latest onCreateOptionsMenu call; the tab listener and onResume toggle
     * its visibility.
     */
    MenuItem menuSearch;
    private SearchView mSearchView = null;
    /**
     * Current search listener, reattached to the search view by onOptionsItemSelected's default
     * case.
     */
    private SearchView.OnQueryTextListener queryTextListener;
    /**
     * Chooses menu items by which container is visible: the clients list, the phone book, or
     * otherwise the settings view, which hides all three items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (listView.getVisibility()==View.VISIBLE) {
            // Resets the clients view to the adapter's full list and collapses search, so a filter
            // does not persist when the menu is rebuilt.
            clientsArrayAdapter.clearFilter();
            mSearchView.setIconified(true);
            // This local variable shadows the menuSearch field, which keeps the item stored in
            // onCreateOptionsMenu.
            MenuItem menuSearch = menu.findItem(R.id.main_menu_search).setVisible(true);
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (menuSearch!=null)
                mSearchView = (SearchView) menuSearch.getActionView();
            if (mSearchView != null) {
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                queryTextListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (TextUtils.isEmpty(newText)) {
                            clientsArrayAdapter.clearFilter();
                        } else {
                            clientsArrayAdapter.getFilter().filter(newText);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        return false;
                    }
                };

                mSearchView.setOnQueryTextListener(queryTextListener);
            }

        } else if (phoneBookContainer.getVisibility()==View.VISIBLE){

            // Restores the phone book adapter to the full employee list kept by PhoneBookFragment
            // before the new listener is bound.
            _bookFragment.PhonebookAdapter.clearFilter(PhoneBookFragment.sAllEmployeeList);
            mSearchView.setIconified(true);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            MenuItem menuSearch = menu.findItem(R.id.main_menu_search).setVisible(true);
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (menuSearch!=null)
            mSearchView = (SearchView) menuSearch.getActionView();
            if (mSearchView != null) {
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                queryTextListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (TextUtils.isEmpty(newText)) {
                            _bookFragment.PhonebookAdapter.clearFilter();
                        } else {
                            _bookFragment.PhonebookAdapter.getFilter().filter(newText);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        return false;
                    }
                };

                mSearchView.setOnQueryTextListener(queryTextListener);
            }

        }else {
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        }
    }

    /**
     * Expects the activity to have already put the filter, tool and search items in the menu;
     * findItem returns null for a missing item and the chained setVisible would then throw.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        // Stored in the field so the tab listener can later show or hide the search item.
        menuSearch = menu.findItem(R.id.main_menu_search).setVisible(true);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (menuSearch!=null)
        mSearchView = (SearchView) menuSearch.getActionView();
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    if (TextUtils.isEmpty(newText)){
                        clientsArrayAdapter.clearFilter();
                    } else {
                        clientsArrayAdapter.getFilter().filter(newText);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {


                    return false;
                }
            };

            mSearchView.setOnQueryTextListener(queryTextListener);
        }


    }
    /**
     * A callback method executed when a menu item is selected.
     *
     * @param item The menu item that is selected.
     *
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up navigation is consumed here; the tool item falls through to the search case, and both
        // return false so the activity can handle them.
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            case R.id.main_menu_tool:



            case R.id.main_menu_search: {

                return false;
            }
            default:
                // Any other item rebinds the current listener before normal processing.
                mSearchView.setOnQueryTextListener(queryTextListener);
                return  super.onOptionsItemSelected(item);
        }


    }
    /**
     * Same rule as the inline listeners: empty text resets the clients adapter and any other text
     * filters it by name.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)){
            clientsArrayAdapter.clearFilter();
        } else {
            clientsArrayAdapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /*метод обновления вертикального свайпа списка клиентов**/
    @Override
    public void onRefresh() {
        updateListView(true);
    }
    /**
     * Linear search by contact id; returns 0 when nothing matches, the same value as a match at
     * index 0, for example ids [a, b, c] give 1 for b and 0 for z.
     */
    int findPosClientInList(String clientID, List<Contact> list )
    {
        int pos=0;
        for(int i =0 ; i<list.size();i++)
        {
            if (list.get(i).getIdContact().equals(clientID)) {pos=i; break;}
        }
        return pos;
    }










    /**
     * Adapter over contacts whose getCount, getItem and getView all read filteredData, so
     * positions always refer to the current filtered list; filtering swaps filteredData for a new
     * list while _list keeps its own copy of the full list.
     */
    public class ClientsArrayAdapter extends ArrayAdapter<Contact> implements Filterable {

        /**
         * List currently shown; publishResults replaces it with each filter result.
         */
        private List<Contact> filteredData = null;
        private ItemFilter mFilter = new ItemFilter();


        List<Contact> _list;
        public ClientsArrayAdapter(List<Contact> list) {
            super(getActivity(),R.layout.message_list_item,list);

            filteredData=list;
            _list = new ArrayList<>(list);





        }
        /**
         * Called when the search text becomes empty; it empties filteredData in place, appends
         * _list and notifies the view.
         */
        public  void  clearFilter(){


            filteredData.clear();
            filteredData.addAll(_list);
            notifyDataSetChanged();


        }

        /**
         * Replaces the shown rows with the given list, such as the static full list, and notifies
         * the view.
         */
        public  void  clearFilter(List<Contact> list){
            filteredData.clear();
            filteredData.addAll(list);
        notifyDataSetChanged();


    }

        /**
         * An unsubscribed client leaves both the shown rows and the full list.
         */
        @Override
        public void remove(Contact object) {
            _list.remove(object);
            filteredData.remove(object);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredData.size();
        }

        @Override
        public Contact getItem(int position) {
            return filteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes whenever filtering or removal shifts rows.
            return position;
        }




        /**
         * Two view types pair with getItemViewType; ListView recycling needs every Sing value to
         * parse to 0 or 1, and any other number or a non-numeric string breaks row creation.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /* определяем обрабатываемый вью для каждой позиции адаптера**/
        @Override
        public int getItemViewType(int position) {
            return Integer.parseInt(filteredData.get(position).getSing());
        }
        /* метод заполнения ячеек data**/
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


                View view = convertView;

            // Devices below API 9 get a lighter layout showing only name and photo.
            if (Build. VERSION. SDK_INT < 9 )
            {
                if  (view==null)
                {   LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    view  = layoutInflater.inflate(R.layout.client_item_lite, null);}
                ImageView imgAuthorPhotoGenerated = (ImageView)view.findViewById(R.id.client_photo_generated);

                TextView textName = (TextView) view.findViewById(R.id.client_item_name);
                textName.setText(filteredData.get(position).getFio());
                CircleImageView imgAuthorPhoto = (CircleImageView)view.findViewById(R.id.client_photo2);
                // Photo source in order of preference: an image already stored for this contact
                // id, else a URL containing "http" loaded and saved under the id, else a generated
                // avatar from the name.
                if (ImageStorage.imageExist(filteredData.get(position).getIdContact())){
                    UniversalLoader universalLoader  = UniversalLoader.getInstance();
                    universalLoader.GetImage(filteredData.get(position).getIdContact(),imgAuthorPhoto);

                    imgAuthorPhoto.setVisibility(View.VISIBLE);
                    imgAuthorPhotoGenerated.setVisibility(View.INVISIBLE);
                } else
                if (filteredData.get(position).getPhotoURL().contains("http")) {
                    UniversalLoader universalLoader  = UniversalLoader.getInstance();
                    universalLoader.LoadImage(filteredData.get(position).getPhotoURL(),imgAuthorPhoto, filteredData.get(position).getIdContact());
                    imgAuthorPhoto.setVisibility(View.VISIBLE);
                    imgAuthorPhotoGenerated.setVisibility(View.INVISIBLE);
                }else{
                    imgAuthorPhoto.setVisibility(View.INVISIBLE);

                    imgAuthorPhotoGenerated = (ImageView)view.findViewById(R.id.client_photo_generated);
                    imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(filteredData.get(position).getFio()));
                    imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
                }



            }
            else
            {
                if  (view==null)
                {   LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    view  = layoutInflater.inflate(R.layout.client_item, null);}


                TextView textName = (TextView) view.findViewById(R.id.client_item_name);
                TextView textMessage = (TextView) view.findViewById(R.id.client_item_message);
                TextView textSum = (TextView) view.findViewById(R.id.client_item_num);
                // The badge background is reset on every bind because a recycled row may still
                // carry the red background from another contact.
                textSum.setBackgroundResource(R.drawable.new_message);
                TextView textDate = (TextView) view.findViewById(R.id.client_item_date);
                TextView textNameOne = (TextView)view.findViewById(R.id.client_item_name_one);
                ImageView v= (ImageView)view.findViewById(R.id.load_client);
                ProgressBar progressBar =(ProgressBar)view.findViewById(R.id.progressBar2);
                CircleImageView imgAuthorPhoto = (CircleImageView)view.findViewById(R.id.client_photo2);
                ImageView imgAuthorPhotoGenerated = (ImageView)view.findViewById(R.id.client_photo_generated);
                if  (Build. VERSION. SDK_INT < 9 )

                {
                    imgAuthorPhoto.setVisibility(View.INVISIBLE);
                    imgAuthorPhotoGenerated = (ImageView) view.findViewById(R.id.client_photo_generated);
                    imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(filteredData.get(position).getFio()));

                    imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
                }
                else {
                    if (ImageStorage.imageExist(filteredData.get(position).getIdContact())){
                        UniversalLoader universalLoader  = UniversalLoader.getInstance();
                        universalLoader.GetImage(filteredData.get(position).getIdContact(),imgAuthorPhoto);

                        imgAuthorPhoto.setVisibility(View.VISIBLE);
                        imgAuthorPhotoGenerated.setVisibility(View.INVISIBLE);
                    } else
                    if (filteredData.get(position).getPhotoURL().contains("http")) {
                        UniversalLoader universalLoader  = UniversalLoader.getInstance();
                        universalLoader.LoadImage(filteredData.get(position).getPhotoURL(),imgAuthorPhoto, filteredData.get(position).getIdContact());
                        imgAuthorPhoto.setVisibility(View.VISIBLE);
                        imgAuthorPhotoGenerated.setVisibility(View.INVISIBLE);
                    }else{
                        imgAuthorPhoto.setVisibility(View.INVISIBLE);

                        imgAuthorPhotoGenerated = (ImageView)view.findViewById(R.id.client_photo_generated);
                        imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(filteredData.get(position).getFio()));

                        imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
                    }


                }



                textName.setText(filteredData.get(position).getFio());

                textNameOne.setText(filteredData.get(position).getFio());
                textMessage.setText(filteredData.get(position).getLastMessage());
                // A spinner stays on the row while the client's data is still loading, matching
                // the rule that blocks opening it.
                if (!fb.GetStatusFinishClientToProgressLoad(filteredData.get(position).getIdContact(),false))
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // The date text is always set here, but its visibility is decided further down.
                textDate.setText(Helper.getDateFeed(filteredData.get(position).getDateLastMessage()));




                Cursor r = null;
                try {

                    int countTask = 0;
                    // Reads the stored task count for this client with a bound parameter; when
                    // several rows exist the last one is used, and no rows leaves the count at 0.
                    r =  MainActivity.DataBase.rawQuery("SELECT taskCount FROM clienttask WHERE clientID=?",
                            new String[]{filteredData.get(position).getIdContact()});
                    if ((r.getCount()>0)) {
                        r.moveToLast();
                        countTask = Integer.parseInt(r.getString(0));
                    }




                    // Badge rule: hidden when both new messages and tasks are 0; otherwise it
                    // shows the message count if above 0, else the task count, and turns red
                    // whenever tasks exist. For example messages "3" and tasks 2 show "3" on red,
                    // messages "0" and tasks 2 show "2" on red.
                    if (!((Integer.parseInt(filteredData.get(position).getSumNewMessage())>0)||(countTask >0))) {
                        textSum.setVisibility(View.INVISIBLE);
                    } else
                    {
                        if ((Integer.parseInt(filteredData.get(position).getSumNewMessage())>0))
                        textSum.setText(filteredData.get(position).getSumNewMessage())    ;
                        else
                            textSum.setText(String.valueOf(countTask));
                         if (countTask >0)
                             textSum.setBackgroundResource(R.drawable.btn_red);
                        textSum.setVisibility(View.VISIBLE);
                    }

                }
                catch (Exception ex){

                    // Any failure, including a count that does not parse as an integer, hides the
                    // badge for this row.
                    textSum.setVisibility(View.INVISIBLE);
                }finally {
                    // The cursor is closed on every path so rows do not leak database cursors
                    // during scrolling.
                    if (r != null)
                        r.close();
                }



                // With a last message the row shows name and message lines; with an empty message
                // a single name view is shown instead.
                if (!"".equals(filteredData.get(position).getLastMessage())) {
                    textName.setVisibility(View.VISIBLE);
                    textMessage.setVisibility(View.VISIBLE);
                    textNameOne.setVisibility(View.INVISIBLE);
                } else
                    {
                    textName.setVisibility(View.INVISIBLE);
                    textMessage.setVisibility(View.INVISIBLE);
                        textNameOne.setVisibility(View.VISIBLE);
                }



                // Dates containing "0001" are hidden; all others are shown.
                if (filteredData.get(position).getDateLastMessage().contains("0001"))
                    textDate.setVisibility(View.INVISIBLE);
                else
                    textDate.setVisibility(View.VISIBLE);



            }
            view.requestLayout();
            return view;


        }



        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
         * the result list is built off screen and swapped in one step.
         */
        private class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.e(TAG,"performFiltering "+constraint);

                // Matching is a case-insensitive substring test on the contact name, for example
                // "ov" keeps both "Ivanov" and "Petrov" while "iv" keeps only "Ivanov".
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // Reads the full list, so deleting characters widens the result again.
                final List<Contact> list = _list;

                int count = list.size();
                final ArrayList<Contact> nlist = new ArrayList<Contact>(count);

                String filterableString ;
                Contact myContact;
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i).getFio();
                    myContact = list.get(i);
                    // An empty constraint keeps every row, although the query listeners send empty
                    // text to clearFilter instead.
                    if ((filterableString.toLowerCase().contains(filterString)) || (constraint.length()==0)){
                        Log.e(TAG,"add "+ myContact.getFio()+" " + i);
                                nlist.add(myContact);
                    }

                }

                results.values = nlist;
                results.count = nlist.size();
                Log.e(TAG,"performFiltering nlist.size() "+ nlist.size());
                return results;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
               filteredData = (ArrayList<Contact>) results.values;
                Log.e(TAG,"publishResults ");
                notifyDataSetChanged();
            }

        }

    }
    /**
     * Restores the clients adapter to the full list loaded in onCreate.
     */
    public void hideSearchView(){
        clientsArrayAdapter.clearFilter(AllListMyContacts);
    }
    public void showSearchView(){


    }

    /*метод обновления списка контактов**/
    void  updateListView(boolean refresh) {
        invisibleProgress();
        Log.e(TAG,"UPDATE "  );

       NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(0);
        // The spinner is turned on only for a user refresh that neither bugFix nor
        // FeedFragment.updateClients suppresses; both flags are then reset so the suppression
        // lasts for one call.
        if (refresh){
            if (onStart)
            {
                onStart = false;

            }
            if ((!bugFix)&&(!FeedFragment.updateClients))
                refreshLayout.setRefreshing(refresh);

        }
        FeedFragment.updateClients =false;
        bugFix=false;
            // Only a refresh call goes to the server; broadcasts reload the local store only.
            if (refresh)
                ContentProvider.refreshAllContacts();
           List<Contact> temp =  ContentProvider.getMyContactsDB();

          listMyContacts = temp;

        // A new adapter drops any active search filter, so the list shows all contacts after every
        // update.
        clientsArrayAdapter = new ClientsArrayAdapter(listMyContacts);
        listView.setAdapter(clientsArrayAdapter);

        // The spinner is switched off once the reload above has returned.
        refreshLayout.setRefreshing(false);

        // open the client's feed passed in the arguments
        if (!TextUtils.isEmpty(bundleClient)){
            // Nothing is opened until the id is found in the list; the chosen contact is then
            // copied into the static fields read by FeedFragment before its transaction commits.
            int pos= findPosClientInList(bundleClient,listMyContacts);
            if (pos >= listMyContacts.size() || !listMyContacts.get(pos).getIdContact().equals(bundleClient)) return;
            bundleClient = "";
            fabButton.setVisibility(View.GONE);
            FeedFragment.clientName = listMyContacts.get(pos).getFio();
            FeedFragment.clientID = listMyContacts.get(pos).getIdContact();
            fabButton.setVisibility(View.GONE);
            RunningParams.clientName = listMyContacts.get(pos).getFio();
            RunningParams.clientID = listMyContacts.get(pos).getIdContact();
            RunningParams.clientPhoto = listMyContacts.get(pos).getPhotoURL();
            RunningParams.clienContact = listMyContacts.get(pos);
            Fragment fragment = new FeedFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "FeedFragment").addToBackStack("FeedFragment").commit();
            try {
                ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
            catch (NullPointerException ex){ Helper.logException(ex);       }
        }
    }

}
