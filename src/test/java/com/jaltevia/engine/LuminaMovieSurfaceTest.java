/*
 * Tests LuminaMovieSurface, which places a SurfaceView over the content view at a rectangle given
 * in reference coordinates, scaled to the decor size. It reports the surface through anySurface
 * once the surface exists, and through readySurface only once its size matches the requested size.
 * The surface callbacks are called by hand with a proxy holder, because Robolectric's holder has
 * no surface. A later show() at the same size keeps the live surface, and after the Activity is
 * recreated it adds a new view.
 */
package com.jaltevia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LuminaMovieSurfaceTest {

    /** A holder with a live surface whose buffer is w x h; Robolectric's own has no surface. */
    private static SurfaceHolder holder(Surface surface, int w, int h) {
        // Answers getSurface and getSurfaceFrame and returns null for every other method.
        return (SurfaceHolder) Proxy.newProxyInstance(LuminaMovieSurfaceTest.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface
                        : method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, w, h)
                        : null);
    }

    @Test
    public void surfaceIsPlacedScaledAndReadyOnlyAtTheRequestedSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int[] origin = new int[2];
        content.getLocationInWindow(origin);

        // A zero width is refused.
        assertFalse(LuminaMovieSurface.show(activity, 0, 0, 0, 720, 1280, 720));
        // Half the reference size in both directions.
        assertTrue(LuminaMovieSurface.show(activity, 320, 180, 640, 360,
                decor.getWidth() * 2, decor.getHeight() * 2));
        SurfaceView view = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(320, lp.width);
        assertEquals(180, lp.height);
        // Margins are measured from the content view, so its origin within the window is
        // subtracted.
        assertEquals(160 - origin[0], lp.leftMargin);
        assertEquals(90 - origin[1], lp.topMargin);
        // The view is placed, but no surface has been created yet.
        assertNull(LuminaMovieSurface.anySurface());

        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = holder(surface, 320, 180);
        SurfaceHolder.Callback callback =
                shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        assertSame(surface, LuminaMovieSurface.anySurface());
        // The surface exists, but its size has not been reported yet.
        assertNull(LuminaMovieSurface.readySurface());
        callback.surfaceChanged(holder, 0, 640, 360);
        // A 640×360 buffer does not match the requested 320×180, so the surface is not ready.
        assertNull(LuminaMovieSurface.readySurface());
        callback.surfaceChanged(holder, 0, 320, 180);
        assertSame(surface, LuminaMovieSurface.readySurface());
        callback.surfaceDestroyed(holder);
        // Once destroyed, the surface is no longer reported at all.
        assertNull(LuminaMovieSurface.anySurface());

        LuminaMovieSurface.hide(activity);
        assertNull(view.getParent());
    }

    @Test
    public void showAgainKeepsALiveSurfaceAndMovesToARecreatedActivity() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = holder(surface, 320, 180);
        SurfaceView view = new SurfaceView(activity) {
            @Override public SurfaceHolder getHolder() { return holder; }
        };
        activity.addContentView(view, new FrameLayout.LayoutParams(320, 180));
        // Installs the view as if an earlier show() had created it with a live 320×180 surface.
        Statics.set(LuminaMovieSurface.class, "sView", view);

        // The same size brings no surface callback.
        LuminaMovieSurface.show(activity, 0, 0, 320, 180, 0, 0);
        // The surface is ready without any callback, because its frame already matches.
        assertSame(surface, LuminaMovieSurface.readySurface());

        activity = controller.recreate().get();
        // The old view belongs to the destroyed window, so show() puts a new SurfaceView into the
        // new content view.
        LuminaMovieSurface.show(activity, 0, 0, 320, 180, 0, 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertNotSame(view, content.getChildAt(content.getChildCount() - 1));
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SurfaceView);
    }
}
