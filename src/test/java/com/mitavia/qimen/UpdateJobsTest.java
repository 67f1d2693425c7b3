/*
 * Drives the plugin's download jobs against a local HTTPS server that serves files from a
 * temporary folder. It checks replies, progress events, files left under files/ota and
 * cache/updates, and the updater's preferences. Each test gets a server on a free port, started
 * after RunningApp has set up the activity and page, and registers an updateProgress listener.
 * Helpers serve bytes and return their SHA-256, build small zips, and download a bundle whose
 * version comes from its build number. Restarts within a test act as the cold starts that the boot
 * guard sees.
 */
package com.mitavia.qimen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.mitavia.qimen.stubs.PageStandIn;
import com.mitavia.qimen.stubs.UpdateServer;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The jobs that download, against the update server's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends RunningApp {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpsServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = UpdateServer.start(served.getRoot().toPath(), 0);
        base = "https://localhost:" + server.getAddress().getPort() + "/";
        // The listener gives progress events a kept-alive call to reach; the sink ignores them,
        // but PageStandIn still records each one in events.
        page.addListener("updateProgress", event -> { });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves the bytes under the name and returns their SHA-256 in hex. */
    private String serve(String name, byte[] bytes) throws Exception {
        Files.write(served.getRoot().toPath().resolve(name), bytes);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry's content is an HTML comment naming it, so every file is non-empty
                // and differs from the others.
                zip.write(("<!-- " + entry + " -->").getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private JSObject call(String method, Object... pairs) {
        return page.call(method, options(pairs));
    }

    private JSObject downloadBundle(int build, byte[] zip) throws Exception {
        String sha = serve("web.zip", zip);
        // The hash is sent upper-cased, so a pass shows that the plugin compares hex digests
        // without regard to case; the version is 1.0.<build>, for example 1.0.12 for build 12.
        return call("downloadWebBundle", "url", base + "web.zip", "sha256", sha.toUpperCase(),
                "version", "1.0." + build, "buildNumber", build);
    }

    @Test
    public void fetchManifestReturnsTheBodyAfterHttpsRedirects() throws Exception {
        serve("manifest.json", "{\"build\":7}".getBytes(StandardCharsets.UTF_8));
        // A 302 to a relative path on the same HTTPS server is followed, and the final 200 body
        // comes back unchanged.
        server.createContext("/latest", exchange -> {
            exchange.getResponseHeaders().add("Location", "/manifest.json");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        JSObject data = call("fetchManifest", "url", base + "latest").getJSObject("data");
        assertEquals(200, data.getInt("statusCode"));
        assertEquals("{\"build\":7}", data.getString("body"));
    }

    @Test
    public void fetchManifestRefusesPlainHttpBadStatusAndOversizedBodies() throws Exception {
        // Plain http is refused outright, and so is a redirect from HTTPS down to http, both with
        // an HTTPS message.
        assertTrue(error(call("fetchManifest", "url", "http://localhost/manifest.json")).contains("HTTPS"));
        server.createContext("/downgrade", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://localhost:1/manifest.json");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        assertTrue(error(call("fetchManifest", "url", base + "downgrade")).contains("HTTPS"));
        assertTrue(error(call("fetchManifest", "url", base + "missing.json")).contains("404"));
        // The body limit is inclusive: exactly 512 × 1024 = 524288 bytes come back whole, and
        // 524289 bytes are rejected.
        serve("exact.json", new byte[512 * 1024]);
        assertEquals(512 * 1024, call("fetchManifest", "url", base + "exact.json")
                .getJSObject("data").getString("body").length());
        serve("huge.json", new byte[512 * 1024 + 1]);
        assertTrue(error(call("fetchManifest", "url", base + "huge.json")).contains("超出"));
    }

    @Test
    public void downloadWebBundleUnpacksDistAndKeepsItReady() throws Exception {
        // The dist/ prefix is stripped, so dist/js/app.js lands at build_12/js/app.js. Once the
        // bundle is ready, both the staging folder and the zip in cache/updates are gone.
        JSObject data = downloadBundle(12, zip("dist/index.html", "dist/js/app.js")).getJSObject("data");
        File target = new File(app.get().getFilesDir(), "ota/build_12");
        assertEquals(target.getAbsolutePath(), data.getString("path"));
        assertEquals("1.0.12", data.getString("version"));
        assertTrue(new File(target, "js/app.js").isFile());
        assertFalse(new File(target.getParentFile(), "build_12_staging").exists());
        assertFalse(new File(app.get().getCacheDir(), "updates/bundle_12.zip").exists());
        SharedPreferences prefs = prefs("MitaviaUpdaterPrefs");
        assertEquals(target.getAbsolutePath(), prefs.getString("ready_ota_path", ""));
        assertEquals(12, prefs.getInt("ready_ota_build", 0));
        // The last recorded event is the web channel's ready stage, sent after unpacking.
        JSObject last = page.events.get(page.events.size() - 1);
        assertEquals("updateProgress", last.getString("event"));
        assertEquals("web", last.getJSObject("data").getString("channel"));
        assertEquals("ready", last.getJSObject("data").getString("stage"));
    }

    @Test
    public void downloadWebBundleRejectsBadHashEscapingEntriesAndMissingIndex() throws Exception {
        serve("web.zip", zip("index.html"));
        // Two failures come from the request, a wrong hash and plain http. Two come from the
        // archive: a ../ entry, and an index.html found only under site/ rather than at the root
        // or under dist.
        assertTrue(error(call("downloadWebBundle", "url", base + "web.zip", "sha256", repeat('0'),
                "version", "1", "buildNumber", 3)).contains("完整性"));
        assertTrue(error(call("downloadWebBundle", "url", "http://localhost/web.zip", "sha256", repeat('0'),
                "version", "1", "buildNumber", 3)).contains("HTTPS"));
        assertTrue(error(downloadBundle(3, zip("index.html", "../escape.js"))).contains("非法"));
        assertTrue(error(downloadBundle(3, zip("site/index.html"))).contains("index.html"));
        // No failure leaves the target, its staging folder, an escaped file beside them or a ready
        // path behind.
        File ota = new File(app.get().getFilesDir(), "ota");
        assertFalse(new File(ota, "build_3").exists());
        assertFalse(new File(ota, "build_3_staging").exists());
        assertFalse(new File(ota, "escape.js").exists());
        assertFalse(prefs("MitaviaUpdaterPrefs").contains("ready_ota_path"));
    }

    private static String repeat(char c) {
        // Gives 64 copies of one character, the length of a SHA-256 hex string, so a wrong hash
        // still has a valid form.
        return new String(new char[64]).replace('\0', c);
    }

    @Test
    public void applyWebUpdateSwitchesTheWebViewAndMarksThePendingBundle() throws Exception {
        String path = downloadBundle(20, zip("index.html")).getJSObject("data").getString("path");
        // Applying moves ready to pending: the bridge serves the bundle at once and Capacitor's
        // stored serverBasePath follows. The ready path is cleared, so a second apply finds
        // nothing to apply.
        JSObject data = call("applyWebUpdate").getJSObject("data");
        assertEquals(20, data.getInt("buildNumber"));
        assertEquals(path, app.get().getBridge().getServerBasePath());
        SharedPreferences prefs = prefs("MitaviaUpdaterPrefs");
        assertEquals(path, prefs.getString("pending_ota_path", ""));
        assertFalse(prefs.contains("ready_ota_path"));
        assertEquals(path, prefs("CapWebViewSettings").getString("serverBasePath", ""));
        assertTrue(error(call("applyWebUpdate")).contains("没有"));
    }

    @Test
    public void confirmBootReadyConfirmsThePendingBundleAndPrunesOlderOnes() throws Exception {
        File old = new File(app.get().getFilesDir(), "ota/build_1");
        assertTrue(old.mkdirs());
        String path = downloadBundle(21, zip("index.html")).getJSObject("data").getString("path");
        call("applyWebUpdate");
        // One unconfirmed cold start keeps the pending bundle as the served folder.
        restart();
        assertEquals(path, app.get().getBridge().getServerBasePath());

        assertTrue(call("confirmBootReady").getJSObject("data").getBool("confirmed"));
        SharedPreferences prefs = prefs("MitaviaUpdaterPrefs");
        assertEquals(path, prefs.getString("confirmed_ota_path", ""));
        assertEquals(21, prefs.getInt("confirmed_ota_build", 0));
        assertFalse(prefs.contains("pending_ota_path"));
        // Pruning of older bundles finishes after the reply, so the test polls until build_1 is
        // gone while the confirmed bundle stays.
        PageStandIn.waitFor(() -> !old.exists());
        assertFalse(old.exists());
        assertTrue(new File(path, "index.html").isFile());
    }

    @Test
    public void bootGuardRollsBackABundleUnconfirmedAtTheThirdStartOrGone() throws Exception {
        // Build 30 is confirmed and 31 is applied without confirmation. Two restarts still serve
        // 31, but the third rolls back to 30, blacklists 31 and deletes its folder.
        String confirmed = downloadBundle(30, zip("index.html")).getJSObject("data").getString("path");
        call("applyWebUpdate");
        call("confirmBootReady");
        String pending = downloadBundle(31, zip("index.html")).getJSObject("data").getString("path");
        call("applyWebUpdate");
        restart();
        restart();
        assertEquals(pending, app.get().getBridge().getServerBasePath());
        restart();
        assertEquals(confirmed, app.get().getBridge().getServerBasePath());
        assertEquals(31, prefs("MitaviaUpdaterPrefs").getInt("blacklisted_ota_build", 0));
        assertFalse(new File(pending).exists());

        String gone = downloadBundle(32, zip("index.html")).getJSObject("data").getString("path");
        call("applyWebUpdate");
        // With index.html gone from both the pending and the confirmed bundle, the guard can only
        // fall back to public, and it blacklists the missing build 32.
        assertTrue(new File(gone, "index.html").delete());
        assertTrue(new File(confirmed, "index.html").delete());
        restart();
        assertEquals("public", app.get().getBridge().getServerBasePath());
        assertEquals(32, prefs("MitaviaUpdaterPrefs").getInt("blacklisted_ota_build", 0));
        assertFalse(new File(gone).exists());
    }

    @Test
    public void downloadAndInstallApkOpensTheInstallerWithProgress() throws Exception {
        // Zip bytes serve as the APK here, since the reply checked below comes after the hash and
        // size, and the installer intent is only started, not run.
        byte[] apk = zip("AndroidManifest.xml", "classes.dex");
        String sha = serve("app.apk", apk);
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);

        JSObject data = call("downloadAndInstallApk", "url", base + "app.apk", "sha256", sha).getJSObject("data");

        assertEquals("installing", data.getString("status"));
        // The APK is kept under a fixed name in cache/updates for a later reinstall, and the
        // installer receives a FileProvider content URI.
        File kept = new File(app.get().getCacheDir(), "updates/mitavia-qimen-update.apk");
        assertEquals(kept.getAbsolutePath(), data.getString("apkPath"));
        assertEquals(apk.length, kept.length());
        Intent install = shadowOf(app.get().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("com.mitavia.qimen.fileprovider", uri.getAuthority());
        // Progress starts at downloading with 0 percent and ends at ready with 100 percent, where
        // totalBytes equals the file length.
        JSObject first = page.events.get(0).getJSObject("data");
        JSObject last = page.events.get(page.events.size() - 1).getJSObject("data");
        assertEquals("apk", first.getString("channel"));
        assertEquals("downloading", first.getString("stage"));
        assertEquals(0, first.getInt("percent"));
        assertEquals("ready", last.getString("stage"));
        assertEquals(100, last.getInt("percent"));
        assertEquals(apk.length, last.getInt("totalBytes"));
    }

    @Test
    public void downloadAndInstallApkAsksForThePermissionAndRejectsABadHash() throws Exception {
        String sha = serve("app.apk", zip("classes.dex"));
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(false);
        // A mismatched hash rejects and leaves cache/updates empty, so no unverified APK is kept.
        assertTrue(error(call("downloadAndInstallApk", "url", base + "app.apk", "sha256", repeat('a')))
                .contains("校验不通过"));
        File updates = new File(app.get().getCacheDir(), "updates");
        assertEquals(0, updates.list().length);

        // Without install permission the APK still downloads, the reply is need_permission, and
        // the unknown-sources settings screen opens for this package.
        JSObject data = call("downloadAndInstallApk", "url", base + "app.apk", "sha256", sha).getJSObject("data");
        assertEquals("need_permission", data.getString("status"));
        Intent settings = shadowOf(app.get().getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mitavia.qimen", settings.getDataString());
    }

    @Test
    public void installDownloadedApkReusesTheKeptApkUntilItIsGone() throws Exception {
        // installDownloadedApk rejects before any download, reuses the kept file after one, and
        // rejects with a different message once that file is deleted.
        assertTrue(error(call("installDownloadedApk")).contains("未找到"));
        String sha = serve("app.apk", zip("classes.dex"));
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        String kept = call("downloadAndInstallApk", "url", base + "app.apk", "sha256", sha)
                .getJSObject("data").getString("apkPath");
        // Clearing started intents makes the next check see only the intent from
        // installDownloadedApk.
        shadowOf(app.get().getApplication()).clearNextStartedActivities();

        assertEquals("installing", call("installDownloadedApk").getJSObject("data").getString("status"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.get().getApplication()).getNextStartedActivity().getAction());
        assertTrue(new File(kept).delete());
        assertTrue(error(call("installDownloadedApk")).contains("失效"));
    }
}
