/*
 * Lets the user pick a message type for the chosen contract and stage. The type list is fetched
 * once over HTTP in a background task and kept across view recreation. On completion, five fixed
 * entries (two headers and three visit types) are put in front of the fetched types and shown
 * through TypeListAdapter. The visit types are relabelled and marked invalid when the stage or
 * contract status forbids them. Search, navigation and draft saving behave as in the stage picker,
 * except that the draft also stores the chosen stage.
 */
package ru.torledex.rszone.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.adapters.TypeListAdapter;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class EditMessageFragmentType extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG = "AK_EDIT_FMT_TYPE";

    /**
     * Inflated once and reused when the fragment returns from the back stack.
     */
    private View mView;
    /**
     * Survives view recreation, so the network request is repeated only while it is still empty,
     * for example after a failed fetch.
     */
    private List<Type> mTypeList = new ArrayList<>();

    private ListView mTypeListView;
    private TypeListAdapter mTypeListAdapter;

    /**
     * The adapter is not created here; it appears only after the background load finishes, or
     * never if the list is already filled and the adapter already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Create (view " + mView + ")");

        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_edit_message_type, container, false);
        }
        getActivity().setTitle(R.string.type);

        mTypeListView = (ListView)mView.findViewById(R.id.edit_message_list_type);

        if(mTypeList.isEmpty()) loadStagesList();

        return mView;
    }

    private SearchView searchView = null;

    /**
     * searchView is set only in onCreateOptionsMenu, so the reset is skipped if the menu was never built.
     */
    public void onPause() {
        super.onPause();
        if (searchView != null) {
            searchView.setQuery("", true);
            searchView.setIconified(true);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private SearchView.OnQueryTextListener queryTextListener;
    /**
     * The listener checks mTypeListAdapter for null because the menu can be built before the
     * network load has created the adapter.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.findItem(R.id.menu_send).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.menu_search).setVisible(true);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null)
        {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null)
        {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener()
            {
                public boolean onQueryTextChange(String newText)
                {
                    if(mTypeListAdapter != null)
                    {
                        if (TextUtils.isEmpty(newText))
                        {
                            mTypeListAdapter.clearFilter();
                        }
                        else
                        {
                            mTypeListAdapter.getFilter().filter(newText);
                        }
                    }
                    return true;
                }
                public boolean onQueryTextSubmit(String query)
                {
                    Log.i("onQueryTextSubmit", query);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);

        }
        super.onCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home goes back to the stage list, delete finishes the activity without saving, save writes a
     * draft first; false for search lets the action view expand.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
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
     * asyncWork runs off the main thread and fills mTypeList; doOnPostExecute then builds the
     * extended list and sets the adapter. Running on THREAD_POOL_EXECUTOR keeps this task from
     * waiting behind other AsyncTasks on the default serial executor.
     */
    private void loadStagesList()
    {
        new SimpleAsyncTask(getContext(), true)
        {
            @Override
            protected void asyncWork()
            {
                try
                {
                    XMLCreationAK xml = new XMLCreationAK();
                    Bundle bundle = getArguments();
                    Contract contract = bundle.getParcelable("contract");
                    Stage stage = bundle.getParcelable("stage");
                    final String request = xml.createGetTypeRequest(contract, stage);
                    Log.e(TAG, "request \n "+request);

                    final String response = HttpHelper.sendRequest("https://erp.example/rst_upp_services/ws/archiveclientnew", request);
                    Log.e(TAG, "response \n "+response);

                    // Cleared only after a response arrives, so if the request throws, the list
                    // keeps its previous contents and only the fixed entries are shown.
                    mTypeList.clear();
                    mTypeList.addAll(xml.parseGetTypeResponse(response));
                }
                catch (Exception ex) { Helper.logException(ex); }
            }

            @Override
            protected void doOnPreExecute() { }

            @Override
            protected void doOnPostExecute()
            {
                try
                {
                    updateTypeList(getExtendedTypeList(mTypeList));
                }
                catch (Exception e)
                {
                    Log.e(TAG, "e "+e);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the two header entries and three visit entries followed by all given types, e.g. 3
     * fetched types give 8 entries. Both headers share the ID "ID_Headers" and are marked isValid
     * "false".
     */
    private List<Type> getExtendedTypeList(List<Type> types)
    {
        Type typeCreateFirstHeader = new Type();
        typeCreateFirstHeader.setID("ID_Headers");
        typeCreateFirstHeader.setName("Чек-листы");
        typeCreateFirstHeader.setIsValid("false");

        Type typeCreateVisitSEB = new Type();
        typeCreateVisitSEB.setID("SPECIAL_TYPE_CREATE_VISIT_SEB");
        typeCreateVisitSEB.setName(getString(R.string.visit_seb));
        typeCreateVisitSEB.setIsValid("true");

        Type typeCreateVisitOTN = new Type();
        typeCreateVisitOTN.setID("SPECIAL_TYPE_CREATE_VISIT_PT");
        typeCreateVisitOTN.setName("Проверка технологии");
        typeCreateVisitOTN.setIsValid("true");

        Type typeCreateVisitUTN = new Type();
        typeCreateVisitUTN.setID("SPECIAL_TYPE_CREATE_VISIT_UTN");
        typeCreateVisitUTN.setName("Выезд ИТН");
        typeCreateVisitUTN.setIsValid("true");

        Type typeCreateSecondHeader = new Type();
        typeCreateSecondHeader.setID("ID_Headers");
        typeCreateSecondHeader.setName("Сообщения с объекта");
        typeCreateSecondHeader.setIsValid("false");


        Bundle bundle = getArguments();
        try
        {
            Stage stage = bundle.getParcelable("stage");
            // A stage status of "Закрыт" marks all three visit types invalid and adds the allowed
            // states to their labels.
            if(stage.getStatus().equals("Закрыт"))
            {
                typeCreateVisitSEB.setName("Выезд СЭБ (доступно для этапов в состоянии: Не начат, В работе)");
                typeCreateVisitSEB.setIsValid("false");

                typeCreateVisitOTN.setName("Проверка технологии (доступно для этапов в состоянии: Не начат, В работе)");
                typeCreateVisitOTN.setIsValid("false");

                typeCreateVisitUTN.setName("Выезд ИТН (доступно для этапов в состоянии: Не начат, В работе)");
                typeCreateVisitUTN.setIsValid("false");
            }

            Contract contract = bundle.getParcelable("contract");
            // Checked after the stage status, so when both apply the contract labels replace the
            // stage labels. An exception, such as a missing stage or status, is logged and leaves
            // the entries as already set.
            if(contract.getStatus().equals("Заморожен"))
            {
                typeCreateVisitSEB.setName("Выезд СЭБ (Договор заморожен, обратитесь к менеджеру клиента)");
                typeCreateVisitSEB.setIsValid("false");

                typeCreateVisitOTN.setName("Проверка технологии (Договор заморожен, обратитесь к менеджеру клиента)");
                typeCreateVisitOTN.setIsValid("false");

                typeCreateVisitUTN.setName("Выезд ИТН (Договор заморожен, обратитесь к менеджеру клиента)");
                typeCreateVisitUTN.setIsValid("false");
            }

        }
        catch (Exception ex) { Helper.logException(ex); }

        List<Type> typesExtended = new ArrayList<>();
        typesExtended.add(typeCreateFirstHeader);
        typesExtended.add(typeCreateVisitSEB);
        typesExtended.add(typeCreateVisitOTN);
        typesExtended.add(typeCreateVisitUTN);
        typesExtended.add(typeCreateSecondHeader);
        typesExtended.addAll(types);

        return typesExtended;
    }

    /**
     * A new adapter is created on each call, which replaces any filter state held by the previous
     * adapter.
     */
    private void updateTypeList(List<Type> types)
    {
        mTypeListAdapter = new TypeListAdapter(getContext(), types, this);

        mTypeListView.setAdapter(mTypeListAdapter);
    }

    /**
     * Same as the stage picker's draft, but the chosen stage is stored; the type stays empty
     * because none has been picked yet.
     */
    private void saveDraft()
    {
        Bundle bundle = getArguments();
        Client client = bundle.getParcelable("client");
        Contract contract = bundle.getParcelable("contract");
        Stage stage = bundle.getParcelable("stage");

        String messageUUID = bundle.getBoolean("isDraft") ? bundle.getString("UUID") : null;
        final String uuid = messageUUID == null ? UUID.randomUUID().toString() : messageUUID;
        final Message draftMessage = new Message();
        draftMessage.setUuid(uuid);
        draftMessage.setClient(client);
        draftMessage.setContract(contract);
        draftMessage.setStage(stage);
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
     * Ignores queries until the adapter exists; an empty query restores the full list.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if(mTypeListAdapter != null)
        {
            if (TextUtils.isEmpty(newText))
            {
                mTypeListAdapter.clearFilter();
            }
            else
            {
                mTypeListAdapter.getFilter().filter(newText);
            }
        }
        return true;
    }
}
