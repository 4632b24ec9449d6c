/*
 * Robolectric tests that drive MainActivity's plan and note pages, calendar day taps, toolbar
 * search, the plan bottom sheet, NoteActivity and the list swipe and drag gestures. Each test
 * seeds storage through PlanManager or NoteManager before launching, so the activity reads that
 * data during setup. Each test then checks both the rows the RecyclerView lays out and what the
 * managers load back. Helpers idle the main looper and lay lists out at a fixed 1080-pixel width,
 * because only laid-out rows exist as children to read. noteScreen must run before back, since
 * back returns NoteActivity's result for the intent that noteScreen stored in the shared `opened`
 * field.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.NoteInfo;
import com.zaldevel.myday.model.PlanInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;

/** The plan and note lists, the calendar's day view, search, NoteActivity and the list gestures. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndNotesTest {
    /**
     * Context passed to every manager call, so seeded and reloaded data share the activity's
     * storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void planPageListsTodayOnwardWithRepeatsExpandedAndScrollsToToday() {
        // Eight one-off noon plans on each side of today. They show that earlier days still appear
        // in the full list, above today's rows.
        for (int i = 1; i <= 8; i++) {
            PlanManager.insertPlan(app, plan("Past " + i, day(-i), "12:00"));
            PlanManager.insertPlan(app, plan("Next " + i, day(i), "12:00"));
        }
        // The expected lists hold a single Walk row, placed on today between Past 1 and Dentist,
        // because its 07:00 time sorts before Dentist's 09:00.
        PlanManager.insertPlan(app, repeating(plan("Walk", day(-10), "07:00"), 0)); // daily, forever
        PlanManager.insertPlan(app, plan("Dentist", day(0), "09:00"));
        PlanInfo ann = plan("Ann", day(3), null);
        // The stored date keeps the birth year 1992 but has day(3)'s month and day. The row title
        // then gains an age suffix computed from that year.
        ann.date = String.format(Locale.US, "1992-%tm-%<td", day(3));
        // If day(4) is 29 February, Bob moves to day(5), because year 1900 has no such date. The
        // expected order then puts Next 4 before Bob.
        boolean leapDay = String.format(Locale.US, "%tm%<td", day(4)).equals("0229"); // 1900 has none
        Calendar bobDay = day(leapDay ? 5 : 4);
        PlanInfo bob = plan("Bob", bobDay, null);
        bob.date = String.format(Locale.US, "1900-%tm-%<td", bobDay);
        // Repeat type 3 is used for both birthdays.
        for (PlanInfo birthday : new PlanInfo[]{ann, bob}) {
            birthday.type = PlanInfo.TYPE_BIRTHDAY;
            PlanManager.insertPlan(app, repeating(birthday, 3));
        }
        MainActivity main = launch();

        idle();
        // At 600 pixels only the rows around the scroll position become children, so a first child
        // of Walk shows that the list opened on today's first row.
        RecyclerView list = layout((RecyclerView) main.findViewById(R.id.recycler_view), 600); // a phone's list height
        assertEquals("Walk", title(list.getChildAt(0)));
        // Age in years at the next birthday. For example, a year 33 after 1992 gives years = 33,
        // which picks the plural form for 33.
        int years = day(3).get(Calendar.YEAR) - 1992;
        String annTitle = "Ann - " + main.getResources().getQuantityString(R.plurals.plurals_birthday_title, years, years);
        // At 8000 pixels every row is laid out, so the string covers the whole list in display
        // order.
        assertEquals("Past 8;Past 7;Past 6;Past 5;Past 4;Past 3;Past 2;Past 1;Walk;Dentist;Next 1;Next 2;"
                + annTitle + ";Next 3;" + (leapDay ? "Next 4;Bob;" : "Bob;Next 4;") + "Next 5;Next 6;Next 7;Next 8;", titles(layout(list, 8000)));
    }

    @Test
    public void weeklyPlanWithEndDateShowsOnEachOfItsDaysInCalendarDayViewAndStops() {
        // first is the 1st of last month, and until is the 10th of next month. The walk below
        // starts at first and ends before the 1st of the month after next.
        Calendar first = month(-1);
        Calendar until = month(1);
        until.set(Calendar.DAY_OF_MONTH, 10);
        PlanInfo gym = repeating(plan("Gym", first, "18:00"), 1);
        gym.repeat_days_of_week = "MO,TH";
        // repeat_until 1 makes the series stop at repeat_until_date. The tap loop checks that no
        // Gym appears after that date.
        gym.repeat_until = 1;
        gym.repeat_until_date = iso(until);
        gym.id = PlanManager.insertPlan(app, gym);
        // Round trip that checks the weekday and end-date fields survive storage unchanged.
        assertEquals(gym, PlanManager.loadPlanById(app, gym.id));
        // Last day of the current month, found by stepping back one day from the 1st of next
        // month.
        Calendar lastOfMonth = month(1);
        lastOfMonth.add(Calendar.DAY_OF_MONTH, -1);
        PlanManager.insertPlan(app, plan("Rent", lastOfMonth, null));
        // First Monday on or after the 11th of next month. It always falls after the Gym end date,
        // yet would be a Gym day if the end were ignored.
        Calendar afterEnd = month(1);
        afterEnd.set(Calendar.DAY_OF_MONTH, 11);
        while (afterEnd.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) afterEnd.add(Calendar.DAY_OF_MONTH, 1);
        PlanManager.insertPlan(app, plan("Dentist", afterEnd, "10:00"));

        MainActivity main = launch();
        // The calendar's listener is read by reflection so that day taps can be sent without touch
        // events.
        CompactCalendarView.CompactCalendarViewListener taps = ReflectionHelpers.getField(ReflectionHelpers.getField(
                main.findViewById(R.id.compactcalendar_view), "compactCalendarController"), "listener");
        View empty = page(main, "page_plans").getView().findViewById(R.id.viewIfEmpty);
        // Every Calendar here comes from day(0) with its time zeroed, so equals() matches
        // lastOfMonth and afterEnd on their day only.
        for (Calendar day = (Calendar) first.clone(); day.before(month(2)); day.add(Calendar.DAY_OF_MONTH, 1)) {
            taps.onDayClick(day.getTime());
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            // Gym days include the end date itself, because the test is !after rather than before.
            boolean gymDay = !day.after(until) && (weekday == Calendar.MONDAY || weekday == Calendar.THURSDAY);
            // When Rent and Gym fall on the same day, the expected string puts Rent first.
            String expected = (day.equals(lastOfMonth) ? "Rent;" : "") + (gymDay ? "Gym;" : "")
                    + (day.equals(afterEnd) ? "Dentist;" : "");
            assertEquals(iso(day), expected, titles(shown(main, "page_plans")));
            // The empty view is shown exactly when the tapped day has no rows.
            assertEquals(iso(day), expected.isEmpty() ? View.VISIBLE : View.GONE, empty.getVisibility());
        }
    }

    @Test
    public void searchByTitleFindsMatchingPlansAndNotes() {
        PlanManager.insertPlan(app, plan("Buy milk", day(1), "10:00"));
        PlanManager.insertPlan(app, plan("Call mom", day(1), "11:00"));
        // A daily series that started three days ago. The filtered list still shows it once.
        PlanManager.insertPlan(app, repeating(plan("Milk delivery", day(-3), "07:00"), 1));
        note("Milk brands", 0);
        note("Ideas", 1);
        MainActivity main = launch();

        // Submitting "milk" keeps "Buy milk" and "Milk delivery", so matching ignores case.
        MenuItem search = search(main, "milk");
        assertEquals("Buy milk;Milk delivery;", titles(shown(main, "page_plans")));
        // Collapsing the search view restores the unfiltered list.
        search.collapseActionView();
        assertEquals("Buy milk;Call mom;Milk delivery;", titles(shown(main, "page_plans")));
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_notes);
        idle();
        search = search(main, "milk");
        assertEquals("Milk brands;", titles(shown(main, "page_notes")));
        search.collapseActionView();
        assertEquals("Milk brands;Ideas;", titles(shown(main, "page_notes")));
    }

    @Test
    public void planDatedInSheetAsDdMmYyyyLoadsWithThatDateAndHidesEmptyView() {
        MainActivity main = launch();
        View empty = page(main, "page_plans").getView().findViewById(R.id.viewIfEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        Calendar date = day(40);

        // The add button opens PlanBottomSheet, which sheet() takes as the last fragment added.
        main.findViewById(R.id.main_add_button).performClick();
        idle();
        PlanBottomSheet sheet = sheet(main);
        ((TextView) sheet.getDialog().findViewById(R.id.editText1)).setText("Exam");
        // Day.month.year, the form the sheet's date button shows.
        String typed = String.format(Locale.US, "%td.%<tm.%<tY", date);
        // As the date picker writes it (the picker itself needs its font asset, which the build leaves out)
        ((TextView) sheet.getDialog().findViewById(R.id.date_button)).setText(typed);
        sheet.getDialog().findViewById(R.id.floatingButton1).performClick();
        idle();

        // The stored date is ISO yyyy-MM-dd even though the sheet held dd.MM.yyyy.
        assertEquals(iso(date), PlanManager.loadPlans(app, new ShowRules(), new SortRules()).get(0).date);
        assertEquals(View.GONE, empty.getVisibility());
        RecyclerView list = shown(main, "page_plans");
        assertEquals("Exam;", titles(list));
        // Tapping the row reopens the sheet, which turns the stored ISO date back into the typed
        // form.
        list.getChildAt(0).findViewById(R.id.planContent).performClick();
        idle();
        assertEquals(typed, ((TextView) sheet(main).getDialog().findViewById(R.id.date_button)).getText().toString());
    }

    @Test
    public void noteIsCreatedColouredShownEditedAndDeletedOnlyAfterConfirm() {
        MainActivity main = notesPage();
        View empty = page(main, "page_notes").getView().findViewById(R.id.viewIfEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The theme's red is resolved so it can be compared with the card and background colours.
        int red = attr(main, R.attr.colorRed);

        main.findViewById(R.id.main_add_button).performClick();
        NoteActivity note = noteScreen(main);
        ((TextView) note.findViewById(R.id.txtNote_edit)).setText("Pack bag");
        // The colour button opens the swatches, and colorRed picks red before the save.
        note.findViewById(R.id.toolbar_color_button).performClick();
        note.findViewById(R.id.colorRed).performClick();
        note.findViewById(R.id.floatingButton1).performClick();
        // Delivering NoteActivity's result makes MainActivity refresh the notes list.
        back(main, note);
        RecyclerView list = shown(main, "page_notes");
        assertEquals("Pack bag;", titles(list));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(red, ((CardView) list.getChildAt(0).findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor());

        list.getChildAt(0).performClick();
        note = noteScreen(main);
        assertEquals("Pack bag", ((TextView) note.findViewById(R.id.txtNote_show)).getText().toString());
        // Opening the note shows the red background in view mode.
        assertEquals(red, ((ColorDrawable) note.findViewById(R.id.reveal_layout).getBackground()).getColor());
        note.findViewById(R.id.toolbar_edit_button).performClick();
        ((TextView) note.findViewById(R.id.txtNote_edit)).setText("Pack bag and tent");
        note.findViewById(R.id.floatingButton1).performClick();
        back(main, note);
        list = shown(main, "page_notes");
        assertEquals("Pack bag and tent;", titles(list));
        // The red pick is stored as colour value 2.
        assertEquals(2, (int) NoteManager.loadNotes(app, new ShowRules()).get(0).color);

        list.getChildAt(0).performClick();
        note = noteScreen(main);
        // Delete only opens a confirm dialog. The count of 1 that follows shows nothing is removed
        // before the positive button is pressed.
        note.findViewById(R.id.toolbar_delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, NoteManager.loadNotes(app, new ShowRules()).size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        back(main, note);
        assertEquals(0, NoteManager.loadNotes(app, new ShowRules()).size());
        assertEquals("", titles(shown(main, "page_notes")));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void savingAnOpenedNoteInItsViewModeKeepsItsId() {
        // Opening the note without editing and saving it must update the stored note, not insert a
        // second one.
        note("Pack bag", 0);
        long id = NoteManager.loadNotes(app, new ShowRules()).get(0).id;
        MainActivity main = notesPage();
        shown(main, "page_notes").getChildAt(0).performClick();
        NoteActivity note = noteScreen(main);
        note.findViewById(R.id.floatingButton1).performClick();
        back(main, note);
        assertEquals("Pack bag;", titles(shown(main, "page_notes")));
        assertEquals(id, NoteManager.loadNotes(app, new ShowRules()).get(0).id);
    }

    @Test
    public void swipedPlanIsDeletedAndSnackbarUndoBringsItBack() {
        PlanManager.insertPlan(app, plan("Dentist", day(1), "10:00"));
        PlanManager.insertPlan(app, plan("Gym", day(2), "18:00"));
        MainActivity main = launch();
        RecyclerView list = shown(main, "page_plans");
        ItemTouchHelper.Callback gestures = gestures(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // getMovementFlags keeps drag directions from bit 16 upward, so shifting by 16 leaves only
        // the drag flags. Zero means no drag direction.
        assertEquals(0, gestures.getMovementFlags(list, row) >> 16); // plans can't be dragged

        // The callback is called directly in place of a real swipe gesture.
        gestures.onSwiped(row, ItemTouchHelper.START);
        idle();
        assertEquals("Gym;", titles(layout(list, 4000)));
        assertEquals("Gym;", plans());
        assertEquals(main.getString(R.string.item_deleted),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        // The snackbar's undo action restores the plan both in the list and in storage.
        main.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals("Dentist;Gym;", titles(layout(list, 4000)));
        assertEquals("Dentist;Gym;", plans());
    }

    @Test
    public void planSwipedOnAPickedDayKeepsOtherRemindersAndUndoBringsBackTheStoredPlan() {
        PlanInfo gym = plan("Gym", day(2), "18:00");
        // Gym also gets time1 at 18:00. The alarm check below looks for a reminder at 18:00 on
        // day(2).
        gym.time1 = "18:00";
        PlanManager.insertPlan(app, gym);
        PlanInfo ann = repeating(plan("Ann", day(1), null), 3);
        ann.date = String.format(Locale.US, "1992-%tm-%<td", day(1));
        ann.type = PlanInfo.TYPE_BIRTHDAY;
        PlanManager.insertPlan(app, ann);
        MainActivity main = launch();
        CompactCalendarView calendar = main.findViewById(R.id.compactcalendar_view);
        ((CompactCalendarView.CompactCalendarViewListener) ReflectionHelpers.getField(ReflectionHelpers.getField(
                calendar, "compactCalendarController"), "listener")).onDayClick(day(1).getTime());
        RecyclerView list = shown(main, "page_plans");

        gestures(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        idle();
        assertEquals("", titles(shown(main, "page_plans")));
        // The deleted birthday's calendar event is removed from that day.
        assertEquals(0, calendar.getEvents(day(1).getTime()).size());
        Calendar gymReminder = day(2);
        gymReminder.set(Calendar.HOUR_OF_DAY, 18);
        boolean gymAlarm = false;
        // Deleting Ann must leave Gym's reminder scheduled. Any scheduled alarm at day(2) 18:00
        // counts.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            gymAlarm |= alarm.triggerAtTime == gymReminder.getTimeInMillis();
        }
        assertTrue(gymAlarm);

        main.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals("Ann;Gym;", plans());
        // Undo restores the plan as stored, with its 1992 date rather than the occurrence date
        // shown for the picked day.
        assertEquals(ann.date, PlanManager.loadPlans(app, new ShowRules(), new SortRules()).get(0).date);
        assertEquals(1, calendar.getEvents(day(1).getTime()).size());
        // After undo the day view shows Ann again, with the age suffix.
        assertTrue(titles(shown(main, "page_plans")).startsWith("Ann - "));
    }

    @Test
    public void swipedNoteIsDeletedAndSnackbarUndoPutsItBackInItsPlace() {
        note("A", 0);
        note("B", 1);
        note("C", 2);
        MainActivity main = notesPage();
        RecyclerView list = shown(main, "page_notes");

        // The middle note is swiped toward END. After undo it must come back between A and C, not
        // at either end.
        gestures(list).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.END);
        idle();
        assertEquals("A;C;", titles(layout(list, 4000)));
        assertEquals("A;C;", notes());
        main.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals("A;B;C;", titles(layout(list, 4000)));
        assertEquals("A;B;C;", notes());
    }

    @Test
    public void draggedNoteMovesAndTheNewOrderIsStored() {
        // Each note gets its insertion index as pos. Every one-letter title adds two characters to
        // notes(), so before "C" the string "A;B;" has length 4, giving pos 2.
        for (String title : new String[]{"A", "B", "C", "D"}) note(title, notes().length() / 2);
        MainActivity main = notesPage();
        RecyclerView list = shown(main, "page_notes");
        ItemTouchHelper.Callback gestures = gestures(list);
        assertTrue(gestures.isLongPressDragEnabled());

        // Set if the adapter reports a whole-list change. A move is expected to raise only
        // item-level notifications.
        boolean[] wholeListRebound = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                wholeListRebound[0] = true;
            }
        });
        // Moving position 0 onto 2 turns A;B;C;D into B;C;A;D, and the new order is stored at
        // once.
        gestures.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        layout(list, 4000);
        assertFalse(wholeListRebound[0]);
        assertEquals("B;C;A;D;", notes());
        // Moving position 3 onto 1 turns B;C;A;D into B;D;C;A.
        gestures.onMove(list, list.findViewHolderForAdapterPosition(3), list.findViewHolderForAdapterPosition(1));
        assertEquals("B;D;C;A;", titles(layout(list, 4000)));
        assertEquals("B;D;C;A;", notes());
    }

    /**
     * The intent MainActivity started for NoteActivity. noteScreen sets it and back hands it back.
     */
    private Intent opened;

    /** Opens the toolbar's search and types the query. */
    private static MenuItem search(MainActivity main, String query) {
        MenuItem search = ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, true);
        return search;
    }

    /** The NoteActivity that MainActivity started for its result. */
    private NoteActivity noteScreen(MainActivity main) {
        // Each call takes the next started-for-result activity from the queue, so it must follow
        // exactly one start.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        // Building NoteActivity from that same intent gives it the extras MainActivity sent.
        return Robolectric.buildActivity(NoteActivity.class, opened).setup().get();
    }

    private void back(MainActivity main, NoteActivity note) {
        // Delivers NoteActivity's result code and data to MainActivity, as if it had finished and
        // returned.
        shadowOf(main).receiveResult(opened, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
    }

    private void note(String title, int pos) {
        NoteInfo note = new NoteInfo();
        note.title = title;
        note.pos = pos;
        // Note with the main colour and the given title and position.
        note.color = NoteInfo.colorMain;
        NoteManager.insertNote(app, note);
    }

    private String notes() {
        StringBuilder titles = new StringBuilder();
        for (NoteInfo note : NoteManager.loadNotes(app, new ShowRules())) titles.append(note.title).append(';');
        return titles.toString();
    }

    private String plans() {
        StringBuilder titles = new StringBuilder();
        // Plan titles in the order PlanManager loads them with default show and sort rules.
        for (PlanInfo plan : PlanManager.loadPlans(app, new ShowRules(), new SortRules())) titles.append(plan.title).append(';');
        return titles.toString();
    }

    private static PlanInfo plan(String title, Calendar date, String time) {
        PlanInfo plan = new PlanInfo();
        // Marks the plan as not yet stored. insertPlan returns the id it was given.
        plan.id = -1;
        plan.title = title;
        plan.date = iso(date);
        plan.time = time;
        plan.type = PlanInfo.TYPE_PLAN;
        plan.color = PlanInfo.colorMain;
        return plan;
    }

    private static PlanInfo repeating(PlanInfo plan, int type) {
        // Enables repeating every interval of the given repeat type. The tests use 0 for daily, 1
        // for weekly and 3 for birthdays.
        plan.repeat = 1;
        plan.repeat_type = type;
        plan.repeat_interval = 1;
        return plan;
    }

    private static String iso(Calendar date) {
        // %tF formats the date as yyyy-MM-dd, the form the tests compare against stored dates.
        return String.format(Locale.US, "%tF", date);
    }

    /** Today's midnight moved by days. */
    private static Calendar day(int days) {
        Calendar day = Calendar.getInstance();
        // Zeroing the time lets Calendars built on the same day compare equal and match whole
        // calendar days.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /** The first day of this month moved by months. */
    private static Calendar month(int months) {
        Calendar month = day(0);
        // Setting the 1st before adding months avoids clamping. A 31st plus one month would
        // otherwise land on a shorter month's last day.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, months);
        return month;
    }

    private static MainActivity launch() {
        // setup() runs create, start and resume, so the pages are built and loaded on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity notesPage() {
        MainActivity main = launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_notes);
        return main;
    }

    private static Fragment page(MainActivity main, String tag) {
        // Pages are found by the fragment tags "page_plans" and "page_notes".
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The page's list laid out tall enough to show all its rows. */
    private static RecyclerView shown(MainActivity main, String tag) {
        idle();
        // Idling first lets pending list updates reach the adapter before the rows are laid out.
        return layout((RecyclerView) page(main, tag).getView().findViewById(R.id.recycler_view), 4000);
    }

    private static PlanBottomSheet sheet(MainActivity main) {
        java.util.List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Assumes the sheet is the most recently added fragment.
        return (PlanBottomSheet) fragments.get(fragments.size() - 1);
    }

    /** The callback of the ItemTouchHelper that the page attached to its list. */
    private static ItemTouchHelper.Callback gestures(RecyclerView list) {
        // ItemTouchHelper attaches itself to the list as an item decoration, which is how its
        // callback is found.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is private in ItemTouchHelper, so it is read by reflection.
                return ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
            }
        }
        throw new AssertionError("No ItemTouchHelper on the list");
    }

    private static RecyclerView layout(RecyclerView list, int height) {
        idle();
        // An exact 1080 by height measure, so the layout manager creates a child only for each row
        // that fits.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
    }

    /** The titles of the rows shown, in order, each followed by ';'. */
    private static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        // Only attached children are read, so rows beyond the laid-out height are left out.
        for (int i = 0; i < list.getChildCount(); i++) titles.append(title(list.getChildAt(i))).append(';');
        return titles.toString();
    }

    private static int attr(MainActivity main, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so data holds the final colour int.
        main.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as adapter updates, fragment
        // transactions and snackbar display.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
