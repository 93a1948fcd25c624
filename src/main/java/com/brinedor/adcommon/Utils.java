/*
 * Small static helpers for the ad code: a digit check, the app's version code, the network state
 * and reading an asset as text.
 */
package com.brinedor.adcommon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Utils {
    public static boolean isNumeric(String value) {
        // matches needs the whole string to be digits, so "" and "-1" give false and "42" gives
        // true.
        return value.matches("\\d+");
    }

    /**
     * This app's versionCode, or 0 when it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * The whole asset as text, or "" when it can't be read.
     */
    public static String getStringFromAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // The \\A delimiter matches only at the start of input, so next returns the whole
            // stream as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            return "";
        }
    }
}
