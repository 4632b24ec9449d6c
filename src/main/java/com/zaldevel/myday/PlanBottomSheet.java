/*
 * Shows a single plan or birthday in a bottom sheet dialog and lets the user create, view or edit
 * it, then saves it through PlanManager. onActivityCreated reads the "mode" and optional "plan"
 * arguments, wires up every control, fills the controls from the plan and, in show mode, switches
 * the sheet to a read-only arrangement. Much of the form state lives in button labels: the save
 * handler reads the date, time, repeat and note back from their texts, so placeholder strings act
 * as "not set" markers. Reminder signals are extra buttons added at runtime in 48 dp rows below
 * the time button, and the repeat, add-signal and tooltip controls move down or up as rows come
 * and go. Saving, deleting and toggling completion all cancel notifications, write the plan,
 * reload all plans to restart notifications, refresh widgets and report to the host activity
 * through OnPlanCompleteListener.
 */
package com.zaldevel.myday;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Layout;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import be.billington.calendar.recurrencepicker.EventRecurrence;
import be.billington.calendar.recurrencepicker.EventRecurrenceFormatter;
import be.billington.calendar.recurrencepicker.RecurrencePickerDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zaldevel.customdatepicker.BirthdayDatePickerDialog;
import com.zaldevel.myday.adapter.CustomSpinnerAdapter;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.notification.NotificationUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Bottom sheet fragment for one plan. It depends on setupDialog having inflated contentView and
 * fetched behavior before onActivityCreated runs, because onActivityCreated uses both straight
 * away.
 */
public class PlanBottomSheet extends BottomSheetDialogFragment {
    /**
     * Values for the "mode" argument. The edit button can also switch MODE_SHOW to MODE_EDIT
     * later, and createSignalButton reads mode to decide whether new signal rows start out
     * clickable.
     */
    public final static int MODE_CREATE = 2;
    public final static int MODE_EDIT = 1;
    public final static int MODE_SHOW = 0;

    /**
     * Values stored in PlanInfo.type. The type spinner maps position 0 to TYPE_PLAN and any other
     * position to TYPE_BIRTHDAY.
     */
    public final static int TYPE_BIRTHDAY = 1;
    public final static int TYPE_PLAN = 0;

