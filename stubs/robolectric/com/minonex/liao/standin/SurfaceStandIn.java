/*
 * Stand-in for the phone compositor's side of a SurfaceView (Robolectric shadow of
 * android.view.SurfaceView): the surface is a bitmap of the view's size, lockCanvas draws on it and
 * unlockCanvasAndPost shows it. Phone's screen calls resize with the view's size each frame, so that
 * a new size reaches the callbacks' surfaceChanged, and draws the shown bitmap where the view is.
 */
package com.minonex.liao.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {
    private final Surface surface = new Surface();

    @Implementation
    protected SurfaceHolder getHolder() {
        return surface;
    }

    public static class Surface extends FakeSurfaceHolder {
        private final Rect frame = new Rect();
        private Bitmap bitmap;
        private boolean posted;

        /** Gives the surface the view's size; its callbacks hear of a new one. */
        public void resize(int width, int height) {
            if (frame.width() == width && frame.height() == height) return;
            frame.set(0, 0, width, height);
            bitmap = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
            posted = false;
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        /** Draws what was last posted, its top left corner at (x, y). */
        public void show(Canvas screen, int x, int y) {
            if (posted) screen.drawBitmap(bitmap, x, y, null);
        }

        @Override
        public Canvas lockCanvas() {
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = bitmap != null;
        }
    }
}
