/*
 * Writes an ErrorInfo under the "Errors" node of Firebase Realtime Database, keyed by the current
 * time and the sender name. The write runs inside a SimpleAsyncTask started with execute(). Any
 * exception goes to Helper.logException instead of reaching the caller.
 */
package ru.torledex.rszone.data;

import android.annotation.SuppressLint;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class FireBaseErrorSending {

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat mCodeCalendarFormat = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");

    private DatabaseReference mDatabase;
    public void SendingError(ErrorInfo errorInfo) {
        new SimpleAsyncTask(RunningParams.getMainContext(), false) {
            @Override
            protected void asyncWork() {
                try {
                    // The child key is this timestamp, a space and the sender name. Two errors
                    // from the same sender within one second get the same key, and the later
                    // setValue replaces the earlier one.
                    String time = mCodeCalendarFormat.format(new Date(System.currentTimeMillis()));
                    mDatabase = FirebaseDatabase.getInstance().getReference("Errors");
                    mDatabase.limitToLast(61);
                    mDatabase.child(time + " " + errorInfo.getNameSending()).setValue(errorInfo);

                } catch (Exception e) {
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {

            }
        }.execute();
    }



}
