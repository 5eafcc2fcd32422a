/*
 * Tests LuminaIme, which shows a hidden EditText in the Activity's content view and mirrors its
 * text and state into static values the engine reads. setUp clears the static field so that each
 * test's first show() builds a field in its own Activity. The length limit cuts the text, and 0
 * leaves it uncut. Enter and Done accept, Back cancels, hide keeps text and state, and refocus
 * shows the field again.
 */
package com.jaltevia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LuminaImeTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The field lives as long as the process; each test has a new Activity.
        Statics.set(LuminaIme.class, "sEdit", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** show() as the engine calls it, then the hidden field that it added. */
    private EditText show(String text, int maxLength) {
        LuminaIme.show(activity, text, maxLength);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The field show() added is the content view's last child.
        return (EditText) content.getChildAt(content.getChildCount() - 1);
    }

    private static void key(View view, int keyCode) {
        // A full key press: down, then up.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void typedTextIsMirroredAndDoneAcceptsIt() {
        EditText edit = show("Ren", 6);
        assertTrue(edit.hasFocus());
        assertEquals("Ren", LuminaIme.getText());
        assertEquals(LuminaIme.STATE_EDITING, LuminaIme.getState());

        edit.getText().append("ji Kanda");
        // "Ren" plus "ji Kanda" is "Renji Kanda", 11 characters, cut to the limit of 6 as "Renji
        // ".
        assertEquals("Renji ", LuminaIme.getText());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(LuminaIme.STATE_ACCEPTED, LuminaIme.getState());
        assertEquals("Renji ", LuminaIme.getText());
    }

    @Test
    public void enterAcceptsBackCancelsAndHideKeepsTheResult() {
        // A limit of 0 does not cut, as "Mioko" later shows.
        EditText edit = show("Mio", 0);
        key(edit, KeyEvent.KEYCODE_ENTER);
        assertEquals(LuminaIme.STATE_ACCEPTED, LuminaIme.getState());

        // Back to editing so that the Back key's effect can be seen on its own.
        LuminaIme.setState(LuminaIme.STATE_EDITING);
        edit.getText().append("ko");
        key(edit, KeyEvent.KEYCODE_BACK);
        assertEquals(LuminaIme.STATE_CANCELED, LuminaIme.getState());

        LuminaIme.hide(activity);
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertEquals("Mioko", LuminaIme.getText());
        assertEquals(LuminaIme.STATE_CANCELED, LuminaIme.getState());

        LuminaIme.refocus(activity);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertTrue(edit.hasFocus());
        // A new show() reuses the field with the new text and limit.
        assertEquals(edit, show("Sakuraba", 4));
        assertEquals("Saku", LuminaIme.getText());
        assertEquals(LuminaIme.STATE_EDITING, LuminaIme.getState());
    }

    @Test
    public void showInARecreatedActivityPutsTheFieldInItsWindow() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        EditText old = show("Aoi", 0);
        // The recreated Activity has a new window, so show() has to add a new field to it instead
        // of reusing the old one.
        activity = controller.recreate().get();
        EditText edit = show("Aoi", 0);
        assertNotSame(old, edit);
        assertTrue(edit.hasFocus());
        edit.getText().append("ba");
        assertEquals("Aoiba", LuminaIme.getText());
    }
}
