package com.zaldevel.customdatepicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.HapticFeedbackController;
import com.wdullaer.materialdatetimepicker.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;
import com.wdullaer.materialdatetimepicker.date.YearPickerView;
import com.zaldevel.myday.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Picks a birthday: a day and month, with a year or without one. A birthday without a year comes
 * in and goes out as year NO_YEAR (1000). The months are the library's date picker views
 * (SimpleBirthdayDayPickerView), and the years its YearPickerView.
 */
public class BirthdayDatePickerDialog extends DialogFragment implements View.OnClickListener {

    public enum Version {
        VERSION_1
    }

    public interface OnDateSetListener {
        void onDateSet(BirthdayDatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * The year that stands for a birthday without a year, in newInstance and in onDateSet.
     */
    public static final int NO_YEAR = 1000;

    // A birthday without a year is stored under year 1900 (PlanManager, PlanBottomSheet), so the
    // years to pick start after it.
    private static final int MIN_YEAR = 1901;
    private static final int MAX_YEAR = 2100;

    private OnDateSetListener mCallBack;
    private final Controller mController = new Controller();

    // The picked day. Without a year, its year is the leap year the months are shown in.
    private final Calendar mCalendar = Calendar.getInstance();
    private boolean mHasYear = true;
    // The year the date gets back when the year is switched on again.
    private int mYear;

    private boolean mThemeDark = false;
    private boolean mVibrate = true;
    private boolean mDismissOnPause = false;
    private Version mVersion = Version.VERSION_1;
    private int mAccentColor;

    private HapticFeedbackController mHapticFeedbackController;
    private FrameLayout mPickerViews;
    private BirthdayDayPickerView mDayPickerView;
    private YearPickerView mYearPickerView;
    private TextView mYearView;
    private TextView mDayMonthView;

    public static BirthdayDatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        BirthdayDatePickerDialog dialog = new BirthdayDatePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mHasYear = year != NO_YEAR;
        dialog.mYear = dialog.mHasYear ? year : Calendar.getInstance().get(Calendar.YEAR);
        dialog.setDate(dialog.mHasYear ? year : leapYear(), monthOfYear, dayOfMonth);
        return dialog;
    }

    public void vibrate(boolean vibrate) {
        mVibrate = vibrate;
    }

    public void dismissOnPause(boolean dismissOnPause) {
        mDismissOnPause = dismissOnPause;
    }

    public void setThemeDark(boolean themeDark) {
        mThemeDark = themeDark;
    }

    public void setVersion(Version version) {
        mVersion = version;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHapticFeedbackController = new HapticFeedbackController(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        mAccentColor = Utils.getAccentColorFromThemeIfAvailable(activity);

        View view = inflater.inflate(R.layout.birthday_date_picker_dialog, container, false);
        view.findViewById(R.id.birthday_picker_root).setBackgroundColor(ContextCompat.getColor(activity, mThemeDark
                ? com.wdullaer.materialdatetimepicker.R.color.mdtp_date_picker_view_animator_dark_theme
                : com.wdullaer.materialdatetimepicker.R.color.mdtp_date_picker_view_animator));
        view.findViewById(R.id.birthday_picker_header).setBackgroundColor(mAccentColor);

        mYearView = (TextView) view.findViewById(R.id.birthday_picker_year);
        mYearView.setOnClickListener(this);
        mDayMonthView = (TextView) view.findViewById(R.id.birthday_picker_day_month);
        mDayMonthView.setOnClickListener(this);

        CheckBox noYearBox = (CheckBox) view.findViewById(R.id.birthday_picker_no_year);
        noYearBox.setTextColor(ContextCompat.getColor(activity, mThemeDark
                ? com.wdullaer.materialdatetimepicker.R.color.mdtp_date_picker_text_normal_dark_theme
                : com.wdullaer.materialdatetimepicker.R.color.mdtp_date_picker_text_normal));
        CompoundButtonCompat.setButtonTintList(noYearBox, ColorStateList.valueOf(mAccentColor));
        noYearBox.setChecked(!mHasYear);
        noYearBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mController.tryVibrate();
                setHasYear(!isChecked);
            }
        });

        mPickerViews = (FrameLayout) view.findViewById(R.id.birthday_picker_views);
        mDayPickerView = new SimpleBirthdayDayPickerView(activity, mController);
        mPickerViews.addView(mDayPickerView);

        Button okButton = (Button) view.findViewById(R.id.birthday_picker_ok);
        okButton.setTextColor(mAccentColor);
        okButton.setOnClickListener(this);
        Button cancelButton = (Button) view.findViewById(R.id.birthday_picker_cancel);
        cancelButton.setTextColor(mAccentColor);
        cancelButton.setOnClickListener(this);

