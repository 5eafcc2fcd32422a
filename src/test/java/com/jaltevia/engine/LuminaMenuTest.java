/*
 * Tests LuminaMenu, which builds a menu from a JSON tree, shows it as nested AlertDialog lists and
 * queues the chosen action for take(). Nodes carry "t" for text, "k" for children and "a" for an
 * action. Shown titles drop the "&" markers, the "(&O)" suffix and the tab-separated shortcut.
 * Submenus end with " ›", and checkable entries start with ● or ○ as set by setChecks. Hidden
 * commands and entries flagged "s" are left out, and a submenu left empty is dropped.
 */
package com.jaltevia.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LuminaMenuTest {

    /**
     * Under Screen both entries are hidden, so Screen disappears; under File "Save folder" is
     * hidden, so only Open remains.
     */
    private static final String TREE = "{\"t\":\"root\",\"k\":["
            + "{\"t\":\"&File\",\"k\":["
            + "  {\"t\":\"Open(&O)\\tCtrl+O\",\"a\":\"file.open\"},"
            + "  {\"t\":\"Save folder\",\"a\":\"file.openSaveFolder\"}]},"
            + "{\"t\":\"Screen\",\"k\":["
            + "  {\"t\":\"Window\",\"a\":\"screen.window\"},"
            + "  {\"t\":\"1280x720\",\"a\":\"screen.size.1280x720\"}]},"
            + "{\"t\":\"&Sound\",\"a\":\"sound.enable\"},"
            + "{\"t\":\"Voice\",\"a\":\"voice.enable\"},"
            + "{\"t\":\"Cheat\",\"a\":\"debug.cheat\",\"s\":1}]}";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Cleared so a flag left open by an earlier test does not make show() refuse.
        Statics.set(LuminaMenu.class, "sOpen", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LuminaMenu.build(TREE.getBytes(UTF_8));
        // Sound, set to 1, is shown with ●, and Voice, set to 0, with ○.
        LuminaMenu.setChecks("{\"sound.enable\":1,\"voice.enable\":0}".getBytes(UTF_8));
    }

    @After
    public void tearDown() {
        // Closes any menu a test left open.
        LuminaMenu.close(activity);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static CharSequence[] items() {
        return shadowOf(dialog()).getItems();
    }

    private static void click(int item) {
        shadowOf(dialog()).clickOnItem(item);
        // Idles the main looper so the handlers posted by the click run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back() {
        // Back is sent to the dialog as a full key press.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pickingACommandQueuesItOnce() {
        assertTrue(LuminaMenu.show(activity));
        assertTrue(LuminaMenu.isOpen());
        assertEquals("Menu", shadowOf(dialog()).getTitle());
        // Hidden commands, "s" entries and the emptied Screen submenu are gone.
        assertArrayEquals(new CharSequence[] {"File  ›", "●  Sound", "○  Voice"}, items());

        click(0);
        assertEquals("File", shadowOf(dialog()).getTitle());
        // "Open(&O)\tCtrl+O" is shown as plain "Open".
        assertArrayEquals(new CharSequence[] {"Open"}, items());
        click(0);

        assertFalse(LuminaMenu.isOpen());
        assertFalse(dialog().isShowing());
        // The picked action is handed out once; a second take finds nothing.
        assertEquals("file.open", LuminaMenu.take());
        assertNull(LuminaMenu.take());
    }

    @Test
    public void backGoesUpOneLevelAndCloseOrCancelEndsTheMenu() {
        assertTrue(LuminaMenu.show(activity));
        click(0);
        // The negative button in a submenu goes back to the root list, titled "Menu".
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Menu", shadowOf(dialog()).getTitle());
        click(0);
        back();
        assertEquals("Menu", shadowOf(dialog()).getTitle());
        assertTrue(LuminaMenu.isOpen());
        // Back at the root ends the menu.
        back();
        assertFalse(LuminaMenu.isOpen());

        assertTrue(LuminaMenu.show(activity));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(LuminaMenu.isOpen());

        assertTrue(LuminaMenu.show(activity));
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LuminaMenu.isOpen());

        assertTrue(LuminaMenu.show(activity));
        LuminaMenu.close(activity);
        assertFalse(LuminaMenu.isOpen());
        assertFalse(dialog().isShowing());
        // Closing from code queues no action.
        assertNull(LuminaMenu.take());
    }

    @Test
    public void showIsRefusedWhileOpenOrWithNothingToShow() {
        assertTrue(LuminaMenu.show(activity));
        assertFalse(LuminaMenu.show(activity));
        LuminaMenu.close(activity);

        // Every command in this tree is hidden, so there is nothing to show and show() returns
        // false.
        LuminaMenu.build(("{\"k\":[{\"t\":\"Screen\",\"k\":[{\"t\":\"Full\",\"a\":\"screen.fullscreen\"}]},"
                + "{\"t\":\"Log\",\"a\":\"debug.showlog\"}]}").getBytes(UTF_8));
        assertFalse(LuminaMenu.show(activity));
        // Unparsable JSON also leaves nothing to show, and the menu stays closed.
        LuminaMenu.build("not json".getBytes(UTF_8));
        assertFalse(LuminaMenu.show(activity));
        assertFalse(LuminaMenu.isOpen());
    }
}
