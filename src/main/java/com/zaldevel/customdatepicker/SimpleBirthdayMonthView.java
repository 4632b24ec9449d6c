/*
 * Draws one day cell of a month grid per drawMonthDay call, using paints shared across all cells
 * of the view. The selected day gets a filled circle behind its number. A highlighted day that is
 * not selected gets a small dot below its number. The number itself is then drawn in a color and
 * weight picked by priority.
 */
package com.zaldevel.customdatepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * A simple MonthView which draws the selected day and marks highlighted days.
 */
public class SimpleBirthdayMonthView extends BirthdayMonthView {

    public SimpleBirthdayMonthView(Context context, AttributeSet attr, BirthdayDatePickerController controller) {
        super(context, attr, controller);
    }

    @Override
    public void drawMonthDay(Canvas canvas, int year, int month, int day, int x, int y, int startX, int stopX, int startY, int stopY) {
        // The circle center is raised by a third of the text size, so it sits around the glyphs
        // instead of at their baseline y.
        if (mSelectedDay == day) {
            canvas.drawCircle(x, y - (MINI_DAY_NUMBER_TEXT_SIZE / 3), DAY_SELECTED_CIRCLE_SIZE, mSelectedCirclePaint);
        }

        if (isHighlighted(year, month, day) && mSelectedDay != day) {
            canvas.drawCircle(x, y + MINI_DAY_NUMBER_TEXT_SIZE - DAY_HIGHLIGHT_CIRCLE_MARGIN,
                    DAY_HIGHLIGHT_CIRCLE_SIZE, mSelectedCirclePaint);
            // The typeface is reset on every call because mMonthNumPaint keeps its state from the
            // previous cell. Without the else branch, one bold highlighted day would leave every
            // later day bold.
            mMonthNumPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        } else {
            mMonthNumPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }

        // Determine if the date is out of range.
        if (mController.isOutOfRange(year, month, day)) {
            mMonthNumPaint.setColor(mDisabledDayTextColor);
        } else if (mSelectedDay == day) {
            mMonthNumPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mMonthNumPaint.setColor(mSelectedDayTextColor);
        } else if (mHasToday && mToday == day) {
            mMonthNumPaint.setColor(mTodayNumberColor);
        } else if (isHighlighted(year, month, day)) {
            mMonthNumPaint.setColor(mHighlightedDayTextColor);
        } else {
            mMonthNumPaint.setColor(mDayTextColor);
        }

        canvas.drawText(String.valueOf(day), x, y, mMonthNumPaint);
    }
}
