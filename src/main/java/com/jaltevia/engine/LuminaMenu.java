/*
 * Holds a command-menu tree given as JSON bytes and shows it as a chain of Android list dialogs,
 * one level at a time. build() and setChecks() only store raw JSON strings. show() prunes the tree
 * with filter() on the caller's thread, marks the menu open and posts openLevel() to the UI
 * thread. Each level replaces the previous dialog; entering a submenu pushes the current node onto
 * a path list, and Back or the back key pops it through goUp(). A chosen leaf's command name goes
 * into a concurrent queue that take() drains, and finish() drops the dialog and clears the open
 * flag.
 */
package com.jaltevia.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android 版ゲーム内メニュー。
 *
 * 渡されたメニュー木(JSON)から不要な項目を除き、選択ダイアログとして
 * 表示する。選ばれたコマンド名はキューに積まれ、take() で取り出される。
 *
 * 階層はダイアログの遷移で表現する:
 * サブメニューへ入るとダイアログを開き直し、タイトル=今の位置、戻る=上の階層。
 */
public final class LuminaMenu {

    private LuminaMenu() {}

    /**
     * Stays null until build() is called, and show() refuses to open while it is null; volatile
     * because build() and show() may run on different threads.
     */
    private static volatile String sTree = null;            // build() 後の木 JSON
    /**
     * Parsed again each time a level opens; the default "{}" and any malformed JSON both give an
     * empty object, so no leaf gets a check mark.
     */
    private static volatile String sChecks = "{}";          // {name:0|1}
    /**
     * Set in show() before the UI-thread post, so a second show() before the dialog appears
     * returns false; only finish() clears it.
     */
    private static volatile boolean sOpen = false;
    /**
     * Filled by click handlers on the UI thread and polled by take() from the engine's thread,
     * hence the lock-free concurrent queue.
     */
    private static final ConcurrentLinkedQueue<String> sPicked = new ConcurrentLinkedQueue<>();
    /**
     * Touched only inside UI-thread code paths, so it is not volatile.
     */
    private static AlertDialog sDialog;                     // 現在表示中(UI スレッドのみ)

    /** 読み込まれたコマンドメニュー木(JSON)を登録 */
    public static void build(byte[] json) {
        // Parsing is deferred to show(); malformed JSON makes show() return false rather than
        // failing here.
        sTree = new String(json, UTF8);
    }

    /** 各チェック項目の状態(JSON)を更新 */
    public static void setChecks(byte[] json) {
        sChecks = new String(json, UTF8);
    }

    /** メニュー表示中か */
    public static boolean isOpen() {
        return sOpen;
    }

    /** 選ばれたコマンド名を1件取り出す(なければ null) */
    public static String take() {
        return sPicked.poll();
    }

    /** 表示しないコマンド名のパターン */
    private static final Pattern[] HIDE = {
        Pattern.compile("^screen\\.size\\."),
        Pattern.compile("^screen\\.window$"),
        Pattern.compile("^screen\\.fullscreen"),
        Pattern.compile("^screen\\.split\\."),
        Pattern.compile("^screen\\.topmost\\."),
        Pattern.compile("^file\\.openSaveFolder$"),
        Pattern.compile("^debug\\.showlog$"),
        Pattern.compile("^font_settings$"),
    };

    private static boolean ja() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    /**
     * find() with patterns anchored by ^ makes most entries prefix rules: "screen.size.1280" and
     * "screen.fullscreenX" are hidden, while "screen.window" is hidden only as an exact match
     * because of its $.
     */
    private static boolean hidden(String a) {
        for (Pattern p : HIDE) {
            if (p.matcher(a).find()) return true;
        }
        return false;
    }

    /** 隠し項目・s が 0 でない項目・空のサブメニューを再帰的に除いた JSON を返す */
    private static JSONObject filter(JSONObject node) throws Exception {
        // Output nodes keep only "t" and "a" for leaves and "t" and "k" for submenus; every other
        // field is dropped.
        JSONArray kept = new JSONArray();
        JSONArray kids = node.optJSONArray("k");
        if (kids != null) {
            for (int i = 0; i < kids.length(); i++) {
                JSONObject c = kids.optJSONObject(i);
                // A missing "s" counts as 0, so only entries that carry a nonzero "s" are skipped.
                if (c == null || c.optInt("s", 0) != 0) continue;
                // The presence of "a" alone makes a child a leaf, even if it also has "k".
                if (c.has("a")) {
                    if (hidden(c.optString("a", ""))) continue;
                    JSONObject leaf = new JSONObject();
                    leaf.put("t", c.optString("t", ""));
                    leaf.put("a", c.optString("a", ""));
                    kept.put(leaf);
                } else {
                    // Recursion means a branch whose leaves are all hidden disappears, and so does
                    // every parent left empty by that.
                    JSONObject sub = filter(c);
                    JSONArray sk = sub.optJSONArray("k");
                    if (sk != null && sk.length() > 0) kept.put(sub);
                }
            }
        }
        // The result always has a "k" array, possibly empty, which show() relies on to reject an
        // empty menu.
        JSONObject out = new JSONObject();
        out.put("t", node.optString("t", ""));
        out.put("k", kept);
        return out;
    }

