/*
 * Exercises WeatherClientService in two setups. Bound to WeatherRemoteService, it joins, listens,
 * follows config changes and rejoins after a disconnect. Without the main app, weather comes from
 * the API. It also checks which activity or broadcast each widget action leads to. broadcasts()
 * reads every intent sent so far, so counts grow through a test rather than reset.
 */
package com.brinedor.weather.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.Host;
import com.brinedor.weather.widget.WidgetActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherClientServiceTest {
    private static final String WIDGET = "com.brinedor.weather.widget.doll.";

    /**
     * Each entry is the action with the WIDGET prefix removed, then the name and temperature of
     * any WeatherSetModel under INTENT_KEY_DATA, e.g. "ACTION_UPDATE_WEATHER London 12.0".
     */
    private static List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            WeatherSetModel weather = intent.getParcelableExtra("INTENT_KEY_DATA");
            sent.add(intent.getAction().replace(WIDGET, "") + (weather == null ? "" : " " + weather.name + " " + weather.temperature));
        }
        return sent;
    }

    private static void startWith(String... actions) throws Exception {
        for (String action : actions) {
            WeatherClientService.startWithAction(RuntimeEnvironment.getApplication(), action);
            // Settling after each action makes them run one at a time, in the given order.
            Host.settle();
        }
    }

    @Test
    public void connectedServiceFollowsTheMainApp() throws Exception {
        App app = Host.start(true, Host.DATA);
        WeatherClientService.start(app);
        Host.settle();
        ServiceController<?> service = Host.services.get(WeatherClientService.class.getName());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("London 1", app.getWeatherConfig().location + " " + app.getState());
        assertEquals(Arrays.asList("ACTION_UPDATE_WEATHER London 12.0"), broadcasts());

        Host.remote.changeConfig(new WeatherConfig(1, 1, "Moscow"), 0);
        Host.settle();
        // Change code 0 must add one broadcast; only after code 2 is the config checked to read
        // Moscow.
        assertEquals(2, broadcasts().size());
        Host.remote.changeConfig(new WeatherConfig(1, 1, "Moscow"), 2);
        Host.settle();
        assertEquals("Moscow", app.getWeatherConfig().location);
        assertTrue(broadcasts().containsAll(Arrays.asList("ACTION_UPDATE_WEATHER London 12.0", "ACTION_UPDATE_WEATHER Moscow 23.0")));

        // Android makes this call when a bound service's process goes away. After settling,
        // exactly one client must be joined and five broadcasts must have been sent in all.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(Host.REMOTE_SERVICE);
        Host.settle();
        assertEquals(1, Host.remote.clients.size());
        assertEquals(5, broadcasts().size());

        service.destroy();
        // Destroying the service must leave the remote with no clients and no listeners, and
        // unbind exactly one connection.
        assertTrue(Host.remote.clients.isEmpty() && Host.remote.listeners.isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void configWithNoWeatherYetSurvivesADisconnect() throws Exception {
        App app = Host.start(true, Host.DATA);
        // A null weather gives a remote that has a config but no data, so requestData would pass
        // null to a registered listener.
        Host.remote = new WeatherRemoteService(new WeatherConfig(0, 1, "London"), null, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(Host.REMOTE_SERVICE, Host.remote);
        WeatherClientService.start(app);
        Host.settle();
        // This change arrives before the disconnect, and Moscow must still be the location after
        // the rejoin.
        Host.remote.changeConfig(new WeatherConfig(1, 1, "Moscow"), 0);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(Host.REMOTE_SERVICE);
        Host.settle();
        assertEquals("Moscow", app.getWeatherConfig().location);
        assertEquals(1, Host.remote.clients.size());
    }

    @Test
    public void withoutTheMainAppWeatherComesFromTheApi() throws Exception {
        App app = Host.start(false, Host.DATA);
        startWith(WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.settle();
        startWith(WidgetActions.ACTION_CLICK_WIDGET, WidgetActions.ACTION_CLICK_SETTING);
        // 53.6 equals 12 × 9 / 5 + 32, the API's Fahrenheit form of London's 12.0. SCREEN_ON is
        // listed because the test sends it itself.
        assertEquals(Arrays.asList("ACTION_UPDATE_WEATHER London 53.6", "android.intent.action.SCREEN_ON",
                "ACTION_UPDATE_WEATHER London 53.6"), broadcasts());
        // Across the widget and setting clicks, exactly one start is recorded: the store link.
        assertEquals(Arrays.asList("market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DDoll"),
                Host.startedActivities());
    }

    @Test
    public void clickActionsReachTheirTargets() throws Exception {
        Host.start(true, Host.DATA);
        startWith(WidgetActions.ACTION_SKIN, WidgetActions.ACTION_CLICK_WIDGET, WidgetActions.ACTION_CLICK_SETTING,
                WidgetActions.ACTION_REFRESH, WIDGET + "receiver.action.widget.PERIODIC_ALARM");
        // The five actions must produce exactly these three starts, in this order; refresh and the
        // periodic alarm are checked only as broadcasts.
        assertEquals(Arrays.asList("com.brinedor.weather.widget.activity.HomeScreenActivity", Host.MAIN_APP + ".MainActivity",
                "com.brinedor.weather.view.acitivity.OtherSettingActivity"), Host.startedActivities());
        assertTrue(broadcasts().containsAll(Arrays.asList("CLICK_REFRESH", "receiver.action.widget.PERIODIC_ALARM")));
    }
}
