/*
 * Drives the new-message wizard opened from a client's feed through its Robolectric views and
 * checks what the in-process FirmServer and LocalStorage hold afterwards. Each test signs in,
 * opens a feed, taps the contract, stage and type rows, then fills in either the free-message
 * screen or a visit's check-list tabs and sends. Static helpers do the repeated steps: tapping
 * rows, picking photos, setting times, choosing from list dialogs and finding every view with a
 * given id. The tests share static state that setUp and signIn reset before each test: the send
 * tasks' static fields, the error text and the stored message lists. Lists answered from the
 * server are polled with waitFor rather than read at once.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.EditMessageActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.activities.PhotoEditActivity;
import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisit;
import ru.torledex.rszone.fragments.EditMessageFragmentFinal;
import ru.torledex.rszone.tasks.AsyncTaskSendMessages;
import ru.torledex.rszone.tasks.AsyncTaskSendMessagesITN;

/** The message wizard from a client's feed: contract, stage, type, then a free message or a visit check list. */
@RunWith(RobolectricTestRunner.class)
public class MessageWizardTest {

    /**
     * Runs after every test and calls StandIns.drain, the counterpart of the StandIns.start call
     * at the top of setUp.
     */
    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Storage and location permissions are granted up front, so the wizard's photo picking and
        // GPS reads run without permission prompts.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The simulated GPS fix 55.912345, 36.854321 is the value the tests later find at the end
        // of a sent message's text and in the marketing check list's GPS field.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.912345);
        here.setLongitude(36.854321);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // a send pass of an earlier test may have been cut off before it finished
        for (Class<?> task : new Class<?>[]{AsyncTaskSendMessages.class, AsyncTaskSendMessagesITN.class}) {
            // The field is static, so it is read from the class itself and set with a null
            // receiver; getDeclaredField throws if either task class has no field of that name.
            Field f = task.getDeclaredField("asyncTask");
            f.setAccessible(true);
            f.set(null, null);
        }
        // This static value outlives a single test in the same JVM, so it is put back to one fixed
        // text before every test.
        AsyncTaskSendMessages.ErrorSendingMessage = " ; ; ";
    }

    /** Signs in, with no messages left from an earlier test. */
    static MainActivity signIn() throws Exception {
        MainActivity main = StandIns.signIn("petrov", "123456");
        // Empty lists make checks such as getMessagesList().isEmpty() and get(0) refer only to
        // what the current test creates.
        LocalStorage.writeMessagesList(new ArrayList<>());
        LocalStorage.writeCheckListMessagesList(new ArrayList<>());
        LocalStorage.writeCheckListMessagesListITN(new ArrayList<>());
        return main;
    }

    /** Signs in and opens the client's feed. */
    static MainActivity feed(String clientName) throws Exception {
        MainActivity main = signIn();
        StandIns.openFeed(main, clientName);
        return main;
    }

    /** Taps the button under the feed and "send message" in its dialog. */
    static EditMessageActivity newMessage(MainActivity main) throws Exception {
        // The feed's new-message button opens a framework AlertDialog, not a support one, hence
        // the cast to android.app.AlertDialog below.
        main.findViewById(R.id.main_feed_new_message).performClick();
        settle(200);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);   // "send message"
        settle(100);
        return StandIns.next(main, EditMessageActivity.class);
    }

    /** Opens a new message on the feed and fills in a client's claim with this text and photos. */
    static EditMessageActivity claim(MainActivity main, String text, File... photos) throws Exception {
        EditMessageActivity a = newMessage(main);
        // A claim always uses the same contract, stage and type rows; only the text and photos
        // vary.
        tapRow(a, R.id.edit_message_list_contracts, "Договор № 101 от 10.03.2025");
        tapRow(a, R.id.edit_message_list_stages, "Стены и перекрытия");
        tapRow(a, R.id.edit_message_list_type, "Претензия клиента");
        ((EditText) a.findViewById(R.id.edit_message_text)).setText(text);
        // Photos are attached in argument order, each through the gallery option.
        for (File photo : photos) pickPhoto(a, a.findViewById(R.id.edit_message_add_photo_button), photo);
        return a;
    }

    static EditMessageActivity wizard(String clientName) throws Exception {
        return newMessage(feed(clientName));
    }

    /**
     * Polls until the list has an adapter and a row whose R.id.alert_text equals the text exactly.
     * The row is a fresh view from getView, not one on screen, so performClick works only through
     * a click listener set on the row view itself, not through the ListView's item listener.
     */
    static void tapRow(EditMessageActivity a, int listId, String text) throws Exception {
        waitFor("row " + text, () -> {
            ListView l = (ListView) a.findViewById(listId);
            if (l == null || l.getAdapter() == null) return false;
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                View v = l.getAdapter().getView(i, null, l);
                TextView t = (TextView) v.findViewById(R.id.alert_text);
                if (t != null && t.getText().toString().equals(text)) {
                    v.performClick();
                    return true;
                }
            }
            return false;
        });
        // The pause lets the next step of the wizard appear before the caller looks up its views.
        settle(300);
    }

    static File photo(String name) throws Exception {
        // Every photo is a copy of one fixed JPEG under a new name in the cache directory. The
        // name matters, because the server stores the upload under it, as the assertions on
        // "/files/wall-2.jpg" and similar show. REPLACE_EXISTING lets a name be reused without an
        // exception.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.copy(Paths.get("stubs/server-files/doc-scan.jpg"), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** Taps an "add photo" control and picks the file in the gallery. */
    static void pickPhoto(Activity a, View add, File file) throws Exception {
        pickPhoto(a, add, file, 1);
    }

    /** option 0 takes a photo with the camera, 1 picks one in the gallery */
    static void pickPhoto(Activity a, View add, File file, int option) throws Exception {
        // Opens the add-photo dialog and clicks the given row, then answers the activity that
        // started for a result with RESULT_OK and the file's URI. getNextStartedActivityForResult
        // takes the next started intent, so one photo pick must finish before the next begins.
        add.performClick();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        settle(100);
    }

    @Test
    public void aFreeMessageGoesThroughContractStageAndTypeAndIsSent() throws Exception {
        EditMessageActivity a = wizard("Смирнов Андрей Николаевич");
        tapRow(a, R.id.edit_message_list_contracts, "Договор № 101 от 10.03.2025");
        tapRow(a, R.id.edit_message_list_stages, "Стены и перекрытия");
        // the three visits first, then the server's types for this stage
        ListView types = (ListView) a.findViewById(R.id.edit_message_list_type);
        // The types list is filled after the stage is chosen, so the test waits until it has an
        // adapter before reading it.
        waitFor("the types", () -> types.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++)
            names.add(((Type) types.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("Чек-листы", "Выезд СЭБ", "Проверка технологии", "Выезд ИТН", "Сообщения с объекта",
                "Информация о ходе работ", "Заезд бригады", "Акт скрытых работ", "Претензия клиента"), names);
        tapRow(a, R.id.edit_message_list_type, "Информация о ходе работ");
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.containerView);
        // Passing the fragment as the message shows which screen was shown instead, if any.
        assertTrue(String.valueOf(f), f instanceof EditMessageFragmentFinal);
        ((EditText) a.findViewById(R.id.edit_message_text)).setText("Стены второго этажа собраны");
        // without GPS nothing is sent: the user is sent to the location settings
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Turning the GPS provider off makes the send button show the gps_disabled dialog; the
        // empty stored list proves nothing was queued.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.findViewById(R.id.edit_message_send_button).performClick();
        assertEquals(a.getString(R.string.gps_disabled), message(ShadowDialog.getLatestDialog()));
        assertTrue(LocalStorage.getMessagesList().isEmpty());
        // GPS is back on before the photos are added, so the second press of send goes through.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pickPhoto(a, a.findViewById(R.id.edit_message_add_photo_button), photo("wall-1.jpg"));
        // Option 0 is the camera row; the test answers it with a file URI in the same way as a
        // gallery pick.
        pickPhoto(a, a.findViewById(R.id.edit_message_add_photo_button), photo("wall-2.jpg"), 0);
        // the first photo goes through the photo editor
        GridView grid = (GridView) a.findViewById(R.id.edit_message_photo_grid);
        // Clicking the first grid cell opens a popup whose change_grid_item entry is expected to
        // start PhotoEditActivity for a result.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        settle(100);
        StandIns.popup(a, R.id.change_grid_item);
        settle(100);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PhotoEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The "position" extra of 0 tells the activity which grid photo the edited file replaces.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("wall-1-edited.jpg"))).putExtra("position", 0));
        settle(100);
        a.findViewById(R.id.edit_message_send_button).performClick();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The match is on the start of the text only, because the app appends more, such as the
        // coordinates, to what the user typed.
        waitFor("the message on the server", () -> {
            for (Map<String, String> m : FirmServer.data().messages)
                if (m.get("Message") != null && m.get("Message").startsWith("Стены второго этажа собраны")) return true;
            return false;
        });
        Map<String, String> sent = null;
        // If more than one message matches, the last one found on the server is kept.
        for (Map<String, String> m : FirmServer.data().messages)
            if (m.get("Message").startsWith("Стены второго этажа собраны")) sent = m;
        assertEquals("stg-002", sent.get("StageID"));
        // With the fix from setUp, the text ends in "55.912345, 36.854321".
        assertTrue(sent.get("Message"), sent.get("Message").endsWith("55.912345, 36.854321"));
        // LinksFiles joins the uploaded file URLs with "!;!"; two photos give two entries, in grid
        // order.
        String[] links = sent.get("LinksFiles").split("!;!");
        assertEquals(2, links.length);
        // the edited photo goes under a new name, the other under its own
        assertTrue(links[0], links[0].startsWith(FirmServer.base() + "/files/") && !links[0].endsWith("wall-1.jpg"));
        assertEquals(FirmServer.base() + "/files/wall-2.jpg", links[1]);
        assertTrue(FirmServer.file("wall-2.jpg") != null);
        // kept as sent, so it is no longer among the unsent ones
        waitFor("the message marked sent", () -> LocalStorage.getMessagesList().get(0).isSent());
        assertTrue(LocalStorage.getNotSentList().isEmpty());
    }

    /**
     * Walks the tree depth-first and collects every view with this id into out, in layout order.
     * findViewById would return only the first, and the check-list rows repeat the same ids for
     * each group and item.
     */
    static List<View> all(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    /**
     * The time field opens a TimePickerDialog; updateTime and its positive button set the value as
     * a user would.
     */
    static void setTime(View field, int hour, int minute) throws Exception {
        field.performClick();
        settle(50);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(50);
    }

    static void send(Activity a) throws Exception {
        // Sending a visit goes through the activity's menu_send item and then the positive button
        // of its confirmation dialog.
        shadowOf(a).clickMenuItem(R.id.menu_send);
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    static Map<String, String> checkList(String comment) throws Exception {
        // The comment the test typed is the key that finds its check list among everything the
        // server has received.
        waitFor("the check list on the server", () -> {
            for (Map<String, String> m : FirmServer.data().checkLists) if (comment.equals(m.get("Comment"))) return true;
            return false;
        });
        for (Map<String, String> m : FirmServer.data().checkLists) if (comment.equals(m.get("Comment"))) return m;
        return null;
    }

    @Test
    public void aSebVisitIsFilledInOnFourTabsValidatedAndSent() throws Exception {
        EditMessageActivity a = wizard("Смирнов Андрей Николаевич");
        tapRow(a, R.id.edit_message_list_contracts, "Договор № 101 от 10.03.2025");
        tapRow(a, R.id.edit_message_list_stages, "Стены и перекрытия");
        tapRow(a, R.id.edit_message_list_type, "Выезд СЭБ");
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        // A SEB visit has four tabs, and tab 1 is titled after the visit kind.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("СЭБ", pager.getAdapter().getPageTitle(1));
        // the stage's foreman and brigadir are chosen from the server's lists
        Button prorab = (Button) a.findViewById(R.id.set_prorab_name);
        Button brigadir = (Button) a.findViewById(R.id.set_brigadir_name);
        // Both buttons stay empty until the stage's foreman and brigadir lists arrive from the
        // server.
        waitFor("foreman and brigadir", () -> prorab.getText().length() > 0 && brigadir.getText().length() > 0);
        assertEquals("Иванов Сергей Петрович", brigadir.getText().toString());
        setTime(a.findViewById(R.id.edit_time_start), 10, 0);
        setTime(a.findViewById(R.id.edit_time_end), 11, 30);
        // the check list from the server: use the first group, answer its items
        View as = EditMessageFragmentCreateVisit.fragmentCreateVisitTabsAdapter.getItem(1).getView();
        waitFor("the check list", () -> !all(as, R.id.group_enable, new ArrayList<>()).isEmpty());
        ((CheckBox) all(as, R.id.group_enable, new ArrayList<>()).get(0)).setChecked(true);
        // The yes and no lists hold the check boxes of every item in layout order, so index 0 and
        // index 1 are the first two items.
        List<View> yes = all(as, R.id.position_checkbox_yes, new ArrayList<>());
        List<View> no = all(as, R.id.position_checkbox_no, new ArrayList<>());
        ((CheckBox) yes.get(0)).setChecked(true);
        ((CheckBox) no.get(1)).setChecked(true);
        pickPhoto(a, a.findViewById(R.id.fragment_edit_message_create_visit_files_add_button), photo("brigade.jpg"));
        ((EditText) a.findViewById(R.id.edit_comments)).setText("СЭБ: бригада на месте");
        send(a);
        Map<String, String> c = checkList("СЭБ: бригада на месте");
        assertEquals("СЭБ", c.get("CheckListType"));
        assertEquals("stg-002", c.get("StageID"));
        assertEquals("emp-003", c.get("ProrabID"));
        assertEquals("brig-001", c.get("BrigadirID"));
        assertTrue(c.get("StartExploring"), c.get("StartExploring").endsWith("T10:00:00"));
        // Positions is serialised as entries of an id and two flags ending in ':', joined by ';';
        // only the start of the list is compared.
        assertTrue(c.get("Positions"), c.get("Positions").startsWith("seb-10:false:false:;seb-11:true:false:;seb-12:false:false:;"));
        assertEquals(FirmServer.base() + "/files/brigade.jpg", c.get("Files"));
        // After a confirmed send the wizard activity finishes.
        assertTrue(a.isFinishing());
    }

    /**
     * Reads the text of a dialog's standard message view; it fails if the dialog has none.
     */
    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks the row with this text in the list dialog shown last. */
    static void choose(String text) throws Exception {
        // Polls the latest dialog for R.id.alert_list and compares the text with each adapter item
        // with equals, so only String items can match. Unlike tapRow, the click goes through
        // performItemClick, so the list's item listener handles it.
        waitFor("the list with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ListView l = d == null ? null : (ListView) d.findViewById(R.id.alert_list);
            if (l == null) return false;
            for (int i = 0; i < l.getAdapter().getCount(); i++)
                if (text.equals(l.getAdapter().getItem(i))) {
                    l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                    return true;
                }
            return false;
        });
        settle(200);
    }

    @Test
    public void anItnVisitHasFiveTabsTheServersCheckListTypesAndIsSent() throws Exception {
        EditMessageActivity a = wizard("Смирнов Андрей Николаевич");
        tapRow(a, R.id.edit_message_list_contracts, "Договор № 101 от 10.03.2025");
        tapRow(a, R.id.edit_message_list_stages, "Стены и перекрытия");
        tapRow(a, R.id.edit_message_list_type, "Выезд ИТН");
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        // An ITN visit has five tabs, one more than a SEB visit.
        assertEquals(5, pager.getAdapter().getCount());
        Button brigadir = (Button) a.findViewById(R.id.set_brigadir_name);
        waitFor("foreman and brigadir", () -> brigadir.getText().length() > 0);
        setTime(a.findViewById(R.id.edit_time_start), 9, 15);
        setTime(a.findViewById(R.id.edit_time_end), 10, 5);
        View itn = EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(1).getView();
        // The check-list type is picked from a server list; its items appear only after the
        // choice, hence the wait.
        itn.findViewById(R.id.set_check_list_type).performClick();
        choose("Проверка качества работ");
        waitFor("the ITN check list", () -> !all(itn, R.id.position_checkbox_yes, new ArrayList<>()).isEmpty());
        ((CheckBox) all(itn, R.id.group_enable, new ArrayList<>()).get(1)).setChecked(true);
        ((CheckBox) all(itn, R.id.position_checkbox_yes, new ArrayList<>()).get(2)).setChecked(true);
        itn.findViewById(R.id.fragment_edit_text_code_project).performClick();
        settle(100);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.date_time_textfield_dialog_maintext)).setText("150620251030");
        code.findViewById(R.id.date_time_textfield_dialog_ok).performClick();
        // The speed, quality and culture fields each get the same rating, which arrives on the
        // server as Speed "3".
        for (int id : new int[]{R.id.fragment_edit_text_speed, R.id.fragment_edit_text_quality, R.id.fragment_edit_text_culture}) {
            itn.findViewById(id).performClick();
            choose("Хорошо (3)");
        }
        ((CheckBox) itn.findViewById(R.id.fragment_edit_position_checkbox_yes)).setChecked(true);
        ((CheckBox) itn.findViewById(R.id.fragment_edit_position_checkbox_prorab)).setChecked(true);
        pickPhoto(a, a.findViewById(R.id.fragment_edit_message_create_visit_files_add_route_button), photo("route.jpg"));
        ((EditText) a.findViewById(R.id.edit_comments)).setText("ИТН: стены в допуске");
        send(a);
        Map<String, String> c = checkList("ИТН: стены в допуске");
        // The server receives the chosen kind's id, not the title shown in the dialog.
        assertEquals("itn-01", c.get("CheckListType"));
        assertEquals("2025-06-15T10:30:00", c.get("CodeProject"));
        assertEquals("3", c.get("Speed"));
        assertEquals("1", c.get("CheckOnTheObject"));
        assertEquals("true", c.get("ProvidedProrab"));
        assertTrue(c.get("Positions"), c.get("Positions").contains("q-21:true:false:"));
        assertEquals(FirmServer.base() + "/files/route.jpg", c.get("DrivingDirections"));
    }

    @Test
    public void aPtCheckListTheServerRefusesIsKeptWithItsErrorReportedAndNotSentAgain() throws Exception {
        EditMessageActivity a = wizard("Смирнов Андрей Николаевич");
        tapRow(a, R.id.edit_message_list_contracts, "Договор № 101 от 10.03.2025");
        tapRow(a, R.id.edit_message_list_stages, "Стены и перекрытия");
        tapRow(a, R.id.edit_message_list_type, "Проверка технологии");
        assertEquals("ПТ", ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getPageTitle(1));
        View as = EditMessageFragmentCreateVisit.fragmentCreateVisitTabsAdapter.getItem(1).getView();
        waitFor("the check list", () -> !all(as, R.id.group_enable, new ArrayList<>()).isEmpty());
        Button brigadir = (Button) a.findViewById(R.id.set_brigadir_name);
        waitFor("foreman and brigadir", () -> brigadir.getText().length() > 0);
        setTime(a.findViewById(R.id.edit_time_start), 12, 0);
        setTime(a.findViewById(R.id.edit_time_end), 12, 40);
        ((EditText) a.findViewById(R.id.edit_comments)).setText("ПТ: отказ");
        // meanwhile the server has dropped this kind of check list
        String structure = FirmServer.data().checkListStructures.remove("ПТ");
        // This count is taken before sending, so the last assertion shows that neither the refused
        // send nor the retry added a check list.
        int before = FirmServer.data().checkLists.size();
        try {
            send(a);
            waitFor("the refusal", () -> {
                for (CheckListMessage m : LocalStorage.getCheckListMessagesList())
                    if (m.getErrorMessage().startsWith("ERROR2")) return true;
                return false;
            });
        } finally {
            FirmServer.data().checkListStructures.put("ПТ", structure);
        }
        CheckListMessage kept = LocalStorage.getCheckListMessagesList().get(0);
        assertTrue(!kept.isSent() && kept.getErrorMessage().endsWith("не найден вид чек-листа ПТ"));
        // the user is told, and the refusal is reported with the request and the answer
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("OK. Ошибка: не найден вид чек-листа ПТ", message(ShadowDialog.getLatestDialog()));
        DataSnapshot report = null;
        // The loop keeps the last child of the Errors node, taken here as the report of this
        // refusal.
        for (DataSnapshot e : StandIns.firebase("Errors").getChildren()) report = e;
        assertEquals("Смирнов Андрей Николаевич", report.child("nameClient").getValue());
        assertEquals("Стены и перекрытия", report.child("stage").getValue());
        assertEquals("Проверка технологии", report.child("type").getValue());
        assertTrue(String.valueOf(report.child("errorRequest").getValue()).contains("SendCheckList"));
        // a refused one is not sent again
        AsyncTaskSendMessages.startTask(a);
        settle(1500);
        assertEquals(before, FirmServer.data().checkLists.size());
    }

    @Test
    public void theMarketingVisitGoesWithoutStageWithAMarketingCheckListAndBusinessUnit() throws Exception {
        EditMessageActivity a = wizard("Смирнов Андрей Николаевич");
        ListView contracts = (ListView) a.findViewById(R.id.edit_message_list_contracts);
        // The marketing visit is the first contract row and needs no stage or type choice.
        assertEquals("Маркетинговый выезд", ((Contract) contracts.getAdapter().getItem(0)).getName());
        tapRow(a, R.id.edit_message_list_contracts, "Маркетинговый выезд");
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        // the coordinates come from GPS
        assertEquals("55.912345", ((EditText) a.findViewById(R.id.edit_coordinates_latitude)).getText().toString());
        setTime(a.findViewById(R.id.edit_time_start), 14, 0);
        setTime(a.findViewById(R.id.edit_time_end), 15, 0);
        View itn = EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(1).getView();
        itn.findViewById(R.id.set_check_list_type).performClick();
        choose("Проверка выставочного дома");
        waitFor("the check list", () -> !all(itn, R.id.position_checkbox_yes, new ArrayList<>()).isEmpty());
        // The first send has no business unit, so the wizard shows an error and stays on the
        // create-visit fragment.
        send(a);
        // a business unit is required for this kind of check list
        assertEquals("Бизнес юнит не выбран", message(ShadowDialog.getLatestDialog()));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.containerView)
                instanceof EditMessageFragmentCreateVisit);
        itn.findViewById(R.id.set_business_unit_type).performClick();
        choose("Загородное строительство");
        pickPhoto(a, a.findViewById(R.id.fragment_edit_message_create_visit_files_add_spot_button), photo("spot.jpg"));
        ((EditText) a.findViewById(R.id.edit_comments)).setText("Маркетинг: дом в порядке");
        send(a);
        Map<String, String> c = checkList("Маркетинг: дом в порядке");
        // Without a stage the check list goes with StageID "000".
        assertEquals("000", c.get("StageID"));
        assertEquals("e00838e6-4cb1-11e6-80e9-005056bc9ca9", c.get("CheckListType"));
        assertEquals("bu-001", c.get("BusinessUnit"));
        // Here the coordinates are joined with one space, unlike the comma in a free message's
        // text.
        assertEquals("55.912345 36.854321", c.get("GPS"));
        assertEquals(FirmServer.base() + "/files/spot.jpg", c.get("ActSpot"));
    }
}
