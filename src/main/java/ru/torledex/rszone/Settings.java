/*
 * Defines preference key names and typed getters and setters over the app's default
 * SharedPreferences. Every call looks the preferences up again through App.getAppContext(). The
 * setters commit synchronously, so a later get sees the new value.
 */
package ru.torledex.rszone;

import android.preference.PreferenceManager;

public class Settings {
    public static final String USE_CAMERA_FLASH = "use_camera_flash";
    public static final String USE_HORIZONTAL_LEVEL = "pref_use_horizontal_level";
    public static final String USE_VERTICAL_LEVEL = "pref_use_vertical_level";
    public static final String OVERLAY_AXIS = "pref_overlay_axis";
    public static final String PHOTO_EDITOR_COLOR = "photo_editor_color";
    public static final String PHOTO_EDITOR_BRUSH_SIZE = "photo_editor_brush_size";
    public static final String PHOTO_EDITOR_TEXT_SIZE = "photo_editor_text_size";
    public static final String PHOTO_EDITOR_LINE_SIZE = "photo_editor_line_size";
    public static final String PHOTO_EDITOR_ARROW_SIZE = "photo_editor_arrow_size";
    public static final String PHOTO_EDITOR_RECTANGLE_SIZE = "photo_editor_rectangle_size";
    public static final String USE_FOTO_DATE = "use_photo_date";

    /**
     * Returns defaultVal when the key is absent; a key stored with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public static boolean getBoolean(String key, boolean defaultVal){
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getBoolean(key, defaultVal);
    }

    public static int getInt(String key, int defaultVal){
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getInt(key, defaultVal);
    }

    /**
     * commit() blocks until the write is done, so avoid calling it on a hot path.
     */
    public static void setInt(String key, int val){
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .edit()
                .putInt(key, val)
                .commit();
    }

    public static void setBoolean(String key, boolean value){
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .edit()
                .putBoolean(key, value)
                .commit();
    }
}
