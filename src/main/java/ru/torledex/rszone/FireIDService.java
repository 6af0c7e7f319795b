/*
 * Handles a Firebase token refresh by asking ContentProvider to resend the token, but only when an
 * employee ID (RunningParams.IDSotr) is set.
 */
package ru.torledex.rszone;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

/**
 *  класс для получении токена устройства
 */


public class FireIDService extends FirebaseInstanceIdService {


    @Override

    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.e("Not", "Refreshed token received");

        // When IDSotr is null or empty, nothing is sent for this refresh.
        if (!TextUtils.isEmpty(RunningParams.IDSotr)) {
            sendRegistrationToServer(refreshedToken);
        }
    }

    private void sendRegistrationToServer(String token) {
        try {
            ContentProvider.rfreshToken();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
