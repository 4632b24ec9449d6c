package com.zaldevel.customdatepicker;

import com.wdullaer.materialdatetimepicker.date.DatePickerController;

/**
 * The birthday picker's controller: the library's date picker controller, plus whether the
 * picked date has a year.
 */
public interface BirthdayDatePickerController extends DatePickerController {

    /**
     * False while the birthday is picked as day and month only. The month grid then shows a leap
     * year, so 29 February can be picked, and its titles leave the year out.
     */
    boolean hasYear();
}
