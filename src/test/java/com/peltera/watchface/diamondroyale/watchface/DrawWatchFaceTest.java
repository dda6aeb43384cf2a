/*
 * Exercises DrawWatchFace in two ways: as a widget renderer with no view, and as a preview drawing
 * into an ImageView. Results are read from the preferences it writes or from pixels of the bitmap
 * it shows. show() builds a preview face, calls createWatch and pumps the main looper until
 * isWatchfaceReady, and each pixel test goes through it before calling onDraw. The tests cover the
 * temperature unit, a time-zone broadcast and unregistering on hide, grayscale colours, the
 * ranged-value arc, complication text holding an underscore, and an icon file in a small-image
 * slot. The default time zone is restored after each test.
 */
package com.peltera.watchface.diamondroyale.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DiamondRoyale_Prefs", Context.MODE_PRIVATE);
    /**
     * Captured when the test object is built, so restoreZone puts back the JVM's zone; without it,
     * a test that changes the default would affect later tests in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    // The date slot's centre, as fractions of the face size.
    private static final float DATE_SLOT_X = 0.76574212F;
    private static final float DATE_SLOT_Y = 0.42091453F;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    // The preview: createWatch() sets up on a pool thread, then draws on the main looper.
    private DrawWatchFace show(ImageView view, int size) throws InterruptedException {
        DrawWatchFace face = new DrawWatchFace(app, view, false, size);
        face.createWatch();
        // Each pass idles the main looper so the drawing posted from the pool thread can run; the
        // assert after the loop fails the test if the face is not ready after about 10 s.
        for (int i = 0; i < 1000 && !face.isWatchfaceReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(face.isWatchfaceReady());
        return face;
    }

    private Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void temperatureShowsInTheChosenUnit() {
        // 61 is written to the separate "data" file, as WeatherService stores it after asking in
        // imperial units; (61 − 32) × 5/9 ≈ 16.1 gives "16°" while isCelciusRadio is unset.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("currentTemp", 61).commit();
        DrawWatchFace face = new DrawWatchFace(app, null, true, 300);
        face.createWatchWidget();
        assertEquals("16°", prefs.getString("temp", null));

        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        // With the radio off, the next onDraw writes the stored value unchanged.
        face.onDraw();
        assertEquals("61°", prefs.getString("temp", null));
    }

    @Test
    public void timeZoneBroadcastMovesTheShownFaceUntilItIsHidden() throws Exception {
        // Ambient: no seconds, so two faces drawn in the same minute and zone are alike.
        prefs.edit().putBoolean("inAmbientMode", true).commit();
        // UTC, and later Karachi at UTC+5, differ by whole hours, so a face that failed to pick up
        // the new zone would show different hands.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ImageView view = new ImageView(app);
        DrawWatchFace face = show(view, 300);

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
        // The broadcast carries the new zone id; after idling, the old face must draw the same
        // picture as a face created afresh in that zone.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Karachi"));
        shadowOf(Looper.getMainLooper()).idle();
        ImageView freshView = new ImageView(app);
        DrawWatchFace fresh = show(freshView, 300);
        // Both draw again in the same minute so that, with no seconds in ambient mode, the bitmaps
        // can match exactly.
        face.onDraw();
        fresh.onDraw();
        assertTrue(shown(view).sameAs(shown(freshView)));

        face.onVisibilityChanged(false);
        // Compared by identity: after the face is hidden, none of the receivers Robolectric still
        // holds may be the face's digitalTimeReceiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver == face.digitalTimeReceiver);
        }
    }

    @Test
    public void grayscaleFaceShowsWhiteTextOnGreyFills() throws Exception {
        prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 2).commit();
        ImageView view = new ImageView(app);
        show(view, 400).onDraw();

        // The date slot's square: its fill is grey, its text white.
        Bitmap bitmap = shown(view);
        // round(400 × 0.18365817 × 0.35) = round(25.71) = 26, so a 52×52 box around the date slot
        // centre is scanned.
        int half = Math.round(400 * 0.18365817F * 0.35F);
        int grey = 0;
        int white = 0;
        for (int y = -half; y < half; y++) {
            for (int x = -half; x < half; x++) {
                // Only the red channel is read: red 97 to 159 counts as grey fill and red above
                // 240 counts as white text.
                int red = Color.red(bitmap.getPixel(Math.round(400 * DATE_SLOT_X) + x, Math.round(400 * DATE_SLOT_Y) + y));
                grey += red > 96 && red < 160 ? 1 : 0;
                white += red > 240 ? 1 : 0;
            }
        }
        // More than 676 of the 2704 scanned pixels must be grey, and more than 52 white.
        assertTrue(grey > half * half);
        assertTrue(white > half * 2);
    }

    // Degrees of the circle around (x, y) with radius r that the ranged-value arc (seconds colour) covers.
    private int sweep(Bitmap bitmap, float x, float y, float r) {
        int degrees = 0;
        for (int d = 0; d < 360; d++) {
            // One sample per whole degree, each rounded to the nearest pixel, so the result lies
            // from 0 to 360; y grows downward, so d runs clockwise from 3 o'clock. Callers keep
            // the circle inside the bitmap, since getPixel throws outside it.
            int pixel = bitmap.getPixel(Math.round(x + r * (float) Math.cos(Math.toRadians(d))),
                    Math.round(y + r * (float) Math.sin(Math.toRadians(d))));
            // Reddish means red above 160 with green and blue both below 110.
            if (Color.red(pixel) > 160 && Color.green(pixel) < 110 && Color.blue(pixel) < 110) {
                degrees++;
            }
        }
        return degrees;
    }

    @Test
    public void rangedValueArcStartsAtTheMinimumInEachSlot() throws Exception {
        // Fields are split on underscores; the value is field 3, the minimum field 4 and the
        // maximum field 5, which is where the next test's "walk" lands.
        prefs.edit().putBoolean("isAnalogSwitch", false)
                .putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "false_35_x_35_10_60_false")
                .putBoolean("isThirdPartyCompDate", true).putString("COMPLICATION_DATE_DATA", "false_60_x_60_10_60_false")
                .putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "false_-10_x_-10_-20_80_false")
                .commit();
        ImageView view = new ImageView(app);
        show(view, 800).onDraw();

        // Slot centres and arc radius on an 800-px face; round caps add about 2 degrees at each end.
        float r = 800 * 0.18365817F * 0.45F;
        Bitmap face = shown(view);
        // r = 800 × 0.18365817 × 0.45 ≈ 66.1 px. The expected sweeps fit 340° × (value − min) /
        // (max − min): (35 − 10) / 50 gives 170, (60 − 10) / 50 gives 340, and (−10 + 20) / 100
        // gives 34.
        assertEquals(170, sweep(face, 400, 800 * 0.77211389F, r), 6);
        assertEquals(340, sweep(face, 800 * DATE_SLOT_X, 800 * DATE_SLOT_Y, r), 6);
        // 0.23425788 = 1 − 0.76574212, so this slot mirrors the date slot across the vertical
        // centre line at the same height.
        assertEquals(34, sweep(face, 800 * 0.23425788F, 800 * 0.42091453F, r), 6);
    }

    @Test
    public void textHoldingAnUnderscoreIsShownWithoutARangedValue() throws Exception {
        // "5_km" shifts the fields, so "walk" lands where the value is read.
        prefs.edit().putBoolean("isAnalogSwitch", false)
                .putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "false_5_km_walk_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompDate", true).putString("COMPLICATION_DATE_DATA", "false_5_km_walk_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "false_5_km_walk_-1_-1_-1_false")
                .commit();
        ImageView view = new ImageView(app);
        show(view, 800).onDraw();

        // Zero degrees: no arc at all at this radius; only the date slot is measured, though all
        // three slots get the same data.
        assertEquals(0, sweep(shown(view), 800 * DATE_SLOT_X, 800 * DATE_SLOT_Y, 800 * 0.18365817F * 0.45F));
    }

    @Test
    public void smallImageShowsTheSlotsIconFile() throws Exception {
        File icons = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/icons");
        // mkdirs returns false when the folder already exists, hence the isDirectory test first.
        assertTrue(icons.isDirectory() || icons.mkdirs());
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.GREEN);
        // This path and name must be where the face looks, since the assertion below finds the
        // file's green at the slot centre.
        try (FileOutputStream out = new FileOutputStream(new File(icons, "DiamondRoyale_COMPLICATION_DATE_icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putBoolean("isThirdPartyCompDate", true)
                .putString("COMPLICATION_DATE_DATA", "true_TYPE-SMALL-IMAGE_1_-1_-1_-1_false").commit();
        ImageView view = new ImageView(app);
        show(view, 800).onDraw();

        // Every pixel of the 40×40 icon is green, so the exact colour at the slot centre shows the
        // icon was drawn there, at whatever scale.
        assertEquals(Color.GREEN, shown(view).getPixel(Math.round(800 * DATE_SLOT_X), Math.round(800 * DATE_SLOT_Y)));
    }
}
