/*
 * Any broadcast it receives turns off the showImportAlert flag in the "Settings" preferences.
 */
package com.zaldevel.myday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ImportBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        editor = pref.edit();

        editor.putBoolean("showImportAlert", false);
        // commit writes synchronously before onReceive returns, so the change is stored before the
        // receiver finishes.
        editor.commit();
    }
}
