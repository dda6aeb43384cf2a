/*
 * Stand-in for OpenWeather's current-weather server (not the real service): a small JDK-only
 * HTTP server that answers GET /data/2.5/weather?lat=..&lon=..&units=.. with the observation
 * nearest the asked position from a data file, its temperature converted into the asked units
 * ("imperial" °F, "metric" °C, otherwise kelvin), in OpenWeather's JSON shape with only the fields
 * the weather service reads. The appid parameter is ignored.
 *
 * Start: java stubs/openweather/OpenWeatherStub.java stubs/openweather/observations.csv [port]
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {

    private static class Observation {
        String place;
        double latitude, longitude, celsius;
        int conditionId;
    }

    private final List<Observation> observations = new ArrayList<>();
    private final HttpServer server;

    public OpenWeatherStub(Path dataFile, int port) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(",");
            Observation observation = new Observation();
            observation.place = fields[0];
            observation.latitude = Double.parseDouble(fields[1]);
            observation.longitude = Double.parseDouble(fields[2]);
            observation.conditionId = Integer.parseInt(fields[3]);
            observation.celsius = Double.parseDouble(fields[5]);
            observations.add(observation);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String body;
        try {
            Observation nearest = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            body = String.format(Locale.US, "{\"weather\":[{\"id\":%d}],\"main\":{\"temp\":%.2f}}",
                    nearest.conditionId, convert(nearest.celsius, query.get("units")));
            System.out.println("OpenWeather stand-in: answered with " + nearest.place);
        } catch (NullPointerException | NumberFormatException e) {
            // Only a missing or non-numeric lat or lon, or an empty data file, lands here; any
            // number, such as latitude 200, gets the nearest row, unlike OpenWeather, which
            // answers 400 for a latitude outside −90 to 90.
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Observation nearest(double latitude, double longitude) {
        Observation best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Observation observation : observations) {
            double distance = distance(latitude, longitude, observation.latitude, observation.longitude);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = observation;
            }
        }
        return best;
    }

    // Great-circle angle between two positions (haversine).
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static double convert(double celsius, String units) {
        if ("imperial".equals(units)) {
            return celsius * 9 / 5 + 32;
        }
        if ("metric".equals(units)) {
            return celsius;
        }
        return celsius + 273.15;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        OpenWeatherStub stub = new OpenWeatherStub(Path.of(args[0]), port);
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + stub.port());
    }
}
