/*
 * A parcelable holder for one location's name, temperature and condition, so weather can cross
 * processes through a Parcel.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather of one location, as the weather API answers it.
 */
public class WeatherSetModel implements Parcelable {
    public String name;
    public double temperature;
    public String condition;

    public WeatherSetModel(String name, double temperature, String condition) {
        this.name = name;
        this.temperature = temperature;
        this.condition = condition;
    }

    protected WeatherSetModel(Parcel in) {
        // Reads the fields in the order writeToParcel writes them: string, double, string.
        // Changing one order without the other scrambles the fields.
        this(in.readString(), in.readDouble(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(temperature);
        dest.writeString(condition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up the CREATOR field to rebuild the object from a Parcel.
     */
    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel(in);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
