/*
 * Decides whether the PIN screen must appear, and stores and checks the PIN in the "Settings"
 * preferences. New PINs are saved by hash(String) as "salt:hash" using PBKDF2. checkPas accepts
 * that form and also a bare MD5 hex value. The isPasNeed methods read an on/off flag. When
 * notCount is false, they also skip the prompt if the value from AppHelper.getPassword(0) already
 * passes checkPas.
 */
package com.zaldevel.myday.protection;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldevel.myday.AppHelper;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasUtils {


    /**
     * With notCount true, the result is just the "password_boolean_widget" flag. With it false, a
     * set flag still yields false when checkPas accepts AppHelper's getPassword(0), so a match
     * means no prompt is needed.
     */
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

    /**
     * Same logic as isPasNeedWidget, but keyed on the "password_boolean" flag.
     */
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
        String stored = sp.getString("password_string", "");
        // "salt:hash" is checked with its salt; a value without a salt is an MD5 hash written
        // before salting, as older settings and backups hold.
        if (stored.contains(":") ? hash(pas, stored.substring(0, stored.indexOf(':'))).equals(stored)
                : md5(pas).equals(stored)) {
            return true;
        }
        return false;
    }

    /**
     * A new random salt and the PBKDF2 hash of the password with it, stored as "salt:hash".
     */
    public static String hash(final String s) {
        // 16 random bytes are printed with "%032x". BigInteger(1, …) reads them as unsigned, and
        // the zero padding keeps leading zero bytes, so the salt is always 32 hex characters.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hash(s, String.format("%032x", new BigInteger(1, salt)));
    }

    private static String hash(final String s, final String salt) {
        try {
            // The salt's hex text, not the raw random bytes, is fed to PBKDF2 with 10000
            // iterations and a 256-bit key. That gives 32 bytes, or 64 hex characters. checkPas
            // rebuilds this exact string and compares it whole, so changing the iterations, the
            // key length or the format would stop existing stored values from matching.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(s.toCharArray(), salt.getBytes(), 10000, 256)).getEncoded();
            return salt + ":" + String.format("%064x", new BigInteger(1, key));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // An empty string is returned if the key factory throws.
        return "";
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
                // Masking with 0xFF stops sign extension, so a byte of -1 becomes "ff" rather than
                // "ffffffff". The loop pads single digits, e.g. 0x0a gives "a", which becomes
                // "0a", so the result is always two characters per byte.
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