        showDayPicker();
        updateDisplay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mHapticFeedbackController.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHapticFeedbackController.stop();
        if (mDismissOnPause) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.birthday_picker_year) {
            mController.tryVibrate();
            showYearPicker();
        } else if (id == R.id.birthday_picker_day_month) {
            mController.tryVibrate();
            showDayPicker();
        } else if (id == R.id.birthday_picker_ok) {
            mController.tryVibrate();
            if (mCallBack != null) {
                mCallBack.onDateSet(this, mHasYear ? mCalendar.get(Calendar.YEAR) : NO_YEAR,
                        mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            }
            dismiss();
        } else if (id == R.id.birthday_picker_cancel) {
            mController.tryVibrate();
            dismiss();
        }
    }

    /**
     * Switches between a date with a year and day and month only. Without a year the months are
     * those of a leap year; with one again, the date gets back the year it had before.
     */
    private void setHasYear(boolean hasYear) {
        mHasYear = hasYear;
        setDate(hasYear ? mYear : leapYear(), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        showDayPicker();
        // The range of months changed, so the list is rebuilt before it moves to the date.
        mDayPickerView.onChange();
        mController.notifyDateChanged();
        updateDisplay();
    }

    private void showDayPicker() {
        if (mYearPickerView != null) {
            mYearPickerView.setVisibility(View.GONE);
        }
        mDayPickerView.setVisibility(View.VISIBLE);
        mDayMonthView.setAlpha(1f);
        mYearView.setAlpha(0.6f);
    }

    private void showYearPicker() {
        // Made on first use: only a date with a year opens it, so it gets the full range of years.
        if (mYearPickerView == null) {
            mYearPickerView = new YearPickerView(getActivity(), mController);
            mPickerViews.addView(mYearPickerView);
        }
        mDayPickerView.setVisibility(View.GONE);
        mYearPickerView.setVisibility(View.VISIBLE);
        mYearPickerView.onDateChanged();
        mDayMonthView.setAlpha(0.6f);
        mYearView.setAlpha(1f);
    }

    private void updateDisplay() {
        mYearView.setVisibility(mHasYear ? View.VISIBLE : View.INVISIBLE);
        mYearView.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
        mDayMonthView.setText(new SimpleDateFormat("d MMMM", mController.getLocale()).format(mCalendar.getTime()));
    }

    /**
     * Sets the picked date. A day the month doesn't have (29 February of a common year) becomes
     * the month's last day.
     */
    private void setDate(int year, int month, int day) {
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(day, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * The year the months are shown in without a year: this year or the next leap year, so every
     * day of the year can be picked.
     */
    private static int leapYear() {
        GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        while (!calendar.isLeapYear(year)) {
            year++;
        }
        return year;
    }

    /**
     * The picked date as the library's month and year views read and change it.
     */
    private class Controller extends LibraryAccess.ControllerBase {

        @Override
        public boolean hasYear() {
            return mHasYear;
        }

        @Override
        public void onYearSelected(int year) {
            mYear = year;
            setDate(year, mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            notifyDateChanged();
            showDayPicker();
            updateDisplay();
        }

        @Override
        public void onDayOfMonthSelected(int year, int month, int day) {
            if (mHasYear) {
                mYear = year;
            }
            setDate(year, month, day);
            notifyDateChanged();
            updateDisplay();
        }

        @Override
        public MonthAdapter.CalendarDay getSelectedDay() {
            return new MonthAdapter.CalendarDay(mCalendar, getTimeZone());
        }

        @Override
        public boolean isThemeDark() {
            return mThemeDark;
        }

        @Override
        public int getAccentColor() {
            return mAccentColor;
        }

        @Override
        public boolean isHighlighted(int year, int month, int day) {
            return false;
        }

        @Override
        public int getFirstDayOfWeek() {
            return mCalendar.getFirstDayOfWeek();
        }

        @Override
        public int getMinYear() {
            return mHasYear ? MIN_YEAR : mCalendar.get(Calendar.YEAR);
        }

        @Override
        public int getMaxYear() {
            return mHasYear ? MAX_YEAR : mCalendar.get(Calendar.YEAR);
        }

        @Override
        public Calendar getStartDate() {
            Calendar start = Calendar.getInstance(getTimeZone(), getLocale());
            start.clear();
            start.set(getMinYear(), Calendar.JANUARY, 1);
            return start;
        }

        @Override
        public Calendar getEndDate() {
            Calendar end = Calendar.getInstance(getTimeZone(), getLocale());
            end.clear();
            end.set(getMaxYear(), Calendar.DECEMBER, 31);
            return end;
        }

        @Override
        public boolean isOutOfRange(int year, int month, int day) {
            return year < getMinYear() || year > getMaxYear();
        }

        @Override
        public void tryVibrate() {
            if (mVibrate) {
                mHapticFeedbackController.tryVibrate();
            }
        }

        @Override
        public TimeZone getTimeZone() {
            return TimeZone.getDefault();
        }

        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

        @Override
        public DatePickerDialog.Version getVersion() {
            return DatePickerDialog.Version.valueOf(mVersion.name());
        }

        @Override
        public DatePickerDialog.ScrollOrientation getScrollOrientation() {
            return DatePickerDialog.ScrollOrientation.VERTICAL;
        }
    }

    /**
     * DatePickerController's listener type, DatePickerDialog.OnDateChangedListener, is protected:
     * outside the library only a DatePickerDialog subclass may name it. This subclass, never made,
     * gives the controller's listener methods that access.
     */
    private abstract static class LibraryAccess extends DatePickerDialog {

        abstract static class ControllerBase implements BirthdayDatePickerController {

            // The library views that follow the picked date.
            private final HashSet<OnDateChangedListener> mListeners = new HashSet<>();

            @Override
            public void registerOnDateChangedListener(OnDateChangedListener listener) {
                mListeners.add(listener);
            }

            @Override
            public void unregisterOnDateChangedListener(OnDateChangedListener listener) {
                mListeners.remove(listener);
            }

            void notifyDateChanged() {
                for (OnDateChangedListener listener : new HashSet<>(mListeners)) {
                    listener.onDateChanged();
                }
            }
        }
    }
}
