/*
 * Stores, fetches and deletes rows in the SQLite plans table. Each call opens a fresh Helper and
 * database and closes it before returning. Writes go through generateContentValues, which maps
 * every PlanInfo field except the id to its column. Reads go through makePlanListWithCursor, which
 * maps columns back by position. loadPlans builds one SQL query from the ShowRules filter and the
 * SortRules order. For every show type except SHOW_TYPE_ALL it then passes the rows and a time
 * range to PlanManager.getListOfRepeatingPlansForTimeRange and returns that result.
 */
package com.zaldevel.myday.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.local.db.Contract;
import com.zaldevel.myday.data.local.db.Helper;
import com.zaldevel.myday.model.PlanInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class LocalPlanManager {
    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The id comes from the
     * AUTOINCREMENT _id column, because generateContentValues leaves the id out.
     */
    public static long insertPlan(Context context, PlanInfo planInfo){
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        long new_plan_id = db.insert(Contract.PlansTable.TABLE_NAME, null, generateContentValues(planInfo));
        db.close();
        return new_plan_id;
    }

    /**
     * Overwrites every column of the row whose _id equals planInfo.id. The count of changed rows
     * is discarded, so the same id is returned even when no such row exists.
     */
    public static long updatePlan(Context context, PlanInfo planInfo){
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update(Contract.PlansTable.TABLE_NAME, generateContentValues(planInfo),Contract.PlansTable._ID + " = ? ",
                new String[]{String.valueOf(planInfo.id)});
        db.close();
        return planInfo.id;
    }

    /**
     * Removes the row with this id; an id with no matching row deletes nothing and raises no
     * error.
     */
    public static void deletePlan(Context context, long plan_id){
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(Contract.PlansTable.TABLE_NAME, Contract.PlansTable._ID + " = ?",new String[]{String.valueOf(plan_id)});
        db.close();
    }

    /**
     * A null where clause deletes every plan row; the notes table is untouched.
     */
    public static void deleteAllPlans(Context context){
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(Contract.PlansTable.TABLE_NAME, null,null);
        db.close();
    }

    /**
     * Returns the plan with this id. When no row matches, it shows the open_plan_error toast and
     * returns null.
     */
    public static PlanInfo loadPlanById(Context context, long plan_id){
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + Contract.PlansTable.TABLE_NAME + " where "+
                Contract.PlansTable._ID + " = ?",
                new String[]{String.valueOf(plan_id)});
        // The cursor is fully read and closed inside makePlanListWithCursor, so only the database
        // is left to close.
        ArrayList<PlanInfo> list = makePlanListWithCursor(cursor);
        PlanInfo planInfo = null;
        if(list.size() != 0){
            planInfo = list.get(0);
        }else {
            Toast.makeText(context,context.getResources().getString(R.string.open_plan_error),Toast.LENGTH_SHORT).show();
        }
        db.close();
        return planInfo;
    }

    /**
     * Returns the plans to show for showRules, in sortRules order. The SQL step narrows one-off
     * plans (repeat = 0) to the requested day or month but keeps every repeating plan (repeat =
     * 1), whatever its stored date.
     */
    public static ArrayList<PlanInfo> loadPlans(Context context, ShowRules showRules, SortRules sortRules){
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // Range bounds handed to PlanManager later. They stay null for the date and all types, and
        // showTo stays null for search and the fallback branch, giving a range with no end.
        Calendar showFrom = null;
        Calendar showTo = null;

        String query = "select * from " + Contract.PlansTable.TABLE_NAME;
        String[] selectionArgs = null;

        // forming query depending of show rules
        if(showRules.getType().equals(ShowRules.SHOW_TYPE_DATE)){
            // Selects one-off plans whose stored date text equals the query day, as formatted by
            // Utils.getFormattedDateString, plus all repeating plans.
            query += " where (" + Contract.PlansTable.COLUMN_NAME_DATE + " = '" +
                    Utils.getFormattedDateString(showRules.getDateQuery()) + "'" +
                    " AND " + Contract.PlansTable.COLUMN_NAME_REPEAT + " = '0') or " +
                    "(" + Contract.PlansTable.COLUMN_NAME_REPEAT + " = '1')";
        }else if(showRules.getType().equals(ShowRules.SHOW_TYPE_SEARCH)){
            // Matches titles containing the search text anywhere. The text goes in as a bound ?
            // argument rather than into the query string, so quotes in it are taken as text, while
            // % and _ in it still act as LIKE wildcards.
            query += " where " + Contract.PlansTable.COLUMN_NAME_TITLE +
                    " like ?";
            selectionArgs = new String[]{"%" + showRules.getSearchQuery() + "%"};
            // Repeating plans found are listed at their next occurrence from today, as in the feed.
            showFrom = Utils.getStartTimeOfDate(Calendar.getInstance());
        }else if(showRules.getType().equals(ShowRules.SHOW_TYPE_MONTH)){
            // Both bounds come from the query date's month. showFrom is day 1 at 00:00:00.000 and
            // showTo is the last day at 23:59:59.000; for a 30-day month getActualMaximum gives
            // 30.
            showFrom = Calendar.getInstance();
            showFrom.setTime(showRules.getDateQuery().getTime());
            showFrom.set(Calendar.DAY_OF_MONTH,1);
            showFrom.set(Calendar.HOUR_OF_DAY,0);
            showFrom.set(Calendar.MINUTE,0);
            showFrom.set(Calendar.SECOND,0);
            showFrom.set(Calendar.MILLISECOND,0);
            showTo = Calendar.getInstance();
            showTo.setTime(showRules.getDateQuery().getTime());
            showTo.set(Calendar.DAY_OF_MONTH,showTo.getActualMaximum(Calendar.DATE));
            showTo.set(Calendar.HOUR_OF_DAY,23);
            showTo.set(Calendar.MINUTE,59);
            showTo.set(Calendar.SECOND,59);
            showTo.set(Calendar.MILLISECOND,0);
            // BETWEEN is inclusive at both ends and applies only to one-off plans; all repeating
            // plans are kept, as in the date branch.
            query += " where" +
                    " ("+
                    "(" + Contract.PlansTable.COLUMN_NAME_DATE + " BETWEEN '" + Utils.getFormattedDateString(showFrom) +
                        "' AND '" + Utils.getFormattedDateString(showTo) + "')" +
                    " AND " + Contract.PlansTable.COLUMN_NAME_REPEAT + " = '0'"+
                    ")" +
                " OR (" + Contract.PlansTable.COLUMN_NAME_REPEAT + " = '1')";
        }else if(showRules.getType().equals(ShowRules.SHOW_TYPE_ALL)){

        }else{
            // Any show type not handled above gets a range starting at today's midnight, with
            // showTo null for no upper bound.
            showFrom = Calendar.getInstance();
            showFrom.set(Calendar.HOUR_OF_DAY,0);
            showFrom.set(Calendar.MINUTE,0);
            showFrom.set(Calendar.SECOND,0);
            showFrom.set(Calendar.MILLISECOND,0);
            showTo = null;
        }

        // sorting query

            query += " order by ";
            // The date view covers a single day, so the date key is skipped and plans sort by time
            // only. Other views sort by date first, descending for any sort type other than
            // SORT_TYPE_DATE_ASC.
            if (!showRules.getType().equals(ShowRules.SHOW_TYPE_DATE)) {
                if (sortRules.getType().equals(SortRules.SORT_TYPE_DATE_ASC)) {
                    query += Contract.PlansTable.COLUMN_NAME_DATE + " ASC, ";
                } else {
                    query += Contract.PlansTable.COLUMN_NAME_DATE + " DESC, ";
                }
            }
            // The last sort key is the plan's time, or signal_time_1 when time is NULL. Rows where
            // both are NULL come first, because SQLite orders NULL before other values in
            // ascending order.
            query += "case when " + Contract.PlansTable.COLUMN_NAME_TIME + " is NULL then " +
                    Contract.PlansTable.COLUMN_NAME_SIGNAL_TIME_1 + " else " +
                    Contract.PlansTable.COLUMN_NAME_TIME +
                    " end ASC";



        // creating plan list of cursor
        Cursor cursor = db.rawQuery(query,selectionArgs);
        // Rows are copied out and the cursor is closed before db.close, so the PlanManager step
        // below works only on the list.
        ArrayList<PlanInfo> list = makePlanListWithCursor(cursor);
        db.close();
        // generating list based on show type
        if(showRules.getType().equals(ShowRules.SHOW_TYPE_DATE)){
            // The date view's range runs from the start to the end of the query day, as given by
            // Utils.getStartTimeOfDate and getEndTimeOfDate.
            list = PlanManager.getListOfRepeatingPlansForTimeRange(list,Utils.getStartTimeOfDate(showRules.getDateQuery()),
                    Utils.getEndTimeOfDate(showRules.getDateQuery()),context);
        }else if(!showRules.getType().equals(ShowRules.SHOW_TYPE_ALL)){
            // Search, month and the fallback type use the showFrom and showTo set above.
            // SHOW_TYPE_ALL skips this step and returns the rows as queried.
            list = PlanManager.getListOfRepeatingPlansForTimeRange(list,showFrom,showTo,context);
        }

        return list;
    }

    /**
     * Builds one PlanInfo per cursor row, then closes the cursor. A cursor with no rows gives an
     * empty list.
     */
    private static ArrayList<PlanInfo> makePlanListWithCursor(Cursor cursor){
        ArrayList<PlanInfo> list = new ArrayList<>();
        if(cursor.moveToFirst()) {
            do {
                PlanInfo plan = new PlanInfo();
                // Columns are read by index, so this relies on select * returning them in the
                // order of PlansTable.SQL_CREATE_TABLE. Helper.onUpgrade appends complete, color,
                // type and external_id in that same order, matching indexes 17 to 20.
                plan.id = cursor.getLong(0);
                plan.title = cursor.getString(1);
                plan.date = cursor.getString(2);
                plan.time1 = cursor.getString(3);
                plan.time2 = cursor.getString(4);
                plan.time3 = cursor.getString(5);
                plan.time4 = cursor.getString(6);
                plan.time5 = cursor.getString(7);
                plan.repeat = cursor.getInt(8);
                plan.repeat_type = cursor.getInt(9);
                plan.repeat_interval = cursor.getInt(10);
                plan.repeat_days_of_week = cursor.getString(11);
                plan.repeat_until = cursor.getInt(12);
                plan.repeat_until_date = cursor.getString(13);
                plan.repeat_until_amount = cursor.getInt(14);
                plan.time = cursor.getString(15);
                plan.note = cursor.getString(16);
                plan.complete = cursor.getInt(17);
                plan.color = cursor.getInt(18);
                plan.type = cursor.getInt(19);
                plan.external_id = cursor.getString(20);
                list.add(plan);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Maps each PlanInfo field to its column but leaves out _ID, so insert lets SQLite assign the
     * id and update never changes it. It is public because Helper calls it while migrating
     * preference data inside onCreate.
     */
    public static ContentValues generateContentValues(PlanInfo planInfo){
        ContentValues values = new ContentValues();
        values.put(Contract.PlansTable.COLUMN_NAME_TITLE, planInfo.title);
        values.put(Contract.PlansTable.COLUMN_NAME_DATE, planInfo.date);
        values.put(Contract.PlansTable.COLUMN_NAME_SIGNAL_TIME_1, planInfo.time1);
        values.put(Contract.PlansTable.COLUMN_NAME_SIGNAL_TIME_2, planInfo.time2);
        values.put(Contract.PlansTable.COLUMN_NAME_SIGNAL_TIME_3, planInfo.time3);
        values.put(Contract.PlansTable.COLUMN_NAME_SIGNAL_TIME_4, planInfo.time4);
        values.put(Contract.PlansTable.COLUMN_NAME_SIGNAL_TIME_5, planInfo.time5);
        values.put(Contract.PlansTable.COLUMN_NAME_REPEAT, planInfo.repeat);
        values.put(Contract.PlansTable.COLUMN_NAME_REPEAT_TYPE, planInfo.repeat_type);
        values.put(Contract.PlansTable.COLUMN_NAME_REPEAT_INTERVAL, planInfo.repeat_interval);
        values.put(Contract.PlansTable.COLUMN_NAME_REPEAT_DAYS_OF_WEEK, planInfo.repeat_days_of_week);
        values.put(Contract.PlansTable.COLUMN_NAME_REPEAT_UNTIL, planInfo.repeat_until);
        values.put(Contract.PlansTable.COLUMN_NAME_REPEAT_UNTIL_DATE, planInfo.repeat_until_date);
        values.put(Contract.PlansTable.COLUMN_NAME_REPEAT_UNTIL_AMOUNT, planInfo.repeat_until_amount);
        values.put(Contract.PlansTable.COLUMN_NAME_TIME, planInfo.time);
        values.put(Contract.PlansTable.COLUMN_NAME_NOTE, planInfo.note);
        values.put(Contract.PlansTable.COLUMN_NAME_COMPLETE, planInfo.complete);
        values.put(Contract.PlansTable.COLUMN_NAME_COLOR, planInfo.color);
        values.put(Contract.PlansTable.COLUMN_NAME_TYPE, planInfo.type);
        values.put(Contract.PlansTable.COLUMN_NAME_EXTERNAL_ID, planInfo.external_id);
        return values;
    }

}
