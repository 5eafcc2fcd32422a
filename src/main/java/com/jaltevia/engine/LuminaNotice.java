/*
 * Shows one modal alert that tells the player the game data is missing or unreadable. sShown is
 * set by the first call that has an activity and is never cleared, so any later call to either
 * method returns false without showing anything. The dialog is built on the UI thread and cannot
 * be cancelled, so it ends through its button. sClosed turns true when the button is pressed, when
 * the dialog is dismissed, or when building it throws; callers poll isClosed() to know when to go
 * on.
 */
package com.jaltevia.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.Locale;

/**
 * LuminaNotice — 致命的な問題をプレイヤーに伝える通知ダイアログ。
 *
 * ダイアログは Activity 上に出し、キャンセル不可で「閉じる」を押すまで消さない。
 * 閉じられたかは isClosed() で確認できる。
 *
 * 単発: 何度呼ばれても 1 回だけ出す。
 */
public final class LuminaNotice {
    private LuminaNotice() {}

    /**
     * Shared by both show methods.
     */
    private static volatile boolean sShown = false;   // 二重表示防止
    /**
     * Read from the caller's thread while the UI thread writes it, hence volatile.
     */
    private static volatile boolean sClosed = false;  // ユーザーが閉じた

    /**
     * 「ゲームのデータが見つからない」ダイアログを表示する。
     * @return 表示を開始できたら true(未表示かつ Activity がある場合)。
     */
    public static boolean showMissingGameData(final Activity a) {
        if (a == null || sShown) return false;
        // Set before posting, so later calls are refused even while the dialog is still pending.
        sShown = true;
        sClosed = false;

        // The message language follows the default locale: Japanese for "ja", English for every
        // other language.
        final boolean ja = "ja".equals(Locale.getDefault().getLanguage());
        final String title = "LUMINA";
        final String body = ja
            ? "ゲームのデータ（GameData）が見つからないため、起動できません。\n"
                + "アプリを入れ直してください。\n\n"
                + "（制作者へ: これはエンジンのひな形のままです。"
                + "ReleaseBuilder でゲームのデータを入れた APK を作ってください。）"
            : "The game data (GameData) was not found, so the game cannot start.\n"
                + "Please reinstall the app.\n\n"
                + "(For the creator: this is the engine template as it is. "
                + "Make the APK with ReleaseBuilder so that it contains the game data.)";
        final String ok = ja ? "閉じる" : "Close";

        showDialog(a, title, body, ok);
        return true;
    }

    /**
     * 「ゲームのデータを開けない・読めない」ダイアログを、渡された文言で表示する。
     * タイトルはアプリ名(取れなければ "LUMINA")。
     */
    public static boolean showUnreadableGameData(final Activity a,
                                                 final String bodyJa, final String bodyEn,
                                                 final String okJa, final String okEn) {
        if (a == null || sShown) return false;
        sShown = true;
        sClosed = false;
        final boolean ja = "ja".equals(Locale.getDefault().getLanguage());
        String title = "LUMINA";
        try {
            // The app's label is preferred as the title; any failure keeps "LUMINA".
            CharSequence lab = a.getApplicationInfo().loadLabel(a.getPackageManager());
            if (lab != null && lab.length() > 0) title = lab.toString();
        } catch (Throwable ignored) {}
        showDialog(a, title, ja ? bodyJa : bodyEn, ja ? okJa : okEn);
        return true;
    }

    private static void showDialog(final Activity a, final String title,
                                   final String body, final String ok) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // setCancelable(false) ignores the back key and outside touches, so only the
                    // button closes the dialog.
                    AlertDialog dlg = new AlertDialog.Builder(a)
                        .setTitle(title)
                        .setMessage(body)
                        .setCancelable(false)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                // The dismiss listener below also sets this flag, so a dismissal
                                // that does not go through the button still counts as closed.
                                sClosed = true;
                            }
                        })
                        .create();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            sClosed = true;
                        }
                    });
                    dlg.show();
                } catch (Throwable t) {
                    Log.w("LuminaNotice", "show failed: " + t);
                    // Marking the dialog closed keeps a caller polling isClosed() from waiting
                    // forever.
                    sClosed = true; // 表示できなくても閉じた扱いにする
                }
            }
        });
    }

    /** 既にユーザーがダイアログを閉じたか */
    public static boolean isClosed() {
        return sClosed;
    }
}
