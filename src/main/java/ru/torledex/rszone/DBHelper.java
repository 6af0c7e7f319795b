/*
 * Keeps the app's local SQLite cache of contacts, client details, feed entries, chat messages and
 * object, contract and stage records with their messages, and pushes some of that state outward
 * again. onCreate and onUpgrade build the schema, and every other method that touches SQLite goes
 * through the shared MainActivity.DataBase handle. Writes map model objects to ContentValues, and
 * reads pull cursor columns back by position, so the column order in each create statement is part
 * of every reader's contract. Upserts rely on the UNIQUE and PRIMARY KEY constraints declared in
 * onCreate, using either CONFLICT_REPLACE or CONFLICT_IGNORE followed by an update. After feed and
 * chat writes the class announces the change through the static broadcaster, and feed receipts and
 * contact removals are also written to Firebase Realtime Database.
 */
package ru.torledex.rszone;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.AKMessage;
import ru.torledex.rszone.data.ChatMessage;
import ru.torledex.rszone.data.CheckList;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.ContractInfo;
import ru.torledex.rszone.data.Document;
import ru.torledex.rszone.data.Feed;
import ru.torledex.rszone.data.FileLink;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.data.ObjectInfo;
import ru.torledex.rszone.data.StageInfo;
import ru.torledex.rszone.data.ZNR;
import ru.torledex.rszone.fragments.FeedFragment;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

