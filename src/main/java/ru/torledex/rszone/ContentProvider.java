/*
 * Connects the app's screens to a remote XML web service and to the local SQLite cache, using only
 * static methods. Network methods build a request body with XMLCreation or XMLCreationAK, post it
 * with HttpHelper, and turn the reply into data objects with XMLParser. Several of them then store
 * the result through DBHelper, so a matching ...DB method can read it later without a request.
 * Local reads use either a fresh DBHelper built on RunningParams.getMainContext() or the shared
 * MainActivity.DataBase handle, which must already be open before any of these methods run. Feed
 * methods also sort rows by date strings and broadcast "feedUpdate" intents so that lists can
 * refresh.
 */
package ru.torledex.rszone;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.AKMessage;
import ru.torledex.rszone.data.ChatMessage;
import ru.torledex.rszone.data.CheckList;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.ContractInfo;
import ru.torledex.rszone.data.Document;
import ru.torledex.rszone.data.Feed;
import ru.torledex.rszone.data.Item;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.data.ObjectInfo;
import ru.torledex.rszone.data.Person;
import ru.torledex.rszone.data.Record;
import ru.torledex.rszone.data.StageInfo;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.data.ZNR;
import ru.torledex.rszone.fragments.FeedFragment;

/**
 * Has no state beyond the log tag and only static members, so callers never create an instance.
 */
public class ContentProvider {

    /**
     * Log tag used by every Log.e call in this class.
     */
    static String TAG = "ContentProvider";

