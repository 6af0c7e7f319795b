/*
 * The feed ("лента") of the client held in the static clientID/clientName: the rows of the feed
 * table, newest first, a page at a time. Scrolling to the end shows the next older page, from the
 * table or, when the table has no older rows, from Firebase (GetLentaFromFireBase). The
 * "feedUpdate" local broadcast keeps the list current while the fragment is started. A tap opens
 * what the item is: an AK, check-list or ZNR document in approval mode, a brigadir or crew-arrival
 * task, or a message's attachment; the read mark shows who received and read the item. The menu
 * opens the client card and the filter by date and by object/contract/stage, and the button below
 * the list starts a new message.
 */
package ru.torledex.rszone.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.AKMessageActivity;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.activities.ZNRActivity;
import ru.torledex.rszone.adapters.FeedReadExpListAdapter;
import ru.torledex.rszone.adapters.FilterKDEExpAdapter;
import ru.torledex.rszone.adapters.FilterListDateExpAdapter;
import ru.torledex.rszone.components.SelectFeedDialogFragment;
import ru.torledex.rszone.data.Feed;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.Person;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class FeedFragment extends Fragment {

    /**
     * The client whose feed is shown; ClientsFragment sets both before pushing the fragment, and
     * the new-message dialogs build their Client from them.
     */
    public static String clientID, clientName;
    /**
     * Set by DBHelper.insertFeed for a pushed batch: the newest inserted item, or null when the
     * batch only updated stored items.
     */
    public static Feed newFeed;
    /**
     * Set by DBHelper.insertFeed when a stored message has just got its attachment link, or null.
     */
    public static Feed updateFeed;
    /**
     * When set, ClientsFragment's next list update leaves its refresh spinner off; it resets it.
     */
    public static boolean updateClients = false;
    /**
     * True while the feed is on screen; FireMsgService then shows no notification for this
     * client.
     */
    public static boolean isOpened = false;

    /**
     * Feed rows per page, the size of a Firebase page (limitToLast(61)).
     */
    static final int PAGE = 61;

    RecyclerView listView;
    TextView textEmpty;
    FeedArrayAdapter adapter;
    List<Feed> listFeed = new ArrayList<>();
    BroadcastReceiver receiver;
    Handler handler;
    /**
     * The number of the newest feed rows shown; each older page adds PAGE.
     */
    int limit = PAGE;
    boolean isLoading = false;

    FilterListDateExpAdapter dateAdapter;
    FilterKDEExpAdapter kdeAdapter;
    /**
     * The date filter as FilterListDateExpAdapter gives it: code "0" year ("yyyy"), "1" month
     * ("yyyy-MM"), "2" period ("yyyy-MM-dd/yyyy-MM-dd"); "" means no date filter.
     */
    String filterDateCode = "";
    String filterDate = "";
    /**
     * Ticked object/contract/stage names; empty means no such filter.
     */
    List<String> filterKDE = new ArrayList<>();
    AlertDialog readDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        handler = new Handler();

        // Reloads on the broadcasts for this client. "nFeed" "true" comes with a new item, which
        // is then shown at the top.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!String.valueOf(clientID).equals(intent.getStringExtra("clientID"))) return;
                boolean isNew = "true".equals(intent.getStringExtra("nFeed")) && newFeed != null;
                // The page grows with the new item, so the oldest shown row stays.
                if (isNew) limit++;
                newFeed = null;
                updateView();
                if (isNew) listView.scrollToPosition(0);
            }
        };

        readFeed();
    }

    @Override
    public void onStart() {
        // Paired with the unregister in onStop, on the same LocalBroadcastManager as the sender.
        LocalBroadcastManager.getInstance(RunningParams.getMainContext()).registerReceiver(receiver,
                new IntentFilter("feedUpdate"));
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(RunningParams.getMainContext()).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        isOpened = true;
        Helper.getSupportActionBar(getActivity()).setTitle(clientName);
        Helper.getSupportActionBar(getActivity()).setDisplayHomeAsUpEnabled(true);
        // Rows may have changed while another screen was on top.
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        isOpened = false;
        if (readDialog != null) readDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_feed_fragment, container, false);
        textEmpty = (TextView) view.findViewById(R.id.main_feed_empty);
        listView = (RecyclerView) view.findViewById(R.id.main_feed_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FeedArrayAdapter();
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The end of the list asks for the next older page.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadOlder();
            }
        });

        view.findViewById(R.id.main_feed_new_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMessage();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // A page still awaited is dropped with the view; the next scroll asks again.
        handler.removeCallbacksAndMessages(null);
        isLoading = false;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem tool = menu.findItem(R.id.main_menu_tool).setVisible(true);
        tool.setIcon(R.mipmap.ic_info_new);
        tool.setTitle(R.string.main_feed_client_card);
        menu.findItem(R.id.main_menu_filter).setVisible(true);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.main_menu_tool:
                openClient();
                return true;
            case R.id.main_menu_filter:
                showFilter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The client's open tasks: feed rows that ask the user to act (the brigadir and crew-arrival
     * tasks, AK moderation, ZNR approval). It reads only the database, so it is called on a
     * throw-away instance.
     */
    public int GetCountTask(String clientId) {
        return (int) DatabaseUtils.queryNumEntries(MainActivity.DataBase, "feed",
                "contactID=? AND (SourceType LIKE ? OR SourceType=? OR SourceType=?)",
                new String[]{String.valueOf(clientId), "Task%", "Moder", "Soglznr"});
    }

    /**
     * Opening the feed marks it: the client's row notes that its feed was opened, and the server
     * is told the items have been read.
     */
    void readFeed() {
        final String id = clientID;
        ContentProvider.updateContactLentaState(id);
        if (HttpHelper.isOnline()) {
            new SimpleAsyncTask(getActivity(), false) {
                @Override
                protected void asyncWork() {
                    try {
                        ContentProvider.readLenta(id);
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }
            }.execute();
        }
    }

    void updateView() {
        List<Feed> list;
        if (isFiltered()) {
            list = getFilteredList();
        } else {
            list = ContentProvider.getLentaMessagesFromDB(clientID, limit);
        }
        sortNewestFirst(list);
        listFeed = list;
        adapter.notifyDataSetChanged();
        textEmpty.setVisibility(listFeed.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Stable, so the parts of one message (one row per attachment) keep their order.
     */
    void sortNewestFirst(List<Feed> list) {
        Collections.sort(list, new Comparator<Feed>() {
            @Override
            public int compare(Feed object1, Feed object2) {
                return String.valueOf(object2.getDateSentSotr()).compareTo(String.valueOf(object1.getDateSentSotr()));
            }
        });
    }

    int countFeed() {
        return (int) DatabaseUtils.queryNumEntries(MainActivity.DataBase, "feed", "contactID=?",
                new String[]{String.valueOf(clientID)});
    }

    /**
     * Shows the next older page: from the table while it has more rows, otherwise it asks Firebase
     * for the page before the oldest stored item and shows it once the rows are stored.
     */
    void loadOlder() {
        if (isLoading || isFiltered()) return;
        final int count = countFeed();
        if (count > limit) {
            limit += PAGE;
            updateView();
            return;
        }
        limit += PAGE;
        isLoading = true;
        FireBaseLoader.getInstance().GetLentaFromFireBase(clientID, false, this);
        waitOlder(count, 0);
    }

    /**
     * GetLentaFromFireBase reports nothing back, so the table is checked every 300 ms for the new
     * rows, for at most 6 s.
     */
    void waitOlder(final int count, final int attempt) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countFeed() > count) {
                    isLoading = false;
                    updateView();
                } else if (attempt < 20) {
                    waitOlder(count, attempt + 1);
                } else {
                    // No answer yet is not the end of the feed; the next scroll asks again.
                    isLoading = false;
                    limit -= PAGE;
                }
            }
        }, 300);
    }

    boolean isFiltered() {
        return !filterDateCode.equals("") || filterKDE.size() > 0;
    }

    /**
     * The whole stored feed, or for ticked names the rows whose object, contract or stage is one
     * of them, then cut to the picked dates.
     */
    List<Feed> getFilteredList() {
        List<Feed> list = new ArrayList<>();
        if (filterKDE.size() > 0) {
            Set<String> keys = new HashSet<>();
            for (String name : filterKDE) {
                ArrayList<List<String>> filter = new ArrayList<>();
                filter.add(Arrays.asList(filterDateCode, filterDate));
                // The name is bound to the object, contract and stage columns in turn.
                filter.add(Arrays.asList(name, name, name));
                filter.add(Collections.singletonList(name));
                for (Feed feed : ContentProvider.getLentaFiltered(clientID, filter)) {
                    // A row matching several ticked names is shown once.
                    if (keys.add(feed.getDateSentSotr() + ";" + feed.getSource())) list.add(feed);
                }
            }
        } else {
            list = ContentProvider.getLentaMessagesFromDB(clientID);
        }

        List<Feed> result = new ArrayList<>();
        for (Feed feed : list) {
            if (isInDate(String.valueOf(feed.getDateSentSotr()))) result.add(feed);
        }
        return result;
    }

    /**
     * The date is the item's key, yyyy-MM-ddTHH:mm:ss: a year or a month is its prefix, a period
     * covers the days from/to.
     */
    boolean isInDate(String date) {
        switch (filterDateCode) {
            case "":
                return true;
            case "2":
                String[] period = filterDate.split("/");
                String day = date.length() > 10 ? date.substring(0, 10) : date;
                return day.compareTo(period[0]) >= 0 && day.compareTo(period[1]) <= 0;
            default:
                return date.startsWith(filterDate);
        }
    }

    /**
     * The filter by date (its group open means on) and by object/contract/stage. The adapters are
     * kept, so the dialog opens with the last choice.
     */
    void showFilter() {
        if (kdeAdapter == null) {
            dateAdapter = new FilterListDateExpAdapter(getContext());
            kdeAdapter = new FilterKDEExpAdapter(getContext(), ContentProvider.getListKDE(clientID));
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.main_feed_filter, null);
        final ExpandableListView dateList = (ExpandableListView) view.findViewById(R.id.main_feed_filter_date);
        ExpandableListView kdeList = (ExpandableListView) view.findViewById(R.id.main_feed_filter_kde);
        dateList.setAdapter(dateAdapter);
        kdeList.setAdapter(kdeAdapter);
        if (!filterDateCode.equals("")) dateList.expandGroup(0);
        kdeList.expandGroup(0);

        new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme)
                .setTitle(R.string.main_feed_filter_title)
                .setView(view)
                .setPositiveButton(R.string.main_feed_filter_apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dateList.isGroupExpanded(0)) {
                            filterDateCode = dateAdapter.getDataCode();
                            filterDate = dateAdapter.getPickedPate(filterDateCode);
                        } else {
                            filterDateCode = "";
                            filterDate = "";
                        }
                        filterKDE = kdeAdapter.getDataFlags();
                        updateView();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The client card; ClientFragment reads the rest of the client from RunningParams.
     */
    void openClient() {
        Fragment fragment = new ClientFragment();
        Bundle bundle = new Bundle();
        bundle.putString("clientName", clientName);
        bundle.putString(ClientFragment.BUNDLE_KEY_CLIENT_ID, clientID);
        fragment.setArguments(bundle);
        openFragment(fragment, "ClientFragment");
    }

    /**
     * The feed's action dialog: "send message" opens EditMessageActivity for this client.
     */
    void newMessage() {
        getFragmentManager().beginTransaction().add(new SelectFeedDialogFragment(), SelectFeedDialogFragment.class.getName()).commit();
    }

    void openFragment(Fragment fragment, String tag) {
        // The tag and the back-stack name are equal, as MainActivity's menu handling needs.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * SourceType tells what the item is and Source names it: the document or task id, or for a
     * message its attachment link. The item's key (its date) is what the screens remove from the
     * feed once the item is dealt with.
     */
    void openItem(Feed feed) {
        String key = feed.getDateSentSotr();
        String source = feed.getSource();
        switch (String.valueOf(feed.getSourceType())) {
            case "Arch":
            case "Moder":
                AKMessageActivity.documentID = source;
                AKMessageActivity.ClientID = clientID;
                AKMessageActivity.LentaDate = key;
                AKMessageActivity.flagSogl = true;
                AKMessageFragment.openAKList = true;
                startActivity(new Intent(getActivity(), AKMessageActivity.class));
                break;
            case "Check":
                CheckListActivity.documentID = source;
                CheckListActivity.ClientID = clientID;
                CheckListActivity.LentaDateITN = key;
                CheckListActivity.FlagSoglCheckList = true;
                CheckListFragment.openCheckList = true;
                startActivity(new Intent(getActivity(), CheckListActivity.class));
                break;
            case "Znr":
            case "Soglznr":
                ZNRActivity.documentID = source;
                ZNRActivity.ClientID = clientID;
                ZNRActivity.LentaDateZNR = key;
                ZNRActivity.flagSogl = true;
                ZNRFragment.openZNRList = true;
                startActivity(new Intent(getActivity(), ZNRActivity.class));
                break;
            case "Task_StageStart_SetBrigadir":
                SetBrigadirFragment.clientID = clientID;
                SetBrigadirFragment.taskiD = source;
                SetBrigadirFragment.LentaDateBrig = key;
                openFragment(new SetBrigadirFragment(), "SetBrigadirFragment");
                break;
            case "Task_StageStart_ZaezdBrigady":
                ZaezdBrigadyFragment.taskiD = source;
                ZaezdBrigadyFragment.LentaDateZaezd = key;
                openFragment(new ZaezdBrigadyFragment(), "ZaezdBrigadyFragment");
                break;
            default:
                String link = attachmentLink(feed);
                if (link != null) {
                    // The stored copy when there is one, else the file itself.
                    String name = UniversalLoader.GenerateImageName(link);
                    ((MainActivity) getActivity()).fullScreenImage(ImageStorage.imageExist(name) ? name : link);
                }
        }
    }

    /**
     * Who received the item and who read it (ReadSotr/Received of the stored row).
     */
    void showRead(Feed feed) {
        try {
            List<Person> persons = ContentProvider.getUserRreadMessage(feed.getDateSentSotr(), clientID);
            ExpandableListView list = new ExpandableListView(getContext());
            list.setAdapter(new FeedReadExpListAdapter(getContext(), getActivity().getSupportFragmentManager(), persons, this));
            list.expandGroup(0);
            list.expandGroup(1);
            readDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme)
                    .setTitle(R.string.main_feed_read_title)
                    .setView(list)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (IOException e) {
            Helper.logException(e);
        }
    }

    /**
     * The first link in Source, or null. A message's Source holds its attachment links joined by
     * ';' (the stored rows come one per link); a document's Source is its id.
     */
    static String attachmentLink(Feed feed) {
        for (String part : String.valueOf(feed.getSource()).split(";")) {
            if (part.contains("http")) return part;
        }
        return null;
    }

    static boolean isImage(String link) {
        String name = link.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    /**
     * Values stored from a missing Firebase field read "null"; they show as empty.
     */
    static String text(String value) {
        return (value == null || value.equals("null")) ? "" : value;
    }

    /**
     * The rows of the feed, using Feed as the holder. The further rows of a message (one per
     * attachment) carry no author or text and show only the attachment.
     */
    class FeedArrayAdapter extends RecyclerView.Adapter<Feed> {

        @Override
        public Feed onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Feed(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_feed_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return listFeed.size();
        }

        @Override
        public void onBindViewHolder(Feed holder, int position) {
            final Feed feed = listFeed.get(position);
            String author = text(feed.getMessageAuthorFIO());
            boolean isPart = author.equals("") && text(feed.getTextEvent()).equals("");
            int head = isPart ? View.GONE : View.VISIBLE;
            TextView textMessage = (TextView) holder.itemView.findViewById(R.id.main_feed_item_text);
            TextView textKDE = (TextView) holder.itemView.findViewById(R.id.main_feed_item_kde);

            holder.layoutTextAuthor.setVisibility(head);
            holder.textBold.setVisibility(head);
            textMessage.setVisibility(head);
            textKDE.setVisibility(head);
            holder.textAuthor.setText(author);
            holder.textDate.setText(Helper.getDateFeed(feed.getDateSentSotr()));
            holder.textBold.setText(text(feed.getEvent()));
            textMessage.setText(text(feed.getTextEvent()));
            StringBuilder kde = new StringBuilder();
            for (String part : new String[]{text(feed.getObject()), text(feed.getContract()), text(feed.getStage())}) {
                if (part.equals("")) continue;
                if (kde.length() > 0) kde.append(" / ");
                kde.append(part);
            }
            textKDE.setText(kde);
            if (kde.length() == 0) textKDE.setVisibility(View.GONE);

            // The author's stored photo, else the photo link, else initials.
            UniversalLoader universalLoader = UniversalLoader.getInstance();
            String authorID = text(feed.getMessageAuthorID());
            String photo = text(feed.getMessageAuthorFoto());
            if (isPart) {
                holder.imgAuthorPhoto.setVisibility(View.INVISIBLE);
                holder.imgAuthorPhotoGenerated.setVisibility(View.GONE);
            } else if (!authorID.equals("") && ImageStorage.imageExist(authorID)) {
                holder.imgAuthorPhotoGenerated.setVisibility(View.GONE);
                holder.imgAuthorPhoto.setVisibility(View.VISIBLE);
                universalLoader.GetImage(authorID, holder.imgAuthorPhoto);
            } else if (!authorID.equals("") && photo.contains("https")) {
                holder.imgAuthorPhotoGenerated.setVisibility(View.GONE);
                holder.imgAuthorPhoto.setVisibility(View.VISIBLE);
                universalLoader.LoadImage(photo, holder.imgAuthorPhoto, authorID);
            } else {
                holder.imgAuthorPhoto.setVisibility(View.GONE);
                holder.imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
                holder.imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(author));
            }

            holder.imgRead.setImageResource(R.mipmap.ic_check_black);
            holder.imgRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRead(feed);
                }
            });

            // An image link shows a preview; any other link (a pdf, a video) shows the document
            // icon.
            String link = attachmentLink(feed);
            holder.attachImageView.setImageDrawable(null);
            if (link == null) {
                holder.feedRelativeLayoutAttach.setVisibility(View.GONE);
            } else {
                holder.feedRelativeLayoutAttach.setVisibility(View.VISIBLE);
                if (isImage(link)) {
                    holder.attach.setVisibility(View.GONE);
                    holder.attachImageView.setVisibility(View.VISIBLE);
                    String name = UniversalLoader.GenerateImageName(link);
                    if (ImageStorage.imageExist(name)) universalLoader.GetImage(name, holder.attachImageView);
                    else universalLoader.LoadImage(link, holder.attachImageView, name, true);
                } else {
                    holder.attachImageView.setVisibility(View.GONE);
                    holder.attach.setVisibility(View.VISIBLE);
                    holder.attach.setImageResource(R.drawable.document_icon);
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(feed);
                }
            });
        }
    }
}
