/*
 * Walks from the clients list through a client's card into the tree of objects, contracts and
 * stages, and into each detail screen. It checks what those screens show and what they send to
 * FirmServer. Each test signs in afresh in setUp. The helpers top(), text() and tap() act on
 * whichever fragment is on top of MainActivity, and tap() and back() settle 300 ms so fragment
 * changes finish before the next lookup. Uploads go through pick(), which answers the file chooser
 * with a temporary copy of a scan. Server state is read back from FirmServer.data() lists with
 * Data.byId and Data.where, and alerts are found with dialog() and showing() by their title.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import firmserver.Data;
import firmserver.FirmServer;
import ru.torledex.rszone.activities.AKMessageActivity;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.Document;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.fragments.DocsObjectListFragment;
import ru.torledex.rszone.fragments.EditCommentFragment;
import ru.torledex.rszone.fragments.ImagesFragment;
import ru.torledex.rszone.fragments.KDECheckListfragment;
import ru.torledex.rszone.fragments.KDEContractFragment;
import ru.torledex.rszone.fragments.KDEFragment;
import ru.torledex.rszone.fragments.KDEObjectFragment;
import ru.torledex.rszone.fragments.KDEObjectSettingsFragment;
import ru.torledex.rszone.fragments.KDEStageFragment;
import ru.torledex.rszone.fragments.ListNumbersFragment;
import ru.torledex.rszone.fragments.WebViewFragment;

/** Objects, contracts and stages of a client, reached from the client card. */
@RunWith(RobolectricTestRunner.class)
public class KdeTest {

    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    /**
     * This is reassigned whenever a test calls StandIns.recreate(), so the helpers always reach
     * the current activity through it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts signed in as petrov, with MainActivity showing the clients list.
        main = StandIns.signIn("petrov", "123456");
    }

    /**
     * This is looked up on each call, since the top fragment changes with every tap and back.
     */
    private Fragment top() {
        return StandIns.top(main);
    }

    private TextView text(int id) {
        // The top fragment must already have a view. Callers settle after each navigation so the
        // view exists.
        return (TextView) top().getView().findViewById(id);
    }

    private void tap(int id) throws Exception {
        top().getView().findViewById(id).performClick();
        settle(300);
    }

    private void back() throws Exception {
        main.onBackPressed();
        settle(300);
    }

