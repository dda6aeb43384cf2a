package com.peltera.watchface.diamondroyale.watchface;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DiamondRoyale_Prefs", Context.MODE_PRIVATE);

    @Test
    public void temperatureShowsInTheChosenUnit() {
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("currentTemp", 61).commit();
        DrawWatchFace face = new DrawWatchFace(app, null, true, 300);
        face.createWatchWidget();
        assertEquals("16°", prefs.getString("temp", null));

        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        face.onDraw();
        assertEquals("61°", prefs.getString("temp", null));
    }
}
