/*
 * Stand-in for the operations of the firm's 1C web services (Prog, rmm, CabinetNew, archiveclientnew) and of
 * the photo store's chunked upload (LKWsdl). One method per group of operations; each reads the request's
 * fields, works on the Data and answers with the elements the app's parsers read.
 */
package firmserver;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static firmserver.Data.add;
import static firmserver.Data.byId;
import static firmserver.Data.where;
import static firmserver.Soap.el;
import static firmserver.Soap.envelope;
import static firmserver.Soap.fields;
import static firmserver.Soap.text;

class Dispatcher {
    static final String ZAEZD = "c50be10f-33ac-4c78-a31e-0db029232c4c";
    final Data d;
    final String base;
    final Map<String, byte[]> files;
    final Map<String, String> sessions = new HashMap<>();      // SeansKey -> IDSotr
    final Map<String, byte[][]> chunks = new HashMap<>();      // sender/name -> chunks of an upload

    Dispatcher(Data d, String base, Map<String, byte[]> files) {
        this.d = d;
        this.base = base;
        this.files = files;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    String answer(Soap s) {
        switch (s.name) {
            case "CheckLogin": case "GetLongPass": return login(s, null);
            case "Request": return upload(s);
            case "GetBrigadirList": case "GetProrabList": case "GetBusinessUnit": case "GetCheckListType":
            case "GetCheckListTypeMarketing": case "GetCheckListStructureWithType": case "GetCheckListStructureITN":
            case "GetStatus":
                return lists(s);
            case "SendCheckList": case "SendCheckListSeb": case "SendCheckListITN": case "TransferData":
            case "ExecuteTask": case "NewBrigadir": case "UpdateGPS": case "ChangeOfDetails": case "SendFilesInCheckList":
                return archive(s);
        }
        // everything else is sent after login and carries the session pair
        String sotr = sessions.get(s.get("SeansKey"));
        if (sotr == null || !sotr.equals(s.get("IDSotr")))
            return envelope(s.name, el("Error", "Сеанс не найден, выполните вход заново"));
        switch (s.name) {
            case "RefreshToken": case "LogOut": return login(s, sotr);
            case "GetClientInfo": case "GetContactList": case "AddRemoveClient": case "Call": case "GetWebLinkSaveCall":
                return contacts(s, sotr);
            case "ZNRRefuse": case "ZNRConfirm": case "LaModerationFiles": case "ReadLentaMessage": case "PostMessage":
                return documents(s, sotr);
            case "GetKDE": case "GetObjectInfo": case "ChangeComment": case "LoadProfileConfirmation":
            case "RecognizeProfile": case "RecognizeProfileConfirmation": case "DeleteProfile": case "LoadDocument":
                return kde(s, sotr);
        }
        throw new IllegalArgumentException("Неизвестная операция " + s.name);
    }

    Map<String, String> userByLogin(String login) {
        for (Map<String, String> u : d.users) if (u.get("Login").equalsIgnoreCase(login.trim())) return u;
        return null;
    }

    // ---- Prog: CheckLogin, GetLongPass, RefreshToken, LogOut
    String login(Soap s, String sotr) {
        if (sotr != null) {
            Map<String, String> u = byId(d.users, sotr);
            if (s.name.equals("LogOut")) sessions.remove(s.get("SeansKey"));
            else if (u != null) u.put("AppID", s.get("AppID"));
            return text(s.name, "OK");
        }
        Map<String, String> u = userByLogin(s.get("Login"));
        String pass = s.get("Password");
        if (s.name.equals("GetLongPass"))
            return text(s.name, u != null && u.get("Password").equals(pass) ? u.get("LongPassword")
                    : "ERROR: неверный логин или пароль");
        if (u == null || !(u.get("Password").equals(pass) || u.get("LongPassword").equals(pass)))
            return envelope(s.name, el("Error", "Неверный логин или пароль"));
        Map<String, String> e = byId(d.employees, u.get("ID"));
        String key = UUID.randomUUID().toString();
        sessions.put(key, u.get("ID"));
        if (!s.get("AppID").isEmpty()) u.put("AppID", s.get("AppID"));
        StringBuilder sb = new StringBuilder(el("IDSotr", u.get("ID")) + el("SeansKey", key) + el("FIO", e.get("FIO"))
                + el("Post", e.get("Post")) + el("Foto", e.get("Foto")));
        for (String ev : u.get("Events").split(";")) sb.append(el("Event", ev));
        return envelope(s.name, sb.toString());
    }

    // ---- Prog/rmm: client card, contact directory, subscriptions, call-back, call recordings
    String contacts(Soap s, String sotr) {
        switch (s.name) {
            case "GetClientInfo": {
                Map<String, String> c = byId(d.clients, s.get("ClientID"));
                if (c == null) return envelope(s.name, el("Error", "Клиент не найден"));
                StringBuilder sb = new StringBuilder(fields(c, "Region", "PhoneMobile", "PhoneWork", "Address", "Email",
                        "EmailWork", "ClientResume", "ClientFoto", "VIP", "SuperVip", "FictiveClient"));
                for (String observer : new String[]{"false", "true"}) {
                    if (observer.equals("true")) sb.append("<Observer>");
                    for (Map<String, String> r : where(d.responsibles, "ClientID", c.get("ID")))
                        if (r.get("Observer").equals(observer)) {
                            Map<String, String> e = byId(d.employees, r.get("SotrID"));
                            sb.append("<Rows>").append(el("PersonID", e.get("ID"))).append(el("PersonName", e.get("FIO")))
                                    .append(el("PersonFunction", r.get("Function"))).append(el("PersonFoto", e.get("Foto")))
                                    .append("</Rows>");
                        }
                    if (observer.equals("true")) sb.append("</Observer>");
                }
                return envelope(s.name, sb.toString());
            }
            case "GetContactList": {
                String kind = s.get("ContactType"), since = s.get("DateUpdate");
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = kind.equals("2") ? d.clients : kind.equals("4") ? d.brigadirs : d.employees;
                for (Map<String, String> c : list) {
                    if (!since.isEmpty() && c.get("Updated").compareTo(since) <= 0) continue;
                    if (list == d.employees && !c.get("Dismissed").equals(kind.equals("5") ? "true" : "false")) continue;
                    String fio = c.containsKey("FIO") ? c.get("FIO") : c.get("Name");
                    String manager = kind.equals("2") ? mainManager(c.get("ID")) : kind.equals("4") ? c.get("Phone") : c.get("Position");
                    String foto = kind.equals("2") ? c.get("ClientFoto") : c.get("Foto");
                    sb.append("<Rows>").append(el("ContactType", kind.equals("5") ? "3" : kind)).append(el("ContactID", c.get("ID")))
                            .append(el("ContactFIO", fio)).append(el("ResponsibleManagerID", manager))
                            .append(el("Foto", foto)).append("</Rows>");
                }
                return envelope(s.name, sb.toString());
            }
            case "AddRemoveClient": {
                String client = s.get("ContactID");
                if (byId(d.clients, client) == null) return text(s.name, "Клиент не найден");
                Map<String, String> sub = null;
                for (Map<String, String> m : where(d.subscriptions, "ClientID", client))
                    if (m.get("SotrID").equals(sotr)) sub = m;
                if (s.get("AddRemove").equals("1") && sub == null) add(d.subscriptions, "SotrID", sotr, "ClientID", client);
                if (s.get("AddRemove").equals("0")) d.subscriptions.remove(sub);
                return text(s.name, "\u041e\u041a");
            }
            case "Call": {
                String type = s.get("ContactType"), id = s.get("ContactID"), phone = null;
                if (type.equals("2") && byId(d.clients, id) != null)
                    phone = byId(d.clients, id).get(s.get("PhoneType").equals("mob") ? "PhoneMobile" : "PhoneWork");
                if (type.equals("3") && byId(d.employees, id) != null) phone = byId(d.employees, id).get("Phone");
                if (type.equals("4") && byId(d.brigadirs, id) != null) phone = byId(d.brigadirs, id).get("Phone");
                if (phone == null || phone.replaceAll("\\D", "").length() < 10)
                    return envelope(s.name, el("Error", "У абонента не задан номер телефона"));
                add(d.callsPlaced, "SotrID", sotr, "ContactID", id, "ContactType", type, "Phone", phone);
                return envelope(s.name, el("Ok", "true"));
            }
            default: { // GetWebLinkSaveCall
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> c : where(d.calls, "AbonentID", s.get("AbonentID")))
                    sb.append("<Rows>").append(fields(c, "CallType", "DateCall", "WebLink", "FIO", "TimeCall")).append("</Rows>");
                return envelope(s.name, sb.toString());
            }
        }
    }

