/*
 * Drives the widget app inside Robolectric from a command line. main() hands its arguments to the
 * single JUnit test, which prepares the device through start(), launches an activity or
 * WeatherClientService, settles, then prints visible texts, logged events, broadcasts and started
 * activities. Other tests reuse start(), newApp() and settle(). Static fields carry state between
 * calls, so start() comes first.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.api.WeatherApiServer;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for a run here, with Robolectric as the host: the main weather app installed or absent, the weather
 * API stand-in started on a data file, the real App created; then it starts what its arguments name and prints what a
 * user would see. Arguments: [MainActivity | MainActivity2 | WeatherClientService[:ACTION]] [--main-app] [--data FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    /**
     * Equals AppUtils' main app package, so installing it makes isMainAppInstalled true.
     */
    public static final String MAIN_APP = "com.brinedor.temperature.weather";
    /**
     * The main app's service the widget binds to; start() either routes binds to remote or makes
     * it unbindable.
     */
    public static final ComponentName REMOTE_SERVICE = new ComponentName(MAIN_APP, "com.brinedor.weather.appwidget.WeatherRemoteService");
    public static final String DATA = "stubs/weather-api.json";
    /** The main weather app's service when it is installed. */
    public static WeatherRemoteService remote;
    /**
     * One controller per service class name, so repeated starts reach the same created instance.
     */
    public static final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Kept so the next start() can stop it before binding the same port again.
     */
    private static HttpServer api;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Arguments travel joined by spaces and run() splits them on whitespace, so an argument
        // with spaces gets split.
        System.setProperty("host.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Sets up the phone and starts the App; the data file feeds the weather API stand-in and the main app's weather. */
    public static App start(boolean mainApp, String dataFile) throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        // The data file, read as UTF-8, feeds both the local API server and the main app's
        // weather.
        String data = new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8");
        services.clear();
        if (mainApp) {
            PackageInfo info = new PackageInfo();
            info.packageName = MAIN_APP;
            shadowOf(host.getPackageManager()).installPackage(info);
            // A launcher activity with a MAIN/LAUNCHER filter lets launch intents for the main app
            // resolve.
            ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
            shadowOf(host.getPackageManager()).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(host.getPackageManager()).addIntentFilterForActivity(launcher, filter);
            // The first entry of the data's "weather" array. Its name becomes the remote config's
            // location, with tempUnit 0 (Celsius) and language 1 (English).
            JsonObject first = JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("weather").get(0).getAsJsonObject();
            WeatherSetModel weather = new Gson().fromJson(first, WeatherSetModel.class);
            remote = new WeatherRemoteService(new WeatherConfig(0, 1, weather.name), weather, 1);
            shadowOf(host).setComponentNameAndServiceForBindService(REMOTE_SERVICE, remote);
            shadowOf(host).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        } else {
            // Without the main app, binding to its service fails.
            shadowOf(host).declareComponentUnbindable(REMOTE_SERVICE);
        }
        if (api != null) {
            api.stop(0);
        }
        // The port comes from the same weather_api_url resource WeatherDataObservable uses as its
        // base, so the app's requests reach this server.
        api = WeatherApiServer.start(URI.create(host.getString(R.string.weather_api_url)).getPort(), data);
        return newApp();
    }

    /** A new start of the app's process. */
    public static App newApp() {
        // Calls Application.attach by reflection on the Robolectric base context, then onCreate.
        // Preferences live in that shared context, so saved values survive as across a process
        // restart.
        App app = new App();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    public static void stopApi() {
        api.stop(0);
    }

    /** Lets background work finish, runs the services that were started and the main thread's messages. */
    public static void settle() throws Exception {
        // Forty rounds, each draining started services, running the main looper and sleeping 20
        // ms, give background threads at least 800 ms.
        for (int i = 0; i < 40; i++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    continue; // bound, not started, or another app's
                }
                ServiceController<?> service = services.get(name);
                if (service == null) {
                    // The first start of a class builds and creates its service; later starts only
                    // deliver startCommand.
                    services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create());
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        // With no arguments the property is empty and the split yields one empty string, which
        // selects MainActivity.
        List<String> args = Arrays.asList(System.getProperty("host.args", "").trim().split("\\s+"));
        int data = args.indexOf("--data");
        start(args.contains("--main-app"), data < 0 ? DATA : args.get(data + 1));
        // Example: "--main-app --data x.json" starts MainActivity with the main app installed and
        // x.json as data.
        String target = args.get(0).isEmpty() || args.get(0).startsWith("--") ? "MainActivity" : args.get(0);
        Application host = RuntimeEnvironment.getApplication();
        View screen = null;
        if (target.startsWith("WeatherClientService")) {
            // Splits at the first colon only, so "WeatherClientService:A" sends action A and the
            // bare name does a plain start.
            String[] parts = target.split(":", 2);
            if (parts.length > 1) {
                WeatherClientService.startWithAction(host, parts[1]);
            } else {
                WeatherClientService.start(host);
            }
        } else {
            Class<? extends Activity> activity = Class.forName("com.brinedor.weather.widget.activity." + target).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(activity).setup().get().getWindow().getDecorView();
        }
        // Settling first lets asynchronous data reach the views before they are drawn.
        settle();
        if (screen != null) {
            // A fixed 720 by 1280 pixel screen. The PNG goes to target/screen.png, so that
            // directory must exist.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + target + " (saved as target/screen.png):");
            printTexts(screen);
        }
        System.out.println("Events:");
        ShadowLog.getLogsForTag("EventLogger").forEach(log -> System.out.println("  " + log.msg));
        System.out.println("Broadcasts:");
        for (Intent intent : shadowOf(host).getBroadcastIntents()) {
            Object extra = intent.getExtras() == null ? null : intent.getExtras().get("INTENT_KEY_DATA");
            System.out.println("  " + intent.getAction() + (extra == null ? "" : " " + new Gson().toJson(extra)));
        }
        System.out.println("Activities started:");
        startedActivities().forEach(started -> System.out.println("  " + started));
    }

    /** The activities started since the last call, oldest first: their URL, or their class. */
    public static List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        // Each popped intent is put at the front, reversing the order the shadow returns them in.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents with data, such as URLs from AppUtils.openUrl, show that data; others show
            // their component's class.
            started.add(0, intent.getData() != null ? intent.getData().toString() : intent.getComponent().getClassName());
        }
        return started;
    }

    private static void printTexts(View view) {
        // Depth-first over the view tree. Only TextViews currently shown are printed, one per
        // line.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
