package com.zaldevel.customdatepicker;

import android.content.Context;

import com.wdullaer.materialdatetimepicker.date.MonthAdapter;

/**
 * The months of the birthday picker, one BirthdayMonthView each, built on the library's
 * MonthAdapter.
 */
public abstract class BirthdayMonthAdapter extends MonthAdapter {

    // Hides MonthAdapter's field of the same name, so subclasses get the birthday controller that
    // BirthdayMonthView takes.
    protected final BirthdayDatePickerController mController;

    public BirthdayMonthAdapter(BirthdayDatePickerController controller) {
        super(controller);
        mController = controller;
    }

    @Override
    public abstract BirthdayMonthView createMonthView(Context context);
}
