/*
 * Robolectric tests of the work that runs while a user is signed in. One part is the directory
 * refresh that ContentProvider.UpdateClientLoading starts. The other is the loading of documents
 * that are announced in Firebase through SystemsEvent and Lenta nodes. Each test changes the
 * FirmServer data or writes Firebase nodes, then polls MainActivity.DataBase with waitFor until
 * the expected rows appear. The stamp in lastUpdateClient serves as the sign that one refresh has
 * finished. The last test also cuts the network through the ConnectivityManager shadow and
 * restores it.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import firmserver.Data;
import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.FireBaseLoader;

/** While logged in: the hourly refresh of the contact directories and the documents announced in Firebase. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    private static String rows(String table, String id) {
        // Every row with this contactID is read. A duplicate shows up as a repeated "name |
        // manager;" pair, and a removed contact as an empty string.
        Cursor c = MainActivity.DataBase.rawQuery("SELECT contactFIO, responsibleManager FROM " + table + " WHERE contactID=?", new String[]{id});
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(" | ").append(c.getString(1)).append(";");
        c.close();
        return s.toString();
    }

    private static String stamp() {
        Cursor c = MainActivity.DataBase.rawQuery("SELECT date FROM lastUpdateClient", null);
        // Only the first row is read. With no row at all the result is empty, so any stamp written
        // later counts as a change.
        String s = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return s;
    }

    /** One run of what RunUpdateClient's hourly timer starts. */
    private static void refresh() throws Exception {
        // The stamp is taken before the run starts, so the wait ends only once this run has
        // written a new one. A run that leaves the stamp unchanged makes waitFor time out.
        String before = stamp();
        ContentProvider.UpdateClientLoading();
        waitFor("the refresh", () -> !stamp().equals(before));
    }

    @Test
    public void theHourlyRefreshUpdatesTheDirectoriesWithoutDuplicates() throws Exception {
        StandIns.signIn("petrov", "123456");
        // The starting counts are 5 employees and 2 brigadiers, and the refresh below must keep
        // both counts.
        waitFor("the directories", () -> StandIns.count("employees") == 5 && StandIns.count("brigadirs") == 2);

        // changes made in 1C after the last refresh
        Data data = FirmServer.data();
        // An Updated value far in the future makes each change newer than any stamp a refresh
        // could have stored.
        String later = "2999-01-01T00:00:00";
        Map<String, String> accountant = Data.byId(data.employees, "emp-004");
        accountant.put("Position", "Загородное строительство,ЦФО Москва,Бухгалтерия,Главный бухгалтер");
        accountant.put("Updated", later);
        Data.byId(data.employees, "emp-005").put("Dismissed", "true");
        Data.byId(data.employees, "emp-005").put("Updated", later);
        Data.add(data.employees, "ID", "emp-007", "FIO", "Егоров Павел Андреевич", "Foto", "https://foto.photohost.example/files/avatar-blue.png", "Phone", "+7 (916) 000 11 22",
                "Position", "Загородное строительство,ЦФО Москва,Отдел продаж,Менеджер проекта", "Dismissed", "false", "Updated", later);
        Data.byId(data.brigadirs, "brig-002").put("Phone", "+7 (903) 999 88 77");
        Data.byId(data.brigadirs, "brig-002").put("Updated", later);

        // Two runs in a row check that the second run writes no copies of what the first one
        // stored. settle gives the first run time to finish its writes.
        refresh();
        settle(1000);
        refresh();

        assertEquals("Волкова Мария Сергеевна | Загородное строительство,ЦФО Москва,Бухгалтерия,Главный бухгалтер;", rows("employees", "emp-004"));
        assertEquals("", rows("employees", "emp-005"));
        assertEquals("Егоров Павел Андреевич | Загородное строительство,ЦФО Москва,Отдел продаж,Менеджер проекта;", rows("employees", "emp-007"));
        // One employee is dismissed and one added, so the count stays at 5.
        assertEquals(5, StandIns.count("employees"));
        assertEquals(2, StandIns.count("brigadirs"));
    }

    private static DatabaseReference client(String path) {
        return FirebaseDatabase.getInstance().getReference("ClientInfo").child(path);
    }

    private static String value(String sql, String id) {
        Cursor c = MainActivity.DataBase.rawQuery(sql, new String[]{id});
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    private static Map<String, Object> akMessage(String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("Contract", "Договор № 101 от 10.03.2025");
        m.put("Stage", "Стены и перекрытия");
        m.put("MessageType", "Акт скрытых работ");
        m.put("AuthorID", "emp-003");
        m.put("AuthorFIO", "Кузнецов Олег Игоревич");
        m.put("Message", text);
        return m;
    }

    /** What 1C writes to announce a changed document: a SystemsEvent naming it. */
    private static void announce(String clientId, String key, String docId, String type) {
        Map<String, Object> event = new HashMap<>();
        event.put("ID", docId);
        event.put("Type", type);
        // setValue replaces the whole SystemsEvent node with just the ID and Type fields.
        client(clientId + "/SystemsEvent/" + key).setValue(event);
    }

    private static void signedInAndListening() throws Exception {
        StandIns.signIn("petrov", "123456");
        // The wait ends once the loader reports a finished status for both clients, so the
        // documents written next arrive after the initial load.
        waitFor("the clients' listeners", () -> FireBaseLoader.getInstance().GetStatusFinishClientToProgressLoad("cli-001", false)
                && FireBaseLoader.getInstance().GetStatusFinishClientToProgressLoad("cli-002", false));
        settle(500);
    }

    @Test
    public void documentsAnnouncedInFirebaseAreFetchedIntoTheDatabase() throws Exception {
        signedInAndListening();

        client("cli-001/Archiv/ak-0100").setValue(akMessage("Смонтирована кровля"));
        // The AK message is announced with type "Moder". The later test announces its messages
        // with "Arch".
        announce("cli-001", "ev-100", "ak-0100", "Moder");

        Map<String, Object> znr = new HashMap<>();
        znr.put("Number", "ЗНР-000042");
        znr.put("TextPayment", "Оплата кровельного материала");
        znr.put("Status", "На согласовании");
        client("cli-002/Znr/znr-0100").setValue(znr);
        Map<String, Object> item = new HashMap<>();
        item.put("Client", "cli-002");
        item.put("Source", "znr-0100");
        item.put("SourceType", "Znr");
        item.put("AuthorID", "emp-005");
        item.put("Author", "Соколов Дмитрий Ильич");
        item.put("Message", "Заявка на оплату ЗНР-000042");
        item.put("Recipient", "emp-001;emp-005");
        item.put("Read", "");
        // The Lenta key is the current time in the format the feed table uses as its ID. The
        // TextEvent check below looks it up by this key.
        String key = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        client("cli-002/Lenta/" + key).setValue(item);

        waitFor("the documents", () -> value("SELECT mMessage FROM akMessages WHERE ID=?", "ak-0100") != null
                && value("SELECT number FROM znrMessages WHERE ID=?", "znr-0100") != null);
        assertEquals("Смонтирована кровля", value("SELECT mMessage FROM akMessages WHERE ID=?", "ak-0100"));
        assertEquals("ЗНР-000042", value("SELECT number FROM znrMessages WHERE ID=?", "znr-0100"));
        assertEquals("Заявка на оплату ЗНР-000042", value("SELECT TextEvent FROM feed WHERE ID=?", key));
        // Loading these documents leaves the eventkde table empty.
        assertEquals(0, StandIns.count("eventkde"));
    }

    @Test
    public void aBatchOfAnnouncementsOrAMomentOfflineLosesNoDocument() throws Exception {
        signedInAndListening();

        // more than one run takes (5)
        for (int i = 1; i <= 6; i++) {
            client("cli-001/Archiv/ak-020" + i).setValue(akMessage("Акт " + i));
            announce("cli-001", "ev-20" + i, "ak-020" + i, "Arch");
        }
        // LIKE 'ak-020%' matches ak-0201 to ak-0206, so the count reaches "6" only when none of
        // the batch was skipped.
        waitFor("six documents", () -> value("SELECT count(*) FROM akMessages WHERE ID LIKE ?", "ak-020%").equals("6"));

        // the connection drops just as one is announced, and comes back
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        client("cli-001/Archiv/ak-0301").setValue(akMessage("Акт при обрыве связи"));
        announce("cli-001", "ev-301", "ak-0301", "Arch");
        // A null active network makes the app see no connection for 3 seconds. Then the network is
        // restored and another document is announced.
        shadowOf(cm).setActiveNetworkInfo(null);
        settle(3000);
        shadowOf(cm).setActiveNetworkInfo(network);
        client("cli-001/Archiv/ak-0302").setValue(akMessage("Акт после связи"));
        announce("cli-001", "ev-302", "ak-0302", "Arch");
        // The IN list binds ak-0301 and names ak-0302 inline. A count of "2" means both arrived,
        // including the one announced as the connection dropped.
        waitFor("both documents", () -> value("SELECT count(*) FROM akMessages WHERE ID IN (?, 'ak-0302')", "ak-0301").equals("2"));
    }
}
