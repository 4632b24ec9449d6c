/*
 * Turns a plan signal broadcast into a sounding notification, an optional screen wake-up and an
 * optional dialog window. onReceive first finishes any alert window AppHelper still holds, builds
 * the notification from the Settings preferences (ringtone, LED, vibration, sound duration), posts
 * it under the id extra and marks AppHelper as showing a notification. A background thread then
 * waits the chosen duration, cancels the sounding notification and, if that mark is still set,
 * reposts the same content without sound. Deletion and taps both go to
 * NotificationHelperBroadcastReceiver, and a repeat extra of 1 makes the receiver reload all plans
 * and pass them to NotificationUtils.restartNotify.
 */
package com.zaldevel.myday.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NotificationCompat;

import com.zaldevel.myday.AppHelper;
import com.zaldevel.myday.R;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.PlanInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra keys the sender fills: ID is a numeric string whose last digit is dropped to get the
     * plan id, TITLE the notification title, TIME a Calendar for the window's clock, and REPEAT an
     * optional int.
     */
    public static final String TITLE_INTENT_EXTRA = "COM.ZALDEVEL.MYDAY.TITLE_INTENT_EXTRA";
    public static final String TIME_INTENT_EXTRA = "COM.ZALDEVEL.MYDAY.TIME_INTENT_EXTRA";
    public static final String ID_INTENT_EXTRA = "COM.ZALDEVEL.MYDAY.ID_INTENT_EXTRA";
    public static final String REPEAT_INTENT_EXTRA = "COM.ZALDEVEL.MYDAY.REPEAT_INTENT_EXTRA";

    private static final String CHANNEL_ID = "plan_ notification_channel";

    /**
     * From Android 8 the channel, not the builder, sets the sound; this one has none, for the
     * silent repost.
     */
    private static final String SILENT_CHANNEL_ID = "plan_silent_notification_channel";

    @Override
    public void onReceive(final Context context, Intent intent) {

        //Закрыть окно предыдущего сигнала, если оно ещё открыто.
        final AppHelper appHelper = (AppHelper) context.getApplicationContext();
        // Only one alert window is kept: a new signal finishes the one still held before anything
        // else is posted.
        if (appHelper.getAlert() != null) {
            appHelper.getAlert().finish();
        }

        //Get the notification manager
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Create a new Builder object
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        //Build intent for notification deletion
        Intent deleteIntent = new Intent(context, NotificationHelperBroadcastReceiver.class);
        deleteIntent.setAction(NotificationHelperBroadcastReceiver.ACTION_DELETE);

        // Request code 0 and no extras, so every notification shares this one delete
        // PendingIntent.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

        //Create preferences
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        //..time
        final String strDurPreference = prefs.getString("sTime", "10000");
        //..LED color
        final String ledSetting = prefs.getString("led", "1");
        //..ringtone
        String ringtone = prefs.getString("ringtone_key", "content://settings/system/notification_sound");

        //Create notification channel
        if (nm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channels exist only from Android 8 (API 26); below that, the builder's setSound and
            // the flags set later on the Notification decide sound and lights.
            NotificationChannel nChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.plan_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            // The chosen ringtone, as the builder gets it below.
            nChannel.setSound(Uri.parse(ringtone), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            // Once a channel exists on the device, creating it again with the same id does not
            // change its sound, so a later ringtone change in Settings does not reach this
            // channel.
            nm.createNotificationChannel(nChannel);
            NotificationChannel silentChannel = new NotificationChannel(SILENT_CHANNEL_ID, context.getResources().getString(R.string.plan_notification_silent_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            silentChannel.setSound(null, null);
            nm.createNotificationChannel(silentChannel);
        }

        //Notification ID
        final String idAndPos = intent.getStringExtra(NotificationBroadcastReceiver.ID_INTENT_EXTRA);
        // Drops the last character and parses the rest: idAndPos "425" gives plan id 42, while the
        // notification is posted and later cancelled under 425, so strings that differ only in the
        // last digit post separate notifications.
        final long id = Integer.valueOf(idAndPos.substring(0, idAndPos.length() - 1));
        //Build intent for notification content
        Intent snoozeIntent = new Intent(context, NotificationHelperBroadcastReceiver.class);
        snoozeIntent.setAction(NotificationHelperBroadcastReceiver.ACTION_CLICK);
        // The notification's own id is the request code, so each notification keeps its plan id.
        snoozeIntent.putExtra("id", id);

        //Assign the top title
        notificationBuilder.setContentTitle(intent.getStringExtra(NotificationBroadcastReceiver.TITLE_INTENT_EXTRA))
                //Assign the secondary title
                .setContentText(context.getResources().getString(R.string.notif))
                //Set the icon
                .setSmallIcon(R.drawable.ic_stat_name)
                .setDeleteIntent(pendingDeleteIntent)
                .setShowWhen(true)
                .setSound(Uri.parse(ringtone))
                .setContentIntent(PendingIntent.getBroadcast(context,Integer.valueOf(idAndPos),snoozeIntent,PendingIntent.FLAG_UPDATE_CURRENT));

        // Public visibility shows the full title on a secure lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            notificationBuilder.setCategory(Notification.CATEGORY_REMINDER);
        }

        //Build the notification
        final Notification notification = notificationBuilder.build();
        // What the builder makes from here on is the silent repost.
        notificationBuilder.setChannelId(SILENT_CHANNEL_ID);

        // Assigning flags replaces every flag build() set, so each branch spells out the whole
        // set. sTime "1" leaves out FLAG_INSISTENT, so the sound plays once; any other value makes
        // it repeat until the notification is cancelled, which the thread below does after its
        // wait. led "5" is the only value without FLAG_SHOW_LIGHTS.
        if (strDurPreference.equals("1")) {
            if (ledSetting.equals("5")) {
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            } else {
                notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            }
        }else {
            if (ledSetting.equals("5")) {
                notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
            } else {
                notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
            }
        }

        // Android reads the pattern as delay then on: wait 1 s, then vibrate 1 s. Vibration, flags
        // and LED fields are set only on this first notification; the silent repost is built fresh
        // from the builder and gets none of them.
        if (prefs.getBoolean("vib", true)) notification.vibrate = new long[]{1000L, 1000L};

        //LED
        if (ledSetting.equals("1")){
            // led values 1 to 4 pick blue, red, green or yellow, each blinking 100 ms on and 100
            // ms off; the default "1" gives blue, and any other value sets no colour.
            notification.ledOnMS = 100;
            notification.ledOffMS = 100;
            notification.ledARGB = Color.BLUE;
        }
        if (ledSetting.equals("2")){
            notification.ledOnMS = 100;
            notification.ledOffMS = 100;
            notification.ledARGB = Color.RED;
        }
        if (ledSetting.equals("3")){
            notification.ledOnMS = 100;
            notification.ledOffMS = 100;
            notification.ledARGB = Color.GREEN;
        }
        if (ledSetting.equals("4")){
            notification.ledOnMS = 100;
            notification.ledOffMS = 100;
            notification.ledARGB = Color.YELLOW;
        }
        //Show the notification
        nm.notify(Integer.valueOf(idAndPos), notification);

        // Set before the thread starts and read again after its wait, so anything that clears it
        // in the meantime stops the silent repost.
        appHelper.setNotificationShowing(true);
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // synchronized(this) takes the thread's own monitor, which wait requires; the
                    // thread object is never handed to other code, so nothing notifies it and wait
                    // serves as a timed pause.
                    synchronized(this){
                        //По истечении заданного времени заменить уведомление тихим, если пользователь
                        //не взаимодействовал с уведомлением.
                        if (strDurPreference.equals("5000")){
                            // Only the branch equal to sTime runs, e.g. "5000" waits 5 s, then
                            // cancels and reposts. A value not listed, "1" included, matches no
                            // branch and the thread ends at once, leaving the first notification
                            // in place.
                            wait(5000);
                            // Cancelling ends the insistent sound; the notification returns only
                            // if the showing mark is still true.
                            nm.cancel(Integer.valueOf(idAndPos));
                            if (appHelper.getNotificationShowing()) {
                                // setSound(null) silences devices before Android 8; from Android 8
                                // the silent channel set on the builder does it.
                                notificationBuilder.setSound(null);
                                Notification noSoundNotification = notificationBuilder.build();
                                nm.notify(Integer.valueOf(idAndPos), noSoundNotification);
                            }
                        }
                        if (strDurPreference.equals("10000")){
                            wait(10000);
                            nm.cancel(Integer.valueOf(idAndPos));
                            if (appHelper.getNotificationShowing()) {
                                notificationBuilder.setSound(null);
                                Notification noSoundNotification = notificationBuilder.build();
                                nm.notify(Integer.valueOf(idAndPos), noSoundNotification);
                            }
                        }
                        if (strDurPreference.equals("20000")){
                            wait(20000);
                            nm.cancel(Integer.valueOf(idAndPos));
                            if (appHelper.getNotificationShowing()) {
                                notificationBuilder.setSound(null);
                                Notification noSoundNotification = notificationBuilder.build();
                                nm.notify(Integer.valueOf(idAndPos), noSoundNotification);
                            }
                        }
                        if (strDurPreference.equals("60000")){
                            wait(60000);
                            nm.cancel(Integer.valueOf(idAndPos));
                            if (appHelper.getNotificationShowing()) {
                                notificationBuilder.setSound(null);
                                Notification noSoundNotification = notificationBuilder.build();
                                nm.notify(Integer.valueOf(idAndPos), noSoundNotification);
                            }
                        }
                        if (strDurPreference.equals("120000")){
                            wait(120000);
                            nm.cancel(Integer.valueOf(idAndPos));
                            if (appHelper.getNotificationShowing()) {
                                notificationBuilder.setSound(null);
                                Notification noSoundNotification = notificationBuilder.build();
                                nm.notify(Integer.valueOf(idAndPos), noSoundNotification);
                            }
                        }
                        if (strDurPreference.equals("300000")){
                            wait(300000);
                            nm.cancel(Integer.valueOf(idAndPos));
                            if (appHelper.getNotificationShowing()) {
                                notificationBuilder.setSound(null);
                                Notification noSoundNotification = notificationBuilder.build();
                                nm.notify(Integer.valueOf(idAndPos), noSoundNotification);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and skips the cancel and repost of that
                    // branch.
                    e.printStackTrace();
                }
            }
        };

        Boolean isTurnScreenOn = prefs.getBoolean("turn_on_screen", false);
        if (isTurnScreenOn) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock;
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
            // ON_AFTER_RELEASE keeps it lit a little after release.
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;

            wakeLock = powerManager.newWakeLock(flags, "MYDAY");
            // The 15 s timeout releases the lock by itself, as nothing else here releases it.
            wakeLock.acquire(15000);
        }
        // The window is on unless the user turned the setting off.
        Boolean addWindow = prefs.getBoolean("window", true);
        if (addWindow) {
            // TIME_INTENT_EXTRA must hold a Calendar or the format call throws; it becomes the
            // window's 24-hour clock, e.g. 07:05.
            Calendar time = ((Calendar) intent.getSerializableExtra(TIME_INTENT_EXTRA));
            DateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            String formattedTime = simpleDateFormat.format(time.getTime());
            Intent i = new Intent(context, NotificationActivity.class);
            i.putExtra("text", intent.getStringExtra(TITLE_INTENT_EXTRA));
            // Passes the full idAndPos so the window's dismiss cancels the same notification id
            // posted above.
            i.putExtra("id", idAndPos);
            //Time
            i.putExtra("formattedTime", formattedTime);
            //Launch dialog.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK above is needed because a receiver's context is not an
            // activity. The fade bundle goes only to API 16 and later, where startActivity accepts
            // options.
            Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(context,
                    android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                context.startActivity(i,bundle);
            } else {
                context.startActivity(i);
            }
        }
        // Started after the window launch, so the timed wait counts from here rather than from the
        // notify call.
        thread.start();

        // Reaching this line means the id extra was read, so getExtras() is not null. Only REPEAT
        // equal to 1 reloads the plans; an absent extra or any other value skips it.
        if (intent.getExtras().containsKey(REPEAT_INTENT_EXTRA) &&
                intent.getIntExtra(NotificationBroadcastReceiver.REPEAT_INTENT_EXTRA, 0) == 1) {
            // Loads every plan with default ShowRules and SortRules and hands the list, with
            // false, to restartNotify.
            ArrayList<PlanInfo> temp_plans = PlanManager.loadPlans(context.getApplicationContext(),
                    new ShowRules(), new SortRules());
            NotificationUtils.restartNotify(context, false, temp_plans);
        }
    }
}
