/*
 * Checks the weather data layer against the API that Host serves. It covers the widget list, a
 * known city, an unknown city and a stopped server, and checks that WeatherConfig and
 * WeatherSetModel keep every field through a Parcel.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.brinedor.weather.WeatherDataObservable;
import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest {
    @Test
    public void readsWidgetsAndWeatherFromTheApi() throws Exception {
        WeatherDataObservable api = WeatherDataObservable.getInstance(Host.start(false, Host.DATA));
        List<WidgetsBean> widgets = api.getWidgets().toBlocking().first();
        // Index 1 is read, so the list must hold at least two entries, in the data's order.
        assertEquals("com.brinedor.weather.widget.clock", widgets.get(1).getPackageX());

        WeatherSetModel moscow = api.requestWeather(new WeatherConfig(1, 0, "Moscow")).toBlocking().first();
        assertEquals("Moscow Snow 23.0", moscow.name + " " + moscow.condition + " " + moscow.temperature);
        // An unknown location must reach the subscriber as a null item, not as an error that
        // first() would throw.
        assertNull(api.requestWeather(new WeatherConfig(0, 0, "Atlantis")).toBlocking().first());

        Host.stopApi();
        // With the server stopped, the request must still emit null instead of failing.
        assertNull(api.requestWeather(new WeatherConfig(0, 0, null)).toBlocking().first());
    }

    @Test
    public void parcelsKeepTheirValues() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new WeatherConfig(1, 2, "Oslo"), 0);
        parcel.writeParcelable(new WeatherSetModel("Oslo", -3.5, "Snow"), 0);
        // The position must be rewound to 0 before reading, and the reads must follow the order of
        // the writes.
        parcel.setDataPosition(0);
        WeatherConfig config = parcel.readParcelable(WeatherConfig.class.getClassLoader());
        WeatherSetModel weather = parcel.readParcelable(WeatherSetModel.class.getClassLoader());
        assertEquals("1 2 Oslo Oslo -3.5 Snow", config.tempUnit + " " + config.language + " " + config.location + " "
                + weather.name + " " + weather.temperature + " " + weather.condition);
    }
}
