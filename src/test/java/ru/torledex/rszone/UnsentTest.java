/*
 * Creates unsent messages in three ways and checks how the unsent list on the "Данные" tab shows
 * them and that they reach FirmServer. In the first test the server refuses a message because its
 * type is missing. In the second the server address points where nothing listens. In the third,
 * ITN check lists are written straight into LocalStorage. Each test starts from
 * MessageWizardTest's setUp and ends in StandIns.drain. The helpers read the list, a cell's
 * bitmap, the photo count of a server message and the files a check list's photos tab shows.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.ClientCardTest.text;
import static ru.torledex.rszone.DraftsTest.openData;
import static ru.torledex.rszone.MessageWizardTest.photo;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.top;
import static ru.torledex.rszone.StandIns.waitFor;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;
import java.util.Map;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.EditMessageActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.fragments.ImagesFragment;
import ru.torledex.rszone.fragments.UndeliveredMessageFragment;
import ru.torledex.rszone.fragments.UndeliveredMessageImagesFragment;
import ru.torledex.rszone.fragments.UndeliveredMessageInfoCheckListFragment;
import ru.torledex.rszone.fragments.UndeliveredMessageInfoFragment;

/** The unsent messages on the "Данные" tab: their error, their photos, and sending them again. */
@RunWith(RobolectricTestRunner.class)
public class UnsentTest {

    @After
    public void letTheTasksEnd() throws Exception {
        // Lets this test's sending tasks and loader runs end on its own looper before the next
        // test starts.
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        // Reuses MessageWizardTest's preparation, so that class's feed, claim and signIn helpers
        // find the state they expect.
        new MessageWizardTest().setUp();
    }

    static ListView unsent(MainActivity main) {
        // This is the list that openData shows on the "Данные" tab.
        return (ListView) main.findViewById(R.id.list_view);
    }

