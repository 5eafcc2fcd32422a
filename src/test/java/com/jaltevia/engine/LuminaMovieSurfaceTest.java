package com.jaltevia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
public class LuminaMovieSurfaceTest {

    @Test
    public void surfaceIsPlacedScaledAndReadyOnlyAtTheRequestedSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int[] origin = new int[2];
        content.getLocationInWindow(origin);

        assertFalse(LuminaMovieSurface.show(activity, 0, 0, 0, 720, 1280, 720));
        // Half the reference size in both directions.
        assertTrue(LuminaMovieSurface.show(activity, 320, 180, 640, 360,
                decor.getWidth() * 2, decor.getHeight() * 2));
        SurfaceView view = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(320, lp.width);
        assertEquals(180, lp.height);
        assertEquals(160 - origin[0], lp.leftMargin);
        assertEquals(90 - origin[1], lp.topMargin);
        assertNull(LuminaMovieSurface.anySurface());

        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        SurfaceHolder.Callback callback =
                shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        assertSame(surface, LuminaMovieSurface.anySurface());
        assertNull(LuminaMovieSurface.readySurface());
        callback.surfaceChanged(holder, 0, 640, 360);
        assertNull(LuminaMovieSurface.readySurface());
        callback.surfaceChanged(holder, 0, 320, 180);
        assertSame(surface, LuminaMovieSurface.readySurface());
        callback.surfaceDestroyed(holder);
        assertNull(LuminaMovieSurface.anySurface());

        LuminaMovieSurface.hide(activity);
        assertNull(view.getParent());
    }
}
