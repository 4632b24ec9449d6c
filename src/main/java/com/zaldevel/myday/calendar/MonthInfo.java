/*
 * A month keyed by its first day, with the days loaded for it; both getters read days and throw
 * when it is empty.
 */
package com.zaldevel.myday.calendar;

import java.util.ArrayList;
import java.util.Date;

public class MonthInfo {
    public Date firstDayOfMonth;
    public ArrayList<DayInfo> days = new ArrayList<>();

    public MonthInfo(Date firstDayOfMonth) {
        this.firstDayOfMonth = firstDayOfMonth;
    }

    public Date getFirstLoadedDay() {
        return days.get(0).date;
    }

    public Date getLastLoadedDay() {
        return days.get(days.size()-1).date;
    }
}
