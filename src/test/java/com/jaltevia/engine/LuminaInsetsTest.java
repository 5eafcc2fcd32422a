/*
 * Tests LuminaInsets, which publishes the left, top, right and bottom insets followed by the
 * window width and height, and raises a serial only when those values change. start succeeds once
 * and refuses a second call. Navigation bar, caption bar and display cutout insets are combined
 * per side, while the status bar is ignored; a layout at a new window size also takes a new
 * reading.
 */
package com.jaltevia.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LuminaInsetsTest {

    @Test
    public void insetsAndWindowSizeArePublishedWithASerialPerChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        Rect window = activity.getWindowManager().getCurrentWindowMetrics().getBounds();

        assertTrue(LuminaInsets.start(activity));
        // Already started, so the second call is refused.
        assertFalse(LuminaInsets.start(activity));
        int serial = LuminaInsets.serial();
        // start already takes a first reading, so the serial is positive.
        assertTrue(serial > 0);

        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.captionBar(), Insets.of(0, 32, 0, 0))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(24, 0, 0, 0))
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .build();
        decor.dispatchApplyWindowInsets(insets);
        assertEquals(serial + 1, LuminaInsets.serial());
        // The status bar is not among the watched insets.
        assertArrayEquals(new int[] {24, 32, 0, 48, window.width(), window.height()},
                LuminaInsets.get());

        decor.dispatchApplyWindowInsets(insets);
        // Identical insets change nothing, so the serial stays the same.
        assertEquals(serial + 1, LuminaInsets.serial());

        // The window turns: a layout at the new size takes a new reading.
        RuntimeEnvironment.setQualifiers("+land");
        window = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        // A layout at the landscape size publishes new width and height and raises the serial a
        // second time.
        decor.layout(0, 0, window.width(), window.height());
        assertEquals(serial + 2, LuminaInsets.serial());
        assertEquals(window.width(), LuminaInsets.get()[4]);
        assertEquals(window.height(), LuminaInsets.get()[5]);
    }
}
