/*
 * Shows a searchable, alphabetically sorted list of contact names and requests adding the tapped
 * contact as a client. onCreateView builds the list only once, caching the inflated view, and
 * keeps the loaded contacts so that a tapped name can be mapped back to its contact. When online,
 * a tap runs a background request; on success it writes a Firebase flag, updates FireBaseLoader
 * and leaves the screen, and otherwise it shows the reply in a toast. The options menu shows a
 * search view whose text drives the adapter's filter, and the home item replaces this screen with
 * ClientsFragment.
 */
package ru.torledex.rszone.fragments;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class ClientAddFragment extends Fragment implements  SearchView.OnQueryTextListener {
    /**
     * Public static flag that is true from onCreate/onResume until onStop/onDestroy, so it
     * reflects whether this screen is currently active.
     */
    public static boolean isOpened = false;
    public String TAG = "ClientAddFragment";
    /**
     * Cached root view, so a later onCreateView returns the same list without reloading contacts
     * or rebuilding the adapter.
     */
    View _view;
    ListView listView;

    DatabaseReference mDatabase;
    /**
     * Stays null when no contacts were loaded, because it is only assigned after an adapter is
     * created.
     */
    Filter filter ;
    ArrayAdapter<String> simpleAdapter;
    /**
     * Index into listContacts of the last tapped contact, or -1 before any tap.
     */
    int Pos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOpened = true;
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.e(TAG ,  "onResume " );
        isOpened = true;
        // The title is set on every resume, so it is restored when the user returns from another
        // screen.
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.add_client));
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG  ,"onDestroy ");
        isOpened = false;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.e(TAG  ,"onStop ");
        isOpened = false;
        super.onStop();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (_view == null) {
            _view = inflater.inflate(R.layout.clients_add_fragment, container, false);
            listView = (ListView) _view.findViewById(R.id.list_view);
            listView.setTextFilterEnabled(true);
            listView.setTextFilterEnabled(false);
            // This list also serves as the lookup table from a displayed name back to its contact
            // in the click handler.
            final List<Contact> listContacts = ContentProvider.getAllClient("agents", true);
            Log.e(TAG , "listContacts "+ listContacts.size());
            if (listContacts != null && listContacts.size() > 0) {
                String[] array = new String[listContacts.size()];
                for (int i = 0; i < listContacts.size(); i++) {
                    array[i] = listContacts.get(i).getFio();
                }
                // After sorting, adapter positions no longer match listContacts indices, which is
                // why clicks are resolved by name rather than by position.
                Arrays.sort(array);
                Log.e(TAG , "array "+ array[0]);
                ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, array);
                listView.setAdapter(simpleAdapter);
                // The adapter's filter narrows the shown names while the user types in the search
                // view.
                filter = simpleAdapter.getFilter();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (HttpHelper.isOnline()) {// обработать нажатие на строку
                            // The item is read from the adapter rather than from the array, so the
                            // position refers to the currently filtered rows.
                            String clikpos = listView.getAdapter().getItem(position).toString();
                            // With duplicate names, the first matching contact in load order is
                            // the one that gets used.
                            for (int i = 0; i < listContacts.size(); i++) {
                                if (clikpos.equals(listContacts.get(i).getFio())) {
                                    // Pos is copied into the task when it is created, so it
                                    // must be set first.
                                    Pos = i;
                                    new SimpleAsyncTask(getContext(), false) {
                                        final int Pos = ClientAddFragment.this.Pos;
                                        String response = "";
                                        @Override
                                        protected void asyncWork() {
                                            try {
                                                // If the request throws, response keeps its empty
                                                // default, which the post-execute step treats as "no
                                                // database access".
                                                response = ContentProvider.requestAddRemoveClientWithTimeout(listContacts.get(Pos).getIdContact(), 1);
                                            } catch (Exception e)
                                            {
                                                Helper.logException(e);
                                            }
                                        }
                                        @Override
                                        protected void doOnPostExecute() {
                                            // Only this exact reply counts as success; any other
                                            // non-empty reply is shown to the user verbatim.
                                            if (response.equals("\u041e\u041a")) {
                                                if (Pos != -1) {
                                                    String FIO = listContacts.get(Pos).getFio();
                                                    // Writes "1" at
                                                    // ContacInfo/<RunningParams.IDSotr>/<contact
                                                    // id>/Sing for the added contact.
                                                    mDatabase = FirebaseDatabase.getInstance().getReference("ContacInfo").child(RunningParams.IDSotr).child(listContacts.get(Pos).getIdContact()).child("Sing");
                                                    mDatabase.setValue("1");
                                                    FireBaseLoader fb = FireBaseLoader.getInstance();
                                                    // These three FireBaseLoader calls run in this
                                                    // order, and only after the request succeeded.
                                                    fb.RemoveClient(listContacts.get(Pos).getIdContact(), "7");
                                                    fb.AddNewMessage(listContacts.get(Pos).getFio(), listContacts.get(Pos).getIdContact(), true);
                                                    fb.AddNewClient(listContacts.get(Pos).getIdContact(), "AddFragment");
                                                }
                                                // The task can finish after the fragment is
                                                // detached, so the activity is checked before
                                                // navigating back.
                                                if (getActivity() != null)
                                                    getActivity().onBackPressed();
                                            } else {
                                                if (!response.equals(""))
                                                    Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
                                                else
                                                    Toast.makeText(getActivity(), "Нет доступа к базе данных, нельзя подписаться на клиента, проверьте доступность интернет-соединения и повторите попытку", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }.execute();
                                    // Stops at the first name match, so each tap starts at most
                                    // one request.
                                    break;
                                }
                            }
                        } else {
                            // Uses the app-wide context from RunningParams for this toast, not the
                            // fragment's activity.
                            Toast.makeText(RunningParams.getMainContext(), "Для добавления клиента в список необходимо интернет-соединение. Пожалуйста, подключите устройство к интернету.", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }
        return _view;
    }

    //------------------------------------------------------
    // Логика меню
    //------------------------------------------------------
    private android.support.v7.widget.SearchView mSearchView = null;
    /**
     * Kept in a field so that onOptionsItemSelected can re-register the same listener later.
     */
    private android.support.v7.widget.SearchView.OnQueryTextListener queryTextListener;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // On this screen, only the search item stays visible in the shared menu.
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        MenuItem mMenuItem = menu.findItem(R.id.main_menu_search).setVisible(true);
        // Get the search menu.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(getActivity().SEARCH_SERVICE);
        // A menu without the search item leaves mSearchView null, so the listener setup below is
        // skipped.
        if (mMenuItem != null) {
            mSearchView = (android.support.v7.widget.SearchView) mMenuItem
                    .getActionView();
        }
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity()
                            .getComponentName()));
            queryTextListener = new android.support.v7.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // the filter exists only when the client list was not empty
                    if (filter == null) {
                        return true;
                    }
                    // Empty text filters with "", which shows all names again.
                    if (TextUtils.isEmpty(newText)) {
                        filter.filter("");
                    } else {
                        filter.filter(newText);
                    }
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView's default
                    // behaviour.
                    return false;
                }
            };
            mSearchView.setOnQueryTextListener(queryTextListener);
            // Opens the search field expanded instead of showing it as an icon.
            mSearchView.setIconified(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // ClientsFragment receives an empty clientID and back set to "1" when it is opened
                // from here.
                Bundle arg = new Bundle();
                arg.putString("clientID", "");
                arg.putString("back", "1");
                Fragment fragment = new ClientsFragment();
                fragment.setArguments(arg);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Replaces the current screen and adds the transaction to the back stack under the
                // tag "ClientsFragment".
                fragmentManager.beginTransaction()
                        .replace(R.id.containerView, fragment, "ClientsFragment")
                        .addToBackStack("ClientsFragment")
                        .commit();
                isConsume = true;
                break;
            default:
                // Every other menu item re-attaches the query listener before the default handling
                // runs.
                mSearchView.setOnQueryTextListener(queryTextListener);
                isConsume = super.onOptionsItemSelected(item);
                break;
        }
        return isConsume;
    }

    /**
     * Framework SearchView callback. When no contacts were loaded, filter is null and the
     * resulting exception is caught here, so the method still returns true.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            if (TextUtils.isEmpty(newText)) {
                filter.filter("");
            } else {
                filter.filter(newText);
            }
        } catch (Exception e)
        {
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // As in the menu listener, returning false leaves submit to the default behaviour.
        return false;
    }
}
