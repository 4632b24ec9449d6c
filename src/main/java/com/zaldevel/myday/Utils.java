/*
 * Static helpers that convert plan dates and times between stored, user and Calendar forms, and
 * translate a plan's repeat fields to and from an EventRecurrence. They also fit an RFC 5545
 * RecurrenceRule to its start before it is iterated, and refresh home-screen widgets through
 * broadcasts and a daily alarm. The date parsers split strings by position, so malformed input
 * throws NumberFormatException or ArrayIndexOutOfBoundsException rather than returning a default.
 * The two repeat converters work in opposite directions over the same repeat_type and repeat_until
 * codes, so those constants must stay in step with both. All widget messages share one shape: an
 * action plus an "ids" int array extra.
 */
package com.zaldevel.myday;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaldevel.myday.appwidget.LockWidget;
import com.zaldevel.myday.appwidget.NoteWidgetProvider;
import com.zaldevel.myday.appwidget.WidgetProvider;
import com.zaldevel.myday.model.PlanInfo;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import be.billington.calendar.recurrencepicker.EventRecurrence;

/**
 * Shared helpers. A plan's date is stored as "yyyy-MM-dd" (sorts in calendar order; year 1900
 * means "no year"), shown to the user as "dd.MM.yyyy" or "dd.MM"; times are "HH:mm".
 * repeat_days_of_week holds the weekly days as RFC 5545 codes, e.g. "MO,WE,FR", and
 * repeat_until_date is a stored date like plan.date.
 */
public class Utils {
    private static final String TAG = "MyDay";

    /**
     * Values of plan.repeat_type. Both converters map them to and from EventRecurrence
     * frequencies, and any value not listed is treated as daily.
     */
    private static final int REPEAT_DAILY = 0;
    private static final int REPEAT_WEEKLY = 1;
    private static final int REPEAT_MONTHLY = 2;
    private static final int REPEAT_YEARLY = 3;
    private static final int REPEAT_MINUTELY = 4;

    /**
     * Values of plan.repeat_until: no end, end on repeat_until_date, or stop after
     * repeat_until_amount occurrences.
     */
    private static final int REPEAT_FOREVER = 0;
    private static final int REPEAT_UNTIL_DATE = 1;
    private static final int REPEAT_COUNT = 2;

    /**
     * Index-aligned with DAYS, starting from Sunday: DAY_CODES[d] is the code for DAYS[d], and
     * both converters rely on that pairing.
     */
    private static final String[] DAY_CODES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final int[] DAYS = {EventRecurrence.SU, EventRecurrence.MO, EventRecurrence.TU,
            EventRecurrence.WE, EventRecurrence.TH, EventRecurrence.FR, EventRecurrence.SA};

    // ---------------------------------------------------------------- dates and times

