/*
 * Checks the live wallpaper on a 1080 x 1920 bitmap surface. The framed face must land where the
 * size and placement settings put it. An accelerometer event must make sparkle pixels appear on
 * the next frame and be gone by the one after. Hiding the engine must unregister the sensor
 * listener and stop drawing. Each frame step advances the main looper by 30 ms, which is the
 * update period when "updateTime" is unset.
 */
package com.peltera.watchface.diamondroyale;

import static com.peltera.watchface.diamondroyale.PreviewActivityTest.sparklePixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FaceWallpaperServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void nextFrame() {
        // 30 ms runs the one reposted frame that is due; its own repost falls due after this
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
    }

    @Test
    public void wallpaperDrawsTheFramedFaceWhereThePlacementSaysWhileVisible() {
        // Not centred (size 0): the face follows the offset; placement 3 puts it at two thirds.
        app.getSharedPreferences("DiamondRoyale_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("wallpaperSize", 0).putInt("wallpaperPlacement", 3).commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer must exist for the engine to register its listener when it becomes
        // visible.
        sensors.addSensor(accelerometer);

        WallpaperService.Engine engine = Robolectric.setupService(FaceWallpaperService.class).onCreateEngine();
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(1080, 1920);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 1080, 1920);
        // A pixel offset of -200 moves the face centre from 540 to 340.
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -200, 0);
        // Becoming visible draws the first frame at once, so its pixels can be checked without
        // advancing the looper.
        engine.onVisibilityChanged(true);

        // Face 540 px, frame 1.48 times that, centred at x 540 - 200 and ending at 0.66 of the height.
        float frame = 540 * 1.48f;
        int x = 340;
        // frame = 799.2 px; y = round(1267.2 - 399.6) = 868.
        int y = Math.round(1920 * 0.66f - frame / 2);
        // 0.4 of the frame (about 320 px) above the centre, at y 548, and to its left, at x 20,
        // both land on the frame's colour.
        assertEquals(Color.rgb(0xB0, 0xBE, 0xC5), surface.bitmap.getPixel(x, Math.round(y - frame * 0.4f)));
        assertEquals(Color.rgb(0xB0, 0xBE, 0xC5), surface.bitmap.getPixel(Math.round(x - frame * 0.4f), y));
        assertTrue(surface.bitmap.getPixel(x, y) != Color.BLACK);
        // Half a frame plus 5 px above the centre (y 463) lies outside the frame, on the black
        // background.
        assertEquals(Color.BLACK, surface.bitmap.getPixel(x, Math.round(y - frame * 0.5f) - 5));
        // The right edge of the frame is at about 340 + 400 = 740, so x 1000 is background.
        assertEquals(Color.BLACK, surface.bitmap.getPixel(1000, y));

        // A tilt event; the sparkle it causes shows on the next frame and is gone on the frame
        // after that.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1.70f, 9.65f, 0f}).build());
        nextFrame();
        assertTrue(sparklePixels(surface.bitmap) > 20);
        nextFrame();
        assertEquals(0, sparklePixels(surface.bitmap));

        engine.onVisibilityChanged(false);
        // Hiding unregisters the accelerometer, so the sensor manager has no listeners left.
        assertTrue(sensors.getListeners().isEmpty());
        // Erased first, so any frame drawn after hiding would show at the face centre.
        surface.bitmap.eraseColor(Color.TRANSPARENT);
        nextFrame();
        assertEquals(Color.TRANSPARENT, surface.bitmap.getPixel(x, y));
    }
}
