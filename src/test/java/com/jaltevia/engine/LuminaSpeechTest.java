/*
 * Robolectric tests for LuminaSpeech, a text-to-speech wrapper whose state lives in static fields.
 * prepare() creates an engine, and speak() succeeds only after that engine's init has reported
 * success. isSpeaking() is set by speak() and cleared once the main looper has run its pending
 * work or stop() is called. The tests drive the shadow engine by hand: they fire its init listener
 * themselves and advance the looper, including 30 seconds of looper time for the retry after a
 * failed init.
 */
package com.jaltevia.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class LuminaSpeechTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The engine lives as long as the process: each test starts without one.
        Statics.set(LuminaSpeech.class, "sTts", null);
        // These names and types must match LuminaSpeech's fields. A rename makes getDeclaredField
        // throw and a wrong type makes set throw, so every test here fails in setUp.
        Statics.set(LuminaSpeech.class, "sReady", false);
        Statics.set(LuminaSpeech.class, "sFailed", false);
        Statics.set(LuminaSpeech.class, "sLang", "");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static ShadowTextToSpeech engine() {
        // This is always the most recently built engine, so after a retry it is the new one rather
        // than the failed one.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private boolean speak(String text, String language) {
        return LuminaSpeech.speak(activity, text.getBytes(UTF_8), language.getBytes(UTF_8), 1.5f);
    }

    @Test
    public void speaksOnceReadyUntilTheUtteranceEnds() {
        assertTrue(LuminaSpeech.prepare(activity));
        // Until init reports, speak refuses the text instead of queueing it.
        assertFalse(speak("こんにちは", "ja"));
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertTrue(speak("こんにちは", "ja"));
        assertEquals("こんにちは", engine().getLastSpokenText());
        // Bare codes map to country locales: ja becomes Locale.JAPAN and en becomes Locale.US.
        assertEquals(Locale.JAPAN, engine().getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        assertTrue(LuminaSpeech.isSpeaking());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LuminaSpeech.isSpeaking());

        assertTrue(speak("Hello", "en"));
        assertEquals(Locale.US, engine().getCurrentLanguage());
        LuminaSpeech.stop();
        // stop() must clear isSpeaking at once, without waiting for any looper callback.
        assertTrue(engine().isStopped());
        assertFalse(LuminaSpeech.isSpeaking());
    }

    @Test
    public void staleUtteranceEndDoesNotClearTheCurrentOne() {
        LuminaSpeech.prepare(activity);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speak("one", ""));
        // The test expects this end, reported for an utterance id other than the current one, to
        // be ignored.
        engine().getUtteranceProgressListener().onStop("lumina-0", true);
        assertTrue(LuminaSpeech.isSpeaking());
    }

    @Test
    public void failedInitIsRetriedAfterThirtySeconds() {
        assertTrue(LuminaSpeech.prepare(activity));
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // After ERROR, prepare() refuses instead of building a new engine right away, and
        // available() and speak() report false.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(LuminaSpeech.available());
        assertFalse(LuminaSpeech.prepare(activity));
        assertFalse(speak("hello", "en"));

        // Advancing the looper clock by 30 seconds lets the retry fire; prepare() then builds a
        // fresh engine, as assertNotSame confirms.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertTrue(LuminaSpeech.prepare(activity));
        assertTrue(LuminaSpeech.available());
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speak("hello", "en"));
    }
}
