/*
 * Tests PlanBottomSheet by driving its real date, time, birthday and repeat pickers inside a
 * MainActivity built fresh in setUp. Each step clicks a view and then idles the main looper. sheet
 * finds the live sheet in the support fragment manager, while picker searches the framework
 * manager that holds the picker dialogs. Results are checked in storage through PlanManager and on
 * screen through the plan list rows. show reopens a stored plan by delivering a new intent to the
 * same activity.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import be.billington.calendar.recurrencepicker.RecurrencePickerDialog;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DayPickerView;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.zaldevel.customdatepicker.BirthdayDatePickerDialog;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.PlanInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Plans and birthdays made, shown, edited and removed in PlanBottomSheet, through its real pickers. */
@RunWith(RobolectricTestRunner.class)
public class PlanSheetTest {
    /**
     * Id of the OK button in the date and time picker layouts, used to confirm a pick.
     */
    private static final int MDTP_OK = com.wdullaer.materialdatetimepicker.R.id.mdtp_ok;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup brings the activity to resumed, so each test starts from a new activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @Test
    public void addButtonSheetSavesPlanWithDateTimeTwoRemindersNoteAndColour() {
        Calendar day = daysFromNow(1);
        click(main.findViewById(R.id.main_add_button));
        ((EditText) view(R.id.editText1)).setText("Dentist");
        pickDate(day);
        // 10:00 becomes the main time. add_signal_button then adds a reminder ten minutes earlier,
        // saved as time2 09:50.
        pickTime(10, 0);
        click(view(R.id.add_signal_button));
        click(view(R.id.note_button_edit));
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        // The note dialog's first EditText takes the text.
        all(note.getWindow().getDecorView(), EditText.class).get(0).setText("Bring the X-ray");
        click(note.getButton(DialogInterface.BUTTON_POSITIVE));
        click(view(R.id.toolbar_color_button));
        // The toolbar colour button opens the choices, and colorRed stores PlanInfo.colorRed.
        click(view(R.id.colorRed));
        click(view(R.id.floatingButton1));

        PlanInfo plan = onlyPlan();
        assertEquals("Dentist", plan.title);
        assertEquals(Utils.getFormattedDateString(day), plan.date);
        assertEquals("10:00", plan.time);
        assertEquals("10:00", plan.time1);
        assertEquals("09:50", plan.time2);
        assertEquals("Bring the X-ray", plan.note);
        assertEquals(PlanInfo.colorRed, (int) plan.color);
        // No repeat was chosen, so repeat stays 0. row then checks that the plan is listed.
        assertEquals(0, plan.repeat);
        row("Dentist");
    }

    @Test
    public void savedPlanOpensFromIntentIsEditedTickedCompleteAndDeletedAfterConfirm() {
        PlanInfo seed = new PlanInfo();
        seed.id = -1;
        seed.title = "Gym";
        seed.date = Utils.getFormattedDateString(daysFromNow(2));
        seed.time = seed.time1 = "18:30";
        seed.type = PlanInfo.TYPE_PLAN;
        seed.color = PlanInfo.colorMain;
        long id = PlanManager.insertPlan(app, seed);

        // show delivers the id as a new intent, opening the sheet in show mode with the stored
        // values.
        show(id);
        assertEquals("Gym", ((TextView) view(R.id.editText1_view)).getText().toString());
        assertEquals(Utils.getUserDateString(seed.date), text(R.id.date_button));
        assertEquals("18:30", text(R.id.time_button));
        click(view(R.id.toolbar_edit_button));
        ((EditText) view(R.id.editText1)).setText("Gym and sauna");
        click(view(R.id.floatingButton1));
        PlanInfo edited = PlanManager.loadPlanById(app, id);
        assertEquals("Gym and sauna", edited.title);
        assertEquals("18:30", edited.time1);
        // Editing updates the stored plan instead of adding a second one.
        assertEquals(1, plans().size());

        show(id);
        // Ticking the checkbox in show mode stores complete as 1 with no save step.
        click(view(R.id.checkBox));
        assertEquals(1, PlanManager.loadPlanById(app, id).complete);

        show(id);
        click(view(R.id.toolbar_delete_button));
        // The negative button keeps the plan; only the positive button deletes it.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, plans().size());
        click(view(R.id.toolbar_delete_button));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(plans().isEmpty());
    }

