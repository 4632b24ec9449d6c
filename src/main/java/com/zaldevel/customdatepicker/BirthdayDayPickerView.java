package com.zaldevel.customdatepicker;

import android.content.Context;
import android.util.AttributeSet;

import com.wdullaer.materialdatetimepicker.date.DatePickerController;
import com.wdullaer.materialdatetimepicker.date.DayPickerView;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;

/**
 * The scrolling list of months of the birthday picker, built on the library's DayPickerView.
 */
public abstract class BirthdayDayPickerView extends DayPickerView {

    public BirthdayDayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BirthdayDayPickerView(Context context, BirthdayDatePickerController controller) {
        super(context, controller);
    }

    /**
     * DayPickerView asks with its own controller type; this view is only ever given a birthday
     * controller.
     */
    @Override
    public MonthAdapter createMonthAdapter(DatePickerController controller) {
        return createMonthAdapter((BirthdayDatePickerController) controller);
    }

    public abstract BirthdayMonthAdapter createMonthAdapter(BirthdayDatePickerController controller);
}
