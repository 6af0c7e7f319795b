/*
 * Drives the client card through a running MainActivity under Robolectric, starting from a
 * client's feed. It checks what the card's screens show and which requests land in FirmServer's
 * recorded data. Most tests open the card with openCard and then reach the contact data list with
 * openContactData, whose rows are read through the adapter by row. Steps that raise a confirmation
 * dialog are approved with confirm. Server-side effects are awaited by taking a list's size before
 * the action and polling until it grows. StandIns.start runs before each test and StandIns.drain
 * after it.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.top;
import static ru.torledex.rszone.StandIns.waitFor;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.fragments.CallFragment;
import ru.torledex.rszone.fragments.ClientFragment;
import ru.torledex.rszone.fragments.ContactDataFragment;
import ru.torledex.rszone.fragments.FeedFragment;
import ru.torledex.rszone.fragments.SmsSendFragment;

/** The client card, reached from a client's feed: its people, contact data, call-back, SMS, resume and call records. */
@RunWith(RobolectricTestRunner.class)
public class ClientCardTest {

    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    /**
     * Casts the found view to TextView, so a wrong id fails with a null-pointer exception and a
     * non-text view fails with a cast exception, not with an assertion message.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the most recently shown dialog, so it must run right after
     * the action that opens the confirmation, or it would press an older dialog's button.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static <T> T last(List<T> list) {
        // Throws on an empty list, because the index becomes -1; callers use it only after waitFor
        // has seen the list grow.
        return list.get(list.size() - 1);
    }

    /** Opens the card from the feed's tool item. */
    private static MainActivity openCard(FeedFragment feed) throws Exception {
        // The feed's host activity handles the tool item, and settle(300) runs before the top
        // fragment is checked, so the check sees the card and not the feed.
        MainActivity main = (MainActivity) feed.getActivity();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_tool));
        settle(300);
        assertTrue(top(main) instanceof ClientFragment);
        return main;
    }

    private static ListView openContactData(MainActivity main) throws Exception {
        top(main).getView().findViewById(R.id.client_ll_contact_data).performClick();
        settle(300);
        ListView data = (ListView) top(main).getView().findViewById(R.id.contact_data_list);
        // The wait needs eight rows and a non-empty row at position 2, not just an adapter, so the
        // rows that the tests index are ready: phones at 2 and 3 and the e-mail at 6.
        waitFor("the contact data", () -> data.getAdapter() != null && data.getAdapter().getCount() == 8
                && !row(data, 2).isEmpty());
        return data;
    }

    private static String row(ListView list, int position) {
        // Builds the row with a null convertView, so it reads what the adapter produces for that
        // position, whether or not the row is laid out on screen.
        return text(list.getAdapter().getView(position, null, list), R.id.message_item_text);
    }

    @Test
    public void theCardShowsItsPeopleAndMaskedContactDataAndAsksTheServerToRingBack() throws Exception {
        MainActivity main = openCard(StandIns.openFeed("Смирнов Андрей Николаевич"));
        View card = top(main).getView();
        assertEquals("Смирнов Андрей Николаевич", text(card, R.id.client_name));
        ExpandableListAdapter people = ((ExpandableListView) card.findViewById(R.id.client_expandView)).getExpandableListAdapter();
        assertEquals("Петров Пётр Петрович", ((Contact) people.getChild(0, 0)).getFio());
        assertEquals("Кузнецов Олег Игоревич", ((Contact) people.getChild(0, 1)).getFio());
        assertEquals("Сидорова Анна Викторовна", ((Contact) people.getChild(1, 0)).getFio());

        ListView data = openContactData(main);
        // The rows show only the prefix of each phone and e-mail, followed by asterisks.
        assertEquals("+7(916)*******", row(data, 2));
        assertEquals("+7(495)*******", row(data, 3));
        assertEquals("smirnov@************", row(data, 6));

        // The size is taken before the click, so the wait below reacts only to the request this
        // click produces.
        int placed = FirmServer.data().callsPlaced.size();
        data.performItemClick(null, 2, 2);
        confirm();
        waitFor("the call-back request", () -> FirmServer.data().callsPlaced.size() > placed);
        Map<String, String> call = last(FirmServer.data().callsPlaced);
        assertEquals("emp-001", call.get("SotrID"));
        assertEquals("2", call.get("ContactType"));
        // The server gets the full number, "+7 (916) 123 45 67", not the masked text shown in row
        // 2.
        assertEquals("+7 (916) 123 45 67", call.get("Phone"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Запрос отправлен"));

        top(main).getView().findViewById(R.id.contact_data_resume).performClick();
        settle(300);
        assertTrue(text(top(main).getView(), R.id.client_resume_text).startsWith("Строит дом из бруса"));
    }

    @Test
    public void contactDataThatIsNotStoredComesFromTheServer() throws Exception {
        FeedFragment feed = StandIns.openFeed("Козлова Елена Павловна");
        // Removing cli-002's stored ClientInfo row before the card opens leaves no local copy, so
        // the rows checked below must come from the server's reply.
        MainActivity.DataBase.delete("ClientInfo", "clientID=?", new String[]{"cli-002"});
        MainActivity main = openCard(feed);
        ListView data = openContactData(main);
        assertEquals("Московская область", row(data, 1));
        assertEquals("+7(926)*******", row(data, 2));
        assertEquals("kozlova@************", row(data, 6));
    }

    /** An empty field of the server's reply reads as empty, not as the text of the field before it. */
    @Test
    public void anEmptyFieldOfTheClientInfoReadsAsEmpty() {
        ClientInfo info = XMLParser.parseGetClientInfo(
                "<return><PhoneMobile>+7 (926) 555 12 34</PhoneMobile><PhoneWork/></return>");
        // The self-closing PhoneWork element is the case under test: getMainPhone reads
        // PhoneMobile and getReservePhone must come back as an empty string.
        assertEquals("+7 (926) 555 12 34", info.getMainPhone());
        assertEquals("", info.getReservePhone());
    }

    @Test
    public void aPersonOnTheCardIsRungBackAsAnEmployee() throws Exception {
        MainActivity main = openCard(StandIns.openFeed("Смирнов Андрей Николаевич"));
        // as the brigadier's card of an AK message leaves it
        CallFragment.type = 4;
        ExpandableListView people = (ExpandableListView) top(main).getView().findViewById(R.id.client_expandView);
        // Child (0, 1) is Кузнецов Олег Игоревич, as the first test's adapter check shows; its
        // view is built from the adapter and clicked directly.
        people.getExpandableListAdapter().getChildView(0, 1, false, null, people).performClick();
        settle(300);
        assertEquals("Кузнецов Олег Игоревич", text(top(main).getView(), R.id.client_list_header_info_name));

        int placed = FirmServer.data().callsPlaced.size();
        ((ListView) top(main).getView().findViewById(R.id.call_listView)).performItemClick(null, 2, 2);
        confirm();
        waitFor("the call-back request", () -> FirmServer.data().callsPlaced.size() > placed);
        // The request carries the person's id, emp-003, in ContactID, and its ContactType differs
        // from the "2" sent for the client's own phone.
        assertEquals("emp-003", last(FirmServer.data().callsPlaced).get("ContactID"));
        assertEquals("3", last(FirmServer.data().callsPlaced).get("ContactType"));
    }

    @Test
    public void anSmsGoesThroughTheGatewayAndIntoTheClientsFeed() throws Exception {
        MainActivity main = openCard(StandIns.openFeed("Смирнов Андрей Николаевич"));
        // Position 4 of the contact data list opens the SMS screen, which is cast to
        // SmsSendFragment below.
        openContactData(main).performItemClick(null, 4, 4);
        settle(300);
        View sms = ((SmsSendFragment) top(main)).getView();
        ((EditText) sms.findViewById(R.id.sms_send_textfield)).setText("Брус привезут завтра");
        int sent = FirmServer.data().sms.size();
        sms.findViewById(R.id.sms_send_button).performClick();
        confirm();
        waitFor("the SMS", () -> FirmServer.data().sms.size() > sent);
        // The gateway gets the phone as digits only, and the typed text wrapped with the manager's
        // name and a contact phone.
        assertEquals("79161234567", last(FirmServer.data().sms).get("Phone"));
        assertEquals("Менеджер проекта Петров Пётр пишет «Брус привезут завтра» Телефон для связи 8 000 000-00-00",
                last(FirmServer.data().sms).get("Text"));
        waitFor("the feed entry", () -> {
            // The feed entry is polled in the local database with a fresh cursor each time, closed
            // before returning, until exactly one matching row exists.
            android.database.Cursor c = MainActivity.DataBase.rawQuery("SELECT count(*) FROM feed WHERE contactID=? AND TextEvent=?",
                    new String[]{"cli-001", "Клиенту было отправлено SMS сообщение:Брус привезут завтра"});
            c.moveToFirst();
            boolean found = c.getInt(0) == 1;
            c.close();
            return found;
        });
        assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast());
        // After sending, the SMS screen is gone and the contact data screen is back on top.
        assertTrue(top(main) instanceof ContactDataFragment);
    }

    @Test
    public void theRecordsListTheClientsCallsAndPlayOne() throws Exception {
        MainActivity main = openCard(StandIns.openFeed("Смирнов Андрей Николаевич"));
        openContactData(main);
        top(main).getView().findViewById(R.id.contact_data_records).performClick();
        settle(300);
        ListView records = (ListView) top(main).getView().findViewById(R.id.list_view);
        waitFor("the records", () -> records.getAdapter() != null);
        assertEquals(2, records.getAdapter().getCount());
        View first = records.getAdapter().getView(0, null, records);
        assertEquals("Входящий", text(first, R.id.record_item_type));
        assertEquals("00:02:15", text(first, R.id.record_item_timecall));

        String link = HttpHelper.toServer("https://foto.photohost.example/files/call-001.wav");
        // Registers 135000 ms of media for the exact data source the app will use, built with the
        // same HttpHelper.toServer call, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(135000, 0));
        // A one-element array lets the create listener's lambda hand out the shadow of the player
        // the app creates.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        first.findViewById(R.id.record_item_btn).performClick();
        assertEquals(DataSource.toDataSource(link), player[0].getDataSource());
        waitFor("the playback", () -> player[0].getState() == ShadowMediaPlayer.State.STARTED);
        // The first click on the button starts playback of the link; a second click on the same
        // button moves the player to END.
        first.findViewById(R.id.record_item_btn).performClick();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }
}
