package ru.torledex.rszone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.adapters.UndeliveredMessageAdapter;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Message;

/**
 * Неотправленные сообщения: the messages and check lists (ordinary and ITN) that LocalStorage holds
 * as not sent and not drafts, newest first. A tap opens UndeliveredMessageInfoFragment, which shows
 * the message and can queue it again, or for an ITN check list UndeliveredMessageInfoCheckListFragment;
 * they read UndeliveredMessageAdapter.sUndeliverMessage and sUndeliverCheckList when they are
 * created, so those are set first. The list is read again each time the view is created, so a
 * message queued again shows its new state after Back.
 */
public class UndeliveredMessageFragment extends Fragment {

    private UndeliveredMessageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.undelivered_message_title));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        TextView txtEmpty = (TextView) view.findViewById(R.id.empty);
        txtEmpty.setText(getString(R.string.undelivered_message_empty));
        listView.setEmptyView(txtEmpty);

        List<Message> messages = new ArrayList<>();
        messages.addAll(LocalStorage.getNotSentList());
        messages.addAll(LocalStorage.getNotSentListITN());
        LocalStorage.sortMessagesList(messages);

        mAdapter = new UndeliveredMessageAdapter(getActivity(), messages, getActivity().getSupportFragmentManager(), this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Message message = mAdapter.mMessageList.get(position);
                UndeliveredMessageAdapter.sUndeliverMessage = message;
                // an ITN check list opens on the check-list screen, which reads sUndeliverCheckList
                boolean itn = message instanceof CheckListMessageITN;
                if (itn) UndeliveredMessageAdapter.sUndeliverCheckList = (CheckListMessageITN) message;
                Fragment fragment = itn ? new UndeliveredMessageInfoCheckListFragment() : new UndeliveredMessageInfoFragment();
                String tag = itn ? "UndeliveredMessageInfoCheckListFragment" : "UndeliveredMessageInfoFragment";
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.containerView, fragment, tag)
                        .addToBackStack(tag)
                        .commit();
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
