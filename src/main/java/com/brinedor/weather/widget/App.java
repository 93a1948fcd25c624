/*
 * Application class that, only in the widget's own process, publishes itself as the singleton,
 * records first launch, creates the Gson instance, starts Fabric crash reporting and analytics,
 * and sets up ad config loading. It also holds a WeatherConfig that is cached in memory, persisted
 * as JSON in preferences and, if neither exists, built from the device locale. A Binder and an int
 * state are kept for other components to read.
 */
package com.brinedor.weather.widget;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.brinedor.adcommon.AdManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.utils.AppUtils;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.utils.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only the process named "com.brinedor.weather.widget.doll" sets instance and gson. In any other
 * process getInstance() returns null and gson stays unset.
 */
public class App extends Application {
    /**
     * The stored key string is used as it stands; changing it would make existing installs see the
     * first-launch flag as unset again.
     */
    public static final String KEY_FIRST_LAUNCHER = "KEY_FIRST_LAUCHER";
    private static App instance;
    private static final String KEY_CONFIG_SETTING = "KEY_CONFIG_SETTING";
    private IBinder binder;
    private Gson gson;
    private WeatherConfig weatherConfig;
    /**
     * Starts at 0 and changes only through setState; this class gives it no meaning.
     */
    private int state;

    public App() {
        this.binder = new Binder();
        this.state = 0;
    }

    public static App getInstance() {
        return App.instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (this.isMainProcess()) {
            App.instance = this;
            // Runs before gson exists; saveWeatherConfig and loadSavedConfig depend on gson, so
            // they need onCreate to have finished in this process.
            this.handleFirstLaunch();
            this.gson = new GsonBuilder().create();
            this.initFabric();
            this.initAds();
        }
    }

    private void initAds() {
        try {
            // The URL must be set before fetchAdConfigInfo runs; the map links key 81 to the
            // widget download layout.
            AdManager.instance(this).setUrlAddress("https://cdn.config.example/advertising.json");

            Map<Integer, Integer> map = new HashMap<>();
            map.put(81, R.layout.adcommon_app_widget_download);
            AdManager.instance(this).addLayout(map);

            AdManager.instance(this).fetchAdConfigInfo();

        }catch(Throwable e){

        }
    }

    /**
     * Matches this pid against the running processes by exact process name. A null process list
     * makes the loop throw inside the try, which yields false.
     */
    private boolean isMainProcess() {
        final ActivityManager activityManager;
        final List<ActivityManager.RunningAppProcessInfo> procInfos;
        final int pid;
        boolean bMain;
        bMain = false;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        procInfos = activityManager.getRunningAppProcesses();
        pid = android.os.Process.myPid();

        try {
            for (final ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.pid == pid && "com.brinedor.weather.widget.doll".equals(procInfo.processName)) {
                    bMain = true;
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            bMain = false;
        }

        return bMain;
    }

    private void initFabric() {
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics(), new Answers()).debuggable(true).build());
    }

    private void handleFirstLaunch() {
        // The default true makes an absent flag count as a first launch; the flag is cleared at
        // once, so the event below is logged at most once per install.
        if (PrefsUtils.getBoolean(this, KEY_FIRST_LAUNCHER, true)) {
            PrefsUtils.putBoolean(this, KEY_FIRST_LAUNCHER, false);
            if (AppUtils.isMainAppInstalled(this)) {
                EventLogger.logEvent("下载widget时已安装了主app");
            }
        }
    }

    public IBinder getBinder() {
        return this.binder;
    }

    public void saveWeatherConfig(final WeatherConfig config) {
        // A null config is ignored; the in-memory copy is updated even if writing to preferences
        // fails.
        if (config != null) {
            this.weatherConfig = config;
            try {
                PrefsUtils.putString(this, KEY_CONFIG_SETTING, this.gson.toJson(config));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks memory first, then saved JSON, then the locale default. The default is kept in memory
     * but not saved to preferences.
     */
    public WeatherConfig getWeatherConfig() {
        if (this.weatherConfig == null) {
            this.weatherConfig = this.loadSavedConfig();
        }
        if (this.weatherConfig == null) {
            this.weatherConfig = this.getDefaultConfig();
        }
        return this.weatherConfig;
    }

    /**
     * Returns null for an absent or empty string and for malformed JSON.
     */
    private WeatherConfig loadSavedConfig() {
        final String json = PrefsUtils.getString(this, KEY_CONFIG_SETTING, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                return this.gson.fromJson(json, WeatherConfig.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * An en_US device gives (1, 1, null), ru_RU gives (0, 2, null) and de_DE gives (0, 0, null);
     * any language starting with "en" counts as English.
     */
    public WeatherConfig getDefaultConfig() {
        final boolean isUSLocale = Locale.getDefault().getCountry().equals(Locale.US.getCountry());
        final boolean isEnLocale = Locale.getDefault().getLanguage().startsWith(Locale.ENGLISH.getLanguage());
        final boolean isRussian = "ru".equals(Locale.getDefault().getLanguage());
        return new WeatherConfig(isUSLocale ? 1 : 0, isEnLocale ? 1 : (isRussian ? 2 : 0), null);
    }

    public int getState() {
        return this.state;
    }

    public void setState(final int state) {
        this.state = state;
    }
}
