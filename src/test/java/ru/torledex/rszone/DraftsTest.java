/*
 * Runs the message wizard far enough to save drafts at different steps, then checks them in the
 * drafts list under the third tab of ClientsFragment's tab layout. Setup reuses
 * MessageWizardTest.setUp and its helpers newMessage, claim, photo and tapRow. openData pops back
 * to ClientsFragment, switches tabs, lays out the settings RecyclerView and clicks the row with
 * the given name. Drafts are read through the adapter of the list that drafts returns, and
 * LocalStorage is checked for leftover draft flags after deletions.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.MessageWizardTest.claim;
import static ru.torledex.rszone.MessageWizardTest.newMessage;
import static ru.torledex.rszone.MessageWizardTest.photo;
import static ru.torledex.rszone.MessageWizardTest.tapRow;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.top;
import static ru.torledex.rszone.StandIns.waitFor;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.EditMessageActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.fragments.ClientsFragment;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisit;
import ru.torledex.rszone.fragments.EditMessageFragmentFinal;

/** Drafts saved at the wizard's steps, and the drafts list on the "Данные" tab. */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest {

    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        // Calls the wizard test's setUp on a fresh instance, so both classes start from the same
        // state.
        new MessageWizardTest().setUp();
    }

    /** Opens an item of the "Данные" tab by its name. */
    static void openData(MainActivity main, String item) throws Exception {
        // With flags 0 the back stack is popped down to the ClientsFragment entry, which stays on
        // the stack.
        main.getSupportFragmentManager().popBackStackImmediate("ClientsFragment", 0);
        settle(200);
        // Selecting tab 0 first makes the selection of tab 2 a change of tab, which TabLayout
        // reports as a selection rather than a reselection.
        ClientsFragment.MainTabLayout.getTabAt(0).select();
        ClientsFragment.MainTabLayout.getTabAt(2).select();
        settle(300);
        RecyclerView settings = (RecyclerView) main.findViewById(R.id.fragment_settings_list_view);
        // Measuring and laying out give the RecyclerView view holders, so
        // findViewHolderForAdapterPosition returns rows for the items that fit in the 2000 height.
        settings.measure(0, 0);
        settings.layout(0, 0, 1000, 2000);
        for (int i = 0; i < settings.getAdapter().getItemCount(); i++) {
            View row = settings.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.fragment_settings_item_name)).getText().toString().equals(item)) {
                row.performClick();
                settle(200);
                return;
            }
        }
        // Reached only when no laid-out row carries the name.
        throw new AssertionError("no " + item);
    }

    static ListView drafts(MainActivity main) {
        return (ListView) main.findViewById(R.id.draft_message_list_view);
    }

    static String kind(ListView list, int i) {
        // Reads the type label of the row that the adapter builds for position i.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.draft_message_item_message_element_type))
                .getText().toString();
    }

    @Test
    public void draftsSavedAtEachStepAreListedReopenedSentAndDeleted() throws Exception {
        MainActivity main = MessageWizardTest.feed("Смирнов Андрей Николаевич");
        // on the contract step: the client only
        EditMessageActivity a = newMessage(main);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        // on the stage step: client and contract
        a = newMessage(main);
        tapRow(a, R.id.edit_message_list_contracts, "Договор № 101 от 10.03.2025");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        // a message: Back asks, and "save" keeps it
        a = claim(main, "Клиент просит перенести окно", photo("window.jpg"));
        // Back on a filled message raises a dialog, answered here with the positive button.
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        // a SEB visit, saved from the menu
        a = newMessage(main);
        tapRow(a, R.id.edit_message_list_contracts, "Договор № 101 от 10.03.2025");
        tapRow(a, R.id.edit_message_list_stages, "Стены и перекрытия");
        tapRow(a, R.id.edit_message_list_type, "Выезд СЭБ");
        Button prorab = (Button) a.findViewById(R.id.set_prorab_name);
        waitFor("the foreman", () -> prorab.getText().length() > 0);
        ((EditText) a.findViewById(R.id.edit_comments)).setText("СЭБ: черновик");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // This time Back after saving is answered with the negative button before the menu delete.
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(100);
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        assertTrue(a.isFinishing());

        openData(main, "Черновики");
        ListView list = drafts(main);
        // Four drafts were saved: client only, client with contract, the message and the SEB
        // visit. The visit lists first and the message second.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Чек-лист СЭБ", kind(list, 0));
        assertEquals("Сообщ. с объекта", kind(list, 1));

        // the message reopens in its editor inside MainActivity and is sent from there
        list.performItemClick(null, 1, 1);
        // Clicking position 1 reopens the message in MainActivity, not in EditMessageActivity.
        settle(200);
        assertTrue(top(main) instanceof EditMessageFragmentFinal);
        assertEquals("Клиент просит перенести окно", ((EditText) main.findViewById(R.id.edit_message_text)).getText().toString());
        main.findViewById(R.id.edit_message_send_button).performClick();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait succeeds only once the server has the message with a non-empty LinksFiles, so
        // the photo attached through photo("window.jpg") is linked to it.
        waitFor("the message on the server", () -> {
            for (Map<String, String> m : FirmServer.data().messages)
                if (m.get("Message").startsWith("Клиент просит перенести окно")) return !m.get("LinksFiles").isEmpty();
            return false;
        });
        // Sending removed that draft from the list.
        assertEquals(3, drafts(main).getAdapter().getCount());

        // the visit reopens with what was entered; Delete removes the draft and leaves MainActivity open
        drafts(main).performItemClick(null, 0, 0);
        settle(300);
        assertTrue(top(main) instanceof EditMessageFragmentCreateVisit);
        assertEquals("СЭБ: черновик", ((EditText) main.findViewById(R.id.edit_comments)).getText().toString());
        // On this screen, delete from MainActivity's menu asks for confirmation first.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        assertFalse(main.isFinishing());
        assertEquals(2, drafts(main).getAdapter().getCount());
        // Deleting the visit leaves no check-list message marked as a draft.
        for (CheckListMessage m : LocalStorage.getCheckListMessagesList()) assertFalse(m.isDraft());

        // the one saved on the stage step opens in the message editor, empty; Delete removes it too
        drafts(main).performItemClick(null, 0, 0);
        settle(200);
        assertTrue(top(main) instanceof EditMessageFragmentFinal);
        // Here delete runs with no dialog to confirm.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        settle(300);
        assertFalse(main.isFinishing());
        assertEquals(1, drafts(main).getAdapter().getCount());

        // a swipe deletes the last one
        ViewGroup row = (ViewGroup) drafts(main).getAdapter().getView(0, null, drafts(main));
        // The row is built from the adapter, and its "Удалить черновик" view is clicked directly,
        // then confirmed.
        ClientsTest.find(row, "Удалить черновик").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals(0, drafts(main).getAdapter().getCount());
        // With the list empty, no stored message keeps its draft flag.
        for (Message m : LocalStorage.getMessagesList()) assertFalse(m.isDraft());
    }

    /** A new message saved as a draft from the menu and then sent is one message: sent, and no longer a draft. */
    @Test
    public void aMessageSavedFromTheMenuAndThenSentLeavesNoDraftBehind() throws Exception {
        MainActivity main = MessageWizardTest.feed("Смирнов Андрей Николаевич");
        EditMessageActivity a = claim(main, "Просим сдвинуть монтаж кровли");
        // The same activity that saved the draft then sends it with its send button.
        shadowOf(a).clickMenuItem(R.id.menu_save);
        a.findViewById(R.id.edit_message_send_button).performClick();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the message sent", () -> {
            for (Message m : LocalStorage.getMessagesList()) if (m.isSent()) return true;
            return false;
        });
        // A single stored message shows the saved draft and the sent message are one entry, not
        // two.
        assertEquals(1, LocalStorage.getMessagesList().size());
        assertFalse(LocalStorage.getMessagesList().get(0).isDraft());
    }
}
