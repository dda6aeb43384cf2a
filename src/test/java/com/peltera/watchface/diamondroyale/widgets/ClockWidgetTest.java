/*
 * Tests the two clock widget providers, RefreshService and Utils.updateWidgets through
 * Robolectric's widget, alarm and service shadows. Each provider keeps an active flag in
 * DiamondRoyale_Prefs. Placing a widget sets the flag, starts RefreshService with action "Start"
 * and a repeating alarm, and starts WeatherService when the weather switch is on and no recent
 * check is stored. Disabling clears the flag; when no flag is left, it stops WeatherService and
 * cancels the alarm. updateWidgets redraws only flagged widgets, while RefreshService redraws on
 * each minute tick, stores phone battery and stops itself once no flag remains.
 */
package com.peltera.watchface.diamondroyale.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.widget.ImageView;


import com.peltera.watchface.diamondroyale.R;
import com.peltera.watchface.diamondroyale.utils.Utils;
import com.peltera.watchface.diamondroyale.weather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    /**
     * Counts placements in the current test; JUnit builds a new test object for each test, so the
     * count starts at 0 each time.
     */
    private int placed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DiamondRoyale_Prefs", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    // Robolectric sends APPWIDGET_ENABLED with the first widget it creates and to no later provider.
    private int place(AppWidgetProvider provider) {
        // Post-increment: the first call sees 0 and relies on Robolectric's ENABLED, while later
        // calls send it here before createWidget, so each provider gets its enable handling.
        if (placed++ > 0) {
            provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        return widgets.createWidget(provider.getClass(), R.layout.widget_clock);
    }

    private Drawable shown(int widgetId) {
        return ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_image)).getDrawable();
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Drains the started-service queue until an intent for the given class appears; intents
        // for other services are consumed, so the order of calls in a test matters, and null means
        // none matched.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void largeWidgetPlacedUpdatedAndRemoved() {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        int id = place(new ClockWidgetLarge());

        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        assertEquals("Start", nextStarted(RefreshService.class).getAction());
        assertNotNull("no weather stored yet, so it is checked now", nextStarted(WeatherService.class));
        // The same 2,700,000 ms interval that UtilsTest passes to timeToCheck.
        assertEquals(2700000L, alarms.peekNextScheduledAlarm().getIntervalMs());

        // The framed face: the frame ring near the edge, the face's opaque disc in the middle.
        Bitmap face = ((BitmapDrawable) shown(id)).getBitmap();
        int size = face.getWidth();
        assertEquals(Math.min(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels), size);
        // OR-ing in 0xFF000000 forces full alpha so only RGB is compared; the point is at
        // mid-width, 8% of the size down from the top.
        assertEquals(Color.rgb(0xB0, 0xBE, 0xC5), face.getPixel(size / 2, size * 8 / 100) | 0xFF000000);
        assertEquals(255, Color.alpha(face.getPixel(size / 2, size / 2)));
        assertEquals(0, Color.alpha(face.getPixel(2, 2)));

        // Leaves only the intents sent by the disable below.
        shadowOf(app).clearStartedServices();
        new ClockWidgetLarge().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
        // The empty action, unlike "Start", is what a removal sends to RefreshService.
        assertEquals("", nextStarted(RefreshService.class).getAction());
        assertEquals(WeatherService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // No alarm is left once the last flag is gone.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void smallWidgetRemovedWhileLargeStaysKeepsWeather() {
        // The large flag is already set, so removing the small widget still leaves one flag and
        // must keep the weather work going.
        prefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isLargeWidgetActive", true).commit();
        int id = place(new ClockWidgetSmall());
        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        assertNotNull(shown(id));

        new ClockWidgetSmall().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs.getBoolean("isSmallWidgetActive", true));
        // Nothing is stopped and the alarm stays.
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void weatherIsNotCheckedAgainWithinItsInterval() {
        // A check 60,000 ms ago is well inside the 2,700,000 ms interval, so placing must not
        // start WeatherService, yet the alarm is still set.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putLong("weatherLastChecked", System.currentTimeMillis() - 60000).commit();
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        place(new ClockWidgetSmall());
        assertNull(nextStarted(WeatherService.class));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void onlyWidgetsWhoseFlagIsSetAreUpdated() {
        int large = place(new ClockWidgetLarge());
        int small = place(new ClockWidgetSmall());
        Drawable largeBefore = shown(large);
        Drawable smallBefore = shown(small);

        // Only the preference changes while both widgets stay placed, showing that updateWidgets
        // goes by flags: the large drawable stays the same object and the small one is replaced.
        prefs.edit().putBoolean("isLargeWidgetActive", false).commit();
        Utils.updateWidgets(app, prefs);
        assertSame(largeBefore, shown(large));
        assertNotSame(smallBefore, shown(small));
    }

    @Test
    public void refreshServiceRedrawsEachMinuteAndStoresPhoneBattery() {
        int id = place(new ClockWidgetLarge());
        ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class,
                new Intent(app, RefreshService.class).setAction("Start")).create().startCommand(0, 1);

        // Level 57 of scale 100 must become "57%"; the battery broadcast goes first, and both
        // results are checked after the tick.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Drawable before = shown(id);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The tick is handled on the main looper, so idling runs the redraw before the checks.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("57%", prefs.getString("phoneBattery", null));
        assertNotSame(before, shown(id));

        // A removed widget sends another action: the service stops only once no flag is left.
        service.withIntent(new Intent(app, RefreshService.class).setAction("")).startCommand(0, 2);
        // With the large flag still set, the empty action must not stop the service.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        prefs.edit().putBoolean("isLargeWidgetActive", false).commit();
        // The same empty intent, delivered again as start id 3 after the flag is cleared, must
        // make the service stop itself.
        service.startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
