package com.zaldevel.myday.protection;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldevel.myday.AppHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasUtils {


    public static boolean isPasNeedWidget(Context c, boolean notCount) {
        if (notCount) {
            if (c.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("password_boolean_widget", false))
                return true;
            else return false;
        }
        else {
            if (c.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("password_boolean_widget", false)) {
                if (checkPas(c, ((AppHelper) c.getApplicationContext()).getPassword(0))) return false;
                return true;
            }
            return false;
        }
    }

    public static boolean isPasNeedActivity(Context c, boolean notCount) {
        if (notCount) {
            if (c.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("password_boolean", false))
                return true;
            else return false;
        }
        else {
            if (c.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("password_boolean", false)) {
                if (checkPas(c, ((AppHelper) c.getApplicationContext()).getPassword(0))) return false;
                return true;
            }
            return false;
        }
    }

    static public boolean checkPas(Context c, String pas) {
        SharedPreferences sp = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (md5(pas).equals(sp.getString("password_string", ""))) {
            return true;
        }
        return false;
    }

    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
