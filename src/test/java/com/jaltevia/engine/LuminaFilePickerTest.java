/*
 * Tests the LuminaFilePicker round trip. start() launches LuminaFilePickerActivity, which in turn
 * asks for a document; the test returns a result to that activity and polls LuminaFilePicker.poll
 * until it leaves PENDING. Export copies the file at the given path into the picked document.
 * Import replaces that file with the document's bytes and leaves no ".part" file behind, and an
 * oversized document fails while the old file is kept. poll reports 1 for success, 0 for cancel
 * and -1 for failure. Document streams come from the shadow content resolver.
 */
package com.jaltevia.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class LuminaFilePickerTest {

    /**
     * The URI each test's picker result carries, with its stream registered on the shadow
     * resolver.
     */
    private static final Uri DOC = Uri.parse("content://documents/picked");

    private Activity activity;
    private File file;
    /**
     * Set by start(); tests use it to deliver the document request's result.
     */
    private ShadowActivity pickerShadow;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(activity.getFilesDir(), "saves/slot1.sav");
        file.getParentFile().mkdirs();
    }

    /** start() as the engine calls it, then the picker Activity it launched; returns the picker's request. */
    private IntentForResult start(int mode, String name) {
        // Path, name and title are passed as UTF-8 bytes, the way the engine calls start().
        assertTrue(LuminaFilePicker.start(activity, mode, file.getPath().getBytes(UTF_8),
                name.getBytes(UTF_8), "Title".getBytes(UTF_8)));
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LuminaFilePickerActivity.class.getName(), launch.getComponent().getClassName());
        // The manifest declares it.
        assertNotNull(activity.getPackageManager().resolveActivity(launch, 0));
        // Building the picker from the launch intent runs its setup, which issues the document
        // request read just below.
        Activity picker = Robolectric.buildActivity(LuminaFilePickerActivity.class, launch).setup().get();
        pickerShadow = shadowOf(picker);
        return pickerShadow.getNextStartedActivityForResult();
    }

    private static int awaitResult() throws InterruptedException {
        // Waits up to about five seconds, in 10 ms steps, for a result, and returns the last value
        // polled.
        for (int i = 0; i < 500 && LuminaFilePicker.poll() == LuminaFilePicker.PENDING; i++) {
            Thread.sleep(10);
        }
        return LuminaFilePicker.poll();
    }

    private static ShadowContentResolver resolver() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    @Test
    public void exportWritesTheSavedFileToThePickedDocument() throws Exception {
        byte[] data = "save data".getBytes(UTF_8);
        Files.write(file.toPath(), data);
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        // Whatever is written to DOC lands in the doc buffer.
        resolver().registerOutputStreamSupplier(DOC, () -> doc);

        IntentForResult request = start(LuminaFilePicker.MODE_EXPORT, "slot1.sav");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("slot1.sav", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        // One request at a time.
        assertFalse(LuminaFilePicker.start(activity, LuminaFilePicker.MODE_EXPORT,
                file.getPath().getBytes(UTF_8), null, null));

        pickerShadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(DOC));
        assertEquals(1, awaitResult());
        assertArrayEquals(data, doc.toByteArray());
    }

    @Test
    public void cancelledPickerGivesZero() throws Exception {
        IntentForResult request = start(LuminaFilePicker.MODE_EXPORT, "");
        pickerShadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, awaitResult());
    }

    @Test
    public void importReplacesTheFileWithThePickedDocument() throws Exception {
        Files.write(file.toPath(), "old".getBytes(UTF_8));
        resolver().registerInputStreamSupplier(DOC,
                () -> new ByteArrayInputStream("new".getBytes(UTF_8)));

        IntentForResult request = start(LuminaFilePicker.MODE_IMPORT, "");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        pickerShadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(DOC));
        assertEquals(1, awaitResult());
        assertEquals("new", new String(Files.readAllBytes(file.toPath()), UTF_8));
        // The partial file used during import does not remain after success.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void importOverTheCapFailsAndKeepsTheOldFile() throws Exception {
        Files.write(file.toPath(), "old".getBytes(UTF_8));
        // 64 MiB and one byte, read without holding them in memory.
        resolver().registerInputStreamSupplier(DOC, () -> new InputStream() {
            // 64 × 1024 × 1024 + 1 = 67,108,865 bytes, one byte more than 64 MiB.
            private long left = 64L * 1024 * 1024 + 1;

            @Override
            public int read() {
                // Each single read yields a zero byte until the count runs out.
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // Never more than len, so the cast cannot overflow. For example, with len 8192
                // every call returns 8192 until the last one returns 1, then -1.
                int n = (int) Math.min(len, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        });

        IntentForResult request = start(LuminaFilePicker.MODE_IMPORT, "");
        pickerShadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(DOC));
        // Over the cap, import reports -1, and the old content and the absence of a ".part" file
        // are checked next.
        assertEquals(-1, awaitResult());
        assertEquals("old", new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertFalse(new File(file.getPath() + ".part").exists());
    }
}
