/*
 * Lists documents of one kind and opens the screen for that kind when a row is tapped. A click
 * copies the row's id and some flags into static fields of the target activity and only then
 * starts it, so the activity finds them already set when it opens. DocumentArrayAdapter shows each
 * document as a row with its main text, lower text and date.
 */
package ru.torledex.rszone.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.AKMessageActivity;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.activities.ZNRActivity;
import ru.torledex.rszone.data.Document;

/**
 * Фрагмент Чекл листов по КДЕ
 */
public class KDECheckListfragment extends Fragment {

    public String TAG = "DocumentFragment";
    ListView listView;
    /**
     * 0, 1 or 2 picks the activity opened on click; any other value makes clicks do nothing.
     */
    int type;

    /**
     * Must be called before the fragment is attached; the list is shared with the caller rather
     * than copied, so later changes to it show up in the adapter. A recreated fragment takes both
     * back from its saved state.
     */
    public void setType(int _type, List<Document> _list) {
        type = _type; listDocuments = _list;
    }

    /**
     * Starts empty so that the size() call in onCreate and the adapter work even if setType was
     * never called.
     */
    private List<Document> listDocuments = new ArrayList<Document>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializable returns the ArrayList written in onSaveInstanceState, which is what the
        // unchecked cast relies on.
        if (savedInstanceState != null) setType(savedInstanceState.getInt("type"), (List<Document>) savedInstanceState.getSerializable("list"));
        setHasOptionsMenu(true);
        Log.e(TAG,"onCreate type" + type);
        Log.e(TAG,"onCreate list size" + listDocuments.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        // Saved as a new ArrayList, which is Serializable whatever List type setType received.
        outState.putSerializable("list", new ArrayList<>(listDocuments));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
            // findItem returns null when the menu has no such id, so these lines need the
            // activity's menu to define both items.
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);

    }
    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.e(TAG,"onCreateView " + type);
        View v = inflater.inflate(R.layout.list_view_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);
        // The adapter wraps listDocuments itself, so row positions match the indexes used in the
        // click handler below.
        DocumentArrayAdapter adapter = new DocumentArrayAdapter(listDocuments);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // Case 0 passes the document id and the client id, case 1 only the document id,
                // and case 2 also the row's adopted value. Each case sets its flag field to false,
                // and all fields are written before startActivity.
                switch (type) {
                    case 0:
                        AKMessageActivity.documentID = listDocuments.get(position).getId();
                        AKMessageActivity.ClientID = RunningParams.clientID;
                        AKMessageActivity.flagSogl = false;
                        Intent intent = new Intent(getActivity(), AKMessageActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        ZNRActivity.documentID = listDocuments.get(position).getId();
                        ZNRActivity.flagSogl = false;
                         // The intent declared under case 0 is in scope here because all cases
                         // share one block; each case assigns it before use.
                         intent = new Intent(getActivity(), ZNRActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        CheckListActivity.documentID = listDocuments.get(position).getId();
                        CheckListActivity.ClientID = RunningParams.clientID;
                        CheckListActivity.adopted = listDocuments.get(position).getAdopted();
                        CheckListActivity.FlagSoglCheckList = false;
                        intent = new Intent(getActivity(), CheckListActivity.class);
                        startActivity(intent);
                        break;
                }

            }
        });

        return v;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Home button is handled like Back; any other item gets the default handling.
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



    /**
     * Keeps its own reference to the list it was built with and reads the rows from it in getView.
     */
    public class DocumentArrayAdapter extends ArrayAdapter<Document> {
        private List<Document> list;

        public DocumentArrayAdapter(List<Document> _list) {

            super(getActivity(), R.layout.document_list_item, _list);
            list = _list;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is and only its three texts are replaced; otherwise a
            // new row is inflated without a parent.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.document_list_item, null);
            }

            TextView textMain = (TextView) v.findViewById(R.id.document_item_main);
            TextView textLow = (TextView) v.findViewById(R.id.document_item_low);
            TextView textDate = (TextView) v.findViewById(R.id.document_item_date);

            textMain.setText(list.get(position).getMainText());
            textLow.setText(list.get(position).getLowText());
            textDate.setText(list.get(position).getDate());

            return v;
        }
    }
}
