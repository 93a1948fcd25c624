package com.brinedor.adcommon;

import android.content.Context;

import com.brinedor.adcommon.entity.config.ConfigBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's ad settings: where the ad config comes from, the layout of each ad type, and the config last fetched.
 */
public class AdManager {
    private static AdManager instance;
    private final Context context;
    private final Map<Integer, Integer> layouts = new HashMap<>();
    private String urlAddress;
    private volatile ConfigBean configBean;

    private AdManager(Context context) {
        this.context = context;
    }

    public static synchronized AdManager instance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setUrlAddress(String urlAddress) {
        this.urlAddress = urlAddress;
    }

    /**
     * Maps ad types to the layouts that show them.
     */
    public void addLayout(Map<Integer, Integer> map) {
        layouts.putAll(map);
    }

    /**
     * Fetches the ad config off the main thread.
     */
    public void fetchAdConfigInfo() {
        new Thread(() -> configBean = new HttpGetConfig().doGet(context, urlAddress)).start();
    }
}
