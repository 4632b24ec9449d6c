/*
 * Holds the months a calendar view has loaded and answers lookups over their days: whether a month
 * is loaded, which plans fall on a date, and the nearest loaded day holding a given plan.
 * findClosestSignalTime picks a search direction from where the date lies, then passes each month
 * to findClosestSignalTimeInMonth, which fills in only the first hit.
 */
package com.zaldevel.myday.calendar;

import com.zaldevel.myday.model.PlanInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarData {

    /**
     * The searches compare against the first day of index 1 and the last day of index size-2, so
     * the order of this list matters.
     */
    public ArrayList<MonthInfo> calendarMonthLoaded = new ArrayList<>();

    public CalendarData() {
    }

    /**
     * With two or more months, a date before month 1's first day gives the earliest loaded day
     * holding the plan, and a date after month size-2's last day gives the latest; otherwise the
     * result is null. With one month, only a date strictly between its first and last day is
     * searched, from the latest end. A null date throws.
     */
    public Calendar findClosestSignalTime(Date date, long planId) throws NullPointerException {
        if (calendarMonthLoaded.size() > 1) {
            if (calendarMonthLoaded.get(1).days.size() > 0 && date.before(calendarMonthLoaded.get(1).getFirstLoadedDay())) {
                Date nearDate = null;
                // Keeping the first non-null hit while scanning forward yields the earliest month
                // holding the plan, and its earliest day.
                for (int i = 0; i < calendarMonthLoaded.size(); i++) {
                    nearDate = findClosestSignalTimeInMonth(nearDate, i, planId, false);
                }
                if (nearDate == null)
                    return null;
                Calendar result = Calendar.getInstance();
                result.setTime(nearDate);
                return result;
            } else if (calendarMonthLoaded.get(calendarMonthLoaded.size() - 2).days.size() > 0 && date.after(calendarMonthLoaded.get(calendarMonthLoaded.size() - 2).getLastLoadedDay())) {
                Date nearDate = null;
                for (int i = calendarMonthLoaded.size() - 1; i >= 0; i--) {
                    nearDate = findClosestSignalTimeInMonth(nearDate, i, planId, true);
                }
                if (nearDate == null)
                    return null;
                Calendar result = Calendar.getInstance();
                result.setTime(nearDate);
                return result;
            } else return null;
        } else if (calendarMonthLoaded.size() == 1) {
            if (calendarMonthLoaded.get(0).days.size() > 0 && date.before(calendarMonthLoaded.get(0).getLastLoadedDay()) && date.after(calendarMonthLoaded.get(0).getFirstLoadedDay())) {
                Date nearDate = null;
                nearDate = findClosestSignalTimeInMonth(nearDate, 0, planId, true);
                if (nearDate == null)
                    return null;
                Calendar result = Calendar.getInstance();
                result.setTime(nearDate);
                return result;
            } else return null;
        } else return null;
    }

    /**
     * With latest, days run last to first, so the first match is the latest day with the plan;
     * otherwise they run first to last and it is the earliest. A non-null nearDate comes back
     * unchanged.
     */
    private Date findClosestSignalTimeInMonth(Date nearDate, int i, long planId, boolean latest) {
        int j, k, n;
        for (n = calendarMonthLoaded.get(i).days.size() - 1; n >= 0; n--) {
            // With 3 days and latest false, n = 2, 1, 0 maps to j = 0, 1, 2, so the days run
            // forward.
            j = latest ? n : calendarMonthLoaded.get(i).days.size() - 1 - n;
            for (k = calendarMonthLoaded.get(i).days.get(j).planList.size() - 1; k >= 0; k--) {
                if (calendarMonthLoaded.get(i).days.get(j).planList.get(k).id == planId) {
                    if (nearDate != null) {
                        break;
                    } else {
                        nearDate = calendarMonthLoaded.get(i).days.get(j).date;
                    }
                }
            }
        }
        return nearDate;
    }


    /**
     * Date.equals needs the exact millisecond, so date must be normalised the same way as
     * firstDayOfMonth.
     */
    public boolean isMonthLoaded(Date date) {
        boolean result = false;
        for (int i = 0; i < calendarMonthLoaded.size(); i++) {
            if (calendarMonthLoaded.get(i).firstDayOfMonth.equals(date)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the day's own planList object, not a copy. Returns null when no loaded day matches.
     */
    public ArrayList<PlanInfo> getPlansForDate(Date date) throws NullPointerException {
        ArrayList<PlanInfo> result = null;
        for (int i = 0; i < calendarMonthLoaded.size(); i++) {
            for (int j = 0; j < calendarMonthLoaded.get(i).days.size(); j++) {
                if (calendarMonthLoaded.get(i).days.get(j).date.equals(date)) {
                    result = calendarMonthLoaded.get(i).days.get(j).planList;
                    // The break leaves only the day loop, so later months are still scanned and a
                    // later match replaces this one.
                    break;
                }
            }
        }
        return result;
    }

}
