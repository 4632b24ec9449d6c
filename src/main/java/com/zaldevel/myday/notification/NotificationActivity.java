/*
 * Shows a plan signal's dialog as its own activity and ends the signal when the dialog reports a
 * cancel. onCreate reads the window_lock_screen setting to decide whether the window may show over
 * the lock screen, keeps the id extra, and opens NotificationDialogFragment; the fragment's
 * onCancel leads to dismissNotification, which broadcasts a delete to
 * NotificationHelperBroadcastReceiver, clears AppHelper's alert and cancels the notification
 * posted under that same id string.
 */
package com.zaldevel.myday.notification;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.zaldevel.myday.AppHelper;

public class NotificationActivity extends AppCompatActivity implements NotificationDialogFragment.DialogButtonClickListener{

    String idAndPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        boolean isChecked = prefs.getBoolean("window_lock_screen", false);
        if (isChecked) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        idAndPos = getIntent().getStringExtra("id");

        // After a recreation the fragment manager restores the dialog by itself, so showing it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            DialogFragment dialog = new NotificationDialogFragment();
            dialog.show(getFragmentManager(), "tag");
        }
    }

    void dismissNotification() {
        Context context = getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        AppHelper appHelper = (AppHelper) context;
        Intent deleteIntent = new Intent(context, NotificationHelperBroadcastReceiver.class);
        deleteIntent.setAction(NotificationHelperBroadcastReceiver.ACTION_DELETE);
        sendBroadcast(deleteIntent);
        appHelper.setAlert(null);
        // idAndPos must be the numeric string the notification was posted under, or valueOf
        // throws; a missing id extra fails here.
        notificationManager.cancel(Integer.valueOf(idAndPos));
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the one in dismissNotification, so the window always
        // fades out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void onCancel() {
        dismissNotification();
    }
}
