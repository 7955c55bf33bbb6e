/*
 * Stand-in for the station's servers (the homepage feed, images and the album-art search), which
 * are out of reach here: a JDK HttpServer on the loopback that is also the JVM's http proxy, so the
 * app's own URLs stay as written and no request leaves the machine. Data: stubs/station-data.
 */
package com.quarotor.branded.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationServer {

    private static final String SEARCH_PATH = "/WebObjects/MZStoreServices.woa/wa/wsSearch";

    private final HttpServer server;

    private StationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and points the JVM's http (and https, which it refuses) traffic at it. */
    public static StationServer start() throws IOException {
        StationServer station = new StationServer();
        String port = String.valueOf(station.server.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return station;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/app-homepage/")) {
                send(exchange, 200, "application/json", resource("homepage.json"));
            } else if (path.equals(SEARCH_PATH)) {
                send(exchange, 200, "application/json", search(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/images/") && resource(path.substring(1)) != null) {
                send(exchange, 200, "image/png", resource(path.substring(1)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The catalog's songs whose artist and title hold every search term, up to the limit. */
    private byte[] search(String query) throws JSONException {
        String[] terms = new String[0];
        int limit = 50;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
            if (pair[0].equals("term")) {
                terms = value.toLowerCase(Locale.ROOT).trim().split("\\s+");
            } else if (pair[0].equals("limit")) {
                limit = Integer.parseInt(value);
            }
        }
        JSONArray catalog = new JSONArray(new String(resource("catalog.json"), StandardCharsets.UTF_8));
        JSONArray results = new JSONArray();
        for (int i = 0; i < catalog.length() && results.length() < limit; i++) {
            JSONObject song = catalog.getJSONObject(i);
            String text = (song.getString("artistName") + " " + song.getString("trackName")).toLowerCase(Locale.ROOT);
            boolean match = terms.length > 0;
            for (String term : terms) {
                match &= text.contains(term);
            }
            if (match) {
                results.put(song);
            }
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] resource(String name) {
        try (InputStream in = StationServer.class.getResourceAsStream("/station/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
