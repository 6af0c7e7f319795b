/*
 * Broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package ru.torledex.rszone.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartServiceReceiver extends BroadcastReceiver {

    private static final String TAG = "RestartServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
