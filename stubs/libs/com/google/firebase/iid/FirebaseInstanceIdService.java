// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID; Maven Central
// serves it only at versions that no longer have this class): a plain Service that, when started (action
// com.google.firebase.INSTANCE_ID_EVENT, sent by FirebaseInstanceId when it makes the token), calls
// onTokenRefresh on a worker thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread("FirebaseInstanceIdService") {
            @Override
            public void run() {
                try {
                    onTokenRefresh();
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
