package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather settings shared with the main weather app; App keeps them as JSON.
 */
public class WeatherConfig implements Parcelable {
    /** 1 = Fahrenheit, 0 = Celsius. */
    public int tempUnit;
    /** 1 = English, 2 = Russian, 0 = any other. */
    public int language;
    /** The location's name; null when none is chosen. */
    public String location;

    public WeatherConfig(int tempUnit, int language, String location) {
        this.tempUnit = tempUnit;
        this.language = language;
        this.location = location;
    }

    protected WeatherConfig(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tempUnit);
        dest.writeInt(language);
        dest.writeString(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in);
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
