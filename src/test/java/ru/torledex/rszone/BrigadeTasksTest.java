/*
 * Drives the brigade task screens opened from a client's feed: picking a brigadir from a
 * searchable list, adding a new brigadir, and reporting a crew's arrival with photos. Each test
 * opens a feed through StandIns.openFeed and taps a task row found by its text. Results are then
 * read in three places: toasts, the server records from FirmServer.data(), and the client's Lenta
 * node in Firebase together with the visible feed. Helpers measure and lay out lists by hand so
 * that their children exist. Activity results are answered with files copied into the app's cache
 * directory.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.ClientCardTest.confirm;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import firmserver.Data;
import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;

/** The brigade tasks of a client's feed: assign a brigadir, add a brigadir, report the crew's arrival. */
@RunWith(RobolectricTestRunner.class)
public class BrigadeTasksTest {

    /**
     * JUnit runs this after every test, failing ones included.
     */
    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    /**
     * The activity of the open feed; openFeed sets it, the view-finding helpers use it, and it
     * stays null until a test calls openFeed.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    /** Signs in and opens the feed of the client with this name from the clients list. */
    void openFeed(String client) throws Exception {
        main = (MainActivity) StandIns.openFeed(client).getActivity();
    }

    /**
     * Collects the text of every TextView under v, depth-first, each followed by a space; Buttons
     * and EditTexts count because they are TextViews, and any other leaf adds nothing.
     */
    static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(allText(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The feed row whose event reads so, or null. */
    View feedRow(String event) {
        // The list is measured and laid out in a 1000 by 20000 box so it binds enough rows for the
        // feed to be among its children; the match is a substring, so the first row that contains
        // the event wins.
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.main_feed_list);
        feed.measure(0, 0);
        feed.layout(0, 0, 1000, 20000);
        for (int i = 0; i < feed.getChildCount(); i++)
            if (allText(feed.getChildAt(i)).contains(event)) return feed.getChildAt(i);
        return null;
    }

    /** Adds a task to the server and its entry, under the key, to the feed of cli-001. */
    static void addTask(String id, String type, String stage, String done, String key, String event) {
        // The task goes into the server's tasks first, and then its feed entry is written under
        // the given timestamp key; Source holds the task ID and SourceType the task kind.
        Data.add(FirmServer.data().tasks, "ID", id, "Type", type, "StageID", stage, "Done", done);
        Map<String, Object> item = new HashMap<>();
        item.put("Client", "cli-001");
        item.put("Source", id);
        item.put("SourceType", type);
        item.put("Event", event);
        item.put("Author", "Кузнецов Олег Игоревич");
        FirebaseDatabase.getInstance().getReference("ClientInfo").child("cli-001").child("Lenta").child(key).setValue(item);
    }

    /** The client's feed entry in Firebase under the key, or null. */
    static Object lenta(String client, String key) throws Exception {
        // Reads the node through StandIns.firebase; a null value means the entry is gone.
        return StandIns.firebase("ClientInfo/" + client + "/Lenta/" + key).getValue();
    }

    @Test
    public void assignABrigadirFromTheFeed() throws Exception {
        openFeed("Смирнов Андрей Николаевич");
        waitFor("the task in the feed", () -> feedRow("назначить бригаду") != null);
        feedRow("назначить бригаду").performClick();
        settle(300);
        Button name = (Button) main.findViewById(R.id.set_brigadir_name);
        EditText phone = (EditText) main.findViewById(R.id.set_brigadir_phone);
        Button send = (Button) main.findViewById(R.id.set_brigadir_btn_send);
        // Send stays disabled until a brigadir is chosen.
        assertFalse(send.isEnabled());

        name.performClick();
        // The null check comes first so the wait does not throw while no dialog exists yet.
        waitFor("the brigadir list", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_list) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.edit_search)).setText("Морозов");
        ListView list = (ListView) picker.findViewById(R.id.alert_list);
        assertEquals(1, list.getAdapter().getCount());
        // Picking an item fills the name button and the formatted phone, and enables send.
        list.performItemClick(null, 0, 0);
        assertEquals("Морозов Алексей Викторович", name.getText().toString());
        assertEquals("+7 (900) 444 55 66", phone.getText().toString());
        assertTrue(send.isEnabled());

