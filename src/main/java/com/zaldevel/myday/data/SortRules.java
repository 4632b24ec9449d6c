/*
 * Holds the sort mode for plan lists, which starts at date ascending.
 */
package com.zaldevel.myday.data;

public class SortRules {
    public static final String SORT_TYPE_DATE_ASC = "SORT_TYPE_DATE_ASC";
    public static final String SORT_TYPE_DATE_DESC = "SORT_TYPE_DATE_DESC";
    public static final String SORT_TYPE_PRIORITY_ASC = "SORT_TYPE_PRIORITY_ASC";
    public static final String SORT_TYPE_PRIORITY_DESC = "SORT_TYPE_PRIORITY_DESC";

    private String sort_type = SORT_TYPE_DATE_ASC;

    /**
     * Any string is stored, null included; getType turns null back into date ascending.
     */
    public void setRule(String rule) {
        sort_type = rule;
    }

    public void resetType() {
        sort_type = SORT_TYPE_DATE_ASC;
    }

    public String getType() {
        if (sort_type == null) resetType();
        return sort_type;
    }

}
