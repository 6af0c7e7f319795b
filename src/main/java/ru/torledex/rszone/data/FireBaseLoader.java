/*
 * Copies an employee's client data from Firebase Realtime Database into the app's local SQLite
 * tables and keeps it current through live listeners. A first load (LoadMyContact) wipes the
 * tables, reads the Contacts directories and the employee's client list, then walks the stored
 * contacts one at a time. For each contact it fetches nine sections, and each finished section
 * adds one to that client's counter in fixed 300-slot arrays; the ninth step reaches LoadComplite,
 * which attaches live feed and chat listeners. A later start (ListnerAll) instead marks stored
 * clients as loaded, attaches listeners at once and runs timers that drain queued feed items
 * (feedsteck) and queued document fetches (eventkde). The singleton's lists, flags and slot arrays
 * are shared by the main thread and the many worker threads the class starts.
 */
package ru.torledex.rszone.data;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.DBHelper;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.fragments.ClientsFragment;
import ru.torledex.rszone.fragments.FeedFragment;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

/**
 * Singleton holding every piece of loader state; the per-client arrays below are parallel and all
 * indexed by the slot number that GetClientNumber returns for a client ID.
 */
public class FireBaseLoader {

    /**
     * InsertToBDKDE does not fill this field; it declares a local list with the same name.
     */
    List<KDE> listKDE = new ArrayList<>();

    /**
     * Built during class initialization, because ourInstance is created eagerly, so RunningParams
     * must already hold the main context the first time FireBaseLoader is touched.
     */
    DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
    /**
     * Created once when the class initializes; getInstance returns this object to every caller, so
     * all instance fields are shared across callers and threads.
     */
    private static FireBaseLoader ourInstance = new FireBaseLoader();
    /**
     * Fetched again from the main context before each broadcast in this class; every broadcast
     * here uses the action "feedUpdate".
     */
    public static LocalBroadcastManager broadcaster;
    public static int totalChildCount = 0;
    public static int totalChildProgress = 0;

    /**
     * Position in the my_contacts query of the next client the first-load chain will fetch;
     * ClearTable sets it to 0 and every LoadClientInfo call adds one, whichever branch that call
     * takes.
     */
    int next = 0;

    /**
     * Passed to keepSynced on most references created here; the one-off section reads in
     * ReceveData and GetLentaFromFireBase and the all-items feed listener pass false instead.
     */
    public boolean keep = true;

    /**
     * Scratch lists that ParsingMyContact and UpdateClient fill, clear before use and clear again
     * after writing; both methods use these same three fields, so the two must not run at the same
     * time.
     */
    List<Contact> listFirstForm = new ArrayList<>();
    /**
     * Flat list of 13 strings per client info node: the client key followed by the 12 fields in
     * the order they are added.
     */
    List<String> listClientInfo = new ArrayList<>();
    /**
     * Flat list of 6 strings per responsible person: client key, person key, photo, function, name
     * and Sing.
     */
    List<String> listClientOtv = new ArrayList<>();

    /**
     * Section names under Contacts; LoadContacts takes an index range over this array, so (0, 2)
     * reads Sotr and Brigadirs and (2, 3) reads Client.
     */
    String[] mas_contacts = new String[]{"Sotr", "Brigadirs","Client"};

    /**
     * True while a first load runs; LoadComplite clears it once no used slot is below 9, and
     * ParsingMyContact clears it when the client list is empty.
     */
    public boolean firstLoad = false;
    /**
     * Set when the chain reaches the last stored contact; the LoadComplite that follows clears it
     * and starts ListnerMyContact, so that listener is attached once per first load.
     */
    boolean loadAll = false;
    /**
     * False from the start of LoadMyContact until the directory contacts are stored;
     * ReceveContacts and ListnerAll set it true.
     */
    public boolean loadAllClient = true;

    /**
     * Set by AddNewClient so that the next LoadComplite attaches feed and chat listeners even when
     * no first load runs; LoadComplite clears it again.
     */
    boolean addClient = false;

    String ApplicationVersion = "4.1";
    /**
     * Capacity of the slot tables; a client's slot index also selects its entries in every
     * DatabaseReference and listener array below.
     */
    int MaxClientCount = 300;
    /**
     * Progress per slot: 0 while loading, one added per finished section up to 9, and 100 for a
     * client that is complete or was loaded in an earlier session.
     */
    int[] clientListAddCount = new int[MaxClientCount];
    /**
     * Client ID per slot; "null" marks a free slot and "remove" a released one. Until
     * ClearClientToProgressLoad runs every entry is a Java null, so the lookups that call equals
     * on an entry would throw.
     */
    String[] clientListAddID = new String[MaxClientCount];
    /**
     * Text log per slot of the section names reported for that client, built by
     * ChangeClientLogToProgressLoad.
     */
    String[] clientListAddLog = new String[MaxClientCount];

    boolean FirstRunTimer = true;
    /**
     * True while a LoadAllDocument run is waiting on its timer, so calls during that wait add no
     * second timer.
     */
    boolean RunTimer = false;
    /**
     * Same guard for LoadLentaFromSteck: at most one feed-queue drain waits on a timer at a time.
     */
    boolean RunLentaTimer = false;

    /**
     * Set by ReceveContacts when the current employee's Sotr entry has ClientPermition "1"; it
     * makes the Client directory section load as well.
     */
    boolean allClientPermition = false;

    /**
     * Counts CreateListnerChild calls across all documents; it bounds the retries made while a
     * document node is still empty.
     */
    int loadDocumentIteration = 0;

    List<Feed> FeedSteck = new ArrayList<>();

    /**
     * References kept per client slot so RemoveClient can detach each stored listener from the
     * reference it was added to.
     */
    DatabaseReference[] DownloadDataSingle = new DatabaseReference[MaxClientCount];
    DatabaseReference[] GoogleUpdateLenta = new DatabaseReference[MaxClientCount];
    DatabaseReference[] SystemInfo = new DatabaseReference[MaxClientCount];

    DatabaseReference[] GoogleUpdateLentaAll = new DatabaseReference[MaxClientCount];
    DatabaseReference[] GoogleUpdateLentaChange = new DatabaseReference[MaxClientCount];
    DatabaseReference[] GoogleUpdateChat = new DatabaseReference[MaxClientCount];
    DatabaseReference[] GoogleUpdateChatAll = new DatabaseReference[MaxClientCount];
    DatabaseReference[] GoogleUpdateChatChange = new DatabaseReference[MaxClientCount];

    /**
     * Listener handles returned by the add calls, kept per slot next to their references for later
     * removal.
     */
    ValueEventListener[] DownloadDataSingleList = new ValueEventListener[MaxClientCount];
    ChildEventListener[] SystemInfoMas = new ChildEventListener[MaxClientCount];

    ChildEventListener[] GoogleUpdateLentaMas = new ChildEventListener[MaxClientCount];
    ChildEventListener[] GoogleUpdateLentaAllMas = new ChildEventListener[MaxClientCount];
    ChildEventListener[] GoogleUpdateLentaChangeMas = new ChildEventListener[MaxClientCount];
    ChildEventListener[] GoogleUpdateChatMas = new ChildEventListener[MaxClientCount];
    ChildEventListener[] GoogleUpdateChatAllMas = new ChildEventListener[MaxClientCount];
    ChildEventListener[] GoogleUpdateChatChangeMas = new ChildEventListener[MaxClientCount];

    public static FireBaseLoader getInstance() {
        return ourInstance;
    }

    /**
     * Private so that ourInstance stays the only instance.
     */
    private FireBaseLoader() {
    }

    DatabaseReference mDatabase;

