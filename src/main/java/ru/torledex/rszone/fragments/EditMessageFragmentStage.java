/*
 * Lets the user pick a stage of the chosen contract while composing a message, then hands off to
 * the type picker. Stages are read from the local kde table for the client and contract in the
 * fragment arguments and shown through StageArrayAdapter. The action-bar SearchView filters that
 * adapter as the user types. Choosing a stage stores it in the same arguments Bundle and opens
 * EditMessageFragmentType on the back stack. The save action writes a draft message that has no
 * stage or type yet and closes the activity.
 */
package ru.torledex.rszone.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.adapters.StageArrayAdapter;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;

public class EditMessageFragmentStage extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG = "AK_EDIT_FMT_STAGE";

    /**
     * Inflated once and reused, so returning from the back stack keeps the same view hierarchy
     * instead of inflating again.
     */
    private View _view;
    /**
     * Backs the adapter shown in the list; loadStagesList clears it before refilling, so repeated
     * loads never duplicate entries.
     */
    private final List<Stage> _stagesList = new ArrayList<>();
    /**
     * Filled by the same query as _stagesList but never handed to the adapter.
     */
    private final List<Stage> _allStagesList = new ArrayList<>();
    private SearchView.OnQueryTextListener queryTextListener;
    ListView stagesListView;
    StageArrayAdapter adapterStages;

    /**
     * Reloads both stage lists from the database on every view creation, so edits made elsewhere
     * show up, and builds a new adapter over _stagesList. The adapter is ready before the options
     * menu is built, which lets the search listener use it without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Create (view " + _view + ")");
        if (_view == null) _view = inflater.inflate(R.layout.fragment_edit_message_stage, container, false);
        getActivity().setTitle(R.string.stage);

        loadStagesList(_stagesList);
        loadStagesList(_allStagesList);
        adapterStages = new StageArrayAdapter(getContext(), _stagesList, getActivity().getSupportFragmentManager(), this);
        stagesListView = (ListView)_view.findViewById(R.id.edit_message_list_stages);
        stagesListView.setAdapter(adapterStages);

        return _view;
    }

    /**
     * Detaches editTextWatcher from the stage EditText in the cached _view, which is reused by the
     * next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EditText editText = (EditText) _view.findViewById(R.id.edit_message_stage);
        editText.removeTextChangedListener(editTextWatcher);
    }

    /**
     * Options menu is enabled here so onCreateOptionsMenu and onOptionsItemSelected are called for
     * this fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        loadStagesList(_stagesList);
        loadStagesList(_allStagesList);
    }

    private SearchView searchView = null;

    /**
     * searchView is set only in onCreateOptionsMenu, so the reset is skipped if the menu was never
     * created.
     */
    public void onPause(){
        super.onPause();
        if (searchView != null) {
            // Emptying the query fires the text-change listener, which clears the adapter filter
            // so the list is complete when the fragment is shown again.
            searchView.setQuery("", true);
            searchView.setIconified(true);
        }
    }

    /**
     * Hides send, shows search and attaches a listener that filters adapterStages; an empty query
     * clears the filter instead of filtering by "".
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.menu_send).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.menu_search).setVisible(true);

        final SearchManager searchManager =(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    if (TextUtils.isEmpty(newText)) {
                        adapterStages.clearFilter();
                    } else {
                        adapterStages.getFilter().filter(newText);
                    }
                    return true;
                }
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home goes back one step, delete finishes the activity without saving, and save writes a
     * draft first. Returning false for search lets the SearchView action expand by itself.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.menu_save:
                saveDraft();
                return true;
            case R.id.menu_delete:
                getActivity().finish();
                return true;
            case R.id.menu_search:
                return false;
            default:
                searchView.setOnQueryTextListener(queryTextListener);
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rows for the client are scanned in cursor order; a row whose column 1 equals the contract ID
     * starts a run, and a later row with another ID and column 5 equal to "1" ends it. Inside a
     * run, rows with column 5 equal to "2" become stages (name col 3, status col 4, ID col 1).
     * Example: rows (A,"1"),(s1,"2"),(s2,"2"),(B,"1") with contract A give s1 and s2. Any
     * exception is logged and leaves whatever was added so far.
     */
    private void loadStagesList(List<Stage> stages)
    {
        Cursor c = null;
        try
        {
            stages.clear();

            Bundle bundle = getArguments();
            Client ClientID = bundle.getParcelable("client");
            Contract contr=bundle.getParcelable("contract");

            // No ORDER BY is given, so the grouping above depends on the order the database
            // returns rows in.
            c = MainActivity.DataBase.rawQuery("SELECT * FROM kde WHERE contactID=?", new String[]{String.valueOf(ClientID.getID())});

            Stage stage;
            boolean Buf=false;

            if(c.getCount()>0)
            {
                while (c.moveToNext())
                {
                    if(c.getString(1).equals(contr.getID())){Buf=true;}
                    else
                    {
                        if(Buf)
                        {
                            // A type "1" row with a different ID marks the next contract, which
                            // ends the current contract's stages.
                            if(c.getString(5).equals("1")){Buf=false;}
                        }
                    }
                    if(Buf)
                    {
                        if(c.getString(5).equals("2"))
                        {
                            stage=new Stage();
                            stage.setName(c.getString(3));
                            stage.setStatus(c.getString(4));
                            stage.setID(c.getString(1));
                            stages.add(stage);
                        }
                    }
                }
            }
        }
        catch (Exception ex) { Helper.logException(ex);}
        finally { if (c != null){ c.close(); c = null;} }
    }

    /**
     * Replaces the list's adapter with a plain name list. A tap looks up the Stage by position in
     * the given list, so names and stages must stay in the same order.
     */
    private void updateStagesList(List<Stage> stages)
    {
        final List<String> stagesNames = new ArrayList<>();

        for(Stage contract : stages)
        {
            stagesNames.add(contract.getName());
        }

        final ListView clientsListView = (ListView)_view.findViewById(R.id.edit_message_list_stages);
        ArrayAdapter<String> adapterClients = new ArrayAdapter<>(getContext(), R.layout.alert_dialog_item, R.id.alert_text, stagesNames);
        clientsListView.setAdapter(adapterClients);
        clientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Stage selectedStage = stages.get(position);
                Bundle bundle = getArguments();
                // The arguments Bundle is shared, so the next fragment also receives client and
                // contract along with the stage.
                bundle.putParcelable("stage", selectedStage);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                EditMessageFragmentType fragmentType = new EditMessageFragmentType();
                fragmentType.setArguments(bundle);
                // Added to the back stack so back returns to this stage list.
                fragmentManager.beginTransaction().replace(R.id.containerView, fragmentType, "Type").addToBackStack("Type").commit();
            }
        });
    }

    /**
     * Keeps the EditText contents if any stage name contains them case-insensitively, otherwise
     * clears the field. An empty field matches every name, so it is cleared only when there are no
     * stages.
     */
    private void updateEditText()
    {
        EditText editText = (EditText) _view.findViewById(R.id.edit_message_stage);
        String findStr = editText.getText().toString().toLowerCase();
        for(Stage stage : _stagesList)
        {
            if(stage.getName().toLowerCase().contains(findStr))
            {
                editText.setText(editText.getText());
                return;
            }
        }
        editText.setText("");
    }

    /**
     * Filters _stagesList by case-insensitive substring after each edit, e.g. "ab" keeps "Lab",
     * and shows the matches through updateStagesList.
     */
    private final TextWatcher editTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s)
        {
            String findStr = s.toString().toLowerCase();
            List<Stage> filteredList = new ArrayList<>();
            for(Stage stage : _stagesList)
            {
                if(stage.getName().toLowerCase().contains(findStr))
                {
                    filteredList.add(stage);
                }
            }
            updateStagesList(filteredList);
        }
    };

    /**
     * The existing UUID is reused only when the arguments mark the message as a draft, so
     * updateOrAddMessage overwrites that draft instead of adding another. Stage and type are empty
     * because none has been chosen at this step.
     */
    private void saveDraft()
    {
        Bundle bundle = getArguments();
        Client client = bundle.getParcelable("client");
        Contract contract = bundle.getParcelable("contract");

        String messageUUID = bundle.getBoolean("isDraft") ? bundle.getString("UUID") : null;
        final String uuid = messageUUID == null ? UUID.randomUUID().toString() : messageUUID;
        final Message draftMessage = new Message();
        draftMessage.setUuid(uuid);
        draftMessage.setClient(client);
        draftMessage.setContract(contract);
        draftMessage.setStage(new Stage(""));
        draftMessage.setType(new Type(""));
        draftMessage.setText("");
        draftMessage.setDate(new Date(System.currentTimeMillis()));
        draftMessage.setDraft(true);
        LocalStorage.updateOrAddMessage(draftMessage);

        Toast.makeText(getContext(), R.string.saved_to_drafts, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    /**
     * Returning false lets SearchView perform its default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Same filtering as the menu listener; an empty query restores the full list.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            adapterStages.clearFilter();
        } else {
            adapterStages.getFilter().filter(newText);
        }
        return true;
    }
}
