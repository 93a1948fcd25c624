/*
 * Package manager checks for installed apps, chiefly the main weather app, and a helper that opens
 * a URL in a new task.
 */
package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppUtils {
    private static final String MAIN_APP = "com.brinedor.temperature.weather";

    public static boolean isAppInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for an unknown package, which becomes false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the main weather app is installed.
     */
    public static boolean isMainAppInstalled(Context context) {
        return isAppInstalled(context, MAIN_APP);
    }

    /**
     * Whether the main weather app is there to give the weather.
     */
    public static boolean isWeatherAppAvailable(Context context) {
        // Availability rests on installation alone.
        return isMainAppInstalled(context);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