    String mainManager(String client) {
        String id = "none";
        for (Map<String, String> r : where(d.responsibles, "ClientID", client))
            if (r.get("Observer").equals("false") && (id.equals("none") || r.get("Function").startsWith("Основной")))
                id = r.get("SotrID");
        return id;
    }

    /** The AK message with its stage and contract names joined in, under the names the app reads. */
    Map<String, String> akFields(Map<String, String> m) {
        Map<String, String> f = new HashMap<>(m);
        Map<String, String> st = d.stage(m.get("StageID")), c = d.contractOf(st);
        f.put("Stage", st == null ? "" : st.get("Name"));
        f.put("Contract", c == null ? "" : c.get("Name"));
        return f;
    }

    Map<String, String> document(String id) {
        Map<String, String> m = byId(d.messages, id);
        return m != null ? m : byId(d.checkLists, id);
    }

    // ---- Prog/CabinetNew: approvals, feed read marks and chat messages
    String documents(Soap s, String sotr) {
        String client = s.get("ContactID"), doc = s.get("DocumentID");
        switch (s.name) {
            case "ZNRRefuse": case "ZNRConfirm": {
                Map<String, String> z = byId(d.znrs, doc);
                if (z == null) return text(s.name, "Документ не найден");
                String mark = s.name.equals("ZNRConfirm") ? "1" : "0", record = sotr + "!;!" + d.fio(sotr) + "!;!" + mark + "!;!" + now();
                List<String> out = new ArrayList<>();
                boolean all = mark.equals("1");
                for (String r : z.get("Negotiation").split("!!;!!")) {
                    if (r.startsWith(sotr + "!;!")) { r = record; record = null; }
                    all &= r.split("!;!")[2].equals("1");
                    out.add(r);
                }
                if (record != null) out.add(record);
                z.put("Negotiation", String.join("!!;!!", out));
                if (mark.equals("0")) {
                    z.put("Status", "Отклонена");
                    z.put("Comment", z.get("Comment") + "; причина отказа: " + s.get("Cause"));
                } else if (all) z.put("Status", "Согласована");
                return text(s.name, "OK");
            }
            case "LaModerationFiles": {
                Map<String, String> m = document(s.get("ID"));
                if (m == null) return envelope(s.name, el("result", "Не найдено ни одной записи с переданным идентификатором"));
                boolean show = s.get("Show").matches("y|true|1");
                m.put("DisplayedAK", String.valueOf(show));
                List<String> shown = new ArrayList<>();
                for (String u : s.get("URLs").split(";"))
                    if (u.endsWith(",0")) shown.add(u.substring(0, u.length() - 2));
                m.put("ShownFiles", String.join("!;!", shown));
                return envelope(s.name, el("result", show ? "Выбрано - ПОКАЗАТЬ" : "Выбрано - ИСКЛЮЧИТЬ"));
            }
            case "ReadLentaMessage":
                add(d.readMarks, "SotrID", sotr, "ContactID", client, "Date", s.get("Date"));
                markRead(client, sotr, s.get("Date"));
                return text(s.name, "OK");
            default: { // PostMessage
                if (byId(d.clients, s.get("ClientID")) == null) return text(s.name, "false");
                add(d.chat, "ClientID", s.get("ClientID"), "ContactID", s.get("ContactID"), "Text", s.get("Text"),
                        "Incoming", s.get("Incoming"), "ReadClient", s.get("ReadClient"), "ReadManager", s.get("ReadManager"),
                        "SenderFIO", s.get("SenderFIO"), "Date", s.get("Date"), "Files", String.join(";", s.all("Files")));
                return text(s.name, "true");
            }
        }
    }

