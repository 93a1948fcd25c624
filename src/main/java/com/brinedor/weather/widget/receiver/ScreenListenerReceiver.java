package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * When the screen turns on, asks the weather client service for fresh data.
 */
public class ScreenListenerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        }
    }
}
