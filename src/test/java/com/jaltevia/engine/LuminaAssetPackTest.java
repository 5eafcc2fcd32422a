/*
 * Exercises LuminaAssetPack's static calls against a store emulated on disk. Packs offered for
 * download live under "asset-pack-store/<name>", and installed packs are found under
 * "asset-packs/<name>" in the app's files directory. Each test clears the facade's static state,
 * builds a fresh Activity, writes the "chapter2" pack and calls init. State changes arrive
 * asynchronously, so the tests poll getStatus until it reaches the expected value. Robolectric's
 * default network is mobile, so a download waits for Wi-Fi unless useWifi runs first.
 */
package com.jaltevia.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LuminaAssetPackTest {

    private Activity activity;
    /**
     * Pack content kept so the installed copy can be compared byte for byte and the expected byte
     * totals computed.
     */
    private byte[] music;

    @Before
    public void setUp() throws Exception {
        // init() runs once a process: each test is a fresh process here.
        Statics.set(LuminaAssetPack.class, "sTriedInit", false);
        // Without this, init would keep the backend built for an earlier test.
        Statics.set(LuminaAssetPack.class, "sBackend", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store offers the pack "chapter2": a tree of files.
        File pack = new File(activity.getFilesDir(), "asset-pack-store/chapter2");
        new File(pack, "bgm").mkdirs();
        music = new byte[300_000];
        for (int i = 0; i < music.length; i++) {
            // The cast wraps every 256 bytes, so a truncated or shifted copy fails the array
            // comparison.
            music[i] = (byte) i;
        }
        Files.write(new File(pack, "bgm/theme.ogg").toPath(), music);
        Files.write(new File(pack, "scenario.txt").toPath(), "Chapter 2".getBytes(UTF_8));
        // Runs after the store pack is written.
        assertTrue(LuminaAssetPack.init(activity));
    }

    /** Robolectric's network is mobile, so metered: downloads that should not wait use Wi-Fi. */
    private void useWifi() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected Wi-Fi one, so a download need not wait.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static int awaitStatus(String pack, int wanted) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about five seconds in all. It returns the last
        // status, so on a timeout the caller's assertEquals shows the status actually reached.
        for (int i = 0; i < 500 && LuminaAssetPack.getStatus(pack) != wanted; i++) {
            Thread.sleep(10);
        }
        return LuminaAssetPack.getStatus(pack);
    }

    /** Robolectric's network is mobile: the requested download waits for Wi-Fi. */
    private static void requestOnMobileData(String pack) throws InterruptedException {
        assertTrue(LuminaAssetPack.requestDownload(pack));
        assertEquals(LuminaAssetPack.ST_WAITING_WIFI, awaitStatus(pack, LuminaAssetPack.ST_WAITING_WIFI));
    }

    @Test
    public void packInstalledEarlierIsFound() throws Exception {
        assertTrue(LuminaAssetPack.isAvailable());
        File installed = new File(activity.getFilesDir(), "asset-packs/chapter1");
        installed.mkdirs();
        // Found without any download; the status comes from the location fallback, since no state
        // update exists for this pack.
        assertEquals(installed.getPath(), LuminaAssetPack.getPackPath("chapter1"));
        assertEquals(LuminaAssetPack.ST_COMPLETED, LuminaAssetPack.getStatus("chapter1"));
        // The store pack is not installed before a download.
        assertNull(LuminaAssetPack.getPackPath("chapter2"));
        assertEquals(LuminaAssetPack.ST_NOT_INSTALLED, LuminaAssetPack.getStatus("chapter2"));
    }

    @Test
    public void downloadInstallsThePackFromTheStore() throws Exception {
        useWifi();
        assertTrue(LuminaAssetPack.requestDownload("chapter2"));
        assertEquals(LuminaAssetPack.ST_COMPLETED, awaitStatus("chapter2", LuminaAssetPack.ST_COMPLETED));
        // 300,000 bytes of music plus 9 bytes of text gives 300,009, the sum of both files.
        long total = music.length + "Chapter 2".length();
        assertEquals(total, LuminaAssetPack.getBytesTotal());
        assertEquals(total, LuminaAssetPack.getBytesDownloaded());
        assertEquals(0, LuminaAssetPack.getErrorCode());

        File installed = new File(LuminaAssetPack.getPackPath("chapter2"));
        assertArrayEquals(music, Files.readAllBytes(new File(installed, "bgm/theme.ogg").toPath()));
        assertEquals("Chapter 2", new String(Files.readAllBytes(new File(installed, "scenario.txt").toPath()), UTF_8));
    }

    @Test
    public void unknownPackFailsWithItsErrorCode() throws Exception {
        useWifi();
        // The request itself succeeds; the failure only shows up later as a state.
        assertTrue(LuminaAssetPack.requestDownload("chapter9"));
        assertEquals(LuminaAssetPack.ST_FAILED, awaitStatus("chapter9", LuminaAssetPack.ST_FAILED));
        assertEquals(-2, LuminaAssetPack.getErrorCode()); // PACK_UNAVAILABLE
        assertNull(LuminaAssetPack.getPackPath("chapter9"));
    }

    @Test
    public void cancelStopsADownloadWaitingForWifi() throws Exception {
        requestOnMobileData("chapter2");
        // Cancels while the download is still waiting for Wi-Fi.
        LuminaAssetPack.cancelDownload("chapter2");
        assertEquals(LuminaAssetPack.ST_CANCELED, awaitStatus("chapter2", LuminaAssetPack.ST_CANCELED));
        // A canceled download leaves nothing installed.
        assertNull(LuminaAssetPack.getPackPath("chapter2"));
    }

    @Test
    public void acceptingMobileDataLetsAWaitingDownloadGoOn() throws Exception {
        requestOnMobileData("chapter2");
        // Shows the mobile-data dialog, presses its positive button, and idles the main looper so
        // the click handler runs.
        LuminaAssetPack.showCellularConfirmation(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LuminaAssetPack.ST_COMPLETED, awaitStatus("chapter2", LuminaAssetPack.ST_COMPLETED));
        assertTrue(new File(LuminaAssetPack.getPackPath("chapter2"), "bgm/theme.ogg").isFile());
    }
}
