/*
 * A calendar day paired with the plans on it, which CalendarData searches and returns.
 */
package com.zaldevel.myday.calendar;

import com.zaldevel.myday.model.PlanInfo;

import java.util.ArrayList;
import java.util.Date;

public class DayInfo {
    public Date date;
    public ArrayList<PlanInfo> planList;

    public DayInfo(Date date, ArrayList<PlanInfo> planList) {
        this.date = date;
        this.planList = planList;
    }

}
