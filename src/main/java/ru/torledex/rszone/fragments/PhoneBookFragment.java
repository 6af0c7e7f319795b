/*
 * Shows the employee phone book. Each row of the local employees table becomes a Person, rows that
 * share an id collapse to the last one, and the result is sorted by name without regard to case.
 * onCreate fills the shared static sAllEmployeeList through ListAll. onCreateView runs the same
 * query again into its own list and gives that list to a PhoneBookAdapter on the RecyclerView. The
 * fragment is also the SearchView query listener: each text change either filters the adapter or
 * clears its filter, so onCreateView must have built PhonebookAdapter before any query arrives.
 */
package ru.torledex.rszone.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.components.DividerItemDecoration;
import ru.torledex.rszone.data.Person;

public class PhoneBookFragment extends Fragment implements SearchView.OnQueryTextListener {
    private RecyclerView mRecyclerView;
    private View mView;
    private SearchView mSearchView = null;
    /**
     * Every ListAll call replaces this with a new list, and because it is static, all instances
     * share it.
     */
    public static List<Person> sAllEmployeeList;
    private  SearchView.OnQueryTextListener queryTextListener;

    /**
     * Orders people by name ignoring case, so "anna" sorts before "Boris". The first name must be
     * non-null, because compareToIgnoreCase is called on it.
     */
    public static Comparator<Person> StringAscComparator = new Comparator<Person>() {
        public int compare(Person person, Person t1) {
            String stringName1 = person.getName();
            String stringName2 = t1.getName();
            return stringName1.compareToIgnoreCase(stringName2);
        }
    };

    /**
     * Each onCreateView call builds a new adapter here, and onQueryTextChange reads it, so it
     * stays null until the view exists.
     */
    public PhoneBookAdapter PhonebookAdapter;

    /**
     * The tool and search items return false, which leaves them to other handlers. Home is
     * consumed with no action, and every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.main_menu_tool:return false;
            case R.id.main_menu_search:return false;

            case android.R.id.home:
                return true;
            default:
                mSearchView.setOnQueryTextListener(queryTextListener);

                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();

    }

    public void updateSearchView() {


    }

    public void onResume() {
        super.onResume();
        try {
            // Any exception from setting the title is logged and does not stop the resume.
            Helper.getSupportActionBar(getActivity()).setTitle("Сотрудники");
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Helper.getSupportActionBar(getActivity()).setTitle("Сотрудники");
        } catch (Exception ex) {
            Helper.logException(ex);
        }


        setHasOptionsMenu(true);
        ListAll();
    } // onCreate

    /**
     * Runs on the calling thread, which is the main thread when onCreate calls it.
     */
    public void ListAll() { //загрузка в sAllEmployeeList всех сотрудников
        sAllEmployeeList = new ArrayList<>();
        Cursor aCursorEmployees = null;

        try {
            aCursorEmployees = MainActivity.DataBase
                    .rawQuery(
                            "SELECT contactFIO, photoURL, contactID, responsibleManager FROM employees",
                            null);
            if (aCursorEmployees.getCount() > 0) {
                while (aCursorEmployees.moveToNext()) {
                    Person aCheckMePerson = new Person();
                    aCheckMePerson.setName(aCursorEmployees.getString(0));
                    aCheckMePerson.setPhoto(aCursorEmployees.getString(1));
                    aCheckMePerson.setId(aCursorEmployees.getString(2));
                    // Only the fourth comma-separated field of responsibleManager is kept, so
                    // "a,b,c,d" gives "d", while a value with fewer than four fields gives an
                    // empty function. A null column makes split throw; the catch logs it, and only
                    // the rows read before it stay in the list.
                    String[] aEmployeeFunctions = aCursorEmployees
                            .getString(3).split(",");
                    if (aEmployeeFunctions.length > 3) {
                        aCheckMePerson.setFunction(aEmployeeFunctions[3]);
                    } else {
                        aCheckMePerson.setFunction("");
                    }
                    // a later row with the same id replaces the earlier one
                    for (int i = 0; i < sAllEmployeeList.size(); i++) {
                        if (sAllEmployeeList.get(i).getId()
                                .equals(aCheckMePerson.getId())) {
                            sAllEmployeeList.remove(i);
                            break;
                        }
                    }
                    sAllEmployeeList.add(aCheckMePerson);
                }
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (aCursorEmployees != null)
                aCursorEmployees.close();
        }
        // Runs after the finally block, so the list is sorted even when loading stopped early on
        // an exception.
        Collections.sort(sAllEmployeeList, StringAscComparator);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mView is kept across calls, so the layout is inflated only once, and this flag records
        // whether this call inflated it.
        boolean aNewView = mView == null;
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_phone_book, container,
                    false);
        }

        mRecyclerView = (RecyclerView) mView
                .findViewById(R.id.phonebook_list_view);
        // Each call gives the RecyclerView a new layout manager and, further down, a new adapter
        // built from a new query.
        LinearLayoutManager layoutManagerMesages = new LinearLayoutManager(
                getContext());
        mRecyclerView.setLayoutManager(layoutManagerMesages);

        // Filled by its own query rather than from sAllEmployeeList, so the adapter's data
        // reflects the table at the moment the view is created.
        List<Person> aAllEmployeeList = new ArrayList<Person>();

        Cursor aCursorEmployees = null;
        try {

            aCursorEmployees = MainActivity.DataBase
                    .rawQuery(
                            "SELECT contactFIO, photoURL, contactID, responsibleManager FROM employees",
                            null);
            if (aCursorEmployees.getCount() > 0) {
                while (aCursorEmployees.moveToNext()) {
                    Person aCheckMePerson = new Person();
                    aCheckMePerson.setName(aCursorEmployees.getString(0));
                    aCheckMePerson.setPhoto(aCursorEmployees.getString(1));
                    aCheckMePerson.setId(aCursorEmployees.getString(2));
                    String[] aEmployeeFunctions = aCursorEmployees
                            .getString(3).split(",");
                    if (aEmployeeFunctions.length > 3) {
                        aCheckMePerson.setFunction(aEmployeeFunctions[3]);
                    } else {
                        aCheckMePerson.setFunction("");
                    }
                    // a later row with the same id replaces the earlier one
                    for (int i = 0; i < aAllEmployeeList.size(); i++) {
                        if (aAllEmployeeList.get(i).getId()
                                .equals(aCheckMePerson.getId())) {
                            aAllEmployeeList.remove(i);
                            break;
                       }
                    }

                    aAllEmployeeList.add(aCheckMePerson);
                }

            }

        } catch (Exception ex) {

            Helper.logException(ex);
        } finally {
            if (aCursorEmployees != null)
                aCursorEmployees.close();
        }

        Collections.sort(aAllEmployeeList, StringAscComparator);

        // Because mView is reused, the divider decoration is added only when the view is first
        // inflated.
        if (aNewView) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(RunningParams.getMainContext(), LinearLayoutManager.VERTICAL));
        }
        PhonebookAdapter = new PhoneBookAdapter(
                RunningParams.getMainContext(), aAllEmployeeList,
                getActivity().getSupportFragmentManager(), this);



        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(PhonebookAdapter);

        return mView;
    }




    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView's default behaviour; filtering
        // already runs on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Empty text, whether null or "", restores the full list. Any other text goes to the
        // adapter's filter.
        if (TextUtils.isEmpty(newText)) {
            PhonebookAdapter.clearFilter();
        } else {
            PhonebookAdapter.getFilter().filter(newText);

        }

        return true;
    }
}
