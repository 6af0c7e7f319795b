/*
 * Shows a read-only list of negotiation records that arrive as one delimited string in the static
 * message field, which must be assigned before the fragment is created. onCreate splits that
 * string into one entry per record. onCreateView builds the list once and wraps the entries in the
 * inner adapter. The adapter splits each entry into fields and shows a name, a status text derived
 * from a numeric code, and an optional date.
 */
package ru.torledex.rszone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;

public class ZNRNegotiationFragment extends Fragment {

    public String TAG = "FeedFragment";
    /**
     * Read once in onCreate: a null value makes split throw, so callers must set it before the
     * fragment is first created; a restored fragment reads it back from its saved state.
     */
    public static String message;
    /**
     * Separates whole records, unlike the shorter field separator used inside the adapter.
     */
    String separater = "!!;!!";
    ListView listView;
    String[] arrayItems;
    View _view;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (message == null && savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }
        arrayItems = message.split(separater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.history_matching));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in _view, so the list and adapter are built only on the first
        // call and later calls return the same view.
        if (_view == null) {
            View view = inflater.inflate(R.layout.list_view_fragment, container, false);
            _view = view;
            listView = (ListView) view.findViewById(R.id.list_view);
            mArrayAdapter adapter = new mArrayAdapter(Arrays.asList(arrayItems));
            listView.setAdapter(adapter);
        }
        return _view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The toolbar's home arrow acts as the back button; every other item goes to the
            // default handling.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    public class mArrayAdapter extends ArrayAdapter<String> {
        /**
         * Splits one record into its fields: index 0 is never shown, 1 is the name, 2 is the
         * status code and 3 is the date.
         */
        String separater = "!;!";
        private List<String> list;

        public mArrayAdapter(List<String> _list) {
            super(ZNRNegotiationFragment.this.getActivity(), R.layout.negotiation_item, _list);
            list = _list;
        }

        @Override
        public int getViewTypeCount() {
            // Each position is its own view type, so a recycled convertView is always the one
            // built for that same position.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        String getStatus(String id) {
            // Any code other than 0, 1 or 2 shows the literal text "empty".
            String text= "empty";
            switch (id){
                case "0":
                    text = getResources().getString(R.string.refused);
                    break;
                case "1":
                    text = getResources().getString(R.string.approved);
                    break;
                case "2":
                    text = getResources().getString(R.string.not_processed);
                    break;
            }
            return text;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Fields are filled only when the row is first inflated; because of the per-position
            // view types, a reused row already shows its own data.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.negotiation_item, null);
                TextView txtName = (TextView) view.findViewById(R.id.negotiation_name);
                TextView txtStatus = (TextView) view.findViewById(R.id.negotiation_status);
                TextView txtDate = (TextView) view.findViewById(R.id.negotiation_date);
                // For example, "a!;!Roof!;!1!;!None" gives the name "Roof", the approved status
                // text and no date text.
                String[] array = list.get(position).split(separater);
                txtName.setText(array[1]);
                txtStatus.setText(getStatus(array[2]));
                // A date containing "None" leaves the field as it was in the layout, one
                // containing "0001" is shown blank, and any other value is shown as given.
                if (!array[3].contains("None"))
                    if (array[3].contains("0001"))txtDate.setText("");
                    else txtDate.setText(array[3]);
            }
            return view;
        }
    }
}