    @Test
    public void saveWithoutDateShowsErrorAndSavesNothingAndEmptyTitleSavesPlaceholder() {
        click(main.findViewById(R.id.main_add_button));
        // With no date, save shows error1 and stores nothing. Once a date is picked, an empty
        // title is saved as the empty string resource.
        click(view(R.id.floatingButton1));
        assertEquals(main.getString(R.string.error1), ShadowToast.getTextOfLatestToast());
        assertTrue(plans().isEmpty());

        pickDate(daysFromNow(3));
        click(view(R.id.floatingButton1));
        assertEquals(main.getString(R.string.empty), onlyPlan().title);
    }

    @Test
    public void changingMainTimeMovesRemindersWithItAndClearingItDropsThem() {
        click(main.findViewById(R.id.main_add_button));
        pickDate(daysFromNow(1));
        pickTime(10, 0);
        click(view(R.id.add_signal_button));
        // Moving the main time to 11:15 moves the added reminder with it and keeps the ten-minute
        // gap, giving 11:05.
        pickTime(11, 15);
        click(view(R.id.floatingButton1));
        PlanInfo plan = onlyPlan();
        assertEquals("11:15", plan.time);
        assertEquals("11:15", plan.time1);
        assertEquals("11:05", plan.time2);

        show(plan.id);
        click(view(R.id.toolbar_edit_button));
        // At 00:05 a ten-minute gap would give 23:55 of the day before; the reminder is stored as
        // 00:00 instead.
        pickTime(0, 5);
        click(view(R.id.floatingButton1));
        plan = PlanManager.loadPlanById(app, plan.id);
        assertEquals("00:05", plan.time1);
        assertEquals("00:00", plan.time2);

        show(plan.id);
        click(view(R.id.toolbar_edit_button));
        View save = view(R.id.floatingButton1);
        // The reminder's close button is the one under rl tagged with Integer 1; clicking it drops
        // time2.
        for (Button close : all(view(R.id.rl), Button.class)) {
            if (Integer.valueOf(1).equals(close.getTag())) close.performClick();
        }
        click(save);
        // Lets 600 ms of looper time pass so work scheduled after the save has run before storage
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(PlanManager.loadPlanById(app, plan.id).time2);

        show(plan.id);
        click(view(R.id.toolbar_edit_button));
        // time_remove_button clears the main time and every reminder with it.
        click(view(R.id.time_remove_button));
        click(view(R.id.floatingButton1));
        plan = PlanManager.loadPlanById(app, plan.id);
        assertNull(plan.time);
        assertNull(plan.time1);
        assertNull(plan.time2);
    }

    @Test
    public void birthdayWithoutYearIsShownAsDayAndMonthAndRepeatsYearlyWithoutAge() {
        long id = saveBirthday("Bob", false);
        PlanInfo plan = PlanManager.loadPlanById(app, id);
        // Without a year the birthday is stored in year 1900 with repeat 1 and repeat_type 3.
        // titleOn finds it on 14 March of the next two years.
        assertEquals("1900-03-14", plan.date);
        assertEquals(PlanInfo.TYPE_BIRTHDAY, (int) plan.type);
        assertEquals(1, plan.repeat);
        assertEquals(3, plan.repeat_type);
        assertEquals("Bob", titleOn(nextMarch14()));
        assertEquals("Bob", titleOn(nextMarch14() + 1));
        row("Bob");

        show(id);
        // Shown again without a year, as day and month only.
        assertEquals("14.03", text(R.id.date_button));
    }

    @Test
    public void birthdayWithYearCarriesTheAgeOnEachYearsDate() {
        long id = saveBirthday("Ann", true);
        assertEquals("1990-03-14", PlanManager.loadPlanById(app, id).date);
        int year = nextMarch14();
        // With birth year 1990, the title listed in year Y reads "Ann - (Y − 1990) years", so
        // three years later the age is three higher.
        assertEquals("Ann - " + (year - 1990) + " years", titleOn(year));
        assertEquals("Ann - " + (year + 3 - 1990) + " years", titleOn(year + 3));
        row("Ann - " + (year - 1990) + " years");
    }

