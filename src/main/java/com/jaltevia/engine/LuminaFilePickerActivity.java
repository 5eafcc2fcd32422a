package com.jaltevia.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Trampoline behind LuminaFilePicker: launches the system document
 * picker for the latched request, hands the picked URI to the copy
 * worker and finishes itself.
 */
public final class LuminaFilePickerActivity extends Activity {

    /**
     * Ties onActivityResult to this launch only.
     */
    private static final int REQ = 7301;
    private static final String KEY_LAUNCHED = "launched";

    private boolean resultHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance (e.g. after a config change) already
        // launched the picker; it only waits for the result.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(KEY_LAUNCHED, false)) {
            // This instance must not launch a second picker. Its resultHandled is false again, so
            // onDestroy still reports a cancel if it finishes without a result.
            return;
        }

        // No pending request: nothing to pick for.
        if (!LuminaFilePicker.isPending()) {
            finish();
            return;
        }

        try {
            Intent intent;
            if (LuminaFilePicker.requestMode() == LuminaFilePicker.MODE_EXPORT) {
                intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                // Suggested file name for the new document; it may be "".
                intent.putExtra(Intent.EXTRA_TITLE, LuminaFilePicker.requestName());
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
            }
            startActivityForResult(intent, REQ);
        } catch (Throwable t) {
            Log.w("LuminaFilePicker", "launch failed: " + t);
            // The failure is reported here; onDestroy must not report again.
            resultHandled = true;
            LuminaFilePicker.finish(-1);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true: an instance that reaches this point has either launched the picker or been
        // recreated after a launch.
        outState.putBoolean(KEY_LAUNCHED, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ) {
            return;
        }
        resultHandled = true;

        // RESULT_OK without data or without a URI also counts as a cancel (0).
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            LuminaFilePicker.finish(0); // cancelled
            finish();
            return;
        }

        // The copy runs on a worker thread; this Activity finishes right away.
        if (LuminaFilePicker.requestMode() == LuminaFilePicker.MODE_EXPORT) {
            // Application context, because the worker thread outlives this Activity.
            LuminaFilePicker.writeAsync(getApplicationContext(), uri, LuminaFilePicker.requestPath());
        } else {
            LuminaFilePicker.readAsync(getApplicationContext(), uri, LuminaFilePicker.requestPath());
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishing without a handled result: report it as cancelled so
        // the request does not stay pending. A config-change recreate
        // skips this: isFinishing() is false there and the recreated
        // instance owns the result.
        if (!resultHandled && isFinishing()) {
            LuminaFilePicker.finish(0);
        }
    }
}
