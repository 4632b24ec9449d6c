/*
 * Checks reminders from end to end under Robolectric: alarms set when a plan is saved, at app
 * start and after a reboot, then what happens when one fires. Plans are stored through
 * PlanManager, alarms are read back from the shadow AlarmManager and filtered to those aimed at
 * NotificationBroadcastReceiver, and fire hands one to the receiver as the system would. The
 * receiver posts a notification under the reminder's request code and, unless turned off in the
 * "Settings" preferences, starts NotificationActivity, which openPopup then builds from that same
 * intent. Times come from daysFromNowAt with seconds and milliseconds cleared so they compare
 * exactly with trigger times. Receiver threads left running are interrupted after every test.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldevel.myday.appwidget.LockWidget;
import com.zaldevel.myday.appwidget.WidgetProvider;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.remote.RemoteCalendarChangeJob;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.notification.NotificationActivity;
import com.zaldevel.myday.notification.NotificationBroadcastReceiver;
import com.zaldevel.myday.notification.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Reminders: alarms set on save and after a reboot, the fired alarm's notification, popup and tap. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application app;
    /**
     * The shadow of the application's AlarmManager, which records every alarm set and lets fire
     * deliver one by hand.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** Stops the receiver's threads that would repost the notification after the sound's duration. */
    @After
    public void tearDown() {
        // Matches on class name so that the receiver's nested and anonymous thread classes are
        // found; an interrupted thread does not touch the next test's state.
        for (Thread thread : receiverThreads()) thread.interrupt();
    }

    @Test
    public void savingPlanInSheetSetsOneExactAlarmPerReminderButNoneForCompletedOrPastPlans() {
        // A completed plan and a plan from yesterday are stored first, so the assert below proves
        // they add no alarms next to the new plan.
        PlanInfo done = plan("Done", tomorrowAt(8, 0));
        done.complete = 1;
        PlanManager.insertPlan(app, done);
        PlanManager.insertPlan(app, plan("Yesterday", daysFromNowAt(-1, 10, 0)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlanBottomSheet sheet = new PlanBottomSheet();
        Bundle arguments = new Bundle();
        arguments.putInt("mode", PlanBottomSheet.MODE_CREATE);
        arguments.putSerializable("plan", plan("Dentist", tomorrowAt(10, 0)));
        sheet.setArguments(arguments);
        main.getSupportFragmentManager().beginTransaction().add(sheet, null).commitNow();
        idle();

        // Adds a second reminder to the plan before the save button is pressed; the expected list
        // shows it lands ten minutes before the plan's time.
        sheet.getDialog().findViewById(R.id.add_signal_button).performClick();
        sheet.getDialog().findViewById(R.id.floatingButton1).performClick();
        idle();

        // Both lists are sorted by time, so the compare does not depend on the order in which the
        // alarms were set.
        assertEquals(times(tomorrowAt(9, 50), tomorrowAt(10, 0)), reminderTimes());
        for (ScheduledAlarm alarm : reminders()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // Each reminder is set as an exact wakeup alarm that is allowed to ring while the
            // device idles, and its intent carries the plan's title.
            assertTrue(alarm.allowWhileIdle);
            assertEquals("Dentist", shadowOf(alarm.operation).getSavedIntent()
                    .getStringExtra(NotificationBroadcastReceiver.TITLE_INTENT_EXTRA));
        }
    }

    @Test
    public void firedAlarmPostsNotificationWithTitleAndOpensPopup() {
        PlanInfo plan = schedule(plan("Dentist", tomorrowAt(10, 0)));
        // Firing removes the alarm from the shadow and delivers its PendingIntent to the receiver,
        // which posts the notification and starts the popup.
        fire(reminders().get(0));

        Notification notification = notification(plan, 0);
        assertEquals("Dentist", shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.notif), shadowOf(notification).getContentText());
        // With default settings the notification keeps sounding until it is seen, lights the LED
        // blue and has a vibration pattern of two values.
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(Color.BLUE, notification.ledARGB);
        assertEquals(2, notification.vibrate.length);
        // No wake lock is taken by default; the screen only turns on when the turn_on_screen
        // setting is true.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        NotificationActivity popup = openPopup();
        AlertDialog dialog = dialog(popup);
        assertEquals("Dentist", ((TextView) dialog.findViewById(R.id.textSignal)).getText().toString());
        assertEquals("10:00", ((TextView) dialog.findViewById(R.id.textTime)).getText().toString());
        // Without window_lock_screen set, the popup does not ask to be shown over the lock screen.
        assertEquals(0, popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void settingsShapeNotificationWakeScreenAndSkipWindow() {
        // Every setting that shapes the reminder is changed at once, so each assert below shows
        // the effect of one of them.
        settings().putString("sTime", "1").putString("led", "5").putString("ringtone_key", "content://media/internal/audio/media/7")
                .putBoolean("vib", false).putBoolean("turn_on_screen", true).putBoolean("window", false).commit();
        PlanInfo plan = schedule(plan("Dentist", tomorrowAt(10, 0)));
        fire(reminders().get(0));

        Notification notification = notification(plan, 0);
        // Only the auto-cancel flag remains: no insistent sound, no lights, and vibrate is null
        // because vib is false.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
        assertNull(notification.vibrate);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"),
                notifications.getNotificationChannel(notification.getChannelId()).getSound());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // With window false the receiver starts no popup activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void soundStopsAfterChosenDurationAndNotificationStaysSilently() throws Exception {
        settings().putString("sTime", "5000").putBoolean("window", false).commit();
        PlanInfo plan = schedule(plan("Dentist", tomorrowAt(10, 0)));
        fire(reminders().get(0));
        // Waits up to 20 seconds per receiver thread for the 5000 ms sound time to run out and the
        // notification to be posted again.
        for (Thread thread : receiverThreads()) thread.join(20000);

        Notification notification = notification(plan, 0);
        assertEquals("Dentist", shadowOf(notification).getContentTitle());
        // After the repost the notification and its channel have no sound and are no longer
        // insistent, while the title stays.
        assertNull(notification.sound);
        assertNull(notifications.getNotificationChannel(notification.getChannelId()).getSound());
        assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void popupOnLockScreenSnoozesReminderByEachButtonFromTheTapAndReschedules() {
        settings().putBoolean("window_lock_screen", true).commit();
        PlanInfo plan = schedule(plan("Dentist", tomorrowAt(10, 0)));
        // Buttons and minutes are paired by index: the fourth button snoozes by 30 minutes, the
        // last by 60.
        int[] buttons = {R.id.button5, R.id.button10, R.id.button15, R.id.button30, R.id.button1};
        int[] minutes = {5, 10, 15, 30, 60};
        for (int i = 0; i < buttons.length; i++) {
            // Each round fires the alarm the previous snooze set, so there is always exactly one
            // reminder alarm to fire.
            fire(reminders().get(0));
            NotificationActivity popup = openPopup();
            if (i == 0) {
                assertTrue((popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
            }
            // The tap time rounded down to its minute, e.g. 10:07:42.5 becomes 10:07:00.0; a
            // snooze counted from the whole minute still falls inside the range checked below.
            long tap = System.currentTimeMillis() / 60000 * 60000;
            dialog(popup).findViewById(buttons[i]).performClick();
            idle();

            long at = reminderTimes().get(0);
            assertEquals(1, reminderTimes().size());
            // The new alarm lies between the tap's whole minute plus the snooze and the current
            // time plus the snooze.
            assertTrue(at >= tap + minutes[i] * 60000L && at <= System.currentTimeMillis() + minutes[i] * 60000L);
            Calendar rings = Calendar.getInstance();
            rings.setTimeInMillis(at);
            // Snoozing also rewrites the plan's first time to the new ring time, formatted as the
            // plan's times are.
            assertEquals(Utils.getFormattedTimeString(rings), PlanManager.loadPlanById(app, plan.id).time1);
            assertTrue(popup.isFinishing());
            // The snooze clears the posted notification, so no notification is left once the popup
            // closes.
            assertEquals(0, shadowOf(notifications).size());
        }
    }

    @Test
    public void popupCheckboxCompletesPlanAndStopsItsReminders() {
        PlanInfo plan = schedule(plan("Dentist", tomorrowAt(10, 0)));
        fire(reminders().get(0));
        NotificationActivity popup = openPopup();

        ((CheckBox) dialog(popup).findViewById(R.id.checkBox)).setChecked(true);
        // The checkbox acts after a delay, so 500 ms of looper time passes before the plan and
        // alarms are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        assertEquals(1, PlanManager.loadPlanById(app, plan.id).complete);
        // Completing the plan from the popup removes all of its alarms, not just the one that
        // fired.
        assertTrue(reminders().isEmpty());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupOpenButtonShowsPlanInMainActivity() {
        schedule(plan("Dentist", tomorrowAt(10, 0)));
        fire(reminders().get(0));
        NotificationActivity popup = openPopup();

        // The negative button of the popup's dialog leads to MainActivity with the plan's sheet
        // open.
        dialog(popup).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(popup.isFinishing());
        assertEquals("Dentist", shownPlanTitle(shadowOf(popup).getNextStartedActivity()));
    }

    @Test
    public void notificationTapFindsPlanByRequestCodeAndShowsIt() throws Exception {
        PlanInfo other = schedule(plan("Gym", tomorrowAt(7, 0)));
        PlanInfo plan = plan("Dentist", tomorrowAt(10, 0));
        // A second reminder time gives the plan a second alarm with a request code of its own.
        plan.time2 = "09:30";
        plan = schedule(plan);
        ScheduledAlarm second = null;
        for (ScheduledAlarm alarm : reminders()) {
            // Picks the alarm by its exact trigger time; second stays null if no reminder was set
            // for 9:30.
            if (alarm.triggerAtTime == tomorrowAt(9, 30).getTimeInMillis()) second = alarm;
        }
        fire(second);
        NotificationActivity popup = openPopup();

        // Slot 1 matches the second reminder time, so this is the notification posted for the 9:30
        // alarm.
        Notification notification = notification(plan, 1);
        // Sends the notification's tap intent as the system does when the user taps it.
        notification.contentIntent.send();
        idle();

        // Tapping the notification also closes the popup that was still open.
        assertTrue(popup.isFinishing());
        assertEquals("Dentist", shownPlanTitle(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void eachNotificationTapOpensItsOwnPlan() throws Exception {
        settings().putBoolean("window", false).commit();
        PlanInfo gym = schedule(plan("Gym", tomorrowAt(7, 0)));
        schedule(plan("Dentist", tomorrowAt(10, 0)));
        List<ScheduledAlarm> due = reminders();
        // Fires the alarms in time order, so the Gym reminder is posted before the Dentist one.
        Collections.sort(due, (a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        for (ScheduledAlarm alarm : due) fire(alarm);

        // The earlier notification still opens its own plan after a later one was posted.
        notification(gym, 0).contentIntent.send();
        idle();

        assertEquals("Gym", shownPlanTitle(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void openingTheAppSetsRemindersFromStoredPlansSoAFinishedCountGivesNone() {
        // A daily plan from five days ago that ends after five repeats: it covers the last five
        // days, all in the past, so no reminder can be due.
        PlanInfo plan = plan("Pills", daysFromNowAt(-5, 12, 0));
        plan.repeat = 1;
        plan.repeat_type = 0;
        plan.repeat_interval = 1;
        plan.repeat_until = 2; // a count
        plan.repeat_until_amount = 5;
        PlanManager.insertPlan(app, plan);

        // Building MainActivity alone sets reminders from stored plans, with no schedule call
        // here.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertTrue(reminders().isEmpty());
    }

    @Test
    public void firedReminderOfDailyPlanLeavesNextDaysAlarmSet() {
        // A daily plan starting two days ago at midnight; firing its alarm must leave only
        // tomorrow's midnight reminder set.
        PlanInfo plan = plan("Pills", daysFromNowAt(-2, 0, 0));
        plan.repeat = 1;
        plan.repeat_type = 0;
        plan.repeat_interval = 1;
        schedule(plan);
        fire(reminders().get(0));

        assertEquals(times(tomorrowAt(0, 0)), reminderTimes());
    }

    @Test
    public void rebootSetsRemindersWidgetAlarmAndCalendarJob() {
        PlanManager.insertPlan(app, plan("Dentist", tomorrowAt(10, 0)));

        // The boot broadcast makes the app set reminders, a daily widget refresh alarm and a
        // calendar job.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(times(tomorrowAt(10, 0)), reminderTimes());
        ScheduledAlarm widgetAlarm = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The widget alarm is told apart by its target and action, since both it and reminders
            // are plain alarms in the shadow.
            if (WidgetProvider.class.getName().equals(intent.getComponent().getClassName())
                    && LockWidget.ACTION_REFRESH_RECEIVER.equals(intent.getAction())) widgetAlarm = alarm;
        }
        // The widget refresh first fires at the coming midnight and then repeats once a day.
        assertEquals(tomorrowAt(0, 0).getTimeInMillis(), widgetAlarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, widgetAlarm.interval);
        assertEquals(RemoteCalendarChangeJob.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(1005).getService().getClassName());
    }

    /** Stores the plan and sets its alarms as the app does after every save. */
    private PlanInfo schedule(PlanInfo plan) {
        // insertPlan returns the new row id, which replaces the -1 set by plan and later picks the
        // notification's request code.
        plan.id = PlanManager.insertPlan(app, plan);
        // Existing alarms are cancelled before all plans are loaded and their alarms set again, so
        // a plan saved twice does not hold two alarms.
        NotificationUtils.cancelNotify(app);
        NotificationUtils.restartNotify(app, false, PlanManager.loadPlans(app, new ShowRules(), new SortRules()));
        return plan;
    }

    /** As the system does at the alarm's time: drops the alarm and sends its PendingIntent. */
    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        idle();
    }

    private NotificationActivity openPopup() {
        // The receiver starts the popup on the application, so its intent is taken from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
        NotificationActivity popup = Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
        idle();
        return popup;
    }

    private static AlertDialog dialog(NotificationActivity popup) {
        // The popup shows its dialog as a framework DialogFragment under the tag "tag"; the cast
        // and lookup fail if it is missing.
        return (AlertDialog) ((DialogFragment) popup.getFragmentManager().findFragmentByTag("tag")).getDialog();
    }

    /** Starts MainActivity with the intent and returns the title on the plan sheet it shows. */
    private static String shownPlanTitle(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // The plan is shown on a PlanBottomSheet among MainActivity's fragments; the title is read
        // from its text field.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlanBottomSheet) {
                return ((TextView) ((PlanBottomSheet) fragment).getDialog().findViewById(R.id.editText1_view)).getText().toString();
            }
        }
        throw new AssertionError("No plan sheet shown");
    }

    /** The notification posted under the reminder's request code. */
    private Notification notification(PlanInfo plan, int slot) {
        // generateRequestCode builds the id as a string from the plan id and reminder slot, and
        // the parsed number is the id the notification was posted under.
        return shadowOf(notifications).getNotification(Integer.parseInt(Utils.generateRequestCode(plan.id, slot)));
    }

    private SharedPreferences.Editor settings() {
        return app.getSharedPreferences("Settings", 0).edit();
    }

    private List<ScheduledAlarm> reminders() {
        List<ScheduledAlarm> list = new ArrayList<>();
        // Only alarms whose saved intent targets NotificationBroadcastReceiver count as reminders,
        // so the widget alarm is left out.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (NotificationBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName())) list.add(alarm);
        }
        return list;
    }

    private List<Long> reminderTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : reminders()) times.add(alarm.triggerAtTime);
        // Sorted so tests can compare with an ordered list from times and read the earliest with
        // get(0).
        Collections.sort(times);
        return times;
    }

    private static List<Thread> receiverThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // startsWith also covers nested classes named with a $ suffix after the receiver's
            // class name.
            if (thread.getClass().getName().startsWith(NotificationBroadcastReceiver.class.getName())) threads.add(thread);
        }
        return threads;
    }

    private static List<Long> times(Calendar... at) {
        List<Long> times = new ArrayList<>();
        for (Calendar calendar : at) times.add(calendar.getTimeInMillis());
        return times;
    }

    private static PlanInfo plan(String title, Calendar at) {
        PlanInfo plan = new PlanInfo();
        // The id stays -1 until schedule or insertPlan stores the plan.
        plan.id = -1;
        plan.title = title;
        plan.date = Utils.getFormattedDateString(at);
        // time and time1 start equal, so the plan has one reminder at its own time until time2 or
        // a sheet action adds another.
        plan.time = plan.time1 = Utils.getFormattedTimeString(at);
        plan.type = PlanInfo.TYPE_PLAN;
        plan.color = PlanInfo.colorMain;
        return plan;
    }

    private static Calendar tomorrowAt(int hour, int minute) {
        return daysFromNowAt(1, hour, minute);
    }

    private static Calendar daysFromNowAt(int days, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls into the next or previous month when needed, so a day count
        // from any date gives a valid day.
        at.add(Calendar.DAY_OF_MONTH, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so these times equal the trigger times the app sets
        // from minute-precise strings.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
