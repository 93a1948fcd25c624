/*
 * Builds a config request URL from the app version, package, device country and an "is new" flag,
 * downloads the reply over HttpURLConnection and parses it with Gson into a ConfigBean. A reply
 * whose list is non-empty is also stored as raw JSON under "ad_config_str" in shared preferences.
 * When there is no network or any step throws, getConfigBean rebuilds the bean from that stored
 * JSON, or from the bundled "configad.json" asset. Each doGet call also advances an open counter
 * in preferences, and that counter decides the isNew parameter.
 */
package com.brinedor.adcommon;

import android.content.Context;

import com.brinedor.adcommon.entity.config.ConfigBean;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HttpGetConfig {

    /**
     * Kept as a field so the finally block in doGet can disconnect it, whichever branch ran.
     */
    HttpURLConnection connection;
    URL url;

    public ConfigBean doGet(final Context context, final String path) {

        // A missing or non-numeric stored count resets it to "0" and leaves the local count at 0;
        // otherwise the count is incremented and written back, e.g. stored "5" becomes 6.
        String value = SharedPreferencesUitl.getSharedPreferencesString(context, "open_application_times", null);
        int OpenApplicationTimes = 0;
        if (value != null && Utils.isNumeric(value)) {
            OpenApplicationTimes = Integer.parseInt(value);
            OpenApplicationTimes++;
            SharedPreferencesUitl.setSharedPreferencesString(context, "open_application_times", OpenApplicationTimes + "");
        } else {
            SharedPreferencesUitl.setSharedPreferencesString(context, "open_application_times", "0");
        }

        int isNew = 0;
        // Strictly greater than 5, so a count of 5 still sends isNew=0 and a count of 6 sends
        // isNew=1.
        if (OpenApplicationTimes > 5) {
            isNew = 1;
        }

        ConfigBean configBean = null;

        // The country is lowercased, e.g. a US locale sends "country=us"; an empty country code
        // leaves the value empty.
        final String urlPath = path + "?version=" + Utils.getVersionCode(context) + "&package=com.brinedor.temperature.weather.widget&country="
                + Locale.getDefault().getCountry().toLowerCase() + "&isNew=" + isNew;

        try{
            if (Utils.isNetworkAvailable(context)) {
                LogUtils.e("HttpGetConfig", urlPath);
                url = new URL(urlPath);
                connection = (HttpURLConnection) url.openConnection();
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String tempLine = null;
                String result = "";
                // readLine drops line breaks, so the lines are joined with no separator, which is
                // harmless for JSON.
                while ((tempLine = reader.readLine()) != null) {
                    result += tempLine;
                }
                in.close();
                reader.close();
                connection.disconnect();
                Gson gson = new Gson();
                configBean = gson.fromJson(result, ConfigBean.class);
                // Only a reply with at least one list entry replaces the cache; an empty or
                // list-less reply is still returned but is not stored.
                if (configBean != null && configBean.getList() != null && configBean.getList().size() > 0) {
                    SharedPreferencesUitl.setSharedPreferencesString(context, "ad_config_str", result);
                }
            } else {
                configBean = getConfigBean(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            configBean = getConfigBean(context);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return  configBean;

    }

    /**
     * Always loads the bundled asset, overwrites the cached JSON with it and parses it, ignoring
     * any network reply.
     */
    private ConfigBean getConfigBeanForDebug(final Context context) {

        String json = Utils.getStringFromAsset(context, "configad.json");
        SharedPreferencesUitl.setSharedPreferencesString(context, "ad_config_str", json);
        Gson gson = new Gson();
        ConfigBean configBean = gson.fromJson(json, ConfigBean.class);

        return configBean;

    }

    /**
     * Uses the cached JSON only while its version matches the app's version code, e.g. cached "12"
     * with version code 13 reloads the asset. An empty cache also loads the asset, and either
     * reload overwrites the cache.
     */
    private ConfigBean getConfigBean(final Context context) {

        ConfigBean configBean;
        String json = SharedPreferencesUitl.getSharedPreferencesString(context, "ad_config_str", "");
        if (json != null && json.trim().length() > 0){
            Gson gson = new Gson();
            configBean = gson.fromJson(json, ConfigBean.class);
            if (!configBean.getVersion().equalsIgnoreCase("" + Utils.getVersionCode(context))) {
                json = Utils.getStringFromAsset(context, "configad.json");
                SharedPreferencesUitl.setSharedPreferencesString(context, "ad_config_str", json);
                gson = new Gson();
                configBean = gson.fromJson(json, ConfigBean.class);
            }
        } else {
            json = Utils.getStringFromAsset(context, "configad.json");
            SharedPreferencesUitl.setSharedPreferencesString(context, "ad_config_str", json);
            Gson gson = new Gson();
            configBean = gson.fromJson(json, ConfigBean.class);
        }

        return  configBean;
    }

}