    /**
     * Sends login and password and returns what XMLParser.parseCheckLogin reads from the reply. A
     * transport IOException goes straight to the caller.
     */
    public static boolean requestAuthorization(String login, String password) throws IOException {

        boolean auth = XMLParser.parseCheckLogin(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlCheckLogin(login, password)));
        return auth;
    }

    /**
     * Uses the same service and credentials as requestAuthorization but a different request body.
     * The returned string is whatever parseGetLongPass extracts.
     */
    public static String requestGetLongPass(String login, String password) throws IOException {

        String longPass = XMLParser.parseGetLongPass(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetLongPass(login, password)));
        return longPass;
    }


    /**
     * Rebuilds the cached summary for every contact ID in my_contacts by calling LoadMyClientInfo
     * with updateList false, so no per-contact feedUpdate broadcast is sent during the sweep.
     */
    public static void refreshAllContacts() {
        Cursor f = MainActivity.DataBase.rawQuery("SELECT contactID FROM my_contacts", null);
        while (f.moveToNext()) {
            LoadMyClientInfo(f.getString(0), false);
        }
        // Closed only after the loop, because each LoadMyClientInfo call opens and closes its own
        // cursors.
        f.close();
    }

    /**
     * Recomputes one contact's list entry from local tables: name, signature and photo from
     * my_contacts, and the unread count and newest text from feed. It writes the entry back
     * through insertMyContacts and records the task count in clienttask. When updateList is true,
     * a feedUpdate broadcast carrying the client ID and nFeed "false" tells listeners to refresh.
     */
    public static void LoadMyClientInfo(final String ClientID, boolean updateList) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());

        Contact FirstForm;
        List<Contact> listFirstForm = new ArrayList<>();
        // Each row matching the ID yields its own Contact and its own clienttask write. An ID with
        // no row produces neither.
        Cursor f = MainActivity.DataBase.rawQuery("SELECT contactFIO,sing,contactPhoto FROM my_contacts WHERE contactID=?", new String[]{ClientID});
        while (f.moveToNext()) {
            FirstForm = new Contact();
            FirstForm.setIdContact(ClientID);
            FirstForm.setPhotoURL(f.getString(2));
            // Entries built here always get "None" as main manager and are marked as the user's
            // own client.
            FirstForm.setMainManagerID("None");
            FirstForm.setIsMyClient("true");
            FirstForm.setFio(f.getString(0));
            FirstForm.setSing(f.getString(1));

            // Counts this contact's feed rows whose Recipient contains the current employee ID
            // (RunningParams.IDSotr) as a substring while ReadSotr does not contain it.
            Cursor c = MainActivity.DataBase.rawQuery("SELECT count(*) FROM feed WHERE  contactID= ? " +
                    "AND Recipient like ? AND ReadSotr not like ?",
                    new String[]{ClientID, "%" + RunningParams.IDSotr + "%", "%" + RunningParams.IDSotr + "%"});
            //Кол-во обычных сообщений непрочитанные.
            c.moveToFirst();
            // The count is stored as text: 3 matching rows give "3", none gives "0".
            if (c.getInt(0) != 0) {
                FirstForm.setSumNewMessage(String.valueOf(c.getInt(0)));
            } else {
                FirstForm.setSumNewMessage("0");
            }

            // Takes only the newest feed row by autoInc, so moveToLast below lands on that single
            // row.
            Cursor d = MainActivity.DataBase.rawQuery("SELECT TextEvent,DateSentSotr FROM feed WHERE  contactID= ? " +
                    "ORDER BY autoInc DESC LIMIT 1", new String[]{ClientID});
            if (d.getCount() > 0) {
                d.moveToLast();
                // The preview is cut to 35 characters. A 50-character text becomes its first 35
                // characters plus "...", and a 20-character text stays whole with no suffix. A
                // text of exactly 35 characters keeps every character and still gets "...".
                int l = 35;
                String str = "";
                if (d.getString(0).length() < 35) {
                    l = d.getString(0).length();
                } else {
                    str = "...";
                }
                FirstForm.setLastMessage(d.getString(0).substring(0, l) + str);
                FirstForm.setDateLastMessage(d.getString(1));
            } else {
                // With no feed rows the date is the current time in the same "yyyy-MM-dd HH:mm:ss"
                // form as stored dates, so sorting by date string still places this contact.
                FirstForm.setLastMessage("Нет сообщений");
                FirstForm.setDateLastMessage(Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss"));
            }
            listFirstForm.add(FirstForm);
            c.close();
            d.close();

            // A new FeedFragment is created here just to call GetCountTask for this client.
            FeedFragment ff = new FeedFragment();
            ContentValues values2 = new ContentValues();
            values2.put("clientID", ClientID);
            values2.put("taskCount", Integer.valueOf(ff.GetCountTask(ClientID)));
            // CONFLICT_REPLACE turns this into an upsert: a row that clashes on a unique column is
            // replaced instead of raising an error.
            MainActivity.DataBase.insertWithOnConflict("clienttask", "clientID", values2, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // Writes back only when a my_contacts row existed for the ID. The broadcast below still
        // fires for an unknown ID if requested.
        if (listFirstForm.size() > 0) {
            dbHelper.insertMyContacts(listFirstForm);
            listFirstForm.clear();
        }
        f.close();

        if (updateList) {
            Intent intent = new Intent("feedUpdate");
            intent.putExtra("clientID", ClientID);
            intent.putExtra("nFeed", "false");
            DBHelper.broadcaster.sendBroadcast(intent);
        }
    }


    static void checkDeletedClients(List<Contact> listMyContacts) {

    }


    /**
     * Builds a ClientInfo purely from the local ClientInfo and ClientOtv tables. Columns are read
     * by position from SELECT *, so these indexes depend on the table's column order and must
     * change with the schema.
     */
    public static ClientInfo GetInfo(String ClientID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        Cursor c = MainActivity.DataBase.rawQuery("SELECT * FROM ClientInfo WHERE clientID=?", new String[]{ClientID});
        ClientInfo info = new ClientInfo();
        // If several rows match, later rows overwrite earlier values. With no rows, the object
        // keeps its defaults.
        while (c.moveToNext()) {
            info.setRegion(c.getString(8));//region
            info.setMainPhone(c.getString(7));//mainPhone
            info.setReservePhone(c.getString(11));//reservePhone
            info.setAddress(c.getString(12));//address
            info.setEmail(c.getString(3));//eMail
            info.setReserveEmail(c.getString(4));//eMailReserve
            info.setClientResume(c.getString(1));//ЕГРЮЛ
            info.setClientPhoto(c.getString(2));//main photo
            // Each flag is true only when the stored text is exactly "true".
            info.setVip(c.getString(10).equals("true"));//vip status
            info.setSuperVip(c.getString(9).equals("true"));//supervip status
            info.setFictive(c.getString(5).equals("true"));//fictive status
        }
        c.close();
        Cursor d = MainActivity.DataBase.rawQuery("SELECT * FROM ClientOtv WHERE clientID=?", new String[]{ClientID});
        Contact contact;
        List<Contact> listContacts = new ArrayList<>();
        List<Contact> listContacts1 = new ArrayList<>();
        // Column 5 splits people into two lists: the value "0" goes to the responsible list, and
        // any other value goes to the watchers list.
        while (d.moveToNext()) {
            contact = new Contact();
            if ("0".equals(d.getString(5))) {
                contact.setIdContact(d.getString(1));//contactID
                contact.setFio(d.getString(4));//фио
                contact.setFunction(d.getString(3));//функция
                contact.setPhotoURL(d.getString(2));
                listContacts.add(contact);
            } else {
                contact.setIdContact(d.getString(1));//contactID
                contact.setFio(d.getString(4));//фио
                contact.setFunction(d.getString(3));//функция
                contact.setPhotoURL(d.getString(2));
                listContacts1.add(contact);
            }
        }
        d.close();
        info.setListResponsible(listContacts);
        info.setListWatches(listContacts1);

        return info;
    }


    /**
     * Marks the passed Contact itself as the user's own client, then stores it through the same
     * insertMyContacts path LoadMyClientInfo uses.
     */
    public static void insertContact(Contact contact) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());

        List<Contact> list = new ArrayList<>();
        contact.setIsMyClient("true");
        list.add(contact);
        dbHelper.insertMyContacts(list);
    }

    //удаляем контакт из базы
    public static void removeMyClient(String contactID) {
        // removeMyClient and deleteMyContactsDB both take a contact ID but go through different
        // DBHelper methods (deleteContact versus deleteMyContact).
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        dbHelper.deleteContact(contactID);

    }

    //удаляем сообщения ленты из базы
    public static void removeFeedMessage(String contactID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        dbHelper.deleteFeedMessage(contactID);

    }
    /**
     * Reads only the local cache through GetInfo and sends no request;
     * requestGetClientInfoFromServer is the network variant. The ID is stamped on here because
     * GetInfo does not fill it in.
     */
    public static ClientInfo requestGetClientInfo(String clientID) throws IOException {
        ClientInfo info = GetInfo(clientID);
        info.setClientID(clientID);
        return info;
    }

    public static ClientInfo requestGetClientInfoFromServer(String clientID) throws IOException {
        // Fetches and parses the client card. The result is not written to local tables here.
        String clientInfo = HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlGetClientInfo(clientID));
        ClientInfo info = XMLParser.parseGetClientInfo(clientInfo);
        info.setClientID(clientID);
        return info;
    }

    /**
     * First asks the server to refresh the token, discarding the parsed reply, then copies the
     * current Firebase instance token into GlobalParams. If the request throws, GlobalParams is
     * not updated.
     */
    public static void rfreshToken() throws IOException {
        XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlRefreshToken()));
        setToken();
    }


    /**
     * Reads the Firebase instance token and stores it in GlobalParams without contacting the app's
     * own server.
     */
    public static void setToken() {
        String tkn = FirebaseInstanceId.getInstance().getToken();
        GlobalParams.setToken(tkn);
    }


    /**
     * Asks the server to place a call to the contact with the given phone type and contact type,
     * and returns the message parsed from the reply.
     */
    public static String requestCall(String contactID, String phoneType, int contactType) throws IOException {
        String message = XMLParser.parseCall(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlCall(contactID, phoneType, contactType)));
        return message;
    }

    /**
     * Fetches the recordings list for the subscriber and returns it without caching.
     */
    public static List<Record> requestRecords(String abonentID, int contactType) throws IOException {
        List<Record> list = XMLParser.parseRecords(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetWebLinkSaveCall(abonentID, contactType)));
        return list;
    }

    /**
     * Both arguments go unchanged to DBHelper.selectListContact.
     */
    public static List<Contact> getAllClient(String table, boolean selectMyContact) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectListContact(table, selectMyContact);

    }

    public static Contact getContactByID(String table, String ID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());

        return dbHelper.selectListContactByID(table, ID);

    }


    /**
     * Sorts the user's contacts newest first by comparing date strings case-insensitively. With a
     * fixed-width "yyyy-MM-dd HH:mm:ss" form, text order matches time order: "...10:05:00" comes
     * before "...10:04:59".
     */
    public static List<Contact> getMyContactsDB() {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        List<Contact> list = dbHelper.selectMyContacts();
        Collections.sort(list, new Comparator<Contact>() {
            @Override
            public int compare(final Contact object1, final Contact object2) {
                // A null date on either side makes the pair compare equal, so such contacts keep
                // no defined position.
                if (object2.getDateLastMessage() == null || object1.getDateLastMessage() == null) {
                    return 0;
                }
                return object2.getDateLastMessage().compareToIgnoreCase(object1.getDateLastMessage());
            }
        });
        return list;
    }




    public static void updateContactLentaState(String contactID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        dbHelper.updateLentaContact(contactID);
    }

    /**
     * All three values pass unchanged to DBHelper.znrChangeRead.
     */
    public static void setChangeRead(String number, String param, String table) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        dbHelper.znrChangeRead(number, param, table);
    }

    //getobjectinfo
    public static ObjectInfo getObjectInfo(String objectID) throws IOException {
        // Fetches object info, caches it under objectID and returns it. getObjectInfoDB reads the
        // cached copy back without a request, and the contract and stage methods follow the same
        // pattern.
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        ObjectInfo objectInfo = XMLParser.parseObjectInfo(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlGetObjectInfo(objectID)));
        dbHelper.insertObjectInfo(objectInfo, objectID);
        return objectInfo;
    }

    //change comment
    public static String changeComment(String objectID, String comment) throws IOException {
        // Sends the new comment for the object and returns the parsed status text. Nothing is
        // cached.
        String response = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlChangeComment(objectID, comment)));
        return response;
    }

    public static String requestSendSetBrigadir(String id, String brigadirID, String phone) throws Exception {
        // Builds the body with XMLCreationAK and declares Exception, so callers must handle more
        // than IOException.
        String response = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/archiveclientnew", new XMLCreationAK().setBrigadir(id, brigadirID, phone)));
        return response;
    }
    public static String requestAddNewBrigadir(String brigadirName, String phone) throws Exception {
        // Unlike its neighbours, returns the raw server reply without passing it through
        // XMLParser, so callers must parse it themselves.
        String response = HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/archiveclientnew", new XMLCreationAK().newBrigadir(brigadirName, phone));
        return response;
    }

    public static String requestChangeObjectCoordinate(String iDObject, String GPS_N, String GPS_E) throws Exception {
        // GPS_N and GPS_E are sent as the strings received. No numeric check or formatting happens
        // here.
        String response = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/archiveclientnew", new XMLCreationAK().UpdateGPS(iDObject, GPS_N, GPS_E
        )));
        return response;
    }

    //getContractInfo
    public static ContractInfo getContractInfo(String contractID) throws IOException {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        ContractInfo contractInfo = XMLParser.parseContractInfo(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlGetContractInfo(contractID)));
        dbHelper.insertContractInfo(contractInfo, contractID);
        return contractInfo;
    }

    //getKDE
    public static List<KDE> getKDE(String stageID) throws IOException {
        // Returns KDE entries for a stage without caching them. getListKDE reads a separately
        // stored list by contact ID.
        List<KDE> kdeList = XMLParser.parseGetKDE(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetKDE(stageID)));
        return kdeList;
    }

    //getStageInfo
    public static StageInfo getStageInfo(String stageID) throws IOException {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        StageInfo stageInfo = XMLParser.parseStageInfo(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlGetStageInfo(stageID)));
        dbHelper.insertStageInfo(stageInfo, stageID);
        return stageInfo;
    }

    //setStageInfo (FULL)
    public static void setStageInfo(StageInfo stageInfo, String stageID) throws IOException {
        // Writes an already built StageInfo into the cache without any request. setContractInfo
        // below does the same for contracts, and neither performs I/O that could raise the
        // declared IOException.
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        dbHelper.insertStageInfo(stageInfo, stageID);
    }

    //setContractInfo (FULL)
    public static void setContractInfo(ContractInfo contractInfo, String contractID) throws IOException {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        dbHelper.insertContractInfo(contractInfo, contractID);
    }


    //loadProfile
    public static String requestLoadProfile(String fileLink, String paramSwitch, String objectID) throws IOException {
        // requestLoadProfileConfirmation below sends the same three values in a different request
        // body, so the caller chooses which step it performs.
        String stringResponse = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlLoadProfile(fileLink, paramSwitch, objectID)));
        return stringResponse;
    }
    //loadProfile confirmed
    public static String requestLoadProfileConfirmation(String fileLink, String paramSwitch, String objectID) throws IOException {
        String stringResponse = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlLoadProfileConfirmation(fileLink, paramSwitch, objectID)));
        return stringResponse;
    }

    //loadDocument
    public static String requestLoadDocument(String fileLink, String paramSwitch, String fileKind, String objectID) throws IOException {
        // Same flow as requestLoadProfile, plus a fileKind value passed into the request.
        String stringResponse = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlLoadDocument(fileLink, paramSwitch, fileKind, objectID)));
        return stringResponse;
    }

    //recognize profile
    public static Item requestRecognizeProfile(String paramSwitch, String objectID) throws IOException {
        // Both recognize calls parse with parseRecognizeProfile, so they return the same Item
        // shape.
        Item item = XMLParser.parseRecognizeProfile(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlRecognizeProfile(paramSwitch, objectID)));
        return item;
    }
    //recognize profile confirmed
    public static Item requestRecognizeProfileConfirmation(String paramSwitch, String objectID) throws IOException {
        Item item = XMLParser.parseRecognizeProfile(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlRecognizeProfileConfirmation(paramSwitch, objectID)));
        return item;
    }
    //deleteProfile
    public static String requestDeleteProfile(String fileLinkXML) throws IOException {
        // The reply is parsed with parseDeleteProfile rather than parseReturn.
        String stringResponse = XMLParser.parseDeleteProfile(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/rmm", XMLCreation.xmlDeleteProfile(fileLinkXML)));
        return stringResponse;
    }

    //удаляем из БД  my_contacts
    public static void deleteMyContactsDB(String contactID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());

        dbHelper.deleteMyContact(contactID);
    }

    //модерация
    public static String requestModeration(String id, String show) throws IOException {
        // The log line carries only the method name, not the ID or flag being sent.
        Log.e(TAG, "requestModeration ");
        String stringResponse = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlLaModeration(id, show)));
        return stringResponse;
    }
    //модерация файлов
    public static String requestModerationFiles(String id, String show, String urls) throws IOException {
        Log.e(TAG, "requestModerationFiles ");
        // Parsed with parseReturnAK, unlike requestModeration, which uses parseReturn.
        String stringResponse = XMLParser.parseReturnAK(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlLaModerationFiles(id, show, urls)));
        return stringResponse;
    }

