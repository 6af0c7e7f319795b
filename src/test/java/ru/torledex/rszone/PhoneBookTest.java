/*
 * Checks the employees tab, the user's own profile and an employee's card with its call-back and
 * call-record entries, against the in-process FirmServer and the rendered views. The phone book is
 * a RecyclerView that is measured and laid out by hand so its rows exist to read. The tests select
 * main tabs through the static tab layout on ClientsFragment and reach the shown card through
 * top(main). Search filtering, a call-back request's fields, refusing a call to oneself and the
 * profile fields are each asserted.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static ru.torledex.rszone.ClientCardTest.confirm;
import static ru.torledex.rszone.ClientCardTest.last;
import static ru.torledex.rszone.ClientCardTest.text;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.top;
import static ru.torledex.rszone.StandIns.waitFor;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.fragments.CallFragment;
import ru.torledex.rszone.fragments.ClientsFragment;

/** The "Сотрудники" tab (the phone book and an employee's card) and the user's profile on the "Данные" tab. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    /**
     * Robolectric does not lay out the RecyclerView on its own, so measuring and laying it out in
     * a 1000 by 3000 box binds its rows. Only rows that fit in that box are counted.
     */
    private static List<String> names(RecyclerView book) {
        book.measure(0, 0);
        book.layout(0, 0, 1000, 3000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < book.getChildCount(); i++) names.add(text(book.getChildAt(i), R.id.adressbook_first_last_name));
        return names;
    }

    private static RecyclerView openPhoneBook(MainActivity main) throws Exception {
        // Tab 1 of the main tab layout is the employees tab, tab 2 the data tab.
        ClientsFragment.MainTabLayout.getTabAt(1).select();
        settle(300);
        return (RecyclerView) main.findViewById(R.id.phonebook_list_view);
    }

    @Test
    public void theEmployeesAreListedOnceSortedFoundByTheSearchAndRungBack() throws Exception {
        MainActivity main = StandIns.signIn("petrov", "123456");
        // the periodic contact update stores every employee a second time
        ContentProvider.UpdateClientLoading();
        // The wait ends once the lastUpdateClient counter is above zero, so the list below is read
        // after the second store of the employees.
        waitFor("the contact update", () -> StandIns.count("lastUpdateClient") > 0);
        RecyclerView book = openPhoneBook(main);
        // Five names, each once and sorted, show that storing the employees twice adds no
        // duplicates.
        assertEquals(Arrays.asList("Волкова Мария Сергеевна", "Кузнецов Олег Игоревич", "Петров Пётр Петрович",
                "Сидорова Анна Викторовна", "Соколов Дмитрий Ильич"), names(book));

        // setQuery with submit false filters as the text changes; the lower-case fragment matches
        // one name.
        StandIns.find(main.getWindow().getDecorView(), SearchView.class).setQuery("кузн", false);
        settle(300);
        assertEquals(Collections.singletonList("Кузнецов Олег Игоревич"), names(book));

        // as the brigadier's card of an AK message leaves it
        CallFragment.type = 4;
        book.getChildAt(0).performClick();
        settle(300);
        View card = top(main).getView();
        assertEquals("Кузнецов Олег Игоревич", text(card, R.id.client_list_header_info_name));
        assertEquals("Отдел: Производственный отдел", text(card, R.id.client_list_header_info_group));
        assertEquals("Должность: Прораб", text(card, R.id.client_list_header_info_position));

        ListView menu = (ListView) card.findViewById(R.id.call_listView);
        int placed = FirmServer.data().callsPlaced.size();
        // Item 1 of the card's menu asks for a call-back and needs a confirmation; the size taken
        // beforehand lets the wait spot the new request.
        menu.performItemClick(null, 1, 1);
        confirm();
        waitFor("the call-back request", () -> FirmServer.data().callsPlaced.size() > placed);
        assertEquals("emp-003", last(FirmServer.data().callsPlaced).get("ContactID"));
        // ContactType "3" is sent while CallFragment.type is 4 from above.
        assertEquals("3", last(FirmServer.data().callsPlaced).get("ContactType"));
        assertEquals("+7 (900) 100 00 03", last(FirmServer.data().callsPlaced).get("Phone"));

        // Item 3 opens the employee's call records; the single record shows a duration of
        // 00:01:05.
        menu.performItemClick(null, 3, 3);
        settle(300);
        ListView records = (ListView) top(main).getView().findViewById(R.id.list_view);
        waitFor("the records", () -> records.getAdapter() != null);
        assertEquals(1, records.getAdapter().getCount());
        assertEquals("00:01:05", text(records.getAdapter().getView(0, null, records), R.id.record_item_timecall));
    }

    @Test
    public void theUserIsNotRungBackToHimself() throws Exception {
        MainActivity main = StandIns.signIn("petrov", "123456");
        RecyclerView book = openPhoneBook(main);
        // The user's own row is found by name, since its position depends on the sort.
        book.getChildAt(names(book).indexOf("Петров Пётр Петрович")).performClick();
        settle(300);
        int placed = FirmServer.data().callsPlaced.size();
        ((ListView) top(main).getView().findViewById(R.id.call_listView)).performItemClick(null, 1, 1);
        confirm();
        settle(300);
        // Calling oneself shows a toast and sends no request, so the count stays the same.
        assertEquals("Вы не можете позвонить самому себе", ShadowToast.getTextOfLatestToast());
        assertEquals(placed, FirmServer.data().callsPlaced.size());
    }

    @Test
    public void theDataTabShowsTheUsersProfile() throws Exception {
        MainActivity main = StandIns.signIn("petrov", "123456");
        ClientsFragment.MainTabLayout.getTabAt(2).select();
        settle(300);
        // The data tab shows the signed-in user's own profile, with a visible photo.
        View profile = main.findViewById(R.id.clients_fragment_settings_layout);
        assertEquals("Петров Пётр Петрович", text(profile, R.id.fragment_settings_info_name));
        assertEquals("БЮ: Загородное строительство", text(profile, R.id.fragment_settings_info_company));
        assertEquals("ЦФО: ЦФО Москва", text(profile, R.id.fragment_settings_info_department));
        assertEquals("Отдел: Отдел продаж", text(profile, R.id.fragment_settings_info_group));
        assertEquals("Должность: Менеджер проекта", text(profile, R.id.fragment_settings_info_position));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.fragment_settings_photo).getVisibility());
    }
}
