/*
 * Reads and writes strings in the private "adcommon" preferences file that all callers share.
 */
package com.brinedor.adcommon;

import android.content.Context;

public class SharedPreferencesUitl {
    private static final String NAME = "adcommon";

    public static String getSharedPreferencesString(Context context, String key, String defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setSharedPreferencesString(Context context, String key, String value) {
        // apply saves in the background, yet a read made just after already sees the new value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