        // Resetting the toasts lets the wait below tell the answer's toast from any earlier one.
        ShadowToast.reset();
        send.performClick();
        confirm();
        waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Операция успешно выполнена. Бригадир назначен", ShadowToast.getTextOfLatestToast());
        // On success the task is marked done and the stage gets the chosen brigadir's ID. The
        // Firebase entry, the fragment, the local feed row and the visible row then all go away,
        // each checked by polling because they change in the background.
        Map<String, String> task = Data.byId(FirmServer.data().tasks, "task-001");
        assertEquals("true", task.get("Done"));
        assertEquals("brig-002", Data.byId(FirmServer.data().stages, "stg-003").get("Brigadier"));
        assertNull(lenta("cli-001", "2025-05-13T16:00:00"));
        waitFor("back at the feed", () -> main.getSupportFragmentManager().findFragmentByTag("SetBrigadirFragment") == null);
        waitFor("the row gone from the table", () -> StandIns.count("feed WHERE ID='2025-05-13T16:00:00'") == 0);
        waitFor("the feed without the task", () -> feedRow("назначить бригаду") == null);
    }

    @Test
    public void aRefusedAssignmentKeepsTheTaskAndABrigadirIsAddedOnlyWhenTheServerTakesIt() throws Exception {
        // a task another employee has already carried out: the server refuses it
        addTask("task-901", "Task_StageStart_SetBrigadir", "stg-001", "true", "2025-05-15T09:00:00", "Задача: бригада на фундамент");
        openFeed("Смирнов Андрей Николаевич");
        waitFor("the task in the feed", () -> feedRow("бригада на фундамент") != null);
        feedRow("бригада на фундамент").performClick();
        settle(300);

        // The new-brigadir button opens the add dialog used below.
        main.findViewById(R.id.set_brigadir_btn_new).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText newName = (EditText) add.findViewById(R.id.add_brigadir_name);
        ((EditText) add.findViewById(R.id.add_brigadir_phone)).setText("9001234567");
        // A name of spaces only is refused, and the toast shown is database_inaccessible.
        newName.setText("   ");
        add.findViewById(R.id.add_brigadir_button).performClick();
        waitFor("the refusal", () -> main.getString(R.string.database_inaccessible).equals(ShadowToast.getTextOfLatestToast()));
        // With a real name the brigadir is added; the dialog is then closed by hand.
        newName.setText("Кузьмин Пётр Ильич");
        add.findViewById(R.id.add_brigadir_button).performClick();
        waitFor("the new brigadir", () -> main.getString(R.string.brigadir_added).equals(ShadowToast.getTextOfLatestToast()));
        add.dismiss();

        // The new brigadir can be found in the picker, and picking it shows the ten typed digits
        // formatted as a phone number.
        main.findViewById(R.id.set_brigadir_name).performClick();
        waitFor("the brigadir list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_search) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.edit_search)).setText("Кузьмин");
        ((ListView) picker.findViewById(R.id.alert_list)).performItemClick(null, 0, 0);
        assertEquals("+7 (900) 123 45 67", ((EditText) main.findViewById(R.id.set_brigadir_phone)).getText().toString());

        ShadowToast.reset();
        main.findViewById(R.id.set_brigadir_btn_send).performClick();
        confirm();
        waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
        // The server refuses a task that is already done, so the Firebase entry stays and, back at
        // the feed, so does the row.
        assertEquals("Задача не найдена или уже выполнена", ShadowToast.getTextOfLatestToast());
        assertNotNull(lenta("cli-001", "2025-05-15T09:00:00"));
        waitFor("back at the feed", () -> main.getSupportFragmentManager().findFragmentByTag("SetBrigadirFragment") == null);
        // settle lets the feed rebind before the row is looked up.
        settle(300);
        assertNotNull(feedRow("бригада на фундамент"));
    }

    /** Answers the activity the app started for a result with this file. */
    void answer(File file, int position) throws Exception {
        // Replies RESULT_OK with the file's Uri to the latest activity started for a result; a
        // position of 0 or more is added as the position extra, as when a grid cell is replaced,
        // and -1 leaves it out.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent data = new Intent().setData(Uri.fromFile(file));
        if (position >= 0) data.putExtra("position", position);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        settle(200);
    }

    /** Picks one photo through the add button's dialog. */
    void addPhoto(File file) throws Exception {
        // Item 1 of the add dialog starts the activity that answer replies to.
        main.findViewById(R.id.zaezd_btn_add).performClick();
        settle(200);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        answer(file, -1);
    }

    /** Taps the grid cell and the item of its popup menu. */
    void gridMenu(int position, int item) throws Exception {
        // The grid is laid out so its cells exist; the cell at position is clicked, and then
        // StandIns.popup picks the menu item.
        GridView grid = (GridView) main.findViewById(R.id.zaezd_grid);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        grid.performItemClick(grid.getChildAt(position), position, position);
        settle(200);
        StandIns.popup(main, item);
        settle(200);
    }

    static File photo(String name) throws Exception {
        // Copies a file from stubs/server-files into the app's cache, replacing any earlier copy,
        // and returns a file the app can read by Uri.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.copy(Paths.get("stubs/server-files", name), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    @Test
    public void reportTheCrewsArrivalWithPhotos() throws Exception {
        // Storage permissions are granted up front so the photo flow is not held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openFeed("Смирнов Андрей Николаевич");
        waitFor("the task in the feed", () -> feedRow("заезд бригады") != null);
        feedRow("заезд бригады").performClick();
        settle(300);
        TextView contract = (TextView) main.findViewById(R.id.zaezd_contract);
        // Contract and stage load after the screen opens, hence the wait.
        waitFor("contract and stage", () -> contract.getText().toString().equals("Договор № 101 от 10.03.2025"));
        assertEquals("Стены и перекрытия", ((TextView) main.findViewById(R.id.zaezd_stage)).getText().toString());

        ((EditText) main.findViewById(R.id.zaezd_text)).setText("Бригада на месте");
        // Two photos are added, the first is replaced and the second deleted, which leaves one
        // file, the replacement; the count and the upload check confirm this.
        addPhoto(photo("doc-scan.jpg"));
        addPhoto(photo("plan.png"));
        gridMenu(0, R.id.change_grid_item);
        answer(photo("avatar-blue.png"), 0);
        gridMenu(1, R.id.delete_grid_item);
        assertEquals("файлов: 1", ((TextView) main.findViewById(R.id.zaezd_brigady_count_textview)).getText().toString());

        main.findViewById(R.id.zaezd_btn_send).performClick();
        confirm();
        waitFor("the message on the server", () -> !Data.where(FirmServer.data().messages, "Message", "Бригада на месте").isEmpty());
        Map<String, String> message = Data.where(FirmServer.data().messages, "Message", "Бригада на месте").get(0);
        assertEquals("Заезд бригады", message.get("MessageType"));
        assertEquals("stg-002", message.get("StageID"));
        // LinksFiles separates links with "!;!"; the stored name is the URL-decoded last path
        // segment, and its bytes must match the replacing photo.
        String[] links = message.get("LinksFiles").split("!;!");
        assertEquals(1, links.length);
        String stored = java.net.URLDecoder.decode(links[0].substring(links[0].lastIndexOf('/') + 1), "UTF-8");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server-files/avatar-blue.png")), FirmServer.file(stored));
        assertEquals("true", Data.byId(FirmServer.data().tasks, "task-002").get("Done"));
        // Once the task is done, its feed entry leaves Firebase and then the visible feed.
        waitFor("the entry gone from Firebase", () -> lenta("cli-001", "2025-05-14T08:30:00") == null);
        waitFor("the feed without the task", () -> feedRow("заезд бригады") == null);
    }

    /** When the task's contract and stage could not be loaded, the plain confirmation still sends the arrival. */
    @Test
    public void theCrewsArrivalIsSentWhenTheContractAndStageFailedToLoad() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A separate task on stg-002 that is not yet done, under its own key, so the test does not
        // touch task-002.
        addTask("task-902", "Task_StageStart_ZaezdBrigady", "stg-002", "false", "2025-05-15T10:00:00", "Задача: заезд бригады на кровлю");
        openFeed("Смирнов Андрей Николаевич");
        waitFor("the task in the feed", () -> feedRow("заезд бригады на кровлю") != null);
        // The server address points at a closed port only while the row is opened, so the contract
        // and stage requests fail; drain lets them end before finally restores the old address.
        String server = System.getProperty("rszone.server");
        System.setProperty("rszone.server", "http://127.0.0.1:1");   // nothing listens there
        try {
            feedRow("заезд бригады на кровлю").performClick();
            StandIns.drain();
        } finally {
            System.setProperty("rszone.server", server);
        }
        // After the failed load the contract text stays empty.
        assertEquals("", ((TextView) main.findViewById(R.id.zaezd_contract)).getText().toString());

        ((EditText) main.findViewById(R.id.zaezd_text)).setText("Бригада приехала");
        // With the address restored, sending works as usual.
        main.findViewById(R.id.zaezd_btn_send).performClick();
        confirm();
        waitFor("the message on the server", () -> !Data.where(FirmServer.data().messages, "Message", "Бригада приехала").isEmpty());
        assertEquals("Заезд бригады", Data.where(FirmServer.data().messages, "Message", "Бригада приехала").get(0).get("MessageType"));
    }
}
