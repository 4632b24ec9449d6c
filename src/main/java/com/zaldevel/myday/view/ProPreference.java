/*
 * A plain preference that, when its flavor check holds, shows the pro_preference widget layout and
 * sets a fixed summary string from resources.
 */
package com.zaldevel.myday.view;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.zaldevel.myday.R;

public class ProPreference extends Preference {

    public ProPreference(Context context, AttributeSet attrs) {
        // It defaults to the generic preferenceStyle attribute, so instances inflated from XML
        // keep the theme's normal preference styling.
        this(context, attrs, R.attr.preferenceStyle);
    }

    public ProPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Marks the preference as a pro feature in the free build flavor
        if ("paid".equals("free")) {
            setWidgetLayoutResource(R.layout.pro_preference);
            setSummary(R.string.password_setting_fingerprint_not_free);
        }
    }
}
