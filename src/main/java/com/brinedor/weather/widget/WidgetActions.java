package com.brinedor.weather.widget;

/**
 * Intent action strings, all prefixed with the widget's package, shared by the code that sends and
 * receives these broadcasts. MainActivity listens for the installed and removed actions of the
 * main app. Senders and receivers match on these exact values, so changing one breaks that link.
 */
public class WidgetActions {
    public static final String ACTION_REFRESH = "com.brinedor.weather.widget.doll.CLICK_REFRESH";
    public static final String ACTION_SKIN = "com.brinedor.weather.widget.doll.CLICK_SKIN";
    public static final String ACTION_CLICK_WIDGET  = "com.brinedor.weather.widget.doll.CLICK_WIDGET";
    public static final String ACTION_CLICK_SETTING = "com.brinedor.weather.widget.doll.CLICK_SETTING";
    public static final String ACTION_INSTALLED_MAINAPP = "com.brinedor.weather.widget.doll.INSTALLED_MAINAPP";
    public static final String ACTION_REMOVE_MAINAPP = "com.brinedor.weather.widget.doll.REMOVE_MAINAPP";
    public static final String ACTION_UPDATE_WEATHER = "com.brinedor.weather.widget.doll.ACTION_UPDATE_WEATHER";
    public static final String ACTION_UPTIME = "com.brinedor.weather.widget.doll.UPTIME";
    public static final String ACTION_CLOCK_WIDGET_BACKGROUND = "com.brinedor.weather.widget.doll.CLOCK_WIDGET_BACKGROUD";

    private static final String PACKAGE_NAME  = "com.brinedor.weather.widget.doll";
}
