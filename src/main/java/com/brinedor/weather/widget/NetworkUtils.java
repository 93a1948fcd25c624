/*
 * Checks connectivity through the App's context, so callers pass no context.
 */
package com.brinedor.weather.widget;

import com.brinedor.adcommon.Utils;

public class NetworkUtils {
    public static boolean isAvailable() {
        return Utils.isNetworkAvailable(App.getInstance());
    }
}
