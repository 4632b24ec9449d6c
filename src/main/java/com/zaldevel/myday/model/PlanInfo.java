/*
 * Holds one plan or birthday as a serializable record of public, mutable fields: title, date, up
 * to five signal times, repeat settings, note, completion state, colour, type and an external id.
 * The copy constructor duplicates every field, so a fresh copy starts equal to its source under
 * equals. getSignalByI and setSignalByI reach the five signal slots by a 1-based index, which lets
 * callers loop over slots instead of naming each field. equals and hashCode cover the same full
 * field set, so two plans match only when every field matches, id included.
 */
package com.zaldevel.myday.model;

import java.io.Serializable;

public class PlanInfo implements Serializable {
    /**
     * Codes for the type field; type is an Integer that stays null until set, and nothing in this
     * class checks that it holds one of these two values.
     */
    public static final int TYPE_PLAN = 0;
    public static final int TYPE_BIRTHDAY = 1;

    public long id;
    public String title;
    public String date;
    public String time1;
    public String time2;
    public String time3;
    public String time4;
    public String time5;
    public int repeat;
    public int repeat_type;
    public int repeat_interval;
    public String repeat_days_of_week;
    public int repeat_until;
    public String repeat_until_date;
    public int repeat_until_amount;
    public String time;
    public String note;
    public int complete;
    public String duration;
    /**
     * A new plan starts available, with calendarId at -1 and every int field at 0.
     */
    public boolean available = true;

    /**
     * Reason why plan is unsupported by calendar repeat rules. When the
     * value is 0, plan is supported by rules.
     */
    public static final int UNSUPPORTED_WRONG_REPEAT_FORMAT = 1;
    public static final int UNSUPPORTED_WRONG_SIGNAL_FORMAT = 2;

    public int unsupportedReason;
    public int calendarId = -1;

    /**
     * The colour constants below use the same values, 0 to 4, as NoteInfo's.
     */
    public Integer color;
    public final static int colorMain = 0;
    public final static int colorGreen = 1;
    public final static int colorRed = 2;
    public final static int colorYellow = 3;
    public final static int colorBlue = 4;

    public Integer type;

    public PlanInfo() {
    }

    /**
     * Copies field by field. The strings and boxed Integers it shares with the source are
     * immutable, so a later edit to either object's fields never reaches the other. A field added
     * to the class must also be copied here, or the copy will differ from its source under equals.
     */
    public PlanInfo(PlanInfo source) {
        id = source.id;
        title = source.title;
        date = source.date;
        time1 = source.time1;
        time2 = source.time2;
        time3 = source.time3;
        time4 = source.time4;
        time5 = source.time5;
        repeat = source.repeat;
        repeat_type = source.repeat_type;
        repeat_interval = source.repeat_interval;
        repeat_until = source.repeat_until;
        repeat_until_amount = source.repeat_until_amount;
        repeat_until_date = source.repeat_until_date;
        repeat_days_of_week = source.repeat_days_of_week;
        time = source.time;
        note = source.note;
        complete = source.complete;
        duration = source.duration;
        available = source.available;
        unsupportedReason = source.unsupportedReason;
        calendarId = source.calendarId;
        color = source.color;
        type = source.type;
        external_id = source.external_id;
    }

    /**
     * Index 1 gives time1 through 5 giving time5. Any other index, 0 included, returns null, the
     * same as an unset slot, so a null result does not tell the two cases apart.
     */
    public String getSignalByI(int pos) {
        switch (pos) {
            case 1:
                return time1;
            case 2:
                return time2;
            case 3:
                return time3;
            case 4:
                return time4;
            case 5:
                return time5;
        }
        return null;
    }

    /**
     * Write side of getSignalByI: 1 to 5 picks time1 to time5, and any other index is ignored
     * without error, so setSignalByI(6, t) changes nothing.
     */
    public void setSignalByI(int pos, String time) {
        switch (pos) {
            case 1:
                time1 = time;
                break;
            case 2:
                time2 = time;
                break;
            case 3:
                time3 = time;
                break;
            case 4:
                time4 = time;
                break;
            case 5:
                time5 = time;
                break;
        }
    }