    /** Client cli-001 in the clients list, its feed, the client card from the menu, its objects row. */
    private ListView openObjects() throws Exception {
        ListView clients = (ListView) main.findViewById(R.id.clients_list_view);
        waitFor("the clients", () -> clients.getAdapter() != null && clients.getAdapter().getCount() >= 2);
        clients.performItemClick(null, 0, 0);
        settle(300);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_tool));
        settle(300);
        top().getView().findViewById(R.id.client_ll_objects).performClick();
        settle(300);
        assertTrue(top() instanceof KDEFragment);
        ListView tree = (ListView) top().getView().findViewById(R.id.list_view);
        // The tree's adapter is not set straight away, so it is waited for rather than read at
        // once.
        waitFor("the tree", () -> tree.getAdapter() != null);
        return tree;
    }

    /**
     * In the tree, row 0 opens an object screen, row 1 a contract screen, and rows 2 and 3 stage
     * screens.
     */
    private void openRow(int row) throws Exception {
        ListView tree = openObjects();
        tree.performItemClick(null, row, row);
        settle(300);
    }

    /** The alert shown last (progress dialogs aside). */
    private static AlertDialog dialog() {
        // Walks the shown dialogs from newest to oldest and skips any that is not a support
        // AlertDialog. It returns null when there is none.
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return null;
    }

    private static boolean showing(int title) {
        AlertDialog d = dialog();
        // An alert that is no longer showing counts as absent. Its alertTitle text is compared
        // with the resolved string.
        TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.alertTitle);
        return t != null && RuntimeEnvironment.getApplication().getString(title).equals(t.getText().toString());
    }

    /** In the open picker: "add photo", and the file chooser gives back a copy of a scan. */
    private File pick() throws Exception {
        assertTrue("no picker", dialog() != null && dialog().isShowing() && dialog().getListView() != null);
        // Item 1 of the picker is the add-photo entry. It starts an activity for result, which is
        // answered below.
        dialog().getListView().performItemClick(null, 1, 1);
        settle(200);
        File scan = File.createTempFile("scan", ".jpg");
        scan.deleteOnExit();
        // The scan is copied from stubs/server-files under the working directory into a fresh temp
        // file. Each pick therefore uploads a file with its own name, which url() builds on.
        Files.copy(Paths.get("stubs/server-files/doc-scan.jpg"), scan.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scan)));
        return scan;
    }

    private static String url(File file) {
        // The expected link is FirmServer.base() plus /files/ plus the temp file's name, so the
        // server must keep the uploaded name.
        return FirmServer.base() + "/files/" + file.getName();
    }

    @Test
    public void theTreeComesFromTheDatabaseOrElseFromFirebase() throws Exception {
        ListView tree = openObjects();
        // The tree has five rows when read from the local kde table. Row 1 is the contract and row
        // 4 the last entry.
        assertEquals(5, tree.getAdapter().getCount());
        assertEquals("Договор № 101 от 10.03.2025", ((KDE) tree.getAdapter().getItem(1)).getName());
        assertEquals("Кровля", ((KDE) tree.getAdapter().getItem(4)).getName());

        back();
        // Removing this client's rows from the kde table makes the next open fetch the tree from
        // Firebase. The result must again be five rows, with item 3 of type 2.
        MainActivity.DataBase.delete("kde", "contactID=?", new String[]{"cli-001"});
        top().getView().findViewById(R.id.client_ll_objects).performClick();
        settle(300);
        ListView again = (ListView) top().getView().findViewById(R.id.list_view);
        waitFor("the tree from Firebase", () -> again.getAdapter() != null && again.getAdapter().getCount() == 5);
        assertEquals(2, ((KDE) again.getAdapter().getItem(3)).getType());
    }

    @Test
    public void anObjectShowsItsDataMapDocumentsAndMessagesAndTakesNewCoordinates() throws Exception {
        openRow(0);
        assertTrue(top() instanceof KDEObjectFragment);
        assertEquals("Московская обл., Истринский р-н, д. Берёзки, уч. 12", text(R.id.kde_object_address).getText().toString());

        // Robolectric has no maps app, so one is registered for ACTION_VIEW on geo: URIs. The tap
        // then starts a chooser whose EXTRA_INTENT carries a geo query built from the stored
        // latitude and longitude.
        ComponentName maps = new ComponentName("maps.app", "maps.app.Map");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        tap(R.id.kde_object_fragment_coordinate_layout);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent map = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:0,0?q=55.912345,36.854321", map.getDataString());

        tap(R.id.kde_objects_files);
        assertTrue(top() instanceof DocsObjectListFragment);
        // DocsObjectListFragment keeps its documents in a static list, which is read directly
        // here.
        assertEquals(2, DocsObjectListFragment.list.size());
        back();

        // messages and check lists of the object, from the server
        waitFor("the object's messages", () -> ContentProvider.getObjectInfoDB("obj-001").getListMessagesIDs().size() == 2);
        settle(300);
        tap(R.id.kde_object_messages);
        ListView messages = (ListView) top().getView().findViewById(R.id.list_view);
        assertTrue(top() instanceof KDECheckListfragment);
        assertEquals("Акт скрытых работ", ((Document) messages.getAdapter().getItem(0)).getMainText());
        messages.performItemClick(null, 0, 0);
        // The started AKMessageActivity is obtained through StandIns.next and finished, which puts
        // main back on top.
        AKMessageActivity ak = StandIns.next(main, AKMessageActivity.class);
        assertEquals("ak-0001", AKMessageActivity.documentID);
        assertEquals("cli-001", AKMessageActivity.ClientID);
        ak.finish();
        back();

        // On an object screen, the filter menu item opens the settings fragment. It shows the old
        // coordinates beside fields for new ones.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_filter));
        settle(300);
        assertTrue(top() instanceof KDEObjectSettingsFragment);
        assertEquals("55.912345", text(R.id.fragment_kdeobject_settings_coordinates_latitude_old).getText().toString());
        assertEquals("36.854321", text(R.id.fragment_kdeobject_settings_coordinates_longitude_old).getText().toString());
        ((EditText) text(R.id.fragment_kdeobject_settings_coordinates_latitude)).setText("55.9123");
        ((EditText) text(R.id.fragment_kdeobject_settings_coordinates_longitude)).setText("36.8543");
        tap(R.id.fragment_kdeobject_settings_send_button);
        // The alert's positive button sends the new coordinates. The object screen must come back
        // showing the pair joined by one space, and FirmServer must hold that same string.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the object screen again", () -> top() instanceof KDEObjectFragment
                && text(R.id.kde_object_coordinate).getText().toString().equals("55.9123 36.8543"));
        assertEquals("55.9123 36.8543", Data.byId(FirmServer.data().objects, "obj-001").get("Coordinates"));

        // the check lists, still there after a rotation
        tap(R.id.kde_object_check_lists);
        // Recreation replaces the activity, so main is reassigned. The check-list fragment must
        // come back with both of its rows.
        main = StandIns.recreate();
        ListView checks = (ListView) top().getView().findViewById(R.id.list_view);
        assertEquals(2, checks.getAdapter().getCount());
        checks.performItemClick(null, 1, 1);
        StandIns.next(main, CheckListActivity.class);
        assertEquals("chk-0002", CheckListActivity.documentID);
    }

    @Test
    public void aContractOpensItsDocumentsAndTakesTheActAndTheQuestionnaire() throws Exception {
        openRow(1);
        assertTrue(top() instanceof KDEContractFragment);
        assertEquals("4500000", text(R.id.kde_contract_cost).getText().toString());
        tap(R.id.kde_contract_contract);
        assertTrue(top() instanceof WebViewFragment);
        // The contract document opens in WebViewFragment with the link from the data unchanged.
        assertEquals("https://foto.photohost.example/files/doc-scan.jpg", WebViewFragment.url);
        back();

        tap(R.id.kde_contract_act);
        File act = pick();
        waitFor("the act stored", () -> showing(R.string.link_success_anketa));
        // The act is uploaded and linked to dog-001 under the temp file's name. The label check
        // comes before OK, while the success alert is still up.
        assertEquals(url(act), Data.byId(FirmServer.data().contracts, "dog-001").get("ActLink"));
        assertEquals(main.getString(R.string.act), text(R.id.kde_contract_act).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a questionnaire recognised, rejected (the picker comes back), one recognised after the screen
        // turned (the late score is let go), then one accepted
        tap(R.id.kde_contract_anketa);
        File first = pick();
        waitFor("the score to confirm", () -> showing(R.string.link_success_confirm_anketa));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the picker again", () -> dialog().isShowing() && dialog().getListView() != null);
        // Declining the score marks that uploaded profile as deleted on the server and shows the
        // picker again, which is then cancelled.
        assertEquals("deleted", Data.where(FirmServer.data().profiles, "FileLink", url(first)).get(0).get("State"));
        dialog().cancel();
        settle(300);
        tap(R.id.kde_contract_anketa);
        File turned = pick();
        waitFor("the upload", () -> !Data.where(FirmServer.data().profiles, "FileLink", url(turned)).isEmpty());
        settle(300);
        // The activity is recreated after this upload. Eleven seconds of settling and a drain then
        // let the pending work finish before the next attempt.
        main = StandIns.recreate();
        settle(11000);
        StandIns.drain();
        tap(R.id.kde_contract_anketa);
        pick();
        waitFor("the score to confirm", () -> showing(R.string.link_success_confirm_anketa));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the questionnaire saved", () -> showing(R.string.link_success_save_anketa));
        // The button label after saving must quote this contract's AverageScore from the server,
        // in the form "label (средний балл N)".
        Map<String, String> contract = Data.byId(FirmServer.data().contracts, "dog-001");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals(main.getString(R.string.anketa) + " (средний балл " + contract.get("AverageScore") + ")",
                text(R.id.kde_contract_anketa).getText().toString());
    }

    @Test
    public void aStageShowsItsPeopleTakesACommentListsNumbersAndTakesTheRunListAndTheQuestionnaire() throws Exception {
        openRow(2);
        tap(R.id.kde_stage_files);
        assertTrue(top() instanceof ImagesFragment);
        // ImagesFragment.message holds the stage's file links, in order, joined by !;!.
        assertEquals("https://foto.photohost.example/files/plan.png!;!https://foto.photohost.example/files/doc-scan.jpg", ImagesFragment.message);
        back();
        // Two backs: from the images to the stage, then from the stage to the tree, so that row 3
        // can be opened.
        back();
        ListView tree = (ListView) top().getView().findViewById(R.id.list_view);
        tree.performItemClick(null, 3, 3);
        settle(300);
        assertTrue(top() instanceof KDEStageFragment);
        assertEquals("Стены и перекрытия", text(R.id.kde_stage_name).getText().toString());
        assertEquals("Кузнецов Олег Игоревич", text(R.id.kde_stage_foreman).getText().toString());
        assertEquals("Иванов Сергей Петрович", text(R.id.kde_stage_brigadir).getText().toString());

        tap(R.id.kde_stage_comment);
        assertTrue(top() instanceof EditCommentFragment);
        ((EditText) text(R.id.edit_comment_edit)).setText("Второй этаж собран.");
        tap(R.id.edit_comment_button);
        waitFor("the stage again", () -> top() instanceof KDEStageFragment);
        // The comment must be saved on stg-002 on the server, the stage that row 3 opened.
        assertEquals("Второй этаж собран.", Data.byId(FirmServer.data().stages, "stg-002").get("Comment"));

        tap(R.id.kde_stage_expenses);
        assertTrue(top() instanceof ListNumbersFragment);
        // The expenses list shows document numbers as plain strings.
        assertEquals("ЗНР-000015", ((ListView) top().getView().findViewById(R.id.list_view)).getAdapter().getItem(0));
        back();

        tap(R.id.kde_stage_run);
        pick();
        waitFor("the run list stored", () -> showing(R.string.link_success_anketa));
        // The expected run-list link is built from the Name of the newest upload that FirmServer
        // recorded, not from the picked file.
        java.util.List<Map<String, String>> uploads = FirmServer.data().uploads;
        assertEquals(FirmServer.base() + "/files/" + uploads.get(uploads.size() - 1).get("Name"),
                Data.byId(FirmServer.data().stages, "stg-002").get("RunListLink"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        tap(R.id.kde_stage_anketa);
        File anketa = pick();
        waitFor("the score to confirm", () -> showing(R.string.link_success_confirm_anketa));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the questionnaire saved", () -> showing(R.string.link_success_save_anketa));
        // The questionnaire link keeps the picked file's name, the way url() builds it.
        assertEquals(url(anketa), Data.byId(FirmServer.data().stages, "stg-002").get("AnketaLink"));
    }
}
