/*
 * Drives PreviewActivity under Robolectric and checks, frame by frame, the bitmap it puts in its
 * preview image. The face must be as wide as the shorter screen side, opaque in the centre and
 * transparent at a corner, and must change between frames. Sparkle-coloured pixels must appear
 * only on the frame right after an accelerometer event. nextFrame waits real time and then runs
 * the main looper so the refresh loop can post a new drawable, while sparklePixels counts pixels
 * of one exact colour. Pausing must freeze the picture and leave no sensor listener registered.
 */
package com.peltera.watchface.diamondroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // One frame of the refresh loop, a little over a real second after the last.
    private Bitmap nextFrame(ImageView view) throws InterruptedException {
        // Real sleep rather than only idling the looper, because the expected changes follow the
        // wall clock; 1100 ms is one second plus a margin.
        Thread.sleep(1100);
        // Then 30 ms of looper time runs whatever the activity has posted, so the newest drawable
        // is in the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The copy keeps this frame's pixels, so a sameAs comparison against it still holds if a
        // later frame is drawn into the same Bitmap object.
        return shown.copy(shown.getConfig(), false);
    }

    static int sparklePixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Color.rgb gives full alpha, so only fully opaque pixels of exactly this colour
                // count; antialiased edges of a sparkle do not.
                count += bitmap.getPixel(x, y) == Color.rgb(0xFF, 0xF1, 0x76) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void previewShowsTheFaceRefreshesItAndSparklesOnTilt() throws Exception {
        app.getSharedPreferences("DiamondRoyale_Prefs", Context.MODE_PRIVATE).edit().putBoolean("isGlowSwitch", true).commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Robolectric's sensor manager offers no accelerometer unless one is added, so it is added
        // before setup() lets the activity look for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class).setup();
        ImageView view = screen.get().findViewById(R.id.preview_image);
        // The first face is drawn asynchronously, so this polls up to 1000 times, 10 ms apart,
        // until a drawable appears.
        for (int i = 0; i < 1000 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap first = nextFrame(view);
        // Width is the smaller display side, e.g. 320 on a 320×470 display.
        assertEquals(Math.min(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels), first.getWidth());
        assertEquals(255, Color.alpha(first.getPixel(first.getWidth() / 2, first.getHeight() / 2)));
        assertEquals(0, Color.alpha(first.getPixel(1, 1)));
        Bitmap second = nextFrame(view);
        assertFalse("the seconds hand and digital slot follow the clock", second.sameAs(first));
        assertEquals(0, sparklePixels(second));

        // Tilted by 10 degrees: sparkles on the next frame only.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1.70f, 9.65f, 0f}).build());
        // atan(1.70 / 9.65) ≈ 10°, and the vector's length is about 9.80, close to one g; more
        // than 20 matching pixels are required on the next frame and none on the one after it.
        assertTrue(sparklePixels(nextFrame(view)) > 20);
        assertEquals(0, sparklePixels(nextFrame(view)));

        screen.pause();
        Bitmap left = nextFrame(view);
        // Two frames a second apart must be identical once paused, so the refresh loop has
        // stopped.
        assertTrue(nextFrame(view).sameAs(left));
        assertTrue(sensors.getListeners().isEmpty());
        screen.stop().destroy();
    }
}
