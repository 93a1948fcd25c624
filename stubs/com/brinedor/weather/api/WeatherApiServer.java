package com.brinedor.weather.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather API server, which can't be had here. It serves a data file, {"widgets": [{"name", "package"}],
 * "weather": [{"name", "temperature" (Celsius), "condition"}]}, on localhost: GET /widgets answers the widget list;
 * GET /weather?location=NAME&amp;unit=U the weather of that location (the first when none is asked), in Fahrenheit for
 * unit 1, or 404 for an unknown location.
 */
public class WeatherApiServer {
    public static HttpServer start(int port, String data) throws IOException {
        JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/widgets", exchange -> reply(exchange, 200, json.get("widgets").toString()));
        server.createContext("/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
            }
            String location = query.get("location");
            for (JsonElement element : json.getAsJsonArray("weather")) {
                JsonObject weather = element.getAsJsonObject().deepCopy();
                if (location == null || location.equals(weather.get("name").getAsString())) {
                    if ("1".equals(query.get("unit"))) {
                        weather.addProperty("temperature", weather.get("temperature").getAsDouble() * 9 / 5 + 32);
                    }
                    reply(exchange, 200, weather.toString());
                    return;
                }
            }
            reply(exchange, 404, "{}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
