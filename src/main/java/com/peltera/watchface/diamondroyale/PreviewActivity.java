/*
 * Shows the face preview on the launcher screen, sized to the screen's shorter side. onCreate
 * builds the face drawer on the preview image and creates it; onResume sets the
 * "SettingsFragmentActive" flag and restarts the face once it is ready; onPause ends its refresh
 * and clears the flag; and onDestroy hides the face.
 */
package com.peltera.watchface.diamondroyale;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.diamondroyale.watchface.DrawWatchFace;

/**
 * The launcher screen: shows the face preview that DrawWatchFace draws and refreshes.
 */
public class PreviewActivity extends Activity {

    private final String SHARED_PREF_NAME = "DiamondRoyale_Prefs";
    private SharedPreferences sharedPrefs;
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The full shorter side here, where the wallpaper uses half: on 1080 x 1920 this is 1080.
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.preview_image), false,
                Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // commit writes at once, so the flag is stored before the face starts drawing.
        sharedPrefs.edit().putBoolean("SettingsFragmentActive", true).commit();
        // Until its setup has finished, the face starts its own refresh loop and accelerometer.
        if (drawWatchFace.isWatchfaceReady()) {
            drawWatchFace.start();
        }
    }

    @Override
    protected void onPause() {
        // The refresh ends before the flag is cleared, the reverse of the order in onResume.
        drawWatchFace.endWatchRefresh();
        sharedPrefs.edit().putBoolean("SettingsFragmentActive", false).commit();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        drawWatchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}
