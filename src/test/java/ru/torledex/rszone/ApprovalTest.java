/*
 * Robolectric tests that drive the document screens from start to finish. Each test opens a
 * client's feed through StandIns.openFeed, or an object's document list, and taps a row to start
 * AKMessageActivity, CheckListActivity or ZNRActivity. It then approves, refuses or only reads the
 * document. Results are checked in three places: the FirmServer records, the local tables read
 * through MainActivity.DataBase, and the Firebase Lenta nodes. The helpers lay views out by hand
 * so that list children exist, find rows by their text, and wait for background work with settle
 * and waitFor. Some tests change static fields or server data and put them back before the test
 * ends.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.ClientsTest.find;
import static ru.torledex.rszone.StandIns.firebase;
import static ru.torledex.rszone.StandIns.openFeed;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.top;
import static ru.torledex.rszone.StandIns.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import firmserver.Data;
import firmserver.FirmServer;
import ru.torledex.rszone.activities.AKMessageActivity;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.activities.ZNRActivity;
import ru.torledex.rszone.data.Document;
import ru.torledex.rszone.data.ObjectInfo;
import ru.torledex.rszone.fragments.CallFragment;
import ru.torledex.rszone.fragments.FeedFragment;
import ru.torledex.rszone.fragments.KDECheckListfragment;
import ru.torledex.rszone.fragments.WebViewFragment;
import ru.torledex.rszone.fragments.ZNRNegotiationFragment;

/**
 * Documents to approve, opened from a client's feed (AK messages, check lists, ZNR), and documents
 * opened from an object's list only to be read.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

    @After
    public void letTheTasksEnd() throws Exception {
        // JUnit runs @After methods even when the test failed, so StandIns.drain is called after
        // every test and before the next test's setUp.
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    // ---- helpers

    static <T extends View> T laidOut(T v) {
        // A measure spec of 0 is UNSPECIFIED with size 0. The fixed 1000 x 20000 layout then lets
        // ListView, GridView and RecyclerView create child views for many rows at once, which the
        // tests read by position with getChildAt.
        v.measure(0, 0);
        v.layout(0, 0, 1000, 20000);
        return v;
    }

    /** The text of the list row at this position, as "title = value". */
    static String row(ListView list, int i) {
        // The child index equals the adapter position only because the list has just been laid out
        // from the top and never scrolled, so child 0 is row 0.
        View r = laidOut(list).getChildAt(i);
        return ((TextView) r.findViewById(R.id.message_item_title)).getText() + " = "
                + ((TextView) r.findViewById(R.id.message_item_text)).getText();
    }

    static void tapRow(AbsListView list, int i) throws Exception {
        // performItemClick calls the list's OnItemClickListener with the child view, its position
        // and an id, and the position is passed as the id too. settle then gives the fragment or
        // activity that the click starts time to come up.
        list.performItemClick(laidOut(list).getChildAt(i), i, i);
        settle(300);
    }

    static AlertDialog dialog() {
        // Returns the dialog shown most recently. A test that reads it without first showing a
        // dialog would get an older dialog, or null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the feed row with this headline and builds the document screen it starts. */
    static <T extends Activity> T open(FeedFragment feed, String event, Class<T> type) throws Exception {
        RecyclerView list = (RecyclerView) feed.getView().findViewById(R.id.main_feed_list);
        // The feed adapter fills in asynchronously, so the list is laid out again on each poll
        // until a row containing this text gets a child view.
        waitFor("the feed row " + event, () -> find(laidOut(list), event) != null);
        View v = find(list, event);
        while (v.getParent() != list) v = (View) v.getParent();
        v.performClick();
        // Takes the activity that the click started from the feed's host activity and builds it as
        // type T.
        T screen = StandIns.next(feed.getActivity(), type);
        settle(500);
        return screen;
    }

    static boolean inFeed(FeedFragment feed, String event) {
        // Used after feed.onResume to check that a handled document's row has left the list.
        return find(laidOut(feed.getView().findViewById(R.id.main_feed_list)), event) != null;
    }

    /** A new feed item about this document, as the server pushes it to Firebase. */
    static void pushFeedItem(String client, String key, String source, String sourceType, String event) {
        // The Lenta key is also the ID of the row in the local feed table. The tests assert that
        // both the Firebase node and that row are null once the document is handled.
        Map<String, Object> item = new HashMap<>();
        item.put("Client", client);
        item.put("Source", source);
        item.put("SourceType", sourceType);
        item.put("Event", event);
        item.put("Author", "Соколов Дмитрий Ильич");
        item.put("AuthorID", "emp-005");
        item.put("DateReadingClient", "0001-01-01T00:00:00");
        item.put("Recipient", "emp-001");
        item.put("Read", "");
        // updateChildren merges these keys into the node at ClientInfo/<client>/Lenta/<key> and
        // keeps any other keys already there.
        FirebaseDatabase.getInstance().getReference("ClientInfo/" + client + "/Lenta/" + key).updateChildren(item);
    }

    /** The column of the stored row with this ID, null when there is no row. */
    static String stored(String table, String column, String id) {
        // SQLite cannot bind table or column names as ? parameters, so they are concatenated and
        // only the ID is bound. When several rows match, only the first is read.
        Cursor c = MainActivity.DataBase.rawQuery("SELECT " + column + " FROM " + table + " WHERE ID=?", new String[]{id});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The image cells of the shown ImagesFragment with their "show to the client" boxes. */
    static List<CheckBox> photoBoxes(AppCompatActivity a) {
        // Cells are read in child order, which matches adapter order because the grid is laid out
        // fresh and not scrolled.
        android.widget.GridView grid = laidOut((android.widget.GridView) a.findViewById(R.id.grid_files));
        List<CheckBox> boxes = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            boxes.add((CheckBox) grid.getChildAt(i).findViewById(R.id.item_checkbox_description));
        return boxes;
    }

    /** Shows the object's documents of this kind (0 messages, 2 check lists) and opens the one with this text. */
    static <T extends Activity> T openDocument(MainActivity main, int type, List<Document> documents, String text,
                                               Class<T> screen) throws Exception {
        // The kind code and the documents are set before the fragment is committed. The tests pass
        // 0 with the object's message IDs and 2 with its check list IDs.
        KDECheckListfragment list = new KDECheckListfragment();
        list.setType(type, documents);
        // The list goes on the back stack, so main.onBackPressed later pops it and returns to the
        // feed.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.containerView, list, "KDECheckListfragment")
                .addToBackStack("KDECheckListfragment").commit();
        settle(300);
        ListView rows = laidOut((ListView) main.findViewById(R.id.list_view));
        View row = find(rows, text);
        while (row.getParent() != rows) row = (View) row.getParent();
        // The tapped view is climbed up to the ListView's direct child and mapped back to its
        // adapter position, because tapRow clicks by position.
        tapRow(rows, rows.getPositionForView(row));
        T opened = StandIns.next(main, screen);
        settle(500);
        return opened;
    }

    /** Opens the check list with this text from the documents of the first client's object. */
    static CheckListActivity objectCheckList(String text) throws Exception {
        // Opening the feed first gives a MainActivity whose containerView can host the documents
        // list.
        MainActivity main = (MainActivity) openFeed("Смирнов Андрей Николаевич").getActivity();
        return openDocument(main, 2, ContentProvider.getObjectInfo("obj-001").getListCheckIDs(), text, CheckListActivity.class);
    }

    /**
     * Tests compare a document's ShownFiles with these URLs to see which images were left checked
     * for the client.
     */
    static final String SCAN = "https://foto.photohost.example/files/doc-scan.jpg";
    static final String PLAN = "https://foto.photohost.example/files/plan.png";

    // ---- AK messages

    @Test
    public void anAkMessageIsApprovedWithThePhotosChosenForTheClient() throws Exception {
        FeedFragment feed = openFeed("Смирнов Андрей Николаевич");
        AKMessageActivity ak = open(feed, "Документ АК на модерацию", AKMessageActivity.class);
        assertEquals("Акт скрытых работ", ((TextView) ak.findViewById(R.id.ak_theme)).getText().toString());
        assertEquals("Иванов Сергей Петрович", ((TextView) ak.findViewById(R.id.ak_taskmaster)).getText().toString());
        assertEquals("Вложенные файлы (2)", ((TextView) ak.findViewById(R.id.ak_files)).getText().toString());

        // the brigadier opens his card
        ak.findViewById(R.id.ak_taskmaster_layout).performClick();
        settle(300);
        assertTrue(top(ak) instanceof CallFragment);
        // clientInfo and type are static fields, so they hold what the most recently shown card
        // set.
        assertEquals("brig-001", CallFragment.clientInfo.getClientID());
        assertEquals(4, CallFragment.type);
        ak.onBackPressed();
        settle(300);

        // both photos are offered to the client; the plan is taken out
        ak.findViewById(R.id.ak_files).performClick();
        settle(300);
        List<CheckBox> boxes = photoBoxes(ak);
        assertEquals(2, boxes.size());
        // Both boxes start checked. Unchecking the second leaves only the first image, which is
        // why ShownFiles below equals SCAN alone.
        assertTrue(boxes.get(0).isChecked() && boxes.get(1).isChecked());
        boxes.get(1).performClick();
        ak.onBackPressed();
        settle(300);

        // Approval is checked in every store: the server record, read set to "1" in akMessages,
        // and the feed row removed both locally and in Firebase. A refusal sets read to "2"
        // instead, as the next test shows.
        ak.findViewById(R.id.message_btn_approve).performClick();
        waitFor("the screen closed", ak::isFinishing);
        Map<String, String> doc = Data.byId(FirmServer.data().messages, "ak-0001");
        assertEquals("true", doc.get("DisplayedAK"));
        assertEquals(SCAN, doc.get("ShownFiles"));
        assertEquals("Запись отображена в Личном кабинете клиента", ShadowToast.getTextOfLatestToast());
        assertEquals("1", stored("akMessages", "read", "ak-0001"));
        assertNull(stored("feed", "ID", "2025-05-12T10:21:00"));
        assertNull(firebase("ClientInfo/cli-001/Lenta/2025-05-12T10:21:00").getValue());
        // onResume is called by hand so the feed rebuilds its list and the removed row is gone.
        feed.onResume();
        assertFalse(inFeed(feed, "Документ АК на модерацию"));
    }

    @Test
    public void anAkMessageNotStoredIsFetchedFromFirebaseAndExcluded() throws Exception {
        FeedFragment feed = openFeed("Козлова Елена Павловна");
        // With the local row deleted, the screen has to fill its fields from Firebase. waitFor
        // covers that asynchronous load.
        MainActivity.DataBase.delete("akMessages", "ID=?", new String[]{"ak-0003"});
        AKMessageActivity ak = open(feed, "Документ АК на модерацию", AKMessageActivity.class);
        TextView theme = (TextView) ak.findViewById(R.id.ak_theme);
        waitFor("the fields", () -> theme.getText().toString().equals("Информация о ходе работ"));
        assertEquals("Сваи завинчены, идёт обвязка.", ((TextView) ak.findViewById(R.id.ak_core)).getText().toString());
        // The message fetched from Firebase is written to akMessages, so its brigadier name can be
        // read back from the table.
        assertEquals("Морозов Алексей Викторович", stored("akMessages", "brigadierFIO", "ak-0003"));
        assertEquals(View.VISIBLE, ak.findViewById(R.id.message_btn_refuse).getVisibility());

        ak.findViewById(R.id.message_btn_refuse).performClick();
        waitFor("the screen closed", ak::isFinishing);
        Map<String, String> doc = Data.byId(FirmServer.data().messages, "ak-0003");
        assertEquals("false", doc.get("DisplayedAK"));
        // A refusal sends DisplayedAK "false" and an empty ShownFiles, whatever images were
        // offered.
        assertEquals("", doc.get("ShownFiles"));
        assertEquals("2", stored("akMessages", "read", "ak-0003"));
        assertNull(firebase("ClientInfo/cli-002/Lenta/2025-05-11T12:01:00").getValue());
    }

    // ---- check lists

    @Test
    public void aCheckListShowsItsTabsAndRouteMapAndIsApprovedWithTheChosenPhotos() throws Exception {
        FeedFragment feed = openFeed("Смирнов Андрей Николаевич");
        CheckListActivity cl = open(feed, "Чек-лист технадзора", CheckListActivity.class);
        ListView data = (ListView) cl.findViewById(R.id.check_message_list);
        // Rows are read by position, so these checks depend on the order in which the check list
        // screen lists its fields.
        assertEquals("Вид чек-листа = Проверка качества работ", row(data, 1));
        assertEquals("Ответственное лицо = Сидорова Анна Викторовна", row(data, 10));
        // without a brigade-without-AS value the route map still has its own row
        assertEquals("Бригада без АС = ", row(data, 13));
        assertEquals("Схема проезда = Посмотреть схему проезда", row(data, 14));
        tapRow(data, 14);
        assertTrue(top(cl) instanceof WebViewFragment);
        // The actual URL is the assertion message. Either the exact plan link or any URL ending in
        // .png passes.
        assertTrue(WebViewFragment.url, WebViewFragment.url.equals(PLAN) || WebViewFragment.url.endsWith(".png"));
        cl.onBackPressed();
        settle(300);

        TabLayout tabs = (TabLayout) cl.findViewById(R.id.check_tabLayout);
        ExpandableListView points = (ExpandableListView) cl.findViewById(R.id.check_message_expand);
        // Each tab swaps the adapter of the same ExpandableListView. The group counts are read
        // right after select, so tab 1 shows 2 groups and tab 2 shows 1.
        tabs.getTabAt(1).select();
        assertEquals(2, points.getExpandableListAdapter().getGroupCount());
        assertEquals("Крепёж по проекту", points.getExpandableListAdapter().getChild(1, 0));
        tabs.getTabAt(2).select();
        assertEquals(1, points.getExpandableListAdapter().getGroupCount());
        assertEquals("Утеплитель", points.getExpandableListAdapter().getChild(0, 1));
        tabs.getTabAt(4).select();
        ListView results = (ListView) cl.findViewById(R.id.check_message_list_more);
        assertEquals("Пожелания клиента = Утеплить межвенцовые швы", row(results, 2));

        // the client is shown the plan only
        tabs.getTabAt(3).select();
        settle(300);
        List<CheckBox> boxes = photoBoxes(cl);
        assertEquals(2, boxes.size());
        // Unchecking the first of the two boxes leaves only the plan, so ShownFiles below equals
        // PLAN.
        boxes.get(0).performClick();
        tabs.getTabAt(0).select();
        cl.findViewById(R.id.message_btn_approve_check_list).performClick();
        waitFor("the screen closed", cl::isFinishing);
        Map<String, String> doc = Data.byId(FirmServer.data().checkLists, "chk-0002");
        assertEquals("true", doc.get("DisplayedAK"));
        assertEquals(PLAN, doc.get("ShownFiles"));
        assertNull(stored("feed", "ID", "2025-05-13T15:31:00"));
        assertNull(firebase("ClientInfo/cli-001/Lenta/2025-05-13T15:31:00").getValue());
    }

    @Test
    public void theFinalMarkIsRolledBackWhenRefusedAndKeptWhenAccepted() throws Exception {
        CheckListActivity cl = objectCheckList("Проверка качества работ");
        ((TabLayout) cl.findViewById(R.id.check_tabLayout)).getTabAt(4).select();
        CheckBox fin = (CheckBox) cl.findViewById(R.id.check_message_finalcheckBox);
        assertEquals(View.VISIBLE, fin.getVisibility());
        assertFalse(fin.isChecked());

        // the server no longer knows the document
        List<Map<String, String>> checkLists = FirmServer.data().checkLists;
        Map<String, String> doc = Data.byId(checkLists, "chk-0002");
        // Removing the record from the server's list makes the update fail. The finally block puts
        // the same map back, so the second half of the test and later tests find it.
        checkLists.remove(doc);
        try {
            fin.performClick();
            // Confirming the dialog sends the change. After the error toast the box must be
            // unchecked again and the screen must stay open.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка"));
            assertFalse(fin.isChecked());
            assertFalse(cl.isFinishing());
        } finally {
            checkLists.add(doc);
        }

        fin.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen closed", cl::isFinishing);
        // doc is the same map that was re-added, so the server's change to Final can be seen
        // through it.
        assertEquals("true", doc.get("Final"));
        assertEquals("Чек-лист изменен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void largeFilesAreAddedToTheCheckListAndSent() throws Exception {
        // Both storage permissions are granted before the upload screen opens and the file is
        // picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CheckListActivity cl = objectCheckList("Проверка качества работ");
        ((TabLayout) cl.findViewById(R.id.check_tabLayout)).getTabAt(3).select();
        settle(300);
        shadowOf(cl).clickMenuItem(R.id.menu_upload_files_item);
        settle(300);
        cl.findViewById(R.id.fragment_upload_big_size_files_add_photo_button).performClick();
        settle(100);
        // Item 1 of the chooser dialog starts a picker for a result. The test answers that request
        // with a file URI through receiveResult.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent picker = shadowOf(cl).peekNextStartedActivityForResult().intent;
        // 300 KB of random bytes from seed 7 give repeatable content. The byte-by-byte comparison
        // with the server's copy proves the whole file arrived.
        byte[] bytes = new byte[300 * 1024];
        new Random(7).nextBytes(bytes);
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "act.pdf");
        Files.write(pdf.toPath(), bytes);
        shadowOf(cl).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        View send = cl.findViewById(R.id.fragment_upload_big_size_files_send_button);
        assertTrue(send.isEnabled());
        send.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // The screen closes as soon as the send is confirmed, while the upload carries on. That is
        // why Files is waited for separately.
        assertTrue(cl.isFinishing());
        Map<String, String> doc = Data.byId(FirmServer.data().checkLists, "chk-0002");
        waitFor("the files of the check list", () -> doc.get("Files").endsWith("/files/act.pdf"));
        assertTrue(java.util.Arrays.equals(bytes, FirmServer.file("act.pdf")));
    }

    // ---- ZNR

    @Test
    public void aZnrShowsItsFieldsFilesAndHistoryAndIsRefusedWithACause() throws Exception {
        FeedFragment feed = openFeed("Смирнов Андрей Николаевич");
        ZNRActivity znr = open(feed, "Заявка на расход на согласование", ZNRActivity.class);
        ListView data = (ListView) znr.findViewById(R.id.znr_fragment_list);
        // Rows 0 and 8 are the number and total fields of the request, read by position.
        assertEquals("Номер = ЗНР-000015", row(data, 0));
        assertEquals("Итого = 35000", row(data, 8));
        assertEquals("Вложенные файлы (1)", ((TextView) znr.findViewById(R.id.znr_fragment_files)).getText().toString());

        znr.findViewById(R.id.znr_fragment_negotiation).performClick();
        settle(300);
        assertTrue(top(znr) instanceof ZNRNegotiationFragment);
        ListView history = laidOut((ListView) znr.findViewById(R.id.list_view));
        // Child 1 of the negotiation history list is checked for its name and its status.
        assertEquals("Волкова Мария Сергеевна", ((TextView) history.getChildAt(1).findViewById(R.id.negotiation_name)).getText().toString());
        assertEquals("Согласовано", ((TextView) history.getChildAt(1).findViewById(R.id.negotiation_status)).getText().toString());
        znr.onBackPressed();
        settle(300);

        // no cause, no refusal
        Map<String, String> doc = Data.byId(FirmServer.data().znrs, "znr-0001");
        // With no cause typed, confirming only shows a toast, and the server status stays
        // unchanged.
        znr.findViewById(R.id.znr_fragment_btn_refuse).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("Укажите причину отказа", ShadowToast.getTextOfLatestToast());
        assertEquals("На согласовании", doc.get("Status"));

        znr.findViewById(R.id.znr_fragment_btn_refuse).performClick();
        // StandIns.find looks through the dialog's window for its EditText, which holds the cause
        // of the refusal.
        StandIns.find(dialog().getWindow().getDecorView(), EditText.class).setText("Кран уже оплачен");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen closed", znr::isFinishing);
        assertEquals("Отклонена", doc.get("Status"));
        assertTrue(doc.get("Comment").endsWith("причина отказа: Кран уже оплачен"));
        // Negotiation is a record whose fields are joined by !;!. Only its leading fields are
        // compared, so the value after them may be anything.
        assertTrue(doc.get("Negotiation").startsWith("emp-001!;!Петров Пётр Петрович!;!0!;!"));
        assertEquals("2", stored("znrMessages", "read", "znr-0001"));
        assertNull(firebase("ClientInfo/cli-001/Lenta/2025-05-10T11:05:00").getValue());
    }

    @Test
    public void aNewZnrArrivingInTheFeedIsFetchedFromFirebaseAndConfirmed() throws Exception {
        FeedFragment feed = openFeed("Козлова Елена Павловна");
        // a new request on the server, pushed to Firebase with its feed item
        Data.add(FirmServer.data().znrs, "ID", "znr-0002", "Status", "На согласовании", "Comment", "",
                "Negotiation", "emp-001!;!Петров Пётр Петрович!;!2!;!0001-01-01T00:00:00");
        Map<String, Object> znrNode = new HashMap<>();
        znrNode.put("Number", "ЗНР-000021");
        znrNode.put("MadeID", "emp-005");
        znrNode.put("MadeFIO", "Соколов Дмитрий Ильич");
        znrNode.put("Total", "12000");
        znrNode.put("Files", "");
        znrNode.put("Negotiation", "emp-001!;!Петров Пётр Петрович!;!2!;!0001-01-01T00:00:00");
        // The request body goes under Znr/<id> and its feed item under Lenta/<key>. The request is
        // not in the local table, so the screen has to take its fields from this node.
        FirebaseDatabase.getInstance().getReference("ClientInfo/cli-002/Znr/znr-0002").updateChildren(znrNode);
        String key = "2025-05-15T10:00:00";
        pushFeedItem("cli-002", key, "znr-0002", "Znr", "Новая заявка на расход");

        ZNRActivity znr = open(feed, "Новая заявка на расход", ZNRActivity.class);
        ListView data = (ListView) znr.findViewById(R.id.znr_fragment_list);
        // The adapter stays null until the Firebase data arrives, so the wait checks it before
        // reading a row.
        waitFor("the fields", () -> data.getAdapter() != null && row(data, 0).equals("Номер = ЗНР-000021"));
        assertEquals("Составил = Соколов Дмитрий Ильич", row(data, 1));

        znr.findViewById(R.id.znr_fragment_btn_confirm).performClick();
        waitFor("the screen closed", znr::isFinishing);
        Map<String, String> doc = Data.byId(FirmServer.data().znrs, "znr-0002");
        assertEquals("Согласована", doc.get("Status"));
        assertEquals("Заявка согласована", ShadowToast.getTextOfLatestToast());
        // Confirming sets read to "1" in znrMessages and removes the feed item from both Firebase
        // and the feed table.
        assertEquals("1", stored("znrMessages", "read", "znr-0002"));
        assertNull(firebase("ClientInfo/cli-002/Lenta/" + key).getValue());
        assertNull(stored("feed", "ID", key));
    }

    // ---- an object's documents, only read

    @Test
    public void anObjectsDocumentsOpenOnlyToBeReadAlsoAfterOneWasOpenedForApproval() throws Exception {
        // a fresh start: nothing opened from a feed yet
        CheckListActivity.ClientID = null;
        // CheckListActivity keeps these as static fields. Clearing them makes the test start the
        // same way whichever tests ran before it.
        CheckListActivity.FlagSoglCheckList = false;
        FeedFragment feed = openFeed("Смирнов Андрей Николаевич");
        MainActivity main = (MainActivity) feed.getActivity();
        ObjectInfo object = ContentProvider.getObjectInfo("obj-001");

        CheckListActivity cl = openDocument(main, 2, object.getListCheckIDs(), "ПТ", CheckListActivity.class);
        assertEquals("Одобрен = Да", row((ListView) cl.findViewById(R.id.check_message_list), 0));
        // Opened from the object's list, the check list hides its approve button.
        assertEquals(View.GONE, cl.findViewById(R.id.message_btn_approve_check_list).getVisibility());
        cl.onBackPressed();
        main.onBackPressed();
        settle(300);

        // a new feed item about it: opened for approval, then left with Back
        pushFeedItem("cli-001", "2025-05-15T11:00:00", "chk-0001", "Check", "Чек-лист принят");
        CheckListActivity approval = open(feed, "Чек-лист принят", CheckListActivity.class);
        assertEquals(View.VISIBLE, approval.findViewById(R.id.message_btn_approve_check_list).getVisibility());
        approval.onBackPressed();

        // Reopening the check list from the object's list after its approval screen was left with
        // Back must still hide the button. This checks that the static state set by the feed does
        // not carry over.
        cl = openDocument(main, 2, object.getListCheckIDs(), "ПТ", CheckListActivity.class);
        assertEquals(View.GONE, cl.findViewById(R.id.message_btn_approve_check_list).getVisibility());
        cl.onBackPressed();
        main.onBackPressed();
        settle(300);

        // Type 0 shows the object's messages instead of its check lists.
        AKMessageActivity ak = openDocument(main, 0, object.getListMessagesIDs(), "Акт скрытых работ", AKMessageActivity.class);
        assertEquals("Кузнецов Олег Игоревич", ((TextView) ak.findViewById(R.id.ak_compose)).getText().toString());
        assertEquals(View.GONE, ak.findViewById(R.id.message_btn_approve).getVisibility());
        ak.findViewById(R.id.ak_files).performClick();
        settle(300);
        // Read-only, the image cells also hide their "show to the client" boxes.
        assertEquals(View.GONE, photoBoxes(ak).get(0).getVisibility());
    }
}
