/*
 * A month adapter whose only change is to build each month page as a SimpleBirthdayMonthView tied
 * to the inherited controller.
 */
package com.zaldevel.customdatepicker;

import android.content.Context;

public class SimpleBirthdayMonthAdapter extends BirthdayMonthAdapter {
    public SimpleBirthdayMonthAdapter(BirthdayDatePickerController controller) {
        super(controller);
    }

    @Override
    public BirthdayMonthView createMonthView(Context context) {
        return new SimpleBirthdayMonthView(context, null, mController);
    }
}
