/*
 * Keeps the signed-in user's messages as JSON strings in a SharedPreferences file named after the
 * login, and calibration floats in a "global" file shared by all logins. There are three lists:
 * plain messages, check-list messages and ITN check-list messages. Every read loads and parses a
 * whole list, and every change writes the whole list back with a blocking commit. The query
 * methods merge and filter these lists and sort the result newest first. The update and remove
 * methods keep a uuid in one list by deleting it from another.
 */
package ru.torledex.rszone;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Message;

@SuppressWarnings("all")
public class LocalStorage {
    /**
     * Set once, when the class is initialised, so App.getAppContext() must already return a
     * context the first time LocalStorage is used.
     */
    private static final Context _context = App.getAppContext();

    /**
     * The file name is read from GlobalParams on every call, so each login has its own lists, and
     * a login change between a read and a write sends the write to a different file.
     */
    private static SharedPreferences getPreferences(){
        return _context.getSharedPreferences(GlobalParams.getLogin(), Context.MODE_PRIVATE);
    }

    private static SharedPreferences getGlobalPreferences(){
        return _context.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getPreferencesEditor(){
        return getPreferences().edit();
    }

    private static SharedPreferences.Editor getGlobalPreferencesEditor(){
        return getGlobalPreferences().edit();
    }

    /**
     * Serialises the list with a default Gson and overwrites the whole value under the given key;
     * commit() writes synchronously before returning.
     */
    private static <E>void writeList(String name, List<E> list){
        String s = new Gson().toJson(list);
        getPreferencesEditor().putString(name, s).commit();
    }

    public static void writeMessagesList(List<Message> messages){
        writeList("messages", messages);
    }

    public static void writeCheckListMessagesList(List<CheckListMessage> messages){
        writeList("checkListMessages", messages);
    }
    public static void writeCheckListMessagesListITN(List<CheckListMessageITN> mesages){
        writeList("checkListMessagesITN", mesages);
    }

    /**
     * A missing key gives "", which Gson parses to null, so a user with no saved messages gets an
     * empty mutable list.
     */
    public static List<Message> getMessagesList(){
        List<Message> messages;
        String s = getPreferences().getString("messages", "");
        try {
            Gson gson = new Gson();
            messages = gson.fromJson(s, new TypeToken<List<Message>>() {
            }.getType());
            if (messages == null) {
                messages = new ArrayList<>();
            }
        }
        catch(Exception ex){
            // The first parse failure is logged, then the same string is parsed again with the
            // lenient date handling below.
            Helper.logException(ex);
            // Retry with dates that cannot be parsed dropped to null
            GsonBuilder gsonb = new GsonBuilder();
            // This adapter returns null for every Date, not only for ones that fail to parse, so
            // every date in the list comes back null on this path.
            gsonb.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return null;
                }
            });
            Gson gson = gsonb.create();
            // A failure here is not caught and reaches the caller.
            messages = gson.fromJson(s, new TypeToken<List<Message>>() {
            }.getType());
            if (messages == null) {
                messages = new ArrayList<>();
            }
        }
        return messages;
    }

    /**
     * Works like getMessagesList under the "checkListMessages" key, but the first parse failure is
     * not logged.
     */
    public static List<CheckListMessage> getCheckListMessagesList(){
        List<CheckListMessage> messages;
        String s = getPreferences().getString("checkListMessages", "");
        try{
            Gson gson = new Gson();
            messages = gson.fromJson(s, new TypeToken<List<CheckListMessage>>(){}.getType());
            if(messages == null) {
                messages = new ArrayList<>();
            }
        }
        catch(Exception ex){
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return null;
                }
            });
            Gson gson = gsonb.create();
            messages = gson.fromJson(s, new TypeToken<List<CheckListMessage>>(){}.getType());
            if(messages == null) {
                messages = new ArrayList<>();
            }
        }
        return messages;
    }
    /**
     * Same two-step parse as the check-list reader, under the "checkListMessagesITN" key.
     */
    public static List<CheckListMessageITN> getCheckListMessagesListITN(){
        List<CheckListMessageITN> messages;
        String s = getPreferences().getString("checkListMessagesITN", "");
        try{
            Gson gson = new Gson();
            messages = gson.fromJson(s, new TypeToken<List<CheckListMessageITN>>(){}.getType());
            if(messages == null) {
                messages = new ArrayList<>();
            }
        }
        catch(Exception ex){
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return null;
                }
            });
            Gson gson = gsonb.create();
            messages = gson.fromJson(s, new TypeToken<List<CheckListMessageITN>>(){}.getType());
            if(messages == null) {
                messages = new ArrayList<>();
            }
        }
        return messages;
    }

    /**
     * Sorts in place, newest first: with dates 10 and 20 ms, compare(m1=10, m2=20) is
     * Long.compare(20, 10) = 1, so the result is [20, 10]. Any exception from the comparator, such
     * as a null date, is logged and not rethrown.
     */
    public static void sortMessagesList(List<Message> messages){
        try {
            Collections.sort(messages, new Comparator<Message>() {
                @Override
                public int compare(Message m1, Message m2) {
                    return Long.compare(m2.getDate().getTime(), m1.getDate().getTime());
                }
            });
        }
        catch(Exception ex){
            Helper.logException(ex);
        }
    }

    /**
     * Collects messages that are neither sent nor drafts from the plain and check-list lists; the
     * ITN list is not read here.
     */
    public static List<Message> getNotSentList(){
        List<Message> messages = getMessagesList();
        List<CheckListMessage> checkListMessages = getCheckListMessagesList();
        List<Message> result = new ArrayList<>();
        for(Message m : messages){
            if(!m.isSent() && !m.isDraft()){
                result.add(m);
            }
        }
        for(Message m : checkListMessages){
            if(!m.isSent() && !m.isDraft()){
                result.add(m);
            }
        }
        sortMessagesList(result);
        return result;
    }
    /**
     * Same outbox filter as getNotSentList, applied only to the ITN list.
     */
    public static List<Message> getNotSentListITN(){
        List<CheckListMessageITN> checkListMessages = getCheckListMessagesListITN();
        List<Message> result = new ArrayList<>();
        for(Message m : checkListMessages){
            if(!m.isSent() && !m.isDraft()){
                result.add(m);
            }
        }
        sortMessagesList(result);
        return result;
    }

    /**
     * Drafts are unsent messages with the draft flag set; the plain and check-list lists are
     * merged, and ITN is left out.
     */
    public static List<Message> getDraftList(){
        List<Message> messages = getMessagesList();
        List<CheckListMessage> checkListMessages = getCheckListMessagesList();
        List<Message> result = new ArrayList<>();
        for(Message m : messages){
            if(!m.isSent() && m.isDraft()){
                result.add(m);
            }
        }
        for(Message m : checkListMessages){
            if(!m.isSent() && m.isDraft()){
                result.add(m);
            }
        }
        sortMessagesList(result);
        return result;
    }
    /**
     * Draft filter applied only to the ITN list.
     */
    public static List<Message> getDraftListITN(){
        List<CheckListMessageITN> checkListMessages = getCheckListMessagesListITN();
        List<Message> result = new ArrayList<>();
        for(Message m : checkListMessages){
            if(!m.isSent() && m.isDraft()){
                result.add(m);
            }
        }
        sortMessagesList(result);
        return result;
    }

    /**
     * Looks in the plain list first, then the check-list list, and returns the first uuid match or
     * null; the ITN list is not searched. Each stored message needs a non-null uuid, or the equals
     * call throws.
     */
    public static Message getMessage(String uuid){
        for(Message m : getMessagesList()){
            if(m.getUuid().equals(uuid)){
                return m;
            }
        }
        for(CheckListMessage m : getCheckListMessagesList()){
            if(m.getUuid().equals(uuid)){
                return m;
            }
        }

        return null;
    }

    /**
     * Insert-or-replace keyed by uuid in the list that matches the message's runtime type. A
     * replacement keeps its position and returns at once. A new entry goes to the front and is
     * then removed from the other list, so a message whose type changed moves between lists. Only
     * the first match is replaced or removed.
     */
    public static void updateOrAddMessage(Message message)
    {
        if(message instanceof CheckListMessage)
        {
            List<CheckListMessage> list = getCheckListMessagesList();
            CheckListMessage clm = (CheckListMessage)message;
            for(int i = 0; i < list.size(); i++)
            {
                if(list.get(i).getUuid().equals(clm.getUuid()))
                {
                    list.set(i, clm);
                    writeCheckListMessagesList(list);
                    return;
                }
            }
            // Index 0 keeps the most recent insertion first in storage.
            list.add(0, clm);
            writeCheckListMessagesList(list);
            // Reached only when the uuid was not already in the check-list list; it drops a plain
            // copy of the same uuid.
            List<Message> list2 = getMessagesList();
            for(int i =0; i < list2.size(); i++)
            {
                if(list2.get(i).getUuid().equals(message.getUuid()))
                {
                    list2.remove(i);
                    writeMessagesList(list2);
                    return;
                }
            }
        }
        else
            {
                List<Message> list = getMessagesList();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getUuid().equals(message.getUuid())) {
                        list.set(i, message);
                        writeMessagesList(list);
                        return;
                    }
                }
                list.add(0, message);
                writeMessagesList(list);
                // Reached only for a new plain message; it drops a check-list copy with the same
                // uuid.
                List<CheckListMessage> list2 = getCheckListMessagesList();
                for(int i = 0; i < list2.size(); i++)
                {
                    if(list2.get(i).getUuid().equals(message.getUuid()))
                    {
                        list2.remove(i);
                        writeCheckListMessagesList(list2);
                        return;
                    }
                }
            }
    }

    /**
     * ITN counterpart of updateOrAddMessage. ITN messages go to the ITN list and, when new, are
     * removed from the plain list. Any other message goes to the plain list and, when new, is
     * removed from the check-list list. The ITN list is never cleared on that second path.
     */
    public static void updateOrAddMessageITN(Message message)
    {
        if(message instanceof CheckListMessageITN)
        {
            List<CheckListMessageITN> list = getCheckListMessagesListITN();
            CheckListMessageITN clm = (CheckListMessageITN)message;
            for(int i = 0; i < list.size(); i++)
            {
                if(list.get(i).getUuid().equals(clm.getUuid()))
                {
                    list.set(i, clm);
                    writeCheckListMessagesListITN(list);
                    return;
                }
            }
            list.add(0, clm);
            writeCheckListMessagesListITN(list);
            List<Message> list2 = getMessagesList();
            for(int i =0; i < list2.size(); i++)
            {
                if(list2.get(i).getUuid().equals(message.getUuid()))
                {
                    list2.remove(i);
                    writeMessagesList(list2);
                    return;
                }
            }
        }
        else
        {
            List<Message> list = getMessagesList();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getUuid().equals(message.getUuid())) {
                    list.set(i, message);
                    writeMessagesList(list);
                    return;
                }
            }
            list.add(0, message);
            writeMessagesList(list);
            List<CheckListMessage> list2 = getCheckListMessagesList();
            for(int i = 0; i < list2.size(); i++)
            {
                if(list2.get(i).getUuid().equals(message.getUuid()))
                {
                    list2.remove(i);
                    writeCheckListMessagesList(list2);
                    return;
                }
            }
        }
    }

    public  static void removeMessage(Message message){
        removeMessage(message.getUuid());
    }
    /**
     * Checks the plain, check-list and ITN lists in that order, removes only the first match and
     * stops. Only the list that held the match is rewritten. A null uuid matches nothing, because
     * equals(null) is false.
     */
    public static void removeMessage(String uuid){
        List<Message> messages = getMessagesList();
        for(int i = 0; i < messages.size(); i++){
            if(messages.get(i).getUuid().equals(uuid)){
                messages.remove(i);
                writeMessagesList(messages);
                return;
            }
        }
        List<CheckListMessage> clist = getCheckListMessagesList();
        for(int i =0; i < clist.size(); i++){
            if(clist.get(i).getUuid().equals(uuid)){
                clist.remove(i);
                writeCheckListMessagesList(clist);
                return;

            }
        }
        List<CheckListMessageITN> clist1 = getCheckListMessagesListITN();
        for(int i =0; i < clist1.size(); i++){
            if(clist1.get(i).getUuid().equals(uuid)){
                clist1.remove(i);
                writeCheckListMessagesListITN(clist1);
                return;
            }
        }
    }

    /**
     * The constant names themselves are the storage keys, through toString().
     */
    public enum CalibrationOrientation{ORIENTATION_0, ORIENTATION_90, ORIENTATION__90}

    public static void setCalibrationParam(CalibrationOrientation orientation, float value){
        // Stored in the "global" file, so the value is shared by every login on the device.
        getGlobalPreferencesEditor().putFloat(orientation.toString(), value).commit();
    }
    public static float getCalibrationParam(CalibrationOrientation orientation){
        // Returns 0 when no value has been saved for that orientation.
        return getGlobalPreferences().getFloat(orientation.toString(), 0);
    }
}
