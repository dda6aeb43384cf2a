/*
 * Tracks whether the large clock widget is placed by writing isLargeWidgetActive to the
 * DiamondRoyale_Prefs file, and drives shared services through Utils as widgets appear, disappear
 * or refresh. onEnabled sets the flag, requests the refresh service and, if the weather switch is
 * on, the weather service, then redraws widgets. onDisabled clears the flag and stops weather work
 * only when the watch face is not active. onUpdate sets the flag again and redraws.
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
public class ClockWidgetLarge extends AppWidgetProvider {

    static final String UPDATE_TIME = "com.peltera.watchface.diamondroyale.WIDGET_UPDATE";
    private final String TAG = "ClockWidgetLarge";

    /**
     * Static, so all instances share the last handle; each callback reassigns both fields before
     * using them.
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
        // commit() writes synchronously, so the flag is stored before Utils reads these
        // preferences below.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        Utils.refreshServiceAction(context, "Start");
        // A missing isWeatherSwitch key counts as false, which leaves the weather service
        // untouched.
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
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
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // The weather stop and the alarm cancel happen only when Utils.isFaceActive is false, so
        // removing this widget leaves weather work in place while the face is active.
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
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);
    }
}
