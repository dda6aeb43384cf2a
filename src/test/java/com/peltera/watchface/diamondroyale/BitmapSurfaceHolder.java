/*
 * Gives the wallpaper engine a surface backed by an ARGB bitmap. Every lockCanvas returns a new
 * Canvas that draws straight into that bitmap, and posting does nothing, so tests read the pixels
 * from the public field after a frame. The other callbacks are empty or return fixed values.
 */
package com.peltera.watchface.diamondroyale;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.internal.view.BaseSurfaceHolder;

/**
 * A surface whose canvas draws on a bitmap, handed to the wallpaper engine in place of a screen.
 */
public class BitmapSurfaceHolder extends BaseSurfaceHolder {

    public final Bitmap bitmap;

    public BitmapSurfaceHolder(int width, int height) {
        // ARGB_8888 keeps exact colours and alpha, so getPixel can be compared with Color values.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public void onUpdateSurface() {
    }

    @Override
    public void onRelayoutContainer() {
    }

    @Override
    public boolean onAllowLockCanvas() {
        return true;
    }
}
