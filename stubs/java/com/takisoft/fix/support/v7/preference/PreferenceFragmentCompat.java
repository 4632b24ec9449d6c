/*
 * Stand-in for takisoft's preference-fix PreferenceFragmentCompat
 * (com.takisoft.fix.support.v7.preference), which no registry serves. A thin layer on the support
 * preference-v7 PreferenceFragmentCompat: subclasses build their screen in onCreatePreferencesFix.
 * The support preferences need the app theme's preferenceTheme.
 */
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.support.v7.preference.PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}
