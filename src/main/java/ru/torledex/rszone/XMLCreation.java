/*
 * Builds SOAP request text and only returns it; sending is left to the caller. Each public method
 * passes a service constant, an operation name, a session flag and name/value pairs to request.
 * request writes the envelope with an XmlSerializer and then indents the result with
 * Helper.formatXml. The values come from the arguments and from shared state read at call time:
 * RunningParams.IDSotr and SeansKey, the Firebase token, GlobalParams.getLogin and the
 * lastUpdateClient table in MainActivity.DataBase. Nothing is cached, so a request built before
 * login and one built after it differ only in what that shared state holds at that moment.
 */
package ru.torledex.rszone;

import android.database.Cursor;
import android.util.Xml;

import com.google.firebase.iid.FirebaseInstanceId;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.ChatMessage;
import ru.torledex.rszone.data.MessagePhoto;

/**
 * Builds the SOAP requests for the Prog, rmm, CabinetNew and archiveclientnew services, in the
 * envelope of XMLCreationAK. The operation element is the method name without "xml"; after login
 * every request of Prog, rmm and CabinetNew starts with the session pair IDSotr + SeansKey.
 */
public class XMLCreation {
    /**
     * Each constant has the form prefix:namespace. request splits it at the first colon, so PROG
     * gives elements named prog:Operation, and the text after the colon is bound to that prefix.
     */
    private static final String PROG = "prog:Prog.gwd.ru";
    private static final String RMM = "rmm:rmm.gwd.ru";
    private static final String CAB = "cab:CabinetNew.gwd.ru";
    private static final String ARC = "arc:ArchiveClient.gwd.ru";

    //  Авторизация
    public static String xmlCheckLogin(String login, String password) throws IOException {
        // With the session flag false the body holds only these three fields. AppID is the current
        // Firebase token, or "" when none has been issued yet.
        return request(PROG, "CheckLogin", false, "Login", login, "Password", password, "AppID", token());
    }

    public static String xmlGetLongPass(String login, String password) throws IOException {
        return request(PROG, "GetLongPass", false, "Login", login, "Password", password);
    }

    public static String xmlRefreshToken() throws IOException {
        // RefreshToken and LogOut send the session pair followed by the current token, so the
        // server gets the token as it stands when the request is built.
        return request(PROG, "RefreshToken", true, "AppID", token());
    }

    public static String xmlLogOut() throws IOException {
        return request(PROG, "LogOut", true, "AppID", token());
    }

    //  Клиент, звонки
    public static String xmlGetClientInfo(String clientID) throws IOException {
        return request(RMM, "GetClientInfo", true, "ClientID", clientID);
    }

    public static String xmlCall(String contactID, String phoneType, int contactType) throws IOException {
        // The int codes are sent as decimal text, so contactType 2 becomes the element text "2".
        return request(PROG, "Call", true, "ContactID", contactID, "PhoneType", phoneType, "ContactType", String.valueOf(contactType));
    }

    public static String xmlGetWebLinkSaveCall(String abonentID, int contactType) throws IOException {
        return request(PROG, "GetWebLinkSaveCall", true, "AbonentID", abonentID, "ContactType", String.valueOf(contactType));
    }

    public static String xmlAddRemoveClient(String contactID, int addRemove) throws IOException {
        return request(PROG, "AddRemoveClient", true, "ContactID", contactID, "AddRemove", String.valueOf(addRemove));
    }

    public static String xmlGetContactList(int contactType) throws IOException {
        // DateUpdate is "" when the database is not open, the table has no row, or the read fails,
        // so the server gets an empty date in those cases.
        return request(PROG, "GetContactList", true, "ContactType", String.valueOf(contactType), "DateUpdate", lastUpdateClient());
    }

    //  Объект, договор, этап
    public static String xmlGetObjectInfo(String objectID) throws IOException {
        return request(RMM, "GetObjectInfo", true, "ObjectID", objectID);
    }

    public static String xmlChangeComment(String objectID, String comment) throws IOException {
        return request(RMM, "ChangeComment", true, "ObjectID", objectID, "Comment", comment);
    }

    public static String xmlGetContractInfo(String contractID) throws IOException {
        return request(RMM, "GetContractInfo", true, "ContractID", contractID);
    }

    public static String xmlGetKDE(String stageID) throws IOException {
        return request(PROG, "GetKDE", true, "StageID", stageID);
    }

