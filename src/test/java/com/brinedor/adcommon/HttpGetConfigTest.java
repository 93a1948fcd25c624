/*
 * Runs HttpGetConfig.doGet against a local JDK HTTP server and checks what it leaves cached under
 * the "ad_config_str" preference. It covers the query parameters sent, that a reply with an empty
 * ad list keeps the old cache, and which config is used when the server or network is gone.
 */
package com.brinedor.adcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpGetConfigTest {
    /**
     * A minimal config: version "1" with one ad position of type 81.
     */
    private static final String CONFIG = "{\"version\":\"1\",\"list\":[{\"position\":\"p\",\"type\":81}]}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> queries = new ArrayList<>();
    private String reply = CONFIG;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which get() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/config", exchange -> {
            // Each request's query string is recorded, so index i holds the query of call i+1.
            queries.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String get() {
        new HttpGetConfig().doGet(context, "http://localhost:" + server.getAddress().getPort() + "/config");
        return SharedPreferencesUitl.getSharedPreferencesString(context, "ad_config_str", null);
    }

    @Test
    public void countsLaunchesAndCachesOnlyNonEmptyReplies() {
        // Six calls first. The test expects isNew=0 on the sixth and isNew=1 on the seventh.
        for (int i = 0; i < 6; i++) {
            get();
        }
        assertEquals("version=1&package=com.brinedor.temperature.weather.widget&country=us&isNew=0", queries.get(5));
        assertEquals(CONFIG, get());
        assertTrue(queries.get(6).endsWith("isNew=1"));

        // A reply with an empty list must leave the earlier CONFIG cached.
        reply = "{\"version\":\"1\",\"list\":[]}";
        assertEquals(CONFIG, get());
    }

    @Test
    public void fallsBackToTheCacheOrTheBundledConfig() {
        String bundled = Utils.getStringFromAsset(context, "configad.json");
        // With the server stopped the request fails, and the bundled configad.json asset is cached
        // instead.
        server.stop(0);
        assertEquals(bundled, get());

        // With no active network, doGet is expected to answer without any request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SharedPreferencesUitl.setSharedPreferencesString(context, "ad_config_str", CONFIG);
        assertEquals(CONFIG, get());
        // A cached config whose version is 99 rather than 1 is expected to give way to the bundled
        // one.
        SharedPreferencesUitl.setSharedPreferencesString(context, "ad_config_str", CONFIG.replace("\"1\"", "\"99\""));
        assertEquals(bundled, get());
        assertTrue(queries.isEmpty());
    }
}
