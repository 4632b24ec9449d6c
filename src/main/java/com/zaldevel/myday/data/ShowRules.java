/*
 * Describes what a list should show: all items by default, a title search, the smart feed, or a
 * single date or month. Each setter switches the type and stores its own query, leaving the other
 * queries as they were.
 */
package com.zaldevel.myday.data;

import com.zaldevel.myday.calendar.CalendarData;

import java.util.Calendar;

public class ShowRules {
    public static final String SHOW_TYPE_DATE = "SHOW_TYPE_DATE";
    public static final String SHOW_TYPE_SEARCH = "SHOW_TYPE_SEARCH";
    public static final String SHOW_TYPE_ALL = "SHOW_TYPE_ALL";
    public static final String SHOW_TYPE_SMART_FEED = "SHOW_TYPE_SMART_FEED";
    public static final String SHOW_TYPE_MONTH = "SHOW_TYPE_MONTH";

    private String show_type = SHOW_TYPE_ALL;
    private String search_type_query;
    private Calendar date_type_query;
    private CalendarData calendar_data;

    public void setSearchType(String query) {
        show_type = SHOW_TYPE_SEARCH;
        search_type_query = query;
    }

    public void setSmartFeedType() {
        show_type = SHOW_TYPE_SMART_FEED;
    }

    /**
     * The date and month types start a fresh CalendarData, which drops any months loaded for the
     * previous query.
     */
    public void setDateType(Calendar query) {
        show_type = SHOW_TYPE_DATE;
        date_type_query = query;
        calendar_data = new CalendarData();
    }

    public void setMonthType(Calendar query) {
        show_type = SHOW_TYPE_MONTH;
        date_type_query = query;
        calendar_data = new CalendarData();
    }

    public String getType() {
        // A null type falls back to the smart feed.
        if (show_type == null) setSmartFeedType();
        return show_type;
    }

    public String getSearchQuery() {
        return search_type_query;
    }

    public Calendar getDateQuery() {
        return date_type_query;
    }

    public CalendarData getCalendarData() {
        return calendar_data;
    }

    public void setCalendarData(CalendarData calendarData) {
        this.calendar_data = calendarData;
    }

}
