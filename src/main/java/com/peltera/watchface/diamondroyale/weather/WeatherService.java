/*
 * Runs one weather check for each start request on the IntentService worker thread. It takes the
 * newest last-known location across the enabled providers and requests current weather in imperial
 * units from the configured server. Then it stores the rounded temperature, the converted
 * condition code and the check time in the "data" preferences file. With no location it returns
 * before any request. A failed request or parse is logged and ends the check without redrawing the
 * widgets.
 */
package com.peltera.watchface.diamondroyale.weather;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.peltera.watchface.diamondroyale.utils.PelteraData;
import com.peltera.watchface.diamondroyale.utils.Utils;
import com.peltera.watchface.diamondroyale.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the current weather for the device's last known location from OpenWeather, stores
 * currentTemp (°F), weatherCondition and weatherLastChecked, then updates the widgets. The server
 * address is the "weatherServerUrl" setting in DiamondRoyale_Prefs.
 */
public class WeatherService extends IntentService {

    private static final String TAG = "WeatherService";
    private static final String SHARED_PREF_NAME = "DiamondRoyale_Prefs";
    private static final String DEFAULT_SERVER = "https://api.openweathermap.org";
    private static final String API_KEY = "YOUR_OPENWEATHER_API_KEY";

    public WeatherService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns null without the location permission or without any provider fix.
        Location location = lastKnownLocation();
        if (location == null) {
            Log.d(TAG, "No known location");
            return;
        }
        // Locale.US keeps a decimal point in the coordinates, so 51.5072 and -0.1276 give
        // "lat=51.5072&lon=-0.1276". units=imperial is why the stored temperature is in °F.
        String address = String.format(Locale.US, "%s/data/2.5/weather?lat=%.4f&lon=%.4f&units=imperial&appid=%s",
                sharedPrefs.getString("weatherServerUrl", DEFAULT_SERVER),
                location.getLatitude(), location.getLongitude(), API_KEY);
        try {
            JSONObject weather = new JSONObject(fetch(address));
            // The condition is the "id" of the first entry in the "weather" array; an empty array
            // throws and ends the check.
            int condition = weather.getJSONArray("weather").getJSONObject(0).getInt("id");
            PelteraData pelteraData = new PelteraData(this, "data", "YOUR_DATA_KEY");
            // Math.round of a double gives a long, cast back to int: a temp of 57.6 is stored as
            // 58.
            pelteraData.putInt("currentTemp", (int) Math.round(weather.getJSONObject("main").getDouble("temp")));
            pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(condition));
            // The check time is stored after the two values, so it only marks a check whose values
            // were written.
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
        } catch (Exception e) {
            Log.e(TAG, "Weather check failed", e);
            return;
        }
        // Reached only after the values are stored, so the widgets redraw with the new weather.
        Utils.updateWidgets(this, sharedPrefs);
    }

    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // A strictly newer fix wins; on equal times the provider found first is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
        return best;
    }

    private String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // For an error status, getInputStream throws an IOException, which onHandleIntent catches
        // and logs.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 4096 bytes is copied as read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // In finally so the connection is released on success and on failure.
            connection.disconnect();
        }
    }
}
