/*
 * Static wrapper around the private SharedPreferences file "IBSEmployee", holding a first-run
 * flag, login and password, a push token, three update-type values and the image grid column
 * count. init must run first: it needs RunningParams.getMainContext() and creates the shared
 * settings and editor that every other method dereferences. Setters write through one shared
 * Editor and use apply, which writes to disk asynchronously.
 */
package ru.torledex.rszone;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * глобальные параметры приложения
 */
public class GlobalParams extends Application {

    private static SharedPreferences settings;
    static SharedPreferences.Editor settingsEditor;
    private static String PREF_NAME = "IBSEmployee";
    private static String PREF_FIRST = "isFirstStart";
    private static String PREF_DATE_UPDATE1 = "dateType1";
    private static String PREF_DATE_UPDATE2 = "dateType2";
    private static String PREF_DATE_UPDATE3 = "dateType3";
    private static String LOGIN = "login";
    private static String PASSWORD = "password";
    private static String APPID = "appID";
    /**
     * This string is the preference key, not a stored value; the column count is saved under the
     * key "3".
     */
    private static String IMAGE_GRID_COLLUMS = "3";
    public static String Global_IDSotr = null;

    /**
     * Returns "" when nothing was stored. The catch only logs and repeats the same read, so a null
     * settings throws again from there.
     */
    public static String getImageGridCollums() {
        try{
            return settings.getString(IMAGE_GRID_COLLUMS, "");
        }catch(Exception ex){
            Helper.logException(ex);
            return settings.getString(IMAGE_GRID_COLLUMS, "");
        }
    }
    public static void setImageGridCollums(String v) {
        settingsEditor.putString(IMAGE_GRID_COLLUMS, v);
        settingsEditor.apply();
    }

    public static void init() {
        settings = RunningParams.getMainContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
    }

    public static boolean isFirstRun() {
        return settings.getBoolean(PREF_FIRST, true);
    }

    public static void noFirstRun() {
        settingsEditor.putBoolean(PREF_FIRST, false);
        settingsEditor.apply();
    }

    /**
     * Removes only the credentials; the first-run flag, token and other values are kept.
     */
    public static void clearSettings() {
        settings.edit().remove(LOGIN).apply();
        settings.edit().remove(PASSWORD).apply();
    }

    /**
     * Each getter's default equals what its setter writes ("2", "3", "4"), so the result is the
     * same whether or not the setter has run.
     */
    public static String getDateUpdateType1() {
        return settings.getString(PREF_DATE_UPDATE1, "2");
    }
    public static void setDateUpdateType1() {
        settingsEditor.putString(PREF_DATE_UPDATE1,"2");
        settingsEditor.apply();
    }
    public static String getDateUpdateType2() {
        return settings.getString(PREF_DATE_UPDATE2, "3");
    }
    public static void setDateUpdateType2() {
        settingsEditor.putString(PREF_DATE_UPDATE2,"3");
        settingsEditor.apply();
    }

    public static String getDateUpdateType3() {
        return settings.getString(PREF_DATE_UPDATE3, "4");
    }

    public static void setDateUpdateType3() {
        settingsEditor.putString(PREF_DATE_UPDATE3,"4");
        settingsEditor.apply();
    }



    public static void setLoginPassword(String login, String password) {
        settingsEditor.putString(LOGIN, login);
        settingsEditor.putString(PASSWORD, password);
        settingsEditor.apply();
    }

    public static void setToken(String token) {
        settingsEditor.putString(APPID, token);
        settingsEditor.apply();
    }

    public static String getToken() {
        return settings.getString(APPID, "");
    }

    public static String getLogin() {
        // Unlike the other readers, this one fails with an explicit message when init has not run.
        if (settings == null) {
            throw new NullPointerException("GlobalParams.settings is null");
        }
        return settings.getString(LOGIN, "");
    }

    /**
     * Returns an empty list when no login was saved, otherwise exactly two items: login, then
     * password ("" if no password was stored).
     */
    public static List<String> getLoginPassword() {

        List<String> list = new ArrayList<>();
        if (settings.contains(LOGIN)) {
            list.add(settings.getString(LOGIN, ""));
            list.add(settings.getString(PASSWORD, ""));
        }
        return list;

    }


}