    /** As the firm's backend does: the user joins Read of the client's feed items up to the date, in Firebase. */
    static void markRead(String client, final String sotr, final String date) {
        final DatabaseReference lenta = FirebaseDatabase.getInstance().getReference("ClientInfo").child(client).child("Lenta");
        lenta.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot items) {
                Map<String, Object> read = new HashMap<>();
                for (DataSnapshot item : items.getChildren()) {
                    Object was = item.child("Read").getValue();
                    if (item.getKey().compareTo(date) <= 0 && String.valueOf(item.child("Recipient").getValue()).contains(sotr)
                            && !String.valueOf(was).contains(sotr))
                        read.put("/" + item.getKey() + "/Read", was == null || was.equals("") ? sotr : was + ";" + sotr);
                }
                if (!read.isEmpty()) lenta.updateChildren(read);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    // ---- Prog/rmm: a stage's object and contract, an object's documents; comments, questionnaires (анкеты), acts and run lists
    String kde(Soap s, String sotr) {
        switch (s.name) {
            case "GetKDE": {
                Map<String, String> st = d.stage(s.get("StageID")), c = d.contractOf(st), o = d.objectOf(c);
                if (o == null) return envelope(s.name, el("Error", "Этап не найден"));
                return envelope(s.name, el("ObjectID", o.get("ID")) + el("Object", o.get("Name")) + el("ContractID", c.get("ID"))
                        + el("Contract", c.get("Name")) + el("Stage", st.get("Name")));
            }
            case "GetObjectInfo": {
                Map<String, String> o = byId(d.objects, s.get("ObjectID"));
                if (o == null) return envelope(s.name, el("Error", "Объект не найден"));
                StringBuilder sb = new StringBuilder(fields(o, "Address", "Square", "Direction", "Coordinates", "Village",
                        "District", "ArchiveClientReportsID"));
                for (Map<String, String> m : d.messages)
                    if (d.objectOf(d.contractOf(d.stage(m.get("StageID")))) == o) {
                        Map<String, String> f = akFields(m);
                        sb.append("<Rows>").append(el("DocumentID", m.get("ID"))).append(fields(f, "Date", "Stage",
                                "Contract", "MessageType")).append("</Rows>");
                    }
                for (Map<String, String> c : d.checkLists)
                    if (d.objectOf(d.contractOf(d.stage(c.get("StageID")))) == o)
                        sb.append("<Rows>").append(el("DocumentID", c.get("ID"))).append(el("Date", c.get("Date")))
                                .append(el("Stage", d.stage(c.get("StageID")).get("Name")))
                                .append(el("ViewCheckList", c.get("ViewCheckList"))).append("</Rows>");
                for (Map<String, String> f : where(d.objectFiles, "ObjectID", o.get("ID")))
                    sb.append("<Rows>").append(fields(f, "Kat1", "Kat2", "FileName", "FileLink")).append("</Rows>");
                return envelope(s.name, sb.toString());
            }
            case "ChangeComment": {
                Map<String, String> st = byId(d.stages, s.get("ObjectID"));
                if (st == null) return envelope(s.name, el("Error", "Этап не найден"));
                st.put("Comment", s.get("Comment").isEmpty() ? "none" : s.get("Comment"));
                return text(s.name, "OK");
            }
            case "DeleteProfile": {
                List<Map<String, String>> found = where(d.profiles, "FileLink", link(s.get("FileLink")));
                for (Map<String, String> p : found) p.put("State", "deleted");
                return text(s.name, found.isEmpty() ? "Анкета не найдена" : "OK");
            }
        }
        // the rest act on a stage (ParamSwitch "0") or a contract ("1")
        String sw = s.get("ParamSwitch");
        Map<String, String> target = byId(sw.equals("1") ? d.contracts : d.stages, s.get("ObjectID"));
        if (target == null) return text(s.name, sw.equals("1") ? "Договор не найден" : "Этап не найден");
        if (s.name.startsWith("Recognize")) {
            Map<String, String> p = null;
            for (Map<String, String> m : where(d.profiles, "ObjectID", target.get("ID")))
                if (!m.get("State").equals("deleted")) p = m;
            if (p == null) return envelope(s.name, el("AverageScore", "0") + el("Error", "Анкета не загружена"));
            if (s.name.equals("RecognizeProfile")) {
                p.put("State", "recognized");
                target.put("AnketaLink", p.get("FileLink"));
                target.put("AverageScore", p.get("Score"));
            }
            return envelope(s.name, el("AverageScore", p.get("Score")) + el("LinkAnketa", p.get("FileLink")));
        }
        String url = link(s.get("FileLink"));
        byte[] file = files.get(fileName(url));
        if (file == null) return text(s.name, "Файл не найден: " + url);
        if (s.name.equals("LoadDocument")) {
            target.put(sw.equals("0") && s.get("FileKind").equals("3") ? "RunListLink" : "ActLink", url);
            return text(s.name, url);
        }
        // LoadProfileConfirmation: the questionnaire waits for recognition; its score comes from the scan
        int sum = 0;
        for (byte b : file) sum += b & 0xff;
        add(d.profiles, "FileLink", url, "ParamSwitch", sw, "ObjectID", target.get("ID"), "SotrID", sotr,
                "State", "loaded", "Score", (30 + sum % 21) / 10 + "." + (30 + sum % 21) % 10);
        return text(s.name, "\u041e\u041a");
    }

    /** A file URL as sent (PhotosSending hands out URL-encoded ones) in plain form. */
    static String link(String url) {
        try {
            return url.startsWith("http%3A") || url.startsWith("https%3A") ? URLDecoder.decode(url, "UTF-8") : url;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String fileName(String url) {
        String p = url.replaceAll("[?#].*$", "");
        try {
            return URLDecoder.decode(p.substring(p.lastIndexOf('/') + 1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- archiveclientnew: lists for the message, visit and brigade screens
    String lists(Soap s) {
        StringBuilder sb = new StringBuilder();
        switch (s.name) {
            case "GetBrigadirList":
                for (Map<String, String> b : d.brigadirs) sb.append("<Rows>").append(fields(b, "ID", "Name", "Phone")).append("</Rows>");
                break;
            case "GetProrabList":
                for (Map<String, String> p : d.prorabs)
                    sb.append("<Rows>").append(el("ID", p.get("ID"))).append(el("Name", d.fio(p.get("ID")))).append("</Rows>");
                break;
            case "GetBusinessUnit":
                for (Map<String, String> b : d.businessUnits) sb.append("<Rows>").append(fields(b, "ID", "Name")).append("</Rows>");
                break;
            case "GetCheckListType": case "GetCheckListTypeMarketing":
                for (Map<String, String> t : where(d.checkListTypes, "Marketing", String.valueOf(s.name.endsWith("Marketing"))))
                    sb.append("<Rows>").append(fields(t, "ID", "Name", "Parent", "ShowMaterialsEconomy")).append("</Rows>");
                break;
            case "GetStatus": {
                Map<String, String> st = d.stage(s.get("StageID"));
                if (st == null) return envelope(s.name, el("Error", "Этап не найден"));
                for (Map<String, String> t : d.messageTypes)
                    sb.append("<Type>").append(fields(t, "ID", "Name")).append(el("IsValid",
                            String.valueOf((";" + t.get("Statuses") + ";").contains(";" + st.get("Status") + ";")))).append("</Type>");
                break;
            }
            default: { // GetCheckListStructureWithType, GetCheckListStructureITN: "id;parent;group;name|..."
                String structure = d.checkListStructures.get(s.get("CheckListType"));
                return text(s.name, structure != null ? structure : "Не найден вид чек-листа " + s.get("CheckListType"));
            }
        }
        return envelope(s.name, sb.toString());
    }

    // ---- archiveclientnew: check lists, object messages, tasks, brigadirs, coordinates
    String archive(Soap s) {
        Map<String, String> u = userByLogin(s.get("UserID"));
        switch (s.name) {
            case "SendCheckList": case "SendCheckListSeb": case "SendCheckListITN": {
                Map<String, String> st = d.stage(s.get("StageID"));
                String typeId = s.name.equals("SendCheckList") ? "ПТ" : s.name.equals("SendCheckListSeb") ? "СЭБ" : s.get("CheckListType");
                Map<String, String> type = byId(d.checkListTypes, typeId);
                String structure = d.checkListStructures.get(typeId);
                if (u == null) return text(s.name, "OK. Ошибка: пользователь " + s.get("UserID") + " не найден");
                // a marketing visit (contract and stage "000") goes with a marketing kind of check list and no stage
                boolean marketing = "000".equals(s.get("StageID")) && type != null && type.get("Marketing").equals("true");
                if (st == null && !marketing || byId(d.clients, s.get("ClientID")) == null)
                    return text(s.name, "OK. Ошибка: не найден клиент или этап");
                if (structure == null) return text(s.name, "OK. Ошибка: не найден вид чек-листа " + typeId);
                StringBuilder positions = new StringBuilder();
                for (String kind : new String[]{"Positions", "PositionsITN"})
                    for (Map<String, String> p : s.rows(kind)) {
                        if (!("|" + structure).contains("|" + p.get("ID") + ";"))
                            return text(s.name, "OK. Ошибка: неизвестная позиция " + p.get("ID"));
                        positions.append(p.get("ID")).append(':').append(p.get("Checked")).append(':')
                                .append(p.get("NotUsed")).append(':').append(p.get("Comment")).append(';');
                    }
                List<String> urls = new ArrayList<>(), comments = new ArrayList<>(), missing = new ArrayList<>();
                for (String f : s.all("Files")) {
                    urls.add(link(f.replaceAll("#.*$", "")));
                    comments.add(f.contains("#") ? f.substring(f.indexOf('#') + 1) : "");
                    if (!files.containsKey(fileName(urls.get(urls.size() - 1)))) missing.add(urls.get(urls.size() - 1));
                }
                String id = Data.nextId(d.checkLists, "chk");
                add(d.checkLists, "ID", id, "ClientID", s.get("ClientID"), "StageID", marketing ? "000" : st.get("ID"), "Date", now(),
                        "ViewCheckList", type != null ? type.get("Name") : typeId, "CheckListType", typeId,
                        "Adopted", s.get("Accepted"), "Final", s.name.endsWith("ITN") ? s.get("Final") : "none",
                        "ResponsibleID", u.get("ID"), "StartExploring", s.get("DateStart"), "EndExploring", s.get("DateEnd"),
                        "Conditions", s.get("Conditions"), "ProrabID", s.get("ProrabID"), "BrigadirID", s.get("BrigadirID"),
                        "NoBrigade", s.get("NoBrigade"), "DateInfoList", s.get("DateInfoList"),
                        "DateCorpLetter", s.get("DateCorpLetter"), "Positions", positions.toString(),
                        "Files", String.join("!;!", urls), "FilesComment", String.join("!;!", comments),
                        "Comment", s.get("Comments"), "QuestionsContact", s.get("ClientQuestions"),
                        "WishesContact", s.get("ClientWishes"), "CommentsBuilders", s.get("WorkerComments"),
                        "CommentsStage", s.get("OtherComments"), "GPS", s.get("GPS_N") + " " + s.get("GPS_E"),
                        "DrivingDirections", String.join("!;!", s.all("DrivingDirections")),
                        "ActSpot", String.join("!;!", s.all("ActSpot")), "BusinessUnit", s.get("BusinessUnit"),
                        "CheckOnTheObject", s.get("CheckOnTheObject"), "CodeProject", s.get("CodeProject"),
                        "Speed", s.get("Speed"), "Quality", s.get("Quality"), "Culture", s.get("Culture"),
                        "ProvidedProrab", s.get("ProvidedProrab"), "ProvidedBrigadir", s.get("ProvidedBrigadir"),
                        "MaterialsEconomy", s.get("MaterialsEconomy"));
                if (!missing.isEmpty()) return text(s.name, "Документ создан, но не загружены файлы: " + String.join(", ", missing));
                return text(s.name, "OK. Создан документ Чек-лист № " + id);
            }
            case "TransferData": {
                Map<String, String> client = byId(d.clients, s.get("Client", "ID")), st = d.stage(s.get("Stage", "ID"));
                Map<String, String> type = byId(d.messageTypes, s.get("Type", "ID")), c = d.contractOf(st);
                if (u == null) return text(s.name, "IcomingData.UserID: пользователь " + s.get("UserID") + " не найден");
                if (client == null || st == null || type == null)
                    return text(s.name, "Выбранный клиент, этап или вид сообщения не найден");
                if (!d.objectOf(c).get("ClientID").equals(client.get("ID"))
                        || !(s.get("Contract", "ID").isEmpty() || s.get("Contract", "ID").equals(c.get("ID"))))
                    return text(s.name, "Выбранный этап не относится к договору клиента");
                List<String> urls = new ArrayList<>();
                for (Map<String, String> f : s.rows("Files")) urls.add(link(f.get("Name")));
                String id = Data.nextId(d.messages, "ak");
                add(d.messages, "ID", id, "ClientID", client.get("ID"), "StageID", st.get("ID"), "Date", now(),
                        "MessageType", type.get("Name"), "AuthorID", u.get("ID"), "ForemanID", st.get("Producer"),
                        "BrigadierID", st.get("Brigadier"), "ManagerClientID", mainManager(client.get("ID")),
                        "DateCheckIn", now(), "Message", s.get("Substance"), "LinksFiles", String.join("!;!", urls),
                        "DisplayedAK", "false");
                Map<String, String> task = byId(d.tasks, s.get("Stage", "ID"));
                if (type.get("ID").equals(ZAEZD) && task != null && task.get("Type").endsWith("ZaezdBrigady")) {
                    task.put("Done", "true");
                    st.put("Status", "В работе");
                }
                return text(s.name, "Сообщение отправлено. Создан документ " + id);
            }
            case "ExecuteTask": {
                Map<String, String> task = byId(d.tasks, s.get("Task", "ID"));
                if (task == null || task.get("Done").equals("true")) return text(s.name, "Задача не найдена или уже выполнена");
                if (task.get("Type").equals("Task_StageStart_SetBrigadir")) {
                    Map<String, String> b = byId(d.brigadirs, s.get("BrigadirID"));
                    if (b == null) return text(s.name, "Бригадир не найден");
                    byId(d.stages, task.get("StageID")).put("Brigadier", b.get("ID"));
                    if (!s.get("BrigadirPhone").isEmpty() && !s.get("BrigadirPhone").equals(b.get("Phone"))) {
                        b.put("Phone", s.get("BrigadirPhone"));
                        b.put("Updated", now());
                    }
                }
                task.put("Done", "true");
                task.put("ExecutedBy", s.get("UserID"));
                return text(s.name, "OK");
            }
            case "NewBrigadir": {
                if (s.get("Name").isEmpty() || s.get("Phone").replaceAll("\\D", "").length() < 10)
                    return envelope(s.name, el("Error", "Не заполнены имя или телефон бригадира"));
                String id = Data.nextId(d.brigadirs, "brig");
                add(d.brigadirs, "ID", id, "Name", s.get("Name"), "Phone", s.get("Phone"),
                        "Foto", "https://foto.photohost.example/files/avatar-grey.png", "Updated", now());
                return text(s.name, id);
            }
            case "UpdateGPS": {
                Map<String, String> o = byId(d.objects, s.get("IDObject"));
                if (o == null) return text(s.name, "Объект не найден");
                if (!s.get("GPS_N").matches("-?\\d+(\\.\\d+)?") || !s.get("GPS_E").matches("-?\\d+(\\.\\d+)?"))
                    return text(s.name, "Неверные координаты");
                o.put("Coordinates", s.get("GPS_N") + " " + s.get("GPS_E"));
                return text(s.name, "OK");
            }
            case "ChangeOfDetails": {
                Map<String, String> c = byId(d.checkLists, s.get("IDDoc"));
                if (c == null) return text(s.name, "Документ не найден");
                c.put("Final", s.get("Final"));
                return text(s.name, "OK");
            }
            default: { // SendFilesInCheckList
                Map<String, String> c = byId(d.checkLists, s.get("IDDoc"));
                if (c == null) return text(s.name, "Документ не найден");
                List<String> urls = new ArrayList<>();
                for (Map<String, String> f : s.rows("Files")) urls.add(link(f.get("Name")));
                c.put("Files", (c.get("Files").isEmpty() ? "" : c.get("Files") + "!;!") + String.join("!;!", urls));
                return text(s.name, "OK");
            }
        }
    }

    // ---- LKWsdl: one chunk of a photo upload; the last chunk stores the file and answers its URL
    String upload(Soap s) {
        String name = s.get("name"), key = s.get("sender") + "/" + name;
        int num = Integer.parseInt(s.get("packnum")), all = Integer.parseInt(s.get("packall"));
        byte[] bytes = Base64.getMimeDecoder().decode(s.get("data"));
        if (num < 1 || num > all || !md5(bytes).equalsIgnoreCase(s.get("md5c"))) return envelope(s.name, el("status", "ERROR"));
        byte[][] parts = chunks.get(key);
        if (parts == null || parts.length != all) chunks.put(key, parts = new byte[all][]);
        parts[num - 1] = bytes;
        if (num < all) return envelope(s.name, el("status", "OK"));
        chunks.remove(key);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            if (p == null) return envelope(s.name, el("status", "ERROR"));
            out.write(p, 0, p.length);
        }
        files.put(name, out.toByteArray());
        add(d.uploads, "Name", name, "Sender", s.get("sender"));
        try {
            return envelope(s.name, el("status", "OK") + el("path_href", base + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
