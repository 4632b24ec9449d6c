/*
 * Routes plan storage to RemotePlanManager when the cal_sync_boolean flag in the Settings
 * preferences is on, and to LocalPlanManager otherwise, reading the flag again on each call. It
 * also expands repeating plans into dated instances for a time range and finds the next reminder
 * time of a plan. Both build an RFC 5545 recurrence rule from the plan through Utils, validate it
 * against a start made from the plan's date and a time of day, and iterate it with the dmfs
 * library.
 */
package com.zaldevel.myday.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.local.LocalPlanManager;
import com.zaldevel.myday.data.remote.RemotePlanManager;
import com.zaldevel.myday.model.PlanInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

public class PlanManager {

    /**
     * The flag is read on each call, so toggling the setting sends later calls to the other store.
     */
    public static long insertPlan(Context context, PlanInfo planInfo) {
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("cal_sync_boolean", false) && "paid".equals("paid")) {
            return RemotePlanManager.insertPlan(context, planInfo);
        } else {
            return LocalPlanManager.insertPlan(context, planInfo);
        }
    }

    public static long updatePlan(Context context, PlanInfo planInfo) {
        // An id of -1 marks an unsaved plan; it goes through insertPlan, which makes its own
        // choice of store.
        if (planInfo.id == -1) return insertPlan(context, planInfo);
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("cal_sync_boolean", false) && "paid".equals("paid")) {
            return RemotePlanManager.updatePlan(context, planInfo);
        } else {
            return LocalPlanManager.updatePlan(context, planInfo);
        }
    }

    public static void deletePlan(Context context, long id) {
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("cal_sync_boolean", false) && "paid".equals("paid")) {
            RemotePlanManager.deletePlan(context, id);
        } else {
            LocalPlanManager.deletePlan(context, id);
        }
    }

    public static PlanInfo loadPlanById(Context context, long id) {
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("cal_sync_boolean", false) && "paid".equals("paid")) {
            return RemotePlanManager.loadPlanById(context, id);
        } else {
            return LocalPlanManager.loadPlanById(context, id);
        }
    }

    /**
     * show and sort are passed on unchanged, and the chosen store applies them.
     */
    public static ArrayList<PlanInfo> loadPlans(Context context, ShowRules show, SortRules sort) {
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("cal_sync_boolean", false) && "paid".equals("paid")) {
            return RemotePlanManager.loadPlans(context, show, sort);
        } else {
            return LocalPlanManager.loadPlans(context, show, sort);
        }
    }



    /**
     * Mutates allPlans: repeating plans with no occurrence before timeRangeTo are removed. i
     * advances only when nothing was removed. Non-repeating and unavailable plans are copied as
     * they are.
     */
    public static ArrayList<PlanInfo> getListOfRepeatingPlansForTimeRange(ArrayList<PlanInfo> allPlans,
                                                                          Calendar timeRangeFrom, Calendar timeRangeTo, Context context) {
        ArrayList<PlanInfo> repeatingPlans = new ArrayList<>();

        int i = 0;
        while (i < allPlans.size()) {
            if (allPlans.get(i).available) {
                // Only repeat == 1 is expanded; any other value is copied unchanged, like a
                // one-off plan.
                if (allPlans.get(i).repeat == 1) {
                    RecurrenceRule rruleObj;
                    try {
                        PlanInfo plan = allPlans.get(i);
                        rruleObj = new RecurrenceRule(Utils.generateEventRecurrenceForPlan(plan).toString());

                        DateTime dtDtStart;
                        // The rule starts at the plan's date with time, else with time1, else with
                        // the date alone, read in the zone of timeRangeFrom.
                        if (plan.time != null) {
                            dtDtStart = new DateTime(timeRangeFrom.getTimeZone(),
                                    Utils.getCalendar(plan.date, plan.time).getTimeInMillis());
                        } else if (plan.time1 != null) {
                            dtDtStart = new DateTime(timeRangeFrom.getTimeZone(),
                                    Utils.getCalendar(plan.date, plan.time1).getTimeInMillis());
                        } else {
                            dtDtStart = new DateTime(timeRangeFrom.getTimeZone(),
                                    Utils.getCalendarDate(plan.date).getTimeInMillis());
                        }

                        rruleObj = Utils.validateRule(rruleObj, dtDtStart, true);

                        RecurrenceRuleIterator rruleIterator = rruleObj.iterator(dtDtStart);

                        // safe counts every occurrence before timeRangeTo, including those before
                        // timeRangeFrom, so a plan with only earlier occurrences still stays in
                        // allPlans.
                        int safe = 0;
                        DateTime dtDuration = null;
                        if (rruleIterator.hasNext()) {
                            dtDuration = rruleIterator.nextDateTime();
                        }
                        PlanInfo oneInstance;
                        if (timeRangeTo != null) { //looking for all occurrences within the range
                            // Each occurrence in the half-open range [from, to) becomes a copy of
                            // the plan with that date. The loop ends at the first occurrence at or
                            // after to, or when the iterator runs out.
                            while (dtDuration != null && dtDuration.getTimestamp() < timeRangeTo.getTimeInMillis()) {
                                if (dtDuration.getTimestamp() >= timeRangeFrom.getTimeInMillis()) {
                                    oneInstance = new PlanInfo(plan);
                                    oneInstance.date = Utils.getFormattedDateString(new Date(dtDuration.getTimestamp()));
                                    // Birthdays whose stored year is not 1900 get the age
                                    // appended: with a stored year of 1990 and an occurrence in
                                    // 2024, years is 34 and picks the plural form.
                                    if (oneInstance.type == PlanInfo.TYPE_BIRTHDAY && Utils.getYearFromDateString(plan.date) != 1900) {
                                        int years = Utils.getYearFromDateString(oneInstance.date) - Utils.getYearFromDateString(plan.date);
                                        oneInstance.title += " - " + context.getResources().getQuantityString(R.plurals.plurals_birthday_title, years, years);
                                    }
                                    repeatingPlans.add(oneInstance);
                                }
                                safe++;
                                dtDuration = rruleIterator.hasNext() ? rruleIterator.nextDateTime() : null;
                            }
                            if (safe == 0) { //plan is to be deleted from the list, safe - number of repetitions
                                allPlans.remove(i);
                            } else { //plan stays in the list, move to the next one
                                i++;
                            }
                        } else {
                            // With no end, occurrences before from are skipped. The loop also
                            // stops when the iterator has nothing left, and the occurrence it
                            // stops on becomes the only instance.
                            while (dtDuration != null && dtDuration.getTimestamp() < timeRangeFrom.getTimeInMillis()
                                    && rruleIterator.hasNext()) {
                                dtDuration = rruleIterator.nextDateTime();
                            }
                            // The plan is removed only when the rule yields no occurrence at all.
                            if (dtDuration == null) {
                                allPlans.remove(i);
                            } else {
                                oneInstance = new PlanInfo(plan);
                                oneInstance.date = Utils.getFormattedDateString(new Date(dtDuration.getTimestamp()));
                                if (oneInstance.type == PlanInfo.TYPE_BIRTHDAY && Utils.getYearFromDateString(plan.date) != 1900) {
                                    int years = Utils.getYearFromDateString(oneInstance.date) - Utils.getYearFromDateString(plan.date);
                                    oneInstance.title += " - " + context.getResources().getQuantityString(R.plurals.plurals_birthday_title, years, years);
                                }
                                repeatingPlans.add(oneInstance);
                                i++;
                            }
                        }

                    } catch (InvalidRecurrenceRuleException e) {
                        // A rule that fails to parse leaves the plan in allPlans but adds nothing
                        // for it to the result.
                        e.printStackTrace();
                        i++;
                    }
                } else {
                    repeatingPlans.add(allPlans.get(i));
                    i++;
                }
            } else {
                // A plan the app can't hold is listed as it is, so the list shows it struck through
                // and opens it in the calendar.
                repeatingPlans.add(allPlans.get(i));
                i++;
            }
        }

        // Orders instances ascending by date plus time, else time1, else the date alone.
        // Collections.sort is stable, so plans at the same instant keep the order the loop gave
        // them.
        Collections.sort(repeatingPlans, new Comparator<PlanInfo>() {
            @Override
            public int compare(PlanInfo lhs, PlanInfo rhs) {
                long l;
                long r;
                if (lhs.time != null) {
                    l = Utils.getCalendar(lhs.date, lhs.time).getTimeInMillis();
                } else {
                    if (lhs.time1 != null) {
                        l = Utils.getCalendar(lhs.date, lhs.time1).getTimeInMillis();
                    } else {
                        l = Utils.getCalendarDate(lhs.date).getTimeInMillis();
                    }
                }
                if (rhs.time != null) {
                    r = Utils.getCalendar(rhs.date, rhs.time).getTimeInMillis();
                } else {
                    if (rhs.time1 != null) {
                        r = Utils.getCalendar(rhs.date, rhs.time1).getTimeInMillis();
                    } else {
                        r = Utils.getCalendarDate(rhs.date).getTimeInMillis();
                    }
                }
                return Long.valueOf(l).compareTo(r);
            }
        });
        return repeatingPlans;
    }


    //this method doesn't fetch plans from the original array, just calculates next repeat datetime
    //if no later occurrence is found or the rule is invalid, null will be returned
    public static Calendar findNextReminderTime(PlanInfo plan, int prevSignalTimePos, Calendar start) {
        RecurrenceRule rruleObj;
        try {
            rruleObj = new RecurrenceRule(Utils.generateEventRecurrenceForPlan(plan).toString());
            // Reads the signal after prevSignalTimePos, so -1 gives the first. With no such
            // signal, the rule starts at 00:00 of the plan's date.
            String signalTime = plan.getSignalByI(prevSignalTimePos+1);
            if (signalTime == null) signalTime = "00:00";

            DateTime dtDtStart = new DateTime(start.getTimeZone(),
                    Utils.getCalendar(plan.date, signalTime).getTimeInMillis());

            // Passes false here, where the range expansion passes true.
            rruleObj = Utils.validateRule(rruleObj, dtDtStart, false);

            RecurrenceRuleIterator rruleIterator = rruleObj.iterator(dtDtStart);

            DateTime dtDuration = null;
            if (rruleIterator.hasNext()) {
                dtDuration = rruleIterator.nextDateTime();
            }
            // Skips only occurrences before start. With daily occurrences at 08:00 and start at
            // 09:00 today, today's occurrence is skipped and tomorrow's 08:00 is returned.
            while (dtDuration != null && dtDuration.getTimestamp() < start.getTimeInMillis()) {
                dtDuration = rruleIterator.hasNext() ? rruleIterator.nextDateTime() : null;
            }

            Calendar result = null;
            if (dtDuration != null && dtDuration.getTimestamp() >= start.getTimeInMillis()) {
                // The result is in the default zone, although dtDtStart used start's zone; only
                // the instant carries over.
                result = Calendar.getInstance();
                result.setTimeInMillis(dtDuration.getTimestamp());
            }
            return result;
        } catch (InvalidRecurrenceRuleException e) {
            e.printStackTrace();
        }
        return null;
    }

}
