/*
 * Stand-in for takisoft's preference-fix PreferenceCategory
 * (com.takisoft.fix.support.v7.preference), which no registry serves. The support preference-v7
 * PreferenceCategory under this name; preference XML names it with this full class name.
 */
package com.takisoft.fix.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategory extends android.support.v7.preference.PreferenceCategory {

    public PreferenceCategory(Context context) {
        super(context);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
