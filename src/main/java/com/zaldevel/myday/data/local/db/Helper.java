/*
 * Opens the main.db SQLite database at Contract.DATABASE_VERSION and keeps its schema current. On
 * first creation it builds the plans and notes tables, then copies any plans and notes held in
 * shared preferences into them. When it opens an older version, it adds each column introduced
 * since, one step at a time. Callers such as LocalPlanManager create a Helper per operation and
 * ask it for a readable or writable database, which triggers these callbacks when needed.
 */
package com.zaldevel.myday.data.local.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.local.LocalPlanManager;
import com.zaldevel.myday.model.NoteInfo;
import com.zaldevel.myday.model.PlanInfo;

import java.util.Map;

public class Helper extends SQLiteOpenHelper {
    /**
     * Needed only to reach shared preferences during the migration in onCreate.
     */
    Context context;

    public Helper(Context context) {
        super(context, Contract.DATABASE_NAME, null, Contract.DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Lets a caller choose the file name, cursor factory and version instead of the Contract
     * defaults.
     */
    public Helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Runs only when the database file does not yet exist. The tables are created first because
     * checkSharedPreferences inserts into them, and all of it runs inside the transaction
     * SQLiteOpenHelper opens for onCreate.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(Contract.PlansTable.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(Contract.NotesTable.SQL_CREATE_TABLE);
        checkSharedPreferences(sqLiteDatabase);
    }

    // migrates plans and notes stored in shared preferences into the database
    private void checkSharedPreferences(SQLiteDatabase sqLiteDatabase){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String,?> keys = preferences.getAll();
        String time, name,time1, time2, time3, time4,time5,repeat;
        String type,interval,days,until_date,until;
        String until_count;
        if(keys.size() != 0){
            // Plan data sits in the default preferences under keys such as 0_name and 1_time. Each
            // group of 15 entries counts as one plan, so 30 entries give plans 0 and 1, and a
            // remainder of up to 14 entries adds no plan.
            int count = keys.size()/15;
            for(int i = 0; i < count; i++){
                time = preferences.getString(i + "_time","");
                name = preferences.getString(i + "_name","");
                // The alarm slots and repeat store the text "false" when unset. Below, that
                // becomes null for a time slot and 0 for repeat; any other repeat text becomes 1.
                time1 = preferences.getString(i + "_time1","false");
                time2 = preferences.getString(i + "_time2","false");
                time3 = preferences.getString(i + "_time3","false");
                time4 = preferences.getString(i + "_time4","false");
                time5 = preferences.getString(i + "_time5","false");
                repeat = preferences.getString(i + "_repeat","false");
                type = preferences.getString(i + "_type","");
                interval = preferences.getString(i + "_interval","");
                days = preferences.getString(i + "_days","");
                until = preferences.getString(i + "_until","");
                until_date = preferences.getString(i + "_date","");
                until_count = preferences.getString(i + "_count","");
                PlanInfo plan = new PlanInfo();
                plan.title = name;
                plan.date = Utils.getFormattedDateString(time);
                plan.time1 = (time1.equals("false")) ? null : time1;
                plan.time2 = (time2.equals("false")) ? null : time2;
                plan.time3 = (time3.equals("false")) ? null : time3;
                plan.time4 = (time4.equals("false")) ? null : time4;
                plan.time5 = (time5.equals("false")) ? null : time5;
                plan.repeat = (repeat.equals("false")) ? 0 : 1;
                // Integer.valueOf throws NumberFormatException on an empty string, so a plan
                // missing its type, interval, until or count key aborts onCreate.
                plan.repeat_type = Integer.valueOf(type);
                plan.repeat_interval = Integer.valueOf(interval);
                plan.repeat_days_of_week = days;
                plan.repeat_until = Integer.valueOf(until);
                plan.repeat_until_date = until_date;
                plan.repeat_until_amount = Integer.valueOf(until_count);
                // Rows are built with the same value mapping LocalPlanManager uses, so migrated
                // plans match plans saved later.
                sqLiteDatabase.insert(Contract.PlansTable.TABLE_NAME, null,
                        LocalPlanManager.generateContentValues(plan));
            }
        }
        // Notes come from a separate "Notes" preferences file. Each entry counts as one note keyed
        // i_name, and its index becomes the note's position, starting at 0.
        SharedPreferences prefs = context.getSharedPreferences("Notes", Context.MODE_PRIVATE);
        keys = prefs.getAll();
        if(keys.size() != 0){
            for(int i = 0; i < keys.size(); i++){
                name = prefs.getString(i + "_name","");
                NoteInfo note = new NoteInfo();
                note.title = name;
                note.pos = i;
                sqLiteDatabase.insert(Contract.NotesTable.TABLE_NAME, null,
                        NoteManager.generateContentValuesWithPositions(note));
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The cases have no break, so each case falls through every later step up to case 5. For
        // example, a version-3 file gets the plans color, type and external_id columns, in that
        // order. Each new column goes to the end of its table, matching the order in
        // PlansTable.SQL_CREATE_TABLE.
        switch (oldVersion){
            case 1:
                // upgrading from DB version 1: add column "complete" with default value '0' to Plans table
                sqLiteDatabase.execSQL(Contract.PlansTable.SQL_ADD_COLUMN + Contract.PlansTable.COLUMN_NAME_COMPLETE + " INTEGER DEFAULT 0");
            case 2:
                // upgrading from DB version 2: add column "color" with default value '0' to Notes table
                sqLiteDatabase.execSQL(Contract.NotesTable.SQL_ADD_COLUMN + Contract.NotesTable.COLUMN_NAME_COLOR + " INTEGER DEFAULT 0");

            case 3:
                // upgrading from DB version 3: add column "color" with default value '0' to Plans table
                sqLiteDatabase.execSQL(Contract.PlansTable.SQL_ADD_COLUMN + Contract.PlansTable.COLUMN_NAME_COLOR + " INTEGER DEFAULT 0");
            case 4:
                // upgrading from DB version 4: add column "type" with default value '0' to Plans table
                sqLiteDatabase.execSQL(Contract.PlansTable.SQL_ADD_COLUMN + Contract.PlansTable.COLUMN_NAME_TYPE + " INTEGER DEFAULT 0");
            case 5:
                // external_id has no default, so existing rows get NULL in it.
                sqLiteDatabase.execSQL(Contract.PlansTable.SQL_ADD_COLUMN + Contract.PlansTable.COLUMN_NAME_EXTERNAL_ID + " TEXT");

                break;
        }
    }

    /**
     * With Contract.DATABASE_VERSION, a downgrade starts from a version above 6, which matches no
     * case in onUpgrade. The schema is therefore left as it is, and the exception
     * SQLiteOpenHelper's default onDowngrade throws is not raised.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
