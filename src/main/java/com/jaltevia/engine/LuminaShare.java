/*
 * Copies UTF-8 text to the clipboard or sends it through the share chooser, for callers on any
 * thread. Each call decodes and clips the text, posts the work to the UI thread, then waits up to
 * WAIT_MS on a latch. The UI runnable records success in a one-element array that the waiter reads
 * once the latch opens. A timeout or an interrupt reports true even though the UI work may still
 * fail later.
 */
package com.jaltevia.engine;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * LuminaShare — テキストのコピー(クリップボード)/ 共有(Android の
 * 共有シート)を行うブリッジ。
 *
 * 処理は UI スレッドで行い、呼び出し側はその完了を短時間だけ待って結果を得る。
 *
 * 内容が長すぎる場合は末尾 MAX_CHARS 文字に丸める(失うのは先頭側)。
 */
public final class LuminaShare {
    private LuminaShare() {}

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Intent に収める本文の上限(文字) */
    private static final int MAX_CHARS = 200_000;
    /** UI スレッドの応答待ち(超えたら成功扱いで進める) */
    private static final long WAIT_MS = 1500;

    /** テキストをクリップボードへ */
    public static boolean copyText(final Activity act, byte[] textUtf8) {
        // A null activity or null text fails at once without posting.
        if (act == null || textUtf8 == null) return false;
        final String text = clip(new String(textUtf8, UTF8));
        // A one-element array lets the anonymous runnable hand its result back to this thread.
        final boolean[] ok = {false};
        final CountDownLatch done = new CountDownLatch(1);
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager)
                            act.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("LUMINA", text));
                        ok[0] = true;
                    }
                } catch (Throwable t) {
                    Log.w("LuminaShare", "copyText failed: " + t);
                } finally {
                    // Counting down in finally opens the latch even when the work throws, so the
                    // caller does not wait out the full timeout.
                    done.countDown();
                }
            }
        });
        return await(done, ok);
    }

    /** テキストを共有シートで送出。subject は件名・タイトル */
    public static boolean shareText(final Activity act, byte[] subjectUtf8,
                                    byte[] textUtf8) {
        if (act == null || textUtf8 == null) return false;
        // A null subject becomes an empty string.
        final String subject = subjectUtf8 != null
                ? new String(subjectUtf8, UTF8) : "";
        final String text = clip(new String(textUtf8, UTF8));
        final boolean[] ok = {false};
        final CountDownLatch done = new CountDownLatch(1);
        // The subject is empty when none is given. The same text is used as subject, title and
        // chooser title.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, subject);
                    send.putExtra(Intent.EXTRA_TITLE, subject);
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    // chooser で包む
                    act.startActivity(Intent.createChooser(send, subject));
                    ok[0] = true;
                } catch (Throwable t) {
                    Log.w("LuminaShare", "shareText failed: " + t);
                } finally {
                    done.countDown();
                }
            }
        });
        return await(done, ok);
    }

    /** 末尾 MAX_CHARS に丸める(超過時は先頭に「…」印) */
    private static String clip(String s) {
        if (s.length() <= MAX_CHARS) return s;
        // Example: a text of 200_005 chars gives cut 5; if index 5 is a low surrogate, cut becomes
        // 6 so the pair is not split. The result is "…\n" plus the last 200_000 or 199_999 chars.
        int cut = s.length() - MAX_CHARS;
        if (Character.isLowSurrogate(s.charAt(cut))) cut++; // サロゲートペアの途中で切らない
        return "…\n" + s.substring(cut);
    }

    /** UI の応答待ち。時間内に終われば結果を、超えたら成功扱い(true)で進める */
    private static boolean await(CountDownLatch done, boolean[] ok) {
        try {
            // A timeout is treated as success.
            if (!done.await(WAIT_MS, TimeUnit.MILLISECONDS)) return true;
        } catch (InterruptedException e) {
            // Restoring the interrupt flag leaves it visible to the caller.
            Thread.currentThread().interrupt();
            return true; // 割り込み時も成功扱い
        }
        // The latch makes the runnable's write visible here once await() returns true.
        return ok[0];
    }
}
