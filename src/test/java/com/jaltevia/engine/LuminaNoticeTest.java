/*
 * Tests LuminaNotice, which shows at most one blocking dialog per process. The missing-data notice
 * has a fixed English message under the title "LUMINA". The unreadable-data notice shows words
 * supplied by the caller under the app's label. isClosed turns true once the positive button is
 * pressed, and no later notice is shown after that.
 */
package com.jaltevia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LuminaNoticeTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A process shows one notice at most: each test is a fresh process here.
        Statics.set(LuminaNotice.class, "sShown", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void close(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's handlers run before isClosed is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingGameDataIsShownOnceUntilClosed() {
        assertTrue(LuminaNotice.showMissingGameData(activity));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("LUMINA", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The game data (GameData) was not found"));
        // It cannot be cancelled, so only its button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(LuminaNotice.isClosed());

        assertFalse(LuminaNotice.showMissingGameData(activity));
        assertFalse(LuminaNotice.showUnreadableGameData(activity, "ja", "en", "ok", "OK"));
        // While one notice is up both kinds are refused, and no new dialog replaces the first.
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());

        close(dialog);
        assertTrue(LuminaNotice.isClosed());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unreadableGameDataShowsTheCallersWordsUnderTheAppName() {
        // Here the dialog shows the second message and the second button label.
        assertTrue(LuminaNotice.showUnreadableGameData(activity,
                "読めません", "The game data cannot be read.", "閉じる", "Quit"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()),
                shadowOf(dialog).getTitle());
        assertEquals("The game data cannot be read.", shadowOf(dialog).getMessage());
        assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        close(dialog);
        assertTrue(LuminaNotice.isClosed());
        // Even after the notice is closed, the process shows no other one.
        assertFalse(LuminaNotice.showMissingGameData(activity));
    }
}
