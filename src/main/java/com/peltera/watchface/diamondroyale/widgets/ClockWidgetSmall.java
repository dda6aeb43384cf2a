/*
 * Does for the small clock widget what ClockWidgetLarge does for the large one: each callback
 * stores isSmallWidgetActive in DiamondRoyale_Prefs with a synchronous commit, then calls Utils.
 * Enabling requests the refresh service, requests the weather service only when isWeatherSwitch is
 * true, and redraws. Disabling clears the flag, then stops weather and cancels its alarm only if
 * Utils.isFaceActive is false. An update sets the flag true again and redraws.
 */
package com.peltera.watchface.diamondroyale.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.diamondroyale.utils.PelteraData;
import com.peltera.watchface.diamondroyale.utils.Utils;

/**
 * Implementation of App Widget functionality.
 */
public class ClockWidgetSmall extends AppWidgetProvider {

    static final String UPDATE_TIME = "com.peltera.watchface.diamondroyale.WIDGET_UPDATE";
    private final String TAG = "ClockWidgetSmall";

    /**
     * These are static, so all instances share them, and every callback reassigns them at its
     * start, so no callback depends on another having run first.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;
    private final String SHARED_PREF_NAME = "DiamondRoyale_Prefs"; //WatchFace name

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // The third argument is computed by Utils.timeToCheck from the weatherLastChecked
            // entry and Utils.WEATHER_INTERVAL_MS.
            Utils.weatherServiceAction(context, "Start",
                Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL_MS));
        }

        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        // Passes an empty action string to the refresh service, using the application context
        // rather than the receiver's.
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop",
                Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL_MS));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // The flag is set true here too. appWidgetManager and appWidgetIds are not read, since
        // Utils.updateWidgets works from the context and preferences.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);
    }
}
