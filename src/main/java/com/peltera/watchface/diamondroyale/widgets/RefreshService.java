/*
 * Keeps one receiver registered for minute ticks and battery changes while the service runs. A
 * tick redraws the widgets through the shared helper, and a battery broadcast stores the level as
 * a percentage string. A "Start" request registers the receiver once. Any other action stops the
 * service only when neither widget flag is set. onDestroy unregisters the receiver.
 */
package com.peltera.watchface.diamondroyale.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.diamondroyale.utils.Utils;

/**
 * Redraws the widgets on every minute tick and stores the phone's battery as "phoneBattery".
 * "Start" keeps it running; any other action stops it once no widget flag is left.
 */
public class RefreshService extends Service {

    private final String SHARED_PREF_NAME = "DiamondRoyale_Prefs";
    private SharedPreferences sharedPrefs;
    private BroadcastReceiver receiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // With START_STICKY the system may restart the service with a null intent, and that counts
        // as "Start".
        String action = intent == null ? "Start" : intent.getAction();
        if ("Start".equals(action)) {
            // Repeated starts find the receiver already set, so it is never registered twice.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                            // Integer maths: level 57 of scale 100 stores "57%", and level 3 of
                            // scale 4 stores "75%".
                            sharedPrefs.edit().putString("phoneBattery", level * 100 / scale + "%").commit();
                        } else {
                            // The filter admits only ticks besides battery changes, so this branch
                            // handles each minute tick.
                            Utils.updateWidgets(context, sharedPrefs);
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                // BATTERY_CHANGED is sticky, so the current battery level reaches the receiver as
                // soon as it registers.
                registerReceiver(receiver, filter);
            }
        } else if (!Utils.isFaceActive(sharedPrefs)) {
            stopSelf();
        }
        // START_STICKY asks the system to restart the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
