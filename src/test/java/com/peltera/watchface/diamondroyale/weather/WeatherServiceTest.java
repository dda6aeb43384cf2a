package com.peltera.watchface.diamondroyale.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import com.peltera.watchface.diamondroyale.R;
import com.peltera.watchface.diamondroyale.widgets.ClockWidgetLarge;

import java.nio.file.Path;

import openweather.OpenWeatherStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private Application app;
    private OpenWeatherStub stub;
    private SharedPreferences data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The path is resolved against the directory the tests run in; port 0 lets the system pick
        // a free port, read back through stub.port().
        stub = new OpenWeatherStub(Path.of("stubs/openweather/observations.csv"), 0);
        app.getSharedPreferences("DiamondRoyale_Prefs", Context.MODE_PRIVATE).edit()
                .putString("weatherServerUrl", "http://127.0.0.1:" + stub.port()).commit();
        data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void runService() {
        // handleIntent runs the service's work on the test thread, so the results are in the
        // preferences when this returns.
        Robolectric.buildIntentService(WeatherService.class, new Intent(app, WeatherService.class))
                .create().handleIntent();
    }

    @Test
    public void fetchesWeatherForTheLastKnownLocationAndStoresIt() {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetLarge.class, R.layout.widget_clock);
        ImageView image = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_image);
        // Kept so the check at the end can show, by identity, that the service put a new drawable
        // on the widget.
        Drawable before = image.getDrawable();
        Location tokyo = new Location(LocationManager.GPS_PROVIDER);
        tokyo.setLatitude(35.6);
        tokyo.setLongitude(139.7);
        // Becomes the location manager's last known location for the service to read.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(tokyo);

        long start = System.currentTimeMillis();
        runService();

        // Tokyo in the data file: 502 (heavy rain), 16 °C, asked in imperial units.
        assertEquals(61, data.getInt("currentTemp", 0));
        // 16 °C asked in imperial comes back as 16 × 9/5 + 32 = 60.80 and is stored as 61;
        // ConvertConditionResult(502) gives 12.
        assertEquals(12, data.getInt("weatherCondition", 0));
        long checked = data.getLong("weatherLastChecked", 0);
        // The stored time must fall between just before the run and now, so it is this run's time.
        assertTrue(checked >= start && checked <= System.currentTimeMillis());
        assertNotSame(before, image.getDrawable());
    }

    @Test
    public void withoutAKnownLocationNothingIsStored() {
        runService();
        // Not even the check time is stored, so timeToCheck stays true and a later run tries
        // again.
        assertFalse(data.contains("weatherLastChecked"));
        assertFalse(data.contains("currentTemp"));
    }
}
