/*
 * Static helpers shared by the widgets, services and face: scaling drawables, drawing the widget
 * bitmap and pushing it to both widget providers, sending actions to the refresh and weather
 * services, and scheduling the repeating weather alarm. A single widget face is cached in static
 * fields together with the application context it was built for. updateWidgets is synchronized, so
 * the weather service's worker thread and the minute-tick receiver never build or redraw that face
 * at the same time. The alarm set by weatherServiceAction and the one cancelled by
 * cancelWeatherAlarm use the same PendingIntent, so the cancel removes that alarm.
 */
package com.peltera.watchface.diamondroyale.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.peltera.watchface.diamondroyale.R;
import com.peltera.watchface.diamondroyale.watchface.DrawWatchFace;
import com.peltera.watchface.diamondroyale.weather.WeatherService;
import com.peltera.watchface.diamondroyale.widgets.ClockWidgetLarge;
import com.peltera.watchface.diamondroyale.widgets.ClockWidgetSmall;
import com.peltera.watchface.diamondroyale.widgets.RefreshService;

public class Utils {

    /**
     * 45 x 60 x 1000 = 2,700,000 ms, used as both the first delay and the repeat period of the
     * weather alarm.
     */
    public static final long WEATHER_INTERVAL_MS = 2700000L; // 45 minutes

    /**
     * Guarded by the lock of updateWidgets, the only method that reads or writes these two fields.
     */
    private static DrawWatchFace widgetWatchFace;
    private static Context widgetContext;

    /**
     * The drawable scaled to fit a size-px square, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        // The smaller ratio keeps both sides within size: a 200 x 100 drawable with size 50 gives
        // ratio 0.25 and a 50 x 25 bitmap.
        float ratio = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(ratio * bitmap.getWidth()),
                Math.round(ratio * bitmap.getHeight()), true);
    }

    /**
     * Draws the face in widget mode and sends it to every placed widget whose flag is set. The
     * face is built once per application, then only redrawn.
     */
    public static synchronized void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        Context appContext = context.getApplicationContext();
        // A face built for another application object is not reused; a new one is built for the
        // current one.
        if (widgetWatchFace == null || widgetContext != appContext) {
            // The display size in pixels; the widget face takes its shorter side.
            Point size = new Point();
            ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getSize(size);
            widgetContext = appContext;
            widgetWatchFace = new DrawWatchFace(appContext, null, true, Math.min(size.x, size.y));
            widgetWatchFace.createWatchWidget();
        } else {
            widgetWatchFace.onDraw();
        }
        // The same bitmap goes to both providers.
        Bitmap bitmap = widgetWatchFace.getWidgetBitmap();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        // The stored flags, not the placed ids, decide which providers are updated: a placed
        // widget whose flag is unset keeps its old image.
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            sendToWidgets(appContext, appWidgetManager, ClockWidgetLarge.class, bitmap);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            sendToWidgets(appContext, appWidgetManager, ClockWidgetSmall.class, bitmap);
        }
    }

    private static void sendToWidgets(Context context, AppWidgetManager appWidgetManager,
                                      Class<?> provider, Bitmap bitmap) {
        // Every id of the provider gets the same views; with none placed the id array is empty and
        // no widget changes.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        views.setImageViewBitmap(R.id.widget_image, bitmap);
        appWidgetManager.updateAppWidget(ids, views);
    }

    /**
     * "Start" keeps the refresh service running; any other action stops it once no widget shows
     * the face.
     */
    public static void refreshServiceAction(Context context, String action) {
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    /**
     * "Start" schedules the weather check every 45 minutes and runs it now when timeToCheck is
     * true; "Stop" stops the weather service.
     */
    public static void weatherServiceAction(Context context, String action, boolean timeToCheck) {
        Intent intent = new Intent(context, WeatherService.class);
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC counts wall-clock time and does not wake the device. Calling "Start" again
            // replaces the earlier alarm, because the PendingIntent is the same.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL_MS,
                    WEATHER_INTERVAL_MS, weatherAlarmIntent(context));
            // The alarm is set either way; only an immediate check depends on timeToCheck.
            if (timeToCheck) {
                context.startService(intent);
            }
        } else if (action.equals("Stop")) {
            // Actions other than "Start" and "Stop" do nothing.
            context.stopService(intent);
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(weatherAlarmIntent(context));
    }

    private static PendingIntent weatherAlarmIntent(Context context) {
        // The same request code and intent each time give the same PendingIntent, which lets
        // setRepeating replace an alarm and cancel match it.
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * True when more than intervalMs have passed since the time stored under key, or none is
     * stored.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long intervalMs) {
        long lastChecked = pelteraData.getLong(key, 0);
        // Zero means never checked. For example, with 1,000,000 stored and the time now 3,800,000,
        // 2,800,000 > 2,700,000 gives true; exactly 2,700,000 gives false.
        return lastChecked == 0 || System.currentTimeMillis() - lastChecked > intervalMs;
    }

    /**
     * Whether a widget still shows the face.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }
}
