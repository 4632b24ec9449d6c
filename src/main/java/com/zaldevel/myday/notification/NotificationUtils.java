/*
 * Keeps the AlarmManager schedule for plan signals in step with saved plans. restartNotify walks
 * the given plans and sets one exact wake-up alarm per pending signal, keyed by a request code
 * built from the plan id and signal index. It records each code in the "signals" preference set.
 * cancelNotify replays that set to cancel the alarms, then clears it. The callers shown cancel
 * first, change plans, then restart, so alarms for changed or completed plans do not linger.
 */
package com.zaldevel.myday.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.model.PlanInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class NotificationUtils {
    public static void cancelNotify(Context context) {
        Utils.log("cancelNotify");
        SharedPreferences sPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        Set<String> signalRequestCodes = sPref.getStringSet("signals", new HashSet<String>());
        for (String code : signalRequestCodes) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A bare intent to the same receiver matches the stored PendingIntent because matching
            // ignores extras. Only the request code tells the alarms apart.
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.valueOf(code), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
        SharedPreferences.Editor editor = sPref.edit();
        // Clearing the set means the next restartNotify starts a fresh record.
        editor.remove("signals");
        editor.apply();
    }

    public static void restartNotify(Context context, boolean isServiceStart, ArrayList<PlanInfo> plans) {
        Utils.log("restartNotify");
        for (int i = 0; i < plans.size(); i++) {
            PlanInfo plan = plans.get(i);
            // Completed or unavailable plans get no alarms.
            if (plan.complete != 0 || !plan.available) {
                continue;
            }
            // Signal slots are 1 to 5. The first null slot ends the loop, so slots after it are
            // ignored.
            for (int j = 0; j < 5; j++) {
                String time = plan.getSignalByI(j + 1);
                int day = Utils.getDayFromDateString(plan.date);
                int month = Utils.getMonthFromDateString(plan.date);
                int year = Utils.getYearFromDateString(plan.date);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // Calendar months are zero-based, so month 3 from the date string becomes 2.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.YEAR, year);
                if (time == null) {
                    break;
                }
                int hour = Utils.getHourFromTimeString(time);
                int minute = Utils.getMinuteFromTimeString(time);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Calendar now = Calendar.getInstance();
                // One-time plan: the alarm goes at the plan's date and signal time, and only if
                // that moment is still in the future.
                if (plan.repeat == 0) { //простой повтор
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    Intent alertIntent = new Intent(context, NotificationBroadcastReceiver.class);
                    alertIntent.putExtra("COM.ZALDEVEL.MYDAY.TITLE_INTENT_EXTRA", plan.title);
                    alertIntent.putExtra("COM.ZALDEVEL.MYDAY.ID_INTENT_EXTRA", Utils.generateRequestCode(plan.id, j));
                    alertIntent.putExtra("COM.ZALDEVEL.MYDAY.TIME_INTENT_EXTRA", calendar);
                    alertIntent.putExtra("COM.ZALDEVEL.MYDAY.REPEAT_INTENT_EXTRA", plan.repeat);
                    PendingIntent pendingAlertIntent = PendingIntent.getBroadcast(context, Integer.valueOf(Utils.generateRequestCode(plan.id, j)), alertIntent, PendingIntent.FLAG_UPDATE_CURRENT); //generate unique request code
                    // On service start the comparison uses second 59, so a signal in the current
                    // minute still counts as future. For example, at 09:30:20 a 09:30 signal
                    // compares as 09:30:59 and is set. It is then reset to second 0, a past time,
                    // so it fires at once.
                    if (!isServiceStart) {
                        calendar.set(Calendar.SECOND, 0);
                    } else {
                        calendar.set(Calendar.SECOND, 59);
                    }
                    if (calendar.getTime().after(now.getTime())) {
                        calendar.set(Calendar.SECOND, 0);
                        // Timing by API level: allowed during Doze from M, exact from KitKat, and
                        // a plain set before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //доза
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingAlertIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //кикат
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingAlertIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingAlertIntent);
                        }
                        Utils.log("simple alarm set to " + calendar.getTime().toString());

                        //save request code for cancelNotify
                        SharedPreferences sPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sPref.edit();
                        // Copies the stored set, because the set getStringSet returns must not be
                        // modified in place.
                        Set<String> signalRequestCodes = new HashSet<String>(sPref.getStringSet("signals", new HashSet<String>()));
                        signalRequestCodes.add(Utils.generateRequestCode(plan.id, j));
                        editor.putStringSet("signals", signalRequestCodes);
                        editor.apply();
                    }
                } else {
                    // Repeating plans ask PlanManager for this signal's next occurrence from now.
                    // Null means none, and no alarm or code is recorded.
                    Calendar reminder = PlanManager.findNextReminderTime(plan, j, Calendar.getInstance());
                    if (reminder != null) {
                        // Zeroing the seconds keeps the alarm on the minute boundary.
                        reminder.set(Calendar.SECOND, 0);
                        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        Intent alertIntent = new Intent(context, NotificationBroadcastReceiver.class);
                        alertIntent.putExtra("COM.ZALDEVEL.MYDAY.TITLE_INTENT_EXTRA", plan.title);
                        alertIntent.putExtra("COM.ZALDEVEL.MYDAY.ID_INTENT_EXTRA", Utils.generateRequestCode(plan.id, j));
                        alertIntent.putExtra("COM.ZALDEVEL.MYDAY.TIME_INTENT_EXTRA", reminder);
                        alertIntent.putExtra("COM.ZALDEVEL.MYDAY.REPEAT_INTENT_EXTRA", plan.repeat);
                        PendingIntent pendingAlertIntent = PendingIntent.getBroadcast(context, Integer.valueOf(Utils.generateRequestCode(plan.id, j)), alertIntent, PendingIntent.FLAG_UPDATE_CURRENT); //generate unique request code
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //доза
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), pendingAlertIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //кикат
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), pendingAlertIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), pendingAlertIntent);
                        }
                        Utils.log("repeat alarm set to " + reminder.getTime().toString());

                        //save request code for cancelNotify
                        SharedPreferences sPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sPref.edit();
                        Set<String> signalRequestCodes = new HashSet<String>(sPref.getStringSet("signals", new HashSet<String>()));
                        signalRequestCodes.add(Utils.generateRequestCode(plan.id, j));
                        editor.putStringSet("signals", signalRequestCodes);
                        editor.apply();
                    }
                }
            }
        }
    }
}
