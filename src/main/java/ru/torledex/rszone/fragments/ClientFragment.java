/*
 * Shows one client's card: the name, an avatar, and an expandable list of contact groups built
 * from client info fetched by the id in the fragment arguments. Three rows open the contact data,
 * objects or chat screen by replacing the shared container and adding the step to the back stack.
 * Data reaches other screens through static fields on RunningParams and on the target fragments
 * rather than through arguments, except the chat screen, which gets the client id in a bundle. The
 * inflated view is kept in a field, so the layout, listeners and client-info request are set up
 * once per fragment instance.
 */
package ru.torledex.rszone.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import ru.torledex.rszone.App;
import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.ListUtils;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.adapters.ContactGroupExpListAdapter;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.UniversalLoader;

public class ClientFragment extends Fragment implements ExpandableListView.OnGroupExpandListener ,ExpandableListView.OnGroupCollapseListener {

    public static final String BUNDLE_KEY_CLIENT_ID = "clientId";

    CircleImageView imageAvatar;
    ImageView imgAuthorPhotoGenerated;
    public String TAG = "ClientFragment";
    Bundle bundle;
    /**
     * Static, so it is shared by every instance; each onCreate overwrites it from the "clientName"
     * argument, and onCreateView only logs it.
     */
    public static String clientName;

    AsyncTask task;

    private String _clientId;
    /**
     * Stays null until requestGetClientInfo returns, so the contact data screen receives null if
     * that request threw.
     */
    private ClientInfo _clientInfo = null;

    View view;
    ExpandableListView expandableListView;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.client));
        bundle = getArguments();
        clientName = bundle.getString("clientName");

    }

    @Override
    public void onResume() {
        super.onResume();
        // изменение тайтла в тулбаре
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.client));
        App.disableLocationManager(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a task still running is cancelled, with interruption; a finished or not yet started
        // task is left alone.
        if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);
    }
    public void setAvatar(){
        if (ImageStorage.imageExist(RunningParams.clientID)){
            imgAuthorPhotoGenerated.setVisibility(View.GONE);
            imageAvatar.setVisibility(View.VISIBLE);

            UniversalLoader universalLoader = UniversalLoader.getInstance();
            universalLoader.GetImage(RunningParams.clientID,imageAvatar);
        }else if (RunningParams.clientPhoto.contains("https")){
            imgAuthorPhotoGenerated.setVisibility(View.GONE);
            imageAvatar.setVisibility(View.VISIBLE);

            UniversalLoader universalLoader = UniversalLoader.getInstance();
            universalLoader.LoadImage(RunningParams.clientPhoto,imageAvatar,RunningParams.clientID);
        }
        else{
            imageAvatar.setVisibility(View.GONE);
            imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(RunningParams.clientName));
            imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a return from the back stack the cached view is handed back unchanged, so nothing
        // below runs again.
        if (view == null) {
            view = inflater.inflate(R.layout.client_fragment, container, false);
            Log.e(TAG, "onCreateView " + ClientFragment.clientName);

            expandableListView = view.findViewById(R.id.client_expandView);
            progressBar = view.findViewById(R.id.client_progress);

            progressBar.setVisibility(View.GONE);

            LinearLayout llContactData = view.findViewById(R.id.client_ll_contact_data);
            final LinearLayout llKDE = view.findViewById(R.id.client_ll_objects);
            final LinearLayout llCHat = view.findViewById(R.id.client_ll_chat);


            // The list stays hidden until updateView shows it, which only happens after the client
            // info arrives.
            expandableListView.setVisibility(View.GONE);

            imageAvatar = (CircleImageView) view.findViewById(R.id.client_avatar);
            imgAuthorPhotoGenerated = (ImageView) view.findViewById(R.id.client_fragment_photo_generated);

            TextView textName = (TextView)view.findViewById(R.id.client_name);
            textName.setText(RunningParams.clientName);

            // Must run after both image views are found above, because setAvatar changes their
            // visibility.
            setAvatar();

            llContactData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new ContactDataFragment();
                    // The static field is set before the transaction so the new fragment can read
                    // it when it builds its view.
                    ContactDataFragment.clientInfo = _clientInfo;

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.containerView, fragment,"ContactDataFragment").addToBackStack("ContactDataFragment").commit();


                }
            });
            llKDE.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new KDEFragment();
                    KDEFragment.clientID = RunningParams.clientID;
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.containerView, fragment,"ObjectsStagesContractsFragment").addToBackStack("ObjectsStagesContractsFragment").commit();

                }
            });
            llCHat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.app.Fragment newFragment = new ClientChatFragment(); // замена фрагмента
                    Bundle bundle = new Bundle();
                    // _clientId is read at click time; it is assigned further down in this method,
                    // before any click can be delivered.
                    bundle.putString(BUNDLE_KEY_CLIENT_ID, _clientId);
                    newFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    android.support.v4.app.FragmentTransaction t = fragmentManager.beginTransaction();
                    t.replace(R.id.containerView,newFragment,"ClientChatFragment").addToBackStack("ClientChatFragment").commit();

                }
            });
            _clientId = getArguments().getString(BUNDLE_KEY_CLIENT_ID);

            try {
                // The result is stored both in the field and in RunningParams.infoInClient, which
                // is what updateView passes to the adapter. On IOException updateView is skipped
                // and the list stays hidden.
                _clientInfo = ContentProvider.requestGetClientInfo(_clientId);
                RunningParams.infoInClient = _clientInfo;
                updateView();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return view;
    }
    /**
     * Builds the group adapter from RunningParams.infoInClient and shows the list, so infoInClient
     * must be set first.
     */
    void updateView() {

        progressBar.setVisibility(View.GONE);
        expandableListView.setVisibility(View.VISIBLE);

        final ContactGroupExpListAdapter expListAdapter = new ContactGroupExpListAdapter(getContext(), getActivity().getSupportFragmentManager(), RunningParams.infoInClient ,this);
        expandableListView.setAdapter(expListAdapter);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Log.e(TAG, "groupPosition " + groupPosition);
                // Recomputes the list height for the clicked group; returning false lets the list
                // still expand or collapse the group itself.
                ListUtils.setListViewHeight(parent, groupPosition, expListAdapter);
                return false;
            }
        });
        // Opens the first two groups, which needs the adapter to report at least two groups.
        expandableListView.expandGroup(0);
        expandableListView.expandGroup(1);


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // These three main menu items do not apply to this screen, so they are hidden while it is
        // shown.
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home arrow acts as Back, and the event is reported as handled.
                getActivity().onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {



    }

    @Override
    public void onGroupExpand(int groupPosition) {

    }

}
