/*
 * A checkbox preference that, when its flavor check holds, puts the pro_preference widget layout
 * in place and sets a fixed summary string from resources.
 */
package com.zaldevel.myday.view;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.zaldevel.myday.R;

public class ProCheckBoxPreference extends CheckBoxPreference {

    public ProCheckBoxPreference(Context context, AttributeSet attrs) {
        // XML inflation calls this constructor, and it passes the checkbox preference style
        // attribute so that theme styling still applies.
        this(context, attrs, R.attr.checkBoxPreferenceStyle);
    }

    public ProCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Marks the preference as a pro feature in the free build flavor
        if ("paid".equals("free")) {
            // The widget layout resource fills the area where the checkbox would normally be
            // drawn.
            setWidgetLayoutResource(R.layout.pro_preference);
            setSummary(R.string.password_setting_fingerprint_not_free);
        }
    }
}
