/*
 * Starts the real App through Host and checks three things. The installed-main-app event is logged
 * once over two starts. A saved WeatherConfig survives a restart, while broken JSON falls back to
 * defaults. The default config follows the locale.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String EVENT = "下载widget时已安装了主app";

    private static long events() {
        // Counts lines under the EventLogger tag whose message equals EVENT exactly.
        return ShadowLog.getLogsForTag("EventLogger").stream().filter(log -> log.msg.equals(EVENT)).count();
    }

    @Test
    public void firstStartLogsInstalledMainAppOnce() throws Exception {
        Host.start(true, Host.DATA);
        // A second start of the process must not log the event again.
        Host.newApp();
        assertEquals(1, events());
    }

    @Test
    public void firstStartWithoutMainAppLogsNothing() throws Exception {
        Host.start(false, Host.DATA);
        assertEquals(0, events());
    }

    @Test
    public void weatherConfigIsSavedAndReadBackOrDefaulted() throws Exception {
        App app = Host.start(false, Host.DATA);
        app.saveWeatherConfig(new WeatherConfig(0, 2, "Moscow"));
        WeatherConfig read = Host.newApp().getWeatherConfig();
        assertEquals("0 2 Moscow", read.tempUnit + " " + read.language + " " + read.location);

        // Overwrites the stored config with invalid JSON. The next start must fall back to the
        // default unit with no location.
        PrefsUtils.putString(app, "KEY_CONFIG_SETTING", "{broken");
        WeatherConfig fallback = Host.newApp().getWeatherConfig();
        assertEquals(app.getDefaultConfig().tempUnit, fallback.tempUnit);
        assertNull(fallback.location);
    }

    @Test
    public void defaultConfigFollowsTheLocale() {
        App app = Host.newApp();
        // The default locale is global JVM state, so finally restores it for other tests.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            WeatherConfig us = app.getDefaultConfig();
            Locale.setDefault(new Locale("ru", "RU"));
            WeatherConfig ru = app.getDefaultConfig();
            // Expected: US gives Fahrenheit (1) and English (1), and Russia gives Celsius (0) and
            // Russian (2), in WeatherConfig's codes.
            assertEquals("1 1 0 2", us.tempUnit + " " + us.language + " " + ru.tempUnit + " " + ru.language);
        } finally {
            Locale.setDefault(saved);
        }
    }
}