//выход
    public static String requestLogout() throws IOException {
        Log.e(TAG, "requestLogout ");
        // Only notifies the server. No local data or token is cleared here.
        String stringResponse = XMLParser.parseReturn(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlLogOut()));
        return stringResponse;
    }


//добавить/удалить мои контакты
    public static String requestAddRemoveClient(String contactID, int addRemove) throws IOException {

        Log.e(TAG, "contactID " + contactID);

        // Only when the parsed reply equals the fixed string below and addRemove is 0 is the
        // contact also deleted from my_contacts. Any other reply or addRemove value leaves the
        // local table untouched.
        String response = XMLParser.parseAddRemoveClient(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlAddRemoveClient(contactID, addRemove)));
        // The two ifs nest without braces: the inner check runs only when the first holds, and the
        // log line below runs in every case.
        if(response.equals("\u041e\u041a"))
        if(addRemove==0) {
            deleteMyContactsDB(contactID);
        }
        Log.e(TAG, "requestAddRemoveClient response: " + response);
        return response;
    }
    //ИзменениеРеквизитов
    public static String requestChangeOfDetails(String IDdoc,String IDSotr,Boolean isFinal) throws IOException {
        // The parsed reply is logged and returned, and nothing is cached.
        String response = XMLParser.parseChangeOfDetails(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/archiveclientnew", XMLCreation.xmlChangeOfDetails(IDdoc, IDSotr,isFinal)));
        Log.e(TAG, "requestChangeOfDetails response: " + response);
        return response;
    }


    /**
     * Identical to requestAddRemoveClient except that it sends through
     * HttpHelper.sendRequestWithTimeout. Keep the two in step when changing either.
     */
    public static String requestAddRemoveClientWithTimeout(String contactID, int addRemove) throws IOException {

        Log.e(TAG, "contactID " + contactID);

        String response = XMLParser.parseAddRemoveClient(HttpHelper.sendRequestWithTimeout("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlAddRemoveClient(contactID, addRemove)));
        if(response.equals("\u041e\u041a"))
        if(addRemove==0) {
            deleteMyContactsDB(contactID);
        }
        Log.e(TAG, "requestAddRemoveClient response: " + response);
        return response;
    }

    //список документации
    public static List<Document> getListMessage(String contactID) throws IOException {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        // Caches the documentation list under the contact ID with insertDocuments. getListZNR and
        // getListCheck write through the same call, and getListDocumentsDB reads the stored
        // documents back filtered by type.
        List<Document> listFilesContract = XMLParser.parseListMessages(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetContactMessages(contactID)));
        dbHelper.insertDocuments(listFilesContract, contactID);
        return listFilesContract;
    }

    public static List<Document> getListDocumentsDB(int type) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectDocumentsByType(type);
    }

    public static ObjectInfo getObjectInfoDB(String objectID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectObjectInfo(objectID);
    }

    public static ContractInfo getContractInfoDB(String contractID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectContractInfo(contractID);
    }

    public static StageInfo getStageInfoDB(String stageID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectStageInfo(stageID);
    }

    public static List<KDE> getListKDE(String contactID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectKDE(contactID);
    }

    //список ЗНР
    public static List<Document> getListZNR(String contactID) throws IOException {

        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        List<Document> listFiles = XMLParser.parseListZNR(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetContactZNR(contactID)));
        dbHelper.insertDocuments(listFiles, contactID);
        return listFiles;
    }
    //список чек-листов
    public static List<Document> getListCheck(String contactID) throws IOException {

        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        List<Document> listCheck = XMLParser.parseListCheck(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetContactCheckList(contactID)));
        dbHelper.insertDocuments(listCheck, contactID);
        return listCheck;
    }
    //получить сообщение документации
    public static AKMessage getAKMessage(String documentID) throws IOException {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        // Fetches one documentation message, caches it under its document ID and returns it.
        // getAKMessageDB reads the cached copy.
        AKMessage AKMessage = XMLParser.parseAKMessage(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetMessage(documentID)));
        dbHelper.insertAKMessage(AKMessage, documentID);
        return AKMessage;
    }

    public static AKMessage getAKMessageDB(String documentID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectAKMessage(documentID);
    }

    //получить  ЗНР
    public static ZNR getMessagetZNR(String documentID) throws IOException {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        // Follows the same fetch-then-cache flow for a ZNR document. getZNRDB returns the stored
        // copy.
        ZNR zNR = XMLParser.parseZNR(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetZNR(documentID)));
        dbHelper.insertZNRMessage(zNR, documentID);
        return zNR;
    }

    public static ZNR getZNRDB(String documentID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        return dbHelper.selectZNR(documentID);
    }

    public static CheckList getCheckListDB(String documentID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        // Reads only the local checklist copy; no request is made.
        return dbHelper.selectCheckMessage(documentID);
    }


    ///--
    //Лента.
    /////////

    public static void insertLentaMessages(List<Feed> list, String contactID, boolean push, Context context) {
        DBHelper dbHelper = new DBHelper(context);
    }

    //обновить когда прочитано доставлено.
    public static void updateFeedDB(Feed feed, Context context) {
        DBHelper dbHelper = new DBHelper(context);
        // Persists the feed item's times through DBHelper.updateFeedTime.
        dbHelper.updateFeedTime(feed);
    }


    public static void updateLentaMessage(Feed feed, String clientID, Context context) {
        DBHelper dbHelper = new DBHelper(context);
    }


    public static void readLenta(String clientID) throws IOException {
        // Loads the contact's feed sorted oldest to newest. If any entry's read date contains
        // "0001", it hands the list to readLentaMessagesAll, which repeats the same backward
        // search and sends the read request. If nothing matches, no request is sent.
        List<Feed> list = getLentaMessagesFromDB(clientID);

        for(int i = list.size()-1; i >= 0; i--) {
            Log.e(TAG, "list.get(i).getDateReadContact() " + list.get(i).getDateReadContact());
            // A plain substring match on the stored read-date string.
            if (list.get(i).getDateReadContact().contains("0001")){
                readLentaMessagesAll(clientID, list);
                break;
            }
        }
    }

