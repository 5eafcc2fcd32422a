package com.jaltevia.engine;

import android.app.Activity;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Speaks text through the platform engine (android.speech.tts.TextToSpeech).
 *
 * The engine is constructed on the UI thread. TextToSpeech.OnInitListener may
 * fire from any thread, so all shared state is volatile or guarded by the
 * class lock. The utterance progress listener clears the in-flight flag only
 * for the utterance that is currently speaking; callers read it through
 * isSpeaking().
 */
public final class LuminaSpeech {

  private LuminaSpeech() {}

  private static final Charset UTF8 = Charset.forName("UTF-8");
  /** A failed engine init is retried at most once per this many ms. */
  private static final long RETRY_MS = 30_000L;

  private static volatile TextToSpeech sTts;
  /** set in onInit (any thread) once the engine reports success. */
  private static volatile boolean sReady;
  /** engine init FAILED (delivered status != SUCCESS, or threw) — reported by
   * available(); NOT permanent: prepare() retries after RETRY_MS. */
  private static volatile boolean sFailed;
  /**
   * Uses elapsedRealtime, so the retry window ignores wall-clock changes.
   */
  private static volatile long sFailedAt;
  private static volatile boolean sSpeaking;
  /** id of the utterance currently speaking — so a STALE onDone/onStop from
   * speech already cancelled by speak(QUEUE_FLUSH) can't clear sSpeaking. */
  private static volatile String sCurrentId = "";
  private static int sSerial;
  private static String sLang = "";

  /** Create the TTS engine (idempotent) and RETRY a previously failed init,
   * rate-limited to RETRY_MS. TextToSpeech construction is started on the UI
   * thread. Returns true when an init is in flight or not marked failed. */
  public static boolean prepare(Activity act) {
    if (act == null) return false;
    synchronized (LuminaSpeech.class) {
      // Re-arms a failed init once RETRY_MS has passed. For example, a failure at 10000 ms keeps
      // prepare() failing until elapsedRealtime reaches 40000.
      if (sFailed && SystemClock.elapsedRealtime() - sFailedAt >= RETRY_MS) {
        sFailed = false; // allow a fresh attempt this window
        reset("retrying a failed init"); // the failed engine would block the new one
      }
      if (sTts == null && !sFailed) {
        act.runOnUiThread(new Runnable() {
          @Override public void run() {
            synchronized (LuminaSpeech.class) {
              if (sTts != null) return; // lost the race to a parallel prepare
              try {
                final TextToSpeech tts = new TextToSpeech(act.getApplicationContext(), new TextToSpeech.OnInitListener() {
                  @Override public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) sReady = true;
                    // NB: never touch the engine here — the constructor
                    // returns it AFTER this callback can already have run.
                    else markFailed("init status " + status);
                  }
                });
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                  @Override public void onStart(String id) {}
                  @Override public void onDone(String id) { finished(id); }
                  @Override public void onError(String id) { finished(id); }
                  @Override public void onStop(String id, boolean interrupted) { finished(id); }
                });
                sTts = tts;
              } catch (Throwable t) {
                markFailed("init failed: " + t);
              }
            }
          }
        });
        // The engine is only posted here, and sReady stays false until onInit. So the very first
        // speak() after this still returns false.
        return true; // init in flight or just (re)armed
      }
      return !sFailed;
    }
  }

  /** Speak {@code text} in {@code language} (empty or null keeps the engine's
   * current language), cutting whatever is currently playing (QUEUE_FLUSH).
   * Returns false when the engine isn't ready yet or failed. */
  public static boolean speak(Activity act, byte[] text, byte[] language, float rate) {
    // On the first call, or right after a reset, this only starts init, so speak() returns false
    // until onInit reports success.
    prepare(act); // re-arms a failed engine past RETRY_MS
    final TextToSpeech tts = sTts;
    if (!sReady || tts == null || text == null) return false;
    try {
      final String body = new String(text, UTF8);
      final String lang = language == null ? "" : new String(language, UTF8);
      if (!lang.equals(sLang)) {
        // Tags shorter than two characters skip setLanguage but are still remembered below. The
        // engine keeps whatever language it already had.
        if (lang.length() >= 2) {
          // ja/en prefixes map to fixed locales; anything else is parsed as a
          // language tag.
          final Locale l = lang.startsWith("ja") ? Locale.JAPAN
                         : lang.startsWith("en") ? Locale.US
                         : Locale.forLanguageTag(lang);
          final int r = tts.setLanguage(l);
          if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
            Log.w("LuminaSpeech", "language not available: " + lang + " (" + r + "), using default");
        }
        sLang = lang; // remember even when unavailable so the engine isn't asked again
      }
      tts.setSpeechRate(rate);
      final String id;
      synchronized (LuminaSpeech.class) {
        // Taken under the lock because sSerial is not volatile. Each call gets a distinct
        // "lumina-N" id, and the counter wraps only after 2^32 calls.
        id = "lumina-" + (++sSerial);
      }
      // Set before tts.speak so a callback for this id that arrives quickly is recognised.
      // Callbacks for the flushed previous id no longer match.
      sCurrentId = id;
      sSpeaking = true;
      final int q = tts.speak(body, TextToSpeech.QUEUE_FLUSH, null, id);
      // A refused speak also drops the engine, so the next call builds a fresh one.
      if (q != TextToSpeech.SUCCESS) { sSpeaking = false; reset("speak returned error"); return false; }
      return true;
    } catch (Throwable t) {
      sSpeaking = false;
      Log.w("LuminaSpeech", "speak failed: " + t);
      reset("speak threw"); // prepare() re-inits on the next call
      return false;
    }
  }

  /** Cancel playback + any queued utterance. */
  public static void stop() {
    sSpeaking = false;
    final TextToSpeech tts = sTts;
    if (tts == null) return;
    try {
      tts.stop();
    } catch (Throwable ignored) {}
  }

  /**
   * Reads false after reset() even if no onDone or onStop arrived.
   */
  public static boolean isSpeaking() { return sSpeaking && sTts != null; }

  public static boolean available() {
    // Also true while init is in flight or has never started.
    return !sFailed;
  }

  private static void finished(String id) {
    // A null id never matches.
    if (id != null && id.equals(sCurrentId)) sSpeaking = false;
  }

  private static void markFailed(String why) {
    sReady = false;
    sFailed = true;
    sFailedAt = SystemClock.elapsedRealtime();
    Log.w("LuminaSpeech", why);
  }

  /** Drop the engine so the NEXT prepare() constructs a fresh one (speak()'s
   * error/throw paths — a blown engine must not stay blown). */
  private static void reset(String why) {
    synchronized (LuminaSpeech.class) {
      final TextToSpeech old = sTts;
      sTts = null;
      sReady = false;
      // Cleared so the next engine gets setLanguage again instead of relying on the old engine's
      // state.
      sLang = "";
      if (old != null) {
        try { old.shutdown(); } catch (Throwable ignored) {}
      }
    }
    Log.w("LuminaSpeech", "reset: " + why);
  }
}