    public static String xmlGetStageInfo(String stageID) throws IOException {
        return request(RMM, "GetStageInfo", true, "StageID", stageID);
    }

    //  Анкета и документы
    public static String xmlLoadProfile(String fileLink, String paramSwitch, String objectID) throws IOException {
        return request(RMM, "LoadProfile", true, "FileLink", fileLink, "ParamSwitch", paramSwitch, "ObjectID", objectID);
    }

    public static String xmlLoadProfileConfirmation(String fileLink, String paramSwitch, String objectID) throws IOException {
        return request(RMM, "LoadProfileConfirmation", true, "FileLink", fileLink, "ParamSwitch", paramSwitch, "ObjectID", objectID);
    }

    public static String xmlLoadDocument(String fileLink, String paramSwitch, String fileKind, String objectID) throws IOException {
        return request(RMM, "LoadDocument", true, "FileLink", fileLink, "ParamSwitch", paramSwitch, "FileKind", fileKind, "ObjectID", objectID);
    }

    public static String xmlRecognizeProfile(String paramSwitch, String objectID) throws IOException {
        return request(RMM, "RecognizeProfile", true, "ParamSwitch", paramSwitch, "ObjectID", objectID);
    }

    public static String xmlRecognizeProfileConfirmation(String paramSwitch, String objectID) throws IOException {
        return request(RMM, "RecognizeProfileConfirmation", true, "ParamSwitch", paramSwitch, "ObjectID", objectID);
    }

    public static String xmlDeleteProfile(String fileLink) throws IOException {
        return request(RMM, "DeleteProfile", true, "FileLink", fileLink);
    }

    //  Модерация, чек-листы
    public static String xmlLaModeration(String id, String show) throws IOException {
        return request(PROG, "LaModeration", true, "ID", id, "Show", show);
    }

    public static String xmlLaModerationFiles(String id, String show, String urls) throws IOException {
        return request(PROG, "LaModerationFiles", true, "ID", id, "Show", show, "URLs", urls);
    }

    public static String xmlChangeOfDetails(String IDdoc, String IDSotr, Boolean isFinal) throws IOException {
        // This archive request carries no session pair; the caller's login goes in UserID instead.
        // Boolean.TRUE.equals turns a null isFinal into "false", not an exception.
        return request(ARC, "ChangeOfDetails", false, "UserID", GlobalParams.getLogin(), "IDDoc", IDdoc, "IDSotr", IDSotr,
                "Final", String.valueOf(Boolean.TRUE.equals(isFinal)));
    }

    //  Документы клиента
    public static String xmlGetContactMessages(String contactID) throws IOException {
        return request(PROG, "GetContactMessages", true, "ContactID", contactID);
    }

    public static String xmlGetContactZNR(String contactID) throws IOException {
        return request(PROG, "GetContactZNR", true, "ContactID", contactID);
    }

    public static String xmlGetContactCheckList(String contactID) throws IOException {
        return request(PROG, "GetContactCheckList", true, "ContactID", contactID);
    }

    public static String xmlGetMessage(String documentID) throws IOException {
        return request(PROG, "GetMessage", true, "DocumentID", documentID);
    }

    public static String xmlGetZNR(String documentID) throws IOException {
        return request(PROG, "GetZNR", true, "DocumentID", documentID);
    }

    public static String xmlZNRRefuse(String documentID, String cause) throws IOException {
        return request(PROG, "ZNRRefuse", true, "DocumentID", documentID, "Cause", cause);
    }

    public static String xmlZNRConfirm(String documentID) throws IOException {
        return request(PROG, "ZNRConfirm", true, "DocumentID", documentID);
    }

    //  Лента и чат
    public static String xmlReadLentaMessage(String contactID, String date) throws IOException {
        return request(PROG, "ReadLentaMessage", true, "ContactID", contactID, "Date", date);
    }

    public static String xmlSendLentaMessage(String contactID, String text, String randomText) throws IOException {
        return request(PROG, "SendLentaMessage", true, "ContactID", contactID, "Text", text, "RandomText", randomText);
    }