///////////////////////////////////////
    //Фильтр ленты отдельного контакта
    ///////////////////////////////////////
    public static List<Feed> getLentaFiltered(String contactID, ArrayList<List<String>> filter) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        // The filter lists are passed unchanged to DBHelper.selectFeedFiltered.
        return dbHelper.selectFeedFiltered(contactID, filter);
    }

    /**
     * Downloads an avatar only when no image is stored under name and the URL contains "https".
     * Otherwise only a log line is written. GetImages runs asynchronously through execute(), so
     * the view is filled after this method returns.
     */
    public static void downloadAvatar(String url, String name, final CircleImageView imageView) {
        if (ImageStorage.imageExist(name)) {
            Log.e(TAG, "downloadAvatar imag exist");
        } else {
            if (url.contains("https")) {
                Log.e(TAG, "downloadAvatar image download");
                new GetImages(url, imageView, name).execute();
            }
        }
    }




    /**
     * Queues a download through the UniversalLoader singleton for each contact with no image
     * stored under its contact ID and a photo URL containing "https". The contact ID becomes the
     * stored image name, which the existence check looks for on the next call.
     */
    public static void downloadAvatarsContact(List<Contact> list) {
        UniversalLoader universalLoader = UniversalLoader.getInstance();
        for (int i = 0; i < list.size(); i++) {
            if (!ImageStorage.imageExist(list.get(i).getIdContact())) {
                if (list.get(i).getPhotoURL().contains("https")) {
                    Log.e(TAG, "download image");
                    universalLoader.LoadImage(list.get(i).getPhotoURL(), list.get(i).getIdContact());
                }
            }
        }
    }

    /**
     * Same as downloadAvatarsContact, but for Person objects, keyed by getId() and using
     * getPhoto().
     */
    public static void downloadAvatarsPerson(List<Person> list) {
        UniversalLoader universalLoader = UniversalLoader.getInstance();
        for (int i = 0; i < list.size(); i++) {
            if (!ImageStorage.imageExist(list.get(i).getId())) {
                if (list.get(i).getPhoto().contains("https")) {

                    Log.e(TAG, "download image");
                    universalLoader.LoadImage(list.get(i).getPhoto(), list.get(i).getId());
                }
            }
        }

    }


    /**
     * Returns the contact's feed oldest first by sent-date string; null dates compare equal.
     * readLenta relies on this order when scanning from the end.
     */
    public static List<Feed> getLentaMessagesFromDB(String contactID) {
        DBHelper db = new DBHelper(RunningParams.getMainContext());
        List<Feed> list = db.selectFeedContact(contactID);
        Collections.sort(list, new Comparator<Feed>() {
            @Override
            public int compare(final Feed object1, final Feed object2) {
                if (object2.getDateSentSotr() == null || object1.getDateSentSotr() == null) {
                    return 0;
                }
                return +object1.getDateSentSotr().compareToIgnoreCase(object2.getDateSentSotr());
            }
        });
        return list;
    }

    // возврат ленты с указанием лимита
    public static List<Feed> getLentaMessagesFromDB(String contactID, int limit) {
        // Applies the same oldest-first ordering to the at most limit rows DBHelper returns.
        DBHelper db = new DBHelper(RunningParams.getMainContext());
        List<Feed> list = db.selectFeedContactWithLimit(contactID, limit);
        Collections.sort(list, new Comparator<Feed>() {
            @Override
            public int compare(final Feed object1, final Feed object2) {
                if (object2.getDateSentSotr() == null || object1.getDateSentSotr() == null) {
                    return 0;
                }
                return +object1.getDateSentSotr().compareToIgnoreCase(object2.getDateSentSotr());
            }
        });
        return list;
    }

    //получить всех кто прочитал сообщение.
    public static List<Person> getUserRreadMessage(String date, String contactID) throws IOException {
        // Passes only the date string to XMLParser.GetUserReadMessage and returns the people it
        // yields. No HTTP request is made here.
        List<Person> listDeliver = XMLParser.GetUserReadMessage(date);
        return listDeliver;

    }

    //отметить сообщения ленты прочитанными
    public static void readLentaMessages(String contactID, String date) throws IOException {
        Log.e(TAG, "read " + date);
        // Sends one read marker for the contact and date. The server reply is ignored.
        HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlReadLentaMessage(contactID, date));
    }
    //ЗНР отказ
    public static String znrRefuse(String documentID, String cause) throws IOException {
        Log.e(TAG, "znrRefuse " + documentID);
        // Returns the raw reply without XMLParser, as znrConfirm below does.
        String response = HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlZNRRefuse(documentID, cause));
        return response;
    }

    //ЗНР подтвердить
    public static String znrConfirm(String documentID) throws IOException {
        Log.e(TAG, "znrConfirm " + documentID);
        String response = HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlZNRConfirm(documentID));
        return response;
    }


    /**
     * Iterates from the end and sends one read request with the date of the last entry whose read
     * date contains "0001", then stops. If no entry matches, nothing is sent.
     */
    public static void readLentaMessagesAll(String contactID, List<Feed> list) throws IOException {
        Log.e(TAG, "readLentaMessagesAll " + list.size());
        for (int i = list.size() - 1; i >= 0; i--) {
            Log.e(TAG, "list.get(i).getDateReadContact() " + list.get(i).getDateReadContact());
            if (list.get(i).getDateReadContact().contains("0001")) {
                // The date sent is the entry's sent date, not its read date.
                readLentaMessages(contactID, list.get(i).getDateSentSotr());
                break;
            }
        }
    }

    public static String requestSendLentaMessage(String contactID, String text, String randomText) throws IOException {
        // randomText travels in the request with the text. The return value is the message ID
        // parsed from the reply.
        String idMessage = XMLParser.parseSendMessage(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlSendLentaMessage(contactID, text, randomText)));
        return idMessage;
    }