    /**
     * Reads one document once from ClientInfo/<client>/<Type>/<Source> and writes it through the
     * matching UpdateToBD method. While the node is empty the method calls itself again, until
     * loadDocumentIteration reaches 20; then a toast is shown and the counter goes back to 0.
     */
    public void CreateListnerChild(final String ClientID, final String Type, final String Source) {
        loadDocumentIteration++;
        DatabaseReference DownloadDataSingle = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child(Type).child(Source);
        DownloadDataSingle.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // The parent reference prints as its full URL, so the section is found by
                    // substring; the tests run in the order written and the first match wins, with
                    // Archiv, Znr and CheckList checked before KDE, Stage, Contracts and Object.
                    String Type = String.valueOf(dataSnapshot.getRef().getParent());
                    if (Type.contains("Archiv")) {
                        UpdateToBDAK(dataSnapshot, ClientID);
                    } else if (Type.contains("Znr")) {
                        UpdateToBDZNR(dataSnapshot, ClientID);
                    } else if (Type.contains("CheckList")) {
                        UpdateToBDCheck(dataSnapshot, ClientID);
                    } else if (Type.contains("KDE")) {
                        UpdateToBDKDE(dataSnapshot, ClientID);
                    } else if (Type.contains("Stage")) {
                        UpdateToBDStage(dataSnapshot, ClientID, false);
                    } else if (Type.contains("Contracts")) {
                        UpdateToBDContracts(dataSnapshot, ClientID, false);
                    } else if (Type.contains("Object")) {
                        UpdateToBDObject(dataSnapshot, ClientID);
                    }
                } else {
                    // Each call adds one before reading, so from a counter of 0 a missing document
                    // is read at most 20 times: calls 1 to 19 retry, and the 20th, with the
                    // counter at 20, shows the toast.
                    if (loadDocumentIteration < 20) {
                        CreateListnerChild(ClientID, Type, Source);
                    } else {
                        Toast.makeText(RunningParams.getMainContext(), "Произошла ошибка при загрузке документа. Обратитесь в техническую поддержку", Toast.LENGTH_LONG).show();
                        loadDocumentIteration = 0;
                    }
                }
            }

            // A cancelled read does nothing, so neither a retry nor the toast follows it.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        Log.e("Слушаем", "Скачиваю" + Type + " " + ClientID + " " + Source);
    }

    /**
     * Deletes a client's local rows and detaches the live listeners stored in its slot. Any
     * exception ends the method without a report and skips the steps after it; log is only written
     * to the log output.
     */
    public void RemoveClient(String ClientID, String log) {
        try {
            Log.e("Лог", "!!!!!!!!!!!!!!!!!!!!!!!" + log);

            // Each delete matches one column against the client ID; chat_messages, appFiles and
            // eventkde hold the client in clientID, the other tables in contactID.
            String sql = "=?";
            String[] args = new String[]{String.valueOf(ClientID)};

            MainActivity.DataBase.delete("my_contacts", "contactID" + sql, args);
            MainActivity.DataBase.delete("feed", "contactID" + sql, args);
            MainActivity.DataBase.delete("znrMessages", "contactID" + sql, args);
            MainActivity.DataBase.delete("chat_messages", "clientID" + sql, args);
            MainActivity.DataBase.delete("kde", "contactID" + sql, args);
            MainActivity.DataBase.delete("appFiles", "clientID" + sql, args);
            MainActivity.DataBase.delete("eventkde", "clientID" + sql, args);
            MainActivity.DataBase.delete("feedsteck", "contactID" + sql, args);
            // The slot index must be read before RemoveClientFromList renames the slot to
            // "remove", because afterwards the ID is no longer found.
            int ClientNumber = GetClientNumber(ClientID);
            RemoveClientFromList(ClientID);

            if (ClientNumber != -1) {
                // Only attached listeners are removed; a slot whose feed used the start-after-key
                // query has GoogleUpdateLentaMas set and GoogleUpdateLentaAllMas null, or the
                // reverse when nothing was stored.
                if (GoogleUpdateLentaMas[ClientNumber] != null) {
                    GoogleUpdateLenta[ClientNumber].removeEventListener(GoogleUpdateLentaMas[ClientNumber]);
                }
                if (GoogleUpdateLentaAllMas[ClientNumber] != null) {
                    GoogleUpdateLentaAll[ClientNumber].removeEventListener(GoogleUpdateLentaAllMas[ClientNumber]);
                }
                if (GoogleUpdateLentaChangeMas[ClientNumber] != null) {
                    GoogleUpdateLentaChange[ClientNumber].removeEventListener(GoogleUpdateLentaChangeMas[ClientNumber]);
                }
                if (GoogleUpdateChatMas[ClientNumber] != null) {
                    GoogleUpdateChat[ClientNumber].removeEventListener(GoogleUpdateChatMas[ClientNumber]);
                }
                if (GoogleUpdateChatAllMas[ClientNumber] != null) {
                    GoogleUpdateChatAll[ClientNumber].removeEventListener(GoogleUpdateChatAllMas[ClientNumber]);
                }
                if (GoogleUpdateChatChangeMas[ClientNumber] != null) {
                    GoogleUpdateChatChange[ClientNumber].removeEventListener(GoogleUpdateChatChangeMas[ClientNumber]);
                }
                if (SystemInfoMas[ClientNumber] != null) {
                    SystemInfo[ClientNumber].removeEventListener(SystemInfoMas[ClientNumber]);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Claims the first free slot for ClientID with progress 0. It does not check for an existing
     * slot with the same ID, and when all 300 slots are taken, or before the table is cleared,
     * nothing is stored. Runs only on API level 9 and above.
     */
    public void AddClientToProgressLoad(String ClientID) {
        if (Build.VERSION.SDK_INT >= 9) {
            for (int i = 0; i < clientListAddID.length; i++) {
                // Free slots hold the "null" literal written by ClearClientToProgressLoad; string
                // literals are interned, so this identity test matches them.
                if (clientListAddID[i] == "null") {
                    clientListAddID[i] = ClientID;
                    clientListAddCount[i] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Same as AddClientToProgressLoad but starts the slot at 100, so a client whose data is
     * already stored counts as finished at once; no API level test here.
     */
    public void AddClientToProgressLoadLoadingBefore(String ClientID) {
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i] == "null") {
                clientListAddID[i] = ClientID;
                clientListAddCount[i] = 100;
                break;
            }
        }
    }

    /**
     * Marks all 300 slots free with progress 100 and log "null"; it must run before any method
     * that calls equals on clientListAddID.
     */
    public void ClearClientToProgressLoad() {
        for (int i = 0; i < clientListAddID.length; i++) {
            clientListAddID[i] = "null";
            clientListAddLog[i] = "null";
            clientListAddCount[i] = 100;
        }
    }

    /**
     * Sets the first slot holding ClientID to 100, which ends counting for it; an unknown ID
     * changes nothing.
     */
    public void RemoveClientToProgressLoad(String ClientID) {
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i].equals(ClientID)) {
                clientListAddCount[i] = 100;
                break;
            }
        }
    }

    /**
     * Puts the client's first slot back to 0 so ChangeClientToProgressLoad can count its nine
     * sections again.
     */
    public void ZeroClientToProgressLoad(String ClientID) {
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i].equals(ClientID)) {
                clientListAddCount[i] = 0;
                break;
            }
        }
    }

    /**
     * Renames the first slot holding ClientID to "remove" and sets it to 100. A renamed slot is
     * not claimed again, because only "null" slots are claimed. The result is -1 in every case.
     */
    public int RemoveClientFromList(String ClientID) {
        int res = -1;
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i].equals(ClientID)) {
                clientListAddID[i] = "remove";
                clientListAddCount[i] = 100;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the index of the first slot holding ClientID, or 200 when no slot holds it.
     */
    public int GetClientNumber(String ClientID) {
        int res = 200;
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i].equals(ClientID)) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the progress value of the client's first slot, or -1 when no slot holds the ID.
     */
    public int GetClientToProgressLoad(String ClientID) {
        int res = -1;
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i].equals(ClientID)) {
                res = clientListAddCount[i];
                break;
            }
        }
        return res;
    }

    /**
     * Tells whether a client's load is finished, meaning at least 9 sections counted or the value
     * 100. Below API level 9 the answer is true at once. With ref set, a finished client is handed
     * to LoadComplite.
     */
    public boolean GetStatusFinishClientToProgressLoad(String ClientID, boolean ref) {
        boolean z;
        if (Build.VERSION.SDK_INT < 9) {
            z = true;
        } else {
            z = false;
            int progress = GetClientToProgressLoad(ClientID);
            // Example: after eight sections the value is 8 and the result is false; the ninth
            // section makes it 9, the result is true and, with ref set, LoadComplite runs. An
            // unknown ID gives -1 and false.
            if (progress >= 9 || progress == 100) {
                z = true;
                if (ref) {
                    LoadComplite(ClientID);
                }
            }
        }
        return z;
    }

    /**
     * Finishes one client: marks its slot 100, has ContentProvider reload that client's info and
     * broadcasts feedUpdate with nFeed "true". During a first load it starts ListnerMyContact once
     * the last contact has been scheduled, and for first or added loads it attaches the live feed
     * and chat listeners.
     */
    void LoadComplite(final String ClientID) {
        // Stored as 100, the same value used for clients loaded before, so the completion scan
        // below treats this client as done.
        RemoveClientToProgressLoad(ClientID);

        broadcaster = LocalBroadcastManager.getInstance(RunningParams.getMainContext());
        ContentProvider.LoadMyClientInfo(ClientID,  false);
        Intent intent = new Intent("feedUpdate");
        intent.putExtra("clientID", ClientID);
        intent.putExtra("nFeed", "true");
        broadcaster.sendBroadcast(intent);

        // loadAll is set only when the chain reached the last contact; it is cleared here so the
        // contact listener is attached once.
        if (firstLoad) {
            if (loadAll) {
                loadAll = false;
                ListnerMyContact();
            }
        }

        if (addClient || firstLoad) {
            CreateListnerLenta(ClientID, "1");
            CreateListnerChat(ClientID);

            // Scans slots in order and stops at the first free one; any used slot still below 9
            // means a client is still loading. Removed and completed slots hold 100 and pass.
            // Example: slots 0 and 1 at 100 and slot 2 at 4 give none = false.
            boolean none = true;
            for (int i = 0; i < clientListAddID.length; i++) {
                if (clientListAddID[i].equals("null")) {
                    break;
                }
                if (clientListAddCount[i] < 9) {
                    none = false;
                    break;
                }
            }
            // All tracked clients are done: the first load ends and the current time becomes the
            // only lastUpdateClient row, written in the form yyyy-MM-ddTHH:mm:ss with a "T" in
            // place of the space.
            if (none) {
                firstLoad = false;

                MainActivity.DataBase.delete("lastUpdateClient", null, null);
                ContentValues values = new ContentValues();
                values.put("date", Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss").replace(" ", "T"));
                MainActivity.DataBase.insertWithOnConflict("lastUpdateClient", "date", values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Cleared on every pass through this block, so one AddNewClient covers only the next
            // client that completes.
            addClient = false;
        }
    }

    /**
     * Counts one finished section for the client and, on the ninth, completes it through
     * GetStatusFinishClientToProgressLoad. Synchronized because each section is stored on its own
     * worker thread; the other slot methods are not synchronized, so they are not locked against
     * this one.
     */
    synchronized void ChangeClientToProgressLoad(String ClientID, String Type) {
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i].equals(ClientID)) {
                // Values at 9 or 100 are left alone, so extra calls for a finished client, such as
                // through UpdateToBDKDE, only reach the log. Example: 8 becomes 9, and the status
                // check then calls LoadComplite.
                if (clientListAddCount[i] < 9 && clientListAddCount[i] != 100) {
                    clientListAddCount[i] = clientListAddCount[i] + 1;
                    GetStatusFinishClientToProgressLoad(ClientID, true);
                } else {
                    Log.e(" Лог", "Отсечка");
                }
                break;
            }
        }
        // Runs even when the counter did not change, so the log records every reported section.
        ChangeClientLogToProgressLoad(ClientID, Type);
    }

    /**
     * Appends ", " and Type to the slot's log; after a clear the log starts as "null", so two
     * reported sections read "null, Лента, Чат".
     */
    public void ChangeClientLogToProgressLoad(String ClientID, String Type) {
        for (int i = 0; i < clientListAddID.length; i++) {
            if (clientListAddID[i].equals(ClientID)) {
                clientListAddLog[i] = clientListAddLog[i] + ", " + Type;
                break;
            }
        }
    }

    /**
     * Starts a full load of one client outside the first-load chain: claims a slot at 0 and
     * fetches all nine sections, and addClient makes LoadComplite attach live listeners at the
     * end. log only goes to the log output.
     */
    public void AddNewClient(String ClientID, String log) {
        addClient = true;

        Log.e("Лог", "Вызвался AddNewClient " + log);
        AddClientToProgressLoad(ClientID);
        LoadClientInfo(0, ClientID);
    }

    //Очистить таблицы
    void ClearTable() {
        // Deletes all rows of fifteen tables; appFiles, chat_messages_photo, lastUpdateClient and
        // clienttask are not among them.
        MainActivity.DataBase.delete("my_contacts", null, null);
        MainActivity.DataBase.delete("feed", null, null);
        MainActivity.DataBase.delete("akMessages", null, null);
        MainActivity.DataBase.delete("checkMessages", null, null);
        MainActivity.DataBase.delete("znrMessages", null, null);
        MainActivity.DataBase.delete("chat_messages", null, null);
        MainActivity.DataBase.delete("kde", null, null);
        MainActivity.DataBase.delete("agents", null, null);
        MainActivity.DataBase.delete("employees", null, null);
        MainActivity.DataBase.delete("brigadirs", null, null);
        MainActivity.DataBase.delete("obkect_info", null, null);
        MainActivity.DataBase.delete("contract_info", null, null);
        MainActivity.DataBase.delete("stage_info", null, null);
        MainActivity.DataBase.delete("eventkde", null, null);
        MainActivity.DataBase.delete("feedsteck", null, null);

        // Rewinds the chain so the next LoadClientInfo with "none" starts at the first contact
        // again.
        next=0;
    }

    //Загрузить справочники
    public void LoadContacts(int nach, final int con) {

        // Reads each Contacts section with an index in [nach, con) once and parses it on a new
        // thread; the reads are independent, so the sections may be stored in any order.
        for (int number = nach; number < con; number++) {

            DatabaseReference GoogleContacts = FirebaseDatabase.getInstance().getReference("Contacts").child(mas_contacts[number]);
            GoogleContacts.keepSynced(keep);
            GoogleContacts.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Parsing and database writes run off the callback thread; failures are only
                    // printed.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                ReceveContacts(dataSnapshot);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Reads ApplicationVersion once and, when its Version differs from the ApplicationVersion
     * field, shows a dialog that back and outside touches cannot close. The update button opens
     * the Links value and ends the process.
     */
    public void CheckAppVersion() {
        DatabaseReference AppVersion = FirebaseDatabase.getInstance().getReference("ApplicationVersion");
        AppVersion.keepSynced(keep);
        AppVersion.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                String version = String.valueOf(dataSnapshot.child("Version").getValue());
                // Any difference triggers the dialog, not only a higher version; a missing Version
                // reads as "null" and also shows it.
                if (!version.equals(ApplicationVersion)) {
                    final String criticalUpdate = String.valueOf(dataSnapshot.child("CriticalUpdate").getValue());
                    AlertDialog.Builder sendDialog = new AlertDialog.Builder(RunningParams.getMainContext(), R.style.GWDDialogTheme);
                    sendDialog.setTitle("Доступна новая версия приложения");
                    sendDialog.setMessage(String.valueOf(dataSnapshot.child("Comment").getValue()));
                    sendDialog.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String appUrl = String.valueOf(dataSnapshot.child("Links").getValue());
                            Uri appstore = Uri.parse(appUrl);
                            Intent searchIntent = new Intent(Intent.ACTION_VIEW, appstore);
                            RunningParams.getMainContext().startActivity(searchIntent);
                            // The process ends right after the system is asked to open the link.
                            System.exit(0);
                        }
                    });
                    // Only the exact string "false" offers to keep working; a missing
                    // CriticalUpdate reads as "null" and gives the exit button instead.
                    if (criticalUpdate.equals("false")) {
                        sendDialog.setNegativeButton("Буду работать в старой", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        sendDialog.setNegativeButton("Выйти из приложения", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
                    }
                    sendDialog.setCancelable(false);
                    sendDialog.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //Загружаем моих клиентов
    public void LoadMyContact() {
        // Starts a full first load: wipes local tables and slots, sets firstLoad, loads the Sotr
        // and Brigadirs directories, then reads the employee's client list once and parses it on a
        // worker thread.
        loadAllClient = false;

        OneInv = true;
        // The table and slot clears must come before ParsingMyContact, which claims slots and
        // inserts contacts; reversed, the new slots and rows would be wiped.
        ClearTable();
        ClearClientToProgressLoad();
        firstLoad = true;
        LoadContacts(0, 2);

        // The node name "ContacInfo" is used as written; ListnerMyContact listens on the same
        // node.
        DatabaseReference GoogleMyContact = FirebaseDatabase.getInstance().getReference("ContacInfo").child(RunningParams.IDSotr);
        GoogleMyContact.keepSynced(keep);
        GoogleMyContact.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            ParsingMyContact(dataSnapshot, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //Парсим список моих контактов полученный из файрбейс
    void ParsingMyContact(DataSnapshot dataSnapshot, boolean first) {
        // Turns the employee's client node into Contact rows, client info rows and
        // responsible-person rows, and claims a progress slot for each client. With first set and
        // at least one contact, it starts the per-client chain at LoadClientInfo(next, "none").
        listClientOtv.clear();
        listClientInfo.clear();
        listFirstForm.clear();

        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot mySotr : dataSnapshot.getChildren()) {
                if (mySotr.hasChildren()) {
                    // Placeholder values until the nested info is read: empty FIO, isMyClient
                    // "false", a fixed last-message text and the current time as its date.
                    Contact FirstForm = new Contact();
                    FirstForm.setIdContact(mySotr.getRef().getKey());
                    FirstForm.setMainManagerID("None");
                    FirstForm.setSing(String.valueOf(mySotr.child("Sing").getValue()));
                    FirstForm.setFio("");
                    FirstForm.setIsMyClient("false");
                    FirstForm.setSumNewMessage("0");
                    FirstForm.setLastMessage("Загрузка данных");
                    FirstForm.setDateLastMessage(Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss"));
                    if (mySotr.hasChildren()) {
                        for (DataSnapshot ClientInfo : mySotr.getChildren()) {
                            if (ClientInfo.hasChildren()) {
                                // Every child of the client node that has children is read as an
                                // info node; when there are several, the last one sets the photo
                                // and FIO.
                                FirstForm.setPhotoURL(String.valueOf(ClientInfo.child("ClientFoto").getValue()));

                                listClientInfo.add(String.valueOf(mySotr.getRef().getKey()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("Address").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("ClientFoto").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("ClientResume").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("Email").getValue()));
                                FirstForm.setFio(String.valueOf(ClientInfo.child("FIO").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("EmailWork").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("FictiveClient").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("FIO").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("PhoneMobile").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("PhoneWork").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("Region").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("SuperVip").getValue()));
                                listClientInfo.add(String.valueOf(ClientInfo.child("VIP").getValue()));

                                if (ClientInfo.hasChildren()) {
                                    // Children of the info node that have children of their own
                                    // are lists of persons; each person adds six strings to
                                    // listClientOtv.
                                    for (DataSnapshot ClientOtv : ClientInfo.getChildren()) {
                                        if (ClientOtv.hasChildren()) {
                                            for (DataSnapshot ClientOtv1 : ClientOtv.getChildren()) {
                                                listClientOtv.add(String.valueOf(mySotr.getRef().getKey()));
                                                listClientOtv.add(String.valueOf(ClientOtv1.getRef().getKey()));
                                                listClientOtv.add(String.valueOf(ClientOtv1.child("PersonFoto").getValue()));
                                                String function = String.valueOf(ClientOtv1.child("PersonFunction").getValue());
                                                listClientOtv.add(function);
                                                // The client counts as the employee's own when the
                                                // employee appears with a function starting
                                                // "Основной" or "Производитель", or when the
                                                // client's Sing is "1".
                                                if (String.valueOf(ClientOtv1.getRef().getKey()).equals(RunningParams.IDSotr)) {
                                                    if (function.startsWith("Основной") || function.startsWith("Производитель")) {
                                                        FirstForm.setIsMyClient("true");
                                                    }
                                                }
                                                // This Sing test sits inside the person loop, so a
                                                // client with no person entries keeps isMyClient
                                                // "false" even when its Sing is "1".
                                                if (FirstForm.getSing().equals("1")) {
                                                    FirstForm.setIsMyClient("true");
                                                }
                                                listClientOtv.add(String.valueOf(ClientOtv1.child("PersonName").getValue()));
                                                listClientOtv.add(String.valueOf(ClientOtv1.child("Sing").getValue()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Each parsed client gets a slot at 0, which its nine section loads then count
                    // up to 9.
                    AddClientToProgressLoad(FirstForm.getIdContact());

                    listFirstForm.add(FirstForm);
                }
            }
        }

        if (listClientOtv.size() > 0) {
            dbHelper.insertClientOtv(listClientOtv);
        }
        if (listClientInfo.size() > 0) {

            dbHelper.insertClientInfo(listClientInfo);
        }
        if (listFirstForm.size() > 0) {
            dbHelper.insertMyContacts(listFirstForm);
            // Only a call with first set starts the chain; after that the chain moves itself
            // forward through InsertToBDLenta.
            if (first) {
                ClientsFragment.PermitionInv = true;
                LoadClientInfo(next, "none");
            }
        } else {
            // No clients: the first load ends here and no section loads or LoadComplite follow.
            ClientsFragment.PermitionInv = true;
            firstLoad = false;
            loadAll = false;
        }

        listClientInfo.clear();
        listClientOtv.clear();
        listFirstForm.clear();

        Log.e("Лог", "Список моих контактов загружен");
    }

    //Загрузка информации по клиенту (Начиная с первого)
    public void LoadClientInfo(int num, String ClientID) {

        // Two modes: a real ClientID loads that one client, while "none" loads the contact at
        // position num of my_contacts as one step of the first-load chain, passing oneLoad true so
        // the Lenta section calls this again with next. Below API level 9 only KDE and Object are
        // fetched and progress is not counted.
        if (Build.VERSION.SDK_INT < 9) {
            CreateSystemChild(ClientID, "KDE");
            CreateSystemChild(ClientID, "Object");
            ReceveData(ClientID, "KDE", false);
            ReceveData(ClientID, "Object", false);
        } else {
            // Each ReceveData call ends, on its worker thread, with one
            // ChangeClientToProgressLoad, so these nine calls take the slot from 0 to 9.
            if (!ClientID.equals("none")) {
                // Writes the System marker into each section; those writes run on their own
                // threads and are not ordered with the reads below.
                CreateAllChild(ClientID);
                ReceveData(ClientID, "Lenta", false);
                ReceveData(ClientID, "Archiv", false);
                ReceveData(ClientID, "CheckList", false);
                ReceveData(ClientID, "Znr", false);
                ReceveData(ClientID, "KDE", false);
                ReceveData(ClientID, "Stage", false);
                ReceveData(ClientID, "Contracts", false);
                ReceveData(ClientID, "Object", false);
                ReceveData(ClientID, "Chat", false);
            } else {
                Cursor f = MainActivity.DataBase.rawQuery("SELECT contactID FROM my_contacts", null);
                // A num past the end, such as 5 with five contacts, loads nothing, which ends the
                // chain.
                if (f.getCount() > 0 && num < f.getCount()) {
                    f.moveToPosition(num);

                    CreateAllChild(f.getString(0));

                    ReceveData(f.getString(0), "Lenta", true);
                    ReceveData(f.getString(0), "Archiv", true);
                    ReceveData(f.getString(0), "CheckList", true);
                    ReceveData(f.getString(0), "Znr", true);
                    ReceveData(f.getString(0), "KDE", true);
                    ReceveData(f.getString(0), "Stage", true);
                    ReceveData(f.getString(0), "Contracts", true);
                    ReceveData(f.getString(0), "Object", true);
                    ReceveData(f.getString(0), "Chat", true);


                    // Reaching the last position, such as num 4 of five contacts, sets loadAll, so
                    // that client's LoadComplite starts ListnerMyContact.
                    if (num == f.getCount() - 1) {
                        loadAll = true;
                    }
                }
                f.close();
            }
        }
        // Advanced on every call, so in chain mode it already points at the following contact when
        // the Lenta section calls back.
        next++;
    }

    //Вставка данных в базу данных (Лента)
    void InsertToBDLenta(final DataSnapshot dataSnapshot, final boolean oneLoad, final String ClientIds) {
        // Stores one page of feed items and counts the Lenta section for the client. Every child
        // except System becomes a Feed, its key serving as both item ID and sent date. With
        // oneLoad set it moves the first-load chain on, whether or not any item was found.
        List<Feed> listLenta = new ArrayList<>();
        Feed feedLenta;

        String ClientID = "";

        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot dt : dataSnapshot.getChildren()) {

                feedLenta = new Feed(new View(RunningParams.getMainContext()));
                if (!String.valueOf(dt.getRef().getKey()).equals("System")) {

                    // The ID used for storage and progress comes from the items' Client field, the
                    // last item's value winning; only the empty case uses the ClientIds argument.
                    ClientID = String.valueOf(dt.child("Client").getValue());
                    if (ClientID == null || ClientID.equals("")) {
                        Log.e("ClientID", "ClientID is null");
                    }

                    feedLenta.setKeyID(String.valueOf(dt.getRef().getKey()));
                    feedLenta.setSource(String.valueOf(dt.child("Source").getValue()));
                    feedLenta.setMessageAuthorFIO(String.valueOf(dt.child("Author").getValue()));
                    feedLenta.setMessageAuthorFoto(String.valueOf(dt.child("AuthorFoto").getValue()));
                    feedLenta.setObject(String.valueOf(dt.child("Object").getValue()));
                    feedLenta.setContract(String.valueOf(dt.child("Contract").getValue()));
                    feedLenta.setStage(String.valueOf(dt.child("Stage").getValue()));
                    feedLenta.setSourceType(String.valueOf(dt.child("SourceType").getValue()));
                    feedLenta.setTextEvent(String.valueOf(dt.child("Message").getValue()));
                    feedLenta.setContactID(String.valueOf(dt.child("Client").getValue()));
                    feedLenta.setMessageAuthorID(String.valueOf(dt.child("AuthorID").getValue()));
                    feedLenta.setReadAll(String.valueOf(dt.child("ReadAll").getValue()));
                    feedLenta.setEvent(String.valueOf(dt.child("Event").getValue()));
                    feedLenta.setDateSentSotr(String.valueOf(dt.getRef().getKey()));
                    feedLenta.setDateSentContact(String.valueOf(dt.child("DataTrackingClient").getValue()));
                    feedLenta.setDateReadContact(String.valueOf(dt.child("DateReadingClient").getValue()));
                    feedLenta.setClientFIO(String.valueOf(dt.child("ClientFIO").getValue()));
                    feedLenta.setDateReading(String.valueOf(dt.child("DateReading").getValue()));
                    feedLenta.setDateReceipt(String.valueOf(dt.child("DateReceipt").getValue()));
                    feedLenta.setQuantityReading(String.valueOf(dt.child("QuantityReading").getValue()));
                    feedLenta.setQuantityReceive(String.valueOf(dt.child("QuantityReceive").getValue()));
                    feedLenta.setReceived(String.valueOf(dt.child("Received").getValue()));
                    feedLenta.setRecipient(String.valueOf(dt.child("Recipient").getValue()));
                    feedLenta.setReadSotr(String.valueOf(dt.child("Read").getValue()));

                    listLenta.add(feedLenta);

                }
            }
        }

        if (listLenta.size() > 0) {
            dbHelper.insertFeed(listLenta, ClientID, false);
            Log.e("Лог", "Лента (" + listLenta.size() + ") загружена по клиенту " + ClientID);
            ChangeClientToProgressLoad(ClientID, "Лента");

            // This callback is what moves the first-load chain: the next contact is fetched only
            // after this client's feed has been stored.
            if (oneLoad) {
                LoadClientInfo(next, "none");
            }

            listLenta.clear();
        }else{
            Log.e("Лог", "Лента!!!! (" + listLenta.size() + ") загружена по клиенту " + ClientIds);
            ChangeClientToProgressLoad(ClientIds, "Лента");

            if (oneLoad) {
                LoadClientInfo(next, "none");
            }
        }
    }

    //Функция получения данных
    void ReceveData(final String Client, final String Type, final boolean oneLoad) {
        // Reads one section of a client once and stores it off the callback thread. The Lenta
        // section is limited to the last 61 children by key; the other sections are read whole.
        DatabaseReference GoogleData = FirebaseDatabase.getInstance().getReference("ClientInfo").child(Client).child(Type);
        GoogleData.keepSynced(false);

        if (Type.contains("Lenta")) {
            // Feed keys are date strings and "System" sorts after them, so when the section has a
            // System node the 61 children include it, leaving 60 feed items.
            GoogleData.limitToLast(61).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (String.valueOf(dataSnapshot.getRef().getKey()).contains("Lenta")) {
                                    InsertToBDLenta(dataSnapshot, oneLoad, Client);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            GoogleData.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Dispatch by the section name in the snapshot key; KDE goes
                                    // through UpdateToBDKDE, which removes the client's kde rows
                                    // before inserting the tree again.
                                    String Type = String.valueOf(dataSnapshot.getRef().getKey());
                                    if (Type.contains("Archiv")) {
                                        InsertToBDAK(dataSnapshot, Client);
                                    } else if (Type.contains("Znr")) {
                                        InsertToBDZNR(dataSnapshot, Client);
                                    } else if (Type.contains("CheckList")) {
                                        InsertToBDCheck(dataSnapshot, Client);
                                    } else if (Type.contains("KDE")) {
                                        UpdateToBDKDE(dataSnapshot, Client);
                                    } else if (Type.contains("Stage")) {
                                        InsertToBDStage(dataSnapshot, Client);
                                    } else if (Type.contains("Contracts")) {
                                        InsertToBDContracts(dataSnapshot, Client);
                                    } else if (Type.contains("Object")) {
                                        InsertToBDObject(dataSnapshot, Client);
                                    } else if (Type.contains("Chat")) {
                                        InsertToBDChat(dataSnapshot, Client);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    }
                }

                // A cancelled read stores nothing and counts nothing, so that client's value stays
                // below 9 and its LoadComplite is not reached.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    //Вставка данных в бд (Чат)
    void InsertToBDChat(final DataSnapshot dataSnapshot, final String ClientID) {
        // Stores every message of a client's Chat section and counts the section. An exception
        // anywhere still counts the section, so a failing chat does not hold the client below 9.
        try {
            List<ChatMessage> listMessage = new ArrayList<>();
            ChatMessage message;

            List<MessagePhoto> listPhoto;
            String ChatPhoto;
            String[] MasPhoto = new String[0];

            int messageCount = 0;
            UniversalLoader.getInstance();
            if (dataSnapshot.hasChildren()) {
                for (DataSnapshot dt : dataSnapshot.getChildren()) {
                    message = new ChatMessage();
                    listPhoto = new ArrayList<>();
                    // Reset for each message, so photos from one message never carry into the
                    // next.
                    MasPhoto = new String[0];
                    if (!String.valueOf(dt.getRef().getKey()).equals("System")) {

                        message.setDateString(String.valueOf(dt.getRef().getKey()));
                        message.setClientId(String.valueOf(dt.child("ClientID").getValue()));
                        message.setContactId(String.valueOf(dt.child("ContactID").getValue()));

                        if(String.valueOf(dt.child("Incoming").getValue()).equals("true")){
                            message.setIncoming(true);
                        }else{
                            message.setIncoming(false);
                        }

                        message.setText(String.valueOf(dt.child("Text").getValue()));
                        message.setMessageId(String.valueOf(dt.getRef().getKey()));

                        // These three fields go through String.valueOf, so a missing field reads
                        // as false.
                        if (String.valueOf(dt.child("ReadClient").getValue()).equals("true")) {
                            message.setReadedByClient(true);
                        } else {
                            message.setReadedByClient(false);
                        }
                        if (String.valueOf(dt.child("ReadManager").getValue()).equals("true")) {
                            message.setReadedByManager(true);
                        } else {
                            message.setReadedByManager(false);
                        }
                        if (String.valueOf(dt.child("isSend").getValue()).equals("true")) {
                            message.setSent(true);
                        } else {
                            message.setSent(false);
                        }
                        if (message.getMessageId().equals("2017-02-17T11:16:38")) {
                            Log.e("RRR", "asd");
                        }

                        message.setSenderFIO(String.valueOf(dt.child("SenderFIO").getValue()));
                        message.setSenderFoto(String.valueOf(dt.child("ContactID").getValue()));

                        // Files is one ;-separated string; a missing value reads as "null", which
                        // the 40-character filter below drops.
                        String fileStr = String.valueOf(dt.child("Files").getValue());
                        String[] fileStrMas = fileStr.split(";");

                        //Убираем повторяющиеся ссылки
                        for (int i = 0; i < fileStrMas.length; i++) {
                            // Blanks each entry that appears again later, keeping the last copy:
                            // for "a;b;a", index 0 is blanked because index 2 matches, and index 2
                            // then meets only "" and stays, leaving "b" and "a".
                            for (int j = 0; j < fileStrMas.length; j++) {
                                if (fileStrMas[i].equals(fileStrMas[j]) && i != j) {
                                    fileStrMas[i] = "";
                                }
                            }
                        }
                        List<String> fileStrMasRemoved = new ArrayList<>();
                        for (String item : fileStrMas) {
                            if (!item.equals("")) {
                                fileStrMasRemoved.add(item);
                            }
                        }

                        // Rebuilds the string from entries longer than 40 characters, each
                        // followed by ";", so two long links give "L1;L2;" and short pieces are
                        // dropped.
                        fileStr = "";
                        if (fileStrMasRemoved != null && fileStrMasRemoved.size() > 0)
                            for (int i = 0; i < fileStrMasRemoved.size(); i++) {
                                if (fileStrMasRemoved.get(i).length() > 40) {
                                    fileStr += fileStrMasRemoved.get(i) + ";";
                                }
                            }
                        // A FilesCount from the server wins; otherwise the pieces of the rebuilt
                        // string are counted, with 5 characters or fewer meaning no file. split
                        // drops trailing empty strings, so "L1;L2;" counts 2.
                        if (dt.hasChild("FilesCount")) {
                            message.setFileCount(String.valueOf(dt.child("FilesCount").getValue()));
                        } else {

                            String temp = String.valueOf(fileStr);
                            if(temp.length()>5){
                                String[] tempMas = temp.split(";");
                                message.setFileCount(String.valueOf(tempMas.length));
                            }else{
                                message.setFileCount("0");
                            }
                        }

                        // For a message carrying this installation's own instance token, stored
                        // photo rows for the message are deleted and rebuilt from the links; a
                        // message with another token and no "http" link gets no photos.
                        if (dt.hasChild("UIDapp")) {
                            if (FirebaseInstanceId.getInstance().getToken().equals(dt.child("UIDapp").getValue())) {
                                ChatPhoto = String.valueOf(fileStr);
                                MasPhoto = ChatPhoto.split(";");
                                MainActivity.DataBase.delete("chat_messages_photo", "messageID=?", new String[]{String.valueOf(message.getMessageId())});
                            } else if (String.valueOf(fileStr).contains("http")) {
                                ChatPhoto = String.valueOf(fileStr);
                                MasPhoto = ChatPhoto.split(";");
                            } else {
                                MasPhoto = null;
                            }
                        } else if (String.valueOf(fileStr).contains("http")) {
                            ChatPhoto = String.valueOf(fileStr);
                            MasPhoto = ChatPhoto.split(";");
                        }

                        if (MasPhoto != null) {
                            if (MasPhoto.length > 0) {
                                // Each non-empty piece becomes one photo whose external and local
                                // URL both start as the link, named through
                                // UniversalLoader.GenerateImageName.
                                for (int i = 0; i < MasPhoto.length; i++) {
                                    if(MasPhoto[i].length()>0){
                                        MessagePhoto photo = new MessagePhoto();
                                        photo.setExternalUrl(MasPhoto[i]);
                                        photo.setLocalUrl(MasPhoto[i]);
                                        photo.setName(UniversalLoader.GenerateImageName(MasPhoto[i]));
                                        listPhoto.add(photo);
                                    }
                                }
                            }
                        }
                        message.setFiles(listPhoto);

                        listMessage.add(message);
                    }
                }
                dbHelper.insertChatMessages(listMessage, false);
                messageCount = listMessage.size();
                listMessage.clear();
            }
            ChangeClientToProgressLoad(ClientID, "Чат");
            Log.e("Лог", "Чат (" + messageCount + ") загружен по клиенту " + ClientID);


        }catch (Exception ex){

            ex.printStackTrace();
            ChangeClientToProgressLoad(ClientID, "Чат");
        }
    }

    //Вставка данных в бд (Договор)
    void InsertToBDContracts(final DataSnapshot dataSnapshot, final String ClientID) {
        // Writes each contract except the System node, keyed by its node key, then counts the
        // Contracts section once, even when nothing was found.
        int count = 0;

        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot dt : dataSnapshot.getChildren()) {
                ContractInfo contract = new ContractInfo();
                if (!String.valueOf(dt.getRef().getKey()).equals("System")) {

                    contract.setBeginDate(String.valueOf(dt.child("BeginDate").getValue()));
                    contract.setEndDate(String.valueOf(dt.child("EndDate").getValue()));
                    contract.setCost(String.valueOf(dt.child("Cost").getValue()));
                    contract.setPayment(String.valueOf(dt.child("Payment").getValue()));
                    contract.setDebt(String.valueOf(dt.child("Debt").getValue()));
                    contract.setExpenses(String.valueOf(dt.child("Expenses").getValue()));
                    contract.setVicariousLink(String.valueOf(dt.child("VicariousLink").getValue()));
                    contract.setContractLink(String.valueOf(dt.child("ContractLink").getValue()));
                    contract.setActLink(String.valueOf(dt.child("ActLink").getValue()));
                    contract.setAnketaLink(String.valueOf(dt.child("AnketaLink").getValue()));
                    contract.setSmetaLink(String.valueOf(dt.child("SmetaLink").getValue()));
                    contract.setFileLinks(String.valueOf(dt.child("FileLinks").getValue()));
                    contract.setAvarageScore(String.valueOf(dt.child("AverageScore").getValue()));
                    contract.setContractName(String.valueOf(dt.child("Name").getValue()));

                    dbHelper.insertContractInfo(contract, String.valueOf(dt.getRef().getKey()));
                    count++;
                }
            }
        }
        ChangeClientToProgressLoad(ClientID, "Договор");
        Log.e("Лог", "Список договоров (" + count + ") загружен по клиенту " + ClientID);
    }

    //Вставка данных в бд (Объект)
    void InsertToBDObject(final DataSnapshot dataSnapshot, final String ClientID) {
        // Writes each object with its file links and counts the Object section once, even when the
        // section is empty.
        int count = 0;
        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot dt : dataSnapshot.getChildren()) {
                List<FileLink> listFileLinks = new ArrayList<>();
                ObjectInfo object = new ObjectInfo();
                if (!String.valueOf(dt.getRef().getKey()).equals("System")) {

                    object.setAccommodationBuildingsActLink(String.valueOf(dt.child("AccommodationBuildingsActLink").getValue()));
                    object.setAddress(String.valueOf(dt.child("Address").getValue()));
                    object.setBuildingSpotActLink(String.valueOf(dt.child("BuildingSpotActLink").getValue()));
                    object.setCoordinates(String.valueOf(dt.child("Coordinates").getValue()));
                    object.setDirection(String.valueOf(dt.child("Direction").getValue()));
                    object.setDistrict(String.valueOf(dt.child("District").getValue()));
                    object.setDrivingDirectionsLink(String.valueOf(dt.child("DrivingDirectionsLink").getValue()));
                    object.setName(String.valueOf(dt.child("Name").getValue()));
                    object.setSquare(String.valueOf(dt.child("Square").getValue()));
                    object.setVillage(String.valueOf(dt.child("Village").getValue()));

                    // Every child of an object that has children is read as a list of files, so
                    // each grandchild becomes a FileLink with Kat1, Kat2, name and URL; plain
                    // fields have no children and add nothing.
                    if (dt.hasChildren()) {
                        for (DataSnapshot df : dt.getChildren()) {
                            if (df.hasChildren()) {
                                for (DataSnapshot dff : df.getChildren()) {
                                    FileLink fileLink = new FileLink();
                                    fileLink.setKat1(String.valueOf(dff.child("Kat1").getValue()));
                                    fileLink.setKat2(String.valueOf(dff.child("Kat2").getValue()));
                                    fileLink.setFileName(String.valueOf(dff.child("FileName").getValue()));
                                    fileLink.setFileURL(String.valueOf(dff.child("FileLink").getValue()));

                                    listFileLinks.add(fileLink);
                                }
                            }
                        }
                    }
                    object.setFileLinks(listFileLinks);
                    dbHelper.insertObjectInfo(object, String.valueOf(dt.getRef().getKey()));
                    count++;
                }
            }
        }
        ChangeClientToProgressLoad(ClientID, "Объект");
        Log.e("Лог", "Список объектов (" + count + ") загружен по клиенту " + ClientID);
    }

    //Вставка данных в бд (Этапы)
    void InsertToBDStage(final DataSnapshot dataSnapshot, final String ClientID) {
        // Writes each stage keyed by its node key and counts the Stage section once.
        int count = 0;
        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot dt : dataSnapshot.getChildren()) {
                StageInfo stage = new StageInfo();
                if (!String.valueOf(dt.getRef().getKey()).equals("System")) {

                    stage.setCustomerCost(String.valueOf(dt.child("CustomerCost").getValue()));
                    stage.setInnerCost(String.valueOf(dt.child("InnerCost").getValue()));
                    stage.setProducer(String.valueOf(dt.child("Producer").getValue()));
                    stage.setBrigadier(String.valueOf(dt.child("Brigadier").getValue()));
                    stage.setComment(String.valueOf(dt.child("Comment").getValue()));
                    stage.setActualExpenses(String.valueOf(dt.child("ActualExpenses").getValue()));
                    stage.setFinalCheckListNumber(String.valueOf(dt.child("FinalCheckListNumber").getValue()));
                    stage.setRunListLink(String.valueOf(dt.child("RunListLink").getValue()));
                    stage.setActLink(String.valueOf(dt.child("ActLink").getValue()));
                    stage.setAnketaLink(String.valueOf(dt.child("AnketaLink").getValue()));
                    stage.setFileLinks(String.valueOf(dt.child("FileLinks").getValue()));
                    stage.setUnrealizedWarehouseDocumentsNumbers(String.valueOf(dt.child("UnrealizedWarehouseDocumentsNumbers").getValue()));
                    stage.setUnpaidZNRNumbers(String.valueOf(dt.child("UnpaidZNRNumbers").getValue()));
                    stage.setPaidApplicationsForPayment(String.valueOf(dt.child("PaidApplicationsForPayment").getValue()));
                    stage.setPaymentEnough(String.valueOf(dt.child("PaymentEnough").getValue()));
                    stage.setAvarageScore(String.valueOf(dt.child("AverageScore").getValue()));
                    stage.setStageName(String.valueOf(dt.child("Name").getValue()));

                    dbHelper.insertStageInfo(stage, String.valueOf(dt.getRef().getKey()));
                    count++;
                }
            }
        }
        ChangeClientToProgressLoad(ClientID, "Этап");
        Log.e("Лог", "Список этапов (" + count + ") загружен по клиенту " + ClientID);
    }

    //Вставка данных в бд (КДЭ)
    void InsertToBDKDE(final DataSnapshot dataSnapshot, final String ClientID) {
        // Flattens the three-level KDE tree into rows: objects (type 0, parent "none"), their
        // contracts (type 1, parent the object key) and their stages (type 2, parent the contract
        // key). Only nodes with children are kept at each level; one object with two contracts of
        // one stage each gives 5 rows.
        int count = 0;
        KDE kde;
        // Local list, separate from the field of the same name.
        List<KDE> listKDE = new ArrayList<>();

        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot object : dataSnapshot.getChildren()) {
                kde = new KDE();
                if (!String.valueOf(object.getRef().getKey()).equals("System")) {
                    if (object.hasChildren()) {
                        kde.setID(String.valueOf(object.getRef().getKey()));
                        kde.setName(String.valueOf(object.child("Object").getValue()));
                        kde.setStatus("");
                        kde.setType(0);
                        kde.setParent("none");
                        listKDE.add(kde);

                        if (object.hasChildren()) {
                            for (DataSnapshot contract : object.getChildren()) {
                                kde = new KDE();
                                if (contract.hasChildren()) {
                                    kde.setID(String.valueOf(contract.getRef().getKey()));
                                    kde.setName(String.valueOf(contract.child("Contract").getValue()));
                                    kde.setStatus(String.valueOf(contract.child("ContractStatus").getValue()));
                                    kde.setType(1);
                                    kde.setParent(String.valueOf(object.getRef().getKey()));
                                    listKDE.add(kde);

                                    if (contract.hasChildren()) {
                                        for (DataSnapshot stage : contract.getChildren()) {
                                            kde = new KDE();
                                            if (stage.hasChildren()) {
                                                kde.setID(String.valueOf(stage.getRef().getKey()));
                                                kde.setName(String.valueOf(stage.child("Stage").getValue()));
                                                kde.setStatus(String.valueOf(stage.child("StageStatus").getValue()));
                                                kde.setType(2);
                                                kde.setParent(String.valueOf(contract.getRef().getKey()));
                                                listKDE.add(kde);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        // The section is counted even when no row was built.
        if (listKDE.size() > 0) {
            dbHelper.insertKDE(listKDE, ClientID);
            count = listKDE.size();
            listKDE.clear();
        }
        ChangeClientToProgressLoad(ClientID, "КДЭ");
        Log.e("Лог", " КДЭ (" + count + ") загружен по клиенту " + ClientID);
    }

    //Вставка данных в бд (ЧекЛист)
    void InsertToBDCheck(final DataSnapshot dataSnapshot, final String ClientID) {
        // Writes each check list keyed by its node key and counts the CheckList section once.
        CheckList message;
        DataSnapshot dt;
        int count = 0;

        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot check : dataSnapshot.getChildren()) {
                dt = check;
                message = new CheckList();
                if (!String.valueOf(dt.getRef().getKey()).equals("System")) {

                    message.setContract(String.valueOf(dt.child("Contract").getValue()));
                    message.setStage(String.valueOf(dt.child("Stage").getValue()));
                    message.setViewCheckList(String.valueOf(dt.child("ViewCheckList").getValue()));
                    message.setAdopted(String.valueOf(dt.child("Adopted").getValue()));
                    message.setObject(String.valueOf(dt.child("Object").getValue()));
                    message.setStartExploring(String.valueOf(dt.child("StartExploring").getValue()));
                    message.setEndExploring(String.valueOf(dt.child("EndExploring").getValue()));
                    message.setElapsedTime(String.valueOf(dt.child("ElapsedTime").getValue()));
                    message.setAddressObject(String.valueOf(dt.child("AddressObject").getValue()));
                    message.setResponsibleID(String.valueOf(dt.child("ResponsibleID").getValue()));
                    message.setResponsibleFIO(String.valueOf(dt.child("ResponsibleFIO").getValue()));
                    message.setDate(String.valueOf(dt.child("Date").getValue()));
                    message.setFiles(String.valueOf(dt.child("Files").getValue()));
                    message.setRating(String.valueOf(dt.child("Rating").getValue()));
                    message.setPointsITN(String.valueOf(dt.child("PointsITN").getValue()));
                    message.setDateInfoList(String.valueOf(dt.child("DateInfoList").getValue()));
                    message.setDateNewspaper(String.valueOf(dt.child("DateNewspaper").getValue()));
                    message.setBrigACNo(String.valueOf(dt.child("BrigACNo").getValue()));
                    message.setPointsAC(String.valueOf(dt.child("PointsAC").getValue()));
                    message.setLinkLocationMap(String.valueOf(dt.child("LinkLocationMap").getValue()));
                    message.setQuestionsContact(String.valueOf(dt.child("QuestionsContact").getValue()));
                    message.setWishesContact(String.valueOf(dt.child("WishesContact").getValue()));
                    message.setCommentsBuilders(String.valueOf(dt.child("CommentsBuilders").getValue()));
                    message.setCommentsStage(String.valueOf(dt.child("CommentsStage").getValue()));
                    message.setComment(String.valueOf(dt.child("Comment").getValue()));
                    message.setFilesComment(String.valueOf(dt.child("FilesComment").getValue()));
                    message.setFinalCheckList(String.valueOf(dt.child("Final").getValue()));

                    dbHelper.insertCheckMessage(message, String.valueOf(dt.getRef().getKey()));
                    count++;
                }
            }
        }
        ChangeClientToProgressLoad(ClientID, "ЧЛ");
        Log.e("Лог", "Чек-листы (" + count + ") загружен по клиенту " + ClientID);
    }

    //Вставка данных в бд (ЗНР)
    void InsertToBDZNR(final DataSnapshot dataSnapshot, final String ClientID) {
        // Writes each ZNR record keyed by its node key and counts the Znr section once.
        ZNR message;
        DataSnapshot dt;
        int count = 0;

        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot znr : dataSnapshot.getChildren()) {
                dt = znr;
                message = new ZNR();
                if (!String.valueOf(dt.getRef().getKey()).equals("System")) {
                    message.setNumber(String.valueOf(dt.child("Number").getValue()));
                    message.setMadeID(String.valueOf(dt.child("MadeID").getValue()));
                    message.setMadeFIO(String.valueOf(dt.child("MadeFIO").getValue()));
                    message.setOrdered(String.valueOf(dt.child("Ordered").getValue()));
                    message.setOrderedFIO(String.valueOf(dt.child("OrderedFIO").getValue()));
                    message.setTextPayment(String.valueOf(dt.child("TextPayment").getValue()));
                    message.setComment(String.valueOf(dt.child("Comment").getValue()));
                    message.setExpensesContract(String.valueOf(dt.child("ExpensesContract").getValue()));
                    message.setOtherExpenses(String.valueOf(dt.child("OtherExpenses").getValue()));
                    message.setTotal(String.valueOf(dt.child("Total").getValue()));
                    message.setPaymentFromAccount(String.valueOf(dt.child("PaymentFromAccount").getValue()));
                    message.setContactID(String.valueOf(dt.child("ContactID").getValue()));
                    message.setContactFIO(String.valueOf(dt.child("ContactFIO").getValue()));
                    message.setINN(String.valueOf(dt.child("INN").getValue()));
                    message.setKPP(String.valueOf(dt.child("KPP").getValue()));
                    message.setBIK(String.valueOf(dt.child("BIK").getValue()));
                    message.setAccount(String.valueOf(dt.child("Account").getValue()));
                    message.setBankContact(String.valueOf(dt.child("BankContact").getValue()));
                    message.setStatus(String.valueOf(dt.child("Status").getValue()));
                    message.setTabExpensesContract(String.valueOf(dt.child("TabExpensesContract").getValue()));
                    message.setFiles(String.valueOf(dt.child("Files").getValue()));
                    message.setNegotiation(String.valueOf(dt.child("Negotiation").getValue()));

                    dbHelper.insertZNRMessage(message, String.valueOf(dt.getRef().getKey()));
                    count++;
                }
            }
        }
        ChangeClientToProgressLoad(ClientID, "ЗНР");
        Log.e("Лог", "ЗНР (" + count + ") загружен по клиенту " + ClientID);
    }

    //Вставка данных в бд (Архив)
    void InsertToBDAK(final DataSnapshot dataSnapshot, final String ClientID) {
        // Writes each archive message keyed by its node key and counts the Archiv section once.
        AKMessage message;
        DataSnapshot dt;
        int count = 0;

        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot ak : dataSnapshot.getChildren()) {
                dt = ak;
                message = new AKMessage();
                if (!String.valueOf(dt.getRef().getKey()).equals("System")) {
                    message.setContract(String.valueOf(dt.child("Contract").getValue()));
                    message.setStage(String.valueOf(dt.child("Stage").getValue()));
                    message.setMessageType(String.valueOf(dt.child("MessageType").getValue()));
                    message.setAuthorID(String.valueOf(dt.child("AuthorID").getValue()));
                    message.setAuthorFIO(String.valueOf(dt.child("AuthorFIO").getValue()));
                    message.setForemanID(String.valueOf(dt.child("ForemanID").getValue()));
                    message.setForemanFIO(String.valueOf(dt.child("ForemanFIO").getValue()));
                    message.setBrigadierID(String.valueOf(dt.child("BrigadierID").getValue()));
                    message.setBrigadierFIO(String.valueOf(dt.child("BrigadierFIO").getValue()));
                    message.setManagerClientID(String.valueOf(dt.child("ManagerClientID").getValue()));
                    message.setManagerClientFIO(String.valueOf(dt.child("ManagerClientFIO").getValue()));
                    message.setAddressObjec(String.valueOf(dt.child("AddressObject").getValue()));
                    message.setDateCheckIn(String.valueOf(dt.child("DateCheckIn").getValue()));
                    // AcCheck is always the constant "BeginDate", not a value read from the node.
                    message.setAcCheck("BeginDate");
                    message.setMessage(String.valueOf(dt.child("Message").getValue()));
                    message.setLinksFiles(String.valueOf(dt.child("LinksFiles").getValue()));

                    dbHelper.insertAKMessage(message, String.valueOf(dt.getRef().getKey()));
                    count++;
                }
            }
        }
        ChangeClientToProgressLoad(ClientID, "АК");
        Log.e("Лог", "Архив по клиенту (" + count + ") загружен по клиенту " + ClientID);
    }

    //Функция загрузки контактов
    void ReceveContacts(DataSnapshot dataSnap) {
        // Parses one Contacts section into flat lists of five strings per person: FIO, key, a type
        // code ("2" Client, "4" Brigadirs, "3" Sotr), photo, and PrimaryPosition for Sotr or an
        // empty string otherwise. The section is told from the parent reference's URL by
        // substring.
        DataSnapshot dt;
        List<String> listClient = new ArrayList<>();
        List<String> listBrig = new ArrayList<>();
        List<String> listSotr = new ArrayList<>();

        if (dataSnap.hasChildren()) {
            for (DataSnapshot contact : dataSnap.getChildren()) {
                dt = contact;
                if (String.valueOf(dt.getRef().getParent()).contains("Client")) {
                    listClient.add(String.valueOf(dt.child("ContactFIO").getValue()));
                    listClient.add(String.valueOf(String.valueOf(dt.getRef().getKey())));
                    listClient.add("2");
                    listClient.add(String.valueOf(dt.child("Foto").getValue()));
                    listClient.add("");
                }
                if (String.valueOf(dt.getRef().getParent()).contains("Brigadirs")) {
                    listBrig.add(String.valueOf(dt.child("ContactFIO").getValue()));
                    listBrig.add(String.valueOf(String.valueOf(dt.getRef().getKey())));
                    listBrig.add("4");
                    listBrig.add(String.valueOf(dt.child("Foto").getValue()));
                    listBrig.add("");
                }
                if (String.valueOf(dt.getRef().getParent()).contains("Sotr")) {
                    listSotr.add(String.valueOf(dt.child("ContactFIO").getValue()));
                    listSotr.add(String.valueOf(String.valueOf(dt.getRef().getKey())));
                    listSotr.add("3");
                    listSotr.add(String.valueOf(dt.child("Foto").getValue()));
                    listSotr.add(String.valueOf(dt.child("PrimaryPosition").getValue()));

                    // The current employee's own entry decides allClientPermition.
                    if (String.valueOf(String.valueOf(dt.getRef().getKey())).equals(RunningParams.IDSotr)) {
                        if (String.valueOf(dt.child("ClientPermition").getValue()).equals("1")) {
                            allClientPermition = true;
                        }
                    }

                }
            }
        }

        if (listBrig.size() > 0) {
            Log.e("Лог", "Бригадиры (" + (listBrig.size() / 5) + ") загружены");
            dbHelper.insertContactList(listBrig, true, "brigadirs");
            listBrig.clear();
        }
        if (listSotr.size() > 0) {
            Log.e("Лог", "Сотрудники (" + (listSotr.size() / 5) + ") загружены");
            dbHelper.insertContactList(listSotr, true, "employees");
            listSotr.clear();
            // Only a Sotr read reaches here: with permission the Client section is requested next
            // and its handler sends the ViewFab broadcast; without it the broadcast is sent now.
            if (allClientPermition) {
                LoadContacts(2, 3);
            } else {
                loadAllClient = true;
                broadcaster = LocalBroadcastManager.getInstance(RunningParams.getMainContext());
                Intent intent = new Intent("feedUpdate");
                intent.putExtra("ViewFab", "true");
                broadcaster.sendBroadcast(intent);
            }
        }
        if (listClient.size() > 0) {
            Log.e("Лог", "Клиенты (" + (listClient.size() / 5) + ") загружены");
            dbHelper.insertContactList(listClient, true, "agents");

            // Photos are fetched after the broadcast, on a separate thread, from a final reference
            // to the same list.
            final List<String> listClientFinal = listClient;
            loadAllClient = true;
            broadcaster = LocalBroadcastManager.getInstance(RunningParams.getMainContext());
            Intent intent = new Intent("feedUpdate");
            intent.putExtra("ViewFab", "true");
            broadcaster.sendBroadcast(intent);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        LoadFotoSotr(listClientFinal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }

    //Загрузка фотографий клиентов (по 5 значений на контакт)
    void LoadFotoSotr(List<String> listClient) {
        // Walks the five-string groups, where entry 3 is the photo URL and entry 1 the ID; a
        // 15-entry list has 3 groups and the third uses indexes 13 and 11. Only links that,
        // lowercased, contain "https" and one of jpg, jpeg or png go to UniversalLoader.
        String url, id;
        for (int i = 0; i < (listClient.size() / 5); i++) {
            url = listClient.get((i * 5) + 3);
            id = listClient.get((i * 5) + 1);

            url = url.toLowerCase();

            if ((url.contains("jpg") || url.contains("jpeg") || url.contains("png")) && url.contains("https")) {
                Log.e("Фото", i + " " + url);
                UniversalLoader universalLoader = UniversalLoader.getInstance();
                universalLoader.LoadImage(url, id);
            }
        }
    }

    //Все обновления
    public void ListnerAll() {
        // Start path when local data already exists: reset slots, mark every stored contact as
        // loaded (100), then start the feed-queue drain, the contact listener, the per-client live
        // listeners, the document-queue drain and the hourly refresh. Slots must be filled before
        // UpdateClientInfo, since its listeners are stored by slot index.
        loadAllClient = true;

        ClearClientToProgressLoad();
        firstLoadClient();
        LoadLentaFromSteck();
        ListnerMyContact();

        //Постоянное обновление контактов
        UpdateClientInfo();
        LoadAllDocument();

        RunUpdateClient();
    }

    /**
     * Each call creates its own Timer that fires at once and then every 3600000 ms, one hour. The
     * work is posted to a Handler of the calling thread, so that thread needs a Looper, and
     * ContentProvider.UpdateClientLoading runs only while online.
     */
    void RunUpdateClient() {
        Timer timerClientUpdate = new Timer();
        final Handler handler1 = new Handler();
        TimerTask ClientUpdateTask = new TimerTask() {
            @Override
            public void run() {
                handler1.post(new Runnable() {
                    @Override
                    public void run() {
                        if (HttpHelper.isOnline()) {
                            try {
                                ContentProvider.UpdateClientLoading();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        timerClientUpdate.schedule(ClientUpdateTask, 0, 3600000);
    }

    /**
     * Uses the client's SystemsEvent node as a queue: each added child is deleted from the server
     * at once, and the removal event that follows, which carries the child's data, queues a
     * document fetch.
     */
    void ListenSystemInfo(final String ClientIDl) {
        int ClientNumber = GetClientNumber(ClientIDl);

        SystemInfo[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientIDl).child("SystemsEvent");
        SystemInfo[ClientNumber].keepSynced(keep);
        SystemInfoMas[ClientNumber] = SystemInfo[ClientNumber].addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientIDl).child("SystemsEvent").child(String.valueOf(dataSnapshot.getRef().getKey()));
                // Deleting here fires onChildRemoved below with the same child's data.
                mDatabase.removeValue();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(final DataSnapshot dataSnapshot) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Log.e("Слушаем", dataSnapshot.getRef().getKey() + " пришло из СистемИнфо");
                            ContentValues values = new ContentValues();
                            values.put("guid", String.valueOf(dataSnapshot.child("ID").getValue()));
                            values.put("type", String.valueOf(dataSnapshot.child("Type").getValue()));
                            values.put("clientID", ClientIDl);
                            // CONFLICT_IGNORE keeps one row per guid, so an event repeated before
                            // the drain runs is fetched once.
                            MainActivity.DataBase.insertWithOnConflict("eventkde", "guid", values, SQLiteDatabase.CONFLICT_IGNORE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
                // Runs on the callback thread while the insert thread may still be working;
                // LoadAllDocument waits 2000 ms before reading the queue.
                LoadAllDocument();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Moves queued feed items from feedsteck into feed in batches of at most 1000, after a random
     * delay of 2000 to 3999 ms. A run that hit the limit schedules another, so 2500 queued items
     * go as 1000, 1000 and 500.
     */
    void LoadLentaFromSteck() {
        if (!RunLentaTimer) {
            // One-element array so the anonymous Runnable can set it; it records that rows were
            // left behind.
            final boolean[] DoubleLoad = new boolean[]{false};
            Timer timer = new Timer();
            final Handler handler = new Handler();

            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (HttpHelper.isOnline()) {
                                Log.e("Слушаем", "Сработал таймер ленты");
                                final List<Feed> list = new ArrayList<>();
                                Feed feed;
                                Cursor c = MainActivity.DataBase.rawQuery("SELECT * FROM feedsteck", null);
                                if (c.getCount() > 0) {
                                    if (c.getCount() > 1000) {
                                        for (int i = 0; i < 1000; i++) {
                                            c.moveToNext();
                                            feed = new Feed(new View(RunningParams.getMainContext()));

                                            // These column indexes assume the feedsteck layout: 1
                                            // is the item ID and 15 the contact ID, with the other
                                            // fields at the positions read here.
                                            feed.setKeyID(c.getString(1));
                                            feed.setSource(c.getString(12));
                                            feed.setMessageAuthorFIO(c.getString(5));
                                            feed.setMessageAuthorFoto(c.getString(6));
                                            feed.setObject(c.getString(17));
                                            feed.setContract(c.getString(18));
                                            feed.setStage(c.getString(26));
                                            feed.setSourceType(c.getString(13));
                                            feed.setTextEvent(c.getString(11));
                                            feed.setContactID(c.getString(15));
                                            feed.setMessageAuthorID(c.getString(4));
                                            feed.setReadAll(c.getString(14));
                                            feed.setEvent(c.getString(10));
                                            feed.setDateSentSotr(c.getString(7));
                                            feed.setDateSentContact(c.getString(8));
                                            feed.setDateReadContact(c.getString(9));
                                            feed.setClientFIO(c.getString(19));
                                            feed.setDateReading(c.getString(20));
                                            feed.setDateReceipt(c.getString(21));
                                            feed.setQuantityReading(c.getString(22));
                                            feed.setQuantityReceive(c.getString(23));
                                            feed.setReceived(c.getString(24));
                                            feed.setRecipient(c.getString(25));
                                            feed.setReadSotr(c.getString(16));

                                            list.add(feed);
                                            // Each row is deleted as it is read, by ID and
                                            // contact; the batch is then written by insertFeed on
                                            // a worker thread, and an insert failure is only
                                            // printed.
                                            MainActivity.DataBase.delete("feedsteck", "ID=? AND contactID=?", new String[]{String.valueOf(c.getString(1)), String.valueOf(c.getString(15))});
                                        }
                                        DoubleLoad[0] = true;

                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    dbHelper.insertFeed(list, "none", true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        thread.start();
                                    } else {
                                        while (c.moveToNext()) {
                                            feed = new Feed(new View(RunningParams.getMainContext()));
                                            feed.setKeyID(c.getString(1));
                                            feed.setSource(c.getString(12));
                                            feed.setMessageAuthorFIO(c.getString(5));
                                            feed.setMessageAuthorFoto(c.getString(6));
                                            feed.setObject(c.getString(17));
                                            feed.setContract(c.getString(18));
                                            feed.setStage(c.getString(26));
                                            feed.setSourceType(c.getString(13));
                                            feed.setTextEvent(c.getString(11));
                                            feed.setContactID(c.getString(15));
                                            feed.setMessageAuthorID(c.getString(4));
                                            feed.setReadAll(c.getString(14));
                                            feed.setEvent(c.getString(10));
                                            feed.setDateSentSotr(c.getString(7));
                                            feed.setDateSentContact(c.getString(8));
                                            feed.setDateReadContact(c.getString(9));
                                            feed.setClientFIO(c.getString(19));
                                            feed.setDateReading(c.getString(20));
                                            feed.setDateReceipt(c.getString(21));
                                            feed.setQuantityReading(c.getString(22));
                                            feed.setQuantityReceive(c.getString(23));
                                            feed.setReceived(c.getString(24));
                                            feed.setRecipient(c.getString(25));
                                            feed.setReadSotr(c.getString(16));

                                            list.add(feed);
                                            MainActivity.DataBase.delete("feedsteck", "ID=? AND contactID=?", new String[]{String.valueOf(c.getString(1)), String.valueOf(c.getString(15))});
                                        }

                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    dbHelper.insertFeed(list, "none", true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        thread.start();
                                    }
                                }
                                c.close();
                            }
                            // Cleared online or offline, so a later call can schedule another
                            // drain.
                            RunLentaTimer = false;
                            // DoubleLoad is set only when more than 1000 rows were present.
                            if (DoubleLoad[0]) {
                                LoadLentaFromSteck();
                            }
                        }
                    });
                }
            };

            // nextInt(2000) gives 0 to 1999, so the delay is 2000 to 3999 ms.
            Random r = new Random();
            int randomNumber = r.nextInt(2000);
            int timeLoad = randomNumber + 2000;

            timer.schedule(doAsynchronousTask, timeLoad);
            RunLentaTimer = true;
        }
    }

    /**
     * Works through queued eventkde rows, up to 5 per run (then another run), 2000 ms after the call. Each row starts
     * a document listener and is deleted. RunTimer allows one pending run at a time.
     */
    void LoadAllDocument() {
        if (!RunTimer) {
            final boolean[] DoubleLoad = new boolean[]{false};
            Timer timer = new Timer();
            final Handler handler = new Handler();

            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (HttpHelper.isOnline()) {
                                Log.e("Слушаем", "Сработал таймер документов");

                                // Columns are read as 0 guid, 1 type and 2 client ID, and the type
                                // is mapped to a section name by ConvertType. Example: 12 queued
                                // rows are handled as 5, 5 and 2 over three runs about 2000 ms
                                // apart.
                                Cursor c = MainActivity.DataBase.rawQuery("SELECT * FROM eventkde", null);
                                if (c.getCount() > 0) {
                                    if (c.getCount() > 5) {
                                        for (int i = 0; i < 5; i++) {
                                            c.moveToNext();
                                            // The row is deleted right after the listener is
                                            // attached, so each queued event requests its document
                                            // once.
                                            CreateLestnerChild(c.getString(2), ConvertType(c.getString(1)), c.getString(0));
                                            MainActivity.DataBase.delete("eventkde", "guid =?", new String[]{String.valueOf(c.getString(0))});
                                        }
                                        DoubleLoad[0] = true;
                                    } else {
                                        while (c.moveToNext()) {
                                            CreateLestnerChild(c.getString(2), ConvertType(c.getString(1)), c.getString(0));
                                            MainActivity.DataBase.delete("eventkde", "guid =?", new String[]{String.valueOf(c.getString(0))});
                                        }
                                    }
                                }

                                c.close();
                            }
                            RunTimer = false;
                            if (DoubleLoad[0]) {
                                LoadAllDocument();
                            }
                        }
                    });
                }
            };

            timer.schedule(doAsynchronousTask, 2000);

            RunTimer = true;
        }
    }

    //Отмечаем уже загруженных ранее клиентов как загруженные
    void firstLoadClient() {
        // Gives every stored contact a slot at 100, so these clients count as loaded and have slot
        // indexes for their listeners. Errors go to Helper.logException and the cursor is closed
        // either way.
        Cursor f = null;
        try {
            f = MainActivity.DataBase.rawQuery("SELECT contactID FROM my_contacts", null);
            while (f.moveToNext()) {
                AddClientToProgressLoadLoadingBefore(f.getString(0));
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }

    //Постоянное обновление контактов
    public void UpdateClientInfo() {
        // For each stored contact with feed rows and a mainManagerID other than "nnn", attaches
        // live feed and chat listeners; otherwise wipes its data, loads it again from scratch and
        // calls ContentProvider.requestAddRemoveClient with 1. Rows written by AddNewClientFromDB
        // carry "nnn", so they take the reload path until rewritten.
        if (Build.VERSION.SDK_INT >= 9) {

            Cursor f = null;
            try {
                f = MainActivity.DataBase.rawQuery("SELECT contactID,contactFIO,mainManagerID FROM my_contacts", null);
                Cursor g;
                while (f.moveToNext()) {
                    // Only whether a feed row exists matters here, not its content.
                    g = MainActivity.DataBase.rawQuery("SELECT ID FROM feed WHERE contactID = ?", new String[]{String.valueOf(f.getString(0))});

                    if (g.getCount() > 0 && !f.getString(2).equals("nnn")) {
                        CreateListnerLenta(f.getString(0), "2");
                        CreateListnerChat(f.getString(0));
                    } else {
                        // The slot goes back to 0 so the nine sections started by AddNewClient
                        // count afresh; AddNewClient also claims a new slot when one is free, but
                        // lookups find this first one.
                        ZeroClientToProgressLoad(f.getString(0));
                        String sql = "=?";
                        String[] args = new String[]{String.valueOf(f.getString(0))};

                        MainActivity.DataBase.delete("my_contacts", "contactID" + sql, args);
                        MainActivity.DataBase.delete("feed", "contactID" + sql, args);
                        MainActivity.DataBase.delete("znrMessages", "contactID" + sql, args);
                        MainActivity.DataBase.delete("chat_messages", "clientID" + sql, args);
                        MainActivity.DataBase.delete("kde", "contactID" + sql, args);
                        MainActivity.DataBase.delete("appFiles", "clientID" + sql, args);
                        MainActivity.DataBase.delete("eventkde", "clientID" + sql, args);
                        MainActivity.DataBase.delete("feedsteck", "contactID" + sql, args);

                        Log.e("Лог", "dsfgdfrghyrtyu56uy56uj56u");
                        // Re-creates the my_contacts row deleted above as a placeholder with
                        // mainManagerID "nnn".
                        AddNewMessage(f.getString(1), f.getString(0), true);
                        AddNewClient(f.getString(0), "Пустой 1088 строчка");

                        final String ContactID = f.getString(0);
                        // The server request runs off the calling thread; its failures are only
                        // logged.
                        new SimpleAsyncTask(RunningParams.getMainContext(), false) {
                            @Override
                            protected void asyncWork() {
                                try {
                                    ContentProvider.requestAddRemoveClient(ContactID, 1);
                                } catch (Exception ex) {
                                    Helper.logException(ex);
                                }
                            }
                        }.execute();
                    }
                    g.close();
                }
            } catch (Exception ex) {
                Helper.logException(ex);
            } finally {
                if (f != null) {
                    f.close();
                }
            }

        }
    }

    //Запуск слушателя ленты
    public void CreateListnerLenta(final String ClientID, final String log) {
        // Attaches two live listeners to the client's Lenta section and stores them in the
        // client's slot: one for new items, after the newest stored key or over all items when
        // none is stored, and one for changes and removals among the last 61. Items go through
        // UpdateLenta on worker threads, and each event also starts both queue drains.
        final String lastKey = GetKey(ClientID, "Lenta");
        int ClientNumber = GetClientNumber(ClientID);
        GoogleUpdateLenta[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child("Lenta");
        GoogleUpdateLenta[ClientNumber].keepSynced(keep);

        Log.e("Лог", " Мониторинг за клиентом " + ClientID + " включен " + log + " " + lastKey);

        if (!lastKey.equals("None")) {
            // startAt(lastKey + "1") begins just above the stored key, so the item already held is
            // not delivered again while any later date key is.
            GoogleUpdateLentaMas[ClientNumber] = GoogleUpdateLenta[ClientNumber].orderByKey().startAt(lastKey + "1").addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.hasChildren()) {

                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("Лог", "Обновление части данных");
                                    UpdateLenta(dataSnapshot);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();

                        LoadLentaFromSteck();
                        LoadAllDocument();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // With nothing stored, every existing item arrives through onChildAdded once the
            // listener attaches.
            GoogleUpdateLentaAll[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child("Lenta");
            GoogleUpdateLentaAll[ClientNumber].keepSynced(false);
            GoogleUpdateLentaAllMas[ClientNumber] = GoogleUpdateLentaAll[ClientNumber].addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.hasChildren()) {

                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("Лог", "Добавление всех данныех");
                                    UpdateLenta(dataSnapshot);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();

                        LoadLentaFromSteck();
                        LoadAllDocument();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        GoogleUpdateLentaChange[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child("Lenta");
        GoogleUpdateLentaChange[ClientNumber].keepSynced(keep);
        // onChildAdded stays empty here because new items arrive through the listener above.
        GoogleUpdateLentaChangeMas[ClientNumber] = GoogleUpdateLentaChange[ClientNumber].limitToLast(61).addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.hasChildren()) {

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Log.e("Лог", "Обновление всех данныех");
                                UpdateLenta(dataSnapshot);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();

                    LoadLentaFromSteck();
                    LoadAllDocument();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A removed feed item is deleted locally, and the client's task count in
                // clienttask is recomputed and replaced; the open feed is told to reload.
                MainActivity.DataBase.delete("feed", "ID = ? AND contactID = ?", new String[]{String.valueOf(dataSnapshot.getRef().getKey()), String.valueOf(dataSnapshot.child("Client").getValue())});
                FeedFragment ff = new FeedFragment();
                ContentValues values = new ContentValues();
                values.put("clientID", String.valueOf(dataSnapshot.child("Client").getValue()));
                values.put("taskCount", ff.GetCountTask(String.valueOf(dataSnapshot.child("Client").getValue())));
                MainActivity.DataBase.insertWithOnConflict("clienttask", "clientID", values, SQLiteDatabase.CONFLICT_REPLACE);
                LocalBroadcastManager.getInstance(RunningParams.getMainContext()).sendBroadcast(new Intent("feedUpdate").putExtra("clientID", String.valueOf(dataSnapshot.child("Client").getValue())).putExtra("nFeed", "false"));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //Получаем порцию более ранней ленты для клиента (по отдельности)
    public void GetLentaFromFireBase(String ClientID, final boolean oneLoad, FeedFragment feedFragemnt) {
        // Loads an older page of a client's feed: up to 61 items whose keys end at the oldest
        // stored key (K + "1" sorts just after K, so K is included), stored through
        // InsertToBDLenta on a SimpleAsyncTask tied to the fragment's activity. oneLoad is passed
        // through, so true would also step the first-load chain.
        final String lastKey = GetLastKey(ClientID, "Lenta");
        DatabaseReference GoogleData = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child("Lenta");
        GoogleData.keepSynced(false);

        // Reading one page per call keeps each request bounded; repeated calls walk further back,
        // since each page lowers the oldest stored key.
        GoogleData.orderByKey().endAt(lastKey + "1").limitToLast(61).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                new SimpleAsyncTask(feedFragemnt.getActivity(), false) {
                    @Override
                    protected void asyncWork() {
                        try {
                            if (String.valueOf(dataSnapshot.getRef().getKey()).contains("Lenta")) {
                                InsertToBDLenta(dataSnapshot, oneLoad, ClientID);
                            }
                        } catch (Exception ex) {
                            Helper.logException(ex);
                        }
                    }

                    @Override
                    protected void doOnPostExecute() {

                    }
                }.execute();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Attaches the chat listeners for a client in the client's slot, on the same pattern as the
     * feed: new messages after the latest stored date, or all messages when none is stored, plus a
     * change listener; each message is stored by UpdateToBDChat on a worker thread.
     */
    void CreateListnerChat(String ClientID) {
        final String lastKey = GetKey(ClientID, "Chat");
        int ClientNumber = GetClientNumber(ClientID);
        GoogleUpdateChat[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child("Chat");
        GoogleUpdateChat[ClientNumber].keepSynced(keep);

        if (!lastKey.equals("None")) {
            GoogleUpdateChatMas[ClientNumber] = GoogleUpdateChat[ClientNumber].orderByKey().startAt(lastKey + "1").addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.hasChildren()) {

                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    UpdateToBDChat(dataSnapshot, ClientID);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();

                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {

            GoogleUpdateChatAll[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child("Chat");
            GoogleUpdateChatAll[ClientNumber].keepSynced(keep);
            GoogleUpdateChatAllMas[ClientNumber] = GoogleUpdateChatAll[ClientNumber].addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.hasChildren()) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    UpdateToBDChat(dataSnapshot, ClientID);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        GoogleUpdateChatChange[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child("Chat");
        GoogleUpdateChatChange[ClientNumber].keepSynced(keep);
        // Unlike the feed, this change listener covers the whole Chat section, with no limit.
        GoogleUpdateChatChangeMas[ClientNumber] = GoogleUpdateChatChange[ClientNumber].addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.hasChildren()) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                UpdateToBDChat(dataSnapshot, ClientID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // System events are heard only for clients that have been given a chat listener.
        ListenSystemInfo(ClientID);
    }

    //Обновить запись ленты
    void UpdateLenta(final DataSnapshot dataSnapshot) {
        // Stores one live feed item. Items of a document type also queue their Source as an
        // eventkde row, so LoadAllDocument fetches that document again. Items older than 300 s, or
        // whose key does not parse as a date, go to feedsteck for the batched drain; newer ones go
        // straight into feed.
        List<Feed> listLenta = new ArrayList<>();
        Feed feedLenta;
        feedLenta = new Feed(new View(RunningParams.getMainContext()));

        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {

            String ClientID = String.valueOf(dataSnapshot.child("Client").getValue());

            feedLenta.setKeyID(String.valueOf(dataSnapshot.getRef().getKey()));
            feedLenta.setSource(String.valueOf(dataSnapshot.child("Source").getValue()));
            feedLenta.setMessageAuthorFIO(String.valueOf(dataSnapshot.child("Author").getValue()));
            feedLenta.setMessageAuthorFoto(String.valueOf(dataSnapshot.child("AuthorFoto").getValue()));
            feedLenta.setObject(String.valueOf(dataSnapshot.child("Object").getValue()));
            feedLenta.setContract(String.valueOf(dataSnapshot.child("Contract").getValue()));
            feedLenta.setStage(String.valueOf(dataSnapshot.child("Stage").getValue()));
            feedLenta.setSourceType(String.valueOf(dataSnapshot.child("SourceType").getValue()));
            String Type = feedLenta.getSourceType();
            feedLenta.setTextEvent(String.valueOf(dataSnapshot.child("Message").getValue()));
            feedLenta.setContactID(String.valueOf(dataSnapshot.child("Client").getValue()));
            feedLenta.setMessageAuthorID(String.valueOf(dataSnapshot.child("AuthorID").getValue()));
            feedLenta.setReadAll(String.valueOf(dataSnapshot.child("ReadAll").getValue()));
            feedLenta.setEvent(String.valueOf(dataSnapshot.child("Event").getValue()));
            feedLenta.setDateSentSotr(String.valueOf(dataSnapshot.getRef().getKey()));
            feedLenta.setDateSentContact(String.valueOf(dataSnapshot.child("DataTrackingClient").getValue()));
            feedLenta.setDateReadContact(String.valueOf(dataSnapshot.child("DateReadingClient").getValue()));
            feedLenta.setClientFIO(String.valueOf(dataSnapshot.child("ClientFIO").getValue()));
            feedLenta.setDateReading(String.valueOf(dataSnapshot.child("DateReading").getValue()));
            feedLenta.setDateReceipt(String.valueOf(dataSnapshot.child("DateReceipt").getValue()));
            feedLenta.setQuantityReading(String.valueOf(dataSnapshot.child("QuantityReading").getValue()));
            feedLenta.setQuantityReceive(String.valueOf(dataSnapshot.child("QuantityReceive").getValue()));
            feedLenta.setReceived(String.valueOf(dataSnapshot.child("Received").getValue()));
            feedLenta.setRecipient(String.valueOf(dataSnapshot.child("Recipient").getValue()));
            feedLenta.setReadSotr(String.valueOf(dataSnapshot.child("Read").getValue()));

            listLenta.add(feedLenta);
            if (listLenta.size() > 0) {

                // These seven SourceType values are the ones ConvertType maps to a document
                // section; "Arch" and "Moder" both become Archiv.
                if (Type.equals("Arch") || Type.equals("Znr") || Type.equals("Check") || Type.equals("Contract") || Type.equals("Stage") || Type.equals("Moder") || Type.equals("Soglznr")) {
                    Log.e("Слушаем", dataSnapshot.getRef().getKey() + " пришло из обновления ленты");

                    ContentValues values = new ContentValues();
                    values.put("guid", String.valueOf(dataSnapshot.child("Source").getValue()));
                    values.put("type", Type);
                    values.put("clientID", ClientID);
                    MainActivity.DataBase.insertWithOnConflict("eventkde", "guid", values, SQLiteDatabase.CONFLICT_IGNORE);
                }

                Long timeS;
                Long timeR = null;
                try {
                    // The key has the form yyyy-MM-ddTHH:mm:ss; replacing T lets the pattern parse
                    // it in the default time zone. Example: an item sent 10 minutes ago gives 600
                    // s and goes to feedsteck, one 2 minutes old gives 120 s and is inserted now.
                    String string = feedLenta.getDateSentSotr().replace("T", " ");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dateFeed = format.parse(string);
                    timeS = dateFeed.getTime();

                    Date currentDate = new Date();
                    timeR = currentDate.getTime();
                    timeR = (timeR - timeS) / 1000L;
                } catch (ParseException e) {
                    // A parse failure queues the item here; timeR stays null, so the finally block
                    // adds nothing more.
                    dbHelper.insertFeedSteck(listLenta);
                    e.printStackTrace();
                } finally {
                    if (timeR != null) {
                        if (timeR > 300) dbHelper.insertFeedSteck(listLenta);
                        else dbHelper.insertFeed(listLenta, "", true);
                    }
                }

                listLenta.clear();
            }
        }
    }

    /**
     * True when feed already holds a row with this ID for this contact.
     */
    boolean isMessageAddeded(String idMessage, String ClientID) {
        Cursor c = MainActivity.DataBase.rawQuery("SELECT ID FROM feed WHERE  ID=? AND contactID= ?", new String[]{String.valueOf(idMessage), String.valueOf(ClientID)});
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    /**
     * Fetches one document through a persistent listener kept in the client's slot: the whole KDE
     * section for KDE, otherwise ClientInfo/<client>/<Type>/<Source>. The first snapshot with
     * children is stored on a worker thread and the listener is then scheduled for removal; an
     * empty snapshot keeps it waiting for the document to appear.
     */
    public void CreateLestnerChild(final String ClientID, final String Type, final String Source) {
        int ClientNumber = GetClientNumber(ClientID);

        if (Type.equals("KDE")) {
            DownloadDataSingle[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child(Type);
        } else {
            DownloadDataSingle[ClientNumber] = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child(Type).child(Source);
        }

        DownloadDataSingle[ClientNumber].keepSynced(keep);

        // The reference and listener are stored in the client's slot, so a second call for the
        // same client replaces the earlier pair. Each listener is removed through its own reference.
        final DatabaseReference ref = DownloadDataSingle[ClientNumber];
        DownloadDataSingleList[ClientNumber] = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The section comes from the parent URL, except KDE, whose
                                // snapshot is the section itself and is matched by key; Archiv,
                                // Znr and CheckList are tested before it.
                                String Type = String.valueOf(dataSnapshot.getRef().getParent());
                                if (Type.contains("Archiv")) {
                                    UpdateToBDAK(dataSnapshot, ClientID);
                                } else if (Type.contains("Znr")) {
                                    UpdateToBDZNR(dataSnapshot, ClientID);
                                } else if (Type.contains("CheckList")) {
                                    UpdateToBDCheck(dataSnapshot, ClientID);
                                } else if (dataSnapshot.getKey().equals("KDE")) {
                                    UpdateToBDKDE(dataSnapshot, ClientID);
                                } else if (Type.contains("Stage")) {
                                    UpdateToBDStage(dataSnapshot, ClientID, false);
                                } else if (Type.contains("Contracts")) {
                                    UpdateToBDContracts(dataSnapshot, ClientID, false);
                                } else if (Type.contains("Object")) {
                                    UpdateToBDObject(dataSnapshot, ClientID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                    // this is the anonymous listener itself; it is removed 60000 ms later, and
                    // changes arriving in that time are stored again.
                    StopListner(ref, this);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        Log.e("Слушаем", "Создал слушателя по" + Type + " " + ClientID + " " + Source);
    }

    /**
     * Removes the given document listener from its own reference 60000 ms later.
     */
    void StopListner(final DatabaseReference ref, final ValueEventListener listener) {
        final Timer timer = new Timer();
        // The Handler binds to the calling thread, here the listener callback thread, and the
        // removal is posted back to it.
        final Handler handler = new Handler();
        TimerTask stopListner = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        ref.removeEventListener(listener);
                    }
                });
            }
        };
        timer.schedule(stopListner, 60000);
    }

    /**
     * Single-document form of InsertToBDAK: same fields and insert, keyed by the snapshot key, but
     * with no progress step.
     */
    public void UpdateToBDAK(DataSnapshot dataSnapshot, String ClientID) {
        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {
            AKMessage message = new AKMessage();
            message.setContract(String.valueOf(dataSnapshot.child("Contract").getValue()));
            message.setStage(String.valueOf(dataSnapshot.child("Stage").getValue()));
            message.setMessageType(String.valueOf(dataSnapshot.child("MessageType").getValue()));
            message.setAuthorID(String.valueOf(dataSnapshot.child("AuthorID").getValue()));
            message.setAuthorFIO(String.valueOf(dataSnapshot.child("AuthorFIO").getValue()));
            message.setForemanID(String.valueOf(dataSnapshot.child("ForemanID").getValue()));
            message.setForemanFIO(String.valueOf(dataSnapshot.child("ForemanFIO").getValue()));
            message.setBrigadierID(String.valueOf(dataSnapshot.child("BrigadierID").getValue()));
            message.setBrigadierFIO(String.valueOf(dataSnapshot.child("BrigadierFIO").getValue()));
            message.setManagerClientID(String.valueOf(dataSnapshot.child("ManagerClientID").getValue()));
            message.setManagerClientFIO(String.valueOf(dataSnapshot.child("ManagerClientFIO").getValue()));
            message.setAddressObjec(String.valueOf(dataSnapshot.child("AddressObject").getValue()));
            message.setDateCheckIn(String.valueOf(dataSnapshot.child("DateCheckIn").getValue()));
            message.setAcCheck("BeginDate");
            message.setMessage(String.valueOf(dataSnapshot.child("Message").getValue()));
            message.setLinksFiles(String.valueOf(dataSnapshot.child("LinksFiles").getValue()));
            dbHelper.insertAKMessage(message, String.valueOf(dataSnapshot.getRef().getKey()));
            Log.e("Лог", "Архив по клиенту обновлен по клиенту " + ClientID);
        }
    }

    /**
     * Single-document form of InsertToBDZNR, keyed by the snapshot key, with no progress step.
     */
    public void UpdateToBDZNR(DataSnapshot dataSnapshot, String ClientID) {
        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {
            ZNR message = new ZNR();
            message.setNumber(String.valueOf(dataSnapshot.child("Number").getValue()));
            message.setMadeID(String.valueOf(dataSnapshot.child("MadeID").getValue()));
            message.setMadeFIO(String.valueOf(dataSnapshot.child("MadeFIO").getValue()));
            message.setOrdered(String.valueOf(dataSnapshot.child("Ordered").getValue()));
            message.setOrderedFIO(String.valueOf(dataSnapshot.child("OrderedFIO").getValue()));
            message.setTextPayment(String.valueOf(dataSnapshot.child("TextPayment").getValue()));
            message.setComment(String.valueOf(dataSnapshot.child("Comment").getValue()));
            message.setExpensesContract(String.valueOf(dataSnapshot.child("ExpensesContract").getValue()));
            message.setOtherExpenses(String.valueOf(dataSnapshot.child("OtherExpenses").getValue()));
            message.setTotal(String.valueOf(dataSnapshot.child("Total").getValue()));
            message.setPaymentFromAccount(String.valueOf(dataSnapshot.child("PaymentFromAccount").getValue()));
            message.setContactID(String.valueOf(dataSnapshot.child("ContactID").getValue()));
            message.setContactFIO(String.valueOf(dataSnapshot.child("ContactFIO").getValue()));
            message.setINN(String.valueOf(dataSnapshot.child("INN").getValue()));
            message.setKPP(String.valueOf(dataSnapshot.child("KPP").getValue()));
            message.setBIK(String.valueOf(dataSnapshot.child("BIK").getValue()));
            message.setAccount(String.valueOf(dataSnapshot.child("Account").getValue()));
            message.setBankContact(String.valueOf(dataSnapshot.child("BankContact").getValue()));
            message.setStatus(String.valueOf(dataSnapshot.child("Status").getValue()));
            message.setTabExpensesContract(String.valueOf(dataSnapshot.child("TabExpensesContract").getValue()));
            message.setFiles(String.valueOf(dataSnapshot.child("Files").getValue()));
            message.setNegotiation(String.valueOf(dataSnapshot.child("Negotiation").getValue()));

            dbHelper.insertZNRMessage(message, String.valueOf(dataSnapshot.getRef().getKey()));
            Log.e("Лог", "ЗНР обновлен по клиенту " + ClientID);
        }
    }

    /**
     * Single-document form of InsertToBDCheck, keyed by the snapshot key, with no progress step.
     */
    public void UpdateToBDCheck(DataSnapshot dataSnapshot, String ClientID) {
        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {
            CheckList message = new CheckList();
            message.setContract(String.valueOf(dataSnapshot.child("Contract").getValue()));
            message.setStage(String.valueOf(dataSnapshot.child("Stage").getValue()));
            message.setViewCheckList(String.valueOf(dataSnapshot.child("ViewCheckList").getValue()));
            message.setAdopted(String.valueOf(dataSnapshot.child("Adopted").getValue()));
            message.setObject(String.valueOf(dataSnapshot.child("Object").getValue()));
            message.setStartExploring(String.valueOf(dataSnapshot.child("StartExploring").getValue()));
            message.setEndExploring(String.valueOf(dataSnapshot.child("EndExploring").getValue()));
            message.setElapsedTime(String.valueOf(dataSnapshot.child("ElapsedTime").getValue()));
            message.setAddressObject(String.valueOf(dataSnapshot.child("AddressObject").getValue()));
            message.setResponsibleID(String.valueOf(dataSnapshot.child("ResponsibleID").getValue()));
            message.setResponsibleFIO(String.valueOf(dataSnapshot.child("ResponsibleFIO").getValue()));
            message.setFiles(String.valueOf(dataSnapshot.child("Files").getValue()));
            message.setDate(String.valueOf(dataSnapshot.child("Date").getValue()));
            message.setRating(String.valueOf(dataSnapshot.child("Rating").getValue()));
            message.setPointsITN(String.valueOf(dataSnapshot.child("PointsITN").getValue()));
            message.setDateInfoList(String.valueOf(dataSnapshot.child("DateInfoList").getValue()));
            message.setDateNewspaper(String.valueOf(dataSnapshot.child("DateNewspaper").getValue()));
            message.setBrigACNo(String.valueOf(dataSnapshot.child("BrigACNo").getValue()));
            message.setPointsAC(String.valueOf(dataSnapshot.child("PointsAC").getValue()));
            message.setLinkLocationMap(String.valueOf(dataSnapshot.child("LinkLocationMap").getValue()));
            message.setQuestionsContact(String.valueOf(dataSnapshot.child("QuestionsContact").getValue()));
            message.setWishesContact(String.valueOf(dataSnapshot.child("WishesContact").getValue()));
            message.setCommentsBuilders(String.valueOf(dataSnapshot.child("CommentsBuilders").getValue()));
            message.setCommentsStage(String.valueOf(dataSnapshot.child("CommentsStage").getValue()));
            message.setComment(String.valueOf(dataSnapshot.child("Comment").getValue()));
            message.setFilesComment(String.valueOf(dataSnapshot.child("FilesComment").getValue()));
            message.setFinalCheckList(String.valueOf(dataSnapshot.child("Final").getValue()));

            dbHelper.insertCheckMessage(message, String.valueOf(dataSnapshot.getRef().getKey()));
            Log.e("Лог", "Чек-листы обновлены по клиенту " + ClientID);
        }
    }

    /**
     * KDE is always rebuilt whole: the client's kde rows are deleted and InsertToBDKDE inserts the
     * tree again. That also calls ChangeClientToProgressLoad, which for a completed client at 100
     * only appends to the log.
     */
    public void UpdateToBDKDE(DataSnapshot dataSnapshot, String ClientID) {
        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {
            MainActivity.DataBase.delete("kde","contactID=?",new String[]{String.valueOf(ClientID)});
            InsertToBDKDE(dataSnapshot,ClientID);
        }
    }

    /**
     * Single-document form of InsertToBDStage, keyed by the snapshot key, with no progress step.
     */
    public void UpdateToBDStage(DataSnapshot dataSnapshot, String ClientID, boolean loadDocument) {
        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {
            StageInfo stage = new StageInfo();
            stage.setCustomerCost(String.valueOf(dataSnapshot.child("CustomerCost").getValue()));
            stage.setInnerCost(String.valueOf(dataSnapshot.child("InnerCost").getValue()));
            stage.setProducer(String.valueOf(dataSnapshot.child("Producer").getValue()));
            stage.setBrigadier(String.valueOf(dataSnapshot.child("Brigadier").getValue()));
            stage.setComment(String.valueOf(dataSnapshot.child("Comment").getValue()));
            stage.setActualExpenses(String.valueOf(dataSnapshot.child("ActualExpenses").getValue()));
            stage.setFinalCheckListNumber(String.valueOf(dataSnapshot.child("FinalCheckListNumber").getValue()));
            stage.setRunListLink(String.valueOf(dataSnapshot.child("RunListLink").getValue()));
            stage.setActLink(String.valueOf(dataSnapshot.child("ActLink").getValue()));
            stage.setAnketaLink(String.valueOf(dataSnapshot.child("AnketaLink").getValue()));
            stage.setFileLinks(String.valueOf(dataSnapshot.child("FileLinks").getValue()));
            stage.setUnrealizedWarehouseDocumentsNumbers(String.valueOf(dataSnapshot.child("UnrealizedWarehouseDocumentsNumbers").getValue()));
            stage.setUnpaidZNRNumbers(String.valueOf(dataSnapshot.child("UnpaidZNRNumbers").getValue()));
            stage.setPaidApplicationsForPayment(String.valueOf(dataSnapshot.child("PaidApplicationsForPayment").getValue()));
            stage.setPaymentEnough(String.valueOf(dataSnapshot.child("PaymentEnough").getValue()));
            stage.setAvarageScore(String.valueOf(dataSnapshot.child("AverageScore").getValue()));
            stage.setStageName(String.valueOf(dataSnapshot.child("Name").getValue()));

            dbHelper.insertStageInfo(stage, String.valueOf(dataSnapshot.getRef().getKey()));
            Log.e("Ckeift", "Список этапов обновлен по клиенту " + ClientID);
        }
    }

    /**
     * Single-document form of InsertToBDContracts, keyed by the snapshot key, with no progress
     * step.
     */
    public void UpdateToBDContracts(DataSnapshot dataSnapshot, String ClientID, boolean loadDocument) {
        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {
            ContractInfo contract = new ContractInfo();
            contract.setBeginDate(String.valueOf(dataSnapshot.child("BeginDate").getValue()));
            contract.setEndDate(String.valueOf(dataSnapshot.child("EndDate").getValue()));
            contract.setCost(String.valueOf(dataSnapshot.child("Cost").getValue()));
            contract.setPayment(String.valueOf(dataSnapshot.child("Payment").getValue()));
            contract.setDebt(String.valueOf(dataSnapshot.child("Debt").getValue()));
            contract.setExpenses(String.valueOf(dataSnapshot.child("Expenses").getValue()));
            contract.setVicariousLink(String.valueOf(dataSnapshot.child("VicariousLink").getValue()));
            contract.setContractLink(String.valueOf(dataSnapshot.child("ContractLink").getValue()));
            contract.setActLink(String.valueOf(dataSnapshot.child("ActLink").getValue()));
            contract.setAnketaLink(String.valueOf(dataSnapshot.child("AnketaLink").getValue()));
            contract.setSmetaLink(String.valueOf(dataSnapshot.child("SmetaLink").getValue()));
            contract.setFileLinks(String.valueOf(dataSnapshot.child("FileLinks").getValue()));
            contract.setAvarageScore(String.valueOf(dataSnapshot.child("AverageScore").getValue()));
            contract.setContractName(String.valueOf(dataSnapshot.child("Name").getValue()));

            dbHelper.insertContractInfo(contract, String.valueOf(dataSnapshot.getRef().getKey()));
            Log.e("Лог", "Список договоров обновлен по клиенту " + ClientID);
        }
    }

    /**
     * Single-document form of InsertToBDObject; file links come from every nested child of the
     * object node.
     */
    public void UpdateToBDObject(DataSnapshot dataSnapshot, String ClientID) {
        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {
            List<FileLink> listFileLinks = new ArrayList<>();
            ObjectInfo object = new ObjectInfo();

            object.setAccommodationBuildingsActLink(String.valueOf(dataSnapshot.child("AccommodationBuildingsActLink").getValue()));
            object.setAddress(String.valueOf(dataSnapshot.child("Address").getValue()));
            object.setBuildingSpotActLink(String.valueOf(dataSnapshot.child("BuildingSpotActLink").getValue()));
            object.setCoordinates(String.valueOf(dataSnapshot.child("Coordinates").getValue()));
            object.setDirection(String.valueOf(dataSnapshot.child("Direction").getValue()));
            object.setDistrict(String.valueOf(dataSnapshot.child("District").getValue()));
            object.setDrivingDirectionsLink(String.valueOf(dataSnapshot.child("DrivingDirectionsLink").getValue()));
            object.setName(String.valueOf(dataSnapshot.child("Name").getValue()));
            object.setSquare(String.valueOf(dataSnapshot.child("Square").getValue()));
            object.setVillage(String.valueOf(dataSnapshot.child("Village").getValue()));

            if (dataSnapshot.hasChildren()) {
                for (DataSnapshot df : dataSnapshot.getChildren()) {
                    if (df.hasChildren()) {
                        for (DataSnapshot dff : df.getChildren()) {
                            FileLink fileLink = new FileLink();
                            fileLink.setKat1(String.valueOf(dff.child("Kat1").getValue()));
                            fileLink.setKat2(String.valueOf(dff.child("Kat2").getValue()));
                            fileLink.setFileName(String.valueOf(dff.child("FileName").getValue()));
                            fileLink.setFileURL(String.valueOf(dff.child("FileLink").getValue()));

                            listFileLinks.add(fileLink);
                        }
                    }
                }
            }
            object.setFileLinks(listFileLinks);
            dbHelper.insertObjectInfo(object, String.valueOf(dataSnapshot.getRef().getKey()));
            Log.e("Лог", "Список объектов обновлен по клиенту " + ClientID);
        }
    }

    /**
     * Single-message form of InsertToBDChat with the same duplicate removal, 40-character filter,
     * file count and UIDapp rules; no progress step follows.
     */
    void UpdateToBDChat(DataSnapshot dataSnapshot, String ClientID) {
        ChatMessage message;
        List<ChatMessage> listMessage = new ArrayList<>();

        List<MessagePhoto> listPhoto;
        String ChatPhoto;
        String[] MasPhoto = new String[0];

        UniversalLoader.getInstance();

        if (!String.valueOf(dataSnapshot.getRef().getKey()).equals("System")) {

            listPhoto = new ArrayList<>();
            message = new ChatMessage();

            message.setDateString(String.valueOf(dataSnapshot.getRef().getKey()));
            message.setClientId(String.valueOf(dataSnapshot.child("ClientID").getValue()));
            message.setContactId(String.valueOf(dataSnapshot.child("ContactID").getValue()));

            if(String.valueOf(dataSnapshot.child("Incoming").getValue()).equals("true")){
                message.setIncoming(true);
            }else{
                message.setIncoming(false);
            }
            message.setText(String.valueOf(dataSnapshot.child("Text").getValue()));
            message.setMessageId(String.valueOf(dataSnapshot.getRef().getKey()));

            if (String.valueOf(dataSnapshot.child("ReadClient").getValue()).equals("true")) {
                message.setReadedByClient(true);
            } else {
                message.setReadedByClient(false);
            }
            if (String.valueOf(dataSnapshot.child("ReadManager").getValue()).equals("true")) {
                message.setReadedByManager(true);
            } else {
                message.setReadedByManager(false);
            }
            if (String.valueOf(dataSnapshot.child("isSend").getValue()).equals("true")) {
                message.setSent(true);
            } else {
                message.setSent(false);
            }
            message.setSenderFIO(String.valueOf(dataSnapshot.child("SenderFIO").getValue()));
            message.setSenderFoto(String.valueOf(dataSnapshot.child("ContactID").getValue()));

            String fileStr = String.valueOf(dataSnapshot.child("Files").getValue());
            String[] fileStrMas = fileStr.split(";");

            //Убираем повторяющиеся ссылки
            for (int i = 0; i < fileStrMas.length; i++) {
                // As in the bulk loader, the last copy of a repeated link survives.
                for (int j = 0; j < fileStrMas.length; j++) {
                    if (fileStrMas[i].equals(fileStrMas[j]) && i != j) {
                        fileStrMas[i] = "";
                    }
                }
            }
            List<String> fileStrMasRemoved = new ArrayList<>();
            for (String item : fileStrMas) {
                if (!item.equals("")) {
                    fileStrMasRemoved.add(item);
                }
            }

            fileStr = "";
            if (fileStrMasRemoved != null && fileStrMasRemoved.size() > 0)
                for (int i = 0; i < fileStrMasRemoved.size(); i++) {
                    if (fileStrMasRemoved.get(i).length() > 40) {
                        fileStr += fileStrMasRemoved.get(i) + ";";
                    }
                }



            if (dataSnapshot.hasChild("FilesCount")) {
                message.setFileCount(String.valueOf(dataSnapshot.child("FilesCount").getValue()));
            } else {

                String temp = String.valueOf(fileStr);
                if(temp.length()>5){
                    String[] tempMas = temp.split(";");
                    message.setFileCount(String.valueOf(tempMas.length));
                }else{
                    message.setFileCount("0");
                }
            }

            // Same UIDapp rule as InsertToBDChat: this installation's own messages get their
            // stored photo rows rebuilt.
            if (dataSnapshot.hasChild("UIDapp")) {
                if (FirebaseInstanceId.getInstance().getToken().equals(dataSnapshot.child("UIDapp").getValue())) {
                    ChatPhoto = String.valueOf(fileStr);
                    MasPhoto = ChatPhoto.split(";");
                    MainActivity.DataBase.delete("chat_messages_photo", "messageID=?", new String[]{String.valueOf(message.getMessageId())});
                } else if (String.valueOf(fileStr).contains("http")) {
                    ChatPhoto = String.valueOf(fileStr);
                    MasPhoto = ChatPhoto.split(";");
                } else {
                    MasPhoto = null;
                }
            } else if (String.valueOf(fileStr).contains("http")) {
                ChatPhoto = String.valueOf(fileStr);
                MasPhoto = ChatPhoto.split(";");
            }

            if (MasPhoto != null) {
                if (MasPhoto.length > 0) {
                    for (int i = 0; i < MasPhoto.length; i++) {
                        if(MasPhoto[i].length()>0){
                            MessagePhoto photo = new MessagePhoto();
                            photo.setExternalUrl(MasPhoto[i]);
                            photo.setLocalUrl(MasPhoto[i]);
                            photo.setName(UniversalLoader.GenerateImageName(MasPhoto[i]));
                            listPhoto.add(photo);
                        }
                    }
                }
            }
            message.setFiles(listPhoto);
            listMessage.add(message);

            // insertChatMessages receives true here, where the bulk load in InsertToBDChat passes
            // false.
            dbHelper.insertChatMessages(listMessage, true);
            listMessage.clear();
            Log.e("Лог", "Чат обновлен по клиенту " + ClientID);
        }
    }

    /**
     * Keeps the client list current through a child listener on the employee's ContacInfo node,
     * handling each event on a new thread. Only clients with ClientInfo/FIO whose OtvSotr contains
     * RunningParams.AppID are handled: additions load unknown clients, changes rewrite the client,
     * removals delete it and broadcast nFeed "false".
     */
    void ListnerMyContact() {
        DatabaseReference GoogleMyContact = FirebaseDatabase.getInstance().getReference("ContacInfo").child(RunningParams.IDSotr);
        GoogleMyContact.keepSynced(keep);
        GoogleMyContact.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // onChildAdded also fires for every existing child when the listener
                        // attaches, so clients already in my_contacts are skipped here.
                        if (dataSnapshot.hasChild("ClientInfo") && dataSnapshot.child("ClientInfo").hasChild("FIO")) {
                            if (dataSnapshot.child("ClientInfo").child("OtvSotr").hasChild(RunningParams.AppID)) {
                                String ClID = String.valueOf(dataSnapshot.getRef().getKey());
                                Cursor mCount = MainActivity.DataBase.rawQuery("SELECT contactID FROM my_contacts WHERE contactID = ?", new String[]{ClID});

                                if (mCount.getCount() <= 0) {
                                    UpdateClient(dataSnapshot);
                                }
                                mCount.close();
                            }
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onChildChanged(final DataSnapshot dataSnapshot, String s) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        if (dataSnapshot.hasChild("ClientInfo") && dataSnapshot.child("ClientInfo").hasChild("FIO")) {
                            if (dataSnapshot.child("ClientInfo").child("OtvSotr").hasChild(RunningParams.AppID)) {
                                UpdateClient(dataSnapshot);
                            }
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onChildRemoved(final DataSnapshot dataSnapshot) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (dataSnapshot.hasChild("ClientInfo") && dataSnapshot.child("ClientInfo").hasChild("FIO")) {
                                if (dataSnapshot.child("ClientInfo").child("OtvSotr").hasChild(RunningParams.AppID)) {
                                    // getInstance returns this same object.
                                    FireBaseLoader fb = FireBaseLoader.getInstance();
                                    fb.RemoveClient(String.valueOf(dataSnapshot.getRef().getKey()), "2");

                                    broadcaster = LocalBroadcastManager.getInstance(RunningParams.getMainContext());
                                    Intent intent = new Intent("feedUpdate");
                                    intent.putExtra("clientID", String.valueOf(dataSnapshot.getRef().getKey()));
                                    intent.putExtra("nFeed", "false");
                                    broadcaster.sendBroadcast(intent);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //Обновить клиента
    void UpdateClient(DataSnapshot dataSnapshot) {
        // Applies one client node. An unknown client for whom this employee's function starts
        // "Основной" or "Производитель", or whose Sing is "1", is first cleared, given a
        // placeholder row and loaded in full through AddNewClient. Then the Contact, info and
        // person rows are rebuilt as in ParsingMyContact, one level shallower since the snapshot
        // is the client itself.
        String function = String.valueOf(dataSnapshot.child("ClientInfo").child("OtvSotr").child(RunningParams.IDSotr).child("PersonFunction").getValue());
        String ClientID = String.valueOf(dataSnapshot.getRef().getKey());
        Cursor mCount = MainActivity.DataBase.rawQuery("SELECT sing,mainManagerID FROM my_contacts WHERE contactID = ?", new String[]{ClientID});
        mCount.moveToFirst();
        int coun = mCount.getCount();
        if (coun <= 0) {
            // The function is read from OtvSotr/<IDSotr>; a missing one reads as "null", leaving
            // Sing as the only way to qualify.
            if (function.startsWith("Основной") || function.startsWith("Производитель") || String.valueOf(dataSnapshot.child("Sing").getValue()).equals("1")) {
                RemoveClient(ClientID, "1");
                AddNewMessage(String.valueOf(dataSnapshot.child("ClientInfo").child("FIO").getValue()), ClientID, false);
                AddNewClient(ClientID, "UpdateClient 1795");
            }
        }

        mCount.close();

        if (dataSnapshot.hasChildren()) {
            listClientOtv.clear();
            listClientInfo.clear();
            listFirstForm.clear();

            // refresh stays true unless a stored FIO equals the incoming one, so a new or renamed
            // client makes ContentProvider reload its info with true.
            boolean refresh = true;

            Cursor fioCursor = MainActivity.DataBase.rawQuery("SELECT contactFIO FROM my_contacts WHERE contactID=?", new String[]{String.valueOf(dataSnapshot.getRef().getKey())});
            if (fioCursor.getCount() > 0) {
                // With several rows for the ID, the last one is compared.
                fioCursor.moveToLast();
                if (fioCursor.getString(0).equals(String.valueOf(dataSnapshot.child("ClientInfo").child("FIO").getValue()))) {
                    refresh = false;
                }
            }
            fioCursor.close();

            Contact FirstForm = new Contact();
            FirstForm.setIdContact(String.valueOf(dataSnapshot.getRef().getKey()));
            FirstForm.setMainManagerID("None");
            FirstForm.setSing(String.valueOf(dataSnapshot.child("Sing").getValue()));
            FirstForm.setFio("");
            FirstForm.setSumNewMessage("0");
            FirstForm.setIsMyClient("false");
            FirstForm.setLastMessage("Загрузка данных");
            FirstForm.setDateLastMessage(Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss"));

            if (dataSnapshot.hasChildren()) {
                for (DataSnapshot ClientInfo : dataSnapshot.getChildren()) {
                    if (ClientInfo.hasChildren()) {
                        FirstForm.setPhotoURL(String.valueOf(ClientInfo.child("ClientFoto").getValue()));

                        listClientInfo.add(String.valueOf(dataSnapshot.getRef().getKey()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("Address").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("ClientFoto").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("ClientResume").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("Email").getValue()));
                        FirstForm.setFio(String.valueOf(ClientInfo.child("FIO").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("EmailWork").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("FictiveClient").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("FIO").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("PhoneMobile").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("PhoneWork").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("Region").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("SuperVip").getValue()));
                        listClientInfo.add(String.valueOf(ClientInfo.child("VIP").getValue()));

                        if (ClientInfo.hasChildren()) {
                            for (DataSnapshot ClientOtv : ClientInfo.getChildren()) {
                                if (ClientOtv.hasChildren()) {
                                    for (DataSnapshot ClientOtv1 : ClientOtv.getChildren()) {
                                        listClientOtv.add(String.valueOf(dataSnapshot.getRef().getKey()));
                                        listClientOtv.add(String.valueOf(ClientOtv1.getRef().getKey()));
                                        listClientOtv.add(String.valueOf(ClientOtv1.child("PersonFoto").getValue()));
                                        String function1 = String.valueOf(ClientOtv1.child("PersonFunction").getValue());
                                        listClientOtv.add(function1);
                                        if (String.valueOf(ClientOtv1.getRef().getKey()).equals(RunningParams.IDSotr)) {
                                            if (function1.startsWith("Основной") || function1.startsWith("Производитель")) {
                                                FirstForm.setIsMyClient("true");
                                            }
                                        }
                                        if (FirstForm.getSing().equals("1")) {
                                            FirstForm.setIsMyClient("true");
                                        }
                                        listClientOtv.add(String.valueOf(ClientOtv1.child("PersonName").getValue()));
                                        listClientOtv.add(String.valueOf(ClientOtv1.child("Sing").getValue()));
                                    }
                                }
                            }
                        }

                    }
                }
            }
            listFirstForm.add(FirstForm);

            if (listClientOtv.size() > 0) {
                dbHelper.insertClientOtv(listClientOtv);
            }
            if (listClientInfo.size() > 0) {
                dbHelper.insertClientInfo(listClientInfo);
            }
            if (listFirstForm.size() > 0) {
                dbHelper.insertMyContacts(listFirstForm);
            }
            if (refresh) {
                ContentProvider.LoadMyClientInfo(String.valueOf(dataSnapshot.getRef().getKey()),  true);

            }

            listClientInfo.clear();
            listClientOtv.clear();
            listFirstForm.clear();
        }
    }

    /**
     * Maps a SourceType code to its ClientInfo section name: Arch and Moder give Archiv, Znr and
     * Soglznr give Znr, Check gives CheckList and Contract gives Contracts; any other value, such
     * as KDE or Object, comes back unchanged.
     */
    public String ConvertType(String Type) {
        if (Type.equals("Arch") || Type.equals("Moder")) {
            Type = "Archiv";
        }
        if (Type.equals("Znr") || Type.equals("Soglznr")) {
            Type = "Znr";
        }
        if (Type.equals("Check")) {
            Type = "CheckList";
        }
        if (Type.equals("Stage")) {
            Type = "Stage";
        }
        if (Type.equals("Contract")) {
            Type = "Contracts";
        }
        if (Type.equals("Chat")) {
            Type = "Chat";
        }
        return Type;
    }

    //Получаем поледний ключ сообщения (Последнее сообщение)
    public String GetKey(String ClientID, String Type) {
        // Returns the newest stored key for a client, or "None": the highest feed ID for "Lenta",
        // the latest chat date for "Chat". Keys are fixed-width date strings, so descending text
        // order is newest first. Type must be one of these two, since any other leaves the cursor
        // null.
        String key = "None";
        Cursor f = null;
        boolean Non = false;
        if (Type.equals("Lenta")) {
            f = MainActivity.DataBase.rawQuery("SELECT ID FROM feed WHERE contactID=? ORDER BY ID DESC LIMIT 1", new String[]{String.valueOf(ClientID)});
        }
        if (Type.equals("Chat")) {
            f = MainActivity.DataBase.rawQuery("SELECT date FROM chat_messages WHERE clientID=? ORDER BY date DESC LIMIT 1", new String[]{String.valueOf(ClientID)});
        }
        if (!Non) {
            if (f.getCount() > 0) {
                f.moveToNext();
                key = f.getString(0);
            }
            f.close();
        }
        return key;
    }

    //Получаем самый ранний ключ сообщения (Первое сообщение)
    public String GetLastKey(String ClientID, String Type) {
        // Returns the oldest stored key using ascending order, with the same Type rule and "None"
        // default as GetKey.
        String key = "None";
        Cursor f = null;
        boolean Non = false;
        if (Type.equals("Lenta")) {
            f = MainActivity.DataBase.rawQuery("SELECT ID FROM feed WHERE contactID=? ORDER BY ID LIMIT 1", new String[]{String.valueOf(ClientID)});
        }
        if (Type.equals("Chat")) {
            f = MainActivity.DataBase.rawQuery("SELECT date FROM chat_messages WHERE clientID=? ORDER BY date LIMIT 1", new String[]{String.valueOf(ClientID)});
        }
        if (!Non) {
            if (f.getCount() > 0) {
                f.moveToNext();
                key = f.getString(0);
            }
            f.close();
        }
        return key;
    }

    /**
     * Gives each of the client's nine sections the System marker that every parser in this class
     * skips.
     */
    void CreateAllChild(String ClientID) {
        CreateSystemChild(ClientID, "Archiv");
        CreateSystemChild(ClientID, "Chat");
        CreateSystemChild(ClientID, "CheckList");
        CreateSystemChild(ClientID, "Contracts");
        CreateSystemChild(ClientID, "KDE");
        CreateSystemChild(ClientID, "Lenta");
        CreateSystemChild(ClientID, "Object");
        CreateSystemChild(ClientID, "Stage");
        CreateSystemChild(ClientID, "Znr");
    }

    //Создать служебный узел System в разделе клиента
    public void CreateSystemChild(final String ClientID, final String ChildType) {
        // Merges System = "NotEvent" into ClientInfo/<client>/<ChildType> on a new thread;
        // updateChildren leaves the section's other children in place.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(ClientID).child(ChildType);
                    Map<String, java.lang.Object> childUpdates = new HashMap<>();
                    childUpdates.put("System", "NotEvent");
                    mDatabase.updateChildren(childUpdates);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * Uses the current time as the placeholder row's last-message date.
     */
    public void AddNewMessage(String ClientFIO, String ClientID, boolean ref) {
        String idMessage = Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss");
        AddNewClientFromDB(ClientFIO, ClientID, idMessage, ref);
    }

    /**
     * Writes a placeholder my_contacts row with ID equal to the client ID, mainManagerID "nnn" and
     * sing "1", replacing any row with the same ID. isLenta is read from the old row before the
     * replace, so its value carries over; with no old row it is "false".
     */
    void AddNewClientFromDB(String ClientFIO, String ClientID, String idMessage, boolean loadPlease) {
        ContentValues values = new ContentValues();
        values.put("ID", ClientID);
        values.put("contactID", ClientID);
        values.put("contactFIO", ClientFIO);
        values.put("sumNewMessage", "0");
        values.put("lastMessage", "Загрузка данных");
        values.put("dateLastMessage", idMessage);
        values.put("contactPhoto", "");
        values.put("mainManagerID", "nnn");

        values.put("isLenta", isLentaFromContact(ClientID));
        values.put("sing", "1");
        MainActivity.DataBase.insertWithOnConflict("my_contacts", "ID", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the isLenta text of the last matching row, or "false" when there is none.
     */
    public String isLentaFromContact(String contactID) {
        String s = "false";
        Cursor c = MainActivity.DataBase.rawQuery("SELECT isLenta FROM my_contacts WHERE contactID = ?", new String[]{String.valueOf(contactID)});

        while (c.moveToNext()) {
            s = c.getString(0);
        }
        c.close();
        return s;
    }

    /**
     * Set true by LoadMyContact at the start of a first load.
     */
    public boolean OneInv;

}
