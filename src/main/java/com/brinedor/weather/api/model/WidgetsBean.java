package com.brinedor.weather.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One widget of the weather API's widget list.
 */
public class WidgetsBean {
    private String name;
    @SerializedName("package")
    private String packageX;

    public String getName() {
        return name;
    }

    public String getPackageX() {
        return packageX;
    }
}
