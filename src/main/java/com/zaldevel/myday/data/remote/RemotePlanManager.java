/*
 * Stores the app's plans as events and reminders in the Android calendar provider. Writes go
 * through generateContentValues and generateRemindersContentValues, which turn a PlanInfo's date,
 * time, color, recurrence and signal times into event columns and reminder minute offsets. Reads
 * run provider queries whose rows makePlanListWithCursor turns back into PlanInfo objects,
 * attaching each reminder as a signal. Most public methods first check the read-calendar,
 * write-calendar and get-accounts permissions; when one is missing they open the permission screen
 * and return an empty list, null or -1. Which calendars are read and written comes from the
 * "Settings" preferences, falling back to the visible calendars found by getAllCalendarList.
 */
package com.zaldevel.myday.data.remote;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import be.billington.calendar.recurrencepicker.EventRecurrence;

import com.zaldevel.myday.PermissionCalendarActivity;
import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.PlanInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class RemotePlanManager
{
	/**
	 * Column order fixes the indexes makePlanListWithCursor reads: 0 id, 1 title, 2 start millis,
	 * 3 recurrence rule, 4 all-day flag, 5 description, 7 duration, 8 calendar id, 9 color key.
	 */
	private static String[] projectionPlan = {
			CalendarContract.Events._ID,
			CalendarContract.Events.TITLE,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.RRULE,
			CalendarContract.Events.ALL_DAY,
			CalendarContract.Events.DESCRIPTION,
			CalendarContract.Events.CUSTOM_APP_PACKAGE,
			CalendarContract.Events.DURATION,
			CalendarContract.Events.CALENDAR_ID,
			CalendarContract.Events.EVENT_COLOR_KEY
	};
	/**
	 * Index 0 is the owning event id and index 1 the minutes before start, as
	 * makePlanListWithCursor reads them.
	 */
	private static String[] projectionReminder = {
			CalendarContract.Reminders.EVENT_ID,
			CalendarContract.Reminders.MINUTES
	};

	/**
	 * Returns two parallel arrays: element 0 holds the visible calendar ids as strings and element
	 * 1 the matching "name (account)" labels, both in ascending id order. Without the permissions
	 * the returned list has no elements.
	 */
	public static ArrayList<String[]> getAllCalendarList(Context context)
	{
		ArrayList<String[]> result = new ArrayList<>();

		ArrayList<String> numbers = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();

		String[] trashProjection = {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.NAME,
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE
		};

		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			Cursor query = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, trashProjection, CalendarContract.Calendars.VISIBLE + " = 1", null, CalendarContract.Calendars._ID + " ASC");
			if (query != null)
			{
				if (query.moveToFirst())
				{
					do
					{
						numbers.add(String.valueOf(query.getLong(0)));
						// For example, a calendar named Work on account acct gives the label "Work
						// (acct)".
						names.add(query.getString(1) + " (" + query.getString(2) + ")");
					}
					while (query.moveToNext());
				}
			}
			else Toast.makeText(context, R.string.calendars_not_found, Toast.LENGTH_LONG).show();

			// Both arrays are added even when the cursor is null or empty, so with permissions
			// granted the result always has two elements, possibly of length zero.
			result.add(numbers.toArray(new String[numbers.size()]));
			result.add(names.toArray(new String[names.size()]));
			if (query != null)
			{
				query.close();
			}
		}
		else RemotePlanManager.requestCalendarPermission(context);
		return result;
	}

	/**
	 * Returns the name of the visible calendar with this id. It returns null when that calendar is
	 * hidden or absent, when the query fails, or when permissions are missing; in the last case it
	 * also opens the permission screen.
	 */
	public static String getCalendarNameById(Context context, int id)
	{
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			String[] trashProjection = {
					CalendarContract.Calendars.NAME,
			};

			Cursor query = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, trashProjection, "(" + CalendarContract.Calendars.VISIBLE + " = 1)" + " AND (" + CalendarContract.Calendars._ID + " = ?)", new String[]{String.valueOf(id)}, CalendarContract.Calendars._ID + " ASC");
			if (query != null && query.moveToFirst())
			{
				String s = query.getString(0);
				query.close();
				return s;
			}
			if (query != null)
			{
				query.close();
			}
			return null;
		}
		RemotePlanManager.requestCalendarPermission(context);
		return null;
	}

	/**
	 * The set of every visible calendar id. loadPlans uses it as the default for the
	 * "calendar_input_id" preference.
	 */
	public static Set<String> getDefaultInCalendarListId(Context context)
	{
		ArrayList<String[]> list = getAllCalendarList(context);
		final String[] calendarID = list.get(0);
		return new HashSet<>(Arrays.asList(calendarID));
	}

	/**
	 * Default output calendar is the visible calendar with the lowest id, since the list is sorted
	 * ascending. Null when no calendar is visible.
	 */
	public static String getDefaultOutCalendarListId(Context context)
	{
		ArrayList<String[]> list = getAllCalendarList(context);
		final String[] calendarID = list.get(0);
		return calendarID.length > 0 ? calendarID[0] : null;
	}

	/**
	 * Inserts the plan as a new event tagged with the app package and returns the new event id, or
	 * -1 without permissions.
	 */
	public static long insertPlan(final Context context, PlanInfo info)
	{
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, RemotePlanManager.generateContentValues(info, settings, true, context));
			// The inserted row's URI ends in its id, so a URI ending in /42 yields 42.
			long planId = Long.valueOf(uri.getLastPathSegment());
			// Reminders are written only when time1 is set, measured from time, or from time1 when
			// time is null. info.id is assigned first because each reminder row stores it as its
			// event id.
			if (info.time1 != null)
			{
				String time = info.time != null ? info.time : info.time1;
				info.id = planId;
				insertReminder(info, time, context);
			}
			return planId;
		}
		RemotePlanManager.requestCalendarPermission(context);
		return -1;
	}

	/**
	 * Rewrites the event whose id is info.id. It passes isNew false, so the package tags written
	 * at insert time are left as they were. It then rebuilds the reminders and returns info.id, or
	 * -1 without permissions.
	 */
	public static long updatePlan(final Context context, PlanInfo info)
	{
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			String stringId = Long.toString(info.id);
			String[] whereArgs = new String[]{stringId};
			context.getContentResolver().update(CalendarContract.Events.CONTENT_URI, RemotePlanManager.generateContentValues(info, settings, false, context), CalendarContract.Events._ID + " =? ", whereArgs);
			// The event's reminder rows are replaced, so they are exactly the plan's reminders.
			context.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " =? ", whereArgs);
			// Same rule as in insertPlan: with time1 null the plan ends up with no reminder rows
			// at all, because they were all deleted just above.
			if (info.time1 != null)
			{
				String time = info.time != null ? info.time : info.time1;
				updateReminder(info, time, context);
			}
			return info.id;
		}
		RemotePlanManager.requestCalendarPermission(context);
		return -1;
	}

	/**
	 * Has the same effect as insertReminder. It is kept separate for the update path, which has
	 * already cleared the old rows.
	 */
	private static void updateReminder(PlanInfo info, String time, Context context)
	{
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			int i = 1;
			// Signals are read from slot 1 upward and stop at the first null, so any after a gap
			// are not written. updatePlan has removed the old rows, so each is a new row.
			while (info.getSignalByI(i) != null)
			{
				context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, generateRemindersContentValues(info, time, i, context));
				i++;
			}
		}
		else RemotePlanManager.requestCalendarPermission(context);
	}

	/**
	 * Inserts one reminder row per consecutive signal from slot 1 upward, each stored as an alert
	 * offset in minutes from time. info.id must already hold the event id.
	 */
	private static void insertReminder(PlanInfo info, String time, Context context)
	{
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			int i = 1;
			while (info.getSignalByI(i) != null)
			{
				context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, generateRemindersContentValues(info, time, i, context));
				i++;
			}
		}
		else RemotePlanManager.requestCalendarPermission(context);
	}

	/**
	 * Deletes the event and its reminder rows by event id. No error results if no row matches.
	 */
	public static void deletePlan(Context context, long id)
	{
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			String stringId = Long.toString(id);
			String[] whereArgs = new String[]{stringId};
			context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + " =? ", whereArgs);
			context.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " =? ", whereArgs);
		}
		else RemotePlanManager.requestCalendarPermission(context);
	}

	/**
	 * Finds the events whose custom package column equals the app package, which only insertPlan
	 * writes, and deletes each one together with its reminders.
	 */
	public static void deleteAllPlansCreatedByApp(Context context)
	{
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			Cursor query = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, RemotePlanManager.projectionPlan, CalendarContract.Events.CUSTOM_APP_PACKAGE + " =? ", new String[]{"com.zaldevel.myday"}, null);
			// Reminders are not read here, because only the ids of the built plans are needed.
			ArrayList<PlanInfo> dataArrayList = RemotePlanManager.makePlanListWithCursor(query, context);
			if (query != null)
			{
				query.close();
			}
			// The cursor is already closed, so the deletes work only from the ids held in the
			// list.
			for (PlanInfo info : dataArrayList)
			{
				context.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " =? ", new String[]{Long.toString(info.id)});
				context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + " =? ", new String[]{Long.toString(info.id)});

			}
		}
		else RemotePlanManager.requestCalendarPermission(context);
	}

	/**
	 * Loads one non-deleted event with its reminders. When no event matches it shows an error
	 * toast and returns null; without permissions it also returns null.
	 */
	public static PlanInfo loadPlanById(Context context, long id)
	{
		PlanInfo mPlan = null;
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			// The extra DELETED = 0 condition excludes events that the provider only marks as
			// deleted.
			Cursor timeQuery = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, RemotePlanManager.projectionPlan, CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events.DELETED + " = 0", new String[]{Long.toString(id)}, null);
			Cursor cursorR = context.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, RemotePlanManager.projectionReminder, CalendarContract.Reminders.EVENT_ID + " = ? ", new String[]{Long.toString(id)}, null);
			ArrayList<PlanInfo> dataArrayList = RemotePlanManager.makePlanListWithCursor(timeQuery, cursorR, context);
			if (timeQuery != null)
			{
				timeQuery.close();
			}
			if (cursorR != null)
			{
				cursorR.close();
			}
			if (dataArrayList.size() == 0)
				Toast.makeText(context, context.getResources().getString(R.string.open_plan_error), Toast.LENGTH_SHORT).show();
			else mPlan = dataArrayList.get(0);
		}
		else RemotePlanManager.requestCalendarPermission(context);
		return mPlan;
	}

	public static ArrayList<PlanInfo> loadPlans(Context context, ShowRules showRules, SortRules sortRules)
	{
		// Same as the four-argument form with no extra SQL condition.
		return loadPlans(context, showRules, sortRules, null);
	}

	/**
	 * Builds a selection from the show rules, the chosen input calendars and an optional extra
	 * condition. The rows are sorted by day and then by time of day and converted to plans. For
	 * every type except SHOW_TYPE_ALL, the list is then passed through
	 * PlanManager.getListOfRepeatingPlansForTimeRange.
	 */
	public static ArrayList<PlanInfo> loadPlans(Context context, ShowRules showRules, SortRules sortRules, String query)
	{
		ArrayList<PlanInfo> dataArrayList = new ArrayList<>();

		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
		{
			SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

			String timeQueryString = "";
			Calendar beginRange = null;
			Calendar endRange = null;

			// Date mode keeps single events that start within the chosen day, plus every repeating
			// event whatever its start. The repeating ones are narrowed to the day afterwards by
			// getListOfRepeatingPlansForTimeRange.
			if (showRules.getType().equals(ShowRules.SHOW_TYPE_DATE))
			{
				timeQueryString = "(("
						+ CalendarContract.Events.DTSTART + " BETWEEN "
						+ Utils.getStartTimeOfDate(showRules.getDateQuery()).getTimeInMillis()
						+ " AND "
						+ Utils.getEndTimeOfDate(showRules.getDateQuery()).getTimeInMillis()
						+ " AND " + CalendarContract.Events.RRULE + " IS NULL)"
						+ " OR (" + CalendarContract.Events.RRULE + " IS NOT NULL)) AND ";
			}
			else if (showRules.getType().equals(ShowRules.SHOW_TYPE_SEARCH))
			{
				// The search text is wrapped in % and escaped as a literal, so searching for gym
				// gives TITLE like '%gym%'.
				timeQueryString = "(" + CalendarContract.Events.TITLE + " like " + DatabaseUtils.sqlEscapeString("%" + showRules.getSearchQuery() + "%") + ") AND ";
				// Repeating events found are listed at their next occurrence from today.
				beginRange = Utils.getStartTimeOfDate(Calendar.getInstance());
			}
			else if (showRules.getType().equals(ShowRules.SHOW_TYPE_MONTH))
			{
				// The range runs from day 1 at 00:00:00.000 to the last day at 23:59:59.000. For a
				// 30-day month that last day is day 30, taken from getActualMaximum.
				beginRange = Calendar.getInstance();
				beginRange.setTime(showRules.getDateQuery().getTime());
				beginRange.set(Calendar.DAY_OF_MONTH, 1);
				beginRange.set(Calendar.HOUR_OF_DAY, 0);
				beginRange.set(Calendar.MINUTE, 0);
				beginRange.set(Calendar.SECOND, 0);
				beginRange.set(Calendar.MILLISECOND, 0);

				endRange = Calendar.getInstance();
				endRange.setTime(showRules.getDateQuery().getTime());
				endRange.set(Calendar.DAY_OF_MONTH, endRange.getActualMaximum(Calendar.DAY_OF_MONTH));
				endRange.set(Calendar.HOUR_OF_DAY, 23);
				endRange.set(Calendar.MINUTE, 59);
				endRange.set(Calendar.SECOND, 59);
				endRange.set(Calendar.MILLISECOND, 0);

				timeQueryString = "(("
						+ CalendarContract.Events.DTSTART + " BETWEEN "
						+ beginRange.getTimeInMillis()
						+ " AND "
						+ endRange.getTimeInMillis()
						+ " AND " + CalendarContract.Events.RRULE + " IS NULL)"
						+ " OR (" + CalendarContract.Events.RRULE + " IS NOT NULL)) AND ";
			}
			else
			{
				// Any other type adds no time condition. beginRange becomes today's midnight and
				// endRange stays null.
				beginRange = Calendar.getInstance();
				beginRange.set(Calendar.HOUR_OF_DAY, 0);
				beginRange.set(Calendar.MINUTE, 0);
				beginRange.set(Calendar.SECOND, 0);
				beginRange.set(Calendar.MILLISECOND, 0);
			}

			// Rows that the provider has only marked as deleted are left out.
			timeQueryString += "(" + CalendarContract.Events.DELETED + " = 0) AND ";

			// When the preference is unset, every visible calendar is read.
			Set<String> calendar_input_id = settings.getStringSet("calendar_input_id", getDefaultInCalendarListId(context));

			timeQueryString += "(";
			int index = 0;
			// Ids are ORed together, and no OR follows the last one. For ids 3 and 7 this gives
			// ((calendar_id = '3') OR (calendar_id = '7')).
			for (String s : calendar_input_id)
			{
				timeQueryString += "(" + CalendarContract.Events.CALENDAR_ID + " = '" + s + "')";
				if (index != calendar_input_id.size() - 1)
					timeQueryString += " OR ";
				index++;
			}
			timeQueryString += ")";

			// query is appended as raw SQL inside parentheses, so callers must pass a complete,
			// valid condition.
			if (query != null)
				timeQueryString += " AND (" + query + ")";

			String orderString;

			// DTSTART is UTC milliseconds, so /86400000 gives the day number and %86400000 the
			// milliseconds into that UTC day; 90000000 gives day 1 and 3600000 ms. Days always
			// ascend; only the order within a day depends on the sort type.
			if (sortRules.getType().equals(SortRules.SORT_TYPE_DATE_ASC))
			{
				orderString = CalendarContract.Events.DTSTART + "/86400000" + " ASC, " +
						CalendarContract.Events.DTSTART + "%86400000" + " ASC";
			}
			else
			{
				orderString = CalendarContract.Events.DTSTART + "/86400000" + " ASC, " +
						CalendarContract.Events.DTSTART + "%86400000" + " DESC";
			}
			Cursor timeQuery = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, RemotePlanManager.projectionPlan, timeQueryString, null, orderString);
			// Every reminder row is fetched unfiltered. makePlanListWithCursor attaches only those
			// whose event id matches a loaded plan.
			Cursor cursorR = context.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, RemotePlanManager.projectionReminder, null, null, null);
			dataArrayList = RemotePlanManager.makePlanListWithCursor(timeQuery, cursorR, context);
			if (timeQuery != null)
			{
				timeQuery.close();
			}
			if (cursorR != null)
			{
				cursorR.close();
			}

			// Date mode passes freshly computed day bounds. The other types pass beginRange and
			// endRange, where endRange is still null for search and for any type not handled
			// above.
			if (showRules.getType().equals(ShowRules.SHOW_TYPE_DATE))
			{
				// additional processing
				dataArrayList = PlanManager.getListOfRepeatingPlansForTimeRange(dataArrayList, Utils.getStartTimeOfDate(showRules.getDateQuery()), Utils.getEndTimeOfDate(showRules.getDateQuery()), context);
			}
			else if (!showRules.getType().equals(ShowRules.SHOW_TYPE_ALL))
			{
				// additional processing
				dataArrayList = PlanManager.getListOfRepeatingPlansForTimeRange(dataArrayList, beginRange, endRange, context);
			}
		}
		else RemotePlanManager.requestCalendarPermission(context);

		return dataArrayList;
	}

	/**
	 * Converts event rows only, with no reminders attached.
	 */
	private static ArrayList<PlanInfo> makePlanListWithCursor(Cursor cursor, Context context)
	{
		return makePlanListWithCursor(cursor, null, context);
	}

	/**
	 * Builds one PlanInfo per event row in cursor order, then walks every reminder row and stores
	 * each as the next free signal of the plan with the same id. timeCursor must not be null,
	 * because moveToFirst is called on it directly.
	 */
	private static ArrayList<PlanInfo> makePlanListWithCursor(Cursor timeCursor, Cursor cursorR, Context context)
	{
		ArrayList<PlanInfo> dataArrayList = new ArrayList<>();
		if (timeCursor.moveToFirst())
		{
			do
			{
				PlanInfo dataRecord = new PlanInfo();
				dataRecord.id = timeCursor.getLong(0);

				// get type and title:
				String title = timeCursor.getString(1);
				// Titles written for birthdays start with this label and a space, as
				// generateContentValues builds them. If the label were B, the title "B Party"
				// would give type birthday and the title "Party".
				final String prefix = context.getResources().getString(R.string.birthday_label);
				if (title != null && title.startsWith(prefix))
				{
					title = title.replaceFirst(prefix, "").substring(1);
					dataRecord.type = PlanInfo.TYPE_BIRTHDAY;
				}
				else
					dataRecord.type = PlanInfo.TYPE_PLAN;
				dataRecord.title = title;

				final Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.setTimeInMillis(timeCursor.getLong(2));

				// get date
				dataRecord.date = Utils.getFormattedDateString(calendar);

				// get time
				boolean hasTime = timeCursor.getInt(4) == 0;
				if (hasTime)
				{
					dataRecord.time = Utils.getFormattedTimeString(calendar);
				}

				// A rule that is present marks the plan as repeating and fills its repeat fields
				// from the parsed rule. A rule that fails to parse leaves repeat at 0, so the plan
				// is treated as a single event.
				if (timeCursor.getString(3) != null)
				{
					try
					{
						dataRecord.repeat = 1;
						EventRecurrence eventRecurrence = new EventRecurrence();
						eventRecurrence.parse(timeCursor.getString(3));
						dataRecord = Utils.generatePlanForEventRecurrence(eventRecurrence, dataRecord);
					}
					catch (EventRecurrence.InvalidFormatException e)
					{
						dataRecord.repeat = 0;
						e.printStackTrace();
					}
				}
				else dataRecord.repeat = 0;

				// A null or empty description leaves note untouched.
				String description = timeCursor.getString(5);
				if (description != null && !description.equals(""))
				{
					dataRecord.note = timeCursor.getString(5);
				}

				dataRecord.duration = timeCursor.getString(7);
				dataRecord.calendarId = timeCursor.getInt(8);

				// Maps color keys back to plan colors as the inverse of generateContentValues: "2"
				// green, "11" red, "5" yellow, "1" blue. Any other key, or no key, gives
				// colorMain.
				if (timeCursor.getString(9) != null)
				{
					if (timeCursor.getString(9).equals("2"))
						dataRecord.color = PlanInfo.colorGreen;
					else if (timeCursor.getString(9).equals("11"))
						dataRecord.color = PlanInfo.colorRed;
					else if (timeCursor.getString(9).equals("5"))
						dataRecord.color = PlanInfo.colorYellow;
					else if (timeCursor.getString(9).equals("1"))
						dataRecord.color = PlanInfo.colorBlue;
					else dataRecord.color = PlanInfo.colorMain;
				}
				else
					dataRecord.color = PlanInfo.colorMain;
				dataArrayList.add(dataRecord);
			}
			while (timeCursor.moveToNext());
		}

		if (cursorR != null)
		{
			if (cursorR.moveToFirst())
				do
				{
					long event_id = cursorR.getLong(0);
					int minutes = cursorR.getInt(1);

					for (int k = 0; k < dataArrayList.size(); k++)
					{
						if (event_id == dataArrayList.get(k).id)
						{
							// l ends at the first empty signal slot, so reminders fill slots 1, 2,
							// 3 in the order the cursor returns them.
							int l = 1;
							while (dataArrayList.get(k).getSignalByI(l) != null) l++;

							// All-day plans have no time, so their reminders are measured from
							// 00:00.
							String time = dataArrayList.get(k).time != null ? dataArrayList.get(k).time : "00:00";
							int hour = Utils.getHourFromTimeString(time);
							int minute = Utils.getMinuteFromTimeString(time);

							// The signal is the start time minus the offset. With 09:30 and 90
							// minutes, 9 - 1 = 8 and 30 - 30 = 0, giving 08:00. A negative minute
							// such as 09:10 - 20 = -10 is rolled back by the lenient Calendar to
							// 08:50.
							int hourFinal = hour - minutes / 60;
							int minuteFinal = minute - minutes % 60;

							Calendar trashCalendar1 = Calendar.getInstance();
							trashCalendar1.set(Calendar.HOUR_OF_DAY, hourFinal);
							trashCalendar1.set(Calendar.MINUTE, minuteFinal);

							// This check shifts the full date and time, so a reminder that reaches
							// into the previous day can be seen. For example, 00:30 with a
							// 60-minute offset lands on the day before, and the plan is marked
							// unavailable; the signal is still stored.
							Calendar trashCalendar2 = Utils.getCalendar(dataArrayList.get(k).date, time);
							String originalDateFormatedString = Utils.getFormattedDateString(trashCalendar2);

							trashCalendar2.add(Calendar.MINUTE, minutes * -1);

							String formatedString = Utils.getFormattedDateString(trashCalendar2);

							if (!formatedString.equals(originalDateFormatedString))
							{
								dataArrayList.get(k).available = false;
								dataArrayList.get(k).unsupportedReason = PlanInfo.UNSUPPORTED_WRONG_SIGNAL_FORMAT;
							}

							dataArrayList.get(k).setSignalByI(l, Utils.getFormattedTimeString(trashCalendar1));
						}
					}
				}
				while (cursorR.moveToNext());
		}

		return dataArrayList;
	}


	/**
	 * Builds the event columns from a plan. isNew adds the package and URI tags that
	 * deleteAllPlansCreatedByApp looks for.
	 */
	private static ContentValues generateContentValues(PlanInfo info, SharedPreferences settings, boolean isNew, Context context)
	{
		final ContentValues content = new ContentValues();

		// Used when both time and time1 are null, so an all-day event's start is noon on its date.
		String time = "12:00";

		int calendarId;

		// A calendarId of -1 means none was chosen for the plan. The "calendar_output_id"
		// preference is used instead, or failing that the lowest visible calendar id.
		if (info.calendarId == -1)
			calendarId = Integer.valueOf(settings.getString("calendar_output_id", getDefaultOutCalendarListId(context)));
		else calendarId = info.calendarId;
		content.put(CalendarContract.Events.CALENDAR_ID, calendarId);

		String title = info.title;
		// A birthday is stored as the label, a space and the title, which makePlanListWithCursor
		// strips again when reading.
		content.put(CalendarContract.Events.TITLE, info.type == PlanInfo.TYPE_BIRTHDAY ? context.getResources().getString(R.string.birthday_label) + " " + title : title);

		// time is preferred over time1. With neither set, the event is stored as all-day.
		if (info.time != null)
		{
			time = info.time;
			content.put(CalendarContract.Events.ALL_DAY, 0);
		}
		else
		{
			if (info.time1 != null)
			{
				time = info.time1;
				content.put(CalendarContract.Events.ALL_DAY, 0);
			}
			else
			{
				content.put(CalendarContract.Events.ALL_DAY, 1);
			}
		}

		content.put(CalendarContract.Events.DTSTART, Utils.getCalendar(info.date, time).getTimeInMillis());

		// Without a duration, the end is one hour (3,600,000 ms) after the start; otherwise the
		// plan's duration string is stored instead of an end time.
		if (info.duration == null)
			content.put(CalendarContract.Events.DTEND, Utils.getCalendar(info.date, time).getTimeInMillis() + 1000 * 60 * 60);
		else
			content.put(CalendarContract.Events.DURATION, info.duration);

		content.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

		content.put(CalendarContract.Events.DESCRIPTION, info.note);

		// Each plan color maps to a provider color key, which is kept only if the calendar's
		// account offers it; colorMain and unknown colors store an empty key.
		if (info.color == PlanInfo.colorGreen)
		{
			content.put(CalendarContract.Events.EVENT_COLOR_KEY, validateColorData("2", calendarId, context));
		}
		else if (info.color == PlanInfo.colorRed)
		{
			content.put(CalendarContract.Events.EVENT_COLOR_KEY, validateColorData("11", calendarId, context));
		}
		else if (info.color == PlanInfo.colorYellow)
		{
			content.put(CalendarContract.Events.EVENT_COLOR_KEY, validateColorData("5", calendarId, context));
		}
		else if (info.color == PlanInfo.colorBlue)
		{
			content.put(CalendarContract.Events.EVENT_COLOR_KEY, validateColorData("1", calendarId, context));
		}
		else
		{
			content.put(CalendarContract.Events.EVENT_COLOR_KEY, "");
		}

		// The rule is written only for repeat == 1. On update, a plan that no longer repeats does
		// not clear a rule already on the event.
		if (info.repeat == 1)
			content.put(CalendarContract.Events.RRULE, Utils.generateEventRecurrenceForPlan(info).toString());

		if (isNew)
		{
			content.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, "com.zaldevel.myday");
			content.put(CalendarContract.Events.CUSTOM_APP_URI, "myday://showplan");
		}
		return content;
	}

	// Returns the color key if the calendar's account supports it, otherwise an empty string
	private static String validateColorData(String color, int calendarId, Context context)
	{
		// The calendar's account name is looked up first, because color keys in the colors table
		// belong to an account.
		final Cursor trashCursor = context.getContentResolver().query(
				CalendarContract.Calendars.CONTENT_URI,
				new String[]{CalendarContract.Calendars.ACCOUNT_NAME},
				CalendarContract.Calendars._ID + " = ?", new String[]{String.valueOf(calendarId)}, null);

		if (trashCursor != null && trashCursor.moveToFirst())
		{
			final String accountName = trashCursor.getString(0);
			trashCursor.close();
			// If either lookup finds nothing, a toast is shown and the empty key is returned.
			Cursor trashCursorColor = context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI,
					null,
					"(" + CalendarContract.Colors.COLOR_KEY + " = ?)" + " AND (" + CalendarContract.Colors.ACCOUNT_NAME + " = ?)",
					new String[]{color, accountName},
					null);
			if (trashCursorColor != null && trashCursorColor.moveToFirst())
			{
				trashCursorColor.close();
				return color;
			}
			else
			{
				if (trashCursorColor != null) trashCursorColor.close();
				Toast.makeText(context, R.string.color_sync_error, Toast.LENGTH_LONG).show();
				return "";
			}
		}
		else
		{
			if (trashCursor != null) trashCursor.close();
			Toast.makeText(context, R.string.color_sync_error, Toast.LENGTH_LONG).show();
			return "";
		}
	}

	/**
	 * Turns signal i into minutes before time, with both treated as times on the same day. For
	 * example, time 09:30 and signal 08:45 give (9 - 8) * 60 + (30 - 45) = 45. A signal later than
	 * time gives a negative value.
	 */
	private static ContentValues generateRemindersContentValues(PlanInfo info, String time, int i, Context context)
	{
		int hour = Utils.getHourFromTimeString(time);
		int minute = Utils.getMinuteFromTimeString(time);

		int hourGo = Utils.getHourFromTimeString(info.getSignalByI(i));
		int minuteGo = Utils.getMinuteFromTimeString(info.getSignalByI(i));

		int minutes = (hour - hourGo) * 60 + (minute - minuteGo);

		final ContentValues content = new ContentValues();
		content.put(CalendarContract.Reminders.MINUTES, minutes);
		content.put(CalendarContract.Reminders.EVENT_ID, info.id);
		content.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		return content;
	}

	// Opens the screen that asks for the calendar permissions
	private static void requestCalendarPermission(Context context)
	{
		Intent permissionCalIntent = new Intent(context, PermissionCalendarActivity.class);
		permissionCalIntent.putExtra("result", PermissionCalendarActivity.RESTART_APP);
		// The context may not be an Activity (a receiver or the application context, for example),
		// and Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from one.
		permissionCalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(permissionCalIntent);
	}

	/**
	 * Requests a manual sync of the calendar authority for each account marked syncable for it.
	 * This method runs without the permission check.
	 */
	public static void requestSync(Context context)
	{
		Account[] accounts = AccountManager.get(context).getAccounts();

		for (Account account : accounts)
		{
			if (ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) > 0)
			{
				Bundle extras = new Bundle();
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
			}
		}
	}

}