    /** "label \t value" のラベル側だけを取り出し、アクセラレータ
     *  記号(&X, (&X))を外す */
    private static String label(String t) {
        // Example: "&Save\tCtrl+S" is cut at the tab to "&Save" and becomes "Save"; "保存(&S)" loses
        // "(&S)" in the first replace; "&&" becomes "&" in the second.
        int tab = t.indexOf('\t');
        String s = tab >= 0 ? t.substring(0, tab) : t;
        return s.replaceAll("\\(&[^)]\\)", "").replaceAll("&(.)", "$1").trim();
    }

    /**
     * メニュー表示を要求する(表示自体は UI スレッドで行う)。
     *
     * @return 開いたら true
     */
    public static boolean show(final Activity activity) {
        final String tree = sTree;
        if (activity == null || tree == null || sOpen) return false;
        final JSONObject root;
        try {
            // Parsing and filtering happen before sOpen is set, so any failure returns false and
            // leaves the menu closable and reopenable.
            root = filter(new JSONObject(tree));
        } catch (Exception e) {
            return false;
        }
        JSONArray kids = root.optJSONArray("k");
        // A tree that filtering empties opens nothing.
        if (kids == null || kids.length() == 0) return false;
        sOpen = true;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    openLevel(activity, root, new ArrayList<JSONObject>());
                } catch (Exception e) {
                    // Resetting through finish() keeps a failed level from leaving sOpen stuck at
                    // true.
                    finish();
                }
            }
        });
        return true;
    }

    /** メニューを閉じる(処理は UI スレッドで行う) */
    public static void close(final Activity activity) {
        // sOpen is read on the caller's thread; when the menu is already closed, nothing is
        // posted.
        if (activity == null || !sOpen) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                finish();
            }
        });
    }

    /** node の子を1階層分ダイアログで表示する(path は上位階層の並び) */
    private static void openLevel(final Activity activity, final JSONObject node,
                                  final ArrayList<JSONObject> path) {
        // dismissCurrent() removes the cancel listener first, so replacing one level with the next
        // does not run finish() and close the whole menu.
        dismissCurrent();
        // チェック状態は開くたびに取り直す
        JSONObject checks;
        try {
            checks = new JSONObject(sChecks);
        } catch (Exception e) {
            checks = new JSONObject();
        }
        JSONArray kids = node.optJSONArray("k");
        final ArrayList<JSONObject> items = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; kids != null && i < kids.length(); i++) {
            JSONObject c = kids.optJSONObject(i);
            if (c == null) continue;
            String text = label(c.optString("t", ""));
            // Submenus get a trailing arrow; a leaf whose command name is a key in the checks gets
            // ● for a nonzero value and ○ otherwise.
            if (c.has("k")) {
                text += "  ›";
            } else if (checks.has(c.optString("a", ""))) {
                text = (checks.optInt(c.optString("a", ""), 0) != 0 ? "●" : "○") + "  " + text;
            }
            // items and labels stay index-aligned, so the click index "which" maps straight back
            // to its node.
            items.add(c);
            labels.add(text);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        b.setTitle(path.isEmpty() ? (ja() ? "メニュー" : "Menu")
                                  : label(node.optString("t", "")));
        b.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                if (which < 0 || which >= items.size()) return;
                JSONObject c = items.get(which);
                if (c.has("k")) {
                    // A fresh copy keeps each open level's listeners bound to their own path,
                    // since goUp() also copies rather than mutates.
                    ArrayList<JSONObject> up = new ArrayList<>(path);
                    up.add(node);
                    openLevel(activity, c, up);
                } else {
                    String cmd = c.optString("a", "");
                    // An empty command name is not queued, but the menu still closes.
                    if (cmd.length() > 0) sPicked.add(cmd);
                    finish();
                }
            }
        });
        // The root level offers Close; deeper levels offer Back, which reopens the parent.
        if (path.isEmpty()) {
            b.setNegativeButton(ja() ? "閉じる" : "Close",
                    new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    finish();
                }
            });
        } else {
            b.setNegativeButton(ja() ? "戻る" : "Back",
                    new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    goUp(activity, path);
                }
            });
        }
        // Cancel, for example a touch outside, closes the whole menu, unlike Back, which goes up
        // one level.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) {
                finish();
            }
        });
        // 戻るキーの1回押しで1階層だけ戻る(受け取った戻るキーは常に消費する)
        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Other keys are not consumed, so the dialog handles them normally.
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Acting only on an uncanceled ACTION_UP steps once per press, and returning true
                // for both down and up keeps the dialog's own back handling from cancelling the
                // menu.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (path.isEmpty()) finish();
                    else goUp(activity, path);
                }
                return true;
            }
        });
        sDialog = b.create();
        // 外側タップでキャンセル(onCancel でメニュー全体を閉じる)
        sDialog.setCanceledOnTouchOutside(true);
        sDialog.show();
    }

    /** 親の階層へ1つ戻る */
    private static void goUp(final Activity activity, final ArrayList<JSONObject> path) {
        // The last path entry is the parent node and the rest is its own path: at level B with
        // path [root, A], goUp opens A with path [root].
        ArrayList<JSONObject> up = new ArrayList<>(path);
        openLevel(activity, up.remove(up.size() - 1), up);
    }

    private static void dismissCurrent() {
        if (sDialog != null) {
            AlertDialog d = sDialog;
            sDialog = null;
            try {
                d.setOnCancelListener(null);
                d.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every way of leaving the menu ends here, which is what lets show() open it again.
     */
    private static void finish() {
        dismissCurrent();
        sOpen = false;
    }

    /**
     * Used to decode the byte arrays given to build() and setChecks().
     */
    private static final Charset UTF8 =
            Charset.forName("UTF-8");
}