    public static String getFormattedDateString(Calendar calendar) {
        // Calendar months are 0-based, hence the +1, so MONTH 0 is written "01". Locale.US keeps
        // ASCII digits whatever the device locale.
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String getFormattedDateString(Date date) {
        // Uses the device's default time zone, so the same instant can give a different stored day
        // on a device in another zone; parseUntilDate relies on this to turn a UTC UNTIL into a
        // local date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return getFormattedDateString(calendar);
    }

    /**
     * Turns the user's "dd.MM.yyyy", or "dd.MM" for a date without a year (stored as 1900), into
     * the stored form.
     */
    public static String getFormattedDateString(String userDate) {
        // The dot must be escaped because split takes a regex. For example, "7.3" has two parts,
        // so the year becomes 1900 and the result is "1900-03-07". Fewer than two parts, or
        // non-numeric parts, throw.
        String[] parts = userDate.trim().split("\\.");
        int year = parts.length > 2 ? Integer.parseInt(parts[2]) : 1900;
        return String.format(Locale.US, "%04d-%02d-%02d", year,
                Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
    }

    public static String getUserDateString(String date) {
        // The no-year 1900 is not special-cased, so a yearless date comes back as "dd.MM.1900".
        return String.format(Locale.US, "%02d.%02d.%04d", getDayFromDateString(date),
                getMonthFromDateString(date), getYearFromDateString(date));
    }

    public static int getDayFromDateString(String date) {
        // Fields are taken by position in yyyy-MM-dd, so the day is index 2; leading zeros are
        // fine for parseInt.
        return Integer.parseInt(date.split("-")[2].trim());
    }

    /**
     * 1-based month.
     */
    public static int getMonthFromDateString(String date) {
        return Integer.parseInt(date.split("-")[1].trim());
    }

    public static int getYearFromDateString(String date) {
        return Integer.parseInt(date.split("-")[0].trim());
    }

    public static String getFormattedTimeString(Calendar calendar) {
        return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * Time for a file name, "HH-mm-ss" (no ':').
     */
    public static String getFileNameFormattedTimeString(Calendar calendar) {
        return String.format(Locale.US, "%02d-%02d-%02d", calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public static int getHourFromTimeString(String time) {
        return Integer.parseInt(time.split(":")[0].trim());
    }

    public static int getMinuteFromTimeString(String time) {
        // Expects "HH:mm"; a string with no ':' throws ArrayIndexOutOfBoundsException here.
        return Integer.parseInt(time.split(":")[1].trim());
    }

    /**
     * The stored date at the "HH:mm" time, local time zone.
     */
    public static Calendar getCalendar(String date, String time) {
        Calendar calendar = getCalendarDate(date);
        // Seconds and milliseconds stay zero from the clear() in getCalendarDate, so the result
        // falls exactly on the minute.
        calendar.set(Calendar.HOUR_OF_DAY, getHourFromTimeString(time));
        calendar.set(Calendar.MINUTE, getMinuteFromTimeString(time));
        return calendar;
    }

    /**
     * The stored date at midnight, local time zone.
     */
    public static Calendar getCalendarDate(String date) {
        Calendar calendar = Calendar.getInstance();
        // clear() wipes the current milliseconds, which the six-field set below does not touch;
        // without it, two calls for the same date could compare unequal.
        calendar.clear();
        // The month goes back to Calendar's 0-based index. Calendar is lenient by default, so day
        // 31 in a 30-day month rolls into the next month instead of throwing.
        calendar.set(getYearFromDateString(date), getMonthFromDateString(date) - 1,
                getDayFromDateString(date), 0, 0, 0);
        return calendar;
    }

    /**
     * A copy of the calendar at 00:00:00.000 of its day.
     */
    public static Calendar getStartTimeOfDate(Calendar calendar) {
        // Cloned so the caller's calendar is left untouched.
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * A copy of the calendar at 23:59:59.999 of its day.
     */
    public static Calendar getEndTimeOfDate(Calendar calendar) {
        Calendar end = (Calendar) calendar.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        // Using 999 milliseconds means that comparing with <= covers every instant of the day.
        end.set(Calendar.MILLISECOND, 999);
        return end;
    }

    // ---------------------------------------------------------------- repeats

    /**
     * Builds the rule for the plan's repeat fields. An end date becomes an UNTIL at the end of
     * that day (local time), written in UTC.
     */
    public static EventRecurrence generateEventRecurrenceForPlan(PlanInfo plan) {
        EventRecurrence recurrence = new EventRecurrence();
        // REPEAT_DAILY and any unknown repeat_type both land on DAILY in the default branch.
        switch (plan.repeat_type) {
            case REPEAT_WEEKLY:
                recurrence.freq = EventRecurrence.WEEKLY;
                break;
            case REPEAT_MONTHLY:
                recurrence.freq = EventRecurrence.MONTHLY;
                break;
            case REPEAT_YEARLY:
                recurrence.freq = EventRecurrence.YEARLY;
                break;
            case REPEAT_MINUTELY:
                recurrence.freq = EventRecurrence.MINUTELY;
                break;
            default:
                recurrence.freq = EventRecurrence.DAILY;
                break;
        }
        // Intervals of 0 or 1 are stored as 0, and generatePlanForEventRecurrence reads 0 back as
        // 1, so the round trip keeps an interval of 1.
        recurrence.interval = plan.repeat_interval > 1 ? plan.repeat_interval : 0;

        if (plan.repeat_type == REPEAT_WEEKLY && plan.repeat_days_of_week != null
                && plan.repeat_days_of_week.trim().length() > 0) {
            // The arrays are sized for every code, but codes with no match are skipped, so only
            // the first bydayCount entries count. Matching trims and ignores case: "MO, we,XX"
            // gives MO and WE with a count of 2. bydayNum stays all zeros, meaning no ordinal.
            String[] codes = plan.repeat_days_of_week.split(",");
            recurrence.byday = new int[codes.length];
            recurrence.bydayNum = new int[codes.length];
            int count = 0;
            for (String code : codes) {
                for (int d = 0; d < DAY_CODES.length; d++) {
                    if (DAY_CODES[d].equalsIgnoreCase(code.trim())) {
                        recurrence.byday[count++] = DAYS[d];
                        break;
                    }
                }
            }
            recurrence.bydayCount = count;
        }

        // COUNT is set only when no end date applies, so a rule built here never carries both.
        if (plan.repeat_until == REPEAT_UNTIL_DATE && plan.repeat_until_date != null) {
            Calendar until = getEndTimeOfDate(getCalendarDate(plan.repeat_until_date));
            // The local end-of-day instant is written in UTC with a trailing Z; for example,
            // 23:59:59 in a zone two hours ahead of UTC becomes T215959Z of the same day.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            recurrence.until = format.format(until.getTime());
        } else if (plan.repeat_until == REPEAT_COUNT && plan.repeat_until_amount > 0) {
            recurrence.count = plan.repeat_until_amount;
        }

        // The formatter names a weekly rule's day from its start when it has no BYDAY.
        if (plan.date != null) {
            Time start = new Time();
            // The start is the plan's date at local midnight; the plan's time of day is not used.
            start.set(getCalendarDate(plan.date).getTimeInMillis());
            recurrence.setStartDate(start);
        }
        return recurrence;
    }

    /**
     * Fills the plan's repeat fields from the rule and returns the plan. plan.date must be set.
     * A rule the fields cannot hold marks the plan unavailable with
     * UNSUPPORTED_WRONG_REPEAT_FORMAT.
     */
    public static PlanInfo generatePlanForEventRecurrence(EventRecurrence recurrence, PlanInfo plan) {
        // Anything the plan fields cannot express clears this flag, but mapping goes on, so the
        // plan still gets the closest fields it can hold.
        boolean supported = true;
        // Any rule passed in marks the plan as repeating.
        plan.repeat = 1;
        switch (recurrence.freq) {
            case EventRecurrence.DAILY:
                plan.repeat_type = REPEAT_DAILY;
                break;
            case EventRecurrence.WEEKLY:
                plan.repeat_type = REPEAT_WEEKLY;
                break;
            case EventRecurrence.MONTHLY:
                plan.repeat_type = REPEAT_MONTHLY;
                break;
            case EventRecurrence.YEARLY:
                plan.repeat_type = REPEAT_YEARLY;
                break;
            case EventRecurrence.MINUTELY:
                plan.repeat_type = REPEAT_MINUTELY;
                break;
            default:
                // Any other frequency still gets a daily type so the fields stay valid, but the
                // plan is flagged.
                plan.repeat_type = REPEAT_DAILY;
                supported = false;
                break;
        }
        // A missing interval, stored as 0, becomes 1.
        plan.repeat_interval = recurrence.interval > 0 ? recurrence.interval : 1;

        // Parts the plan has no field for.
        if (recurrence.bysecondCount > 0 || recurrence.byminuteCount > 0 || recurrence.byhourCount > 0
                || recurrence.byyeardayCount > 0 || recurrence.byweeknoCount > 0
                || recurrence.bysetposCount > 0) {
            supported = false;
        }

        // Cleared first so a day list from the plan's earlier rule cannot survive a rule without
        // BYDAY.
        plan.repeat_days_of_week = null;
        if (recurrence.bydayCount > 0) {
            if (recurrence.freq != EventRecurrence.WEEKLY) {
                supported = false;
            } else {
                StringBuilder days = new StringBuilder();
                for (int i = 0; i < recurrence.bydayCount; i++) {
                    // A nonzero bydayNum is an ordinal, such as the second Monday (2MO), which a
                    // plain day list cannot hold; the day code is still appended.
                    if (recurrence.bydayNum != null && recurrence.bydayNum[i] != 0) {
                        supported = false;
                    }
                    for (int d = 0; d < DAYS.length; d++) {
                        // A byday value with no match in DAYS is dropped without flagging the
                        // plan.
                        if (DAYS[d] == recurrence.byday[i]) {
                            if (days.length() > 0) days.append(",");
                            days.append(DAY_CODES[d]);
                        }
                    }
                }
                plan.repeat_days_of_week = days.toString();
            }
        }

        // A month day or month is only held when it is the plan's own.
        if (recurrence.bymonthdayCount > 0 && (recurrence.bymonthdayCount > 1
                || (recurrence.freq != EventRecurrence.MONTHLY && recurrence.freq != EventRecurrence.YEARLY)
                || plan.date == null || recurrence.bymonthday[0] != getDayFromDateString(plan.date))) {
            // Flagged unless there is exactly one month day, the rule is monthly or yearly, and
            // that day equals plan.date's day. BYMONTHDAY=15 on a plan dated the 15th passes,
            // while on the 14th it lands here; a null plan.date always lands here.
            supported = false;
        }
        if (recurrence.bymonthCount > 0 && (recurrence.bymonthCount > 1
                || recurrence.freq != EventRecurrence.YEARLY
                || plan.date == null || recurrence.bymonth[0] != getMonthFromDateString(plan.date))) {
            // Likewise, a month is kept only for a yearly rule whose single BYMONTH equals
            // plan.date's 1-based month.
            supported = false;
        }

        // Reset first so end fields from an earlier rule do not survive a rule with no end.
        plan.repeat_until = REPEAT_FOREVER;
        plan.repeat_until_date = null;
        plan.repeat_until_amount = 0;
        boolean hasUntil = recurrence.until != null && recurrence.until.length() > 0;
        // A rule with both UNTIL and COUNT is flagged, and COUNT takes precedence below.
        if (hasUntil && recurrence.count > 0) {
            supported = false;
        }
        if (recurrence.count > 0) {
            plan.repeat_until = REPEAT_COUNT;
            plan.repeat_until_amount = recurrence.count;
        } else if (hasUntil) {
            String untilDate = parseUntilDate(recurrence.until);
            if (untilDate == null) {
                supported = false;
            } else {
                plan.repeat_until = REPEAT_UNTIL_DATE;
                plan.repeat_until_date = untilDate;
            }
        }

        // available and unsupportedReason are only set here, never cleared, so a plan flagged
        // earlier stays flagged even when this rule is supported.
        if (!supported) {
            plan.available = false;
            plan.unsupportedReason = PlanInfo.UNSUPPORTED_WRONG_REPEAT_FORMAT;
        }
        return plan;
    }

    /**
     * An RFC 5545 UNTIL ("yyyyMMdd", "yyyyMMddTHHmmss" or the same with "Z" for UTC) as a stored
     * local date, or null when it cannot be read.
     */
    private static String parseUntilDate(String until) {
        try {
            SimpleDateFormat format;
            // Length alone decides the form: 8 characters or fewer is read as a bare date,
            // anything longer as a date-time.
            if (until.length() <= 8) {
                format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            } else {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                // A trailing Z means UTC, so the parser's zone is switched and the Z is removed
                // before parsing; without it the value is read in device-local time.
                if (until.endsWith("Z")) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    until = until.substring(0, until.length() - 1);
                }
            }
            // The parsed instant is formatted in the device zone, so a UTC UNTIL late in the day
            // can land on the next local date; for example, T230000Z becomes the following day in
            // any zone ahead of UTC.
            return getFormattedDateString(format.parse(until));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes the rule iterable from start: its UNTIL is put in the form (date or date-time) and
     * time zone of start; an UNTIL that is a date covers that whole day. With dayByDay, a rule
     * repeating more often than daily (minutely) is widened to one occurrence a day, at the start's
     * time, through the day of its last occurrence, so a list shows such a plan once a day.
     */
    public static RecurrenceRule validateRule(RecurrenceRule rule, DateTime start, boolean dayByDay) {
        // When start has no time zone, zone is null and the branches below build floating values
        // to match.
        TimeZone zone = start.getTimeZone();
        DateTime until = rule.getUntil();
        if (until != null) {
            // For an all-day start the UNTIL must also be a date. A timed UNTIL is first moved
            // into start's zone, when both have one, and then cut to its date.
            if (start.isAllDay()) {
                if (!until.isAllDay()) {
                    if (!until.isFloating() && zone != null) until = until.shiftTimeZone(zone);
                    until = until.toAllDay();
                }
            } else if (until.isAllDay()) {
                // For a timed start with a date-only UNTIL, the UNTIL is extended to 23:59:59 of
                // that day so the last day's occurrences are kept. It is built in start's zone, or
                // floating when start is floating.
                until = zone == null
                        ? new DateTime(until.getYear(), until.getMonth(), until.getDayOfMonth(), 23, 59, 59)
                        : new DateTime(zone, until.getYear(), until.getMonth(), until.getDayOfMonth(), 23, 59, 59);
            } else if (zone == null) {
                // For a floating start with a fixed UNTIL, the UNTIL is converted to the device
                // zone and only its wall-clock fields are kept, giving a floating value comparable
                // with start.
                if (!until.isFloating()) {
                    until = until.shiftTimeZone(TimeZone.getDefault());
                    until = new DateTime(until.getYear(), until.getMonth(), until.getDayOfMonth(),
                            until.getHours(), until.getMinutes(), until.getSeconds());
                }
            } else if (until.isFloating()) {
                // For a fixed start with a floating UNTIL, the UNTIL's wall clock is read in
                // start's zone.
                until = new DateTime(zone, until.getYear(), until.getMonth(), until.getDayOfMonth(),
                        until.getHours(), until.getMinutes(), until.getSeconds());
            } else {
                // When both are fixed, only the zone changes; the instant stays the same.
                until = until.shiftTimeZone(zone);
            }
            // The rule is changed in place, so the caller's rule object also carries the new
            // UNTIL.
            rule.setUntil(until);
        }

        Freq freq = rule.getFreq();
        // Only sub-daily rules with a timed start are widened; all-day starts and daily or slower
        // rules are returned as they are.
        if (dayByDay && !start.isAllDay()
                && (freq == Freq.HOURLY || freq == Freq.MINUTELY || freq == Freq.SECONDLY)) {
            DateTime last = until;
            // With COUNT, the last occurrence is found by iterating the whole rule from start, one
            // step per occurrence. With neither COUNT nor UNTIL, last stays null and the daily
            // rule gets no end.
            if (rule.getCount() != null) {
                RecurrenceRuleIterator iterator = rule.iterator(start);
                while (iterator.hasNext()) {
                    last = iterator.nextDateTime();
                }
            }
            // The daily rule keeps only rule's mode, dropping interval, BY parts and COUNT. For
            // example, MINUTELY with COUNT=120 from 23:30 ends at 01:29 the next day, so the
            // result is DAILY until 23:59:59 of that day, giving two occurrences.
            RecurrenceRule daily = new RecurrenceRule(Freq.DAILY, rule.mode);
            if (last != null) {
                daily.setUntil(zone == null
                        ? new DateTime(last.getYear(), last.getMonth(), last.getDayOfMonth(), 23, 59, 59)
                        : new DateTime(zone, last.getYear(), last.getMonth(), last.getDayOfMonth(), 23, 59, 59));
            }
            return daily;
        }
        return rule;
    }

    // ---------------------------------------------------------------- reminders

    /**
     * The plan id followed by the one-digit signal slot, e.g. plan 42 slot 3 gives "423".
     */
    public static String generateRequestCode(long planId, int slot) {
        // The parts are joined as text, not added: plan 4 with slot 23 and plan 42 with slot 3
        // both give "423", so slots must stay one digit for codes to be distinct.
        return String.valueOf(planId) + slot;
    }

    // ---------------------------------------------------------------- widgets

    /**
     * Refreshes the lists of every placed plan and note widget.
     */
    public static void updateWidgets(Context context) {
        // Both providers get the same action; sendWidgetAction skips a provider with no placed
        // widgets.
        sendWidgetAction(context, WidgetProvider.class, LockWidget.ACTION_REFRESH_RECEIVER, null);
        sendWidgetAction(context, NoteWidgetProvider.class, LockWidget.ACTION_REFRESH_RECEIVER, null);
    }

    /**
     * Redraws every placed plan and note widget with its PIN lock reset.
     */
    public static void updateWidgetsPasProtectForcibly(Context context) {
        sendWidgetAction(context, WidgetProvider.class, LockWidget.ACTION_REFRESH_PAS_RECEIVER, null);
        sendWidgetAction(context, NoteWidgetProvider.class, LockWidget.ACTION_REFRESH_PAS_RECEIVER, null);
    }

    /**
     * Redraws one plan widget with its PIN lock reset; a newly placed widget joins the day alarm.
     */
    public static void updatePlanWidgetsPasProtectForcibly(Context context, int appWidgetId) {
        sendWidgetAction(context, WidgetProvider.class, LockWidget.ACTION_REFRESH_PAS_RECEIVER,
                new int[]{appWidgetId});
        // Re-arming makes the ids broadcast at midnight include the new widget.
        setWidgetUpdateAlarm(context);
    }

    /**
     * Redraws one note widget with its PIN lock reset; a newly placed widget joins the day alarm.
     */
    public static void updateNoteWidgetsPasProtectForcibly(Context context, int appWidgetId) {
        sendWidgetAction(context, NoteWidgetProvider.class, LockWidget.ACTION_REFRESH_PAS_RECEIVER,
                new int[]{appWidgetId});
        setWidgetUpdateAlarm(context);
    }

    /**
     * Sets a daily alarm, from the next midnight, that refreshes the placed widgets so their date
     * header and today's list roll over.
     */
    public static void setWidgetUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Next local midnight is today's 00:00 plus one day.
        Calendar midnight = getStartTimeOfDate(Calendar.getInstance());
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        Class<?>[] providers = {WidgetProvider.class, NoteWidgetProvider.class};
        for (Class<?> provider : providers) {
            // The ids are captured now, so widgets placed later are covered only once this method
            // runs again.
            Intent intent = widgetIntent(context, provider, LockWidget.ACTION_REFRESH_RECEIVER,
                    widgetIds(context, provider));
            // The same provider, action and request code 0 yield the same PendingIntent on every
            // call, so FLAG_UPDATE_CURRENT swaps in the new ids and setRepeating replaces the
            // earlier alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC does not wake the device, so a refresh due during sleep is delivered at the next
            // wake.
            alarmManager.setRepeating(AlarmManager.RTC, midnight.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    private static int[] widgetIds(Context context, Class<?> provider) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
    }

    private static Intent widgetIntent(Context context, Class<?> provider, String action, int[] ids) {
        Intent intent = new Intent(context, provider);
        intent.setAction(action);
        intent.putExtra("ids", ids);
        return intent;
    }

    /**
     * Sends the provider's refresh action for ids, or for all its placed widgets when ids is null.
     */
    private static void sendWidgetAction(Context context, Class<?> provider, String action, int[] ids) {
        // Null ids means all placed widgets; if there are none, nothing is sent.
        if (ids == null) ids = widgetIds(context, provider);
        if (ids == null || ids.length == 0) return;
        context.sendBroadcast(widgetIntent(context, provider, action, ids));
    }

    // ---------------------------------------------------------------- screen

    public static void setUpStatusBarColor(boolean dark, Window window) {
        // Setting the status bar colour needs Lollipop; older versions keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status must be cleared and system bar backgrounds enabled, or the colour
            // set below is not drawn.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(window.getContext(),
                    dark ? R.color.activity_background_dark : R.color.material_indigo_700));
        }
    }

    public static int dpToPixels(int dp, Context context) {
        // density is pixels per dp; for example, 5 dp at density 1.5 is 7.5, which rounds to 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the view at once and grows it to full size.
     */
    public static void animateViewIn(View view) {
        // Cancelling first stops an unfinished animateViewOut, whose end action would otherwise
        // hide the view after it reappears.
        view.animate().cancel();
        // A view that is already visible, perhaps mid-shrink, grows from its current scale instead
        // of jumping to 0.
        if (view.getVisibility() != View.VISIBLE) {
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    /**
     * Shrinks the view away; it ends INVISIBLE.
     */
    public static void animateViewOut(final View view) {
        // Cancelling stops an unfinished grow where it is, so the shrink starts from the current
        // scale.
        view.animate().cancel();
        view.animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only an active network that reports itself connected counts; with no manager or no
        // active network the result is false.
        return info != null && info.isConnected();
    }

    /**
     * Starts the app's launch screen as a new task, clearing the screens that were open.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent for the package, nothing happens.
        if (intent == null) return;
        // NEW_TASK allows starting from a context that is not an activity, and CLEAR_TASK removes
        // the screens that were open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void log(String message) {
        // Written at debug level under TAG.
        Log.d(TAG, message);
    }
}