    @Test
    public void repeatPickedInDialogIsSavedAndReopensWithThePlan() {
        Calendar monday = daysFromNow(1);
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DAY_OF_MONTH, 1);
        click(main.findViewById(R.id.main_add_button));
        ((EditText) view(R.id.editText1)).setText("Swim");
        pickDate(monday);
        click(view(R.id.repeat_button));
        RecurrencePickerDialog repeat = picker(RecurrencePickerDialog.class);
        View form = repeat.getDialog().getWindow().getDecorView();
        List<Spinner> spinners = all(form, Spinner.class);
        select(spinners.get(0), 2); // weekly
        for (ToggleButton day : all(form, ToggleButton.class)) {
            day.setChecked(day.getText().toString().startsWith("Mon") || day.getText().toString().startsWith("Wed"));
        }
        select(spinners.get(1), 1); // until a date, a month from today by default
        click(((android.app.AlertDialog) repeat.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, view(R.id.repeat_remove_button).getVisibility());
        click(view(R.id.floatingButton1));

        PlanInfo plan = onlyPlan();
        assertEquals(1, plan.repeat);
        assertEquals(1, plan.repeat_type);
        // Weekly on Monday and Wednesday is stored as repeat_type 1 with days MO,WE. Ending on a
        // date is stored as repeat_until 1, with that date in repeat_until_date.
        assertEquals("MO,WE", plan.repeat_days_of_week);
        assertEquals(1, plan.repeat_until);
        Calendar until = Calendar.getInstance();
        until.add(Calendar.MONTH, 1);
        assertEquals(Utils.getFormattedDateString(until), plan.repeat_until_date);
        Calendar wednesday = (Calendar) monday.clone();
        wednesday.add(Calendar.DAY_OF_MONTH, 2);
        // Two days after the Monday is the Wednesday, which lists Swim; the Tuesday in between
        // lists nothing.
        assertEquals("Swim", titleOn(wednesday));
        wednesday.add(Calendar.DAY_OF_MONTH, -1);
        assertNull(titleOn(wednesday));

        show(plan.id);
        assertTrue(text(R.id.repeat_button).startsWith("Weekly on Mon, Wed; until "));
        click(view(R.id.toolbar_edit_button));
        click(view(R.id.repeat_button));
        repeat = picker(RecurrencePickerDialog.class);
        form = repeat.getDialog().getWindow().getDecorView();
        int ticked = 0;
        for (ToggleButton day : all(form, ToggleButton.class)) ticked += day.isChecked() ? 1 : 0;
        // Reopening in edit mode brings back both ticked days in the dialog.
        assertEquals(2, ticked);
        select(all(form, Spinner.class).get(1), 2); // after a count
        all(form, EditText.class).get(1).setText("4");
        click(((android.app.AlertDialog) repeat.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        click(view(R.id.floatingButton1));
        plan = PlanManager.loadPlanById(app, plan.id);
        assertEquals("MO,WE", plan.repeat_days_of_week);
        // Changing the end to a count of 4 stores repeat_until 2 and repeat_until_amount 4, and
        // keeps the days.
        assertEquals(2, plan.repeat_until);
        assertEquals(4, plan.repeat_until_amount);
    }

    /** Saves a birthday on 14 March through the birthday picker, in 1990 or with no year. */
    private long saveBirthday(String name, boolean with1990) {
        click(main.findViewById(R.id.main_add_button));
        // Spinner position 1 switches the sheet to a birthday, so the date button then opens the
        // birthday picker.
        select((Spinner) view(R.id.spinner1), 1);
        ((EditText) view(R.id.editText1)).setText(name);
        click(view(R.id.date_button));
        BirthdayDatePickerDialog dialog = picker(BirthdayDatePickerDialog.class);
        // With no year chosen, the day is picked in the picker's own selected year, so only day
        // and month count.
        if (!with1990) click(dialog.getView().findViewById(R.id.birthday_picker_no_year));
        MonthAdapter months = (MonthAdapter) all(dialog.getView(), DayPickerView.class).get(0).getAdapter();
        int year = with1990 ? 1990 : months.getSelectedDay().getYear();
        // Selects 14 March directly through the month adapter instead of tapping the grid.
        months.onDayClick(null, new MonthAdapter.CalendarDay(year, Calendar.MARCH, 14));
        click(dialog.getView().findViewById(R.id.birthday_picker_ok));
        assertEquals(with1990 ? "14.03.1990" : "14.03", text(R.id.date_button));
        click(view(R.id.floatingButton1));
        return onlyPlan().id;
    }

    private void pickDate(Calendar day) {
        click(view(R.id.date_button));
        DatePickerDialog dialog = picker(DatePickerDialog.class);
        // Sets the day through the dialog's callback instead of tapping the grid, then confirms
        // with OK.
        dialog.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(dialog.getView().findViewById(MDTP_OK));
    }

    private void pickTime(int hour, int minute) {
        click(view(R.id.time_button));
        TimePickerDialog dialog = picker(TimePickerDialog.class);
        ((RadialPickerLayout) dialog.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker))
                .setTime(new Timepoint(hour, minute));
        click(dialog.getView().findViewById(MDTP_OK));
    }

    /** Opens the stored plan as a notification or widget tap does. */
    private void show(long id) {
        // newIntent hands the action to the running activity, so the sheet reopens over the same
        // MainActivity.
        controller.newIntent(new Intent("ACTION_SHOW_PLAN_INTENT").putExtra("id", id));
        idle();
    }

    private PlanBottomSheet sheet() {
        // Idles first so pending fragment transactions are done. A sheet that is being removed is
        // skipped, so the live sheet is returned or the test fails.
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlanBottomSheet && !fragment.isRemoving()) return (PlanBottomSheet) fragment;
        }
        throw new AssertionError("No plan sheet shown");
    }

    private View view(int id) {
        return sheet().getDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private <T extends android.app.Fragment> T picker(Class<T> type) {
        idle();
        // The pickers are framework fragments, so they are searched in getFragmentManager rather
        // than the support manager.
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && !fragment.isRemoving()) return type.cast(fragment);
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    private ArrayList<PlanInfo> plans() {
        // Loads the stored plans with default show and sort rules.
        return PlanManager.loadPlans(app, new ShowRules(), new SortRules());
    }

    private PlanInfo onlyPlan() {
        ArrayList<PlanInfo> plans = plans();
        // Fails unless exactly one plan comes back.
        assertEquals(1, plans.size());
        return plans.get(0);
    }

    /** The title the day view lists on 14 March of the year, or on the day. */
    private String titleOn(int year) {
        Calendar day = Calendar.getInstance();
        day.set(year, Calendar.MARCH, 14);
        return titleOn(day);
    }

    private String titleOn(Calendar day) {
        ShowRules rules = new ShowRules();
        // setDateType narrows the load to plans that fall on that day, repeating birthdays
        // included. The first title is returned, or null if there is none.
        rules.setDateType(day);
        ArrayList<PlanInfo> plans = PlanManager.loadPlans(app, rules, new SortRules());
        return plans.isEmpty() ? null : plans.get(0).title;
    }

    private static int nextMarch14() {
        Calendar now = Calendar.getInstance();
        // If today is 14 March it does not count as passed, so the result stays this year until
        // that day has gone by.
        boolean passed = now.get(Calendar.MONTH) > Calendar.MARCH
                || (now.get(Calendar.MONTH) == Calendar.MARCH && now.get(Calendar.DAY_OF_MONTH) > 14);
        return now.get(Calendar.YEAR) + (passed ? 1 : 0);
    }

    /** The plan list's row with this title; fails when the list has none. */
    private void row(String title) {
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Laid out 4000 pixels tall so that enough rows are created to search. The titles seen are
        // collected for the failure message.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CharSequence shown = ((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText();
            if (title.contentEquals(shown)) return;
            seen.append(shown).append(';');
        }
        throw new AssertionError("No row " + title + " in " + seen);
    }

    /**
     * Collects the root and all its descendants of the type, depth-first in child order. Dialog
     * spinners, toggles and edit texts are then picked from it by index.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void select(Spinner spinner, int position) {
        // false skips the animation, and idle then runs the selection work the spinner posts.
        spinner.setSelection(position, false);
        idle();
    }

    private static void click(View view) {
        // Every click is followed by an idle, so any dialog or transaction it starts is in place
        // for the next lookup.
        view.performClick();
        idle();
    }

    private static Calendar daysFromNow(int days) {
        Calendar day = Calendar.getInstance();
        // Keeps the current time of day; only the date moves.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
