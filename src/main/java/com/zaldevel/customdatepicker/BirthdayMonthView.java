package com.zaldevel.customdatepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.MonthView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One month of the birthday picker. The library's MonthView lays it out and handles touches; a
 * subclass draws the days. Without a year, the title shows the month alone.
 */
public abstract class BirthdayMonthView extends MonthView {

    private final BirthdayDatePickerController mBirthdayController;

    public BirthdayMonthView(Context context, AttributeSet attr, BirthdayDatePickerController controller) {
        super(context, attr, controller);
        mBirthdayController = controller;
    }

    @Override
    protected void drawMonthTitle(Canvas canvas) {
        if (mBirthdayController.hasYear()) {
            super.drawMonthTitle(canvas);
            return;
        }

        // Same place as MonthView's own title.
        int x = mWidth / 2;
        int y = mController.getVersion() == DatePickerDialog.Version.VERSION_1
                ? (getMonthHeaderSize() - MONTH_DAY_LABEL_TEXT_SIZE) / 2
                : getMonthHeaderSize() / 2 - MONTH_DAY_LABEL_TEXT_SIZE;

        Calendar month = Calendar.getInstance(mController.getTimeZone(), mController.getLocale());
        month.set(mYear, mMonth, 1);
        SimpleDateFormat format = new SimpleDateFormat("LLLL", mController.getLocale());
        format.setTimeZone(mController.getTimeZone());

        canvas.drawText(format.format(month.getTime()), x, y, mMonthTitlePaint);
    }
}
