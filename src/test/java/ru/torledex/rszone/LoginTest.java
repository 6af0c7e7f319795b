/*
 * Checks the authorization screen and the session it opens. The cases are logging in with the
 * button, refusing a wrong password typed into the fields, the blank and offline cases of the
 * enter button, and logging in by itself from saved credentials followed by logout. Each test
 * builds a fresh AuthorizationActivity with open() and fills the fields through type(). Results
 * are read from the static RunningParams and GlobalParams, from ShadowToast, and from the next
 * activity the screen starts.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.torledex.rszone.activities.AuthorizationActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.fragments.ClientsFragment;

/** Logging in, staying logged in and logging out, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() throws Exception {
        StandIns.drain();
    }

    private static AuthorizationActivity open() {
        // setup() runs create, start and resume, so any login that the screen begins by itself
        // starts right away.
        return Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
    }

    private static void type(AuthorizationActivity auth, String login, String password) {
        // the password first: with no login yet, its watcher sends nothing
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        ((EditText) auth.findViewById(R.id.auth_edit_login)).setText(login);
    }

    @Test
    public void enterLogsInOpensTheClientsAndKeepsTheLongPassword() throws Exception {
        AuthorizationActivity auth = open();
        // The login is typed with spaces and a capital letter. GlobalParams must still store plain
        // lowercase petrov.
        type(auth, " Petrov ", "123456");
        auth.findViewById(R.id.auth_btn_enter).performClick();
        waitFor("MainActivity", () -> shadowOf(auth).peekNextStartedActivity() != null);

        assertEquals("Петров Пётр Петрович", RunningParams.FIO);
        assertEquals("petrov", GlobalParams.getLogin());
        // GlobalParams comes to hold a second, longer password in place of the six typed digits.
        // It is set only after MainActivity is requested, so it is waited for.
        waitFor("the long password", () -> GlobalParams.getLoginPassword().get(1).equals("Pk7mQ2xW9a"));

        MainActivity main = StandIns.next(auth, MainActivity.class);
        ListView clients = (ListView) main.findViewById(R.id.clients_list_view);
        waitFor("the clients", () -> clients.getAdapter() != null && clients.getAdapter().getCount() >= 2);
    }

    @Test
    public void aWrongPasswordIsRefusedEvenAfterAnEarlierLogin() throws Exception {
        // A successful authorization comes first, so the refusal below cannot come from never
        // having logged in.
        RunningParams.setMainContext(RuntimeEnvironment.getApplication());
        assertTrue(ContentProvider.requestAuthorization("petrov", "123456"));

        AuthorizationActivity auth = open();
        // With the login empty, the password typed here sends nothing. The request comes only from
        // the password being set again below.
        type(auth, "", "999999");
        ((EditText) auth.findViewById(R.id.auth_edit_login)).setText("petrov");
        // six digits are sent as they are typed once the login has three characters
        ((EditText) auth.findViewById(R.id.auth_password)).setText("999999");
        waitFor("the refusal", () -> auth.getString(R.string.error_message_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is started, and the saved credentials are cleared even though an earlier login
        // succeeded.
        assertNull(shadowOf(auth).peekNextStartedActivity());
        assertTrue(GlobalParams.getLoginPassword().isEmpty());
    }

    @Test
    public void enterSendsNothingWhenBlankAndWarnsWhenOffline() throws Exception {
        // IDSotr is cleared so that any login sent for the blank field would show up as a non-null
        // id.
        RunningParams.IDSotr = null;
        AuthorizationActivity auth = open();
        // A login of spaces only counts as blank: no toast appears and no id is set.
        type(auth, "   ", "123456");
        auth.findViewById(R.id.auth_btn_enter).performClick();
        settle(500);
        assertNull(ShadowToast.getLatestToast());
        assertNull(RunningParams.IDSotr);

        ConnectivityManager cm = (ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the enter button shows its toast at once, so no settle is needed
        // before the check.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(auth, "petrov", "123456");
        auth.findViewById(R.id.auth_btn_enter).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Отсутствует подключение"));
    }

    @Test
    public void savedCredentialsLogInByThemselvesAndLogoutClearsThem() throws Exception {
        // GlobalParams is initialised against the application context set above before the pair is
        // saved, so the new screen finds it on start.
        RunningParams.setMainContext(RuntimeEnvironment.getApplication());
        GlobalParams.init();
        GlobalParams.setLoginPassword("sidorova", "Sa4kR8pZ2m");
        AuthorizationActivity auth = open();
        waitFor("MainActivity", () -> shadowOf(auth).peekNextStartedActivity() != null);
        // The saved pair alone logs in as emp-002, without any typing.
        assertEquals("emp-002", RunningParams.IDSotr);

        MainActivity main = StandIns.next(auth, MainActivity.class);
        waitFor("the clients", () -> StandIns.count("my_contacts") > 0);
        // Tab 2 of the static MainTabLayout shows the settings list, whose last row is taken as
        // the exit item.
        ClientsFragment.MainTabLayout.getTabAt(2).select();
        settle(500);
        RecyclerView settings = (RecyclerView) main.findViewById(R.id.fragment_settings_list_view);
        // Measuring with zero specs is UNSPECIFIED. The fixed 1000 by 2000 layout then binds the
        // rows so the last holder exists.
        settings.measure(0, 0);
        settings.layout(0, 0, 1000, 2000);
        int exit = settings.getAdapter().getItemCount() - 1;
        settings.findViewHolderForAdapterPosition(exit).itemView.performClick();
        android.support.v7.app.AlertDialog confirm =
                (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the logout task starts the login screen and finishes this one from its worker thread: the main
        // looper is left alone until it has, as windows must not be touched from two threads at once
        for (int i = 0; i < 1000 && shadowOf(main).peekNextStartedActivity() == null; i++) Thread.sleep(20);
        // A further 300 ms gives the task time to finish the activity after it has started the
        // next one.
        Thread.sleep(300);
        waitFor("the main screen to finish", main::isFinishing);

        assertTrue(GlobalParams.getLoginPassword().isEmpty());
        // Logout also ends the server session. A call request made afterwards must get a reply
        // containing "Сеанс", and the assertion message shows when it does not.
        assertTrue("the session is still open", ContentProvider.requestCall("cli-001", "mob", 2).contains("Сеанс"));
        AuthorizationActivity after = StandIns.next(main, AuthorizationActivity.class);
        // The login screen that logout started finishes itself. A fresh one opened afterwards
        // stays open and starts nothing, because no saved credentials remain.
        assertTrue(after.isFinishing());
        AuthorizationActivity next = open();
        settle(500);
        assertFalse(next.isFinishing());
        assertNull(shadowOf(next).peekNextStartedActivity());
    }
}
