/*
 * Overlays a SurfaceView on the activity's content and exposes its Surface as a movie output
 * target. show() clears the published surface and size, then on the UI thread scales logical
 * coordinates to the decor view, places the view and records the wanted buffer size. SurfaceHolder
 * callbacks publish the surface and its actual buffer size from the UI thread. Callers poll
 * readySurface(), which returns the surface only once the buffer matches the wanted size, or
 * anySurface() for any valid one. hide() detaches the view, but the view object is kept and reused
 * while the activity stays the same.
 */
package com.jaltevia.engine;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * LuminaMovieSurface — Android 版のムービー再生用サーフェス。
 *
 * ゲーム画面の上に SurfaceView を重ね、その Surface をムービー出力先として
 * 提供する。
 */
public final class LuminaMovieSurface {
    private LuminaMovieSurface() {}

    /**
     * Written by the UI-thread surface callbacks and read by the polling thread, hence volatile.
     */
    private static volatile Surface sSurface;
    /**
     * Read and written only inside UI-thread runnables.
     */
    private static SurfaceView sView;
    // surfaceChanged で届いた実バッファ寸法(未知なら 0)
    private static volatile int sSurfaceW = 0, sSurfaceH = 0;
    // show() が要求したバッファ寸法。readySurface() は実バッファがこれに一致
    // する時だけ非 null を返す。
    private static volatile int sWantW = 0, sWantH = 0;

    /**
     * 論理座標 (x, y)・論理寸法 w×h(referenceW×referenceH 基準)の位置に
     * サーフェスを表示する。ウィンドウ寸法に合わせて拡縮した位置・寸法で置く。
     */
    public static boolean show(final Activity a, final int x, final int y,
            final int w, final int h, final int referenceW, final int referenceH) {
        // Invalid sizes are rejected before anything is posted.
        if (a == null || w <= 0 || h <= 0) return false;
        // Clearing here makes readySurface() return null until the new placement's buffer is
        // confirmed.
        sSurface = null;
        sSurfaceW = 0; sSurfaceH = 0; // 前回の古いバッファ寸法を使わせない
        a.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    View decor = a.getWindow().getDecorView();
                    int winW = decor.getWidth();
                    int winH = decor.getHeight();
                    // Example: reference 1280x720 and window 1920x1080 give sx = sy = 1.5, so a
                    // logical rectangle at (100,50) sized 640x360 lands at (150,75) sized 960x540;
                    // a zero reference or window size falls back to scale 1.
                    float sx = (referenceW > 0 && winW > 0) ? (float) winW / referenceW : 1.0f;
                    float sy = (referenceH > 0 && winH > 0) ? (float) winH / referenceH : 1.0f;
                    int px = Math.round(x * sx);
                    int py = Math.round(y * sy);
                    // Keeps a tiny scaled size at least 1 pixel, so the layout never gets a zero
                    // size.
                    int pw = Math.max(1, Math.round(w * sx));
                    int ph = Math.max(1, Math.round(h * sy));

                    // コンテンツ領域のウィンドウ内座標を引いて、その領域基準の座標へ変換する。
                    View content = a.findViewById(android.R.id.content);
                    int[] cloc = new int[2];
                    if (content != null) content.getLocationInWindow(cloc);
                    else { cloc[0] = 0; cloc[1] = 0; }
                    // readySurface() compares the real buffer against these values.
                    sWantW = pw; sWantH = ph;
                    FrameLayout.LayoutParams lp =
                            new FrameLayout.LayoutParams(pw, ph);
                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                    lp.leftMargin = px - cloc[0];
                    lp.topMargin = py - cloc[1];

                    // Created once per Activity and reused. The callback is registered only at
                    // creation.
                    if (sView == null || sView.getContext() != a) {
                        // A new view is made when none exists or the old one belongs to another
                        // activity; z-order on top puts the surface above the window's own
                        // content.
                        sView = new SurfaceView(a);
                        sView.setZOrderOnTop(true);
                        sView.setFocusable(false);
                        sView.getHolder().addCallback(new SurfaceHolder.Callback() {
                            public void surfaceCreated(SurfaceHolder holder) {
                                // バッファ寸法は surfaceChanged が来るまで未知
                                sSurfaceW = 0; sSurfaceH = 0;
                                sSurface = holder.getSurface();
                            }
                            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                                // Only this callback reports the real buffer size, which
                                // readySurface() needs before it returns the surface.
                                sSurfaceW = w; sSurfaceH = h;
                                sSurface = holder.getSurface();
                            }
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                sSurface = null;
                                sSurfaceW = 0; sSurfaceH = 0;
                            }
                        });
                    }
                    // The first placement adds the view with the computed layout params.
                    if (sView.getParent() == null) {
                        a.addContentView(sView, lp);
                    } else {
                        // 既に追加済みなら位置と寸法だけ更新する
                        sView.setLayoutParams(lp);
                        // An unchanged buffer size brings no surface callback, so the live
                        // surface is taken back here.
                        SurfaceHolder holder = sView.getHolder();
                        Surface live = holder.getSurface();
                        Rect frame = holder.getSurfaceFrame();
                        if (live != null && live.isValid()
                                && frame.width() == pw && frame.height() == ph) {
                            // The live buffer already has the wanted size, so it is republished
                            // directly.
                            sSurfaceW = pw; sSurfaceH = ph;
                            sSurface = live;
                        }
                    }
                    sView.setVisibility(View.VISIBLE);
                    Log.i("LuminaMovieSurface",
                        "show " + pw + "x" + ph + " at " + px + "," + py +
                        " (window " + winW + "x" + winH + ")");
                } catch (Throwable t) {
                    Log.w("LuminaMovieSurface", "show failed: " + t);
                }
            }
        });
        // Returns true as soon as the work is posted; a failure on the UI thread is only logged.
        return true;
    }

    /** 寸法を問わず、有効なサーフェスがあれば返す(なければ null) */
    public static Surface anySurface() {
        Surface s = sSurface;
        if (s == null || !s.isValid()) return null;
        return s;
    }

    /**
     * サーフェスが有効かつ実バッファが要求寸法に一致する時だけ Surface
     * を返す(それ以外は null)。
     */
    public static Surface readySurface() {
        Surface s = sSurface;
        if (s == null || !s.isValid()) return null;
        // Example: wanted 960x540 while the buffer still reports 1280x720 gives null until
        // surfaceChanged brings the matching size.
        return (sSurfaceW != sWantW || sSurfaceH != sWantH) ? null : s;
    }

    /** ビューを親から外す。 */
    public static void hide(final Activity a) {
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Only the view is detached; sView is kept, so a later show() for the same
                    // activity re-adds it.
                    if (sView != null && sView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) sView.getParent()).removeView(sView);
                    }
                } catch (Throwable t) {
                    Log.w("LuminaMovieSurface", "hide failed: " + t);
                }
            }
        });
    }
}
