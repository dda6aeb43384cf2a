/*
 * Runs the live wallpaper: each engine owns a face drawer sized to half the screen's shorter side
 * and repaints it on a main-looper loop that reposts itself. Surface and offset callbacks store
 * the holder and the horizontal pixel offset, then call drawFrame. drawFrame first drops any
 * pending frame, returns while hidden or without a surface, and otherwise paints black, draws the
 * face at half the canvas width plus the offset, and reposts itself after the "updateTime" setting
 * (30 ms when unset). Becoming visible registers the face's accelerometer and starts the loop;
 * hiding or destroying a visible engine stops both.
 */
package com.peltera.watchface.diamondroyale;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.peltera.watchface.diamondroyale.watchface.DrawWatchFace;

/**
 * The live wallpaper: the framed face, redrawn every "updateTime" ms while visible.
 */
public class FaceWallpaperService extends WallpaperService {

    private final String SHARED_PREF_NAME = "DiamondRoyale_Prefs";

    @Override
    public Engine onCreateEngine() {
        return new FaceEngine();
    }

    private class FaceEngine extends Engine {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        /**
         * Read again at each frame, so a changed "updateTime" applies from the next repost.
         */
        private final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        private final DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private float xPixelOffset;
        private boolean visible;

        FaceEngine() {
            // Half the screen's shorter side, so the framed face (1.48 face sizes) fits across.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // For a 1080 x 1920 screen the face size is min(1080, 1920) / 2 = 540 px.
            drawWatchFace = new DrawWatchFace(FaceWallpaperService.this, null, false,
                    Math.min(metrics.widthPixels, metrics.heightPixels) / 2);
            drawWatchFace.resetEverything();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceHolder = holder;
            // While the engine is still hidden this returns early, so the first real frame comes
            // from onVisibilityChanged(true).
            drawFrame();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // Added to the canvas centre: a 1080 px canvas with an offset of -200 puts the face at
            // x 340.
            this.xPixelOffset = xPixelOffset;
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // The accelerometer is registered before the first frame is drawn, so that frame
                // already has its listener in place.
                drawWatchFace.registerAccelerometerFromWallpaper();
                drawWatchFace.onVisibilityChanged(true);
                drawFrame();
            } else {
                hide();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            // Without a surface no frame is queued; a later onSurfaceChanged restarts the loop if
            // the engine is visible.
            handler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onDestroy() {
            // Only a visible engine has registered the accelerometer, so a hidden one has nothing
            // for hide to undo.
            if (visible) {
                hide();
            }
            super.onDestroy();
        }

        private void hide() {
            visible = false;
            handler.removeCallbacks(drawRunnable);
            drawWatchFace.unregisterAccelerometer();
            drawWatchFace.onVisibilityChanged(false);
        }

        private void drawFrame() {
            // Removing first leaves at most one frame queued, whichever callback or repost called
            // this.
            handler.removeCallbacks(drawRunnable);
            if (!visible || surfaceHolder == null) {
                return;
            }
            drawWatchFace.onDraw();
            Canvas canvas = surfaceHolder.lockCanvas();
            // lockCanvas may give null; then nothing is drawn, but the loop still reposts below.
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f + xPixelOffset);
                } finally {
                    // In finally so the canvas is always posted back, even if drawing throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // Reached only when visible with a surface, so hiding or losing the surface ends the
            // loop after the removal above.
            handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }
}
