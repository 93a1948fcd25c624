package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

// Callbacks from the main weather app to a client.
interface IWeatherDataListener {
    void onWeatherConfigSettingChanged(in WeatherConfig config, int what);
    void onLoadWeatherPager(in WeatherPager data);
    void onLoadWeatherData(in WeatherSetModel data);
    void onLoadedData(int code, String name);
    void onRequestError(int errCode);
}
