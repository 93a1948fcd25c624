package com.brinedor.weather.appwidget;

import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the binder of the main weather app's WeatherRemoteService (another program, not here): it holds a config
 * and a weather, records its clients and their listeners by token, and sends them what it holds.
 */
public class WeatherRemoteService extends IWeatherProviderService.Stub {
    public final Map<IBinder, String> clients = new HashMap<>();
    public final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private final WeatherSetModel weather;
    private final int supportMiniVersion;
    private WeatherConfig config;

    public WeatherRemoteService(WeatherConfig config, WeatherSetModel weather, int supportMiniVersion) {
        this.config = config;
        this.weather = weather;
        this.supportMiniVersion = supportMiniVersion;
    }

    @Override
    public void join(IBinder token, String packageName, int version) {
        clients.put(token, packageName);
    }

    @Override
    public void leave(IBinder token) {
        clients.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.put(token, listener);
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.remove(token, listener);
    }

    @Override
    public void requestData(IBinder token) throws RemoteException {
        IWeatherDataListener listener = listeners.get(token);
        if (listener != null) {
            listener.onLoadWeatherData(weather);
        }
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    /**
     * The user changed the settings in the main app: every listener is told, with the remote code what.
     */
    public void changeConfig(WeatherConfig config, int what) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onWeatherConfigSettingChanged(config, what);
        }
    }
}
