/*
 * Handles the notification's delete and click broadcasts. Every broadcast clears the app's
 * notification-showing flag. A click also finishes any stored reminder popup activity and opens
 * MainActivity on a new task to show the plan.
 */
package com.zaldevel.myday.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldevel.myday.AppHelper;
import com.zaldevel.myday.MainActivity;

public class NotificationHelperBroadcastReceiver extends BroadcastReceiver {

    public static String ACTION_DELETE = "com.zaldevel.myday.ACTION_DELETE_NOTIFICATION";
    public static String ACTION_CLICK = "com.zaldevel.myday.ACTION_CLICK_NOTIFICATION";

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppHelper app = ((AppHelper) context.getApplicationContext());
        app.setNotificationShowing(false);
        if (intent.getAction().equals(NotificationHelperBroadcastReceiver.ACTION_CLICK)) {
            if (app.getAlert() != null) {
                app.getAlert().finish();
                app.setAlert(null);
            }
            Intent mainIntent = new Intent(context, MainActivity.class);
            // Passes -1 on when the broadcast carries no id.
            mainIntent.putExtra("id", intent.getLongExtra("id", -1));
            mainIntent.setAction("ACTION_SHOW_PLAN_INTENT");
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(mainIntent);
        }
    }
}