    /**
     * Root view inflated in setupDialog. Every view lookup in this class goes through it, so it
     * must be set before any other method runs.
     */
    private View contentView;
    /**
     * Host activity cast in onAttach. The save, delete and completion paths call it without a null
     * check.
     */
    private OnPlanCompleteListener mListener;
    /**
     * Starts as create and is overwritten from the arguments in onActivityCreated. The save
     * handler uses it to decide whether to keep the stored id, external_id, duration and
     * calendarId.
     */
    private int mode = MODE_CREATE;
    private int type = TYPE_PLAN;
    /**
     * Plan passed in the arguments. In edit mode its identity fields are copied into the newly
     * built plan on save. The completion checkbox writes pi.complete and saves this object
     * directly.
     */
    private PlanInfo pi;
    /**
     * Parsed recurrence, set by the recurrence picker or rebuilt from a loaded plan. When the
     * repeat label is not a placeholder, the save handler expands it into the plan's repeat
     * fields.
     */
    private EventRecurrence recurrenceEvent;
    /**
     * Raw rule string from the recurrence picker. It is handed back to the picker as
     * "bundle_event_rrule" so the picker reopens on the current rule.
     */
    private String recurrenceRule;
    /**
     * Note text kept apart from the note button's label, because the label shows a placeholder
     * string when there is no note. The save handler stores this value only when the label is not
     * that placeholder.
     */
    private String noteText;
    /**
     * Taken from the dialog's CoordinatorLayout params in setupDialog. It stays null until then.
     */
    private BottomSheetBehavior behavior = null;
    /**
     * Signal rows in display order, at most five. Row i becomes signal slot i+1 on save. Each row
     * carries its absolute "HH:mm" time in the TIME_VALUE tag and, once a main time exists, a
     * TIME_OFFSET tag equal to main time minus signal time in minutes.
     */
    private final List<Button> signalButtons = new ArrayList<>();
    /**
     * Close buttons parallel to signalButtons, with the same index for the same row. Each one's
     * plain tag holds its current index as an Integer, and refreshButtonsPos renumbers these tags
     * after a removal.
     */
    private final List<Button> closeButtons = new ArrayList<>();
    /**
     * Set when a close button is tapped and cleared by the delayed layout pass in
     * removeSignalButton. While it is set, further close taps are ignored, so a second removal
     * cannot start before the rows have been re-laid out.
     */
    private boolean closeClick = false;
    /**
     * One of the PlanInfo color constants, chosen by a swatch or copied from the loaded plan. It
     * stays 0 until then and is written into the saved plan.
     */
    private int color = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Forces the dialog window to full height, which gives the sheet room to expand over the whole
     * screen instead of being limited to the content's height.
     */
    @Override
    public void onStart() {
        super.onStart();

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Main setup. It reads the arguments, sets the collapsed height, attaches a listener to each
     * control, fills the controls from the plan and finally applies show mode. The listeners
     * capture the views looked up here as final locals, and several of them read or write the
     * shared fields (type, color, noteText, recurrence state, signal lists).
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires arguments with a "mode" entry. A missing bundle would fail here, before
        // anything else is set up.
        mode = getArguments().getInt("mode");

        // A plan is read for show and edit. In create mode it is read only when one is supplied,
        // and then it serves as a template whose date, title and time1 prefill the form.
        if (mode == MODE_SHOW || mode == MODE_EDIT || (getArguments().containsKey("plan") && mode == MODE_CREATE)) {
            pi = (PlanInfo) getArguments().getSerializable("plan");
        }

        // Collapsed height starts at 354 dp. createSignalButton adds 48 dp per signal row and the
        // delayed pass in removeSignalButton takes 48 dp off again, so the collapsed sheet keeps
        // showing all rows.
        behavior.setPeekHeight(Utils.dpToPixels(354, getContext()));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        final AutoCompleteTextView textEdit = contentView.findViewById(R.id.editText1);
        final TextView textView = contentView.findViewById(R.id.editText1_view);
        final Button dateButton = contentView.findViewById(R.id.date_button);
        final Button addSignalButton = contentView.findViewById(R.id.add_signal_button);
        final Button repeatButton = contentView.findViewById(R.id.repeat_button);
        final Button clearRepeatButton = contentView.findViewById(R.id.repeat_remove_button);
        final Button timeButton = contentView.findViewById(R.id.time_button);
        final Button clearTimeButton = contentView.findViewById(R.id.time_remove_button);
        final Button noteButtonEdit = contentView.findViewById(R.id.note_button_edit);
        final Button noteButtonShow = contentView.findViewById(R.id.note_button_show);
        final Button noteRemoveButton = contentView.findViewById(R.id.note_remove_button);
        final AppCompatCheckBox completeCheckBox = contentView.findViewById(R.id.checkBox);
        final FloatingActionButton addPlanFab = contentView.findViewById(R.id.floatingButton1);
        final FloatingActionButton tooltipFab = contentView.findViewById(R.id.floatingTooltip);
        final ImageButton deleteButton = contentView.findViewById(R.id.toolbar_delete_button);
        final ImageButton closeButton = contentView.findViewById(R.id.toolbar_close_button);
        final ImageButton editButton = contentView.findViewById(R.id.toolbar_edit_button);
        final ImageButton colorButton = contentView.findViewById(R.id.toolbar_color_button);
        final Spinner typeSpinner = contentView.findViewById(R.id.spinner1);
        final ImageButton colorMain = contentView.findViewById(R.id.colorMain);
        final ImageButton colorGreen = contentView.findViewById(R.id.colorGreen);
        final ImageButton colorRed = contentView.findViewById(R.id.colorRed);
        final ImageButton colorYellow = contentView.findViewById(R.id.colorYellow);
        final ImageButton colorBlue = contentView.findViewById(R.id.colorBlue);
        final RelativeLayout revealView = contentView.findViewById(R.id.reveal_layout);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Delete asks for confirmation first and then removes the plan by pi.id. That id is only
        // meaningful for show or edit, where pi came from the arguments.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.setTitle(getResources().getString(R.string.confirm1));

                alertDialogBuilder.setMessage(getString(R.string.confirm2));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Notifications are cancelled before the delete and restarted afterwards
                        // from a freshly loaded plan list, so the schedule is rebuilt from the
                        // plans that remain stored. The listener is told before the dialog closes.
                        NotificationUtils.cancelNotify(getActivity().getApplicationContext());
                        PlanManager.deletePlan(PlanBottomSheet.this.getContext(), pi.id);
                        mListener.onPlanRemoveComplete();
                        ArrayList<PlanInfo> plans = PlanManager.loadPlans(getActivity().getApplicationContext(), new ShowRules(), new SortRules());
                        NotificationUtils.restartNotify(getActivity().getApplicationContext(), false, plans);

                        Utils.updateWidgets(getActivity().getApplicationContext());

                        dismiss();
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // mode is set to edit before the layout changes, so signal rows created afterwards are
        // clickable and the save handler keeps the plan's id.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = MODE_EDIT;
                changeUiMode(MODE_SHOW, MODE_EDIT);
            }
        });

        // The adapter holds the value array, and the label array only provides the displayed text.
        // Positions in the two arrays must line up, since the type is chosen by position.
        final CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.plan_types_values));
        adapter.setDisplayList(getResources().getStringArray(R.array.plan_types_labels));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is an ordinary plan, and repeat controls are shown again through
                // setUpUiRepeat.
                if (position == 0) {
                    type = TYPE_PLAN;

                    setUpUiRepeat();

                    // A date label shorter than 10 characters is a birthday label "dd.MM" without
                    // a year. A plan needs "dd.MM.yyyy", so the current year is appended; the save
                    // and date-picker code take substrings up to index 10.
                    if (dateButton.getText().length() < 10) {
                        dateButton.setText(dateButton.getText().toString() + "." +
                                String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
                    }
                } else {
                    type = TYPE_BIRTHDAY;

                    // Birthdays hide the repeat controls and move the note rows up into their
                    // place.
                    setUpUiRepeat();

                    // The permission request is posted rather than made inside the selection
                    // callback, so it runs after the callback returns. When permission is already
                    // held, contact suggestions are loaded into the title field.
                    typeSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            requestContactPermissionWithUi();
                        }
                    });
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Shows or hides the five color swatches together, using colorMain's visibility as the
        // state. The swatches animate in the reverse order of the one used to hide them.
        final View.OnClickListener colorToggle = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colorMain.getVisibility() == View.VISIBLE) {
                    Utils.animateViewOut(colorMain);
                    Utils.animateViewOut(colorGreen);
                    Utils.animateViewOut(colorRed);
                    Utils.animateViewOut(colorYellow);
                    Utils.animateViewOut(colorBlue);
                } else {
                    Utils.animateViewIn(colorBlue);
                    Utils.animateViewIn(colorYellow);
                    Utils.animateViewIn(colorRed);
                    Utils.animateViewIn(colorGreen);
                    Utils.animateViewIn(colorMain);
                }
            }
        };

        colorButton.setOnClickListener(colorToggle);

        // Each swatch handler resolves its theme color, paints the reveal layer with it, runs a
        // circular reveal centered on the tapped swatch, re-tints the save button and records the
        // matching PlanInfo constant for saving. Only the main swatch uses colorPrimary and the
        // uncolored button style.
        colorRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TypedValue out = new TypedValue();

                getActivity().getTheme().resolveAttribute(R.attr.colorRed, out, true);
                revealView.setBackgroundColor(out.data);
                startReveal(view, revealView);
                setUpUiColor(true);
                color = PlanInfo.colorRed;
            }
        });

        colorGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TypedValue out = new TypedValue();

                getActivity().getTheme().resolveAttribute(R.attr.colorGreen, out, true);
                revealView.setBackgroundColor(out.data);
                startReveal(view, revealView);
                setUpUiColor(true);
                color = PlanInfo.colorGreen;
            }
        });

        colorMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TypedValue out = new TypedValue();

                getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, out, true);
                revealView.setBackgroundColor(out.data);
                startReveal(view, revealView);
                setUpUiColor(false);
                color = PlanInfo.colorMain;
            }
        });

        colorYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TypedValue out = new TypedValue();

                getActivity().getTheme().resolveAttribute(R.attr.colorYellow, out, true);
                revealView.setBackgroundColor(out.data);
                startReveal(view, revealView);
                setUpUiColor(true);
                color = PlanInfo.colorYellow;
            }
        });

        colorBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TypedValue out = new TypedValue();

                getActivity().getTheme().resolveAttribute(R.attr.colorBlue, out, true);
                revealView.setBackgroundColor(out.data);
                startReveal(view, revealView);
                setUpUiColor(true);
                color = PlanInfo.colorBlue;
            }
        });

        // The floating hint only expands the sheet. The sheet callback hides the hint on expand
        // and shows it again on collapse.
        tooltipFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Builds a new PlanInfo entirely from the current controls and saves it. For an edit,
        // identity fields come from the loaded plan, so a plan is never modified in place here.
        addPlanFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  // The placeholder date label means no date has been picked yet. Saving is
                  // refused with a toast because every later step parses the date label.
                  if (dateButton.getText().toString().equals(getResources().getString(R.string.showDialog3))) {
                        Toast.makeText(getContext(), getResources().getString(R.string.error1), Toast.LENGTH_SHORT).show();
                  } else {
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        startCalendar.set(Calendar.MINUTE, 0);
                        startCalendar.set(Calendar.MILLISECOND, 0);
                        startCalendar.set(Calendar.SECOND, 0);

                        Calendar endCalendar = Calendar.getInstance();
                        endCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateButton.getText().toString().substring(0, 2)));
                        endCalendar.set(Calendar.MONTH, Integer.parseInt(dateButton.getText().toString().substring(3, 5)) - 1);

                        if (dateButton.getText().toString().length() < 10) {
                            endCalendar.set(Calendar.YEAR, 1900);
                        } else {
                            endCalendar.set(Calendar.YEAR, Integer.parseInt(dateButton.getText().toString().substring(6, 10)));
                        }

                        endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        endCalendar.set(Calendar.MINUTE, 0);
                        endCalendar.set(Calendar.MILLISECOND, 0);
                        endCalendar.set(Calendar.SECOND, 0);

                        // This local plan hides the field of the same name. The loaded plan is
                        // reached explicitly through PlanBottomSheet.this.pi.
                        PlanInfo pi = new PlanInfo();

                        // The user-facing "dd.MM" or "dd.MM.yyyy" label is converted to the stored
                        // date format by Utils.
                        pi.date = Utils.getFormattedDateString(dateButton.getText().toString());

                        EditText et = contentView.findViewById(R.id.editText1);
                        // An empty title is stored as the R.string.empty text rather than as an
                        // empty string.
                        if (et.getText().toString().length() < 1) {
                            pi.title = getResources().getString(R.string.empty);
                        } else {
                            pi.title = et.getText().toString();
                        }

                        // Only edits keep the stored id and external_id. Creates, including those
                        // started from a template, are saved with id -1L.
                        if (mode == MODE_EDIT) {
                            pi.id = PlanBottomSheet.this.pi.id;
                            pi.external_id = PlanBottomSheet.this.pi.external_id;
                        } else {
                            pi.id = -1L;
                        }

                        // Signal slots 1 to 5 take the TIME_VALUE tags of the rows in order, and
                        // unused slots are cleared. With two rows, slots 1 and 2 get their times
                        // and slots 3, 4 and 5 become null.
                        for (int i = 0; i < 5; i++) {
                            if (i < signalButtons.size()) {
                                pi.setSignalByI(i + 1, signalButtons.get(i).getTag(R.id.TIME_VALUE).toString());
                            } else {
                                pi.setSignalByI(i + 1, null);
                            }
                        }

                        // A repeat label equal to either placeholder ("repeat" in edit, "without
                        // repeat" in show) means no repeat. Any other label means the parsed
                        // recurrence is expanded into the plan's repeat fields.
                        if (type == TYPE_PLAN) {
                            if (repeatButton.getText().toString().equals(getResources().getString(R.string.repeat)) ||
                                    repeatButton.getText().toString().equals(getResources().getString(R.string.plan_without_repeat))) {
                                pi.repeat = 0;
                            } else {
                                pi.repeat = 1;
                                pi = Utils.generatePlanForEventRecurrence(recurrenceEvent, pi);
                            }
                        } else {
                            // Birthdays always get fixed repeat settings: interval 1, repeat_type
                            // 3, no weekday list and no end condition, whatever the repeat
                            // controls hold.
                            pi.repeat = 1;
                            pi.repeat_interval = 1;
                            pi.repeat_type = 3;
                            pi.repeat_days_of_week = null;
                            pi.repeat_until = 0;
                            pi.repeat_until_amount = 0;
                            pi.repeat_until_date = null;
                        }

                        // The time placeholder label means the plan has no time. Otherwise the
                        // "HH:mm" label is stored as it stands.
                        if (timeButton.getText().toString().equals(getResources().getString(R.string.set_time))) {
                            pi.time = null;
                        } else {
                            pi.time = timeButton.getText().toString();
                        }

                        // The note is taken from noteText rather than from the label, but only
                        // when the label is not the placeholder.
                        if (noteButtonEdit.getText().toString().equals(getResources().getString(R.string.set_event_note))) {
                            pi.note = null;
                        } else {
                            pi.note = noteText;
                        }

                        if (completeCheckBox.isChecked()) {
                            pi.complete = 1;
                        } else {
                            pi.complete = 0;
                        }

                        // Duration is copied only when editing; new plans keep whatever default
                        // PlanInfo gives it.
                        if (mode == MODE_EDIT) {
                            pi.duration = PlanBottomSheet.this.pi.duration;
                        }

                        // New plans get calendarId -1, and edits keep the loaded plan's calendar.
                        if (mode == MODE_EDIT) {
                            pi.calendarId = PlanBottomSheet.this.pi.calendarId;
                        } else {
                            pi.calendarId = -1;
                        }

                        pi.color = PlanBottomSheet.this.color;

                        if (type == TYPE_PLAN) {
                            pi.type = TYPE_PLAN;
                        } else {
                            pi.type = TYPE_BIRTHDAY;
                        }

                        // The same sequence as delete: cancel notifications, write the plan,
                        // inform the host with the returned id, restart notifications from all
                        // stored plans, update widgets, then close.
                        NotificationUtils.cancelNotify(getActivity().getApplication());
                        long idLong = PlanManager.updatePlan(PlanBottomSheet.this.getContext(), pi);
                        mListener.onPlanEditComplete(idLong);
                        ArrayList<PlanInfo> plans = PlanManager.loadPlans(getActivity().getApplicationContext(), new ShowRules(), new SortRules());
                        NotificationUtils.restartNotify(getActivity().getApplication(), false, plans);

                        Utils.updateWidgets(getActivity().getApplicationContext());

                        dismiss();

                }
            }
            });


        // With no date picked, the matching picker opens on today. Otherwise it opens on the date
        // parsed from the label. Plans use the standard picker and birthdays use the birthday
        // picker.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                  if (dateButton.getText().toString().equals(getResources().getString(R.string.showDialog3))) {
                        if (type == TYPE_PLAN) {
                              Calendar now = Calendar.getInstance();
                              DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(onDateSet, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                              datePickerDialog.vibrate(false);
                              datePickerDialog.dismissOnPause(true);
                              if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                                    datePickerDialog.setThemeDark(true);
                              }
                              datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_1);
                              datePickerDialog.show(getActivity().getFragmentManager(), datePickerDialog.getTag());
                        } else {
                              Calendar now = Calendar.getInstance();
                              BirthdayDatePickerDialog birthdayDatePickerDialog = BirthdayDatePickerDialog.newInstance(onBirthdayDateSet, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                              birthdayDatePickerDialog.vibrate(false);
                              birthdayDatePickerDialog.dismissOnPause(true);
                              if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                                    birthdayDatePickerDialog.setThemeDark(true);
                              }
                              birthdayDatePickerDialog.setVersion(BirthdayDatePickerDialog.Version.VERSION_1);
                              birthdayDatePickerDialog.show(getActivity().getFragmentManager(), birthdayDatePickerDialog.getTag());
                        }
                  } else {
                        // Plan labels must be the full "dd.MM.yyyy". The spinner handler
                        // guarantees this by appending the year when switching from birthday to
                        // plan.
                        if (type == TYPE_PLAN) {
                              String day = dateButton.getText().toString().substring(0, 2);
                              String month = dateButton.getText().toString().substring(3, 5);
                              String year = dateButton.getText().toString().substring(6, 10);

                              DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(onDateSet, Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
                              datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_1);
                              datePickerDialog.vibrate(false);
                              datePickerDialog.dismissOnPause(true);
                              if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                                    datePickerDialog.setThemeDark(true);
                              }
                              datePickerDialog.show(getActivity().getFragmentManager(), datePickerDialog.getTag());
                        } else {
                              String day = dateButton.getText().toString().substring(0, 2);
                              String month = dateButton.getText().toString().substring(3, 5);
                              String year;

                              // Birthday labels may be "dd.MM" only. In that case 1000 is passed
                              // as the year, the same no-year value that onBirthdayDateSet checks
                              // for.
                              if (dateButton.getText().toString().length() > 5) {
                                    year = dateButton.getText().toString().substring(6, 10);
                              } else {
                                    year = "1000";
                              }

                              BirthdayDatePickerDialog birthdayDatePickerDialog = BirthdayDatePickerDialog.newInstance(onBirthdayDateSet, Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
                              birthdayDatePickerDialog.setVersion(BirthdayDatePickerDialog.Version.VERSION_1);
                              birthdayDatePickerDialog.vibrate(false);
                              birthdayDatePickerDialog.dismissOnPause(true);
                              if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                                    birthdayDatePickerDialog.setThemeDark(true);
                              }
                              birthdayDatePickerDialog.show(getActivity().getFragmentManager(), birthdayDatePickerDialog.getTag());
                        }
                  }
            }
            });

        // The current rule is passed to the picker only when the label is not the "repeat"
        // placeholder, so a fresh picker opens for a plan with no repeat.
        repeatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RecurrencePickerDialog rpd = new RecurrencePickerDialog();

                    if (!repeatButton.getText().toString().equals(getResources().getString(R.string.repeat))) {
                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_event_rrule", recurrenceRule);
                        rpd.setArguments(bundle);
                    }

                    rpd.setOnRecurrenceSetListener(new RecurrencePickerDialog.OnRecurrenceSetListener() {
                        @Override
                        public void onRecurrenceSet(String rrule) {
                            // An empty or null rule resets the label and hides the clear button.
                            // Otherwise the rule is parsed with a start of now, and the
                            // human-readable repeat text becomes the label that the save handler
                            // later checks.
                            recurrenceRule = rrule;
                            if (recurrenceRule != null && recurrenceRule.length() > 0) {
                                recurrenceEvent = new EventRecurrence();
                                Time now = new Time();
                                now.setToNow();
                                recurrenceEvent.setStartDate(now);
                                recurrenceEvent.parse(rrule);

                                String repeatText = EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), recurrenceEvent, true);
                                repeatButton.setText(repeatText);
                                ((Button) contentView.findViewById(R.id.repeat_remove_button)).setVisibility(View.VISIBLE);
                            } else {
                                repeatButton.setText(getResources().getString(R.string.repeat));
                                ((Button) contentView.findViewById(R.id.repeat_remove_button)).setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                    // When the "cal_sync_boolean" setting is on, minutely repeats are switched off
                    // in the picker, and choosing one shows a toast instead.
                    SharedPreferences prefs = getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                    boolean callsync = prefs.getBoolean("cal_sync_boolean", false);
                    String payState = "paid";
                    if (callsync && payState.equals("paid")) {
                        rpd.setMinutelyRepeatAvailable(false);
                        rpd.setOnMinutelyRepeatUnavailable(new RecurrencePickerDialog.onMinutelyRepeatUnavailable() {
                            @Override
                            public void onMinutelyRepeatUnavailable() {
                                Toast.makeText(getContext(), R.string.calendar_unavailable_repeat, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    rpd.show(getActivity().getFragmentManager(), rpd.getTag());
                }
            });

            // Clearing only resets the label and hides the button. The save handler then treats
            // the plan as non-repeating, since it decides by label and not by recurrenceEvent.
            clearRepeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repeatButton.setText(R.string.repeat);
                    clearRepeatButton.setVisibility(View.INVISIBLE);
                }
            });

            // Works out a suggested time for the next signal from how many rows exist. With no
            // main time, the picker opens on the suggestion; with a main time, the signal is
            // created at the suggestion at once, without a picker.
            addSignalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int h = 0;
                    int m = 0;

                    Calendar cal = Calendar.getInstance();
                    // First signal: with no main time, the suggestion is one minute from now;
                    // otherwise it is the main time itself.
                    switch (signalButtons.size()) {
                        case 0:
                            if (timeButton.getText().toString().equals(getResources().getString(R.string.set_time))) {
                                cal.add(Calendar.MINUTE, 1);
                                h = cal.get(Calendar.HOUR_OF_DAY);
                                m = cal.get(Calendar.MINUTE);
                            } else {
                                h = Utils.getHourFromTimeString(timeButton.getText().toString());
                                m = Utils.getMinuteFromTimeString(timeButton.getText().toString());
                            }
                            break;
                        // Second signal: 10 minutes before the first signal. If that crosses
                        // midnight backwards the hour becomes 23 with minutes 50 to 59, and the
                        // first signal's time is reused instead: first signal 00:05 gives 23:55,
                        // so the suggestion stays 00:05.
                        case 1:
                            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2)));
                            cal.set(Calendar.MINUTE, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5)));
                            cal.add(Calendar.MINUTE, -10);

                            if (cal.get(Calendar.HOUR_OF_DAY) == 23 && cal.get(Calendar.MINUTE) > 49) {
                                h = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2));
                                m = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5));
                            } else {
                                h = cal.get(Calendar.HOUR_OF_DAY);
                                m = cal.get(Calendar.MINUTE);
                            }
                            break;
                        // Third signal: 15 minutes before the first. Only a backward midnight
                        // crossing gives 23:45 to 23:59, and that case falls back to the first
                        // signal's time.
                        case 2:
                            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2)));
                            cal.set(Calendar.MINUTE, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5)));
                            cal.add(Calendar.MINUTE, -15);

                            if (cal.get(Calendar.HOUR_OF_DAY) == 23 && cal.get(Calendar.MINUTE) > 44) {
                                h = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2));
                                m = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5));
                            } else {
                                h = cal.get(Calendar.HOUR_OF_DAY);
                                m = cal.get(Calendar.MINUTE);
                            }
                            break;
                        // Fourth signal: 30 minutes before the first, with the same midnight
                        // fallback for results from 23:30 to 23:59.
                        case 3:
                            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2)));
                            cal.set(Calendar.MINUTE, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5)));
                            cal.add(Calendar.MINUTE, -30);

                            if (cal.get(Calendar.HOUR_OF_DAY) == 23 && cal.get(Calendar.MINUTE) > 29) {
                                h = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2));
                                m = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5));
                            } else {
                                h = cal.get(Calendar.HOUR_OF_DAY);
                                m = cal.get(Calendar.MINUTE);
                            }
                            break;
                        // Fifth signal: one hour before the first. Hour 23 can only come from a
                        // first signal in hour 00 crossing midnight, so that case keeps the first
                        // signal's time.
                        case 4:
                            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2)));
                            cal.set(Calendar.MINUTE, Integer.valueOf(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5)));
                            cal.add(Calendar.HOUR_OF_DAY, -1);

                            if (cal.get(Calendar.HOUR_OF_DAY) > 22) {
                                h = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(0, 2));
                                m = Integer.parseInt(signalButtons.get(0).getTag(R.id.TIME_VALUE).toString().substring(3, 5));
                            } else {
                                h = cal.get(Calendar.HOUR_OF_DAY);
                                m = cal.get(Calendar.MINUTE);
                            }
                            break;
                    }
                    if (timeButton.getText().toString().equals(getResources().getString(R.string.set_time))) {
                        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new onSignalAdd(), h, m, true);
                        timePickerDialog.vibrate(false);
                        timePickerDialog.dismissOnPause(true);
                        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                            timePickerDialog.setThemeDark(true);
                        }
                        timePickerDialog.show(getActivity().getFragmentManager(), timePickerDialog.getTag());
                    } else {
                        String timeStr = String.format("%02d:%02d", h, m);
                        createSignalButton(timeStr, true);
                    }
                }
            });

            // Opens the main time picker on one minute from now when no time is set, otherwise on
            // the "HH:mm" in the label. onTimeSet gets both buttons so it can update the label and
            // show the clear button.
            timeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int h;
                    int m;

                    onTimeSet timeSetListener = new onTimeSet();

                    if (timeButton.getText().toString().equals(getResources().getString(R.string.set_time))) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, 1);
                        h = cal.get(Calendar.HOUR_OF_DAY);
                        m = cal.get(Calendar.MINUTE);
                    } else {
                        h = Integer.valueOf(timeButton.getText().toString().substring(0, 2));
                        m = Integer.valueOf(timeButton.getText().toString().substring(3, 5));
                    }

                    timeSetListener.setButton(timeButton);
                    timeSetListener.setRemoveTimeButton(clearTimeButton);
                    TimePickerDialog tpd = TimePickerDialog.newInstance(timeSetListener, h, m, true);
                    tpd.vibrate(false);
                    tpd.dismissOnPause(true);
                    if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                        tpd.setThemeDark(true);
                    }
                    tpd.show(getActivity().getFragmentManager(), tpd.getTag());
                }
            });

            // Clearing the time also removes every signal without animation. Index 0 is removed
            // repeatedly because removeSignalButton shrinks the lists at once, and each call posts
            // its own delayed layout pass.
            clearTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeButton.setText(R.string.set_time);
                    clearTimeButton.setVisibility(View.INVISIBLE);
                    while (signalButtons.size() != 0) {
                        removeSignalButton(0, false);
                    }
                }
            });

            // Edits the note in a dialog that is prefilled only when a note exists, so the
            // placeholder text never ends up in the input.
            noteButtonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert_d = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                    final EditText input = (EditText) LayoutInflater.from(getActivity())
                            .inflate(R.layout.text_input_layout, null);
                    if (!noteButtonEdit.getText().toString().equals(getResources().getString(R.string.set_event_note))) {
                        input.setText(noteText);
                    }
                    alert_d.setView(input, Utils.dpToPixels(18, getActivity()), Utils.dpToPixels(10, getActivity()), Utils.dpToPixels(18, getActivity()), 5);
                    alert_d.setTitle(getResources().getString(R.string.event_note_text));
                    alert_d.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Confirming an empty input clears the note: noteText becomes null and
                            // both the edit and show labels return to their placeholders. Any
                            // other text updates noteText and both labels.
                            if (input.getText().toString().equals("")) {
                                noteText = null;
                                noteButtonEdit.setText(R.string.set_event_note);
                                noteButtonShow.setText(R.string.plan_without_event_note);
                                noteRemoveButton.setVisibility(View.INVISIBLE);
                            } else {
                                noteText = input.getText().toString();
                                noteButtonEdit.setText(noteText);
                                noteButtonShow.setText(noteText);
                                noteRemoveButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    alert_d.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alert_d.create();
                    // Asks for the soft keyboard to be shown when the note dialog opens.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                }
            });

            noteRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noteText = null;
                    noteButtonEdit.setText(R.string.set_event_note);
                    noteButtonShow.setText(R.string.plan_without_event_note);
                    noteRemoveButton.setVisibility(View.INVISIBLE);
                }
            });

        // Fills the controls from the loaded plan for show and edit. These are the same controls
        // and labels that the save handler reads back.
        if (mode == MODE_SHOW || mode == MODE_EDIT) {
            textEdit.setText(pi.title);
            textView.setText(pi.title);

            // Stored year 1900 marks a date without a year, which the save handler writes when the
            // label has no year. Such dates are shown as "dd.MM" only.
            int y = Utils.getYearFromDateString(pi.date);
            if (y != 1900) {
                dateButton.setText(Utils.getUserDateString(pi.date));
            } else {
                int d, m;
                d = Utils.getDayFromDateString(pi.date);
                m = Utils.getMonthFromDateString(pi.date);
                dateButton.setText(String.format("%02d.%02d", d, m));
            }

            if (pi.time != null) {
                timeButton.setText(pi.time);
                clearTimeButton.setVisibility(View.VISIBLE);
            }

            // Signals are read from slot 1 upward and loading stops at the first empty slot. With
            // slots 1 and 2 set and slot 3 null, two rows are created and slots 4 and 5 are not
            // read.
            for (int i = 0; i < 5; i++) {
                if (pi.getSignalByI(i + 1) != null) {
                    createSignalButton(pi.getSignalByI(i + 1), false);
                } else {
                    break;
                }
            }

            if (pi.complete == 1) {
                completeCheckBox.setChecked(true);
            }

            // A repeating plan gets a recurrence rebuilt from its fields. That recurrence supplies
            // the label, the rule string for the picker, and the data that is saved again if left
            // unchanged.
            if (pi.repeat == 1) {
                Button planRepeatButton = contentView.findViewById(R.id.repeat_button);

                recurrenceEvent = Utils.generateEventRecurrenceForPlan(pi);
                String repeatText = EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), recurrenceEvent, true);

                planRepeatButton.setText(repeatText);
                recurrenceRule = recurrenceEvent.toString();

                ((Button) contentView.findViewById(R.id.repeat_remove_button)).setVisibility(View.VISIBLE);
            }

            if (pi.note != null) {
                noteButtonEdit.setText(pi.note);
                noteButtonShow.setText(pi.note);
                noteText = pi.note;
                noteRemoveButton.setVisibility(View.VISIBLE);
            }

            // Non-main colors tint the checkbox with textColorPrimary in both states, switch the
            // save button to its colored style and paint the reveal layer with the plan's color.
            // The field color is copied so that an unchanged color is saved back as it was.
            if (pi.color != PlanInfo.colorMain) {
                TypedValue out = new TypedValue();
                Resources.Theme theme = getActivity().getTheme();
                theme.resolveAttribute(R.attr.textColorPrimary, out, true);
                completeCheckBox.setSupportButtonTintList(new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                out.data,
                                out.data
                        }
                ));
                setUpUiColor(true);

                if (pi.color == PlanInfo.colorGreen) {
                    theme.resolveAttribute(R.attr.colorGreen, out, true);
                } else if (pi.color == PlanInfo.colorRed) {
                    theme.resolveAttribute(R.attr.colorRed, out, true);
                } else if (pi.color == PlanInfo.colorYellow) {
                    theme.resolveAttribute(R.attr.colorYellow, out, true);
                } else if (pi.color == PlanInfo.colorBlue) {
                    theme.resolveAttribute(R.attr.colorBlue, out, true);
                }

                this.color = pi.color;

                revealView.setBackgroundColor(out.data);
            }

            // Selecting position 1 makes the spinner listener set the birthday type and request
            // contacts permission. The tooltip is hidden for birthdays.
            if (pi.type == TYPE_BIRTHDAY) {
                typeSpinner.setSelection(1);

                tooltipFab.setVisibility(View.INVISIBLE);
            }
        } else if (mode == MODE_CREATE && pi != null) {
            if (pi.date != null) {
                dateButton.setText(Utils.getUserDateString(pi.date));
            }
            if (pi.title != null) {
                textEdit.setText(pi.title);
                textView.setText(pi.title);
            }
            if (pi.time1 != null) {
                timeButton.setText(pi.time1);
                clearTimeButton.setVisibility(View.VISIBLE);
                createSignalButton(pi.time1, false);
            }
        }

        // The completion listener is attached only after the form is filled, so calling setChecked
        // while loading does not trigger a save. Toggling saves the loaded plan object itself,
        // with the same notification, listener and widget steps as a normal save.
        completeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (completeCheckBox.isChecked()) {
                    pi.complete = 1;
                } else {
                    pi.complete = 0;
                }

                NotificationUtils.cancelNotify(getActivity().getApplication());
                long idLong = PlanManager.updatePlan(PlanBottomSheet.this.getContext(), pi);
                mListener.onPlanEditComplete(idLong);
                ArrayList<PlanInfo> plans = PlanManager.loadPlans(getActivity().getApplicationContext(), new ShowRules(), new SortRules());
                NotificationUtils.restartNotify(getActivity().getApplication(), false, plans);

                Utils.updateWidgets(getActivity().getApplicationContext());

                // The sheet closes 400 ms after the toggle rather than at once, so the checkbox
                // change is on screen for a moment.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 400);
            }
        });

        // The layout starts in the edit arrangement. Show mode is applied as an edit-to-show
        // change after everything is filled, because that change depends on the filled labels and
        // the signal count.
        if (mode == MODE_SHOW) {
            changeUiMode(MODE_EDIT, MODE_SHOW);
        }
    }

    /**
     * Called while the dialog is built, before onActivityCreated. The behavior can only be read
     * after setContentView, because the content view gets its CoordinatorLayout parent there.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        //Pull up the layout of the fragment
        contentView = View.inflate(getContext(), R.layout.fragment_plan_bottom_sheet, null);

        dialog.setContentView(contentView);

        //Set up the coordinator layout behaviour
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        behavior = (BottomSheetBehavior) params.getBehavior();
        behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
    }


    /**
     * Adds one signal row, a time button plus a close button, under the time button and below any
     * existing rows. It then pushes the controls below the rows down by 48 dp and enlarges the
     * collapsed sheet to match. timeStr is the signal's absolute "HH:mm", or null for a row
     * labelled with the system signal text.
     */
    private void createSignalButton(String timeStr, boolean anim) {
        final RelativeLayout rl = (RelativeLayout) contentView.findViewById(R.id.rl);
        final Button timeButton_signal = (Button)
                getActivity().getLayoutInflater().inflate(R.layout.signal_button, null);
        final Button addSignalButton = (Button) contentView.findViewById(R.id.add_signal_button);
        final Button repeatButton = (Button) contentView.findViewById(R.id.repeat_button);
        final Button closeRepeatButton = (Button) contentView.findViewById(R.id.repeat_remove_button);
        final Button timeButton_main = (Button) contentView.findViewById(R.id.time_button);
        final FloatingActionButton tooltipFab = (FloatingActionButton) contentView.findViewById(R.id.floatingTooltip);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button is added to the list before it is positioned, so size minus one is its row
        // index in the margin calculation.
        signalButtons.add(timeButton_signal);

        // A null time only sets the system-signal label. Such a row gets no TIME_VALUE or
        // TIME_OFFSET tag.
        if (timeStr == null) {
            timeButton_signal.setText(getResources().getString(R.string.signalSys));
        } else {
            // With no main time, the row shows the absolute time. Otherwise it shows the distance
            // from the main time and stores main minus signal as TIME_OFFSET: main 10:00 and
            // signal 09:45 give offset "15" and a "15 minutes before" style label.
            if (timeButton_main.getText().toString().equals(getResources().getString(R.string.set_time))) {
                timeButton_signal.setText(timeStr);
            } else {
                int hFirst = Utils.getHourFromTimeString(timeButton_main.getText().toString());
                int mFirst = Utils.getMinuteFromTimeString(timeButton_main.getText().toString());
                int hLast = Utils.getHourFromTimeString(timeStr);
                int mLast = Utils.getMinuteFromTimeString(timeStr);

                timeButton_signal.setText(makeRelativeTimeString(hFirst, mFirst, hLast, mLast));
                timeButton_signal.setTag(R.id.TIME_OFFSET, Integer.toString((hFirst * 60 + mFirst) - (hLast * 60 + mLast)));
            }

            timeButton_signal.setTag(R.id.TIME_VALUE, timeStr);
        }

        timeButton_signal.setOnClickListener(onSignalClick);

        // In show mode, signal rows can't be tapped to change their time.
        if (mode == MODE_SHOW) {
            timeButton_signal.setClickable(false);
        }

        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.time_button);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.time_button);
        // Rows are stacked by top margin below the time button: row n sits 48 dp times n down, so
        // the third row (index 2) is 96 dp down.
        params.topMargin = Utils.dpToPixels(48, getContext()) * (signalButtons.size() - 1);
        params.addRule(RelativeLayout.BELOW, R.id.time_button);
        rl.addView(timeButton_signal, params);

        if (anim) {
            YoYo.with(Techniques.FadeIn).duration(700).playOn(timeButton_signal);
        }

        final Button closeSignalButton = new Button(getContext());
        final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtons.add(closeSignalButton);

        if (mode == MODE_SHOW) {
            closeSignalButton.setVisibility(View.INVISIBLE);
        }

        // The close button's tag is its row index, which onCloseClick reads to know which row to
        // remove.
        closeSignalButton.setTag(closeButtons.size() - 1);

        closeSignalButton.setBackgroundResource(R.drawable.selector_grey_circle);

        // The state-list animator is cleared from API 21 on, so the round close button does not
        // get the default raised-button animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeSignalButton.setStateListAnimator(null);
        }
        closeSignalButton.setGravity(Gravity.CENTER_VERTICAL);
        closeSignalButton.setPadding(Utils.dpToPixels(12, getContext()),
                0, Utils.dpToPixels(12, getContext()), 0);
        closeSignalButton.setCompoundDrawablesWithIntrinsicBounds(null,
                null, getResources().getDrawable(R.drawable.ic_action_close_grey), null);

        closeSignalButton.setOnClickListener(onCloseClick);
        params1.addRule(RelativeLayout.ALIGN_LEFT, R.id.repeat_remove_button);
        params1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.date_button);
        params1.rightMargin = Utils.dpToPixels(-4, getContext());
        params1.topMargin = Utils.dpToPixels(48, getContext()) * (signalButtons.size() - 1);
        params1.addRule(RelativeLayout.BELOW, R.id.time_button);
        params1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.floatingButton1);
        rl.addView(closeSignalButton, params1);

        if (anim) {
            YoYo.with(Techniques.FadeIn).duration(700).playOn(closeSignalButton);
        }

        // Each row adds 48 dp to the collapsed height, and the delayed pass in removeSignalButton
        // subtracts the same amount.
        behavior.setPeekHeight(behavior.getPeekHeight() + Utils.dpToPixels(48, getContext()));

        // At five rows, the add-signal button disappears and frees its own 48 dp row, so the
        // repeat controls stay where they are. Below five, the add-signal, repeat and repeat-clear
        // controls all move down by one row.
        if (signalButtons.size() == 5) {
            addSignalButton.setVisibility(View.GONE);
        } else {
            addSignalButton.setText(getResources().getString(R.string.add_signal_1));
            RelativeLayout.LayoutParams params_repeat =
                    (RelativeLayout.LayoutParams) repeatButton.getLayoutParams();
            params_repeat.topMargin += Utils.dpToPixels(48, getContext());
            repeatButton.setLayoutParams(params_repeat);
            RelativeLayout.LayoutParams params_repeat_close =
                    (RelativeLayout.LayoutParams) closeRepeatButton.getLayoutParams();
            params_repeat_close.topMargin += Utils.dpToPixels(48, getContext());
            closeRepeatButton.setLayoutParams(params_repeat_close);
            RelativeLayout.LayoutParams params_add_signal =
                    (RelativeLayout.LayoutParams) addSignalButton.getLayoutParams();
            params_add_signal.topMargin += Utils.dpToPixels(48, getContext());
            addSignalButton.setLayoutParams(params_add_signal);
        }
        RelativeLayout.LayoutParams params_repeat =
                (RelativeLayout.LayoutParams) repeatButton.getLayoutParams();
        RelativeLayout.LayoutParams params_tooltipFab =
                (RelativeLayout.LayoutParams) tooltipFab.getLayoutParams();
        // The tooltip moves down by a row for every added signal, including the fifth.
        params_tooltipFab.topMargin += Utils.dpToPixels(48, getContext());
        tooltipFab.setLayoutParams(params_tooltipFab);

        // The repeat controls' visibility and enabled state are recomputed after the layout
        // change.
        setUpUiRepeat();
    }

    /**
     * Removes the row at pos. The lists shrink and close-button tags are renumbered at once, so
     * indices stay consistent for later calls. The views fade out, and the layout is corrected in
     * a delayed pass 520 ms later, just after the 500 ms fades.
     */
    private void removeSignalButton(int pos, boolean anim) {
        final RelativeLayout rl = (RelativeLayout) contentView.findViewById(R.id.rl);
        final Button timeButton_signal = signalButtons.get(pos);
        final Button closeSignalButton = closeButtons.get(pos);
        final Button addSignalButton = (Button) contentView.findViewById(R.id.add_signal_button);
        final Button repeatButton = (Button) contentView.findViewById(R.id.repeat_button);
        final Button closeRepeatButton = (Button) contentView.findViewById(R.id.repeat_remove_button);
        final FloatingActionButton tooltipFab = (FloatingActionButton) contentView.findViewById(R.id.floatingTooltip);
        final int buttonPos = pos;

        signalButtons.remove(pos);
        closeButtons.remove(pos);

        // After the list removal, close buttons further down hold stale indices. Renumbering them
        // keeps onCloseClick pointing at the right rows.
        refreshButtonsPos();

        if (anim) {
            YoYo.with(Techniques.FadeOut).duration(500).playOn(closeSignalButton);
            YoYo.with(Techniques.FadeOut).duration(500).playOn(timeButton_signal);
        }

        final Handler handler = new Handler();
        // The delayed pass runs after the fade animations, so the views leave the layout only once
        // they have faded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the sheet is hidden or closed by then, nothing is moved. closeClick also stays set.
                if (isAdded() && behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    rl.removeView(timeButton_signal);
                    rl.removeView(closeSignalButton);

                    // Rows from the removed index onward move up one step. Removing index 1 of
                    // three rows leaves the former third row at index 1, with a top margin of 48
                    // dp.
                    for (int i = buttonPos; i <= signalButtons.size() - 1; i++) {
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                signalButtons.get(i).getLayoutParams());
                        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.time_button);
                        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.time_button);
                        params.topMargin = Utils.dpToPixels(48, getContext()) * i;
                        params.addRule(RelativeLayout.BELOW, R.id.time_button);
                        signalButtons.get(i).setLayoutParams(params);

                        final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                closeButtons.get(i).getLayoutParams());
                        params1.addRule(RelativeLayout.ALIGN_LEFT, R.id.repeat_remove_button);
                        params1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.repeat_remove_button);
                        params1.topMargin = Utils.dpToPixels(48, getContext()) * i;
                        params1.addRule(RelativeLayout.BELOW, R.id.time_button);
                        closeButtons.get(i).setLayoutParams(params1);
                    }

                    // Undoes the 48 dp that createSignalButton added to the collapsed height for
                    // this row.
                    behavior.setPeekHeight(behavior.getPeekHeight() - Utils.dpToPixels(48, getContext()));

                    // With no rows left, the add button returns to its initial label.
                    if (signalButtons.size() == 0) {
                        addSignalButton.setText(getResources().getString(R.string.add_signal));
                    }

                    // If the add button was hidden (five rows before the removal), it only
                    // reappears in the freed row. Otherwise it moves up one row together with the
                    // repeat controls, mirroring the shifts in createSignalButton.
                    if (addSignalButton.getVisibility() == View.GONE) {
                        addSignalButton.setVisibility(View.VISIBLE);
                    } else {
                        RelativeLayout.LayoutParams params_add_signal =
                                (RelativeLayout.LayoutParams) addSignalButton.getLayoutParams();
                        params_add_signal.topMargin -= Utils.dpToPixels(48, getContext());
                        addSignalButton.setLayoutParams(params_add_signal);

                        RelativeLayout.LayoutParams params_repeat_close =
                                (RelativeLayout.LayoutParams) closeRepeatButton.getLayoutParams();
                        params_repeat_close.topMargin -= Utils.dpToPixels(48, getContext());
                        closeRepeatButton.setLayoutParams(params_repeat_close);

                        RelativeLayout.LayoutParams params_repeat =
                                (RelativeLayout.LayoutParams) repeatButton.getLayoutParams();
                        params_repeat.topMargin -= Utils.dpToPixels(48, getContext());
                        repeatButton.setLayoutParams(params_repeat);
                    }
                    RelativeLayout.LayoutParams params_repeat =
                            (RelativeLayout.LayoutParams) addSignalButton.getLayoutParams();

                    RelativeLayout.LayoutParams params_tooltipFab =
                            (RelativeLayout.LayoutParams) tooltipFab.getLayoutParams();
                    params_tooltipFab.topMargin -= Utils.dpToPixels(48, getContext());
                    tooltipFab.setLayoutParams(params_tooltipFab);

                    closeClick = false;
                }
            }
        }, 520);
        // Runs immediately, without waiting for the delayed layout pass.
        setUpUiRepeat();
    }

    /**
     * Arranges the repeat and note controls for the current type. Plans show the repeat row with
     * the note rows below it, and allow repeats only once a date has been picked. Birthdays hide
     * the repeat row and align the note rows to its top, so they take its place.
     */
    private void setUpUiRepeat() {
        if (type == TYPE_PLAN) {
            Button repeatButton = (Button) contentView.findViewById(R.id.repeat_button);
            Button repeatRemoveButton = (Button) contentView.findViewById(R.id.repeat_remove_button);
            Button noteButtonEdit = (Button) contentView.findViewById(R.id.note_button_edit);
            Button noteButtonShow = (Button) contentView.findViewById(R.id.note_button_show);
            Button noteRemoveButton = (Button) contentView.findViewById(R.id.note_remove_button);

            repeatButton.setVisibility(View.VISIBLE);

            Button dateButton = (Button) contentView.findViewById(R.id.date_button);

            RelativeLayout.LayoutParams params_noteButtonEdit = (RelativeLayout.LayoutParams) noteButtonEdit.getLayoutParams();
            params_noteButtonEdit.addRule(RelativeLayout.BELOW, R.id.repeat_button);
            // Passing 0 as the anchor clears the ALIGN_TOP rule that the birthday branch may have
            // set.
            params_noteButtonEdit.addRule(RelativeLayout.ALIGN_TOP, 0);
            noteButtonEdit.setLayoutParams(params_noteButtonEdit);

            RelativeLayout.LayoutParams params_noteButtonShow = (RelativeLayout.LayoutParams) noteButtonShow.getLayoutParams();
            params_noteButtonShow.addRule(RelativeLayout.BELOW, R.id.repeat_button);
            params_noteButtonShow.addRule(RelativeLayout.ALIGN_TOP, 0);
            noteButtonShow.setLayoutParams(params_noteButtonShow);

            RelativeLayout.LayoutParams params_noteRemoveButton = (RelativeLayout.LayoutParams) noteRemoveButton.getLayoutParams();
            params_noteRemoveButton.addRule(RelativeLayout.BELOW, R.id.repeat_button);
            params_noteRemoveButton.addRule(RelativeLayout.ALIGN_TOP, 0);
            noteRemoveButton.setLayoutParams(params_noteRemoveButton);

            // The repeat button is enabled only after a date has been chosen. The clear button
            // shows only outside show mode and only when the label holds a real repeat, not one of
            // the two placeholders.
            if (!dateButton.getText().toString().equals(getResources().getString(R.string.showDialog3))) {
                repeatButton.setEnabled(true);

                if (mode != MODE_SHOW) {
                    if (repeatButton.getText().toString().equals(getResources().getString(R.string.repeat)) ||
                            repeatButton.getText().toString().equals(getResources().getString(R.string.plan_without_repeat))) {
                        repeatRemoveButton.setVisibility(View.INVISIBLE);
                    } else {
                        repeatRemoveButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    repeatRemoveButton.setVisibility(View.INVISIBLE);
                }

                repeatButton.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.ic_action_replay), null, null, null);
            } else {
                // Without a date, any repeat label is reset to the placeholder and the button is
                // greyed. As a result, saving treats the plan as non-repeating.
                repeatRemoveButton.setVisibility(View.INVISIBLE);

                repeatButton.setText(R.string.repeat);
                repeatButton.setEnabled(false);
                repeatButton.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.ic_action_replay_gray), null, null, null);
            }
        } else {
            Button repeatButton = contentView.findViewById(R.id.repeat_button);
            Button repeatRemoveButton = contentView.findViewById(R.id.repeat_remove_button);
            Button noteButtonEdit = contentView.findViewById(R.id.note_button_edit);
            Button noteButtonShow = contentView.findViewById(R.id.note_button_show);
            Button noteRemoveButton = contentView.findViewById(R.id.note_remove_button);

            repeatButton.setVisibility(View.INVISIBLE);
            repeatRemoveButton.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params_noteButtonEdit = (RelativeLayout.LayoutParams) noteButtonEdit.getLayoutParams();
            params_noteButtonEdit.addRule(RelativeLayout.BELOW, 0);
            params_noteButtonEdit.addRule(RelativeLayout.ALIGN_TOP, R.id.repeat_button);
            noteButtonEdit.setLayoutParams(params_noteButtonEdit);

            RelativeLayout.LayoutParams params_noteButtonShow = (RelativeLayout.LayoutParams) noteButtonShow.getLayoutParams();
            params_noteButtonShow.addRule(RelativeLayout.BELOW, 0);
            params_noteButtonShow.addRule(RelativeLayout.ALIGN_TOP, R.id.repeat_button);
            noteButtonShow.setLayoutParams(params_noteButtonShow);

            RelativeLayout.LayoutParams params_noteRemoveButton = (RelativeLayout.LayoutParams) noteRemoveButton.getLayoutParams();
            params_noteRemoveButton.addRule(RelativeLayout.BELOW, 0);
            params_noteRemoveButton.addRule(RelativeLayout.ALIGN_TOP, R.id.repeat_button);
            noteRemoveButton.setLayoutParams(params_noteRemoveButton);
        }
    }

    /**
     * Sets each close button's tag back to its list index. It is called after a removal shifts
     * later rows down by one index.
     */
    private void refreshButtonsPos() {
        for (int i = 0; i <= closeButtons.size() - 1; i++) {
            closeButtons.get(i).setTag(i);
        }
    }

    /**
     * Puts the save button back to its uncolored style when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        setUpUiColor(false);
    }

    /**
     * Builds a label for the signal's distance from the main time. delta is main minus signal in
     * minutes, and a positive delta means the signal comes first. Main 10:00 and signal 08:30 give
     * delta 90, so 1 hour 30 minutes "before". Main 10:00 and signal 10:20 give -20, so 20 minutes
     * "after". A delta of zero uses the "equals" string.
     */
    private String makeRelativeTimeString(int hFirst, int mFirst, int hLast, int mLast) {
        int delta = (hFirst - hLast) * 60 + (mFirst - mLast);

        if (delta == 0) {
            return getResources().getString(R.string.time_equals_string);
        } else if (Math.abs(delta) < 60) {
            String result = getResources().getQuantityString(R.plurals.minute, Math.abs(delta), Math.abs(delta)) + " ";

            if (delta > 0) {
                return result + getResources().getString(R.string.time_before_string);
            } else {
                return result + getResources().getString(R.string.time_after_string);
            }
        } else {
            // Java's remainder keeps the sign of delta, so -90 gives -30 here and -90 / 60 gives
            // -1. The absolute values then yield "1 hour 30 minutes", and the wording comes from
            // the sign check.
            int minutes = delta % 60;

            if (Math.abs(minutes) == 0) {
                String result = getResources().getQuantityString(R.plurals.hour, Math.abs(delta / 60), Math.abs(delta / 60)) + " ";

                if (delta > 0) {
                    return result + getResources().getString(R.string.time_before_string);
                } else {
                    return result + getResources().getString(R.string.time_after_string);
                }
            } else {
                String result = getResources().getQuantityString(R.plurals.hour, Math.abs(delta / 60), Math.abs(delta / 60)) + " " +
                        getResources().getQuantityString(R.plurals.minute, Math.abs(minutes), Math.abs(minutes)) + " ";

                if (delta > 0) {
                    return result + getResources().getString(R.string.time_before_string);
                } else {
                    return result + getResources().getString(R.string.time_after_string);
                }
            }
        }
    }

    /**
     * Colored plans get a save button tinted with colorPrimary and a textColorPrimary icon.
     * Otherwise the button uses colorAccent with a white icon. The icon drawable is wrapped before
     * tinting so the tint can be applied through DrawableCompat.
     */
    private void setUpUiColor(boolean colored) {
        FloatingActionButton addPlanFab = contentView.findViewById(R.id.floatingButton1);

        if (colored) {
            TypedValue out = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            theme.resolveAttribute(R.attr.colorPrimary, out, true);
            addPlanFab.setBackgroundTintList(ColorStateList.valueOf(out.data));

            theme.resolveAttribute(R.attr.textColorPrimary, out, true);
            Drawable newDrawable = DrawableCompat.wrap(addPlanFab.getDrawable());
            DrawableCompat.setTint(newDrawable, out.data);
            addPlanFab.setImageDrawable(newDrawable);
        } else {
            TypedValue out = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.colorAccent, out, true);
            addPlanFab.setBackgroundTintList(ColorStateList.valueOf(out.data));

            Drawable newDrawable = DrawableCompat.wrap(addPlanFab.getDrawable());
            DrawableCompat.setTint(newDrawable, getResources().getColor(android.R.color.white));
            addPlanFab.setImageDrawable(newDrawable);
        }
    }

    /**
     * Starts a circular reveal of the color layer from the bottom-center of the tapped swatch. The
     * final radius is the larger side of the layer plus 100 px. Before API 21, the io.codetail
     * backport is used with a 700 ms accelerate-decelerate animation.
     */
    private void startReveal(View btn_color, View revealView) {
        int cx = (btn_color.getRight() + btn_color.getLeft()) / 2;
        int cy = btn_color.getBottom();
        int finalRadius = Math.max(revealView.getWidth(), revealView.getHeight()) + 100;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SupportAnimator animator =
                    ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, finalRadius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(700);
            animator.start();
        } else {
            Animator anim =
                    android.view.ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, finalRadius);
            anim.start();
        }
    }

    /**
     * Switches the sheet between the read-only and editable arrangements. Only show-to-edit and
     * edit-to-show are handled, and any other pair of modes changes nothing. Each direction shifts
     * the repeat and add-signal rows by the same 48 dp the other direction takes away.
     */
    private void changeUiMode(int oldMode, int newMode) {
        RelativeLayout rl = (RelativeLayout) contentView.findViewById(R.id.textLayout);
        EditText editText1 = (EditText) contentView.findViewById(R.id.editText1);
        TextView typeLabelView = (TextView) contentView.findViewById(R.id.editTypeText);
        TextView titleView = (TextView) contentView.findViewById(R.id.editText1_view);
        TextView titleMoreView = (TextView) contentView.findViewById(R.id.editText1_view_more);
        Button dateButton = (Button) contentView.findViewById(R.id.date_button);
        Button addSignalButton = (Button) contentView.findViewById(R.id.add_signal_button);
        Button repeatButton = (Button) contentView.findViewById(R.id.repeat_button);
        Button closeRepeatButton = (Button) contentView.findViewById(R.id.repeat_remove_button);
        Button timeButton_main = (Button) contentView.findViewById(R.id.time_button);
        Button clearTimeButton = (Button) contentView.findViewById(R.id.time_remove_button);
        Button noteButtonEdit = (Button) contentView.findViewById(R.id.note_button_edit);
        Button noteButtonShow = (Button) contentView.findViewById(R.id.note_button_show);
        Button noteRemoveButton = (Button) contentView.findViewById(R.id.note_remove_button);
        CheckBox completeCheckBox = (CheckBox) contentView.findViewById(R.id.checkBox);
        FloatingActionButton addPlanFab = (FloatingActionButton) contentView.findViewById(R.id.floatingButton1);
        FloatingActionButton tooltipFab = (FloatingActionButton) contentView.findViewById(R.id.floatingTooltip);
        ImageButton deleteButton = (ImageButton) contentView.findViewById(R.id.toolbar_delete_button);
        ImageButton editButton = (ImageButton) contentView.findViewById(R.id.toolbar_edit_button);
        ImageButton colorButton = (ImageButton) contentView.findViewById(R.id.toolbar_color_button);
        Spinner typeSpinner = (Spinner) contentView.findViewById(R.id.spinner1);

        if (oldMode == MODE_SHOW && newMode == MODE_EDIT) {
            addPlanFab.show();
            // Plans with an external_id stay read-only in title, date, time and repeat even in
            // edit mode. Their date, time and repeat buttons get a listener that only explains
            // with a toast that they can't be edited.
            changeTitleUiMode(pi.external_id == null);
            changeDateTimeRepeatUiMode(pi.external_id == null);

            if (pi.external_id != null) {
                View.OnClickListener unableToEditListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(getContext(), R.string.unable_to_edit, Toast.LENGTH_LONG).show();
                    }
                };

                dateButton.setOnClickListener(unableToEditListener);
                timeButton_main.setOnClickListener(unableToEditListener);
                repeatButton.setOnClickListener(unableToEditListener);
            }

            noteButtonEdit.setVisibility(View.VISIBLE);
            noteButtonShow.setVisibility(View.GONE);
            completeCheckBox.setVisibility(View.GONE);

            if (!noteButtonShow.getText().toString().equals(getResources().getString(R.string.plan_without_event_note))) {
                noteRemoveButton.setVisibility(View.VISIBLE);
            }

            // Signal rows become tappable again and their close buttons reappear.
            if (signalButtons.size() != 0) {
                for (int i = 0; i < signalButtons.size(); i++) {
                    signalButtons.get(i).setClickable(true);
                    closeButtons.get(i).setVisibility(View.VISIBLE);
                }
            }

            // Below five rows, the add-signal row is shown and the repeat controls move down to
            // make room for it. At five, the add button stays hidden and nothing moves.
            if (signalButtons.size() < 5) {
                addSignalButton.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params_repeat =
                        (RelativeLayout.LayoutParams) repeatButton.getLayoutParams();
                params_repeat.topMargin += Utils.dpToPixels(48, getContext());
                repeatButton.setLayoutParams(params_repeat);
                RelativeLayout.LayoutParams params_repeat_close =
                        (RelativeLayout.LayoutParams) closeRepeatButton.getLayoutParams();
                params_repeat_close.topMargin += Utils.dpToPixels(48, getContext());
                closeRepeatButton.setLayoutParams(params_repeat_close);
                RelativeLayout.LayoutParams params_add_signal =
                        (RelativeLayout.LayoutParams) addSignalButton.getLayoutParams();
                params_add_signal.topMargin += Utils.dpToPixels(48, getContext());
                addSignalButton.setLayoutParams(params_add_signal);
            } else {
                addSignalButton.setVisibility(View.GONE);
            }

            deleteButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
            colorButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params_tooltipFab =
                    (RelativeLayout.LayoutParams) tooltipFab.getLayoutParams();
            // In edit mode the tooltip lines up with the add-signal row, which is the lowest
            // control there.
            params_tooltipFab.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.add_signal_button);
            tooltipFab.setLayoutParams(params_tooltipFab);
            tooltipFab.setVisibility(View.VISIBLE);
        }

        if (oldMode == MODE_EDIT && newMode == MODE_SHOW) {
            addPlanFab.setVisibility(View.INVISIBLE);
            changeTitleUiMode(false);
            changeDateTimeRepeatUiMode(false);

            noteButtonEdit.setVisibility(View.INVISIBLE);
            noteButtonShow.setVisibility(View.VISIBLE);
            // When the "cal_sync_boolean" setting is on, the completion checkbox stays hidden in
            // show mode.
            SharedPreferences prefs = getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            boolean callsync = prefs.getBoolean("cal_sync_boolean", false);
            String payState = "paid";
            if (callsync && payState.equals("paid")) {
                completeCheckBox.setVisibility(View.GONE);
            } else {
                completeCheckBox.setVisibility(View.VISIBLE);
            }

            // Reverses the 48 dp shift that makes room for the add-signal row. This is needed
            // because the initial layout is the edit arrangement and show mode hides that row.
            if (signalButtons.size() < 5) {
                RelativeLayout.LayoutParams params_repeat =
                        (RelativeLayout.LayoutParams) repeatButton.getLayoutParams();
                params_repeat.topMargin -= Utils.dpToPixels(48, getContext());
                repeatButton.setLayoutParams(params_repeat);
                RelativeLayout.LayoutParams params_repeat_close =
                        (RelativeLayout.LayoutParams) closeRepeatButton.getLayoutParams();
                params_repeat_close.topMargin -= Utils.dpToPixels(48, getContext());
                closeRepeatButton.setLayoutParams(params_repeat_close);
                RelativeLayout.LayoutParams params_add_signal =
                        (RelativeLayout.LayoutParams) addSignalButton.getLayoutParams();
                params_add_signal.topMargin -= Utils.dpToPixels(48, getContext());
                addSignalButton.setLayoutParams(params_add_signal);
            }

            noteRemoveButton.setVisibility(View.INVISIBLE);
            closeRepeatButton.setVisibility(View.INVISIBLE);
            addSignalButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            colorButton.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params_tooltipFab =
                    (RelativeLayout.LayoutParams) tooltipFab.getLayoutParams();
            params_tooltipFab.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.repeat_button);
            tooltipFab.setLayoutParams(params_tooltipFab);
        }
    }

    /**
     * Edit mode shows the editable title in a 113 dp block. Show mode shows a read-only TextView
     * in a 133 dp block, and the type is shown as text taken from the spinner's current selection.
     */
    private void changeTitleUiMode(boolean changeToEditMode) {
        RelativeLayout rl = (RelativeLayout) contentView.findViewById(R.id.textLayout);
        EditText editText1 = (EditText) contentView.findViewById(R.id.editText1);
        TextView editTypeText = (TextView) contentView.findViewById(R.id.editTypeText);
        TextView titleView = (TextView) contentView.findViewById(R.id.editText1_view);
        TextView titleMoreView = (TextView) contentView.findViewById(R.id.editText1_view_more);
        Spinner typeSpinner = (Spinner) contentView.findViewById(R.id.spinner1);

        if (changeToEditMode) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
            params.height = Utils.dpToPixels(113, getContext());
            rl.setLayoutParams(params);
            rl.setOnClickListener(null);

            editText1.setVisibility(View.VISIBLE);
            editText1.setEnabled(true);
            editText1.requestFocus();
            titleView.setVisibility(View.INVISIBLE);
            titleMoreView.setVisibility(View.INVISIBLE);
            titleMoreView.setOnClickListener(null);

            typeSpinner.setVisibility(View.VISIBLE);
            editTypeText.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
            params.height = Utils.dpToPixels(133, getContext());
            rl.setLayoutParams(params);

            editText1.setVisibility(View.GONE);
            editText1.setEnabled(false);

            titleView.setVisibility(View.VISIBLE);

            // The text layout exists only after the view has been laid out, so the ellipsis check
            // is posted. If the last line is ellipsized, the "more" view appears and tapping the
            // block opens a dialog with the full title.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    Layout l = titleView.getLayout();
                    boolean isEllipsized = false;

                    if (l != null) {
                        int lines = l.getLineCount();

                        if (lines > 0) if (l.getEllipsisCount(lines - 1) > 0) {
                            isEllipsized = true;
                        }
                    }

                    if (isEllipsized) {
                        rl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                alertDialogBuilder.setMessage(titleView.getText());
                                alertDialogBuilder.setTitle(getResources().getString(R.string.text));
                                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        });

                        titleMoreView.setVisibility(View.VISIBLE);
                    }
                }
            });

            typeSpinner.setVisibility(View.INVISIBLE);
            editTypeText.setVisibility(View.VISIBLE);
            // The type text is taken from the label array at the spinner's position, the same
            // order the spinner adapter uses.
            editTypeText.setText(getResources().getStringArray(R.array.plan_types_labels)[typeSpinner.getSelectedItemPosition()]);
        }
    }

    /**
     * Swaps the placeholder labels between edit and show wording: "repeat" and "without repeat",
     * "set time" and "without time". Every check elsewhere that compares labels to placeholders
     * must accept both forms. In show mode the repeat button stays enabled but not clickable, so
     * it keeps its normal look and icon.
     */
    private void changeDateTimeRepeatUiMode(boolean changeToEditMode) {
        Button dateButton = (Button) contentView.findViewById(R.id.date_button);
        Button addSignalButton = (Button) contentView.findViewById(R.id.add_signal_button);
        Button repeatButton = (Button) contentView.findViewById(R.id.repeat_button);
        Button closeRepeatButton = (Button) contentView.findViewById(R.id.repeat_remove_button);
        Button timeButton_main = (Button) contentView.findViewById(R.id.time_button);
        Button clearTimeButton = (Button) contentView.findViewById(R.id.time_remove_button);

        if (changeToEditMode) {
            dateButton.setClickable(true);

            repeatButton.setClickable(true);
            if (repeatButton.getText().toString().equals(getResources().getString(R.string.plan_without_repeat))) {
                repeatButton.setText(R.string.repeat);
            }

            timeButton_main.setClickable(true);
            if (timeButton_main.getText().toString().equals(getResources().getString(R.string.plan_without_time))) {
                timeButton_main.setText(R.string.set_time);
            } else {
                clearTimeButton.setVisibility(View.VISIBLE);
            }

            setUpUiRepeat();
        } else {
            dateButton.setClickable(false);

            repeatButton.setEnabled(true);
            repeatButton.setClickable(false);
            if (repeatButton.getText().toString().equals(getResources().getString(R.string.repeat))) {
                repeatButton.setText(R.string.plan_without_repeat);
            }
            repeatButton.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.ic_action_replay), null, null, null);

            timeButton_main.setClickable(false);
            if (timeButton_main.getText().toString().equals(getResources().getString(R.string.set_time))) {
                timeButton_main.setText(R.string.plan_without_time);
            }

            clearTimeButton.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * From API 23 on, contacts access must be granted at runtime, and the answer arrives in
     * onRequestPermissionsResult under request code 0. If access is already held, or on older
     * versions, suggestions are loaded at once.
     */
    private void requestContactPermissionWithUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
            } else {
                setUpContactsAutoComplete();
            }
        } else {
            setUpContactsAutoComplete();
        }
    }

    /**
     * Fills the title field's suggestions with one "name number" entry per distinct phone number
     * of each contact that has a number. A number repeated for the same contact is added only
     * once. Contacts without phone numbers add nothing.
     */
    private void setUpContactsAutoComplete() {
        AutoCompleteTextView titleEdit = contentView.findViewById(R.id.editText1);
        ArrayList<String> aNames = new ArrayList<String>();

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    // Phone rows are queried per contact id, and duplicates are checked only
                    // within that contact's own list.
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    ArrayList<String> addedPhones = new ArrayList<String>();
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        boolean alreadyExists = false;
                        for (String s : addedPhones) {
                            if (s.equals(phoneNo)) {
                                alreadyExists = true;
                                break;
                            }
                        }

                        if (!alreadyExists) {
                            addedPhones.add(phoneNo);
                            aNames.add(name + " " + phoneNo);
                        }
                    }
                    pCur.close();
                }
            }
        }

        if (cur != null) {
            cur.close();
        }

        String[] phones = new String[aNames.size()];
        for (int i = 0; i < phones.length; i++) {
            phones[i] = aNames.get(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                aNames.toArray(new String[aNames.size()]));
        titleEdit.setAdapter(adapter);
    }

    /**
     * The hosting activity must implement OnPlanCompleteListener. Otherwise attaching fails at
     * once with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnPlanCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPlanCompleteListener");
        }
    }

    /**
     * Request code 0 is the contacts request made by requestContactPermissionWithUi. If it is
     * granted, suggestions load; if it is denied, a toast explains the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpContactsAutoComplete();
                } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getActivity(), R.string.contacts_permission_request, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Callback for the main time picker. It sets the time label, creates a first signal at the
     * same time when none existed, and recomputes every signal row against the new main time. It
     * needs setButton and setRemoveTimeButton called before the picker reports a time.
     */
    public class onTimeSet implements TimePickerDialog.OnTimeSetListener {
        Button timeButton;
        Button removeTimeButton;

        public void setButton(Button button) {
            timeButton = button;
        }

        public void setRemoveTimeButton(Button button) {
            removeTimeButton = button;
        }


        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay,
                              int minute, int second) {
            String timeStr = String.format("%02d:%02d", hourOfDay, minute);

            // A first signal is added only when this is the first main time and there are no rows
            // yet, so an existing set of signals is not extended.
            boolean needCreateSignal = false;
            if (timeButton.getText().toString().equals(getResources().getString(R.string.set_time))) {
                needCreateSignal = true;
            }

            timeButton.setText(timeStr);

            if (needCreateSignal && signalButtons.size() == 0) {
                createSignalButton(timeStr, true);
            }

            removeTimeButton.setVisibility(View.VISIBLE);

            setUpUiRepeat();

            for (int i = 0; i <= signalButtons.size() - 1; i++) {
                Button signalButton = signalButtons.get(i);

                // A label equal to the stored time means the row was made while there was no main
                // time. It is converted to a relative label, and its offset is computed: main
                // 11:00 with a signal at 10:30 gives offset "30".
                if (signalButton.getText().toString().equals(signalButton.getTag(R.id.TIME_VALUE))) {
                    int signalMinutes = Utils.getHourFromTimeString(signalButton.getTag(R.id.TIME_VALUE).toString()) * 60 +
                            Utils.getMinuteFromTimeString(signalButton.getTag(R.id.TIME_VALUE).toString());

                    signalButton.setText(makeRelativeTimeString(hourOfDay, minute,
                            Utils.getHourFromTimeString(signalButton.getTag(R.id.TIME_VALUE).toString()),
                            Utils.getMinuteFromTimeString(signalButton.getTag(R.id.TIME_VALUE).toString())));
                    signalButton.setTag(R.id.TIME_OFFSET, Integer.toString((hourOfDay * 60 + minute) - signalMinutes));
                } else {
                    // the stored offset is the main time minus the signal time
                    int actualMinute = hourOfDay * 60 + minute -
                            Integer.valueOf(signalButton.getTag(R.id.TIME_OFFSET).toString());
                    // With main time changed to 11:00 and offset 15, actualMinute = 660 - 15 =
                    // 645, stored as "10:45". The signal keeps its distance to the main time, not
                    // its clock time, as far as the day allows: it stays within 00:00 to 23:59.
                    actualMinute = Math.max(0, Math.min(actualMinute, 23 * 60 + 59));
                    signalButton.setTag(R.id.TIME_VALUE, String.format("%02d:%02d", actualMinute / 60, actualMinute % 60));
                    signalButton.setText(makeRelativeTimeString(hourOfDay, minute,
                            actualMinute / 60, actualMinute % 60));
                }
            }
        }
    }

    /**
     * Callback for a new signal's picker. It only ever runs when no main time is set, so
     * createSignalButton stores the chosen time and shows it as an absolute label.
     */
    public class onSignalAdd implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay,
                              int minute, int second) {
            String timeStr = String.format("%02d:%02d", hourOfDay, minute);
            createSignalButton(timeStr, true);
        }
    }

    /**
     * Callback for changing one existing signal. The label becomes absolute or relative depending
     * on whether a main time is set, and TIME_VALUE always receives the new "HH:mm". setButton and
     * setTimeButton must be called first.
     */
    public class onSignalSet implements TimePickerDialog.OnTimeSetListener {
        Button signalButton;
        Button timeButton;

        public void setButton(Button button) {
            signalButton = button;
        }

        public void setTimeButton(Button button) {
            timeButton = button;
        }


        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay,
                              int minute, int second) {
            String timeStr = String.format("%02d:%02d", hourOfDay, minute);

            // Without a main time, only the label and TIME_VALUE change. TIME_OFFSET is set only
            // when there is a main time to measure from.
            if (timeButton.getText().toString().equals(getResources().getString(R.string.set_time))) {
                signalButton.setText(timeStr);
            } else {
                int hFirst = Utils.getHourFromTimeString(timeButton.getText().toString());
                int mFirst = Utils.getMinuteFromTimeString(timeButton.getText().toString());
                signalButton.setText(makeRelativeTimeString(hFirst, mFirst, hourOfDay, minute));
                signalButton.setTag(R.id.TIME_OFFSET, Integer.toString((hFirst * 60 + mFirst) - (hourOfDay * 60 + minute)));
            }
            signalButton.setTag(R.id.TIME_VALUE, timeStr);
        }
    }

    /**
     * Implemented by the hosting activity. It is called after a delete, and after a save or
     * completion toggle with the id returned by PlanManager.updatePlan.
     */
    public interface OnPlanCompleteListener {
        void onPlanRemoveComplete();

        void onPlanEditComplete(long id);
    }

    /**
     * Plan date callback. The picker's month is zero-based, so picking month 0, day 5 of a year
     * gives the label "05.01.yyyy". The repeat controls are re-evaluated because a date is now
     * present.
     */
    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            String date = String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear + 1, year);
            Button dateButton = contentView.findViewById(R.id.date_button);
            dateButton.setText(date);

            view.dismiss();

            setUpUiRepeat();
        }
    };

    BirthdayDatePickerDialog.OnDateSetListener onBirthdayDateSet = new BirthdayDatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(BirthdayDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // Birthday date callback. A year the user chose is written as "dd.MM.yyyy", and the
            // repeat controls are recomputed after the label changes.
            String date = "";

            // year 1000 marks a birthday without a known year
            if (year == BirthdayDatePickerDialog.NO_YEAR) {
                date = String.format("%02d.%02d", dayOfMonth, monthOfYear + 1);
            } else {
                date = String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear + 1, year);
            }

            Button dateButton = contentView.findViewById(R.id.date_button);
            dateButton.setText(date);

            view.dismiss();

            setUpUiRepeat();
        }
    };

    /**
     * Shared by all close buttons. The tag gives the row index to remove, and closeClick blocks
     * further taps until removeSignalButton's delayed layout pass clears it.
     */
    View.OnClickListener onCloseClick =
            new View.OnClickListener() {
                int buttonPos = 0;

                @Override
                public void onClick(View v) {
                    if (closeClick == false) {
                        closeClick = true;
                        buttonPos = Integer.parseInt(v.getTag().toString());
                        removeSignalButton(buttonPos, true);
                    }
                }
            };

    /**
     * Opens a picker on the tapped row's own time, read from TIME_VALUE as "HH:mm". The listener
     * receives both the row and the main time button, so it can rebuild the label relative to the
     * main time.
     */
    View.OnClickListener onSignalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Button timeButton_signal = (Button) v;

            int hFirst = Integer.valueOf(timeButton_signal.getTag(R.id.TIME_VALUE).toString().substring(0, 2));
            int mFirst = Integer.valueOf(timeButton_signal.getTag(R.id.TIME_VALUE).toString().substring(3, 5));

            onSignalSet timeSetListener = new onSignalSet();
            timeSetListener.setButton(timeButton_signal);
            timeSetListener.setTimeButton((Button) contentView.findViewById(R.id.time_button));
            TimePickerDialog tpd = TimePickerDialog.newInstance(timeSetListener, hFirst,
                    mFirst, true);
            tpd.vibrate(false);
            tpd.dismissOnPause(true);
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                tpd.setThemeDark(true);
            }
            tpd.show(getActivity().getFragmentManager(), tpd.getTag());
        }
    };

    /**
     * Keeps the dialog in step with the sheet. Dragging the sheet hidden dismisses the dialog,
     * expanding hides the tooltip, and collapsing brings the tooltip back.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                Utils.animateViewOut((FloatingActionButton) bottomSheet.findViewById(R.id.floatingTooltip));
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                Utils.animateViewIn((FloatingActionButton) bottomSheet.findViewById(R.id.floatingTooltip));
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
}
