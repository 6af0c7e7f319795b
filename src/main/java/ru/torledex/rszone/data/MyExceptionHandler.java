/*
 * Handles an uncaught exception by restarting the app: it starts AuthorizationActivity from the
 * application context in a new, cleared task, finishes the given activity and ends the process.
 */
package ru.torledex.rszone.data;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import ru.torledex.rszone.App;
import ru.torledex.rszone.activities.AuthorizationActivity;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler { 
	
	private Activity activity;
	
	public MyExceptionHandler(Activity activity) {
		this.activity  = activity;
	}
	 
    @Override
    public void uncaughtException(Thread aThread, Throwable aException) { 
    	Log.e("restart", "restart");

        Intent intent = new Intent(activity, AuthorizationActivity.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

        // Restart from the authorization screen in a fresh task
        Intent logout_intent = new Intent(activity, AuthorizationActivity.class);
        // NEW_TASK is required because the start goes through the application context rather than
        // an activity, and CLEAR_TASK drops the old back stack.
        logout_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        logout_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        logout_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(logout_intent);

        activity.finish();
        // Ends the process at once, so the crashed thread does not go on.
        System.exit(0);

    }
}
