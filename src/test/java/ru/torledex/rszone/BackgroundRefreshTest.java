package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import firmserver.Data;
import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;

/** While logged in: the hourly refresh of the contact directories and the documents announced in Firebase. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    private static String rows(String table, String id) {
        Cursor c = MainActivity.DataBase.rawQuery("SELECT contactFIO, responsibleManager FROM " + table + " WHERE contactID=?", new String[]{id});
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(" | ").append(c.getString(1)).append(";");
        c.close();
        return s.toString();
    }

    private static String stamp() {
        Cursor c = MainActivity.DataBase.rawQuery("SELECT date FROM lastUpdateClient", null);
        String s = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return s;
    }

    /** One run of what RunUpdateClient's hourly timer starts. */
    private static void refresh() throws Exception {
        String before = stamp();
        ContentProvider.UpdateClientLoading();
        waitFor("the refresh", () -> !stamp().equals(before));
    }

    @Test
    public void theHourlyRefreshUpdatesTheDirectoriesWithoutDuplicates() throws Exception {
        StandIns.signIn("petrov", "123456");
        waitFor("the directories", () -> StandIns.count("employees") == 5 && StandIns.count("brigadirs") == 2);

        // changes made in 1C after the last refresh
        Data data = FirmServer.data();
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

        refresh();
        settle(1000);
        refresh();

        assertEquals("Волкова Мария Сергеевна | Загородное строительство,ЦФО Москва,Бухгалтерия,Главный бухгалтер;", rows("employees", "emp-004"));
        assertEquals("", rows("employees", "emp-005"));
        assertEquals("Егоров Павел Андреевич | Загородное строительство,ЦФО Москва,Отдел продаж,Менеджер проекта;", rows("employees", "emp-007"));
        assertEquals(5, StandIns.count("employees"));
        assertEquals(2, StandIns.count("brigadirs"));
    }
}