    static Bitmap bitmap(ImageView v) {
        // Returns null until the cell has a drawable; any drawable set is taken to be a
        // BitmapDrawable.
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void aRefusedMessageShowsItsErrorAndPhotosAndIsSentAgain() throws Exception {
        MainActivity main = MessageWizardTest.feed("Смирнов Андрей Николаевич");
        File first = photo("crack-1.jpg");
        // Writes a claim with two photos in EditMessageActivity; the first file is kept so it can
        // be deleted later.
        EditMessageActivity a = MessageWizardTest.claim(main, "Трещина в отмостке", first, photo("crack-2.jpg"));
        // the server no longer has this type of message
        Map<String, String> type = FirmServer.data().messageTypes.remove(3);
        a.findViewById(R.id.edit_message_send_button).performClick();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stored message's error text starts with ERROR2 once the server has refused it.
        waitFor("the refusal", () -> LocalStorage.getMessagesList().get(0).getErrorMessage().startsWith("ERROR2"));
        // Restoring the type before retrying lets the second send succeed.
        FirmServer.data().messageTypes.add(type);
        settle(300);

        openData(main, "Неотправленные сообщения");
        ListView list = unsent(main);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("отправка остановлена", text(row, R.id.undelivered_message_item_message_status));
        assertEquals("Претензия клиента", text(row, R.id.undelivered_message_item_message_type));

        list.performItemClick(null, 0, 0);
        settle(200);
        assertTrue(top(main) instanceof UndeliveredMessageInfoFragment);
        assertEquals("Сообщение больше отправляться не будет\nВыбранный клиент, этап или вид сообщения не найден",
                text(main.findViewById(android.R.id.content), R.id.undelivered_message_text_error_info));
        // the photos, each in its own place: the first, deleted from the phone since, shows none
        assertTrue(first.delete());
        main.findViewById(R.id.undelivered_message_info_files).performClick();
        settle(200);
        assertTrue(top(main) instanceof UndeliveredMessageImagesFragment);
        GridView grid = (GridView) main.findViewById(R.id.grid_files);
        // Each cell is made once with a null convertView and kept, so waitFor can watch its image
        // load.
        ImageView[] cells = new ImageView[2];
        for (int i = 0; i < 2; i++)
            cells[i] = (ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.undelivered_message_image_imageview);
        waitFor("the picture", () -> bitmap(cells[1]) != null);
        // The extra 300 ms gives the first cell the same chance to load, so its null bitmap means
        // its missing file was shown as no picture.
        settle(300);
        assertNull(bitmap(cells[0]));
        main.onBackPressed();
        settle(200);

        // sent again: its error is cleared and the next pass sends it
        main.invalidateOptionsMenu();
        settle(100);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.main_menu_tool).isVisible());
        shadowOf(main).clickMenuItem(R.id.main_menu_tool);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);
        // The retry resets the error to the same text as a message that was never refused.
        assertEquals(" ; ; ", LocalStorage.getMessagesList().get(0).getErrorMessage());
        // Both photos must arrive with the message.
        waitFor("the message on the server", () -> photosOnServer("Трещина в отмостке") == 2);
        waitFor("the message marked sent", () -> LocalStorage.getNotSentList().isEmpty());
    }

    /** The number of photos of the server's message that starts with this text, or -1 while it has none. */
    static int photosOnServer(String text) {
        for (Map<String, String> m : FirmServer.data().messages)
            if (m.get("Message").startsWith(text)) return m.get("LinksFiles").split("!;!").length;
        return -1;
    }

    @Test
    public void aMessageKeptWhileTheServerIsUnreachableIsSentOnReturningToTheApp() throws Exception {
        MainActivity main = MessageWizardTest.feed("Смирнов Андрей Николаевич");
        EditMessageActivity a = MessageWizardTest.claim(main, "Протечка кровли", photo("roof.jpg"));
        // The real address is saved so it can be put back in the finally block.
        String server = System.getProperty("rszone.server");
        System.setProperty("rszone.server", "http://127.0.0.1:1");   // nothing listens there
        try {
            a.findViewById(R.id.edit_message_send_button).performClick();
            settle(100);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The failed attempt must end while the address is still unreachable; otherwise it
            // could reach the server after the address is restored.
            StandIns.drain();
        } finally {
            // Restored even when the send fails, so later steps and tests reach the server again.
            System.setProperty("rszone.server", server);
        }
        // The failed send leaves the message in the unsent list with the blank error, not a
        // refusal.
        assertEquals(" ; ; ", LocalStorage.getNotSentList().get(0).getErrorMessage());
        settle(300);
        assertEquals(-1, photosOnServer("Протечка кровли"));

        // leaving the app and coming back sends it
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        // Calls the lifecycle in the order Android uses when the user leaves the app and returns
        // to it; one of these callbacks starts the send.
        app.callActivityOnPause(main);
        app.callActivityOnStop(main);
        app.callActivityOnRestart(main);
        app.callActivityOnStart(main);
        app.callActivityOnResume(main);
        waitFor("the message on the server", () -> photosOnServer("Протечка кровли") == 1);
        waitFor("the message marked sent", () -> LocalStorage.getNotSentList().isEmpty());
    }

    static CheckListMessageITN itn(String uuid, File photo, long date) {
        // Builds an ITN check list for client cli-001 with its contract, stage and ITN type and a
        // single photo given by its local file Uri; the date decides its place in the unsent list.
        CheckListMessageITN itn = new CheckListMessageITN();
        itn.setUuid(uuid);
        itn.setClient(new Client("cli-001", "Смирнов Андрей Николаевич"));
        itn.setContract(new Contract("dog-001", "Договор № 101 от 10.03.2025"));
        itn.setStage(new Stage("stg-002", "Стены и перекрытия"));
        itn.setType(new Type("SPECIAL_TYPE_CREATE_VISIT_UTN", "Выезд ИТН", "true"));
        itn.setText("");
        itn.setDate(new Date(date));
        MessagePhoto p = new MessagePhoto();
        p.setName(photo.getName());
        p.setLocalUrl(Uri.fromFile(photo).toString());
        itn.getPhotos().add(p);
        return itn;
    }

    /** Opens the row's check list, shows its photos tab and goes back with Home; returns the files shown. */
    static String photosOf(MainActivity main, int row) throws Exception {
        // Tapping a row of an ITN check list must open its own screen, not the info screen used
        // for plain messages.
        unsent(main).performItemClick(null, row, row);
        settle(200);
        assertTrue(String.valueOf(top(main)), top(main) instanceof UndeliveredMessageInfoCheckListFragment);
        // The tab at index 3 is the check list's photos tab, which adds the FilesFragment checked
        // next.
        UndeliveredMessageInfoCheckListFragment.tabLayout.getTabAt(3).select();
        settle(200);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FilesFragment"));
        // ImagesFragment.message holds the files string of the check list being shown.
        String shown = ImagesFragment.message;
        // Home goes back to the list and leaves the app open
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle(200);
        assertFalse(main.isFinishing());
        assertTrue(String.valueOf(top(main)), top(main) instanceof UndeliveredMessageFragment);
        return shown;
    }

    @Test
    public void unsentItnCheckListsOpenOnTheCheckListScreenEachWithItsPhotos() throws Exception {
        MainActivity main = MessageWizardTest.signIn();
        File older = photo("itn-older.jpg"), newer = photo("itn-newer.jpg");
        // Stored directly in LocalStorage, so they are never sent to the server during the test.
        LocalStorage.updateOrAddMessageITN(itn("itn-older", older, 1000));
        LocalStorage.updateOrAddMessageITN(itn("itn-newer", newer, 2000));

        openData(main, "Неотправленные сообщения");
        ListView list = unsent(main);
        assertEquals("Чек-лист ИТН", text(list.getAdapter().getView(0, null, list), R.id.undelivered_message_item_message_element_type));
        // The newer check list (date 2000) is row 0 and the older (1000) row 1; each shows only
        // its own file Uri followed by "!;!".
        assertEquals(Uri.fromFile(newer) + "!;!", photosOf(main, 0));
        assertEquals(Uri.fromFile(older) + "!;!", photosOf(main, 1));
    }
}