    /**
     * Compared, hashed and copied like every other field.
     */
    public String external_id;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // PlanInfo and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        PlanInfo planInfo = (PlanInfo) o;

        if (id != planInfo.id) return false;
        if (repeat != planInfo.repeat) return false;
        if (repeat_type != planInfo.repeat_type) return false;
        if (repeat_interval != planInfo.repeat_interval) return false;
        if (repeat_until != planInfo.repeat_until) return false;
        if (repeat_until_amount != planInfo.repeat_until_amount) return false;
        if (complete != planInfo.complete) return false;
        if (available != planInfo.available) return false;
        if (unsupportedReason != planInfo.unsupportedReason) return false;
        if (calendarId != planInfo.calendarId) return false;
        // Each reference field compares null-safely: two nulls match, a null and a non-null do
        // not, and otherwise String or Integer equals decides, so Integer colour 3 matches any
        // other Integer 3.
        if (title != null ? !title.equals(planInfo.title) : planInfo.title != null) return false;
        if (date != null ? !date.equals(planInfo.date) : planInfo.date != null) return false;
        if (time1 != null ? !time1.equals(planInfo.time1) : planInfo.time1 != null) return false;
        if (time2 != null ? !time2.equals(planInfo.time2) : planInfo.time2 != null) return false;
        if (time3 != null ? !time3.equals(planInfo.time3) : planInfo.time3 != null) return false;
        if (time4 != null ? !time4.equals(planInfo.time4) : planInfo.time4 != null) return false;
        if (time5 != null ? !time5.equals(planInfo.time5) : planInfo.time5 != null) return false;
        if (repeat_days_of_week != null ? !repeat_days_of_week.equals(planInfo.repeat_days_of_week) : planInfo.repeat_days_of_week != null)
            return false;
        if (repeat_until_date != null ? !repeat_until_date.equals(planInfo.repeat_until_date) : planInfo.repeat_until_date != null)
            return false;
        if (time != null ? !time.equals(planInfo.time) : planInfo.time != null) return false;
        if (note != null ? !note.equals(planInfo.note) : planInfo.note != null) return false;
        if (duration != null ? !duration.equals(planInfo.duration) : planInfo.duration != null)
            return false;
        if (color != null ? !color.equals(planInfo.color) : planInfo.color != null) return false;
        if (type != null ? !type.equals(planInfo.type) : planInfo.type != null) return false;
        return external_id != null ? external_id.equals(planInfo.external_id) : planInfo.external_id == null;

    }

    /**
     * Mixes exactly the fields equals compares, so equal plans always hash alike. Since every
     * field is public and mutable, changing one after the plan is put in a HashSet or used as a
     * HashMap key leaves it under its old hash, where lookups no longer find it.
     */
    @Override
    public int hashCode() {
        // Folds the long id into an int by XOR of its high and low halves: id 4294967301 (2^32 +
        // 5) gives 1 ^ 5 = 4, so the high bits still count.
        int result = (int) (id ^ (id >>> 32));
        // Each step multiplies the running value by 31 before adding the next field's hash, with
        // null adding 0, so the result depends on field order as well as on values.
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (time1 != null ? time1.hashCode() : 0);
        result = 31 * result + (time2 != null ? time2.hashCode() : 0);
        result = 31 * result + (time3 != null ? time3.hashCode() : 0);
        result = 31 * result + (time4 != null ? time4.hashCode() : 0);
        result = 31 * result + (time5 != null ? time5.hashCode() : 0);
        result = 31 * result + repeat;
        result = 31 * result + repeat_type;
        result = 31 * result + repeat_interval;
        result = 31 * result + (repeat_days_of_week != null ? repeat_days_of_week.hashCode() : 0);
        result = 31 * result + repeat_until;
        result = 31 * result + (repeat_until_date != null ? repeat_until_date.hashCode() : 0);
        result = 31 * result + repeat_until_amount;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + complete;
        result = 31 * result + (duration != null ? duration.hashCode() : 0);
        // true adds 1 and false adds 0.
        result = 31 * result + (available ? 1 : 0);
        result = 31 * result + unsupportedReason;
        result = 31 * result + calendarId;
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (external_id != null ? external_id.hashCode() : 0);
        return result;
    }
}