//обновлениеКлиентов таблиц
    public static void UpdateClientLoading() throws IOException {
        // Runs the refresh on a background thread, so UpdateClientLoading returns before any
        // request is made. Failures inside the thread are caught and printed, never thrown to the
        // caller.
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
                    List<String> listTables = new ArrayList<>();
                    listTables.add("agents");
                    listTables.add("employees");
                    listTables.add("brigadirs");

                    // List types 2, 3 and 4 are fetched in sequence and merged into agents,
                    // employees and brigadirs. A failure in any request skips every later step,
                    // including the timestamp update.
                    dbHelper.insertContactListUpdate(XMLParser.parseGetClients(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetContactList(2))), false, listTables.get(0));
                    dbHelper.insertContactListUpdate(XMLParser.parseGetClients(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetContactList(3))), false, listTables.get(1));
                    dbHelper.insertContactListUpdate(XMLParser.parseGetClients(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetContactList(4))), false, listTables.get(2));
                    // The type 5 list is used for deletion: its contacts are removed from the
                    // employees table.
                    dbHelper.deleteContactListUpdate(XMLParser.parseGetClients(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/Prog", XMLCreation.xmlGetContactList(5))), false, listTables.get(1));


                    // Clearing the table first leaves a single row holding the latest refresh
                    // time.
                    MainActivity.DataBase.delete("lastUpdateClient", null, null);

                    ContentValues values = new ContentValues();
                    // Stored with "T" in place of the space, so the "yyyy-MM-dd HH:mm:ss" form
                    // becomes "yyyy-MM-ddTHH:mm:ss".
                    values.put("date", Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss").replace(" ", "T"));
                    MainActivity.DataBase.insertWithOnConflict("lastUpdateClient", "date",
                            values, SQLiteDatabase.CONFLICT_IGNORE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }



    ///Чат///

    public static List<ChatMessage> getChatfromDB(String clientID) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        // Sorts the stored chat oldest first by date string. Null dates compare equal.
        List<ChatMessage> list = dbHelper.selectChatMessages(clientID);
        Collections.sort(list, new Comparator<ChatMessage>() {
            @Override
            public int compare(final ChatMessage object1, final ChatMessage object2) {
                if (object2.getDateString() == null || object1.getDateString() == null) {
                    return 0;
                }
                return +object1.getDateString().compareToIgnoreCase(object2.getDateString());
            }
        });
        return list;
    }

    public static boolean requestPostMessage(ChatMessage message) throws IOException {
        // Posts to a different service path than the feed methods and returns the parsed success
        // flag.
        boolean b = XMLParser.parsePostMessage(HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/CabinetNew", XMLCreation.xmlPostMessage(message)));
        return b;
    }

}
