package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

// The main weather app's remote service; each client names itself by its token.
interface IWeatherProviderService {
    void join(IBinder token, String packageName, int version);
    void leave(IBinder token);
    void registerWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void requestData(IBinder token);
    WeatherConfig requestWeatherConfig();
    int getSupportMiniVersion();
}
