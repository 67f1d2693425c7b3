/*
 * Checks the AppUpdater jobs that need no network by calling them through the bridge as the page
 * would. Each test then reads back the plugin's SharedPreferences, files and started intents.
 * Tests seed the updater's preferences file directly, which fixes the preference keys the plugin
 * reads. RunningApp supplies the started activity, the page caller, and the options and error
 * helpers. A bundle counts as present here once its folder under files/ota holds an index.html.
 */
package com.mitavia.qimen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The plugin's jobs that need no network, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest extends RunningApp {

    /**
     * mkdirs must return true, so each name can be laid out only once per test; a repeated name
     * fails the assertion.
     */
    private File bundle(String name) throws IOException {
        File dir = new File(app.get().getFilesDir(), "ota/" + name);
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "index.html"))) {
            out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /**
     * A pending version wins over the confirmed one as the active bundle. A ready bundle is
     * reported only while its index.html exists. The blacklisted build is passed through
     * unchanged.
     */
    @Test
    public void getAppInfoReportsPendingBeforeConfirmedAndOnlyALiveReadyBundle() throws Exception {
        File ready = bundle("build_6");
        File apk = new File(app.get().getCacheDir(), "a.apk");
        assertTrue(apk.createNewFile());
        prefs("MitaviaUpdaterPrefs").edit()
                .putString("pending_ota_version", "2.0").putInt("pending_ota_build", 5)
                .putString("confirmed_ota_version", "1.9").putInt("confirmed_ota_build", 4)
                .putString("ready_ota_path", ready.getAbsolutePath())
                .putString("ready_ota_version", "2.1").putInt("ready_ota_build", 6)
                .putInt("blacklisted_ota_build", 3)
                .putString("downloaded_apk_path", apk.getAbsolutePath())
                .commit();
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);

        JSObject info = page.call("getAppInfo", null).getJSObject("data");
        assertEquals(1, info.getInt("nativeVersionCode"));
        assertEquals("1.0.0", info.getString("nativeVersionName"));
        assertEquals("2.0", info.getString("activeOtaVersion"));
        assertEquals(5, info.getInt("activeOtaBuild"));
        assertEquals(3, info.getInt("blacklistedBuild"));
        assertEquals("2.1", info.getString("readyOtaVersion"));
        assertEquals(6, info.getInt("readyOtaBuild"));
        assertTrue(info.getBool("hasDownloadedApk"));
        assertTrue(info.getBool("canInstallPackages"));

        // Only the pending version key is removed, yet the active build drops from 5 to the
        // confirmed 4, so the plugin treats a pending entry as present by its version key.
        prefs("MitaviaUpdaterPrefs").edit().remove("pending_ota_version").commit();
        assertTrue(new File(ready, "index.html").delete());
        assertTrue(apk.delete());
        info = page.call("getAppInfo", null).getJSObject("data");
        assertEquals("1.9", info.getString("activeOtaVersion"));
        assertEquals(4, info.getInt("activeOtaBuild"));
        // The ready path is still stored, but with its index.html deleted the reply gives an empty
        // version and build 0.
        assertEquals("", info.getString("readyOtaVersion"));
        assertEquals(0, info.getInt("readyOtaBuild"));
        assertFalse(info.getBool("hasDownloadedApk"));
    }

    /**
     * Reset clears all three bundle paths and the ota folder and points the bridge back at public.
     * The blacklisted build and the kept APK path survive it.
     */
    @Test
    public void resetToBuiltInWebClearsBundlesButKeepsBlacklistAndApk() throws Exception {
        File confirmed = bundle("build_4");
        // Both the live bridge and Capacitor's stored serverBasePath start at the confirmed
        // bundle, so the test sees the reset undo each one.
        app.get().getBridge().setServerBasePath(confirmed.getAbsolutePath());
        prefs("CapWebViewSettings").edit()
                .putString("serverBasePath", confirmed.getAbsolutePath()).commit();
        prefs("MitaviaUpdaterPrefs").edit()
                .putString("confirmed_ota_path", confirmed.getAbsolutePath())
                .putString("ready_ota_path", bundle("build_5").getAbsolutePath())
                .putString("pending_ota_path", confirmed.getAbsolutePath())
                .putInt("blacklisted_ota_build", 3)
                .putString("downloaded_apk_path", "/x.apk")
                .commit();

        assertTrue(page.call("resetToBuiltInWeb", null).getBool("success"));

        SharedPreferences prefs = prefs("MitaviaUpdaterPrefs");
        assertFalse(prefs.contains("confirmed_ota_path"));
        assertFalse(prefs.contains("ready_ota_path"));
        assertFalse(prefs.contains("pending_ota_path"));
        assertEquals(3, prefs.getInt("blacklisted_ota_build", 0));
        assertEquals("/x.apk", prefs.getString("downloaded_apk_path", ""));
        // The key is emptied rather than removed: with a null default, getting an empty string
        // shows that the key is still stored.
        assertEquals("", prefs("CapWebViewSettings")
                .getString("serverBasePath", null));
        assertFalse(new File(app.get().getFilesDir(), "ota").exists());
        assertEquals("public", app.get().getBridge().getServerBasePath());
    }

    /**
     * The data URL prefix is stripped before decoding, and the test expects the bytes 1, 2, 3 from
     * AQID on the registered stream. The row is inserted under Pictures with its own subfolder.
     */
    @Test
    public void saveMediaFileWritesAnImageToPicturesThroughMediaStore() {
        ShadowContentResolver resolver = shadowOf(app.get().getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

        JSObject reply = page.call("saveMediaFile",
                options("base64Data", "data:image/png;base64,AQID", "fileName", "chart.png"));

        JSObject data = reply.getJSObject("data");
        assertEquals("gallery", data.getString("mode"));
        assertEquals("Pictures/MitaviaQimen/chart.png", data.getString("location"));
        assertArrayEquals(new byte[] {1, 2, 3}, written.toByteArray());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/MitaviaQimen", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /**
     * preferShare sends the file to the share sheet instead of the gallery. Slash and colon in the
     * name become underscores, and the bytes land in cache/exports. The chooser wraps a SEND
     * intent whose stream is a content URI from the app's FileProvider.
     */
    @Test
    public void saveMediaFileSharesThroughTheFileProviderWhenAsked() throws Exception {
        JSObject options = options("base64Data", "5aWH6Zeo", "fileName", "a/b:c.txt", "mimeType", "text/plain",
                "preferShare", true);

        JSObject data = page.call("saveMediaFile", options).getJSObject("data");

        assertEquals("share", data.getString("mode"));
        assertEquals("a_b_c.txt", data.getString("location"));
        File saved = new File(app.get().getCacheDir(), "exports/a_b_c.txt");
        assertEquals("奇门", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(app.get().getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.mitavia.qimen.fileprovider", stream.getAuthority());
    }

    /**
     * A blank payload gives the empty-data message; a data URL with nothing after the comma only
     * has to fail, whatever its message.
     */
    @Test
    public void saveMediaFileRejectsEmptyOrInvalidData() {
        assertEquals("导出数据为空", error(page.call("saveMediaFile", options("base64Data", " "))));
        error(page.call("saveMediaFile", options("base64Data", "data:,A")));
    }
}
