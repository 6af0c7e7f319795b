/*
 * Stand-in for the data behind the firm's 1C services (the database those SOAP services answer from). It is
 * loaded from stubs/server-data.json: every record is a flat map of field name -> text, named as the app's
 * parsers and the Firebase tree name them; links between records go by ID fields (ClientID, ObjectID, ...).
 * The lists at the end are filled by the requests the app sends.
 */
package firmserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {
    public List<Map<String, String>> users, employees, brigadirs, prorabs, businessUnits, clients, responsibles,
            subscriptions, objects, objectFiles, contracts, stages, tasks, messages, checkLists, znrs, messageTypes,
            checkListTypes, calls;
    public Map<String, String> checkListStructures;
    // written by the app's requests
    public List<Map<String, String>> chat = new ArrayList<>(),
            readMarks = new ArrayList<>(), callsPlaced = new ArrayList<>(), profiles = new ArrayList<>(),
            sms = new ArrayList<>(), uploads = new ArrayList<>();

    public static Data load(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Data.class);
        }
    }

    /** The record of the list with this ID, or null. */
    public static Map<String, String> byId(List<Map<String, String>> list, String id) {
        for (Map<String, String> m : list) if (m.get("ID") != null && m.get("ID").equals(id)) return m;
        return null;
    }

    /** All records of the list whose field equals the value. */
    public static List<Map<String, String>> where(List<Map<String, String>> list, String field, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : list) if (value != null && value.equals(m.get(field))) out.add(m);
        return out;
    }

    /** A new record with fields given as name, value pairs, added to the list. */
    public static Map<String, String> add(List<Map<String, String>> list, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        list.add(m);
        return m;
    }

    /** The next free ID of the form prefix-NNNN in the list. */
    public static String nextId(List<Map<String, String>> list, String prefix) {
        int n = list.size() + 1;
        while (byId(list, String.format("%s-%04d", prefix, n)) != null) n++;
        return String.format("%s-%04d", prefix, n);
    }

    // joins used by several answers
    public String fio(String employeeId) {
        Map<String, String> e = byId(employees, employeeId);
        if (e != null) return e.get("FIO");
        Map<String, String> b = byId(brigadirs, employeeId);
        return b == null ? "" : b.get("Name");
    }

    public Map<String, String> contractOf(Map<String, String> stage) {
        return stage == null ? null : byId(contracts, stage.get("ContractID"));
    }

    public Map<String, String> objectOf(Map<String, String> contract) {
        return contract == null ? null : byId(objects, contract.get("ObjectID"));
    }

    /** The stage with this ID; a task ID stands for its stage (the app sends task IDs where stage IDs go). */
    public Map<String, String> stage(String id) {
        Map<String, String> s = byId(stages, id);
        Map<String, String> t = byId(tasks, id);
        return s != null || t == null ? s : byId(stages, t.get("StageID"));
    }
}