/**
 * Extends SQLiteOpenHelper only to create and upgrade the schema on the db it is handed. The query
 * and write methods below never call getWritableDatabase or getReadableDatabase; they use the
 * static MainActivity.DataBase, which must be open before any of them runs.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Log tag used by the feed and contact methods below; several other log calls pass their own
     * literal tags.
     */
    String TAG = "GWD_DBHELPER";
    /**
     * Static, so it is shared by all instances. Each constructor call with a non-null Context
     * replaces it, and insertMyContacts replaces it again from RunningParams.getMainContext(). A
     * helper must therefore have been constructed with a Context before insertFeed or
     * insertChatMessages broadcasts.
     */
    public static LocalBroadcastManager broadcaster;
    /**
     * Firebase reference used as scratch space. WrireFBAboutGetMessage points it at ClientInfo and
     * clears it afterwards, and the deferred removal in selectMyContacts points it at one
     * contact's Sing node.
     */
    private DatabaseReference mDatabase;
    /**
     * Broadcast action sent by insertFeed and insertMyContacts, with extras clientID and nFeed;
     * nFeed carries the text true or false.
     */
    public static final String FEED_UPDATE = "feedUpdate";
    /**
     * Broadcast action sent by insertChatMessages. Extra Chat holds a client id, and extra Ring is
     * added as true unless the single pushed message was already stored.
     */
    public static final String CHAT_UPDATE = "chatUpdate";
    /**
     * Name of the INTEGER AUTOINCREMENT primary key in feed, feedsteck, clienttask, kde, the three
     * message tables, contract_info, stage_info and chat_messages. It sits at cursor index 0,
     * which is why the readers of those tables start at index 1 or later.
     */
    public static final String AUTO_INC="autoInc";
    public static final String TABLE_CLIENTOTV = "ClientOtv";
    public static final String TABLE_CLIENTINFO = "ClientInfo";
    public static final String TABLE_EVENT_FB = "event_fb";
    public static final String TABLE_AGENTS = "agents";
    public static final String TABLE_MY_CONTACTS = "my_contacts";
    public static final String TABLE_FEED = "feed";
    public static final String TABLE_DOCUMENTS = "documents";
    public static final String TABLE_EMPLOYEES = "employees";
    public static final String TABLE_KDE = "kde";
    public static final String TABLE_FILES = "file_link";
    public static final String TABLE_BRIGADIRS = "brigadirs";
    public static final String TABLE_AK_MESSAGES = "akMessages";
    public static final String TABLE_ZNR_MESSAGES = "znrMessages";
    public static final String TABLE_CHECK_MESSAGES = "checkMessages";
    public static final String TABLE_OBJECT = "obkect_info";
    public static final String TABLE_CONTRACT = "contract_info";
    public static final String TABLE_STAGE = "stage_info";
    public static final String TABLE_CHAT_MESSAGES = "chat_messages";
    public static final String TABLE_CHAT_MESSAGES_PHOTO = "chat_messages_photo";
    /**
     * One column name with different roles in different tables. It is the TEXT PRIMARY KEY in
     * my_contacts and obkect_info, the INTEGER AUTOINCREMENT key in agents, employees and
     * brigadirs, TEXT UNIQUE in the message, contract and stage tables, and half of the UNIQUE(ID,
     * contactID) pair in feed and feedsteck.
     */
    public static final String KEY_ID = "ID";
    public static final String  KEY_URL = "url";
    public static final String  KEY_NAME = "name";
    public static final String  KEY_OBJECT_NAME = "objectName";
    public static final String  KEY_OBJECT_ADRESS = "objectAdress";
    public static final String  KEY_COORDINATES = "coordinates";
    public static final String  KEY_DIRECTION = "direction";
    public static final String  KEY_VILLAGE = "village";
    public static final String  KEY_DISTRICT = "district";
    public static final String  KEY_SQUARE = "square";
    public static final String  KEY_DRIVING_LINK = "drivingDirectionsLink";
    public static final String  KEY_BUILDING_LINK = "buildingsLink";
    public static final String  KEY_SPOT_LINK = "buildingSpotActLink";
    public static final String  KEY_MAIN_MANAGER = "mainManagerID";
    public static final String  KEY_FICTIVE = "Fictive";
    public static final String  KEY_VIP = "Vip";
    public static final String  KEY_SVIP = "Svip";
    public static final String  KEY_IS_INCOMING = "isIncoming";
    public static final String  KEY_CLIENT_RESUME = "ClientResume";
    public static final String  KEY_CLIENT_FOTO = "ClientFoto";
    public static final String  KEY_CLIENT_ADDRESS = "clientAdress";
    public static final String  KEY_CLIENT_ID = "clientID";
    public static final String  KEY_ClientFIO = "ClientFIO";
    public static final String  KEY_PERSONNAME = "PersonName";
    public static final String  KEY_MessageID = "MessageID";
    public static final String  KEY_MessageIDAll = "MessageIDAll";
    public static final String  KEY_MessageAuthorID = "MessageAuthorID ";
    public static final String  KEY_MessageAuthorFIO = "MessageAuthorFIO";
    public static final String  KEY_MessageAuthorFoto = "MessageAuthorFoto";
    public static final String  KEY_DateSentSotr = "DateSentSotr";
    public static final String  KEY_DateSentContact = "DateSentContact";
    public static final String  KEY_DateReadContact = "DateReadContact";
    public static final String  KEY_Event = "Event";
    public static final String  KEY_TextEvent = "TextEvent";
    public static final String  KEY_Source = "Source";
    public static final String  KEY_SourceType = "SourceType";
    public static final String  KEY_ReadAll = "ReadAll";
    /**
     * Same column name as KEY_CONTACT_ID below; either constant addresses the contactID column.
     */
    public static final String  KEY_ContactID = "contactID";
    public static final String  KEY_READSOTR = "ReadSotr";
    public static final String  KEY_IS_SENT = "isSent";
    public static final String  KEY_IS_READED_BY_CLIENT = "isReadedByClient";
    public static final String  KEY_IS_READED_BY_MANAGER = "isReadedByManager";
    public static final String  KEY_TEXT = "text";
    public static final String  KEY_SENDER_FIO = "senderFIO";
    public static final String  KEY_LOCAL_URL = "localUrl";
    public static final String  KEY_EXTERNAL_URL = "externalUrl";
    public static final String KEY_DateReading = "DateReading";
    public static final String KEY_DateReceipt = "DateReceipt";
    public static final String KEY_QuantityReading = "QuantityReading";
    public static final String KEY_QuantityReceive = "QuantityReceive";
    public static final String KEY_Received = "Received";
    public static final String KEY_Recipient = "Recipient";
    public static final String KEY_PERSONFUNCTION = "PersonFunction";
    public static final String KEY_PERSONFOTO = "PersonFoto";
    public static final String KEY_CONTACT_ID = "contactID";
    public static final String KEY_CONTACT_TYPE = "contactType";
    public static final String KEY_CONTACT_FIO = "contactFIO";
    public static final String KEY_MOB_PHONE = "mobilePhone";
    public static final String KEY_MOBILE = "Mobile";
    public static final String KEY_WORK_PHONE = "workPhone";
    public static final String KEY_WIFE_PHONE = "wifePhone";
    public static final String KEY_HUSB_PHONE = "husbPhone";
    public static final String KEY_RESP_MAN = "responsibleManager";
    public static final String KEY_PHOTO_URL = "photoURL";
    public static final String KEY_REGION = "Region";
    public static final String KEY_SOTR_ID = "SotrId";
    public static final String KEY_OTV_SING = "OtvSing";
    public static final String KEY_LAST_MESSAGE = "lastMessage";
    public static final String KEY_DATE_LAST_MESSAGE = "dateLastMessage";
    public static final String KEY_SUM_NEW_MESSAGE = "sumNewMessage";
    public static final String KEY_PHOTO = "contactPhoto";
    public static final String KEY_MESSAGE_ID = "messageID";
    public static final String KEY_PHONE_WHORK = "phoneWhork";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_EMAIL_WORK = "emailWork";
    public static final String KEY_KAT1 = "kat1";
    public static final String KEY_KAT2 = "kat2";
    public static final String KEY_KDE_ID = "kdeID";
    public static final String KEY_DATE = "date";
    public static final String KEY_DEPT = "Debt";
    public static final String KEY_PAYMENT = "Payment";
    public static final String KEY_COST = "Cost";
    public static final String KEY_BEGIN_DATE = "BeginDate";
    public static final String KEY_END_DATE = "EndDate";
    public static final String KEY_VICARIOUS_LINK = "VicariousLink";
    public static final String KEY_CONTRACT_LINK = "ContractLink";
    public static final String KEY_ACT_LINK = "ActLink";
    public static final String KEY_ANKETA_LINK = "AnketaLink";
    public static final String KEY_SMETA_LINK = "SmetaLink";
    public static final String KEY_AVERAGE = "AverageScore";
    public static final String KEY_STAGE_NAME = "StageName";
    public static final String KEY_CONTRACT_NAME = "ContractName";
    public static final String KEY_ACTUAL_EXPENSES = "ActualExpenses";
    public static final String KEY_EXPENSES = "Expenses";
    public static final String KEY_CUSTOMER_COST = "CustomerCost";
    public static final String KEY_INNER_COST = "InnerCost";
    public static final String KEY_PRODUCER = "Producer";
    public static final String KEY_BRIGADIER = "Brigadier";
    public static final String KEY_FINAL_CHECK = "FinalCheckListNumber";
    public static final String KEY_RUN_LIST_LINK = "RunListLink";
    public static final String KEY_FILES_LINK = "fileLinks";
    public static final String KEY_UNREALIZED_NUMBERS = "UnrealizedWarehouseDocumentsNumbers";
    public static final String KEY_UNPAID_NUMBERS = "UnpaidZNRNumbers";
    public static final String KEY_PAID_APPLICATION = "PaidApplicationsForPayment";
    public static final String KEY_PAYMENT_ENOUGH = "PaymentEnough";
    /**
     * Stored as the text 'true' or 'false', with 'false' as the column default, not as a SQLite
     * boolean. isLentaFromContact returns it as a String.
     */
    public static final String KEY_LENTA = "isLenta";
    static final String KEY_MESSAGE_TYPE = "messageType";
    static final String   KEY_AUTHOR_ID = "authorID";
    static final String   KEY_AUTHOR_FIO = "authorFIO";
    static final String   KEY_FORMAND_ID = "formandID";
    static final String   KEY_FORMAND_FIO = "formandFIO";
    static final String   KEY_BRIGADIR_ID = "bragedirID";
    static final String   KEY_BRIGADIR_FIO = "brigadierFIO";
    static final String   KEY_MANAGER_CLIENT_ID = "managerClientID";
    static final String   KEY_MANAGER_CLIENT_FIO = "managerClientFIO";
    static final String   KEY_DATE_CHECKIN = "dateCheckIn";
    static final String   KEY_AC_CHEC = "acCheck";
    static final String   KEY_MESSAGE = "mMessage";
    static final String   KEY_LINK_FILES = "linksFiles";
    static final String   KEY_NUMBER = "number";
    static final String   KEY_MADE_ID = "madeID";
    static final String   KEY_MADE_FIO = "madeFIO";
    static final String   KEY_ORDERED = "ordered";
    static final String   KEY_ORDERED_FIO = "orderedFIO";
    static final String   KEY_TEXT_PAYMENT = "textPayment";
    static final String   KEY_COMMENT = "comment";
    static final String   KEY_EXPENSES_CONTRACT = "expensesContract";
    static final String   KEY_OTHER_EXPENSES = "otherExpenses";
    static final String   KEY_TOTAL = "total";
    static final String   KEY_PAYMENT_FROM_ACCOUNT = "paymentFromAccount";
    public static final String   KEY_CONTRACT = "contract";
    static final String   KEY_STAGE = "stage";
    static final String   KEY_CONTACT = "contact";
    static final String   KEY_INN = "INN";
    static final String   KEY_KPP = "KPP";
    static final String   KEY_BIK = "BIK";
    static final String   KEY_ACCOUNT = "account";
    static final String   KEY_BANK_CONTACT = "bankContact";
    static final String   KEY_STATUS = "status";
    static final String   KEY_TAB_EXPENSES = "tabExpensesContract";
    static final String   KEY_READ = "read";
    static final String   KEY_NEGOTITION = "negotiation";
    static final String   KEY_VIEW_CHECK_LIST = "viewCheckList";
    static final String   KEY_ADOPTED = "adopted";
    static final String   KEY_OBJECT = "object";
    static final String   KEY_START_EXPLORING = "startExploring";
    static final String   KEY_END_EXPLORING = "endExploring";
    static final String   KEY_ECLAPSED_TIME = "elapsedTime";
    static final String   KEY_ADDRESS_OBJECT = "addressObject";
    static final String   KEY_RESPONSIBLE_ID = "responsibleID";
    static final String   KEY_RESPONSIBLE_FIO = "responsibleFIO";
    static final String   KEY_FILES = "files";
    static final String   KEY_RATING = "rating";
    static final String   KEY_POINTS_ITN = "pointsITN";
    static final String   KEY_DATE_INFO_LIST = "dateInfoList";
    static final String   KEY_DATE_NEWSPAPER = "dateNewspaper";
    static final String   KEY_BRIG_ACNO = "brigACNo";
    static final String   KEY_POINTC_AC = "pointsAC";
    static final String   KEY_LINK_LOCATION_MAP = "linkLocationMap";
    static final String   KEY_QUESTIONS_CONTACT = "questionsContact";
    static final String   KEY_WISHES_CONTACT = "wishesContact";
    static final String   KEY_COMMENTS_BUILDERS = "commentsBuilders";
    static final String   KEY_COMMENTS_STAGE = "commentsStage";
    static final String   KEY_FILES_COMMENT = "filescomment";
    static final String   KEY_FINAL_CHECK_LIST = "finalCheckList";
    static final String   KEY_COMMENTS_MESSAGE = "commentsMessage";
    /**
     * Text flag in my_contacts with default '0'. insertContact stores only '0' or '1' and maps
     * anything else to '0'.
     */
    public static final String   KEY_SING = "sing";

    static final String   KEY_TYPE = "type";
    static final String   KEY_DOCUMENT_ID = "documentID";
    static final String   KEY_MAIN_TEXT = "mainText";
    static final String   KEY_LOW_TEXT = "lowText";
    public static final String TYPE_EVENT_FB = "eventFB";
    public static final String   KEY_FIO="FIO";
    /**
     * Passed to SQLiteOpenHelper. onUpgrade has branches for old versions 1 to 5 only, so raising
     * this value needs a matching case there.
     */
    private static final int DATABASE_VERSION = 6;
    public static final String KEY_OTHER_INFO="otherInfo";

    /**
     * Singleton obtained when the helper is constructed. The deferred removal in selectMyContacts
     * calls RemoveClient on it after the server answers.
     */
    FireBaseLoader fb = FireBaseLoader.getInstance();
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table appFiles" +" (" +"shortName text primary key,longName text,load text,clientID text, prepair text)" +";");
        db.execSQL("create table userLogin" +" (" +"login text)" +";");
        db.execSQL("create table lastUpdateClient" +" (" +"date text)" +";");
        // guid is UNIQUE, so a second row with the same guid is rejected unless it is written with
        // a conflict strategy.
        db.execSQL("create table eventkde" +" (" +"guid text UNIQUE,type text,clientID text)" +";");
        // Same columns and UNIQUE(ID, contactID) pair as the feed table. This lets insertFeedSteck
        // fill it with exactly the keys insertFeed uses, and lets CONFLICT_REPLACE overwrite an
        // entry with the same ID for the same contact.
        db.execSQL("create table feedsteck" +" (" +"autoInc integer primary key autoincrement" +",ID text,"+
                "MessageID  text," +
                "MessageIDAll text," +
                "MessageAuthorID  text," +
                "MessageAuthorFIO text," +
                "MessageAuthorFoto text," +
                "DateSentSotr text," +
                "DateSentContact text," +
                "DateReadContact text," +
                "Event text," +
                "TextEvent text," +
                "Source text," +
                "SourceType text," +
                "ReadAll text," +
                "contactID  text," +
                "ReadSotr  text," +
                "object  text," +
                "contract  text," +
                "ClientFIO  text," +
                "DateReading  text," +
                "DateReceipt  text," +
                "QuantityReading  text," +
                "QuantityReceive  text," +
                "Received  text," +
                "Recipient  text," +
                "stage  text default '0',"+
                "UNIQUE (ID,contactID)"+")" +";");
        // clientID is UNIQUE, giving at most one taskCount row per client.
        db.execSQL("create table clienttask" +" (" +"autoInc integer primary key autoincrement,clientID text UNIQUE"+
                ","+"taskCount  text"+")" +";");
        // Has no key or UNIQUE constraint, so repeated inserts of the same eventFB value produce
        // duplicate rows.
        db.execSQL("create table event_fb" +" (" +"eventFB text"+
                ","+"otherInfo text"+")" +";");

        // clientID is the primary key. That is what lets insertClientInfo overwrite a client's row
        // with CONFLICT_REPLACE instead of adding a second one.
        db.execSQL("create table ClientInfo" +" (" +"clientID text primary key"+
                ","+"ClientResume  text"+
                ","+"ClientFoto  text"+
                ","+"email text"+
                ","+"emailWork text"+
                ","+"Fictive text"+
                ","+"FIO text"+
                ","+"Mobile text"+
                ","+"Region text"+
                ","+"Svip text"+
                ","+"Vip  text"+
                ","+"phoneWhork  text"+
                ","+"clientAdress  text"+
                ")" +";");

        // UNIQUE(clientID, SotrId) allows several rows per client, one per SotrId. insertClientOtv
        // deletes a client's rows before it writes the new set.
        db.execSQL("create table ClientOtv" +" (" +"clientID text"+
                ","+"SotrId  text"+
                ","+"PersonFoto  text"+
                ","+"PersonFunction text"+
                ","+"PersonName text"+
                ","+"OtvSing  text"+
                ",UNIQUE (clientID,SotrId)"+")" +";");

        // contactID is UNIQUE here, so an insert with CONFLICT_IGNORE returns -1 for a contact
        // that is already present, and the callers then fall back to update. The phone columns are
        // declared integer, but the insert methods store empty strings in them, which SQLite keeps
        // as text.
        db.execSQL("create table agents" +" (" +"ID integer primary key autoincrement"+
                ","+"contactID  text UNIQUE"+
                ","+"contactType integer"+
                ","+"contactFIO text"+
                ","+"mobilePhone integer"+
                ","+"workPhone integer"+
                ","+"wifePhone integer"+
                ","+"husbPhone integer"+
                ","+"responsibleManager text"+
                ","+"photoURL  text"+")" +";");

        // ID is the text primary key, and the insert methods put the contact id into both ID and
        // contactID, so conflict detection on ID works per contact. isLenta and sing receive text
        // defaults for rows inserted without them.
        db.execSQL("create table my_contacts" +" (" +"ID text primary key"+
                ","+"contactID  text"+
                ","+"contactFIO  text"+
                ","+"sumNewMessage text"+
                ","+"lastMessage text"+
                ","+"dateLastMessage text"+
                ","+"contactPhoto text"+
                ","+"mainManagerID text"+
                ","+"isLenta text default 'false'"+
                ","+"sing text default '0'"+")" +";");

        // documentID is the primary key. type separates an object's two lists (0 and 1 in
        // selectObjectInfo). A row is tied to a contact through contactID or to an object through
        // object, depending on which insert method wrote it.
        db.execSQL("create table documents" +" (" +"documentID text primary key"+
                ","+"contactID  text"+
                ","+"mainText  text"+
                ","+"lowText text"+
                ","+"date text"+
                ","+"type integer"+
                ","+"object text"+")" +";");

        // The UNIQUE(ID, contactID) pair makes insertFeed's CONFLICT_IGNORE insert fail for an
        // entry already stored for that contact, and that failure is how insertFeed tells a new
        // entry from an update. stage is the last column, at index 26, where the feed readers look
        // for it.
        db.execSQL("create table feed" +" (" +"autoInc integer primary key autoincrement"+
                ","+"ID text"+
                ","+"MessageID  text"+
                ","+"MessageIDAll text"+
                ","+"MessageAuthorID  text"+
                ","+"MessageAuthorFIO text"+
                ","+"MessageAuthorFoto text"+
                ","+"DateSentSotr text"+
                ","+"DateSentContact text"+
                ","+"DateReadContact text"+
                ","+"Event text"+
                ","+"TextEvent text"+
                ","+"Source text"+
                ","+"SourceType text"+
                ","+"ReadAll text"+
                ","+"contactID  text"+
                ","+"ReadSotr  text"+
                ","+"object  text"+
                ","+"contract  text"+
                ","+"ClientFIO  text"+
                ","+"DateReading  text"+
                ","+"DateReceipt  text"+
                ","+"QuantityReading  text"+
                ","+"QuantityReceive  text"+
                ","+"Received  text"+
                ","+"Recipient  text"+
                ","+"stage  text default '0',"+
                "UNIQUE (ID,contactID)"+")" +";");

        // Unlike agents, this table has no UNIQUE constraint on contactID. Duplicates are kept out
        // only by the explicit lookups in insertContactList and insertContactListUpdate.
        db.execSQL("create table employees" +" (" +"ID integer primary key autoincrement"+
                ","+"contactID  text"+
                ","+"contactType integer"+
                ","+"contactFIO text"+
                ","+"mobilePhone integer"+
                ","+"workPhone integer"+
                ","+"wifePhone integer"+
                ","+"husbPhone integer"+
                ","+"responsibleManager text"+
                ","+"photoURL  text"+")" +";");

        // kdeID is UNIQUE, and parent holds the kdeID of the enclosing key or the text none for a
        // root. selectKDE rebuilds a three-level tree from these links.
        db.execSQL("create table kde" +" (" +"autoInc integer primary key autoincrement"+
                ","+"kdeID  text UNIQUE"+
                ","+"contactID text"+
                ","+"name text"+
                ","+"status integer"+
                ","+"type integer"+
                ","+"parent text"+")" +";");

        // url is the primary key. A link stored again under another object therefore replaces the
        // earlier row and moves to that object.
        db.execSQL("create table file_link" +" (" +"url  text primary key"+
                ","+"name text"+
                ","+"kat1 text"+
                ","+"kat2 text"+
                ","+"object text"+
                ")" +";");

        // Same layout as employees, also without a UNIQUE contactID. The contact insert and select
        // methods receive one of these table names as a parameter and rely on this shared column
        // order.
        db.execSQL("create table brigadirs" +" (" +"ID integer primary key autoincrement"+
                ","+"contactID  text"+
                ","+"contactType integer"+
                ","+"contactFIO text"+
                ","+"mobilePhone integer"+
                ","+"workPhone integer"+
                ","+"wifePhone integer"+
                ","+"husbPhone integer"+
                ","+"responsibleManager text"+
                ","+"photoURL  text"+")" +";");

        // ID is UNIQUE, so insertAKMessage's CONFLICT_REPLACE deletes the earlier row and inserts
        // a new one with a fresh autoInc. The column order here, contract at index 2 through read
        // at index 18, is what selectAKMessage reads.
        db.execSQL("create table akMessages" +" (" +"autoInc integer primary key autoincrement"+
                ","+"ID text UNIQUE"+
                ","+"contract  text"+
                ","+"stage text"+
                ","+"messageType text"+
                ","+"authorID text"+
                ","+"authorFIO text"+
                ","+"formandID text"+
                ","+"formandFIO text"+
                ","+"bragedirID text"+
                ","+"brigadierFIO text"+
                ","+"managerClientID text"+
                ","+"managerClientFIO text"+
                ","+"addressObject text"+
                ","+"dateCheckIn text"+
                ","+"acCheck text"+
                ","+"mMessage text"+
                ","+"linksFiles  text"+
                ","+"read  text default '0'"+")" +";");

        // Same pattern as akMessages: a UNIQUE ID, read defaulting to '0', and positions 2 to 24
        // mapped one to one by selectZNR.
        db.execSQL("create table znrMessages" +" (" +"autoInc integer primary key autoincrement"+
                ","+"ID text UNIQUE"+
                ","+"number  text"+
                ","+"madeID text"+
                ","+"madeFIO text"+
                ","+"ordered text"+
                ","+"orderedFIO text"+
                ","+"textPayment text"+
                ","+"comment text"+
                ","+"expensesContract text"+
                ","+"otherExpenses text"+
                ","+"total text"+
                ","+"paymentFromAccount text"+
                ","+"contactID text"+
                ","+"contactFIO text"+
                ","+"INN text"+
                ","+"KPP text"+
                ","+"BIK text"+
                ","+"account text"+
                ","+"bankContact text"+
                ","+"status text"+
                ","+"tabExpensesContract text"+
                ","+"files text"+
                ","+"negotiation  text"+
                ","+"read  text default '0'"+")" +";");

        // Created with 26 columns ending at date, which is index 25. onUpgrade appends
        // commentsMessage, filescomment and finalCheckList as indices 26 to 28, and
        // selectCheckMessage reads them by position.
        db.execSQL("create table checkMessages" +" (" +"autoInc integer primary key autoincrement"+
                ","+"ID text UNIQUE"+
                ","+"contract  text"+
                ","+"stage  text"+
                ","+"viewCheckList  text"+
                ","+"adopted  text"+
                ","+"object text"+
                ","+"startExploring text"+
                ","+"endExploring text"+
                ","+"elapsedTime text"+
                ","+"addressObject text"+
                ","+"responsibleID text"+
                ","+"responsibleFIO text"+
                ","+"files text"+
                ","+"rating text"+
                ","+"pointsITN text"+
                ","+"dateInfoList text"+
                ","+"dateNewspaper text"+
                ","+"brigACNo text"+
                ","+"pointsAC text"+
                ","+"linkLocationMap text"+
                ","+"questionsContact text"+
                ","+"wishesContact text"+
                ","+"commentsBuilders text"+
                ","+"commentsStage text"+
                ","+"date text"+
                ")" +";");

        // ID is the text primary key and holds the object id; selectObjectInfo reads columns 1 to
        // 10 in this order.
        db.execSQL("create table obkect_info" +" (" +"ID text primary key"+
                ","+"square  text"+
                ","+"direction text"+
                ","+"coordinates text"+
                ","+"village text"+
                ","+"district text"+
                ","+"drivingDirectionsLink text"+
                ","+"buildingsLink text"+
                ","+"buildingSpotActLink text"+
                ","+"objectName text"+
                ","+"objectAdress text"+
                ")" +";");

        // ID is UNIQUE, which is the conflict target for CONFLICT_REPLACE in insertContractInfo.
        // selectContractInfo starts at index 2 because index 0 is autoInc and index 1 is ID.
        db.execSQL("create table contract_info" +" (" +"autoInc integer primary key autoincrement"+
                ","+"ID text UNIQUE"+
                ","+"BeginDate  text"+
                ","+"EndDate text"+
                ","+"Cost text"+
                ","+"Payment text"+
                ","+"Debt text"+
                ","+"Expenses  text"+
                ","+"VicariousLink text"+
                ","+"ContractLink text"+
                ","+"ActLink text"+
                ","+"AnketaLink text"+
                ","+"SmetaLink text"+
                ","+"fileLinks text"+
                ","+"AverageScore text"+
                ","+"ContractName text"+
                ")" +";");

        // Same key pattern as contract_info; selectStageInfo maps indices 2 to 17.
        db.execSQL("create table stage_info" +" (" +"autoInc integer primary key autoincrement"+
                ","+"ID text UNIQUE"+
                ","+"CustomerCost  text"+
                ","+"InnerCost text"+
                ","+"Producer text"+
                ","+"Brigadier text"+
                ","+"comment text"+
                ","+"ActualExpenses  text"+
                ","+"FinalCheckListNumber text"+
                ","+"RunListLink text"+
                ","+"ActLink text"+
                ","+"AnketaLink text"+
                ","+"fileLinks text"+
                ","+"UnrealizedWarehouseDocumentsNumbers text"+
                ","+"UnpaidZNRNumbers text"+
                ","+"PaidApplicationsForPayment text"+
                ","+"PaymentEnough text"+
                ","+"AverageScore text"+
                ","+"StageName text"+
                ")" +";");

        // Both date and messageID are UNIQUE. A CONFLICT_REPLACE insert that clashes on either
        // column removes the clashing row, so two messages with the same date string cannot both
        // be stored.
        db.execSQL("create table chat_messages" +" (" +"autoInc integer primary key autoincrement"+
                ","+"date text UNIQUE"+
                ","+"clientID text"+
                ","+"contactID text"+
                ","+"isIncoming integer"+
                ","+"text text"+
                ","+"messageID text UNIQUE"+
                ","+"isReadedByClient integer"+
                ","+"isReadedByManager integer"+
                ","+"isSent integer"+
                ","+"senderFIO text"+
                ","+"contactPhoto text"+
                ","+"filesCount text"+")" +";");

        // UNIQUE(messageID, name) lets insertChatMessages save a message's photos again with
        // CONFLICT_IGNORE without duplicating them.
        db.execSQL("create table chat_messages_photo" +" (" +"ID integer primary key autoincrement"+
                ","+"messageID  text"+
                ","+"name text"+
                ","+"localUrl text"+
                ","+"externalUrl text"+
                ",UNIQUE (messageID,name)"+")" +";");

        // A fresh install takes the same ALTER TABLE path as an upgrade from version 3. Case 3
        // falls through cases 4 and 5, so checkMessages ends up with the three added columns in
        // the same order on both paths. This call must stay after the checkMessages create
        // statement.
        onUpgrade(db, 3, 6);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                String upgradeQuery3 = "ALTER TABLE checkMessages ADD COLUMN commentsMessage TEXT";
                db.execSQL(upgradeQuery3);
            // Reached directly from version 4, and by fall-through from versions 1 to 3.
            case 4:

                String upgradeQuery4 = "ALTER TABLE checkMessages ADD COLUMN filescomment TEXT";
                db.execSQL(upgradeQuery4);
            // Reached directly from version 5, and by fall-through from every earlier case; the
            // break after it ends the chain.
            case 5:
                String upgradeQuery5 = "ALTER TABLE checkMessages ADD COLUMN finalCheckList TEXT";
                db.execSQL(upgradeQuery5);
                break;
            default:
                // Any oldVersion outside 1 to 5 aborts the open with an exception, because no
                // migration path exists for it.
                throw new IllegalStateException(
                        "onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * Names the database file DB_Alfa and sets DATABASE_VERSION. SQLiteOpenHelper opens the file
     * lazily, and with it runs onCreate or onUpgrade, the first time a database is requested from
     * it.
     */
    public DBHelper(Context context) {
        super(context, "DB_Alfa", null, DATABASE_VERSION);
        // Skipping the assignment for a null Context keeps whatever broadcaster an earlier
        // instance installed.
        if(context != null)
         broadcaster = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Reads every row of an agents-layout table (agents, employees or brigadirs) into Contact
     * objects, skipping rows whose FIO is shorter than two characters. With myContactSelect true,
     * it first collects the contactIDs from my_contacts and skips those as well, so the result
     * holds only contacts not yet in the personal list. Any exception is logged, and the contacts
     * built so far are returned.
     */
    public List<Contact> selectListContact(String table, boolean myContactSelect) {
        Cursor c=null;
        List<Contact> list = new ArrayList<>();
        if (myContactSelect) {
            Cursor d = null;
            try {
                List<String> listMy = new ArrayList<>();
                // Column 1 of my_contacts is contactID. It is matched below against column 1 of
                // the queried table, which is also contactID.
                d = MainActivity.DataBase.rawQuery("SELECT * FROM my_contacts", null);
                if (d.getCount() > 0) {
                    while (d.moveToNext()) {
                        listMy.add(d.getString(1));
                    }
                }
                // table is concatenated into the SQL, so it must be one of the table names defined
                // above that use the agents column order.
                c = MainActivity.DataBase.rawQuery("SELECT * FROM " + table, null);
                while (c.moveToNext()) {
                    if (!listMy.contains(c.getString(1))) {
                        // A null FIO makes length() throw; the catch logs it, and the loop stops
                        // with the list built so far.
                        if (c.getString(3).length() > 1) {
                            Contact lenta = new Contact();
                            lenta.setId(c.getInt(0));
                            lenta.setIdContact(c.getString(1));
                            lenta.setType(c.getInt(2));
                            lenta.setFio(c.getString(3));
                            lenta.setMobilePhone(c.getString(4));
                            lenta.setWorkPhone(c.getString(5));
                            lenta.setWifePhone(c.getString(6));
                            lenta.setHusbandPhone(c.getString(7));
                            lenta.setResponsibleManager(c.getString(8));
                            lenta.setPhotoURL(c.getString(9));
                            list.add(lenta);
                        }

                    }
                }
            } catch (Exception ex) {
                Helper.logException(ex);
            } finally {
                // Both cursors are closed here whether the loop finished or threw; d is still null
                // only if the my_contacts query itself failed.
                if (c != null) {
                    c.close();
                }
                if (d != null) {
                    d.close();
                }
            }
        } else {
            try {
                c = MainActivity.DataBase.rawQuery("SELECT * FROM " + table, null);
                while (c.moveToNext()) {
                    if (c.getString(3).length() > 1) {
                        Contact lenta = new Contact();
                        lenta.setId(c.getInt(0));
                        lenta.setIdContact(c.getString(1));
                        lenta.setType(c.getInt(2));
                        lenta.setFio(c.getString(3));
                        lenta.setMobilePhone(c.getString(4));
                        lenta.setWorkPhone(c.getString(5));
                        lenta.setWifePhone(c.getString(6));
                        lenta.setHusbandPhone(c.getString(7));
                        lenta.setResponsibleManager(c.getString(8));
                        lenta.setPhotoURL(c.getString(9));
                        list.add(lenta);
                    }
                }
            } catch (Exception ex) {
                Helper.logException(ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

    /**
     * Returns a Contact filled from the row whose contactID equals ID. If several rows match, the
     * last one's values remain; if none match, the Contact comes back as freshly constructed.
     * String.valueOf on a null ID yields the text null, so a null id matches only a row whose
     * contactID is that text.
     */
    public Contact selectListContactByID(String table, String ID) {
        Cursor c=null;
        Contact lenta = new Contact();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " +table+" WHERE "+  KEY_CONTACT_ID+" = ?", new String[]{String.valueOf(ID)});
            while (c.moveToNext()) {
                lenta.setId(c.getInt(0));
                lenta.setIdContact(c.getString(1));
                lenta.setType(c.getInt(2));
                lenta.setFio(c.getString(3));
                lenta.setMobilePhone(c.getString(4));
                lenta.setWorkPhone(c.getString(5));
                lenta.setWifePhone(c.getString(6));
                lenta.setHusbandPhone(c.getString(7));
                lenta.setResponsibleManager(c.getString(8));
                lenta.setPhotoURL(c.getString(9));
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return lenta;
    }

    /**
     * Sets the read column of the row with the given ID to param. table must have a read column,
     * which in this schema means akMessages or znrMessages. Nothing changes when the ID is absent.
     */
    public void znrChangeRead(String ID,String param,String table){
        ContentValues objectValue = new ContentValues();
        objectValue.put(KEY_READ, param);
        MainActivity.DataBase.update(table, objectValue, KEY_ID + " = ?", new String[]{String.valueOf(ID)});

    }

    /**
     * Removes the my_contacts row for this contactID; deleteContact below issues the same delete.
     */
    public void deleteMyContact(String contactID){
        MainActivity.DataBase.delete(TABLE_MY_CONTACTS, KEY_CONTACT_ID  + " = ?", new String[]{String.valueOf(contactID)});
    }
    /**
     * Deletes every chat message row; rows in chat_messages_photo are not touched.
     */
    public void deleteChat(){
        MainActivity.DataBase.delete(TABLE_CHAT_MESSAGES, null, null);
    }

    /**
     * Stores one object row keyed by objectID, replacing any earlier row, then stores its two
     * document lists and its file links tagged with the same objectID. The documents are written
     * with their own type values, so selectObjectInfo can split them back apart only if each
     * Document already carries type 0 or 1.
     */
    public void insertObjectInfo(ObjectInfo objectInfo,String objectID ) {
        ContentValues objectValue = new ContentValues();
        objectValue.put(KEY_ID,objectID);
        objectValue.put(KEY_SQUARE,objectInfo.getSquare());
        objectValue.put(KEY_OBJECT_ADRESS,objectInfo.getAddress());
        objectValue.put(KEY_DIRECTION,objectInfo.getDirection());
        objectValue.put(KEY_COORDINATES,objectInfo.getCoordinates());
        objectValue.put(KEY_VILLAGE,objectInfo.getVillage());
        objectValue.put(KEY_DISTRICT,objectInfo.getDistrict());
        objectValue.put(KEY_DRIVING_LINK,objectInfo.getDrivingDirectionsLink());
        objectValue.put(KEY_SPOT_LINK,objectInfo.getBuildingSpotActLink());
        objectValue.put(KEY_BUILDING_LINK,objectInfo.getAccommodationBuildingsActLink());
        objectValue.put(KEY_OBJECT_NAME,objectInfo.getName());

        // CONFLICT_REPLACE deletes the existing row with this ID before inserting, so any column
        // not put above comes back NULL instead of keeping its old value.
        MainActivity.DataBase.insertWithOnConflict(TABLE_OBJECT,
                KEY_ID, objectValue, SQLiteDatabase.CONFLICT_REPLACE);

        // Empty lists are skipped. Existing documents and file links of the object are not removed
        // here, so entries missing from the new lists stay in their tables.
        if (objectInfo.getListMessagesIDs().size()> 0 )insertDocumentsObject(objectInfo.getListMessagesIDs(),objectID);
        if (objectInfo.getListCheckIDs().size()> 0 )insertDocumentsObject(objectInfo.getListCheckIDs(),objectID);
        if (objectInfo.getFileLinks().size()> 0 ) insertFilesLink(objectInfo.getFileLinks(),objectID);
    }

    /**
     * Rebuilds an ObjectInfo from obkect_info, from the documents table (type 0 into the messages
     * list, type 1 into the check list) and from file_link. If no object row exists, the scalar
     * fields stay unset, but the three lists are still loaded by objectID.
     */
    public ObjectInfo selectObjectInfo(String objectID )  {
        Cursor c=null;
        ObjectInfo objectInfo = new ObjectInfo();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_OBJECT+" WHERE "+  KEY_ID+" = ?", new String[]{String.valueOf(objectID)});
            while (c.moveToNext()){
                objectInfo.setSquare(c.getString(1));
                objectInfo.setDirection(c.getString(2));
                objectInfo.setCoordinates(c.getString(3));
                objectInfo.setVillage(c.getString(4));
                objectInfo.setDistrict(c.getString(5));
                objectInfo.setDrivingDirectionsLink(c.getString(6));
                objectInfo.setAccommodationBuildingsActLink(c.getString(7));
                objectInfo.setBuildingSpotActLink(c.getString(8));
                objectInfo.setName(c.getString(9));
                objectInfo.setAddress(c.getString(10));
            }
            objectInfo.setListMessagesIDs(selectDocumentsByTypeObject(0,objectID));
            objectInfo.setListCheckIDs(selectDocumentsByTypeObject(1,objectID));
            objectInfo.setFileLinks(selectFilesLink(objectID));

        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return objectInfo;
    }

    /**
     * Upserts one contract_info row keyed by contractID. CONFLICT_REPLACE removes the old row
     * first, so ContractName, which is not put here, is NULL after every save.
     */
    public void insertContractInfo(ContractInfo contractInfo,String contractID ) {
        ContentValues contractValue = new ContentValues();

        contractValue.put(KEY_ID,contractID);
        contractValue.put(KEY_BEGIN_DATE,contractInfo.getBeginDate());
        contractValue.put(KEY_END_DATE,contractInfo.getEndDate());
        contractValue.put(KEY_COST,contractInfo.getCost());
        contractValue.put(KEY_PAYMENT,contractInfo.getPayment());
        contractValue.put(KEY_DEPT,contractInfo.getDebt());
        contractValue.put(KEY_EXPENSES,contractInfo.getExpenses());
        contractValue.put(KEY_VICARIOUS_LINK,contractInfo.getVicariousLink());
        contractValue.put(KEY_CONTRACT_LINK,contractInfo.getContractLink());
        contractValue.put(KEY_ACT_LINK,contractInfo.getActLink());
        contractValue.put(KEY_ANKETA_LINK,contractInfo.getAnketaLink());
        contractValue.put(KEY_SMETA_LINK,contractInfo.getSmetaLink());
        contractValue.put(KEY_FILES_LINK,contractInfo.getFileLinks());
        contractValue.put(KEY_AVERAGE,contractInfo.getAvarageScore());

        MainActivity.DataBase.insertWithOnConflict(TABLE_CONTRACT,
                KEY_ID, contractValue, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * Reads the contract's fields by position from index 2 onward. With no matching row the
     * ContractInfo stays as constructed; on an error it is logged and the partly filled object is
     * returned.
     */
    public ContractInfo selectContractInfo(String contractID )  {
        Cursor c=null;
        ContractInfo contractInfo = new ContractInfo();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_CONTRACT+" WHERE "+  KEY_ID+" = ?", new String[]{String.valueOf(contractID)});
            while (c.moveToNext()){
                contractInfo.setBeginDate(c.getString(2));
                contractInfo.setEndDate(c.getString(3));
                contractInfo.setCost(c.getString(4));
                contractInfo.setPayment(c.getString(5));
                contractInfo.setDebt(c.getString(6));
                contractInfo.setExpenses(c.getString(7));
                contractInfo.setVicariousLink(c.getString(8));
                contractInfo.setContractLink(c.getString(9));
                contractInfo.setActLink(c.getString(10));
                contractInfo.setAnketaLink(c.getString(11));
                contractInfo.setSmetaLink(c.getString(12));
                contractInfo.setFileLinks( c.getString(13));
                contractInfo.setAvarageScore(c.getString(14));
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contractInfo;
    }

    /**
     * Upserts one stage_info row keyed by stageID with CONFLICT_REPLACE, which replaces the whole
     * row, including its autoInc.
     */
    public void insertStageInfo(StageInfo stageInfo,String stageID ) {
        ContentValues stageValue = new ContentValues();

        stageValue.put(KEY_ID,stageID);
        stageValue.put(KEY_CUSTOMER_COST,stageInfo.getCustomerCost());
        stageValue.put(KEY_INNER_COST,stageInfo.getInnerCost());
        stageValue.put(KEY_PRODUCER,stageInfo.getProducer());
        stageValue.put(KEY_BRIGADIER,stageInfo.getBrigadier());
        stageValue.put(KEY_COMMENT,stageInfo.getComment());
        stageValue.put(KEY_ACTUAL_EXPENSES,stageInfo.getActualExpenses());
        stageValue.put(KEY_FINAL_CHECK,stageInfo.getFinalCheckListNumber());
        stageValue.put(KEY_RUN_LIST_LINK,stageInfo.getRunListLink());
        stageValue.put(KEY_ACT_LINK,stageInfo.getActLink());
        stageValue.put(KEY_STAGE_NAME,stageInfo.getStageName());
        stageValue.put(KEY_ANKETA_LINK,stageInfo.getAnketaLink());
        stageValue.put(KEY_FILES_LINK,stageInfo.getFileLinks());
        stageValue.put(KEY_UNREALIZED_NUMBERS,stageInfo.getUnrealizedWarehouseDocumentsNumbers());
        stageValue.put(KEY_UNPAID_NUMBERS,stageInfo.getUnpaidZNRNumbers());
        stageValue.put(KEY_PAID_APPLICATION,stageInfo.getPaidApplicationsForPayment());
        stageValue.put(KEY_PAYMENT_ENOUGH,stageInfo.getPaymentEnough());
        stageValue.put(KEY_AVERAGE,stageInfo.getAvarageScore());

        MainActivity.DataBase.insertWithOnConflict(TABLE_STAGE,
                KEY_ID, stageValue, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * Maps stage_info indices 2 to 17 onto a StageInfo. The last matching row wins, and a missing
     * row yields an unfilled StageInfo.
     */
    public StageInfo selectStageInfo(String stageID )  {
        Cursor c=null;
        StageInfo stageInfo = new StageInfo();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_STAGE +" WHERE "+  KEY_ID+" = ?", new String[]{String.valueOf(stageID)});
            while (c.moveToNext()){
                stageInfo.setCustomerCost(c.getString(2));
                stageInfo.setInnerCost(c.getString(3));
                stageInfo.setProducer(c.getString(4));
                stageInfo.setBrigadier(c.getString(5));
                stageInfo.setComment(c.getString(6));
                stageInfo.setActualExpenses(c.getString(7));
                stageInfo.setFinalCheckListNumber(c.getString(8));
                stageInfo.setRunListLink(c.getString(9));
                stageInfo.setActLink(c.getString(10));
                stageInfo.setAnketaLink(c.getString(11));
                stageInfo.setFileLinks(c.getString(12));
                stageInfo.setUnrealizedWarehouseDocumentsNumbers(c.getString(13));
                stageInfo.setUnpaidZNRNumbers( c.getString(14));
                stageInfo.setPaidApplicationsForPayment(c.getString(15));
                stageInfo.setPaymentEnough( c.getString(16));
                stageInfo.setAvarageScore( c.getString(17));
            }

        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return stageInfo;
    }

    /**
     * Writes each link with the object id attached. Because url is the primary key and the write
     * uses CONFLICT_REPLACE, a URL saved for two objects ends up belonging only to the later one.
     */
    public void insertFilesLink(List<FileLink> list,String objectID) {
        for (int i = 0; i < list.size(); i++) {
            ContentValues mcontract = new ContentValues();
            FileLink document = list.get(i);
            mcontract.put(KEY_URL,document.getFileURL());
            mcontract.put(KEY_OBJECT,objectID);
            mcontract.put(KEY_NAME,document.getFileName());
            mcontract.put(KEY_KAT1,document.getKat1());
            mcontract.put(KEY_KAT2,document.getKat2());
            MainActivity.DataBase.insertWithOnConflict(TABLE_FILES, KEY_URL,
                    mcontract, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Reads back the links of one object. The file_link column order is url, name, kat1, kat2,
     * object, and the object column itself is not copied into FileLink.
     */
    public List<FileLink> selectFilesLink(String objectID) {
        Cursor c=null;
        List<FileLink> list = new ArrayList<>();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_FILES+" WHERE "+  KEY_OBJECT+"=?", new String[]{String.valueOf(objectID)});
            while (c.moveToNext()) {
                FileLink lenta = new FileLink();
                lenta.setFileURL(c.getString(0));
                lenta.setFileName(c.getString(1));
                lenta.setKat1(c.getString(2));
                lenta.setKat2(c.getString(3));
                list.add(lenta);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Saves KDE keys for one contact. Each key's old row is deleted by kdeID before the insert, so
     * the stored row always carries the contactID passed now, even if another contact stored it
     * earlier. The delete followed by CONFLICT_REPLACE gives the row a new autoInc on each save.
     */
    public void insertKDE(List<KDE> list,String contactID) {
        for (int i = 0; i < list.size(); i++) {
             ContentValues mcontract = new ContentValues();
                     KDE document = list.get(i);
                     MainActivity.DataBase.delete(TABLE_KDE, KEY_KDE_ID+"=?", new String[]{String.valueOf(document.getId())});

            mcontract.put(KEY_CONTACT_ID,contactID);
            mcontract.put(KEY_KDE_ID,document.getId());
            mcontract.put(KEY_NAME,document.getName());
            mcontract.put(KEY_STATUS,document.getStatus());
            mcontract.put(KEY_TYPE,document.getType());
            // parent is written with a literal column name because no KEY_ constant covers it;
            // selectKDE reads it back at index 6.
            mcontract.put("parent",document.getParent());

            MainActivity.DataBase.insertWithOnConflict(TABLE_KDE, KEY_KDE_ID,
                    mcontract, SQLiteDatabase.CONFLICT_REPLACE);

            }
    }

    /**
     * Expects a flat list of 13 strings per client and writes one ClientInfo row per group,
     * replacing any earlier row for that clientID. Positions within a group: 0 clientID, 1
     * address, 2 photo, 3 resume, 4 email, 5 work email, 6 Fictive, 7 FIO, 8 Mobile, 9 work phone,
     * 10 Region, 11 Svip, 12 Vip.
     */
    public void insertClientInfo(List<String> list) {
        // Integer division drops an incomplete trailing group. For example, a list of 27 strings
        // yields 2 rows, and its last string is ignored.
        for (int i = 0; i < list.size()/13; i++) {
             ContentValues mcontract = new ContentValues();

            mcontract.put(KEY_CLIENT_ID,list.get((i*13)));
            mcontract.put(KEY_CLIENT_RESUME,list.get((i*13)+3));
            mcontract.put(KEY_CLIENT_FOTO,list.get((i*13)+2));
            mcontract.put(KEY_EMAIL,list.get((i*13)+4));
            mcontract.put(KEY_EMAIL_WORK,list.get((i*13)+5));
            mcontract.put(KEY_FICTIVE,list.get((i*13)+6));
            mcontract.put(KEY_FIO,list.get((i*13)+7));
            mcontract.put(KEY_MOBILE,list.get((i*13)+8));
            mcontract.put(KEY_REGION,list.get((i*13)+10));
            mcontract.put(KEY_SVIP,list.get((i*13)+11));
            mcontract.put(KEY_VIP,list.get((i*13)+12));
            mcontract.put(KEY_PHONE_WHORK,list.get((i*13)+9));
            mcontract.put(KEY_CLIENT_ADDRESS,list.get((i*13)+1));

            MainActivity.DataBase.insertWithOnConflict(TABLE_CLIENTINFO, KEY_CLIENT_ID,
                    mcontract, SQLiteDatabase.CONFLICT_REPLACE);

        }

    }

    /**
     * Replaces one client's ClientOtv set from a flat list of 6 strings per row: clientID, SotrId,
     * PersonFoto, PersonFunction, PersonName, OtvSing. The list is copied first, so the caller's
     * list is left untouched.
     */
    public void insertClientOtv(List<String> list) {
        List<String> list1=new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            list1.add(list.get(i));
        }

        if(list1.size()>0){
            // Only the clientID at position 0 is used for the delete, so the list is expected to
            // describe a single client. Rows for any other clientID in the list are inserted
            // without their old rows being cleared.
            MainActivity.DataBase.delete(TABLE_CLIENTOTV, KEY_CLIENT_ID+"=?", new String[]{String.valueOf(list1.get(0))});
            // For example, 12 strings give two rows: i = 0 reads positions 0 to 5 and i = 1 reads
            // positions 6 to 11. A 14-string list still gives only two rows.
            for (int i = 0; i < list1.size()/6; i++) {
                ContentValues mcontract = new ContentValues();

                mcontract.put(KEY_CLIENT_ID,list1.get((i*6)));
                mcontract.put(KEY_SOTR_ID,list1.get((i*6)+1));
                mcontract.put(KEY_PERSONFOTO,list1.get((i*6)+2));
                mcontract.put(KEY_PERSONFUNCTION,list1.get((i*6)+3));
                mcontract.put(KEY_PERSONNAME,list1.get((i*6)+4));
                mcontract.put(KEY_OTV_SING,list1.get((i*6)+5));

                MainActivity.DataBase.insertWithOnConflict(TABLE_CLIENTOTV, KEY_CLIENT_ID,
                        mcontract, SQLiteDatabase.CONFLICT_REPLACE);

            }
        }
    }

    /**
     * Loads one contact's KDE keys whose names are longer than three characters and returns them
     * ordered as a tree: each root (parent none) is followed by its children, and each child by
     * its own children. Keys more than two levels below a root, or whose parent chain does not
     * reach a root, are left out. For example, O1 (none), C1 (O1), S1 (C1), S2 (C1) and X (Y)
     * return O1, C1, S1, S2.
     */
    public List<KDE> selectKDE(String contactID) {
        Cursor c = null;
        List<KDE> list = new ArrayList<>();
        List<KDE> list_result = new ArrayList<>();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_KDE+" WHERE "+  KEY_CONTACT_ID+"=?", new String[]{String.valueOf(contactID)});

            while (c.moveToNext()) {
                    // Name length over 3 is the only filter. A null name throws, and because
                    // list_result is filled only after this loop, the catch then leaves the result
                    // empty.
                    if (c.getString(3).length() > 3) {
                        KDE lenta = new KDE();
                        lenta.setID(c.getString(1));
                        lenta.setName(c.getString(3));
                        lenta.setStatus(c.getString(4));
                        lenta.setType(c.getInt(5));
                        lenta.setParent(c.getString(6));
                        list.add(lenta);
                    }
            }

            // Three nested passes over the same list make the cost up to cubic in the number of
            // keys. Within each level, order follows the cursor order.
            for (int i=0;i< list.size();i++){
                KDE object= list.get(i);
                // A null parent throws here, which also lands in the catch, and whatever
                // list_result holds at that point is returned.
                if(object.getParent().equals("none")){
                    list_result.add(object); //список ключей которые не ссылаются на другие ключи - объекты
                    for (int j=0;j< list.size();j++){
                        KDE contract= list.get(j);
                        if(contract.getParent().equals(object.getId())) {
                            list_result.add(contract);//все контракты этого объекта
                            for (int k=0;k< list.size();k++){
                                KDE stage= list.get(k);
                                if(stage.getParent().equals(contract.getId())) {
                                    list_result.add(stage);//все этапы этого контракта
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list_result;
    }

    /**
     * Returns the documents tied to an object with the given type. type is an int concatenated
     * into the SQL, while objectID is bound as a parameter. contactID and object are not copied
     * into the Document, and its type is set from the argument.
     */
    public List<Document> selectDocumentsByTypeObject(int type,String objectID) {
        Cursor c=null;
        List<Document> list = new ArrayList<>();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_DOCUMENTS+" WHERE "+  KEY_TYPE+"="+type+" AND "+ KEY_OBJECT+" = ?", new String[]{String.valueOf(objectID)});
            while (c.moveToNext()) {
                Document lenta = new Document();
                lenta.setId(c.getString(0));
                lenta.setMainText(c.getString(2));
                lenta.setLowText(c.getString(3));
                lenta.setDate(c.getString(4));
                lenta.setType(type);

                list.add(lenta);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Same mapping as selectDocumentsByTypeObject, but across all objects and contacts.
     */
    public List<Document> selectDocumentsByType(int type) {
        Cursor c=null;
        List<Document> list = new ArrayList<>();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_DOCUMENTS+" WHERE "+  KEY_TYPE+"="+type, null);
            while (c.moveToNext()) {
                Document lenta = new Document();
                lenta.setId(c.getString(0));
                lenta.setMainText(c.getString(2));
                lenta.setLowText(c.getString(3));
                lenta.setDate(c.getString(4));
                lenta.setType(type);

                list.add(lenta);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Upserts documents against a contact. CONFLICT_REPLACE on documentID deletes any earlier row,
     * so a document first saved by insertDocumentsObject loses its object column when it is saved
     * again here. The reverse holds for contactID.
     */
    public void insertDocuments(List<Document> list,String contactID) {
        for (int i = 0; i < list.size(); i++) {
            ContentValues mcontract = new ContentValues();
            Document document = list.get(i);
                    mcontract.put(KEY_DOCUMENT_ID,document.getId());
                    mcontract.put(KEY_MAIN_TEXT,document.getMainText());
                    mcontract.put(KEY_LOW_TEXT,document.getLowText());
                    mcontract.put(KEY_DATE,document.getDate());
                    mcontract.put(KEY_TYPE,document.getType());
                    mcontract.put(KEY_CONTACT_ID,contactID);

                    MainActivity.DataBase.insertWithOnConflict(TABLE_DOCUMENTS, KEY_DOCUMENT_ID,
                            mcontract, SQLiteDatabase.CONFLICT_REPLACE);

        }
    }

    /**
     * Object-side counterpart of insertDocuments: the same columns, except that object takes the
     * place of contactID.
     */
    public void insertDocumentsObject(List<Document> list,String objectID) {
        for (int i = 0; i < list.size(); i++) {
            ContentValues mcontract = new ContentValues();
            Document document = list.get(i);
            mcontract.put(KEY_DOCUMENT_ID,document.getId());
            mcontract.put(KEY_MAIN_TEXT,document.getMainText());
            mcontract.put(KEY_LOW_TEXT,document.getLowText());
            mcontract.put(KEY_DATE,document.getDate());
            mcontract.put(KEY_TYPE,document.getType());
            mcontract.put(KEY_OBJECT,objectID);

            MainActivity.DataBase.insertWithOnConflict(TABLE_DOCUMENTS, KEY_DOCUMENT_ID,
                    mcontract, SQLiteDatabase.CONFLICT_REPLACE);

        }
    }

    /**
     * Fills an AKMessage by position 2 to 18 from the akMessages row with this ID. ID is assigned
     * only when a row is found, so a missing message comes back with no ID set.
     */
    public AKMessage selectAKMessage(String id) {
        Cursor c=null;
        AKMessage message = new AKMessage();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM "+ TABLE_AK_MESSAGES+" WHERE "+  KEY_ID+"=?", new String[]{String.valueOf(id)});
            while (c.moveToNext()) {
                message.setContract(c.getString(2));
                message.setStage(c.getString(3));
                message.setMessageType(c.getString(4));
                message.setAuthorID(c.getString(5));
                message.setAuthorFIO(c.getString(6));
                message.setForemanID(c.getString(7));
                message.setForemanFIO(c.getString(8));
                message.setBrigadierID(c.getString(9));
                message.setBrigadierFIO(c.getString(10));
                message.setManagerClientID(c.getString(11));
                message.setManagerClientFIO(c.getString(12));
                message.setAddressObjec(c.getString(13));
                message.setDateCheckIn(c.getString(14));
                message.setAcCheck(c.getString(15));
                message.setMessage(c.getString(16));
                message.setLinksFiles(c.getString(17));
                message.setRead(c.getString(18));
                message.setID(id);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return message;
    }

    /**
     * Upserts an AK message under idMessage with CONFLICT_REPLACE. read is reset to '0' on every
     * save, so a message stored again after znrChangeRead marked it becomes unread.
     */
    public void insertAKMessage(AKMessage message,String idMessage) {
        ContentValues contractValue = new ContentValues();
        contractValue.put(KEY_CONTRACT,message.getContract());
        contractValue.put(KEY_STAGE,message.getStage());
        contractValue.put(KEY_MESSAGE_TYPE,message.getMessageType());
        contractValue.put(KEY_AUTHOR_ID,message.getAuthorID());
        contractValue.put(KEY_AUTHOR_FIO,message.getAuthorFIO());
        contractValue.put(KEY_FORMAND_ID,message.getForemanID());
        contractValue.put(KEY_FORMAND_FIO,message.getForemanFIO());
        contractValue.put(KEY_BRIGADIR_ID,message.getBrigadierID());
        contractValue.put(KEY_BRIGADIR_FIO,message.getBrigadierFIO());
        contractValue.put(KEY_MANAGER_CLIENT_ID,message.getManagerClientID());
        contractValue.put(KEY_MANAGER_CLIENT_FIO,message.getManagerClientFIO());
        contractValue.put(KEY_ADDRESS_OBJECT,message.getAddressObjec());
        contractValue.put(KEY_DATE_CHECKIN,message.getDateCheckIn());
        contractValue.put(KEY_AC_CHEC,message.getAcCheck());
        contractValue.put(KEY_MESSAGE,message.getMessage());
        contractValue.put(KEY_LINK_FILES,message.getLinksFiles());
        contractValue.put(KEY_ID,idMessage);
        contractValue.put(KEY_READ,"0");

       int result=(int)MainActivity.DataBase.insertWithOnConflict(TABLE_AK_MESSAGES,
                KEY_ID, contractValue, SQLiteDatabase.CONFLICT_REPLACE);


    }
    /**
     * Same pattern as selectAKMessage, applied to znrMessages positions 2 to 24; ID is assigned
     * only when a row matches.
     */
    public ZNR selectZNR(String id) {
        Cursor c=null;
        ZNR message = new ZNR();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM "+ TABLE_ZNR_MESSAGES+" WHERE "+  KEY_ID+"=?", new String[]{String.valueOf(id)});
            while (c.moveToNext()) {
                message.setNumber(c.getString(2));
                message.setMadeID(c.getString(3));
                message.setMadeFIO(c.getString(4));
                message.setOrdered(c.getString(5));
                message.setOrderedFIO(c.getString(6));
                message.setTextPayment(c.getString(7));
                message.setComment(c.getString(8));
                message.setExpensesContract(c.getString(9));
                message.setOtherExpenses(c.getString(10));
                message.setTotal(c.getString(11));
                message.setPaymentFromAccount(c.getString(12));
                message.setContactID(c.getString(13));
                message.setContactFIO(c.getString(14));
                message.setINN(c.getString(15));
                message.setKPP(c.getString(16));
                message.setBIK(c.getString(17));
                message.setAccount(c.getString(18));
                message.setBankContact(c.getString(19));
                message.setStatus(c.getString(20));
                message.setTabExpensesContract(c.getString(21));
                message.setFiles(c.getString(22));
                message.setNegotiation(c.getString(23));
                message.setRead(c.getString(24));
                message.setID(id);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return message;
    }

    /**
     * Upserts a ZNR row keyed by messageID. Like insertAKMessage, it writes read as '0' each time,
     * which undoes an earlier znrChangeRead.
     */
    public void insertZNRMessage(ZNR message,String messageID) {
        ContentValues contractValue = new ContentValues();

        contractValue.put(KEY_ID,messageID);
        contractValue.put(KEY_NUMBER,message.getNumber());
        contractValue.put(KEY_MADE_ID,message.getMadeID());
        contractValue.put(KEY_MADE_FIO,message.getMadeFIO());
        contractValue.put(KEY_ORDERED,message.getOrdered());
        contractValue.put(KEY_ORDERED_FIO,message.getOrderedFIO());
        contractValue.put(KEY_TEXT_PAYMENT,message.getTextPayment());
        contractValue.put(KEY_COMMENT,message.getComment());
        contractValue.put(KEY_EXPENSES_CONTRACT,message.getExpensesContract());
        contractValue.put(KEY_OTHER_EXPENSES,message.getOtherExpenses());
        contractValue.put(KEY_TOTAL,message.getTotal());
        contractValue.put(KEY_PAYMENT_FROM_ACCOUNT,message.getPaymentFromAccount());
        contractValue.put(KEY_CONTACT_ID,message.getContactID());
        contractValue.put(KEY_CONTACT_FIO,message.getContactFIO());
        contractValue.put(KEY_INN,message.getINN());
        contractValue.put(KEY_KPP,message.getKPP());
        contractValue.put(KEY_BIK,message.getBIK());
        contractValue.put(KEY_ACCOUNT,message.getAccount());
        contractValue.put(KEY_BANK_CONTACT,message.getBankContact());
        contractValue.put(KEY_STATUS,message.getStatus());
        contractValue.put(KEY_TAB_EXPENSES,message.getTabExpensesContract());
        contractValue.put(KEY_FILES,message.getFiles());
        contractValue.put(KEY_NEGOTITION,message.getNegotiation());
        contractValue.put(KEY_READ,"0");

        int result=(int)MainActivity.DataBase.insertWithOnConflict(TABLE_ZNR_MESSAGES,
                KEY_ID, contractValue, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads a check message by position. Indices 26 to 28 exist only because onUpgrade, which
     * onCreate also runs, appended commentsMessage, filescomment and finalCheckList in that order.
     * Index 26 is commentsMessage, read into setComment to match insertCheckMessage.
     */
    public CheckList selectCheckMessage(String id) {
        Cursor c=null;
        CheckList message = new CheckList();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM "+ TABLE_CHECK_MESSAGES+" WHERE "+  KEY_ID+"=?", new String[]{String.valueOf(id)});
            while (c.moveToNext()) {
                message.setContract(c.getString(2));
                message.setStage(c.getString(3));
                message.setViewCheckList(c.getString(4));
                message.setAdopted(c.getString(5));
                message.setObject(c.getString(6));
                message.setStartExploring(c.getString(7));
                message.setEndExploring(c.getString(8));
                message.setElapsedTime(c.getString(9));
                message.setAddressObject(c.getString(10));
                message.setResponsibleID(c.getString(11));
                message.setResponsibleFIO(c.getString(12));
                message.setFiles(c.getString(13));
                message.setRating(c.getString(14));
                message.setPointsITN(c.getString(15));
                message.setDateInfoList(c.getString(16));
                message.setDateNewspaper(c.getString(17));
                message.setBrigACNo(c.getString(18));
                message.setPointsAC(c.getString(19));
                message.setLinkLocationMap(c.getString(20));
                message.setQuestionsContact(c.getString(21));
                message.setWishesContact(c.getString(22));
                message.setCommentsBuilders(c.getString(23));
                message.setCommentsStage(c.getString(24));
                message.setDate(c.getString(25));
                message.setComment(c.getString(26));
                message.setFilesComment(c.getString(27));
                message.setFinalCheckList(c.getString(28));
                message.setID(id);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return message;
    }

    /**
     * Upserts a check message under id with CONFLICT_REPLACE, including the three columns added by
     * the upgrade. getComment goes into commentsMessage, the column that selectCheckMessage reads
     * back into setComment.
     */
    public void insertCheckMessage(CheckList message,String id) {
        ContentValues contractValue = new ContentValues();
        contractValue.put(KEY_ID,id);
        contractValue.put(KEY_CONTRACT,message.getContract());
        contractValue.put(KEY_STAGE,message.getStage());
        contractValue.put(KEY_VIEW_CHECK_LIST,message.getViewCheckList());
        contractValue.put(KEY_ADOPTED,message.getAdopted());
        contractValue.put(KEY_OBJECT,message.getObject());
        contractValue.put(KEY_START_EXPLORING,message.getStartExploring());
        contractValue.put(KEY_END_EXPLORING,message.getEndExploring());
        contractValue.put(KEY_ECLAPSED_TIME,message.getElapsedTime());
        contractValue.put(KEY_ADDRESS_OBJECT,message.getAddressObject());
        contractValue.put(KEY_RESPONSIBLE_ID,message.getResponsibleID());
        contractValue.put(KEY_RESPONSIBLE_FIO,message.getResponsibleFIO());
        contractValue.put(KEY_FILES,message.getFiles());
        contractValue.put(KEY_RATING,message.getRating());
        contractValue.put(KEY_POINTS_ITN,message.getPointsITN());
        contractValue.put(KEY_DATE_INFO_LIST,message.getDateInfoList());
        contractValue.put(KEY_DATE_NEWSPAPER,message.getDateNewspaper());
        contractValue.put(KEY_DATE,message.getDate());
        contractValue.put(KEY_BRIG_ACNO,message.getBrigACNo());
        contractValue.put(KEY_POINTC_AC,message.getPointsAC());
        contractValue.put(KEY_LINK_LOCATION_MAP,message.getLinkLocationMap());
        contractValue.put(KEY_QUESTIONS_CONTACT,message.getQuestionsContact());
        contractValue.put(KEY_WISHES_CONTACT,message.getWishesContact());
        contractValue.put(KEY_COMMENTS_BUILDERS,message.getCommentsBuilders());
        contractValue.put(KEY_COMMENTS_STAGE,message.getCommentsStage());
        contractValue.put(KEY_COMMENTS_MESSAGE,message.getComment());
        contractValue.put(KEY_FILES_COMMENT,message.getFilesComment());
        contractValue.put(KEY_FINAL_CHECK_LIST,message.getFinalCheckList());

        MainActivity.DataBase.insertWithOnConflict(TABLE_CHECK_MESSAGES,
                KEY_ID, contractValue, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * Rebuilds an agents-layout table from a flat list of 5 strings per contact: 0 FIO, 1
     * contactID, 2 type, 3 photo URL, 4 responsible manager. Phones are stored as empty strings.
     * All inserts share one transaction and one compiled statement, and the caller's list is
     * cleared at the end.
     */
    public void insertContactList(List<String> list,boolean first,String table ) {
        ContentValues contentValues=new ContentValues();
        SQLiteStatement statement = null;
        String sql_update = "";

        Log.e("ВСТАВКА КОНТАКТОВ"," "+(list.size()/5));
        // Every existing row is removed first, so contacts absent from the list disappear from the
        // table.
        MainActivity.DataBase.delete(table, null, null);
        // Running the inserts in one transaction commits them together instead of once per row.
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached.
        MainActivity.DataBase.beginTransaction();
        try {
        sql_update = "INSERT INTO "+table+" (contactID,contactType,contactFIO,mobilePhone,workPhone,wifePhone,husbPhone,responsibleManager,photoURL) VALUES (?,?,?,?,?,?,?,?,?)" ;
        statement = MainActivity.DataBase.compileStatement(sql_update);
        statement.clearBindings();
        // For example, 10 strings give two contacts (i = 0 and 1); a trailing partial group is
        // ignored.
        for (int i = 0; i < list.size()/5; i++) {
            // The table was just emptied, so this lookup finds only a contactID inserted earlier
            // in this same batch; when an id repeats, its first occurrence wins.
            Cursor c = MainActivity.DataBase.rawQuery("SELECT contactID FROM "+ table+" WHERE contactID=?", new String[]{String.valueOf(list.get((i*5)+1))});
            try {
                if(c.getCount() <=0){
                    statement.clearBindings();
                    statement.bindString(1, list.get((i*5)+1));
                    statement.bindString(2, list.get((i*5)+2));
                    statement.bindString(3, list.get((i*5)));
                    statement.bindString(4, "");
                    statement.bindString(5, "");
                    statement.bindString(6, "");
                    statement.bindString(7, "");
                    statement.bindString(8, list.get((i*5)+4));
                    statement.bindString(9, list.get((i*5)+3));
                    // bindString rejects null, so every position read from the list must hold a
                    // non-null string.
                    statement.execute();
                    }
            } finally {
                c.close();
            }
        }
        MainActivity.DataBase.setTransactionSuccessful();
        } finally {
            if (statement != null) statement.close();
            MainActivity.DataBase.endTransaction();
        }
        // Clearing empties the list object the caller passed in.
        list.clear();
    }
    /**
     * Applies incremental changes to an agents-layout table without clearing it. Its group layout
     * differs from insertContactList: 0 contactType, 1 contactID, 2 contactFIO, 3 responsible
     * manager (kept only for type 3), 4 photo URL.
     */
    public void insertContactListUpdate(List<String> list,boolean first,String table ) {
        ContentValues contentValues=new ContentValues();

        Log.e("ВСТАВКА КОНТАКТОВ"," "+(list.size()/5));
        for (int i = 0; i < list.size()/5; i++) {
            ContentValues mcontract = new ContentValues();

            mcontract.put(KEY_CONTACT_ID, list.get((i*5)+1));
            mcontract.put(KEY_CONTACT_TYPE, list.get((i*5)));
            mcontract.put(KEY_CONTACT_FIO, list.get((i*5)+2));
            mcontract.put(KEY_MOB_PHONE, "");
            mcontract.put(KEY_WORK_PHONE, "");
            mcontract.put(KEY_WIFE_PHONE, "");
            mcontract.put(KEY_HUSB_PHONE, "");
            // Type '3' rows keep the manager value from position 3, and ImageStorage.deleteImage
            // is called with their contactID. Every other type gets an empty manager.
            if (list.get((i*5)).equals("3")) {
                String workingValue = list.get((i * 5) + 3);
                mcontract.put(KEY_RESP_MAN, workingValue);
                mcontract.put(KEY_PHOTO_URL, list.get((i * 5) + 4));
                ImageStorage.deleteImage(list.get((i * 5) + 1));
            } else {
                mcontract.put(KEY_RESP_MAN, "");
                mcontract.put(KEY_PHOTO_URL, list.get((i * 5) + 4));
            }
            // Insert-or-update keyed on contactID: a contactID already stored is updated (employees
            // and brigadirs have no UNIQUE contactID for the conflict rule to catch).
            if (DatabaseUtils.queryNumEntries(MainActivity.DataBase, table, KEY_CONTACT_ID + "= ?", new String[]{list.get((i * 5) + 1)}) > 0
                    || (long) MainActivity.DataBase.insertWithOnConflict(
                    table, KEY_CONTACT_ID, mcontract, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                String selection = KEY_CONTACT_ID + "= ?";
                String[] selectionArgs = {"" + list.get((i * 5) + 1)};
                long updatedRowCount = MainActivity.DataBase.update(table,
                        mcontract, selection, selectionArgs);

            }
        }
    }
    /**
     * Deletes the contacts named in a flat list that uses the same 5-string grouping. Each
     * contactID is taken from position 1 of its group, and the other positions are ignored.
     */
    public void deleteContactListUpdate(List<String> list,boolean first,String table ) {
        Log.e("Уволенные сотрудники"," "+(list.size()/5));
        for (int i = 0; i < list.size()/5; i++) {
            String selection =  KEY_CONTACT_ID + " = ?";
            MainActivity.DataBase.delete(table, selection , new String[]{String.valueOf(list.get((i * 5)+1))});
        }
    }

    /**
     * Returns feed entries for one contact, optionally narrowed by filter, which must hold at
     * least three lists. When lists 1 and 2 are both non-empty, the values of list 1 are bound to
     * the object, contract and stage placeholders; otherwise all of the contact's entries are
     * returned. Unlike selectFeedContact, each row becomes exactly one Feed, with MessageID taken
     * from column 2.
     */
    public List<Feed> selectFeedFiltered(String contactID, ArrayList<List<String>> filter) {
        Cursor c=null;
        List<Feed> list = new ArrayList<>();

        try {
          if(filter.get(1).size()>0&&filter.get(2).size()>0){
              String[] arrayKDE = filter.get(1).toArray(new String[filter.get(1).size()]);
              String[] ss= filter.get(2).toArray(new String[filter.get(2).size()]);
              // The values of filter.get(1) fill the three placeholders in order: object,
              // contract, stage. List 2 is only checked for being non-empty.
              c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_FEED + " WHERE " + KEY_CONTACT_ID + "='" + contactID + "' AND " + "( object = ?  OR contract = ? OR stage = ?)",arrayKDE);
            }else {
             c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_FEED+" WHERE "+  KEY_CONTACT_ID+"=?", new String[]{String.valueOf(contactID)});
            }
            while (c.moveToNext()) {
                // Each Feed gets a new View built on the main context, so this must run where
                // RunningParams.getMainContext() returns a usable Context.
                Feed lenta = new Feed(new View(RunningParams.getMainContext()));
                lenta.setMessageID(c.getString(2));
                lenta.setMessageIDAll(c.getString(3));
                lenta.setMessageAuthorID(c.getString(4));
                lenta.setMessageAuthorFIO(c.getString(5));
                lenta.setMessageAuthorFoto( c.getString(6));
                lenta.setDateSentSotr(c.getString(7));
                lenta.setDateSentContact(c.getString(8));
                lenta.setDateReadContact(c.getString(9));
                lenta.setEvent(c.getString(10));
                lenta.setTextEvent(c.getString(11));
                lenta.setSource(c.getString(12));
                lenta.setSourceType(c.getString(13));
                lenta.setReadAll(c.getString(14));
                lenta.setReadSotr(c.getString(16));
                lenta.setObject(c.getString(17));
                lenta.setContract(c.getString(18));
                lenta.setStage(c.getString(26));
                list.add(lenta);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns the my_contacts rows whose FIO is present, not empty and not the text null. Each row
     * that fails this test is left out and also starts an async request to drop the client on the
     * server. When the response matches, its Firebase Sing flag is set to 0 and RemoveClient is
     * called with code 6. No row is deleted by this method.
     */
    public List<Contact> selectMyContacts() {
        Cursor c=null;
        List<Contact> list = new ArrayList<>();
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_MY_CONTACTS, null);
            while (c.moveToNext()) {
                Contact lenta = new Contact();
                lenta.setIdContact(c.getString(1));
                lenta.setFio(c.getString(2));
                lenta.setSumNewMessage(c.getString(3));
                lenta.setLastMessage(c.getString(4));
                lenta.setDateLastMessage(c.getString(5));
                lenta.setPhotoURL(c.getString(6));
                lenta.setMainManagerID(c.getString(7));
                lenta.setIsLenta(c.getString(8));
                lenta.setSing(c.getString(9));

                if((lenta.getFio()!=null)&&(!lenta.getFio().equals(""))&&(!lenta.getFio().equals("null"))) {
                    Log.i("Клиент:", lenta.getFio());
                    Log.i("Основной менеджер:", String.valueOf(lenta.getMainManagerID()));
                    list.add(lenta);
                } else {
                    try{
                        Log.e("selectMyContacts","Клиент не попал в список для отображения");
                        Log.e("ID Клиента:",lenta.getIdContact());
                        Log.e("Основной менеджер:",lenta.getMainManagerID());
                        String removeID=lenta.getIdContact();
                        // removeID is captured for the async work. The request runs in asyncWork
                        // and its answer is handled in doOnPostExecute; if the request throws,
                        // response stays empty and the follow-up step does nothing.
                        new SimpleAsyncTask(RunningParams.getMainContext(), false) {
                            String response = "";
                            @Override
                            protected void asyncWork() {
                                try {
                                    response = ContentProvider.requestAddRemoveClientWithTimeout(removeID,0);
                                } catch (Exception e) {
                                    Helper.logException(e);
                                }
                            }
                            @Override
                            protected void doOnPostExecute() {
                                try {
                                    // Firebase and FireBaseLoader are touched only when the
                                    // response equals the literal checked here; any other answer
                                    // leaves the remote state unchanged.
                                    if(response.equals("ОК")) {
                                        mDatabase = FirebaseDatabase.getInstance().getReference("ContacInfo").child(RunningParams.IDSotr).child(removeID).child("Sing");
                                        mDatabase.setValue("0");
                                        fb.RemoveClient(removeID,"6");
                                    }
                                } catch (Exception e) {
                                    Helper.logException(e);
                                }
                            }
                        }.execute();

                    } catch (Exception e){
                        Helper.logException(e);
                    }
                }
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Marks the contact by writing the text 'true' into isLenta. insertMyContacts and
     * insertContact read this value back before rewriting the row, so the mark survives those
     * writes.
     */
    public void updateLentaContact(String contactID) {
        Log.e(TAG, " updateLentaContact    "+contactID);
        MainActivity.DataBase.execSQL("UPDATE "+ TABLE_MY_CONTACTS+" SET "+ KEY_LENTA +" = 'true' WHERE "+  KEY_CONTACT_ID+" = ?", new Object[]{String.valueOf(contactID)});
        Log.e(TAG, " updateLentaContact  end  ");
    }

    /**
     * Same delete as deleteMyContact.
     */
    public void deleteContact(String contactID) {
        Log.e(TAG, " updateLentaContact    "+contactID);
        MainActivity.DataBase.delete(TABLE_MY_CONTACTS, KEY_CONTACT_ID+" = ?", new String[]{String.valueOf(contactID)});
    }
    /**
     * Deletes feed rows by ID alone, so the entry is removed for every contact that shares that
     * ID.
     */
    public void deleteFeedMessage(String feedID) {
        Log.e(TAG, " deleteFeedMessage    "+feedID);
        MainActivity.DataBase.delete(TABLE_FEED, KEY_ID+" = ?", new String[]{String.valueOf(feedID)});
    }

    /**
     * Returns the stored isLenta text for the contact (the last row's value if several match), or
     * false when the contact is not in my_contacts or the query fails.
     */
    public String isLentaFromContact(String contactID) {
        Cursor c=null;
        String result="false";
        try {
            c = MainActivity.DataBase.rawQuery("SELECT " + KEY_LENTA+" FROM " + TABLE_MY_CONTACTS+" WHERE "+  KEY_CONTACT_ID+" = ?", new String[]{String.valueOf(contactID)});
            while (c.moveToNext()) {
                result = c.getString(0);
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Syncs a list of contacts. Contacts flagged as my clients are upserted into my_contacts with
     * an IGNORE insert followed by an update on conflict, keeping their isLenta mark. Any other
     * contact that is currently in my_contacts triggers RemoveClient with code 5 and a FEED_UPDATE
     * broadcast. Every non-client contact is then upserted into agents as type 2, with empty
     * phones and manager.
     */
    public void insertMyContacts(List<Contact> list) {
        for (int i = 0; i < list.size(); i++) {
            ContentValues mcontract = new ContentValues();
            Contact contact = list.get(i);
            // getIsMyClient must not be null; any text other than true sends the contact down the
            // agents branch.
            if (contact.getIsMyClient().equals("true")) {
                mcontract.put(KEY_ID, contact.getIdContact());
                mcontract.put(KEY_CONTACT_ID, contact.getIdContact());
                mcontract.put(KEY_CONTACT_FIO, contact.getFio());
                mcontract.put(KEY_SUM_NEW_MESSAGE, contact.getSumNewMessage());
                mcontract.put(KEY_LAST_MESSAGE, contact.getLastMessage());
                mcontract.put(KEY_DATE_LAST_MESSAGE, contact.getDateLastMessage());
                mcontract.put(KEY_PHOTO, contact.getPhotoURL());
                mcontract.put(KEY_MAIN_MANAGER, contact.getMainManagerID());
                // Read before the write so that an existing 'true' carries over; for a new contact
                // it yields false.
                mcontract.put(KEY_LENTA, isLentaFromContact(contact.getIdContact()));
                mcontract.put(KEY_SING, contact.getSing());

                // The insert returns -1 when the ID primary key already exists. The update then
                // rewrites that row in place and keeps any column not in mcontract.
                if ((long) MainActivity.DataBase.insertWithOnConflict(
                        TABLE_MY_CONTACTS, KEY_ID, mcontract, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    String selection = KEY_ID + "= ?";
                    String[] selectionArgs = {"" + contact.getIdContact()};
                    long updatedRowCount = MainActivity.DataBase.update(TABLE_MY_CONTACTS, mcontract, selection, selectionArgs);
                }
            } else {
              // Membership is checked by contactID, and the my_contacts row is not deleted in this
              // method.
              Cursor r = MainActivity.DataBase.rawQuery("SELECT "+ KEY_ID +" FROM " + TABLE_MY_CONTACTS+" WHERE "+  KEY_CONTACT_ID+"=?", new String[]{String.valueOf(contact.getIdContact())});
                if(r.getCount()>0){
                    FireBaseLoader firebase= FireBaseLoader.getInstance();
                    firebase.RemoveClient(contact.getIdContact(),"5");
                    Intent intent = new Intent(FEED_UPDATE);
                    // Reassigns the static broadcaster from the main context before sending, so
                    // this branch does not depend on which Context constructed the helper.
                    broadcaster = LocalBroadcastManager.getInstance(RunningParams.getMainContext());;
                    intent.putExtra("clientID", String.valueOf(contact.getIdContact()));
                    // nFeed is sent as the text false in this branch.
                    intent.putExtra("nFeed", "false");
                    broadcaster.sendBroadcast(intent);
                }
                r.close();

                ContentValues mcontractA = new ContentValues();
                mcontractA.put(KEY_CONTACT_ID, contact.getIdContact());
                // Type 2 is fixed for every contact written to agents by this method.
                mcontractA.put(KEY_CONTACT_TYPE, "2");
                mcontractA.put(KEY_CONTACT_FIO, contact.getFio());
                mcontractA.put(KEY_MOB_PHONE, "");
                mcontractA.put(KEY_WORK_PHONE, "");
                mcontractA.put(KEY_WIFE_PHONE, "");
                mcontractA.put(KEY_HUSB_PHONE, "");
                mcontractA.put(KEY_RESP_MAN, "");
                mcontractA.put(KEY_PHOTO_URL, contact.getPhotoURL());

                // agents has a UNIQUE contactID, so -1 here means the contact already exists, and
                // the update refreshes its name and photo.
                if ((long) MainActivity.DataBase.insertWithOnConflict(
                        TABLE_AGENTS, KEY_CONTACT_ID, mcontractA, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    String selection = KEY_CONTACT_ID + "= ?";
                    String[] selectionArgs = {"" + contact.getIdContact()};
                    long updatedRowCount = MainActivity.DataBase.update(TABLE_AGENTS, mcontractA, selection, selectionArgs);
                }
            }
        }
    }

    /**
     * Stores a single contact in my_contacts with CONFLICT_REPLACE, so the old row is dropped and
     * rebuilt from this Contact. isLenta is looked up first so that it is kept across the
     * replacement.
     */
    public void insertContact(Contact contact) {
        ContentValues mcontract = new ContentValues();
        mcontract.put(KEY_ID, contact.getIdContact());
        mcontract.put(KEY_CONTACT_ID, contact.getIdContact());
        mcontract.put(KEY_CONTACT_FIO, contact.getFio());
        mcontract.put(KEY_SUM_NEW_MESSAGE, contact.getSumNewMessage());
        mcontract.put(KEY_LAST_MESSAGE, contact.getLastMessage());
        mcontract.put(KEY_DATE_LAST_MESSAGE, contact.getDateLastMessage());
        mcontract.put(KEY_PHOTO, contact.getPhotoURL());
        mcontract.put(KEY_MAIN_MANAGER, contact.getMainManagerID());
        mcontract.put(KEY_LENTA, isLentaFromContact(contact.getIdContact()));
        // Only 0 and 1 are stored; for example, a sing of 2 is saved as 0. A null sing throws
        // here, before anything is written.
        if((contact.getSing().equals("0"))||(contact.getSing().equals("1"))){
            mcontract.put(KEY_SING, contact.getSing());
        } else{
            mcontract.put(KEY_SING, "0");
        }
        MainActivity.DataBase.insertWithOnConflict(
                TABLE_MY_CONTACTS, KEY_ID, mcontract, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the contact's feed with each stored row expanded into one Feed per ';'-separated
     * part of its Source column. The first part keeps the author name, photo and text, and later
     * parts have those fields set to empty. For example, Source a.jpg;b.jpg yields two Feeds with
     * sources a.jpg and b.jpg. Every Feed gets MessageID 0 and a KeyID taken from DateSentSotr
     * (column 7).
     */
    public List<Feed> selectFeedContact(String contactID) {
        Log.e(TAG, "Получение ленты из базы");
        Cursor c = null;
        List<Feed> list = new ArrayList<>();
        try {
           c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_FEED+" WHERE "+  KEY_CONTACT_ID+"=?", new String[]{String.valueOf(contactID)});
            while (c.moveToNext()) {
               // String.split drops trailing empty strings, so a Source made only of semicolons
               // splits to a zero-length array and takes the else branch, while an empty Source
               // splits to one empty part. A null Source throws; the catch logs it, and the Feeds
               // built so far are returned.
               String[] masFoto=c.getString(12).split(";");
               String s=c.getString(12);
               if(masFoto.length>0){
                   for (int i=0;i<masFoto.length;i++){
                       Feed lenta = new Feed(new View(RunningParams.getMainContext()));
                       if (i==0){
                           lenta.setKeyID(c.getString(7));
                           lenta.setMessageID("0");
                           lenta.setMessageIDAll(c.getString(3));
                           lenta.setMessageAuthorID(c.getString(4));
                           lenta.setMessageAuthorFIO(c.getString(5));
                           lenta.setMessageAuthorFoto( c.getString(6));
                           lenta.setDateSentSotr(c.getString(7));
                           lenta.setDateSentContact(c.getString(8));
                           lenta.setDateReadContact(c.getString(9));
                           lenta.setEvent(c.getString(10));
                           lenta.setTextEvent(c.getString(11));
                           lenta.setSource(masFoto[i]);
                           lenta.setSourceType(c.getString(13));
                           lenta.setReadAll(c.getString(14));
                           lenta.setReadSotr(c.getString(16));
                           lenta.setObject(c.getString(17));
                           lenta.setContract(c.getString(18));
                           lenta.setStage(c.getString(26));
                       }else{
                           lenta.setKeyID(c.getString(7));
                           lenta.setMessageID("0");
                           lenta.setMessageIDAll(c.getString(3));
                           lenta.setMessageAuthorID(c.getString(4));
                           lenta.setMessageAuthorFIO("");
                           lenta.setMessageAuthorFoto( "");
                           lenta.setDateSentSotr(c.getString(7));
                           lenta.setDateSentContact(c.getString(8));
                           lenta.setDateReadContact(c.getString(9));
                           lenta.setEvent(c.getString(10));
                           lenta.setTextEvent("");
                           lenta.setSource(masFoto[i]);
                           lenta.setSourceType(c.getString(13));
                           lenta.setReadAll(c.getString(14));
                           lenta.setReadSotr(c.getString(16));
                           lenta.setObject(c.getString(17));
                           lenta.setContract(c.getString(18));
                           lenta.setStage(c.getString(26));
                       }
                       list.add(lenta);
                   }
               }else{
                   Feed lenta = new Feed(new View(RunningParams.getMainContext()));
                   lenta.setKeyID(c.getString(7));
                   lenta.setMessageID("0");
                   lenta.setMessageIDAll(c.getString(3));
                   lenta.setMessageAuthorID(c.getString(4));
                   lenta.setMessageAuthorFIO(c.getString(5));
                   lenta.setMessageAuthorFoto( c.getString(6));
                   lenta.setDateSentSotr(c.getString(7));
                   lenta.setDateSentContact(c.getString(8));
                   lenta.setDateReadContact(c.getString(9));
                   lenta.setEvent(c.getString(10));
                   lenta.setTextEvent(c.getString(11));
                   lenta.setSource("");
                   lenta.setSourceType(c.getString(13));
                   lenta.setReadAll(c.getString(14));
                   lenta.setReadSotr(c.getString(16));
                   lenta.setObject(c.getString(17));
                   lenta.setContract(c.getString(18));
                   lenta.setStage(c.getString(26));
                   list.add(lenta);
               }
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }

        }
        return list;
    }

    /**
     * Applies the same expansion as selectFeedContact, but reads only the first limit stored rows,
     * ordered by ID descending. ID is a text column, so the ordering compares strings. limit
     * counts stored rows before they expand, so the result can hold more than limit Feeds.
     */
    public List<Feed> selectFeedContactWithLimit(String contactID,int limit) {
        Log.e(TAG, "Получение ленты из базы");
        Cursor c = null;
        List<Feed> list = new ArrayList<>();
        try {
            // limit is an int concatenated into the SQL; in SQLite, a negative LIMIT means no
            // upper bound.
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_FEED+" WHERE "+  KEY_CONTACT_ID+"=?"+" ORDER BY "+KEY_ID+" DESC"+" LIMIT "+limit, new String[]{String.valueOf(contactID)});
            while (c.moveToNext()) {
                String[] masFoto=c.getString(12).split(";");
                String s=c.getString(12);
                if(masFoto.length>0){
                    for (int i=0;i<masFoto.length;i++){
                        Feed lenta = new Feed(new View(RunningParams.getMainContext()));
                        if (i==0){
                            lenta.setKeyID(c.getString(7));
                            lenta.setMessageID("0");
                            lenta.setMessageIDAll(c.getString(3));
                            lenta.setMessageAuthorID(c.getString(4));
                            lenta.setMessageAuthorFIO(c.getString(5));
                            lenta.setMessageAuthorFoto( c.getString(6));
                            lenta.setDateSentSotr(c.getString(7));
                            lenta.setDateSentContact(c.getString(8));
                            lenta.setDateReadContact(c.getString(9));
                            lenta.setEvent(c.getString(10));
                            lenta.setTextEvent(c.getString(11));
                            lenta.setSource(masFoto[i]);
                            lenta.setSourceType(c.getString(13));
                            lenta.setReadAll(c.getString(14));
                            lenta.setReadSotr(c.getString(16));
                            lenta.setObject(c.getString(17));
                            lenta.setContract(c.getString(18));
                            lenta.setStage(c.getString(26));
                        }else{
                            lenta.setKeyID(c.getString(7));
                            lenta.setMessageID("0");
                            lenta.setMessageIDAll(c.getString(3));
                            lenta.setMessageAuthorID(c.getString(4));
                            lenta.setMessageAuthorFIO("");
                            lenta.setMessageAuthorFoto( "");
                            lenta.setDateSentSotr(c.getString(7));
                            lenta.setDateSentContact(c.getString(8));
                            lenta.setDateReadContact(c.getString(9));
                            lenta.setEvent(c.getString(10));
                            lenta.setTextEvent("");
                            lenta.setSource(masFoto[i]);
                            lenta.setSourceType(c.getString(13));
                            lenta.setReadAll(c.getString(14));
                            lenta.setReadSotr(c.getString(16));
                            lenta.setObject(c.getString(17));
                            lenta.setContract(c.getString(18));
                            lenta.setStage(c.getString(26));
                        }
                        list.add(lenta);
                    }
                }else{
                    Feed lenta = new Feed(new View(RunningParams.getMainContext()));
                    lenta.setKeyID(c.getString(7));
                    lenta.setMessageID("0");
                    lenta.setMessageIDAll(c.getString(3));
                    lenta.setMessageAuthorID(c.getString(4));
                    lenta.setMessageAuthorFIO(c.getString(5));
                    lenta.setMessageAuthorFoto( c.getString(6));
                    lenta.setDateSentSotr(c.getString(7));
                    lenta.setDateSentContact(c.getString(8));
                    lenta.setDateReadContact(c.getString(9));
                    lenta.setEvent(c.getString(10));
                    lenta.setTextEvent(c.getString(11));
                    lenta.setSource("");
                    lenta.setSourceType(c.getString(13));
                    lenta.setReadAll(c.getString(14));
                    lenta.setReadSotr(c.getString(16));
                    lenta.setObject(c.getString(17));
                    lenta.setContract(c.getString(18));
                    lenta.setStage(c.getString(26));
                    list.add(lenta);
                }
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Sets MessageID and DateSentSotr on every feed row whose MessageIDAll matches, across all
     * contacts.
     */
    public void updateFeedTime(Feed feed){
        Log.e(TAG, " updateFeedTime    "+feed.getMessageIDAll());

        ContentValues feedValue = new ContentValues();
        feedValue.put(KEY_MessageID,feed.getMessageID());
        feedValue.put(KEY_DateSentSotr,feed.getDateSentSotr());
        feedValue.put(KEY_ID,feed.getDateSentSotr());
 String strSQL="UPDATE "+TABLE_FEED + " SET "+ KEY_MessageID +" = ?, "+
        KEY_DateSentSotr +" = ? WHERE "+ KEY_MessageIDAll+"= ?";
        MainActivity.DataBase.execSQL(strSQL, new Object[]{String.valueOf(feed.getMessageID()),
                String.valueOf(feed.getDateSentSotr()), String.valueOf(feed.getMessageIDAll())});
    }

    /**
     * Records in Firebase that SotrID has received feed entries. For each entry that lists SotrID
     * among its recipients but not yet among its receivers, it computes a new Received value and
     * queues it under ClientInfo/contactID/Lenta/keyID/Received. All queued paths go out in one
     * updateChildren call. Matching uses String.contains, so an id that is a substring of another
     * id counts as present.
     */
    public void WrireFBAboutGetMessage(List<Feed> list,String SotrID) {
        Map<String, Object> childUpdates = new HashMap<>();
        String pathA="";
        for (int i = 0; i < list.size(); i++) {
            Feed lenta = list.get(i);
            String Received;
            if(!lenta.getReceived().contains(SotrID)){
                if(lenta.getRecipient().contains(SotrID)){
                    // A Received value shorter than 30 characters is overwritten by SotrID alone;
                    // a longer one gets ;SotrID appended. For example, an empty Received becomes
                    // SotrID, while a 40-character value becomes that value plus ;SotrID.
                    if(lenta.getReceived().length()<30){
                        Received=SotrID;
                    } else {
                        Received=lenta.getReceived()+";"+SotrID;
                    }

                    pathA = "/" + lenta.getContactID() + "/" + "Lenta" + "/" + lenta.getKeyID()+"/"+"Received";;
                    childUpdates.put(pathA, Received);
                }
            }
        }

        // updateChildren applies all paths in the map as one multi-path update relative to
        // ClientInfo; when no entry qualifies, an empty map is sent.
        mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo");
        mDatabase.updateChildren(childUpdates);
        mDatabase = null;
    }

    /**
     * Stores a batch of feed entries and reports the result. Each entry is first inserted with
     * CONFLICT_IGNORE; -1 means the (ID, contactID) pair exists, and the row is updated instead.
     * Afterwards the receipt is written to Firebase and the caller's list is cleared. With push
     * true, ContentProvider.LoadMyClientInfo is called and FEED_UPDATE is broadcast for the
     * contactID of the last entry.
     */
    public void insertFeed(List<Feed> list,String contactID1,boolean push) {
        // Holds the contactID of the last processed entry; with an empty list, ZZZ is the value
        // push sends.
        String clID="ZZZ";
        Feed newFeedN = null;
        String nFeedN=null;
        for (int i=0;i<list.size();i++){
            Feed lenta= list.get(i);
            ContentValues mcontract = new ContentValues();
            clID=lenta.getContactID();
            mcontract.put(KEY_ID,lenta.getKeyID());
            mcontract.put(KEY_Source,lenta.getSource());
            mcontract.put(KEY_MessageAuthorFIO,lenta.getMessageAuthorFIO());
            mcontract.put(KEY_MessageAuthorFoto,lenta.getMessageAuthorFoto());
            mcontract.put(KEY_OBJECT,lenta.getObject());
            mcontract.put(KEY_CONTRACT,lenta.getContract());
            mcontract.put(KEY_STAGE,lenta.getStage());
            mcontract.put(KEY_SourceType,lenta.getSourceType());
            mcontract.put(KEY_TextEvent,lenta.getTextEvent());
            mcontract.put(KEY_CONTACT_ID,clID);
            mcontract.put(KEY_MessageAuthorID,lenta.getMessageAuthorID());
            mcontract.put(KEY_ReadAll,lenta.getReadAll());
            mcontract.put(KEY_Event,lenta.getEvent());
            mcontract.put(KEY_DateSentSotr,lenta.getDateSentSotr());
            mcontract.put(KEY_DateSentContact,lenta.getDateSentContact());
            mcontract.put(KEY_DateReadContact,lenta.getDateReadContact());
            mcontract.put(KEY_ClientFIO,lenta.getClientFIO());
            mcontract.put(KEY_DateReading,lenta.getDateReading());
            mcontract.put(KEY_DateReceipt,lenta.getDateReceipt());
            mcontract.put(KEY_QuantityReading,lenta.getQuantityReading());
            mcontract.put(KEY_QuantityReceive,lenta.getQuantityReceive());
            mcontract.put(KEY_Received,lenta.getReceived());
            mcontract.put(KEY_Recipient,lenta.getRecipient());
            mcontract.put(KEY_READSOTR,lenta.getRead());


             if((int)MainActivity.DataBase.insertWithOnConflict(
                     TABLE_FEED,KEY_ID, mcontract, SQLiteDatabase.CONFLICT_IGNORE)==-1) {
              // none marks that no earlier Source was read. It changes only for a Message entry
              // whose new Source contains http and whose existing row was found.
              String lastSource="none";
                 if (lenta.getSourceType().equals("Message")) {
                     if (lenta.getSource().contains("http")) {
                         Cursor c = MainActivity.DataBase.rawQuery("SELECT " + KEY_Source + " FROM " +
                                 TABLE_FEED + " WHERE " + KEY_ID + "=? AND " + KEY_CONTACT_ID + "=?",
                                 new String[]{String.valueOf(lenta.getKeyID()), String.valueOf(clID)});
                         if (c.getCount() > 0) {
                             c.moveToLast();
                             lastSource = c.getString(0);
                         }
                         c.close();
                     }
                 }
                // Rewrites the existing row for the same ID and contact with all the new values.
                MainActivity.DataBase.update(
                         TABLE_FEED,mcontract, KEY_ID+"=? AND "+KEY_CONTACT_ID+"=?",
                         new String[]{String.valueOf(lenta.getKeyID()), String.valueOf(clID)});
                 // nFeedN and newFeedN reflect the last entry processed, not the whole batch: a
                 // batch that ends with an update sends false even if earlier entries were new.
                 nFeedN="false";
                 FeedFragment.updateFeed=null;

                 // FeedFragment.updateFeed is set only when a stored Message gains an http Source
                 // it did not have before. For example, an old plain-text Source replaced by a
                 // link makes updateFeed hold this entry. An old Source that already had http, an
                 // old Source containing none, or no old row read leaves it null.
                 if(lenta.getSourceType().equals("Message")){
                     if(lenta.getSource().contains("http")) {
                         if(!lastSource.contains("http")){
                             if(!lastSource.contains("none")){
                                 FeedFragment.updateFeed=lenta;
                             }
                         }
                     }
                 }
             }else{
                 // A newly inserted row leaves FeedFragment.updateFeed as it was and is remembered
                 // as the newest inserted entry.
                 nFeedN="true";
                 newFeedN=lenta;
             }
        }
        // Must run before list.clear() below, because it reads the same list.
        WrireFBAboutGetMessage(list,RunningParams.IDSotr);
        Log.e("Слушаем","Вставил в лента "+list.size());
        // The caller's list is emptied, so it cannot be reused after this call.
        list.clear();

        // With push false, nothing is broadcast and FeedFragment.newFeed is not changed.
        if(push) {
            ContentProvider.LoadMyClientInfo(clID, false);

            FeedFragment.newFeed = newFeedN;
            Intent intent = new Intent(FEED_UPDATE);
            intent.putExtra("clientID", clID);
            intent.putExtra("nFeed", nFeedN);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Writes entries into feedsteck with CONFLICT_REPLACE, so an entry with the same ID and
     * contactID replaces the stored one. No broadcast, Firebase write or list clearing happens
     * here.
     */
    public void insertFeedSteck(List<Feed> list) {
        for (int i=0;i<list.size();i++){
            Feed lenta= list.get(i);
            ContentValues mcontract = new ContentValues();
            String clID=lenta.getContactID();
            mcontract.put(KEY_ID,lenta.getKeyID());
            mcontract.put(KEY_Source,lenta.getSource());
            mcontract.put(KEY_MessageAuthorFIO,lenta.getMessageAuthorFIO());
            mcontract.put(KEY_MessageAuthorFoto,lenta.getMessageAuthorFoto());
            mcontract.put(KEY_OBJECT,lenta.getObject());
            mcontract.put(KEY_CONTRACT,lenta.getContract());
            mcontract.put(KEY_STAGE,lenta.getStage());
            mcontract.put(KEY_SourceType,lenta.getSourceType());
            mcontract.put(KEY_TextEvent,lenta.getTextEvent());
            mcontract.put(KEY_CONTACT_ID,clID);
            mcontract.put(KEY_MessageAuthorID,lenta.getMessageAuthorID());
            mcontract.put(KEY_ReadAll,lenta.getReadAll());
            mcontract.put(KEY_Event,lenta.getEvent());
            mcontract.put(KEY_DateSentSotr,lenta.getDateSentSotr());
            mcontract.put(KEY_DateSentContact,lenta.getDateSentContact());
            mcontract.put(KEY_DateReadContact,lenta.getDateReadContact());
            mcontract.put(KEY_ClientFIO,lenta.getClientFIO());
            mcontract.put(KEY_DateReading,lenta.getDateReading());
            mcontract.put(KEY_DateReceipt,lenta.getDateReceipt());
            mcontract.put(KEY_QuantityReading,lenta.getQuantityReading());
            mcontract.put(KEY_QuantityReceive,lenta.getQuantityReceive());
            mcontract.put(KEY_Received,lenta.getReceived());
            mcontract.put(KEY_Recipient,lenta.getRecipient());
            mcontract.put(KEY_READSOTR,lenta.getRead());
            MainActivity.DataBase.insertWithOnConflict(
                    "feedsteck",KEY_ID, mcontract, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Stores chat messages and their photo records, then broadcasts CHAT_UPDATE when push is true.
     * ring decides whether the Ring extra is added: it stays true unless push delivers exactly one
     * message whose messageID is already stored. One ContentValues is reused for every message,
     * and each key is overwritten on every pass, so no value carries over from one message to the
     * next.
     */
    public void insertChatMessages(List<ChatMessage> messages, boolean push){
        boolean ring = true;
        String ClientID = "";

        ContentValues uval = new ContentValues();
        if (push && messages.size() == 1) {
            ChatMessage mes = messages.get(0);
            Cursor c = null;
            try {
                c=MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_CHAT_MESSAGES +
                        " WHERE " + KEY_MESSAGE_ID + "=?", new String[]{String.valueOf(mes.getMessageId())});
                // The lookup runs before the loop writes anything, so it sees only rows from
                // earlier calls.
                if (c.getCount() > 0) ring = false;
            }catch (Exception e){ Helper.logException(e);} finally {
                if(c!=null) c.close();
            }
        }
        for (ChatMessage message : messages) {
            uval.put(KEY_DATE,message.getDateString());
            uval.put(KEY_CLIENT_ID,message.getClientId());
            ClientID = message.getClientId();
            uval.put(KEY_CONTACT_ID,message.getContactId());
            uval.put(KEY_IS_INCOMING,message.isIncoming());
            uval.put(KEY_TEXT,message.getText());
            uval.put(KEY_MESSAGE_ID,message.getMessageId());
            uval.put(KEY_IS_READED_BY_CLIENT,message.isReadedByClient());
            uval.put(KEY_IS_READED_BY_MANAGER,message.isReadedByManager());
            uval.put(KEY_IS_SENT,message.isSent());
            uval.put(KEY_SENDER_FIO,message.getSenderFIO());
            uval.put(KEY_PHOTO,message.getSenderFoto());
            uval.put("filesCount",message.getFileCount());
            // CONFLICT_REPLACE resolves clashes on either UNIQUE column, date or messageID. The
            // nullColumnHack KEY_DATE matters only for an empty ContentValues.
            MainActivity.DataBase.insertWithOnConflict(
                    TABLE_CHAT_MESSAGES, KEY_DATE, uval, SQLiteDatabase.CONFLICT_REPLACE);
            for(MessagePhoto messagePhoto : message.getFiles()){
                ContentValues photoValue = new ContentValues();
                photoValue.put(KEY_MESSAGE_ID,message.getMessageId());
                photoValue.put(KEY_NAME,messagePhoto.getName());
                photoValue.put(KEY_LOCAL_URL,messagePhoto.getLocalUrl());
                photoValue.put(KEY_EXTERNAL_URL,messagePhoto.getExternalUrl());

                // Photos are keyed by (messageID, name). IGNORE keeps the first stored localUrl
                // and externalUrl for a name, even when the new record differs.
                MainActivity.DataBase.insertWithOnConflict(TABLE_CHAT_MESSAGES_PHOTO,
                        null, photoValue, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        if (push){

            Intent intent = new Intent(CHAT_UPDATE);
            // ClientID is the clientId of the last message in the list, or empty when the list was
            // empty.
            intent.putExtra("Chat", ClientID);
            if(ring) intent.putExtra("Ring", "true");

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Returns one client's chat with multi-file messages expanded. A message whose filesCount is N
     * > 1 is followed by N - 1 extra ChatMessages, each with text none, sender none and one photo
     * taken from photo rows 1 to N - 1 for that messageID; the message itself keeps photo row 0.
     * For example, filesCount 3 with three photo rows gives the message with photo 0, then two
     * extras with photos 1 and 2.
     */
    public List<ChatMessage> selectChatMessages(String clientId) {
        Cursor c=null;
        List <ChatMessage> list = new ArrayList<>();
        List <ChatMessage> list1 = new ArrayList<>();
        boolean write = false;
        try {
            c = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_CHAT_MESSAGES+" WHERE "+ KEY_CLIENT_ID + "=?", new String[]{String.valueOf(clientId)});
            while (c.moveToNext()) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setDateString(c.getString(1));
                chatMessage.setClientId(c.getString(2));
                chatMessage.setContactId(c.getString(3));

                // isIncoming is stored as an integer: 0 means outgoing, and any other value means
                // incoming.
                if(c.getInt(4)==0){
                    chatMessage.setIncoming(false);
                }else{
                    chatMessage.setIncoming(true);
                }

                chatMessage.setText(c.getString(5));
                chatMessage.setFiles(new ArrayList<MessagePhoto>());
                chatMessage.setMessageId(c.getString(6));
                chatMessage.setReadedByClient(c.getInt(7)!=0);
                chatMessage.setReadedByManager(c.getInt(8)!=0);
                chatMessage.setSent(c.getInt(9)!=0);
                chatMessage.setSenderFIO(c.getString(10));
                chatMessage.setSenderFoto(c.getString(11));
                chatMessage.setFileCount(c.getString(12));

                // filesCount must parse as an integer. Null or non-numeric text throws
                // NumberFormatException, which the catch logs, and the messages collected so far
                // are returned.
                if (Integer.parseInt(chatMessage.getFileCount()) > 1) {
                    list1 = new ArrayList<>();
                    // The photo query is repeated for every j, once per extra file.
                    for (int j = 1; j < Integer.parseInt(chatMessage.getFileCount()); j++) {
                        ChatMessage chatMessage1 = new ChatMessage();
                        chatMessage1.setDateString(c.getString(1));
                        chatMessage1.setClientId(c.getString(2));
                        chatMessage1.setContactId(c.getString(3));

                        if (c.getInt(4) == 0) {
                            chatMessage1.setIncoming(false);
                        } else {
                            chatMessage1.setIncoming(true);
                        }

                        chatMessage1.setText("none");
                        chatMessage1.setFiles(new ArrayList<MessagePhoto>());
                        chatMessage1.setMessageId(c.getString(6));
                        chatMessage1.setReadedByClient(c.getInt(7) != 0);
                        chatMessage1.setReadedByManager(c.getInt(8) != 0);
                        chatMessage1.setSent(c.getInt(9) != 0);
                        chatMessage1.setSenderFIO("none");
                        chatMessage1.setSenderFoto(c.getString(11));
                        chatMessage1.setFileCount("1");
                        //получаем массив фотографий
                        Cursor d = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_CHAT_MESSAGES_PHOTO + " WHERE " + KEY_MESSAGE_ID + " = ?", new String[]{String.valueOf(chatMessage.getMessageId())});

                        List<MessagePhoto> files1 = new ArrayList<>();
                        if (d.getCount() > 0) {
                            String date = String.valueOf(chatMessage.getMessageId());
                            Log.i("date", "date is = " + date + " " + chatMessage.getFileCount() + " " + d.getCount());

                            // If fewer photo rows are stored than filesCount, the position is out
                            // of range and no photo is attached.
                            if (d.moveToPosition(j)) {

                            MessagePhoto messagePhoto1 = new MessagePhoto();
                            messagePhoto1.setName(d.getString(2));
                            messagePhoto1.setLocalUrl(d.getString(3));
                            messagePhoto1.setExternalUrl(d.getString(4));

                            files1.add(messagePhoto1);
                            }
                        }
                        d.close();

                        chatMessage1.setFiles(files1);

                        list1.add(chatMessage1);
                        write = true;
                    }
                }
                //получаем первую фотографию сообщения
                Cursor d = MainActivity.DataBase.rawQuery("SELECT * FROM " + TABLE_CHAT_MESSAGES_PHOTO + " WHERE " + KEY_MESSAGE_ID + " = ?", new String[]{String.valueOf(chatMessage.getMessageId())});

                List<MessagePhoto> files = new ArrayList<>();
                if(d.getCount()>0){
                    // The loop runs once and takes photo row 0; with no photo rows, the message
                    // keeps the empty list set earlier.
                    for (int i = 0; i < 1; i++) {
                        d.moveToPosition(i);


                        MessagePhoto messagePhoto = new MessagePhoto();
                        messagePhoto.setName(d.getString(2));
                        messagePhoto.setLocalUrl(d.getString(3));
                        messagePhoto.setExternalUrl(d.getString(4));

                        files.add(messagePhoto);
                    }
                    chatMessage.setFiles(files);
                }
                d.close();

                list.add(chatMessage);

                // write stops list1 from being added again: list1 still holds the extras of the
                // last multi-file message until the next one replaces it.
                if (list1.size() > 0 && write){
                    for(int h=0;h<list1.size();h++) {
                        list.add(list1.get(h));
                    }
                    write = false;
                }
            }
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if(c!=null)
            c.close();
        }
        return list;
    }

    /**
     * Removes the message row with this messageID instead of flagging it; its rows in
     * chat_messages_photo remain.
     */
    public void setChatMessageSent(ChatMessage message){
        MainActivity.DataBase.delete(TABLE_CHAT_MESSAGES, KEY_MESSAGE_ID +" = ?", new String[]{String.valueOf(message.getMessageId())});
    }

    /**
     * Returns the contactFIO of the first agents row with this contactID, or an empty string when
     * no such row exists or the query fails.
     */
    public String findFIO(String contactId){
        Cursor c=null;
        String result ="";
        try {
            c = MainActivity.DataBase.rawQuery("SELECT " + KEY_CONTACT_FIO + " FROM " + TABLE_AGENTS +
                    " WHERE " + KEY_CONTACT_ID + " = ? LIMIT 1", new String[]{String.valueOf(contactId)});
            if(c.moveToNext())
                result = c.getString(0);
        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if(c!=null)
                c.close();
        }
        return result;
    }


}
