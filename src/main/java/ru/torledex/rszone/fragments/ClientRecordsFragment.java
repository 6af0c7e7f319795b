/*
 * Lists the call recordings of one subscriber and plays them from the server. The subscriber id
 * and contact type come from static fields that must be set before the view is created, because
 * the background task reads them. The records are loaded off the UI thread by a SimpleAsyncTask,
 * and the adapter is attached in its post-execute step. All rows share one MediaPlayer field and
 * one start/stop flag in the adapter. onDestroy stops and releases the player.
 */
package ru.torledex.rszone.fragments;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.Record;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class ClientRecordsFragment extends Fragment {

    public String TAG = "ClientRecordsFragment";
    /**
     * Replaced with a new instance each time playback starts, and released on a stop tap and in
     * onDestroy.
     */
    MediaPlayer player = new MediaPlayer();

    public static String abonentID;
    public static int contactType ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume ");
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.talks));
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // When an item is missing from the menu, findItem returns null and the resulting exception
        // is swallowed, so menu creation still finishes.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // If a stop tap has already released the player, isPlaying throws IllegalStateException,
        // which is ignored here so the fragment can still be destroyed.
        try {
            if (player.isPlaying()) {
                player.pause();
                player.stop();
            }
            player.release();
        } catch (IllegalStateException e) {
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_fragment, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.list_view);
        TextView txtEmpty = (TextView) view.findViewById(R.id.empty);
        txtEmpty.setText(getString(R.string.no_records));
        listView.setEmptyView(txtEmpty);

        // создание асинхронной задачи
        SimpleAsyncTask recordsTask = new SimpleAsyncTask(getContext(), true) {
            // Starts as an empty list, so if requestRecords throws, the adapter gets zero rows and
            // the list's empty view shows the no-records text.
            private List<Record> listRecords = new ArrayList<>();

            @Override
            protected void asyncWork() {
                try {

                    listRecords = ContentProvider.requestRecords(abonentID, contactType);
                } catch (Exception e) {
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPreExecute() {
            }

            @Override
            protected void doOnPostExecute() {
                try {
                    RecordsArrayAdapter adapter = new RecordsArrayAdapter(listRecords);
                    listView.setAdapter(adapter); // заполняем сам ListView
                } catch (Exception e) {
                    Log.e(TAG, "e " + e);
                }
            }
        };
        recordsTask.execute();
        return view;
    }

    public class RecordsArrayAdapter extends ArrayAdapter<Record> {

        private List<Record> listRecords;
        /**
         * Start/stop flag shared by every row: 0 means no playback was started, 1 means
         * prepareAsync was issued. A tap on row 5 while row 2 plays goes to the stop branch, so
         * row 5 starts only on a second tap.
         */
        public int count = 0;

        public RecordsArrayAdapter(List<Record> list) {
            super(getActivity(), R.layout.record_list_item, list);
            listRecords = list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled rows are reused, and every field and the click listener are set again
            // below, so a reused row never keeps another record's data.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.record_list_item, null);
            }

            RelativeLayout recordListLayout = view.findViewById(R.id.record_list_item_layout);

            TextView textDate = (TextView) view.findViewById(R.id.record_item_date);
            TextView textType = (TextView) view.findViewById(R.id.record_item_type);

            TextView textTimeCall = (TextView) view.findViewById(R.id.record_item_timecall);

            TextView textFIO = (TextView) view.findViewById(R.id.record_item_fio);
            final ToggleButton buttonPlay = (ToggleButton) view.findViewById(R.id.record_item_btn);

            textDate.setText(listRecords.get(position).getDate());
            final String type;
            // Only a call type equal to "incoming" gets the incoming label; any other value,
            // including null, is shown as outgoing.
            if ("incoming".equals(listRecords.get(position).getCallType())) type = getActivity().getResources().getString(R.string.incoming);
            else type = getActivity().getResources().getString(R.string.outgoing);
            textType.setText(type);
            // The background follows the displayed label text, so it depends on the incoming
            // string resource containing this word.
            if (type.contains("Входящий")){
                recordListLayout.setBackgroundResource(R.drawable.record_item_inbox);
            }
            else recordListLayout.setBackgroundResource(R.drawable.record_item_outbox);

            textFIO.setText(listRecords.get(position).getFIO());
            textTimeCall.setText(listRecords.get(position).getTimeCall());

            //Проигрываем запись разговора
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "buttonPlay onClick " + buttonPlay.isChecked());

                    if (count == 0) {
                        try {
                            // Releasing the previous player before creating a new one keeps a
                            // single player alive for the whole list.
                            player.release();
                            player = new MediaPlayer();
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepareAsync() streams from the web link off the UI thread and
                            // playback starts once it is ready. A failure unchecks the button and
                            // leaves count at 0.
                            player.setDataSource(HttpHelper.toServer(listRecords.get(position).getWebLink()));
                            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    buttonPlay.setChecked(false);
                                    count = 0;
                                    return true;
                                }
                            });
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // When the recording ends, the toggle is flipped back and the
                                    // flag reset, so the next tap starts playback again.
                                    buttonPlay.setChecked(!buttonPlay.isChecked());
                                    count = 0;
                                }
                            });
                            player.prepareAsync();
                            // Set only after prepareAsync returns; a synchronous exception, for
                            // example from setDataSource, jumps past it and leaves count at 0.
                            count = 1;
                        } catch (Exception e) {
                            Log.e(TAG, "Exception " + e);
                            buttonPlay.setChecked(false);
                        }
                    } else {
                        // Stop branch: the released player is not recreated until the next start
                        // tap, and the release there runs on the already released instance.
                        if (player.isPlaying()) {
                            player.pause();
                            player.stop();
                        }
                        player.release();
                        count = 0;
                    }
                }
            });
            return view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home arrow behaves like Back, and the event is marked as consumed.
                getActivity().onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }
}
