/*
 * A day picker view that differs from its parent only in the month adapter it builds, a
 * SimpleBirthdayMonthAdapter that creates SimpleBirthdayMonthView pages.
 */
package com.zaldevel.customdatepicker;

import android.content.Context;
import android.util.AttributeSet;

public class SimpleBirthdayDayPickerView extends BirthdayDayPickerView {
    public SimpleBirthdayDayPickerView(Context context, BirthdayDatePickerController controller) {
        super(context, controller);
    }

    public SimpleBirthdayDayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands the given controller to the adapter, so the month views it creates use the same
     * controller.
     */
    @Override
    public BirthdayMonthAdapter createMonthAdapter(BirthdayDatePickerController controller) {
        return new SimpleBirthdayMonthAdapter(controller);
    }
}
