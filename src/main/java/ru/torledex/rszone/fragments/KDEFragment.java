/*
 * Shows a client's KDE entries as one flat list in which getType marks each row as an object (0),
 * a contract (1) or a stage (2). updateView first reads the entries from ContentProvider for
 * RunningParams.clientID. When there are none, it reads the client's KDE node once from Firebase,
 * stores it through FireBaseLoader inside a SimpleAsyncTask, rereads the local list and fills the
 * ListView. Tapping a row writes that row and its parent entries into static fields of a detail
 * fragment, then replaces the container with that fragment on the back stack. Parents are found by
 * scanning upward, so each contract must sit below its object and each stage below its contract.
 */
package ru.torledex.rszone.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.App;
import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

/**
 * Фрагмент  объектов, этапов и договоров компании по КДЕ
 */
public class KDEFragment extends Fragment {

    public String TAG = "ObjectsStagesCotracts";
    ListView listView;
    ProgressBar mProgessBar;
    AsyncTask task;
    /**
     * Client id used for the Firebase path; it is static and set from outside, while local reads
     * use RunningParams.clientID instead.
     */
    static public String clientID;

    /**
     * Replaced as a whole by updateView and by the Firebase task; the click handler and the parent
     * lookups index into whatever list it holds at the time.
     */
    List<KDE> listObjects = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title comes back when the user returns here from a detail
        // fragment on the back stack.
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.info_object));

        App.disableLocationManager(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);

    }

    void updateView() {


        listObjects = ContentProvider.getListKDE(RunningParams.clientID);
        // Local rows are shown at once and the spinner is hidden. An empty result falls back to
        // Firebase and leaves the spinner up until that read ends.
        if (listObjects.size() > 0) {
            listView.setAdapter(new KDEArrayAdapter(listObjects));
            mProgessBar.setVisibility(View.GONE);
        } else {
            getDataFromFireBase(clientID);

        }
    }
    void getDataFromFireBase(final String Client)
    {
        // Reads ClientInfo/<Client>/KDE; keepSynced keeps that node's local cache up to date even
        // while no listener is attached.
        DatabaseReference GoogleData = FirebaseDatabase.getInstance().getReference("ClientInfo").child(Client).child("KDE");
        GoogleData.keepSynced(true);
        // A single-value listener fires once with the node's current contents and is then removed.
        GoogleData.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {


                // asyncWork stores the snapshot and rereads the list; doOnPostExecute then updates
                // the views.
                new SimpleAsyncTask(getActivity(),false){
                    @Override
                    protected void asyncWork() {
                        try {

                            FireBaseLoader loader = FireBaseLoader.getInstance();
                            loader.UpdateToBDKDE(dataSnapshot,Client);
                            // The reread uses RunningParams.clientID rather than Client, so the
                            // new rows only show when both name the same client.
                            listObjects = ContentProvider.getListKDE(RunningParams.clientID);
                        }
                        catch (Exception e)
                        {
                            // On error listObjects keeps its previous value, so the step below
                            // only hides the spinner.
                            Helper.logException(e);
                        }
                    }

                    @Override
                    protected void doOnPostExecute() {
                       try {
                           // An empty reread sets no adapter, which leaves the list empty; the
                           // spinner is hidden either way.
                           if (listObjects.size()>0) {
                               listView.setAdapter(new KDEArrayAdapter(listObjects));

                           }

                           mProgessBar.setVisibility(View.GONE);
                       }
                       catch(NullPointerException e)
                       {
                           Helper.logException(e);
                       }
                    }
                }.execute();




            }

            // A cancelled read is logged and the spinner is hidden.
            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Helper.logException(firebaseError.toException());
                mProgessBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.list_view_fragment, container, false);
        Log.e(TAG,"onCreateView " + (getActivity()==null));
            listView = (ListView) view.findViewById(R.id.list_view);
            mProgessBar = (ProgressBar) view.findViewById(R.id.list_view_fragment_progess);
            // Shown before updateView so it is visible during a Firebase read; a local hit hides
            // it straight away.
            mProgessBar.setVisibility(View.VISIBLE);

            updateView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // Types other than 0, 1 and 2 do nothing on click.
                switch (listObjects.get(position).getType()) {
                    case 0:
                        Fragment fragment = new KDEObjectFragment();
                        // The static is set before the transaction commits, so the new fragment
                        // finds it already set when it builds its view.
                        KDEObjectFragment.kdeObject = listObjects.get(position);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "KDEObjectFragment").addToBackStack("KDEObjectFragment").commit();

                        break;
                    case 1:
                        fragment = new KDEContractFragment();

                        // A contract gets the nearest object above it.
                        KDEContractFragment.kdeObject =  getKDEObject (position);
                        KDEContractFragment.kdeContract  = listObjects.get(position);
                        fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "KDEContractFragment").addToBackStack("KDEContractFragment").commit();
                        break;

                    case 2:
                        fragment = new KDEStageFragment();

                        // A stage gets the nearest object and the nearest contract above it; the
                        // two lookups scan independently.
                        KDEStageFragment.kdeObject =  getKDEObject (position);
                        KDEStageFragment.kdeContract  = getKDEContract (position);
                        KDEStageFragment.kdeStage = listObjects.get(position);
                        fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "KDEContractFragment").addToBackStack("KDEContractFragment").commit();
                        break;
                }

            }
        });

        return view;
    }

    /**
     * Scans upward from the row just above pos for the nearest type-0 entry. For example, with
     * rows [object A, contract B, stage C, contract D] and pos 3, indexes 2 and 1 are skipped and
     * A at index 0 is returned. If no object lies above, or if pos is 0, row 0 is returned
     * whatever its type.
     */
    KDE getKDEObject (int pos)
    {
        for (int i = pos-1;i>=0;i--)
        {
            if (listObjects.get(i).getType()==0)
            {
                return  listObjects.get(i);
            }
        }
        return listObjects.get(0);
    }
    /**
     * The same upward scan for the nearest type-1 entry: with the rows above, pos 2 gives contract
     * B. With no contract above, row 0 is returned.
     */
    KDE getKDEContract (int pos)
    {
        for (int i = pos-1;i>=0;i--)
        {
            if (listObjects.get(i).getType()==1)
            {
                return  listObjects.get(i);
            }
        }
        return listObjects.get(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home is handled like Back; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public class KDEArrayAdapter extends ArrayAdapter<KDE> {
        List<KDE> _list;
        public KDEArrayAdapter(List<KDE> list) {

            super(getActivity(), R.layout.kde_object_item, list);
            _list = list;
            Log.e("KDEArrayAdapter","list size " + list.size() );
        }

        /**
         * Every position is its own view type, so the ListView only hands getView a recycled row
         * from the same position. That row has the same entry type and layout, which lets the
         * switch below reuse convertView without checking its layout. ListView reads this count
         * when the adapter is set and rejects a count below 1; both call sites set this adapter
         * only for a non-empty list.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // Each branch inflates its own layout only when no recycled row was passed in.
            switch (_list.get(position).getType()) {

                case 0:
                    if (v == null) {
                        LayoutInflater vi = LayoutInflater.from(getContext());
                        v = vi.inflate(R.layout.kde_object_item, null);
                    }

                    TextView objectName = (TextView) v.findViewById(R.id.kde_object_name);

                    objectName.setText(_list.get(position).getName());
                    break;


                case 1:
                    if (v == null) {
                        LayoutInflater vi = LayoutInflater.from(getContext());
                        v = vi.inflate(R.layout.kde_contract_item, null);
                    }

                    TextView contractName = (TextView) v.findViewById(R.id.kde_contract_name);
                    TextView contractStatus = (TextView) v.findViewById(R.id.kde_contract_status);
                    contractName.setText(_list.get(position).getName());
                    contractStatus.setText(_list.get(position).getStatus());
                    // Each of the three listed statuses gets its own coloured background; any
                    // other status keeps the background the layout gives it.
                    switch (_list.get(position).getStatus())
                    {
                        case "Открытый":

                            contractStatus.setBackgroundResource( R.drawable.back_status_green);
                            break;
                        case "Заморожен":

                            contractStatus.setBackgroundResource( R.drawable.back_status_blue);
                            break;
                        case "Закрытый":

                            contractStatus.setBackgroundResource( R.drawable.back_status_red);
                            break;
                    }

                    break;


                case 2:

                    if (v == null) {
                        LayoutInflater vi = LayoutInflater.from(getContext());
                        v = vi.inflate(R.layout.kde_stage_item, null);
                    }

                    TextView stageName = (TextView) v.findViewById(R.id.kde_stage_name);
                    TextView stageStatus = (TextView) v.findViewById(R.id.kde_stage_status);
                    stageName.setText(_list.get(position).getName());
                    stageStatus.setText(_list.get(position).getStatus());

                    // Four listed stage statuses map to backgrounds, two of them to the same grey
                    // one; other statuses keep the layout's background.
                    switch (_list.get(position).getStatus())
                    {

                        case "Не начат":

                            stageStatus.setBackgroundResource( R.drawable.back_status_grey);
                            break;

                        case "В работе":

                            stageStatus.setBackgroundResource( R.drawable.back_status_green);
                            break;
                        case "Закрыт":

                            stageStatus.setBackgroundResource( R.drawable.back_status_red);
                            break;
                        case "Стартован, отгрузки разрешены.":

                            stageStatus.setBackgroundResource( R.drawable.back_status_grey);
                            break;
                    }




                    break;

            }


            return v;
        }
    }


}
