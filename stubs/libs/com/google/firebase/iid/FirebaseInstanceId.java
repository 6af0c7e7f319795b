// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID; Maven Central serves it
// only at versions without the synchronous getToken): a random token made once on the device and kept in
// the application's SharedPreferences. When it is made, the INSTANCE_ID_EVENT service of the app is told.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final String KEY = "token";
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Never null. Before the application exists the token lives in this process only, and is kept once it does. */
    public synchronized String getToken() {
        Context app = application();
        SharedPreferences prefs = app == null ? null : app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        if (token == null && prefs != null) token = prefs.getString(KEY, null);
        if (token == null) token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        if (prefs != null && !prefs.contains(KEY)) {
            prefs.edit().putString(KEY, token).apply();
            try {
                app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()));
            } catch (RuntimeException e) {
                // a service may not be started from the background; the token is read again at login
            }
        }
        return token;
    }

    /** The application context, reached without naming the app. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
