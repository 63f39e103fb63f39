/*
 * Gives each SurfaceView a screen that tests can count frames on and copy, unlike Robolectric's
 * own holder.
 */
package com.unity3d.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the device's screen, which Robolectric lacks: its SurfaceView holder gives no
 * canvas and never calls its callbacks. This one draws into one screen bitmap the size of the
 * view (no canvas while the view's width is 0, as before a real surface exists), counts the
 * posted frames, and calls surfaceCreated and surfaceDestroyed when the view is attached and
 * detached. Named in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {

    public final Screen screen = new Screen();

    /** The screen of a SurfaceView. */
    public static Screen of(View view) {
        return ((ShadowScreen) Shadow.extract(view)).screen;
    }

    @Implementation
    protected SurfaceHolder getHolder() {
        return screen;
    }

    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            callback.surfaceCreated(screen);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            callback.surfaceDestroyed(screen);
        }
    }

    public class Screen extends FakeSurfaceHolder {

        public final AtomicInteger posted = new AtomicInteger();
        private final ReentrantLock lock = new ReentrantLock();
        private Bitmap bitmap;

        @Override
        public Canvas lockCanvas() {
            if (realView.getWidth() == 0) {
                return null;
            }
            // Held from here until unlockCanvasAndPost on the drawing thread, so snapshot never
            // copies a half-drawn frame; the null return above takes no lock.
            lock.lock();
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted.incrementAndGet();
            lock.unlock();
        }

        /** A copy of the screen as the last posted frame left it, or null before any. */
        public Bitmap snapshot() {
            lock.lock();
            try {
                return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }
    }
}
