/*
 * Robolectric tests of calendar sync through MainActivity, its settings page, the plan sheet,
 * BackupActivity, the boot broadcast and RemoteCalendarChangeJob. Providers registered under the
 * calendar and contacts authorities hold the data, and every test starts with two visible
 * calendars, ids 1 and 2. Results are read back as text from those providers, from the scheduled
 * alarms and jobs, and from the plan list's rows after a fixed-size layout.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldevel.myday.backup.BackupActivity;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.remote.RemoteCalendarChangeJob;
import com.zaldevel.myday.host.CalendarProvider;
import com.zaldevel.myday.host.ContactsProvider;
import com.zaldevel.myday.model.PlanInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** Calendar sync through the app's screens, receivers and job, on the calendar and contacts stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    /**
     * The three permissions sync needs, granted together or passed to the permission screen's
     * result callback.
     */
    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.GET_ACCOUNTS};
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Registering the providers under the real authorities makes the app's CalendarContract
        // and ContactsContract queries reach them.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Inserted in this order, Home gets _id 1 and Work _id 2: the ids the event assertions end
        // in.
        insert(Calendars.CONTENT_URI, Calendars.NAME, "Home", Calendars.ACCOUNT_NAME, "ann@example.com",
                Calendars.ACCOUNT_TYPE, "com.google", Calendars.VISIBLE, 1);
        insert(Calendars.CONTENT_URI, Calendars.NAME, "Work", Calendars.ACCOUNT_NAME, "bob@example.com",
                Calendars.ACCOUNT_TYPE, "com.google", Calendars.VISIBLE, 1);
    }

    @Test
    public void turningSyncOnAsksPermissionsAndCalendarThenCopiesLocalPlans() throws Exception {
        PlanManager.insertPlan(app, plan("Dentist", tomorrowAt(10)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        syncPreference(main).performClick();

        // With no permissions yet, the click first starts the permission screen for a result.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PermissionCalendarActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        PermissionCalendarActivity screen = Robolectric.buildActivity(PermissionCalendarActivity.class, ask).setup().get();
        // new int[3] holds three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission counts as granted.
        screen.onRequestPermissionsResult(PermissionCalendarActivity.CALENDAR_PERMISSION_REQUEST_CODE,
                CALENDAR_PERMISSIONS, new int[3]);
        // That screen's result is handed back to MainActivity as onActivityResult would receive
        // it.
        shadowOf(main).receiveResult(ask, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        AlertDialog outputCalendar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, outputCalendar.getListView().getCount());
        // Row 1 of the dialog is the second calendar, so the copied plan lands in calendar 2.
        outputCalendar.getListView().performItemClick(null, 1, 1);
        finishSettingsWork();

        assertTrue(syncPreference(main).isChecked());
        assertEquals("Dentist@2;", events());
        // Job 1005 fires on changes under CalendarContract.CONTENT_URI, so edits made in the
        // calendar reach the app.
        assertEquals(CalendarContract.CONTENT_URI,
                app.getSystemService(JobScheduler.class).getPendingJob(1005).getTriggerContentUris()[0].getUri());
    }

    @Test
    public void planSavedInSheetBecomesEventWithRemindersAndShowsCalendarName() {
        MainActivity main = synced();
        PlanInfo draft = new PlanInfo();
        draft.date = Utils.getFormattedDateString(tomorrowAt(9));
        draft.title = "Gym";
        draft.time1 = "09:30";
        // Pressing floatingButton1 stores the prefilled draft as a new plan.
        openSheet(main, draft).getDialog().findViewById(R.id.floatingButton1).performClick();

        assertEquals("Gym@2;", events());
        // The first event gets id 1. Its one reminder is at 0 minutes, the plan's own time, with
        // the alert method.
        assertEquals("1:0;", rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES));
        assertEquals("1:" + Reminders.METHOD_ALERT + ";", rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.METHOD));
        // The row names the calendar the event was written to, the second one.
        assertEquals("Work", ((TextView) row(main, "Gym").findViewById(R.id.txtCalendarName)).getText().toString());
    }

    @Test
    public void planSavedWhileNoCalendarIsVisibleGoesToTheChosenOne() {
        synced();
        ContentValues hidden = new ContentValues();
        hidden.put(Calendars.VISIBLE, 0);
        // Hiding every calendar before saving must not stop the plan from going to output calendar
        // 2.
        resolver.update(Calendars.CONTENT_URI, hidden, null, null);
        PlanManager.insertPlan(app, plan("Gym", tomorrowAt(9)));
        assertEquals("Gym@2;", events());
    }

    @Test
    public void backupThatCannotBeReadLeavesTheSyncedEventsInTheCalendar() {
        synced();
        PlanManager.insertPlan(app, plan("Dentist", tomorrowAt(10)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Uri names a file that was never written, so the restore cannot read it.
        Robolectric.buildActivity(BackupActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getFilesDir(), "gone.myday")))).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.backup_restore_error), ShadowToast.getTextOfLatestToast());
        // A failed restore leaves the already synced event in calendar 2 untouched.
        assertEquals("Dentist@2;", events());
    }

    @Test
    public void editedSyncedPlanKeepsExactlyItsRemindersInTheCalendar() {
        synced();
        PlanInfo haircut = plan("Haircut", tomorrowAt(15));
        // Under sync, the id returned for the plan is the event's id, which the reminder rows are
        // checked against.
        haircut.id = PlanManager.insertPlan(app, haircut);
        haircut.time = haircut.time1 = "16:00";
        haircut.time2 = "15:50";
        haircut.time3 = "15:45";
        PlanManager.updatePlan(app, haircut);
        String id = String.valueOf(haircut.id);
        // Reminders count minutes before the 16:00 start: 15:50 gives 10, 15:45 gives 15, and the
        // start itself 0. That is one row each, with nothing left over from the earlier 15:00
        // save.
        assertEquals(id + ":0;" + id + ":10;" + id + ":15;", rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES));

        haircut.time = haircut.time1 = haircut.time2 = haircut.time3 = null;
        PlanManager.updatePlan(app, haircut);
        // Clearing all times removes every reminder of the event.
        assertEquals("", rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES));
    }

    @Test
    public void eventChangedInCalendarShowsChangedAfterJobWithRemindersRescheduled() {
        // An hour-long event made directly in calendar 1, with a reminder 15 minutes ahead.
        long id = insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "Standup",
                Events.DTSTART, tomorrowAt(9).getTimeInMillis(), Events.DTEND, tomorrowAt(10).getTimeInMillis());
        insert(Reminders.CONTENT_URI, Reminders.EVENT_ID, id, Reminders.MINUTES, 15);
        MainActivity main = synced();
        row(main, "Standup");
        // The boot broadcast schedules the change job and the alarms for calendar events.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(RemoteCalendarChangeJob.class.getName(), jobs.getPendingJob(1005).getService().getClassName());
        // The reminder alarm is 9:00 tomorrow minus 15 × 60000 ms, that is 8:45.
        assertTrue(alarms().contains(tomorrowAt(9).getTimeInMillis() - 15 * 60000));

        ContentValues moved = new ContentValues();
        moved.put(Events.TITLE, "Standup moved");
        moved.put(Events.DTSTART, tomorrowAt(11).getTimeInMillis());
        resolver.update(Events.CONTENT_URI, moved, Events._ID + " = ?", new String[]{String.valueOf(id)});
        // Cancelling all jobs first means any pending job found afterwards was scheduled again by
        // the run itself.
        jobs.cancelAll();
        // The job is run directly, with parameters built for job id 1005.
        Robolectric.buildService(RemoteCalendarChangeJob.class).create().get().onStartJob(
                new JobParameters(null, null, 1005, null, null, null, 0, false, false, false, null, null, null));
        idle();

        row(main, "Standup moved");
        // The alarm follows the new start: 11:00 minus 15 minutes gives 10:45, and 8:45 is gone.
        assertTrue(alarms().contains(tomorrowAt(11).getTimeInMillis() - 15 * 60000));
        assertFalse(alarms().contains(tomorrowAt(9).getTimeInMillis() - 15 * 60000));
        assertEquals(1005, jobs.getPendingJob(1005).getId());
    }

    @Test
    public void eventWithUnholdableRuleIsStruckThroughAndOpensCalendarWithReason() {
        // FREQ=HOURLY;INTERVAL=8 is a repeat rule the app's plans cannot hold.
        long id = insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "Shifts",
                Events.DTSTART, tomorrowAt(8).getTimeInMillis(), Events.DURATION, "PT1H", Events.RRULE, "FREQ=HOURLY;INTERVAL=8");
        MainActivity main = synced();
        View row = row(main, "Shifts");
        // Such events are listed with their titles struck through.
        assertTrue((((TextView) row.findViewById(R.id.txtTitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        row.findViewById(R.id.planContent).performClick();
        // Tapping the row opens that event's Uri, and the toast ends with the reason.
        assertEquals(ContentUris.withAppendedId(Events.CONTENT_URI, id), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.cal_unsupported_open_wrong_repeat)));
    }

    @Test
    public void pullToRefreshAsksCalendarAccountsForSync() {
        Account google = new Account("ann@example.com", "com.google");
        Account other = new Account("bob@example.org", "org.example");
        shadowOf(AccountManager.get(app)).addAccount(google);
        shadowOf(AccountManager.get(app)).addAccount(other);
        // Only the account marked syncable for the calendar authority should get a sync request.
        ContentResolver.setIsSyncable(google, CalendarContract.AUTHORITY, 1);
        SwipeRefreshLayout swipe = synced().findViewById(R.id.swipeRefreshLayout);
        assertTrue(swipe.isEnabled());

        // The refresh listener is read from the layout's mListener field and called as a pull
        // gesture would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, ShadowContentResolver.getStatus(google, CalendarContract.AUTHORITY, true).syncRequests);
        // The account with no syncable mark gets no request.
        assertEquals(0, ShadowContentResolver.getStatus(other, CalendarContract.AUTHORITY, true).syncRequests);
    }

    @Test
    public void turningSyncOffBringsAppEventsBackAndRemovesThemFromCalendar() throws Exception {
        MainActivity main = synced();
        PlanManager.insertPlan(app, plan("Dentist", tomorrowAt(10)));
        insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "Concert",
                Events.DTSTART, tomorrowAt(20).getTimeInMillis(), Events.DTEND, tomorrowAt(22).getTimeInMillis());
        // Calendar 2 holds the app's plan; calendar 1 holds an event the app did not make.
        assertEquals("Dentist@2;Concert@1;", events());

        syncPreference(main).performClick();
        finishSettingsWork();

        assertFalse(syncPreference(main).isChecked());
        // Turning sync off removes the app's event and its reminders from the calendar, but keeps
        // the event in calendar 1.
        assertEquals("Concert@1;", events());
        assertEquals("", rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES));
        // The plan still shows in the list after leaving the calendar.
        row(main, "Dentist");
    }

    @Test
    public void birthdayTitleOffersNameAndNumberFromContacts() {
        // The first contact has one number twice plus a second number; the other contact has none.
        long ann = insert(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, "Ann");
        insert(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, "Bob");
        for (String number : new String[]{"555-0101", "555-0101", "555-0199"}) {
            insert(Phone.CONTENT_URI, Phone.CONTACT_ID, ann, Phone.NUMBER, number);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Choosing the type spinner's second entry makes the title field offer contact
        // suggestions.
        PlanBottomSheet sheet = openSheet(Robolectric.buildActivity(MainActivity.class).setup().get(), null);
        ((Spinner) sheet.getDialog().findViewById(R.id.spinner1)).setSelection(1, false);
        idle();

        ListAdapter names = ((AutoCompleteTextView) sheet.getDialog().findViewById(R.id.editText1)).getAdapter();
        // Suggestions pair a name with each distinct number. The repeated number shows once and
        // the contact without numbers not at all, leaving two.
        assertEquals(2, names.getCount());
        assertEquals("Ann 555-0101", names.getItem(0));
        assertEquals("Ann 555-0199", names.getItem(1));
    }

    private MainActivity synced() {
        // Puts the app into sync mode without the settings flow: permissions granted, sync on,
        // plans written to calendar 2, and both calendars read.
        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        app.getSharedPreferences("Settings", 0).edit().putBoolean("cal_sync_boolean", true)
                .putString("calendar_output_id", "2")
                .putStringSet("calendar_input_id", new HashSet<>(Arrays.asList("1", "2"))).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static CheckBoxPreference syncPreference(MainActivity main) {
        // The sync switch on the settings fragment that MainActivity adds under the tag
        // page_settings.
        return (CheckBoxPreference) ((SettingsFragment) main.getSupportFragmentManager()
                .findFragmentByTag("page_settings")).findPreference("cal_sync_boolean");
    }

    /** Opens the plan sheet as MainActivity does, optionally prefilled. */
    private static PlanBottomSheet openSheet(MainActivity main, PlanInfo draft) {
        PlanBottomSheet sheet = new PlanBottomSheet();
        Bundle arguments = new Bundle();
        arguments.putInt("mode", PlanBottomSheet.MODE_CREATE);
        if (draft != null) arguments.putSerializable("plan", draft);
        sheet.setArguments(arguments);
        main.getSupportFragmentManager().beginTransaction().add(sheet, null).commitNow();
        idle();
        return sheet;
    }

    /** Settings copies plans on a thread of its own; waits for it, then for what it posted. */
    private static void finishSettingsWork() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The copying thread's class is nested in SettingsFragment, so its binary name starts
            // with the fragment's. Each such thread is joined for at most 20 seconds.
            if (thread.getClass().getName().startsWith(SettingsFragment.class.getName())) thread.join(20000);
        }
        idle();
    }

    /** The plan list's row with this title; fails when the list has none. */
    private static View row(MainActivity main, String title) {
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // A 4000 pixel tall list lays out enough rows for these tests, since RecyclerView creates
        // only the children that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CharSequence shown = ((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText();
            if (title.contentEquals(shown)) return list.getChildAt(i);
            seen.append(shown).append(';');
        }
        // The message lists every title seen, separated by semicolons, to show what the list held.
        throw new AssertionError("No row " + title + " in " + seen);
    }

    private Set<Long> alarms() {
        Set<Long> times = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only trigger times are kept, so two alarms at the same moment count once.
            times.add(alarm.triggerAtTime);
        }
        return times;
    }

    private String events() {
        // Each event comes out as title@calendar id followed by a semicolon, for example Gym@2;.
        return rows(Events.CONTENT_URI, Events.TITLE, Events.CALENDAR_ID).replace(':', '@');
    }

    private String rows(Uri uri, String first, String second) {
        StringBuilder text = new StringBuilder();
        // Rows are sorted by _id, so insertion order decides the text's order; getString returns
        // numeric columns as text.
        try (Cursor cursor = resolver.query(uri, new String[]{first, second}, null, null, "_id")) {
            while (cursor.moveToNext()) text.append(cursor.getString(0)).append(':').append(cursor.getString(1)).append(';');
        }
        return text.toString();
    }

    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value is stored as a string, numbers included. The returned Uri's last segment
            // is the new row's id.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private static PlanInfo plan(String title, Calendar at) {
        PlanInfo plan = new PlanInfo();
        plan.id = -1;
        plan.title = title;
        plan.date = Utils.getFormattedDateString(at);
        plan.time = plan.time1 = Utils.getFormattedTimeString(at);
        plan.type = PlanInfo.TYPE_PLAN;
        plan.color = PlanInfo.colorMain;
        return plan;
    }

    private static Calendar tomorrowAt(int hour) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, hour);
        // Minutes, seconds and milliseconds are zeroed so start times and alarm times compare
        // exactly, for example 9:00:00.000 tomorrow.
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as delivered broadcasts and posted UI
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
