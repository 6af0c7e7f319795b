/*
 * Holds process-wide session state for the current employee and the selected client in mutable
 * static fields that any code can read or write. Nothing here is persisted, so all values are lost
 * when the process ends. AppID, clientID and exit start as empty strings, and every other field
 * starts as null until assigned.
 */
package ru.torledex.rszone;

import android.content.Context;

import java.util.List;

import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Contact;

public class RunningParams {
    public static String post;
    public static String FIO;
    public static String Foto;
    public static String IDSotr;
    public static List<String> listEvents;
    public static String AppID = "";
    // последний зашедший пользователь
    static  public  String clientID = "";
    // свойства выбранного клиента
    public static String clientPhoto;
    public static String clientName;
    public static Contact clienContact;
    // переданные параметры для входа
    public static ClientInfo clientInfo;
    // переданные параметры для to-do
    public static ClientInfo infoInClient;
    // для обработки позвращаться ли
    public static String exit="";

    public static String SeansKey;

    /**
     * Package-private, so code outside this package has to use the accessor pair below; it holds
     * whatever Context was last passed in.
     */
    static Context mainContext;

    public static void setMainContext(Context packageContext) {
        mainContext = packageContext;
    }
    public static Context getMainContext(){
        return  mainContext;
    }
}
