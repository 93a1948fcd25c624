/*
 * Builds lazy RxJava observables that fetch JSON from the weather API over HttpURLConnection and
 * parse it with Gson into the widget list or one location's weather. Nothing is requested until a
 * subscriber arrives, and the blocking read runs on whatever scheduler the caller subscribes on.
 * One shared instance holds the base URL, read once from resources.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import rx.Observable;

/**
 * Reads the weather API, whose base URL is the string resource weather_api_url.
 */
public class WeatherDataObservable {
    private static WeatherDataObservable instance;
    private final Gson gson = new Gson();
    private final String baseUrl;

    private WeatherDataObservable(Context context) {
        baseUrl = context.getString(R.string.weather_api_url);
    }

    public static synchronized WeatherDataObservable getInstance(Context context) {
        if (instance == null) {
            // The application context is used, so the singleton holds no activity.
            instance = new WeatherDataObservable(context.getApplicationContext());
        }
        return instance;
    }

    public Observable<List<WidgetsBean>> getWidgets() {
        // An IOException here reaches the subscriber's onError, while requestWeather turns it into
        // null.
        return Observable.fromCallable(() -> gson.fromJson(get("widgets"), new TypeToken<List<WidgetsBean>>() {
        }.getType()));
    }

    /**
     * Emits the weather of the config's location (the API's first one when none is chosen) in its unit, or null when the
     * API can't answer.
     */
    public Observable<WeatherSetModel> requestWeather(WeatherConfig config) {
        return Observable.fromCallable(() -> {
            try {
                // Example: tempUnit 1 and location "New York" give
                // weather?unit=1&location=New+York, and a null location leaves the parameter out.
                String location = config.location == null ? "" : "&location=" + URLEncoder.encode(config.location, "UTF-8");
                return gson.fromJson(get("weather?unit=" + config.tempUnit + location), WeatherSetModel.class);
            } catch (IOException e) {
                return null;
            }
        });
    }

    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }
}
