// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging; Maven
// Central serves it only in AndroidX-era versions): a plain Service. Started with an intent (action
// com.google.firebase.MESSAGING_EVENT) whose string extras are the message's data, it hands a
// RemoteMessage to onMessageReceived on a worker thread; a test may also call onMessageReceived directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Map<String, String> data = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) data.put(key, String.valueOf(value));
            }
        }
        new Thread("FirebaseMessagingService") {
            @Override
            public void run() {
                try {
                    onMessageReceived(new RemoteMessage(data));
                } finally {
                    stopSelf(startId);
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
