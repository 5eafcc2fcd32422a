/*
 * Robolectric tests for LuminaShare, which takes its text as UTF-8 bytes. copyText must put that
 * text on the system clipboard, keeping only the tail of overlong text behind an ellipsis line.
 * shareText must launch a chooser around a plain-text ACTION_SEND. Each test reads the result back
 * from the clipboard or from the next intent the activity started.
 */
package com.jaltevia.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuminaShareTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can serve as a live
        // Context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // If nothing was copied, getPrimaryClip is null and this line throws, which fails the
        // test.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        assertTrue(LuminaShare.copyText(activity, "セーブ 3: 第2章".getBytes(UTF_8)));
        assertEquals("セーブ 3: 第2章", clipboard());
    }

    @Test
    public void overlongTextKeepsItsTailWithoutSplittingAPair() {
        StringBuilder text = new StringBuilder("HEAD");
        for (int i = 0; i < 199_997; i++) {
            text.append('x');
        }
        assertTrue(LuminaShare.copyText(activity, (text + "END").getBytes(UTF_8)));
        String kept = clipboard();
        // After the ellipsis line, 199,997 x's plus END make exactly 200,000 of the 200,004
        // characters given, so only HEAD is dropped.
        assertEquals("…\n" + text.substring(4) + "END", kept);

        // The cut would fall inside the emoji: the whole pair goes.
        assertTrue(LuminaShare.copyText(activity, ("😀" + text.substring(4) + "END").getBytes(UTF_8)));
        // The emoji is two UTF-16 chars, and both are dropped so that no lone surrogate starts the
        // clip.
        assertEquals("…\n" + text.substring(4) + "END", clipboard());
    }

    @Test
    public void shareOpensAChooserAroundSend() {
        assertTrue(LuminaShare.shareText(activity, "Lumina".getBytes(UTF_8), "Chapter 2 cleared".getBytes(UTF_8)));
        // Pops the intent that shareText started; null would mean that nothing was launched.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Lumina", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The title goes both on the chooser and into the send intent's subject.
        assertEquals("Lumina", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Chapter 2 cleared", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
