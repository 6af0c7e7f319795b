/*
 * Drives the client feed in MainActivity under Robolectric and checks it against what FirmServer
 * and Firebase hold: how many items there are and in what order, the read marks sent and stored,
 * what a tap on each kind of item opens, paging to older items, and the filter dialog. Each test
 * signs in through ClientsTest.home() and opens a feed with open(). It then reads rows through
 * item() and time(), which lay the RecyclerView out at 1000 by 20000 pixels so that rows far down
 * the feed are bound. setUp seeds Firebase only while MainActivity.DataBase is still null, so the
 * extra items exist before the first load fills the shared database.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.top;
import static ru.torledex.rszone.StandIns.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.AKMessageActivity;
import ru.torledex.rszone.activities.EditMessageActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Person;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.fragments.ClientFragment;
import ru.torledex.rszone.fragments.ImagesPagerFragment;
import ru.torledex.rszone.fragments.SetBrigadirFragment;

/**
 * A client's feed: its items, older pages, the filter, read marks and what each item opens. The tests
 * share one loaded database (MainActivity.DataBase is static); who read an item is looked up through a
 * new connection of the current application, which only the first test's is, so that test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedTest {

    /**
     * Runs after each test so that queued background work ends before the next test starts on the
     * same static database.
     */
    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Before the first load in this JVM: 70 older messages for Козлова, more than one page.
        if (MainActivity.DataBase == null) {
            Map<String, Object> items = new HashMap<>();
            for (int i = 0; i < 70; i++) {
                // Each index maps to a distinct day from 1 to 28 of months 1 to 3 of 2024. For
                // example, i = 0 gives 2024-01-01T10:00:00, i = 28 gives 2024-02-01, and i = 69
                // gives 2024-03-14, because 1 + 69/28 = 3 and 1 + 69%28 = 14. All 70 keys are
                // older than the client's 2025 items.
                String key = String.format("2024-%02d-%02dT10:00:00", 1 + i / 28, 1 + i % 28);
                // Each key gets eight child paths under the same slash-prefixed key, so one
                // multi-path update writes a whole item per key.
                items.put("/" + key + "/Client", "cli-002");
                items.put("/" + key + "/SourceType", "Message");
                items.put("/" + key + "/Source", "");
                items.put("/" + key + "/Event", "Сообщение от клиента");
                items.put("/" + key + "/Message", "Сообщение " + key);
                items.put("/" + key + "/DateReadingClient", "0001-01-01T00:00:00");
                items.put("/" + key + "/Recipient", "emp-005");
                items.put("/" + key + "/Read", "emp-005");
            }
            // One updateChildren call writes all 560 paths. Its result is not waited for here, so
            // open() later waits for rows to appear.
            FirebaseDatabase.getInstance().getReference("ClientInfo/cli-002/Lenta").updateChildren(items);
        }
    }

    /**
     * Opens the named client's feed, gives the UI 500 ms, and then polls until the RecyclerView
     * has at least one bound row, so callers always get a populated list.
     */
    static RecyclerView open(MainActivity main, String client) throws Exception {
        StandIns.openFeed(main, client);
        settle(500);
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.main_feed_list);
        waitFor("the feed", () -> feed.getChildCount() > 0);
        return feed;
    }

    /** The row whose event or text line shows the text, laid out tall enough to hold them all. */
    static View item(RecyclerView feed, String text) {
        // Exact 1000 by 20000 specs make the RecyclerView bind far more rows than a screen would
        // hold, so text lower in the feed can be found.
        feed.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        feed.layout(0, 0, 1000, 20000);
        View v = ClientsTest.find(feed, text);
        while (v != null && v.getParent() != feed) v = (View) v.getParent();
        return v;
    }

    static String time(RecyclerView feed, int position) {
        feed.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        feed.layout(0, 0, 1000, 20000);
        // findViewHolderForAdapterPosition only gives holders that are laid out, so the layout
        // above is what makes position 7 reachable. A position that is not bound would give null
        // here and a NullPointerException.
        return ((TextView) feed.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.feed_time)).getText().toString();
    }

    /** The stage "Фундамент" in the filter's object/contract/stage list, scrolled into view. */
    static View stage(AlertDialog filter) throws Exception {
        ExpandableListView kde = (ExpandableListView) filter.findViewById(R.id.main_feed_filter_kde);
        // Selecting position 3 scrolls the list so that the stage row is created. The label is
        // then matched with its leading spaces exactly as shown.
        kde.setSelection(3);
        settle(300);
        return ClientsTest.find(kde, "      Фундамент");
    }

    @Test
    public void aFeedShowsItsItemsNewestFirstMarksThemReadAndShowsWhoReadOne() throws Exception {
        MainActivity main = ClientsTest.home();
        RecyclerView feed = open(main, "Смирнов Андрей Николаевич");
        assertEquals("Смирнов Андрей Николаевич", main.getSupportActionBar().getTitle().toString());
        // The client has eight items. Position 0 is the newest (14 May) and position 7 the oldest
        // (20 April), in dd-MM-yy HH:mm form.
        assertEquals(8, feed.getAdapter().getItemCount());
        assertEquals("14-05-25 09:10", time(feed, 0));
        assertEquals("20-04-25 16:06", time(feed, 7));
        // the server is told the feed is read up to its newest item
        waitFor("the read mark", () -> {
            // Scans the read marks FirmServer has recorded for one that has this client's id and
            // the newest item's timestamp, the same time shown at position 0.
            for (Map<String, String> m : FirmServer.data().readMarks)
                if (m.get("ContactID").equals("cli-001") && m.get("Date").equals("2025-05-14T09:10:00")) return true;
            return false;
        });
        // and its answer in Firebase reaches the stored items: none is left unread
        waitFor("the items read", () -> StandIns.count("feed WHERE contactID='cli-001' AND Recipient LIKE '%emp-001%'"
                + " AND ReadSotr NOT LIKE '%emp-001%'") == 0);

        // Tapping feed_read on the employee message row opens a dialog of readers. Group 0 has no
        // persons, and group 1 begins with the expected reader.
        item(feed, "Сообщение от сотрудника").findViewById(R.id.feed_read).performClick();
        AlertDialog read = (AlertDialog) ShadowDialog.getLatestDialog();
        // R.id.custom is the AlertDialog's custom-view frame. Its first child is the expandable
        // list that the app placed there.
        ExpandableListView persons = (ExpandableListView) ((ViewGroup) read.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(0, persons.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Петров Пётр Петрович", ((Person) persons.getExpandableListAdapter().getChild(1, 0)).getName());
    }

    @Test
    public void eachItemOpensWhatItIs() throws Exception {
        MainActivity main = ClientsTest.home();
        RecyclerView feed = open(main, "Смирнов Андрей Николаевич");

        // A moderation document row starts AKMessageActivity. The test checks the document id and
        // feed date the app left in that activity's static fields, not intent extras.
        item(feed, "Документ АК на модерацию").performClick();
        Intent ak = shadowOf(main).getNextStartedActivity();
        assertEquals(AKMessageActivity.class.getName(), ak.getComponent().getClassName());
        assertEquals("ak-0001", AKMessageActivity.documentID);
        assertEquals("2025-05-12T10:21:00", AKMessageActivity.LentaDate);

        // A task row pushes SetBrigadirFragment over the feed instead of starting an activity.
        // Back returns to the feed before the next tap.
        item(feed, "Задача: назначить бригаду").performClick();
        settle(300);
        assertTrue(top(main) instanceof SetBrigadirFragment);
        assertEquals("task-001", SetBrigadirFragment.taskiD);
        main.onBackPressed();
        settle(300);

        // an attachment not stored yet is shown from this machine's server, never from the host
        // the data names
        feed = (RecyclerView) main.findViewById(R.id.main_feed_list);
        View message = item(feed, "Сообщение от сотрудника");
        String stored = ImageStorage.getImageFullInternalPath(UniversalLoader.GenerateImageName("https://foto.photohost.example/files/doc-scan.jpg"));
        if (!stored.equals("error")) new File(stored.substring("file://".length())).delete();
        message.performClick();
        settle(300);
        assertTrue(top(main) instanceof ImagesPagerFragment);
        assertEquals(FirmServer.base() + "/files/doc-scan.jpg", ImagesPagerFragment.arrayUrls[0]);
        main.onBackPressed();
        settle(300);

        // On a feed, the tool menu item opens the client card, a ClientFragment.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_tool));
        settle(300);
        assertTrue(top(main) instanceof ClientFragment);
        main.onBackPressed();
        settle(300);

        // The new-message button shows a platform (not support) AlertDialog. Item 1 is checked
        // against the send-message string before it is clicked. The started EditMessageActivity
        // must carry this feed's Client as a Parcelable extra.
        main.findViewById(R.id.main_feed_new_message).performClick();
        settle(300);
        android.app.AlertDialog actions = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.send_message), actions.getListView().getAdapter().getItem(1).toString());
        shadowOf(actions).clickOnItem(1);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditMessageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("cli-001", ((Client) edit.getParcelableExtra("client")).getID());
    }

    @Test
    public void olderItemsComeFromFirebaseAtTheEndOfTheFeed() throws Exception {
        MainActivity main = ClientsTest.home();
        RecyclerView feed = open(main, "Козлова Елена Павловна");
        // the first load keeps the newest page only
        assertTrue(feed.getAdapter().getItemCount() < 72);
        // Scrolling far past the end asks for the next page. waitFor polls until the adapter holds
        // all 72 items.
        feed.scrollBy(0, 1000000);
        waitFor("the older page", () -> feed.getAdapter().getItemCount() == 72);
    }

    @Test
    public void theFilterNarrowsTheFeedByStageAndByPeriod() throws Exception {
        MainActivity main = ClientsTest.home();
        RecyclerView feed = open(main, "Смирнов Андрей Николаевич");

        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_filter));
        settle(300);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking the stage and confirming narrows the eight items to one, the item from 20 April.
        stage(filter).performClick();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals("20-04-25 16:06", time(feed, 0));

        // the stage unticked, a period instead; its tab starts at today
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_filter));
        settle(300);
        filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // The same stage row is clicked again to untick it, because the filter opens with the last
        // choice still ticked.
        stage(filter).performClick();
        ExpandableListView dates = (ExpandableListView) filter.findViewById(R.id.main_feed_filter_date);
        dates.expandGroup(0);
        settle(300);
        ((TabHost) dates.findViewById(R.id.tabHost)).setCurrentTab(2);
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertEquals(today, ((Spinner) dates.findViewById(R.id.from_day_day)).getSelectedItem().toString());
        assertEquals(today, ((Spinner) dates.findViewById(R.id.to_day_day)).getSelectedItem().toString());
        // Each year spinner's index is computed as the year minus 2012, which is 13 for 2025.
        for (int id : new int[]{R.id.from_day_year, R.id.to_day_year}) ((Spinner) dates.findViewById(id)).setSelection(2025 - 2012);
        ((Spinner) dates.findViewById(R.id.from_day_month)).setSelection(4);
        ((Spinner) dates.findViewById(R.id.to_day_month)).setSelection(4);
        settle(300);
        ((Spinner) dates.findViewById(R.id.from_day_day)).setSelection(12);
        ((Spinner) dates.findViewById(R.id.to_day_day)).setSelection(13);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        // Five items fall in the chosen range. The last, at position 4, is the oldest, at 13 May
        // 15:31.
        assertEquals(5, feed.getAdapter().getItemCount());
        assertEquals("13-05-25 15:31", time(feed, 4));
    }
}