    public static String xmlPostMessage(ChatMessage message) throws IOException {
        // The pairs are collected into a flat list alternating name and value, because the number
        // of Files entries is only known while looping. request relies on this even length.
        List<String> fields = new ArrayList<>();
        add(fields, "ClientID", message.getClientId());
        add(fields, "ContactID", message.getContactId());
        add(fields, "Text", message.getText());
        // The three flags are sent as the literal text "true" or "false".
        add(fields, "Incoming", String.valueOf(message.isIncoming()));
        add(fields, "ReadClient", String.valueOf(message.isReadedByClient()));
        add(fields, "ReadManager", String.valueOf(message.isReadedByManager()));
        add(fields, "SenderFIO", message.getSenderFIO());
        add(fields, "Date", message.getDateString());
        if (message.getFiles() != null) {
            // Each uploaded photo adds its own Files element, so the body can hold several
            // elements with the same name, in the order getFiles returns them.
            for (MessagePhoto photo : message.getFiles()) {
                // Only uploaded files (with an external URL) are sent, as in XMLCreationAK.
                if (photo.getExternalUrl() != null) {
                    add(fields, "Files", photo.getExternalUrl());
                }
            }
        }
        return request(CAB, "PostMessage", true, fields.toArray(new String[fields.size()]));
    }

    private static void add(List<String> fields, String name, String value) {
        fields.add(name);
        fields.add(value);
    }

    /**
     * service is "prefix:namespace"; fields are name/value pairs, a null value is sent as an empty
     * element.
     */
    private static String request(String service, String operation, boolean session, String... fields) throws IOException {
        // Precondition: service must contain a colon. Without one, indexOf returns -1 and
        // substring(0, -1) throws.
        String prefix = service.substring(0, service.indexOf(':'));
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        // Writes the XML declaration with encoding UTF-8 and standalone="yes".
        xmlSerializer.startDocument("UTF-8", true);
        // setPrefix only records the namespace bindings. They are emitted as xmlns attributes on
        // the next start tag, which is Envelope, so these calls must come before it. The tags
        // themselves are written with an empty namespace and a literal prefixed name.
        xmlSerializer.setPrefix("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        xmlSerializer.setPrefix(prefix, service.substring(prefix.length() + 1));
        xmlSerializer.startTag("", "soapenv:Envelope");
        // The Header element is always present and always empty.
        xmlSerializer.startTag("", "soapenv:Header");
        xmlSerializer.endTag("", "soapenv:Header");
        xmlSerializer.startTag("", "soapenv:Body");
        xmlSerializer.startTag("", prefix + ":" + operation);
        // The session pair always comes first in the operation element, ahead of every caller
        // field.
        if (session) {
            field(xmlSerializer, prefix, "IDSotr", RunningParams.IDSotr);
            field(xmlSerializer, prefix, "SeansKey", RunningParams.SeansKey);
        }
        // Walks the pairs two at a time. An odd-length fields array would make fields[i + 1]
        // throw.
        for (int i = 0; i < fields.length; i += 2) {
            field(xmlSerializer, prefix, fields[i], fields[i + 1]);
        }
        xmlSerializer.endTag("", prefix + ":" + operation);
        xmlSerializer.endTag("", "soapenv:Body");
        xmlSerializer.endTag("", "soapenv:Envelope");
        xmlSerializer.endDocument();
        // Indents with two spaces. If the transform fails, the compact serializer output is
        // returned unchanged, so callers always get a usable request string.
        return Helper.formatXml(writer.toString());
    }

    private static void field(XmlSerializer xmlSerializer, String prefix, String name, String value) throws IOException {
        xmlSerializer.startTag("", prefix + ":" + name);
        // A null value becomes an empty element. text() escapes markup characters such as & and <.
        xmlSerializer.text(value == null ? "" : value);
        xmlSerializer.endTag("", prefix + ":" + name);
    }

    private static String token() {
        // A null token becomes "", so AppID is then sent as an empty element.
        String token = FirebaseInstanceId.getInstance().getToken();
        return token == null ? "" : token;
    }

    /**
     * The date of the last contact-list update (table lastUpdateClient), or "" before the first.
     */
    private static String lastUpdateClient() {
        // Before the database is opened, the contact list is requested with an empty DateUpdate.
        if (MainActivity.DataBase == null) {
            return "";
        }
        Cursor c = null;
        try {
            c = MainActivity.DataBase.query("lastUpdateClient", new String[]{"date"}, null, null, null, null, null);
            // Only the first row is read. A null date column is treated like no row at all.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } catch (Exception e) {
            // Any query failure, such as a missing table, is logged and turned into "", so
            // building the request still succeeds.
            Helper.logException(e);
            return "";
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
