/*
 * Caches one Typeface per font name. The first request loads the font from the app assets at
 * fonts/<name>.ttf, and later calls hand back the same object.
 */
package com.zaldevel.customdatepicker;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

/**
 * Helper class to maintain a single instance of Typeface object per font name.
 */
public class BirthdayTypefaceHelper {
    private static final SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<>();

    public static Typeface get(Context c, String name) {
        // Locking on the shared map makes check-then-load one step, so two threads asking for the
        // same new name create the font only once.
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(c.getAssets(),
                        String.format("fonts/%s.ttf", name));
                cache.put(name, t);
                return t;
            }
            return cache.get(name);
        }
    }
}
