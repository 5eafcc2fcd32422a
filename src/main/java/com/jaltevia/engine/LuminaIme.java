/*
 * Runs a hidden text-entry field for a caller that polls from another thread. show(), refocus()
 * and hide() each post their work to the UI thread. There show() creates or reuses one invisible
 * EditText per Activity and raises the soft keyboard. The field's listeners write the typed text
 * and the accept or cancel outcome into volatile fields, which getText() and getState() return.
 * The caller may reset the state with setState(), and hide() drops the keyboard without clearing
 * the text or state.
 */
package com.jaltevia.engine;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Hidden keyboard-capture EditText for typed text input: one
 * persistent 1x1 transparent EditText that takes focus and raises the
 * soft keyboard on show(). The caller polls {@link #getText()} and
 * {@link #getState()}.
 */
public final class LuminaIme {

    /**
     * Set to editing by show(); set to accepted by the Done, Go or null editor action or an Enter
     * key release; set to canceled by a Back key release.
     */
    public static final int STATE_EDITING = 0;
    public static final int STATE_ACCEPTED = 1;
    public static final int STATE_CANCELED = 2;

    /**
     * Read and written only inside the UI-thread runnables, so it needs no volatile.
     */
    private static EditText sEdit;
    // Written by the IME callbacks set up in show(), read by the
    // polling side.
    private static volatile String sText = "";
    private static volatile int sState = STATE_EDITING;

    private LuminaIme() {}

    public static void show(Activity activity, String initialText, int maxLength) {
        // Set on the calling thread before posting, so a poll right after show() already sees
        // editing and the new text rather than the last result.
        sText = initialText == null ? "" : initialText;
        sState = STATE_EDITING;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An instance tied to an earlier Activity is replaced, and the old one stays in
                // that Activity's view tree.
                if (sEdit == null || sEdit.getContext() != activity) {
                    // Created in the Activity passed to show(), and again when the Activity is
                    // recreated; later calls with the same Activity reuse it.
                    sEdit = new EditText(activity);
                    // Zero alpha, no background and no cursor hide the field while it can still
                    // take focus and keyboard input.
                    sEdit.setAlpha(0f);
                    sEdit.setBackground(null);
                    sEdit.setCursorVisible(false);
                    sEdit.setSingleLine(true);
                    sEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // 1x1 field anchored at the top-start corner.
                    FrameLayout.LayoutParams lp =
                            new FrameLayout.LayoutParams(1, 1);
                    lp.gravity = Gravity.TOP | Gravity.START;
                    activity.addContentView(sEdit, lp);
                    sEdit.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        // Fires for setText() in show() too, so sText also tracks the text as
                        // loaded there.
                        @Override public void afterTextChanged(Editable s) {
                            sText = s.toString();
                        }
                    });
                    sEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || actionId == EditorInfo.IME_ACTION_GO
                                    || actionId == EditorInfo.IME_NULL) {
                                // Captures the text at the moment of acceptance, so the caller
                                // reads it together with the accepted state.
                                sText = v.getText().toString();
                                sState = STATE_ACCEPTED;
                                return true;
                            }
                            return false;
                        }
                    });
                    sEdit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Acting only on the key release makes one press change the state
                            // once.
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getAction() == KeyEvent.ACTION_UP) {
                                sState = STATE_CANCELED;
                                return true;
                            }
                            // Enter accepts, like the editor action.
                            if (keyCode == KeyEvent.KEYCODE_ENTER
                                    && event.getAction() == KeyEvent.ACTION_UP) {
                                sText = ((EditText) v).getText().toString();
                                sState = STATE_ACCEPTED;
                                return true;
                            }
                            return false;
                        }
                    });
                }
                // Re-apply every call: the same persistent EditText
                // serves every show().
                sEdit.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(maxLength > 0 ? maxLength : 255)
                });
                // setText() runs through the length filter, so too-long initial text is cut and
                // the watcher stores the cut text. With maxLength 0 the cap is 255, and a
                // 300-character initial text becomes 255 characters in sText.
                sEdit.setVisibility(View.VISIBLE);
                sEdit.setText(sText);
                // Places the cursor after the last character, so typing appends.
                sEdit.setSelection(sEdit.getText().length());
                // Focusability is set again on every call before focus is requested.
                sEdit.setFocusable(true);
                sEdit.setFocusableInTouchMode(true);
                sEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(sEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    // Focuses the existing field again and re-raises the keyboard.
    public static void refocus(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing before the first show(), since no field exists yet.
                if (sEdit == null) return;
                sEdit.setVisibility(View.VISIBLE);
                sEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(sEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Volatile read, safe to poll from a non-UI thread.
     */
    public static String getText() { return sText; }

    public static int getState() { return sState; }

    // Lets the polling side reset the state.
    public static void setState(int state) { sState = state; }

    /**
     * Keeps sText and sState as they are, so the result stays readable after hiding.
     */
    public static void hide(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sEdit == null) return;
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Uses the field's window token, which is the window that holds the keyboard
                    // focus.
                    imm.hideSoftInputFromWindow(sEdit.getWindowToken(), 0);
                }
                sEdit.clearFocus();
                sEdit.setVisibility(View.INVISIBLE);
            }
        });
    }
}
