/*
 * Drives the plan and note home-screen widgets end to end under Robolectric. place binds a widget
 * id, runs the provider's configuration screen and saves it; widget then lays out the view the
 * widget manager holds so that its list rows exist. Tests tap those views through tap, type and
 * tapRow, which run the main looper so pending intents and posted updates finish, then read the
 * activity that was started. WidgetHost replays partial updates onto the hosted view and rebuilds
 * it on data change, so those calls change what widget returns later. Preferences, plans and notes
 * are written directly to set up each case.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldevel.myday.appwidget.ListService;
import com.zaldevel.myday.appwidget.NoteConfigurationActivity;
import com.zaldevel.myday.appwidget.NoteListService;
import com.zaldevel.myday.appwidget.NoteWidgetProvider;
import com.zaldevel.myday.appwidget.PlanConfigurationActivity;
import com.zaldevel.myday.appwidget.WidgetProvider;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.host.CalendarProvider;
import com.zaldevel.myday.model.NoteInfo;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.protection.PasUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The plan and note widgets, placed, configured and tapped as the launcher and the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest {
    /** The host's part Robolectric leaves out: a partial update, and a list reload on data change. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * reapply runs only the actions in views against the view already held for each id. A
         * partial update thus changes that view in place and leaves untouched parts as they were.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }

        /**
         * viewId is ignored: the whole hosted view is rebuilt from its last views, so the list is
         * bound afresh and reads the stored plans or notes again.
         */
        @Implementation
        protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
            reconstructWidgetViewAsIfPhoneWasRotated(id);
        }
    }

    private Application app;
    /**
     * Shadow of the app's AppWidgetManager. Under this class's Config it is a WidgetHost, so
     * binding, updates and hosted views all go through it.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Each place call takes the next id, so widgets in one test never share one. JUnit makes a new
     * instance per test, so numbering restarts at 1.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void planWidgetShowsSavedLookAndTodaysPlans() {
        // Only the plan dated today is expected in the list; the one a day later is left out.
        PlanManager.insertPlan(app, plan("Dentist", at(0, 10)));
        PlanManager.insertPlan(app, plan("Gym", at(1, 10)));
        // The arguments after the two classes are the dark look, the transparency slider position
        // and the voice button, set on the configuration screen before saving.
        View widget = widget(place(WidgetProvider.class, PlanConfigurationActivity.class, true, 30, true));

        assertEquals("Dentist;", titles(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_button_voice).getVisibility());
        assertFalse(locked(widget));
        // The expected colour keeps the red, green and blue of the dark background and replaces
        // its top alpha byte with 0xB2, the value expected for slider position 30.
        assertEquals(0xB2000000 | (app.getColor(R.color.activity_background_dark) & 0xFFFFFF),
                ((ColorDrawable) widget.findViewById(R.id.widget_root).getBackground()).getColor());
    }

    @Test
    public void planWidgetTitlesKeepAntiAliasingStruckThroughOrNot() {
        // Setting complete to 1 marks the plan done. At 9:00 it is expected before the 10:00 plan.
        PlanInfo done = plan("Done", at(0, 9));
        done.complete = 1;
        PlanManager.insertPlan(app, done);
        PlanManager.insertPlan(app, plan("Dentist", at(0, 10)));
        View widget = widget(place(WidgetProvider.class, PlanConfigurationActivity.class, true, 30, true));

        assertEquals("Done;Dentist;", titles(widget));
        ListView list = widget.findViewById(R.id.lvList);
        int doneFlags = ((TextView) list.getChildAt(0).findViewById(R.id.txtTitle)).getPaintFlags();
        int openFlags = ((TextView) list.getChildAt(1).findViewById(R.id.txtTitle)).getPaintFlags();
        // Both flags are masked out so other paint bits do not matter. The done row must carry
        // strike-through and anti-aliasing; the open row carries anti-aliasing alone.
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG, doneFlags & (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
        assertEquals(Paint.ANTI_ALIAS_FLAG, openFlags & (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
    }

    @Test
    public void noteWidgetListsNotesInLightLookWithoutVoiceButton() {
        NoteManager.insertNote(app, note("Milk"));
        // Light look with no voice button: the button must be GONE, not just invisible, and the
        // root background opaque white.
        View widget = widget(place(NoteWidgetProvider.class, NoteConfigurationActivity.class, false, 0, false));

        assertEquals("Milk;", titles(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_button_voice).getVisibility());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) widget.findViewById(R.id.widget_root).getBackground()).getColor());
    }

    @Test
    public void planWidgetTapsOpenNewPlanVoiceInputAndThePlan() throws Exception {
        PlanManager.insertPlan(app, plan("Dentist", at(0, 10)));
        // The voice button is turned on because one of the taps below goes through it.
        int id = place(WidgetProvider.class, PlanConfigurationActivity.class, false, 0, true);

        // Add opens the main screen with the plan sheet in edit mode, its input field shown and
        // empty.
        MainActivity main = open(tap(widget(id), R.id.widget_button_add));
        assertEquals(View.VISIBLE, sheet(main).findViewById(R.id.editText1).getVisibility());
        assertEquals("", ((TextView) sheet(main).findViewById(R.id.editText1)).getText().toString());

        main = open(tap(widget(id), R.id.widget_button_voice));
        // The voice tap reaches the main screen, which starts speech recognition itself.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(main).getNextStartedActivity().getAction());

        // A row tap opens the main screen with the sheet showing that plan's title in
        // editText1_view instead of the empty input.
        main = open(tapRow(widget(id), ListService.class, id, "Dentist"));
        TextView title = sheet(main).findViewById(R.id.editText1_view);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Dentist", title.getText().toString());
    }

    @Test
    public void noteWidgetTapsOpenNewNoteVoiceInputTheNoteAndHeaderTheApp() throws Exception {
        NoteManager.insertNote(app, note("Milk"));
        int id = place(NoteWidgetProvider.class, NoteConfigurationActivity.class, false, 0, true);

        MainActivity main = open(tap(widget(id), R.id.widget_button_add));
        // For notes the main screen forwards: after the add tap it starts the note screen in
        // MODE_CREATE.
        assertEquals(NoteActivity.MODE_CREATE, shadowOf(main).getNextStartedActivity().getIntExtra("mode", -1));

        main = open(tap(widget(id), R.id.widget_button_voice));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(main).getNextStartedActivity().getAction());

        main = open(tapRow(widget(id), NoteListService.class, id, "Milk"));
        // The row tap is forwarded the same way. Building NoteActivity from the forwarded intent
        // shows that the intent carries the tapped note.
        NoteActivity shown = Robolectric.buildActivity(NoteActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertEquals("Milk", ((TextView) shown.findViewById(R.id.txtNote_show)).getText().toString());

        Intent header = tap(widget(id), R.id.header);
        assertEquals(MainActivity.class.getName(), header.getComponent().getClassName());
        // The header opens the main screen plainly, with no action set.
        assertNull(header.getAction());
    }

    @Test
    public void lockedWidgetShowsContentAfterRightPinAndLocksAgain() {
        // As a launcher does, a full update draws the widget afresh from its views alone.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        lockWidgets("1234");
        int id = place(NoteWidgetProvider.class, NoteConfigurationActivity.class, false, 0, false);
        assertTrue(locked(widget(id)));

        // The keys are 1, 2, 9, a backspace, then 3 and 4, so the entry that reaches four digits
        // is 1234 and unlocks the widget.
        type(id, R.id.Pas1, R.id.Pas2, R.id.Pas9, R.id.backspace, R.id.Pas3, R.id.Pas4);
        assertFalse(locked(widget(id)));

        // The lock button must bring the keypad back over the content.
        tap(widget(id), R.id.widget_button_lock);
        assertTrue(locked(widget(id)));
    }

    @Test
    public void wrongPinClearsEntryWithErrorToast() {
        lockWidgets("1234");
        int id = place(WidgetProvider.class, PlanConfigurationActivity.class, false, 0, false);

        // 4321 has the right digits in the wrong order, so the full entry is rejected with the
        // error toast.
        type(id, R.id.Pas4, R.id.Pas3, R.id.Pas2, R.id.Pas1);
        assertEquals(app.getString(R.string.widget_log_in_error), ShadowToast.getTextOfLatestToast());
        assertTrue(locked(widget(id)));
        // The indicator image must be back to password_circle_appwidget_light after the rejection.
        assertEquals(R.drawable.password_circle_appwidget_light, shadowOf(((ImageView) widget(id)
                .findViewById(R.id.imageButton10)).getDrawable()).getCreatedFromResId());

        // The right PIN typed next unlocks, so the four wrong digits did not remain in the entry.
        type(id, R.id.Pas1, R.id.Pas2, R.id.Pas3, R.id.Pas4);
        assertFalse(locked(widget(id)));
    }

    @Test
    public void tapOnUnavailableCalendarPlanOpensEventWithReason() throws Exception {
        // The provider is registered before any insert. The events below name calendar id 1, the
        // id this first calendar row is expected to get.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        insert(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.NAME, "Home",
                CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.com", CalendarContract.Calendars.VISIBLE, 1);
        // Shifts lasts an hour from 8:00 today and repeats every eight hours. Its repeat rule is
        // expected as the reason in the toast.
        long shifts = insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "Shifts",
                Events.DTSTART, at(0, 8).getTimeInMillis(), Events.DURATION, "PT1H", Events.RRULE, "FREQ=HOURLY;INTERVAL=8");
        Calendar halfPastMidnight = at(0, 0);
        halfPastMidnight.set(Calendar.MINUTE, 30);
        // Night call runs from 0:30 to 1:00 today with a reminder 60 minutes ahead. The reminder
        // is expected as the reason instead.
        long call = insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "Night call",
                Events.DTSTART, halfPastMidnight.getTimeInMillis(), Events.DTEND, at(0, 1).getTimeInMillis());
        insert(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID, call,
                CalendarContract.Reminders.MINUTES, 60);
        // The permissions and cal_sync_boolean are set before placing, so the placed plan widget
        // lists the calendar events.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR,
                Manifest.permission.GET_ACCOUNTS);
        app.getSharedPreferences("Settings", 0).edit().putBoolean("cal_sync_boolean", true).commit();
        int id = place(WidgetProvider.class, PlanConfigurationActivity.class, false, 0, false);

        Intent opened = tapRow(widget(id), ListService.class, id, "Shifts");
        // Either tap hands the event to the system as a VIEW of its event URI and explains in a
        // toast why the app does not open it.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ContentUris.withAppendedId(Events.CONTENT_URI, shifts), opened.getData());
        assertEquals(app.getString(R.string.cal_unsupported_open) + " "
                + app.getString(R.string.cal_unsupported_open_wrong_repeat), ShadowToast.getTextOfLatestToast());

        opened = tapRow(widget(id), ListService.class, id, "Night call");
        assertEquals(ContentUris.withAppendedId(Events.CONTENT_URI, call), opened.getData());
        assertEquals(app.getString(R.string.cal_unsupported_open) + " "
                + app.getString(R.string.cal_unsupported_open_wrong_signal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteSavedInAppAppearsInPlacedWidget() {
        int id = place(NoteWidgetProvider.class, NoteConfigurationActivity.class, false, 0, false);
        // With no notes stored, the list's empty view is shown.
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.empty_view_layout).getVisibility());

        NoteActivity screen = Robolectric.buildActivity(NoteActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtNote_edit)).setText("Call mum");
        // Saving the note in the app must reach the already placed widget. idle runs what the save
        // posted before the widget view is read again.
        screen.findViewById(R.id.floatingButton1).performClick();
        idle();

        assertEquals("Call mum;", titles(widget(id)));
    }

    @Test
    public void configurationLeftWithoutSavingOrWidgetIdPlacesNothing() {
        // This configures id 7, which was never bound. Leaving by the home arrow must cancel and
        // store no widget settings.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        PlanConfigurationActivity closed = Robolectric.buildActivity(PlanConfigurationActivity.class, configure)
                .setup().get();
        shadowOf(closed).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        assertTrue(app.getSharedPreferences("WidgetSettings", 0).getAll().isEmpty());

        // Started with no widget id at all, saving must show adding_problem, cancel and finish.
        NoteConfigurationActivity noId = Robolectric.buildActivity(NoteConfigurationActivity.class).setup().get();
        noId.findViewById(R.id.floatingButton1).performClick();
        assertEquals(app.getString(R.string.appwidget_adding_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
        assertTrue(noId.isFinishing());
    }

    /** Binds a widget of this provider and saves its configuration screen, as the launcher does. */
    private int place(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> configuration,
                      boolean dark, int transparency, boolean voice) {
        // Binding comes first, so the id belongs to the provider by the time the configuration
        // screen saves and updates it.
        int id = nextId++;
        widgets.bindAppWidgetId(id, new ComponentName(app, provider));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, configuration)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(configuration, configure).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(dark);
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(transparency);
        ((CheckBox) screen.findViewById(R.id.checkBox2)).setChecked(voice);
        // floatingButton1 saves, and idle runs the update it posts. The asserts check what a
        // launcher needs: RESULT_OK and the same id handed back.
        screen.findViewById(R.id.floatingButton1).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id;
    }

    private View widget(int id) {
        // ListView adds row views only during layout, so the hosted view is measured and laid out
        // before its rows are read; rows that fall beyond 1200 pixels are not created.
        View widget = widgets.getViewFor(id);
        widget.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 800, 1200);
        return widget;
    }

    /** The keypad covers the list. */
    private static boolean locked(View widget) {
        boolean keypad = widget.findViewById(R.id.pasLayoutMain).getVisibility() == View.VISIBLE;
        // The check fails unless the keypad and the content are shown exactly opposite to each
        // other.
        assertEquals(keypad, widget.findViewById(R.id.content).getVisibility() != View.VISIBLE);
        return keypad;
    }

    private static String titles(View widget) {
        ListView list = widget.findViewById(R.id.lvList);
        StringBuilder titles = new StringBuilder();
        // Only rows that exist after layout are read. Each title is followed by a semicolon, so
        // two rows give "Done;Dentist;" and an empty list gives "".
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText()).append(';');
        }
        return titles.toString();
    }

    /** Clicks a widget view; returns the activity its receiver started, if any. */
    private Intent tap(View widget, int viewId) {
        // performClick returns true only when a click listener ran, so a view with no pending
        // intent fails here. getNextStartedActivity removes the intent it returns and gives null
        // when nothing was started.
        assertTrue(widget.findViewById(viewId).performClick());
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void type(int id, int... keys) {
        // The widget is fetched and laid out again for each key, since a tap may change the hosted
        // view. idleFor then advances the looper clock 300 ms so that delayed tasks due in that
        // time run.
        for (int key : keys) tap(widget(id), key);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps a list row as the launcher does: the row's fill-in intent sent through the list's template. */
    private Intent tapRow(View widget, Class<? extends RemoteViewsService> service, int id, String title)
            throws Exception {
        ListView list = widget.findViewById(R.id.lvList);
        // The row index comes from the titles shown; a missing title gives -1.
        int row = Arrays.asList(titles(widget).split(";")).indexOf(title);
        Intent bind = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // A fresh service and factory are built with the widget id, as a launcher would bind them.
        // onCreate must run before getViewAt, and the factory's rows are expected in the same
        // order as the shown list.
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        Intent fillIn = null;
        // RemoteViews keeps its actions in the private mActions list. The fill-in intent is read
        // from a SetOnClickResponse action, the last one wins, and fillIn stays null if there is
        // none.
        for (Object action : ReflectionHelpers.<List<?>>getField(factory.getViewAt(row), "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        ((PendingIntent) list.getTag()).send(app, 0, fillIn);
        // The PendingIntent held as the list's tag was sent with the row's fill-in intent merged
        // in, as on a launcher row tap. idle lets the work it triggers finish before the started
        // activity is read.
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static MainActivity open(Intent intent) {
        // Fails unless the intent targets MainActivity. The idle that follows runs what the screen
        // posts while starting, so the sheet or forwarded start checked next is in place.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static Dialog sheet(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The first PlanBottomSheet among the main screen's fragments supplies the dialog
            // whose views the tests read.
            if (fragment instanceof PlanBottomSheet) return ((PlanBottomSheet) fragment).getDialog();
        }
        throw new AssertionError("No plan sheet shown");
    }

    private void lockWidgets(String pin) {
        // commit writes synchronously, so a widget placed next sees password_boolean_widget on and
        // the PasUtils.md5 value of the PIN.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("password_boolean_widget", true)
                .putString("password_string", PasUtils.md5(pin)).commit();
    }

    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value, and each value is stored as its String.valueOf
        // text, so MINUTES, 60 becomes "60". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // The row URI the provider returns ends in the new id, which parseId reads.
        return ContentUris.parseId(app.getContentResolver().insert(uri, values));
    }

    private static PlanInfo plan(String title, Calendar at) {
        PlanInfo plan = new PlanInfo();
        plan.id = -1;
        plan.title = title;
        // Date and both time fields come from one Calendar through Utils, so the plan lands on
        // that day and hour.
        plan.date = Utils.getFormattedDateString(at);
        plan.time = plan.time1 = Utils.getFormattedTimeString(at);
        plan.type = PlanInfo.TYPE_PLAN;
        plan.color = PlanInfo.colorMain;
        return plan;
    }

    private static NoteInfo note(String title) {
        NoteInfo note = new NoteInfo();
        note.id = -1;
        note.pos = 0;
        note.title = title;
        note.color = NoteInfo.colorMain;
        return note;
    }

    /** Today plus days, at the hour. */
    private static Calendar at(int days, int hour) {
        // Uses local time from Calendar.getInstance, and add rolls over month ends; for example,
        // at(1, 10) is tomorrow at 10:00:00.000.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    private static void idle() {
        // idle runs only tasks already due; delayed ones need idleFor, as in type.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
