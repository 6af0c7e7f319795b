/*
 * Checks the home screen's client list for the user petrov through MainActivity. home signs in,
 * then waits until the list shows at least two names and FireBaseLoader reports both clients'
 * loads finished. names reads the adapter items, while row and tap lay the list out at a fixed
 * size and search the child views for visible text. Server-side effects are checked in
 * FirmServer's recorded subscriptions, in Firebase through StandIns.firebase and in the local
 * database through StandIns.count.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.fragments.ClientsFragment;

/** The home screen's client list: the user's clients, search, subscribing and unsubscribing. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    /** Signs in as petrov and waits until both of his clients are loaded and can be opened. */
    static MainActivity home() throws Exception {
        MainActivity main = StandIns.signIn("petrov", "123456");
        // The row count alone is not the end of the wait: both cli-001 and cli-002 must also
        // report their loads finished before any test taps them.
        waitFor("the clients loaded", () -> names(main).size() >= 2
                && FireBaseLoader.getInstance().GetStatusFinishClientToProgressLoad("cli-001", false)
                && FireBaseLoader.getInstance().GetStatusFinishClientToProgressLoad("cli-002", false));
        return main;
    }

    static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.clients_list_view);
    }

    static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        ListView list = list(main);
        // Returns an empty list while the list view or its adapter is absent, so it can be polled
        // before the screen exists.
        if (list == null || list.getAdapter() == null) return names;
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Contact) list.getAdapter().getItem(i)).getFio());
        return names;
    }

    /** The visible row (or a view in it) showing the text. */
    static View find(View v, String text) {
        // The search is depth-first and the first match wins. The whole text must be equal, so
        // "Коз" would not match a row showing the full name.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View row(ListView list, String text) {
        // Measuring and laying the list out at 1000x3000 makes it create child views; without
        // this, find has no rows to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        View v = find(list, text);
        while (v != null && v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    static void tap(ListView list, String text) {
        View row = row(list, text);
        assertNotNull("no row " + text, row);
        // Maps the laid-out row back to its adapter position, so the click reaches the item click
        // listener with the matching position and id.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    static boolean subscribed(String client) {
        for (Map<String, String> m : FirmServer.data().subscriptions)
            if (m.get("SotrID").equals("emp-001") && m.get("ClientID").equals(client)) return true;
        return false;
    }

    @Test
    public void myClientsNewestFirstWithBadgesSearchAndBackFromTheFeed() throws Exception {
        MainActivity main = home();
        ListView list = list(main);
        assertEquals("[Смирнов Андрей Николаевич, Козлова Елена Павловна]", names(main).toString());
        // 6 unread of 8, and open tasks (moderation, approval, two crew tasks) turn the badge red
        TextView badge = (TextView) row(list, "Смирнов Андрей Николаевич").findViewById(R.id.client_item_num);
        // Six unread of eight items, per the comment above, give the badge text "6".
        assertEquals("6", badge.getText().toString());
        // getCreatedFromResId tells which drawable the badge background was inflated from, here
        // the red button.
        assertEquals(R.drawable.btn_red, shadowOf(badge.getBackground()).getCreatedFromResId());
        assertEquals("2", ((TextView) row(list, "Козлова Елена Павловна").findViewById(R.id.client_item_num)).getText().toString());

        // The search field is the options menu's action view; setQuery with false filters the list
        // without submitting the query.
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.main_menu_search).getActionView();
        search.setQuery("Коз", false);
        waitFor("one match", () -> names(main).size() == 1);
        assertEquals("Козлова Елена Павловна", names(main).get(0));
        // "ко" is also in "Николаевич": deleting a letter widens the list again
        search.setQuery("Ко", false);
        waitFor("two matches", () -> names(main).size() == 2);
        // Clearing the query must bring back both clients.
        search.setQuery("", false);
        settle(300);
        assertEquals(2, names(main).size());

        tap(list, "Смирнов Андрей Николаевич");
        settle(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof ru.torledex.rszone.fragments.FeedFragment);
        main.onBackPressed();
        settle(500);
        // Returning from the feed keeps the same order as on first load.
        assertEquals("[Смирнов Андрей Николаевич, Козлова Елена Павловна]", names(main).toString());
    }

    @Test
    public void subscribingAddsTheClientAndSwipingUnsubscribesIt() throws Exception {
        MainActivity main = home();
        // The static fabButton opens the list of all clients, found below by R.id.list_view.
        ClientsFragment.fabButton.performClick();
        settle(500);
        ListView all = (ListView) main.findViewById(R.id.list_view);
        // A client the user already has is not offered for subscribing.
        assertNull("a client of mine is offered", row(all, "Смирнов Андрей Николаевич"));
        tap(all, "Новиков Дмитрий Олегович");
        waitFor("the new client in the list", () -> names(main).contains("Новиков Дмитрий Олегович"));
        assertTrue(subscribed("cli-003"));
        // A subscription shows in three places: the client list, FirmServer's subscriptions and a
        // Sing value of "1" in Firebase.
        assertEquals("1", StandIns.firebase("ContacInfo/emp-001/cli-003/Sing").getValue());

        // a client the user cannot leave shows only the grey notice
        assertNull(find(row(list(main), "Козлова Елена Павловна"), "Отписаться"));
        // Clicking the row's "Отписаться" view runs the unsubscribe without a swipe gesture.
        find(row(list(main), "Новиков Дмитрий Олегович"), "Отписаться").performClick();
        waitFor("the row gone", () -> !names(main).contains("Новиков Дмитрий Олегович"));
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.main_menu_search).getActionView()).setQuery("Новик", false);
        settle(300);
        // Filtering by "Новик" after the removal shows that the client is gone from the list's
        // data, not only from the visible rows.
        assertEquals(0, names(main).size());
        assertTrue(!subscribed("cli-003"));
        assertEquals("0", StandIns.firebase("ContacInfo/emp-001/cli-003/Sing").getValue());
        // Only the two original clients remain in my_contacts.
        assertEquals(2, StandIns.count("my_contacts"));
    }

    @Test
    public void aNewFeedItemMovesItsClientUpAndPullToRefreshRecountsTheBadges() throws Exception {
        MainActivity main = home();
        // The Lenta key is the current time to the second, in the same pattern as the
        // DateReadingClient value.
        String key = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        Map<String, Object> item = new HashMap<>();
        item.put("Client", "cli-002");
        item.put("SourceType", "Message");
        item.put("Source", "");
        item.put("Event", "Сообщение от клиента");
        item.put("Message", "Спасибо, сроки подходят");
        item.put("Author", "Козлова Елена Павловна");
        item.put("AuthorID", "cli-002");
        item.put("DateReadingClient", "0001-01-01T00:00:00");
        item.put("Recipient", "emp-001");
        item.put("Read", "");
        // The item is written straight to Firebase, so the app's own listener has to move cli-002
        // to the top of the list.
        FirebaseDatabase.getInstance().getReference("ClientInfo/cli-002/Lenta/" + key).updateChildren(item);
        waitFor("Козлова on top", () -> names(main).get(0).equals("Козлова Елена Павловна"));
        View row = row(list(main), "Козлова Елена Павловна");
        assertEquals("Спасибо, сроки подходят", ((TextView) row.findViewById(R.id.client_item_message)).getText().toString());
        // The badge goes from "2" to "3" with the one new item.
        assertEquals("3", ((TextView) row.findViewById(R.id.client_item_num)).getText().toString());

        // the items read elsewhere: a pull recomputes the rows from what is stored, leaving the one
        // open task (a moderation) on the badge
        MainActivity.DataBase.execSQL("UPDATE feed SET ReadSotr='emp-001' WHERE contactID='cli-002'");
        // The fragment is found by its tag, and onRefresh is called directly in place of the pull
        // gesture.
        ClientsFragment clients = (ClientsFragment) main.getSupportFragmentManager().findFragmentByTag("ClientsFragment");
        clients.onRefresh();
        settle(300);
        assertEquals("1", ((TextView) row(list(main), "Козлова Елена Павловна").findViewById(R.id.client_item_num)).getText().toString());
    }
}
