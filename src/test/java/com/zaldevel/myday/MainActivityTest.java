/*
 * Drives MainActivity under Robolectric from start to finish. Plans and notes are written straight
 * through PlanManager and NoteManager, and the activity is launched with an action and an optional
 * id. Assertions then read back the plan and note lists, the calendar's event dots, the open plan
 * sheet and the activities MainActivity asks to start. Every activity built through open or launch
 * is recorded in opened, so close can end it after each test. Activities started for a result are
 * caught from the shadow and opened for real when needed, and their result is handed back with
 * receiveResult; noteRequest carries the note request from noteScreen to returnResult.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.zaldevel.myday.calendar.CalendarData;
import com.zaldevel.myday.calendar.DayInfo;
import com.zaldevel.myday.calendar.MonthInfo;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.events.world_cup_2018.WorldCupActivity;
import com.zaldevel.myday.model.NoteInfo;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.protection.PasUtils;
import com.zaldevel.myday.protection.PasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context used for storage, preferences, broadcasts and intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every activity the test built, ended in close after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Last NoteActivity request caught by noteScreen. returnResult answers it, and the
     * no-recognizer test reads its extras. It is null until noteScreen runs.
     */
    private Intent noteRequest;

    @After
    public void close() {
        // Ends the lifecycle of every built activity in the order Android does: pause, then stop,
        // then destroy.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void launchListsPlansAndDotsThreeMonthsOnTheCalendar() {
        // Plans are placed today, in next month and three months on. After launch the first two
        // have dots but the third does not; its dot appears only after two swipes.
        long today = plan("Dentist", day(0, 0));
        plan("Trip", day(1, 15));
        plan("Far away", day(3, 15));
        MainActivity a = launch(null, 0);
        assertTrue(planTitles(a).contains("Dentist"));
        CompactCalendarView cal = a.findViewById(R.id.compactcalendar_view);
        assertEquals(View.VISIBLE, cal.getVisibility());
        // The event's data is the stored PlanInfo, so its id must match the id insertPlan
        // returned.
        assertEquals(today, ((PlanInfo) cal.getEvents(day(0, 0).getTime()).get(0).getData()).id);
        assertEquals(1, dots(a, day(1, 15)));
        assertEquals(0, dots(a, day(3, 15)));
        // Scrolling on loads the months that come into reach.
        cal.scrollRight();
        cal.scrollRight();
        assertEquals(1, dots(a, day(3, 15)));
    }

    @Test
    public void dayTapListsThatDayAndAddButtonSavesAPlanOnIt() {
        // Day 10 of this month is tapped. The plan on the 20th of next month must stay off that
        // day's list, but it comes back once the plans tab resets the list to the feed.
        Calendar tapped = day(0, 10);
        plan("Old", tapped);
        plan("Elsewhere", day(1, 20));
        MainActivity a = launch(null, 0);
        tapDay(a.findViewById(R.id.compactcalendar_view), tapped);
        assertEquals(Arrays.asList("Old"), planTitles(a));

        a.findViewById(R.id.main_add_button).performClick();
        idle();
        PlanBottomSheet s = sheet(a);
        // After a tap, the add button opens a create-mode sheet with the tapped day already in its
        // date field, in the user date format.
        assertEquals(PlanBottomSheet.MODE_CREATE, s.getArguments().getInt("mode"));
        assertEquals(Utils.getUserDateString(Utils.getFormattedDateString(tapped)), text(s.getDialog(), R.id.date_button));
        ((TextView) s.getDialog().findViewById(R.id.editText1)).setText("Meeting");
        s.getDialog().findViewById(R.id.floatingButton1).performClick();
        idle();
        assertTrue(planTitles(a).containsAll(Arrays.asList("Old", "Meeting")));
        // The new plan gives the tapped day a second dot next to Old.
        assertEquals(2, dots(a, tapped));

        // The plan tab again returns to the feed.
        a.findViewById(R.id.navigation_plans).performClick();
        idle();
        assertTrue(planTitles(a).contains("Elsewhere"));
    }

    @Test
    public void toolbarNamesTheShownMonthAndFollowsSwipes() {
        MainActivity a = launch(null, 0);
        Toolbar toolbar = a.findViewById(R.id.my_awesome_toolbar);
        // The format prints the month's full name and then the year, both from the same Calendar
        // through the < relative index.
        assertEquals(String.format("%tB %<tY", day(0, 1)), toolbar.getSubtitle().toString());
        ((CompactCalendarView) a.findViewById(R.id.compactcalendar_view)).scrollRight();
        assertEquals(String.format("%tB %<tY", day(1, 1)), toolbar.getSubtitle().toString());
    }

    @Test
    public void afterASwipeListAndAddButtonFollowTheMarkedFirstDay() {
        // After a day tap, a swipe moves the selection to day 1 of the next month. The list then
        // holds only First, and a new sheet is pre-dated to that day.
        plan("Old", day(0, 10));
        plan("First", day(1, 1));
        MainActivity a = launch(null, 0);
        CompactCalendarView cal = a.findViewById(R.id.compactcalendar_view);
        tapDay(cal, day(0, 10));
        assertEquals(Arrays.asList("Old"), planTitles(a));
        cal.scrollRight();
        idle();
        assertEquals(Arrays.asList("First"), planTitles(a));
        a.findViewById(R.id.main_add_button).performClick();
        idle();
        assertEquals(Utils.getUserDateString(Utils.getFormattedDateString(day(1, 1))), text(sheet(a).getDialog(), R.id.date_button));
    }

    @Test
    public void pagesCreatedAfreshShowEverySavedPlanAndNote() {
        plan("Standup", day(0, 0));
        note("Groceries");
        // Built directly rather than through open because the controller is needed for recreate.
        // It is still added to opened so close ends it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        c.recreate();
        idle();
        // After recreation both list pages are checked. titles lays each list out so its first row
        // exists, and that row's card must be visible.
        for (Class<? extends Fragment> type : Arrays.asList(PageFragment1.class, PageFragment2.class)) {
            RecyclerView list = page(c.get(), type).getView().findViewById(R.id.recycler_view);
            titles(list);
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.card_view).getVisibility());
        }
    }

    @Test
    public void navigationSwitchesPagesWithTheirFades() {
        note("Groceries");
        MainActivity a = launch(null, 0);
        PageFragment1 plans = page(a, PageFragment1.class);
        PageFragment2 notes = page(a, PageFragment2.class);
        SettingsFragment settings = page(a, SettingsFragment.class);

        // The fades start with the switch.
        a.findViewById(R.id.navigation_notes).performClick();
        // Checked before idling, while the fade is still attached: the outgoing page fades to 0
        // and the incoming page to 1.
        assertEquals(0f, endAlpha(plans.getView()), 0f);
        assertEquals(1f, endAlpha(notes.getView()), 0f);
        idle();
        assertTrue(notes.isVisible() && plans.isHidden());
        assertEquals(View.GONE, a.findViewById(R.id.compactcalendar_view).getVisibility());
        assertEquals(Arrays.asList("Groceries"), titles(notes.getView().findViewById(R.id.recycler_view)));

        a.findViewById(R.id.navigation_settings).performClick();
        assertEquals(0f, endAlpha(notes.getView()), 0f);
        assertEquals(1f, endAlpha(settings.getView()), 0f);
        // Advances the looper clock by a second so the fades can finish before visibility is
        // checked.
        idleFor(1000);
        assertTrue(settings.isVisible() && notes.isHidden());
        // The add button is not shown on the settings page.
        assertTrue(a.findViewById(R.id.main_add_button).getVisibility() != View.VISIBLE);
    }

    @Test
    public void updatePlanListBroadcastReloadsThePlanPage() {
        MainActivity a = launch(null, 0);
        // The plan is written after launch, so only the reload triggered by the broadcast can put
        // it on the list and the calendar.
        plan("Synced", day(0, 0));
        app.sendBroadcast(new Intent("ACTION_UPDATE_PLAN_LIST_INTENT"));
        idle();
        assertEquals(Arrays.asList("Synced"), planTitles(a));
        assertEquals(1, dots(a, day(0, 0)));
    }

    @Test
    public void showPlanIntentOpensThatPlanInShowMode() {
        plan("Other", day(0, 0));
        long id = plan("Dentist", day(0, 0));
        // Two plans on the same day make sure the sheet shows the plan with the given id, not just
        // the first one.
        PlanBottomSheet s = sheet(launch("ACTION_SHOW_PLAN_INTENT", id));
        assertEquals(PlanBottomSheet.MODE_SHOW, s.getArguments().getInt("mode"));
        assertEquals("Dentist", text(s.getDialog(), R.id.editText1_view));
    }

    @Test
    public void showIntentsForGoneItemsOpenNothing() {
        // No item is inserted, so id 42 matches nothing. The plan case shows the error toast and
        // no sheet; the note case starts no activity.
        MainActivity a = launch("ACTION_SHOW_PLAN_INTENT", 42);
        assertNull(sheet(a));
        assertEquals(a.getString(R.string.open_plan_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launch("ACTION_SHOW_NOTE_INTENT", 42)).getNextStartedActivity());
    }

    @Test
    public void addPlanIntentOpensAnEmptySheet() {
        PlanBottomSheet s = sheet(launch("ACTION_ADD_PLAN_INTENT", 0));
        assertEquals(PlanBottomSheet.MODE_CREATE, s.getArguments().getInt("mode"));
        // With no day tapped, the date button shows the showDialog3 placeholder string and the
        // title is blank.
        assertEquals(app.getString(R.string.showDialog3), text(s.getDialog(), R.id.date_button));
        assertEquals("", text(s.getDialog(), R.id.editText1));
    }

    @Test
    public void removingThePlanInTheSheetDropsItFromListAndCalendar() {
        long id = plan("Dentist", day(0, 0));
        MainActivity a = launch("ACTION_SHOW_PLAN_INTENT", id);
        // Delete asks for confirmation first. Once confirm presses the positive button, the plan
        // is gone from both the list and the calendar.
        sheet(a).getDialog().findViewById(R.id.toolbar_delete_button).performClick();
        confirm();
        assertTrue(planTitles(a).isEmpty());
        assertEquals(0, dots(a, day(0, 0)));
    }

    @Test
    public void showNoteIntentOpensThatNote() {
        note("Other");
        long id = note("Groceries");
        MainActivity a = launch("ACTION_SHOW_NOTE_INTENT", id);
        // Showing a note switches to the notes page before NoteActivity starts in show mode.
        assertTrue(page(a, PageFragment2.class).isVisible());
        NoteActivity n = noteScreen(a, NoteActivity.MODE_SHOW);
        assertEquals("Groceries", text(n, R.id.txtNote_show));
    }

    @Test
    public void addNoteIntentOpensANewNote() {
        NoteActivity n = noteScreen(launch("ACTION_ADD_NOTE_INTENT", 0), NoteActivity.MODE_CREATE);
        assertEquals("", text(n, R.id.txtNote_edit));
    }

    @Test
    public void noteSavedFromTheNotesPageAppearsThere() {
        MainActivity a = launch(null, 0);
        a.findViewById(R.id.navigation_notes).performClick();
        idle();
        a.findViewById(R.id.main_add_button).performClick();
        // On the notes page the add button starts NoteActivity for a result instead of opening the
        // plan sheet.
        NoteActivity n = noteScreen(a, NoteActivity.MODE_CREATE);
        ((TextView) n.findViewById(R.id.txtNote_edit)).setText("Call the bank");
        n.findViewById(R.id.floatingButton1).performClick();
        // NoteActivity finishes on save. Its result goes back to MainActivity, which reloads the
        // notes list.
        returnResult(a, n);
        assertEquals(Arrays.asList("Call the bank"), noteTitles(a));
    }

    @Test
    public void noteDeletedInItsScreenLeavesTheNotesPage() {
        note("Other");
        // Other stays. Groceries is opened by intent, deleted after confirmation, and its returned
        // result leaves only Other on the page.
        MainActivity a = launch("ACTION_SHOW_NOTE_INTENT", note("Groceries"));
        NoteActivity n = noteScreen(a, NoteActivity.MODE_SHOW);
        n.findViewById(R.id.toolbar_delete_button).performClick();
        confirm();
        returnResult(a, n);
        assertEquals(Arrays.asList("Other"), noteTitles(a));
    }

    @Test
    public void spokenPlanPrefillsTheSheet() {
        MainActivity a = launch("ACTION_ADD_PLAN_BY_VOICE_INTENT", 0);
        // speak answers the recognizer request with the words first and a variant second; the
        // sheet title takes the first one.
        speak(a, "Buy milk");
        PlanBottomSheet s = sheet(a);
        assertEquals(PlanBottomSheet.MODE_CREATE, s.getArguments().getInt("mode"));
        assertEquals("Buy milk", text(s.getDialog(), R.id.editText1));
    }

    @Test
    public void spokenNotePrefillsTheNoteScreen() {
        MainActivity a = launch("ACTION_ADD_NOTE_BY_VOICE_INTENT", 0);
        speak(a, "Buy milk");
        assertEquals("Buy milk", text(noteScreen(a, NoteActivity.MODE_CREATE), R.id.txtNote_edit));
    }

    @Test
    public void cancelledSpeechOpensNothing() {
        MainActivity a = launch("ACTION_ADD_PLAN_BY_VOICE_INTENT", 0);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled recognizer result carries no data and must not open a sheet.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(sheet(a));
    }

    @Test
    public void withoutASpeechRecognizerTheEmptyNoteScreenOpens() {
        // With activity checking on, starting an intent that no installed activity handles throws,
        // so the recognizer request fails. The empty note screen still opens, and its request has
        // no note extra.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        noteScreen(launch("ACTION_ADD_NOTE_BY_VOICE_INTENT", 0), NoteActivity.MODE_CREATE);
        assertFalse(noteRequest.hasExtra("note"));
    }

    @Test
    public void withAPinThePinScreenComesFirst() {
        // The PIN is stored as the md5 hash of its digits, together with the flag that turns
        // protection on. commit writes both before the launch.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("password_boolean", true).putString("password_string", PasUtils.md5("1234")).commit();
        MainActivity a = launch("ACTION_ADD_NOTE_INTENT", 0);
        IntentForResult pin = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), pin.intent.getComponent().getClassName());
        assertEquals(PasswordActivity.PROTECT_MODE, pin.intent.getIntExtra("mode", 0));
        // Only the PIN screen has been requested; the note screen waits for the PIN result.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Closed without the PIN, it comes back.
        shadowOf(a).receiveResult(pin.intent, Activity.RESULT_CANCELED, null);
        // A cancelled PIN result starts the PIN screen again instead of going on.
        pin = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), pin.intent.getComponent().getClassName());

        PasswordActivity p = open(PasswordActivity.class, pin.intent);
        for (int id : new int[]{R.id.Pas1, R.id.Pas2, R.id.Pas3, R.id.Pas4}) p.findViewById(id).performClick();
        // Advances the clock 300 ms after the last key so the PIN screen can reach finishing.
        idleFor(300);
        assertTrue(p.isFinishing());
        // Handing the PIN screen's own result back lets MainActivity go on with the held add-note
        // action.
        shadowOf(a).receiveResult(pin.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        noteScreen(a, NoteActivity.MODE_CREATE);
    }

    @Test
    public void menuOpensWorldCupFromThePlanPageOnly() {
        MainActivity a = launch(null, 0);
        Toolbar toolbar = a.findViewById(R.id.my_awesome_toolbar);
        // The World Cup item is visible on the plans page and starts WorldCupActivity; after the
        // switch to notes it is hidden.
        assertTrue(toolbar.getMenu().findItem(R.id.action_world_cup).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_world_cup, 0);
        assertEquals(WorldCupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.navigation_notes).performClick();
        idle();
        assertFalse(toolbar.getMenu().findItem(R.id.action_world_cup).isVisible());
    }

    @Test
    public void aboutEntryShowsNameAndVersion() {
        MainActivity a = launch(null, 0);
        a.findViewById(R.id.navigation_settings).performClick();
        SettingsFragment settings = page(a, SettingsFragment.class);
        // The settings list only creates rows near where it is scrolled, so the about row is
        // scrolled into view before rows are matched by title.
        settings.scrollToPreference("about");
        idle();
        RecyclerView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (a.getString(R.string.pref_about_title).equals(text(row, android.R.id.title))) row.performClick();
        }
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = open(AboutActivity.class, started);
        assertEquals(a.getString(R.string.app_name), text(about, R.id.about_app_name));
        // The version line must contain BuildConfig.VERSION_NAME, and the home menu item must
        // close the screen.
        assertTrue(text(about, R.id.about_version).contains(BuildConfig.VERSION_NAME));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    /**
     * An id of 0 adds no id extra. A null action gives a plain launch.
     */
    private MainActivity launch(String action, long id) {
        Intent intent = new Intent(app, MainActivity.class).setAction(action);
        if (id != 0) intent.putExtra("id", id);
        return open(MainActivity.class, intent);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume. The controller is kept for close, and idle then
        // runs work posted during start-up.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    private NoteActivity noteScreen(MainActivity a, int mode) {
        // Fails unless the next activity started for a result is NoteActivity with request code 3
        // and the given mode extra. The request is kept in noteRequest for returnResult.
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(NoteActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(3, next.requestCode);
        assertEquals(mode, next.intent.getIntExtra("mode", -1));
        noteRequest = next.intent;
        return open(NoteActivity.class, next.intent);
    }

    private void returnResult(MainActivity a, Activity finished) {
        // Fails unless the activity is finishing. Its result code and data are delivered to
        // MainActivity against the stored note request, and posted work is then run.
        idle();
        assertTrue(finished.isFinishing());
        shadowOf(a).receiveResult(noteRequest, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private void speak(MainActivity a, String words) {
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Returns two candidates: the words, and the words with an s added.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words, words + "s"))));
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the day's cell after the calendar has drawn once, as it has on screen. */
    private static void tapDay(CompactCalendarView cal, Calendar day) {
        // Drawing once onto an offscreen bitmap lets the calendar compute its sizes;
        // getHeightPerDay then gives the row height.
        cal.draw(new Canvas(Bitmap.createBitmap(cal.getWidth(), cal.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Columns run Monday first, and Calendar.SUNDAY is 1 and MONDAY is 2. A month starting on
        // Wednesday (4) gives (4 − 2 + 7) % 7 = 2, so day 10 falls in cell 2 + 9 = 11.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        float w = cal.getWidth() / 7, h = cal.getHeightPerDay();
        // Cell 11 lies in column 11 % 7 = 4 and row 11 / 7 = 1. The +1 skips the line above the
        // day rows, and adding half the width and half the height puts the touch at the centre of
        // the cell.
        float x = w * (cell % 7) + w / 2, y = h * (cell / 7 + 1) + h / 2;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        cal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cal.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void closestDayOfAPlanOutsideTheLoadedMonthsIsItsNearest() {
        // Three loaded months each hold days 1 to 3, and plan 7 sits only on days 2 and 3 of the
        // middle month.
        PlanInfo p = new PlanInfo();
        p.id = 7;
        CalendarData data = new CalendarData();
        for (int m = 0; m < 3; m++) {
            MonthInfo month = new MonthInfo(day(m, 1).getTime());
            for (int d = 1; d <= 3; d++) {
                month.days.add(new DayInfo(day(m, d).getTime(), new ArrayList<>(m == 1 && d > 1 ? Arrays.asList(p) : Arrays.<PlanInfo>asList())));
            }
            data.calendarMonthLoaded.add(month);
        }
        // From day 1 of the first month, the nearest day with plan 7 is day 2 of the middle month.
        // From day 3 of the last month, it is day 3 of the middle month.
        assertEquals(day(1, 2).getTime(), data.findClosestSignalTime(day(0, 1).getTime(), 7).getTime());
        assertEquals(day(1, 3).getTime(), data.findClosestSignalTime(day(2, 3).getTime(), 7).getTime());
    }

    private static Calendar day(int months, int dayOfMonth) {
        // Returns midnight of the given day of the month, a number of months from now.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // With a month offset the day is set to 1 first, so day(m, 0) gives the first of that
        // month, while day(0, 0) keeps today.
        if (months != 0) c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        if (dayOfMonth != 0) c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return c;
    }

    private long plan(String title, Calendar day) {
        PlanInfo p = new PlanInfo();
        p.title = title;
        p.date = Utils.getFormattedDateString(day);
        p.color = PlanInfo.colorMain;
        p.type = PlanInfo.TYPE_PLAN;
        return PlanManager.insertPlan(app, p);
    }

    private long note(String title) {
        NoteInfo n = new NoteInfo();
        n.title = title;
        n.color = NoteInfo.colorMain;
        // pos is the current number of notes, so each new note goes after those already saved.
        n.pos = NoteManager.loadNotes(app, new ShowRules()).size();
        return NoteManager.insertNote(app, n);
    }

    private static int dots(MainActivity a, Calendar day) {
        // Counts the calendar events on that day; the tests expect one per plan.
        return ((CompactCalendarView) a.findViewById(R.id.compactcalendar_view)).getEvents(day.getTime()).size();
    }

    private static <T> T page(MainActivity a, Class<T> type) {
        // Returns the first attached fragment of the type, or null when there is none; sheet
        // relies on that null to mean no plan sheet is open.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static PlanBottomSheet sheet(MainActivity a) {
        return page(a, PlanBottomSheet.class);
    }

    private static List<String> planTitles(MainActivity a) {
        return titles(page(a, PageFragment1.class).getView().findViewById(R.id.recycler_view));
    }

    private static List<String> noteTitles(MainActivity a) {
        return titles(page(a, PageFragment2.class).getView().findViewById(R.id.recycler_view));
    }

    /** The title of each row, with the list laid out tall enough to show them all. */
    private static List<String> titles(RecyclerView list) {
        // RecyclerView only creates the rows that fit, so the list is laid out 20000 pixels tall
        // to make every row a child before the titles are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }

    private static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Returns null when no view with the id exists under the root.
        return t == null ? null : t.getText().toString();
    }

    /** The alpha that the page's running fade ends at. */
    private static float endAlpha(View page) {
        Animation fade = page.getAnimation();
        assertNotNull(fade);
        Transformation t = new Transformation();
        // Setting the start time to 0 and asking for the transformation at the full duration gives
        // the final alpha, whenever the fade really started.
        fade.setStartTime(0);
        fade.getTransformation(fade.getDuration(), t);
        return t.getAlpha();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms, running the tasks that fall due along the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
