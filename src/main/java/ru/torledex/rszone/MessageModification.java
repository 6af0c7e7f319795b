/*
 * Builds a modified copy of a message's text by appending the app's last known latitude and
 * longitude. The original text is left unchanged.
 */
package ru.torledex.rszone;

import android.location.Location;
import android.util.Log;

import ru.torledex.rszone.data.Message;

public class MessageModification {
    private static final String TAG = "AK_MESSAGE_MODIFICATION";

    public static void addGpsInfo(Message message) {
        String text = message.getText();

        Location lastLocation = App.getLastLocation();

        if (lastLocation != null) {
            // Appends a Russian line meaning "The message was sent from the point:", followed by
            // the coordinates as "lat, lon".
            text += "\n\nСообщение было отправлено из точки: \n\n" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude();
            Log.d(TAG, lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + " added");
        }
        // Set even when there is no location, so the modified text then equals the original text.
        message.setTextModified(text);
    }


}
