/*
 * An Application subclass holding in-memory state for the whole process: the current alert
 * activity, a notification-showing flag, and password strings keyed by request code. The passwords
 * are built one character at a time with add2Pas and backspacePas. On start it applies the night
 * mode stored in the "Settings" preferences.
 */
package com.zaldevel.myday;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatDelegate;

public class AppHelper extends MultiDexApplication {
    public Activity alert = null;
    private boolean isNotificationShowing = false;
    private ArrayMap<Integer, String> passwords = new ArrayMap<>();

    public Activity getAlert() {
        return alert;
    }

    public void setAlert(Activity alert) {
        this.alert = alert;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = getApplicationContext().getSharedPreferences("Settings", MODE_PRIVATE);
        // When theme_boolean is true, the dark theme is used. When the key is missing, it defaults
        // to false and the light theme is used.
        if(pref.getBoolean("theme_boolean", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * A missing code is stored as an empty string before returning, so the edit methods then find
     * an entry for it.
     */
    public String getPassword(int requestCode) {
        if (passwords.get(requestCode) == null) {
            setPassword("", requestCode);
            return "";
        }
        return passwords.get(requestCode);
    }

    public void setPassword(String password, int requestCode) {
        passwords.put(requestCode, password);
    }

    /**
     * Appends c to the stored string, so "12" plus "3" becomes "123". Call getPassword or
     * setPassword for the code first.
     */
    public void add2Pas(String c, int requestCode) {
        passwords.put(requestCode, passwords.get(requestCode) + c);
    }

    /**
     * Removes the last character, so "123" becomes "12". The entry must exist and be non-empty.
     */
    public void backspacePas(int requestCode) {
        passwords.put(requestCode, passwords.get(requestCode).substring(0, passwords.get(requestCode).length()- 1));
    }

    public void setNotificationShowing(boolean notificationShowing) {
        isNotificationShowing = notificationShowing;
    }

    public boolean getNotificationShowing() {
        return isNotificationShowing;
    }
}
