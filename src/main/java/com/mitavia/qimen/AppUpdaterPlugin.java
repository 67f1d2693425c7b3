/*
 * Connects a web front end to native update and file-saving work on Android. JavaScript calls
 * fetch an update manifest, download and hash-check an APK or a zipped web bundle, activate a
 * bundle, confirm it booted, reset to the built-in assets, and save exported files. Network and
 * disk work runs on one background thread, so tasks are processed in the order the calls queue
 * them. Update state lives in one private preferences file as three slots: ready (downloaded, not
 * live), pending (live but unconfirmed) and confirmed. The WebView base path entry lives in a
 * second preferences file. A bundle moves from ready to pending in applyWebUpdate and from pending
 * to confirmed in confirmBootReady. The static prepareOtaBootGuard runs before the WebView loads,
 * counts unconfirmed boots, and rolls back or wipes state after a native version change.
 */
package com.mitavia.qimen;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 原生热更新与安装桥接插件。
 * <p>
 * 提供：获取更新清单、SHA-256 校验下载、解压更新包、WebView 资源包切换、
 * 热更自动回滚（启动确认）、APK 安装、原生文件保存能力。
 * 所有网络连接均强制走 HTTPS，禁止明文流量。
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    /**
     * Name of the private preferences file that holds every key below. prepareOtaBootGuard reads
     * it statically, so it and the instance methods must keep using the same constants.
     */
    private static final String PREFS_NAME = "MitaviaUpdaterPrefs";
    /** 版本隔离键：记录上次启动时的 versionCode，用于升级时清理过期缓存。 */
    private static final String KEY_LAST_NATIVE_CODE = "last_native_version_code";
    /**
     * Confirmed slot: the bundle directory that last passed confirmBootReady. It is the rollback
     * target when a pending bundle fails.
     */
    private static final String KEY_CONFIRMED_OTA_PATH = "confirmed_ota_path";
    private static final String KEY_CONFIRMED_OTA_VERSION = "confirmed_ota_version";
    private static final String KEY_CONFIRMED_OTA_BUILD = "confirmed_ota_build";
    /**
     * Pending slot: the bundle made live by applyWebUpdate but not yet confirmed. It is cleared on
     * confirm, rollback, reset or a native version change.
     */
    private static final String KEY_PENDING_OTA_PATH = "pending_ota_path";
    private static final String KEY_PENDING_OTA_VERSION = "pending_ota_version";
    private static final String KEY_PENDING_OTA_BUILD = "pending_ota_build";
    /**
     * Number of cold starts made with the pending bundle. prepareOtaBootGuard increments it, and
     * it is set back to zero whenever the pending slot is written or cleared.
     */
    private static final String KEY_PENDING_BOOT_ATTEMPTS = "pending_boot_attempts";
    /**
     * Build number of the most recently rolled-back bundle. getAppInfo reports it, and it is
     * removed when the native version code changes.
     */
    private static final String KEY_BLACKLISTED_BUILD = "blacklisted_ota_build";
    /**
     * Ready slot: a fully extracted, verified bundle waiting for applyWebUpdate. pruneOldOtaDirs
     * spares its directory.
     */
    private static final String KEY_READY_OTA_PATH = "ready_ota_path";
    private static final String KEY_READY_OTA_VERSION = "ready_ota_version";
    private static final String KEY_READY_OTA_BUILD = "ready_ota_build";
    /**
     * Absolute path of the last verified APK, so installDownloadedApk can reopen the installer
     * without downloading again.
     */
    private static final String KEY_DOWNLOADED_APK_PATH = "downloaded_apk_path";

    /** 单次下载/读取清单时的连接超时（毫秒）。 */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    /** 单次下载读取超时（毫秒）。 */
    private static final int READ_TIMEOUT_MS = 30_000;
    /** 清单响应体的最大字节数，避免恶意超大响应拖垮内存。 */
    private static final int MAX_MANIFEST_BYTES = 512 * 1024;
    /** 重定向最大跳转次数，防止无限重定向攻击。 */
    private static final int MAX_REDIRECTS = 5;

    /**
     * A single worker thread serializes downloads, file saves and directory pruning. The pruning
     * queued by confirmBootReady depends on this ordering.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void handleOnDestroy() {
        // Stops the worker and interrupts any running task. Tasks still queued are not started.
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * 强制 HTTPS 的连接开启器。禁用自动重定向，手动跟随跳转并在每一跳重新校验协议。
     */
    private HttpURLConnection openConnectionFollowingRedirects(String urlStr, int connectTimeout,
            int readTimeout) throws IOException {
        String currentUrl = urlStr;
        // At most five requests are made. Four redirects can be followed, and if the fifth
        // response is still a redirect, the loop ends and the method throws.
        for (int redirects = 0; redirects < MAX_REDIRECTS; redirects++) {
            if (!currentUrl.startsWith("https://")) {
                throw new SecurityException("检测到不安全的非 HTTPS 协议或降级重定向，已拦截");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(currentUrl).openConnection();
            // Automatic following is off, so this loop decides each next hop itself and can apply
            // the scheme check to it.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", "MitaviaQimen-Android");
            // getResponseCode sends the request and connects. Callers that ask again on the
            // returned connection get the same status.
            int status = connection.getResponseCode();
            // 301, 302, 303, 307 and 308 are treated alike: the Location header is followed with a
            // fresh request using the connection's default GET method.
            if (status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307 /* Temporary Redirect */
                    || status == 308 /* Permanent Redirect */) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // A redirect without a usable Location cannot be followed, so it fails instead of
                // returning the redirect response to the caller.
                if (location == null || location.isEmpty()) {
                    throw new IOException("重定向目标为空");
                }
                // Resolves a relative Location against the current URL. For example, a bare path
                // such as /files/app.zip keeps the current scheme and host.
                currentUrl = new URL(new URL(currentUrl), location).toString();
                continue;
            }
            // The returned connection is open and connected. The caller owns it and must
            // disconnect it.
            return connection;
        }
        throw new IOException("重定向次数过多");
    }

    /** 原生请求更新清单，返回状态码与原始响应体。 */
    @PluginMethod
    public void fetchManifest(PluginCall call) {
        String urlStr = call.getString("url", "");
        // The scheme is also checked up front, so a bad or missing URL is rejected at once without
        // queueing work. The default empty string fails this test.
        if (urlStr == null || !urlStr.startsWith("https://")) {
            call.reject("更新清单地址必须采用安全 HTTPS 协议");
            return;
        }
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // The manifest uses an 8 second read timeout, shorter than the 30 seconds used for
                // file downloads.
                connection = openConnectionFollowingRedirects(urlStr, CONNECT_TIMEOUT_MS, 8_000);
                int status = connection.getResponseCode();
                // Any status outside 200–299 rejects the call instead of returning the body. This
                // applies to the final response after redirects.
                if (status < 200 || status >= 300) {
                    call.reject("更新服务器返回状态码 " + status);
                    return;
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                    byte[] chunk = new byte[4096];
                    int total = 0;
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        total += read;
                        // The running total is checked before each write, so the buffer never
                        // holds more than 524,288 bytes. One byte more throws an IOException,
                        // which the catch turns into a rejection.
                        if (total > MAX_MANIFEST_BYTES) {
                            throw new IOException("更新清单体积超出安全限制");
                        }
                        buffer.write(chunk, 0, read);
                    }
                }
                JSObject ret = new JSObject();
                ret.put("statusCode", status);
                // The body is decoded as UTF-8 whatever charset the server declares. Parsing is
                // left to the JavaScript side.
                ret.put("body", buffer.toString(StandardCharsets.UTF_8.name()));
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("连接更新服务器失败：" + e.getMessage(), e);
            } finally {
                // Runs on every exit path, including rejections, so the connection is released
                // each time.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * 下载 APK 安装包，强制校验 SHA-256，随后调起系统安装界面（必要时引导用户开启权限）。
     */
    @PluginMethod
    public void downloadAndInstallApk(PluginCall call) {
        String urlStr = call.getString("url", "");
        String expectedSha = call.getString("sha256", "");
        if (urlStr == null || !urlStr.startsWith("https://")) {
            call.reject("安装包下载地址必须采用安全 HTTPS 协议");
            return;
        }
        // After trimming, the fingerprint must be exactly 64 hex digits in either case. Anything
        // else rejects before any download starts.
        if (expectedSha == null || !expectedSha.trim().matches("(?i)^[0-9a-f]{64}$")) {
            call.reject("缺少合法的安装包 SHA-256 数字指纹，已拒绝安装");
            return;
        }
        executor.execute(() -> {
            Context context = getContext();
            // APK and web bundle downloads share cache/updates. Both run on the single worker
            // thread, so they never write there at the same time.
            File updateDir = new File(context.getCacheDir(), "updates");
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                call.reject("无法创建安装包缓存目录");
                return;
            }
            // The fixed name means each successful download replaces the previous APK.
            File apkFile = new File(updateDir, "mitavia-qimen-update.apk");
            // Bytes land in a .part file first, so a partial or mismatched download never appears
            // under the final name.
            File tmpFile = new File(updateDir, "mitavia-qimen-update.apk.part");
            try {
                // This first event sends -1 as the total, telling listeners the size is not yet
                // known.
                emitProgress("apk", "downloading", 0, 0, -1);
                String actualSha = downloadFileWithSha256(urlStr, tmpFile, "apk");
                // Compared case-insensitively with the trimmed caller value, since
                // downloadFileWithSha256 returns lowercase hex.
                if (!actualSha.equalsIgnoreCase(expectedSha.trim())) {
                    tmpFile.delete();
                    throw new SecurityException("安装包数字指纹校验不通过，请重试");
                }
                // The old APK is deleted first because File.renameTo can fail when the target
                // already exists.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                if (!tmpFile.renameTo(apkFile)) {
                    throw new IOException("保存下载完成的安装包失败");
                }
                // 持久化已下载的安装包路径，供 installDownloadedApk 复用，避免重新下载。
                SharedPreferences downloadPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // commit() writes synchronously on the worker thread, so the path is on disk
                // before the installer is opened.
                downloadPrefs.edit().putString(KEY_DOWNLOADED_APK_PATH, apkFile.getAbsolutePath()).commit();
                // The ready event reports 100 percent, with the final file size as both the
                // downloaded and the total count.
                emitProgress("apk", "ready", 100, apkFile.length(), apkFile.length());
                // launchApkInstaller resolves or rejects the call itself, with need_permission or
                // installing.
                launchApkInstaller(apkFile, call);
            } catch (Exception e) {
                // Covers failures before the rename, such as network errors, so no stale .part
                // file stays in the cache directory.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                call.reject("下载安装包失败：" + e.getMessage(), e);
            }
        });
    }

    /** 发送下载进度事件。stage: downloading/extracting/ready。 */
    private void emitProgress(String channel, String stage, int percent, long downloadedBytes, long totalBytes) {
        // Listeners registered for updateProgress receive the channel (apk or web), the stage, a
        // percent and byte counts. During downloading, percent and totalBytes are -1 when the
        // server sent no length.
        JSObject evt = new JSObject();
        evt.put("channel", channel);
        evt.put("stage", stage);
        evt.put("percent", percent);
        evt.put("downloadedBytes", downloadedBytes);
        evt.put("totalBytes", totalBytes);
        notifyListeners("updateProgress", evt);
    }

    /**
     * 以流式方式下载文件并边下边算 SHA-256，避免整包驻留内存。
     * 返回小写十六进制 SHA-256 摘要，并按百分比回调进度（节流，避免刷屏）。
     */
    private String downloadFileWithSha256(String urlStr, File destination, String channel) throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = null;
        try {
            // Uses the longer 30 second read timeout, since bundles and APKs can be large.
            connection = openConnectionFollowingRedirects(urlStr, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("下载服务器返回状态码 " + status);
            }
            // This is -1 when the server sends no Content-Length, which turns percent reporting
            // off for this download.
            long totalBytes = connection.getContentLengthLong();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
                // Each 16 KiB chunk is written to disk and fed to the digest in the same pass, so
                // the hash covers exactly the bytes saved.
                byte[] chunk = new byte[16 * 1024];
                int read;
                long downloaded = 0;
                int lastPercent = -1;
                long lastEmitAt = 0;
                while ((read = in.read(chunk)) != -1) {
                    out.write(chunk, 0, read);
                    digest.update(chunk, 0, read);
                    downloaded += read;
                    // Capped at 99 so that only the later ready event shows 100. For example, 500
                    // of 1,000 bytes gives 50, and the final chunk, 1,000 of 1,000, still gives
                    // 99.
                    int percent = totalBytes > 0 ? (int) Math.min(99, (downloaded * 100L) / totalBytes) : -1;
                    // lastEmitAt starts at 0, so the first chunk always passes the 200 ms test and
                    // emits. After that, with a known size, an event fires when percent rises by
                    // two or more (say 10 to 12) or 200 ms have passed. With an unknown size only
                    // the time test can fire.
                    long now = System.currentTimeMillis();
                    // 节流：百分比每变化 >=2 或距上次超过 200ms 才回调一次。
                    if (percent != lastPercent && (percent - lastPercent >= 2 || percent < 0)
                            || now - lastEmitAt >= 200) {
                        lastPercent = percent;
                        emitProgress(channel, "downloading", percent, downloaded, totalBytes);
                        lastEmitAt = now;
                    }
                }
                out.flush();
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving the
            // 64-character string the callers compare. The %02x format prints a negative byte as
            // its unsigned value, so -1 becomes ff.
            byte[] hashBytes = digest.digest();
            StringBuilder hexBuilder = new StringBuilder(hashBytes.length * 2);
            for (byte b : hashBytes) {
                hexBuilder.append(String.format(Locale.US, "%02x", b));
            }
            return hexBuilder.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 下载 H5 热更新资源包 (zip)，同样强制 SHA-256 完整性校验，并校验解压后入口文件存在。
     */
    @PluginMethod
    public void downloadWebBundle(PluginCall call) {
        String urlStr = call.getString("url", "");
        String expectedSha = call.getString("sha256", "");
        String version = call.getString("version", "");
        // A missing buildNumber becomes 0, which the check below rejects. The number names both
        // the staging and the final directory, so one build number maps to one directory.
        Integer buildInt = call.getInt("buildNumber", 0);
        final int buildNumber = buildInt != null ? buildInt : 0;

        if (urlStr == null || !urlStr.startsWith("https://")) {
            call.reject("热更新包下载地址必须采用安全 HTTPS 协议");
            return;
        }
        if (expectedSha == null || !expectedSha.trim().matches("(?i)^[0-9a-f]{64}$")) {
            call.reject("缺少合法的 SHA-256 数字指纹，已阻止热更新下载");
            return;
        }
        if (buildNumber <= 0) {
            call.reject("热更新构建号无效");
            return;
        }

        executor.execute(() -> {
            Context context = getContext();
            File updateDir = new File(context.getCacheDir(), "updates");
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                call.reject("无法创建临时下载目录");
                return;
            }
            // Named by build number, so repeated attempts at the same build reuse one zip path.
            // The finally block deletes the zip either way.
            File zipFile = new File(updateDir, "bundle_" + buildNumber + ".zip");
            // Bundles live under the app's files directory rather than its cache directory, which
            // the system may clear on its own.
            File otaDir = new File(context.getFilesDir(), "ota");
            // Extraction goes to a separate staging directory, so a half-extracted archive never
            // occupies build_N.
            File stagingDir = new File(otaDir, "build_" + buildNumber + "_staging");
            File targetDir = new File(otaDir, "build_" + buildNumber);
            try {
                emitProgress("web", "downloading", 0, 0, -1);
                String actualSha = downloadFileWithSha256(urlStr, zipFile, "web");

                if (!actualSha.equalsIgnoreCase(expectedSha.trim())) {
                    throw new SecurityException("热更新包完整性校验不通过，已自动放弃");
                }

                // Extraction starts only after the hash has matched. This event reports the zip
                // size as both counts.
                emitProgress("web", "extracting", 100, zipFile.length(), zipFile.length());
                // 清理残留的 staging 目录，确保从干净状态解压
                deleteRecursively(stagingDir);
                // mkdirs is expected to succeed here, because deleteRecursively has just removed
                // any leftover staging folder.
                if (!stagingDir.mkdirs()) {
                    throw new IOException("无法创建热更新解压目录");
                }
                // Any entry that would land outside stagingDir aborts the whole extraction with a
                // SecurityException, which the catch turns into a rejection.
                unzipSafely(zipFile, stagingDir);

                // 兼容两种压缩包结构：包根直接是站点文件，或包含一层 dist/。
                File resolvedRoot = new File(stagingDir, "index.html").isFile() ? stagingDir
                        : new File(stagingDir, "dist");
                // An archive with index.html at its top level resolves to stagingDir itself. One
                // holding dist/index.html resolves to stagingDir/dist, and any other layout fails
                // here.
                if (!new File(resolvedRoot, "index.html").isFile()) {
                    throw new IOException("更新包内未找到入口页面 index.html");
                }
                // 把校验通过的内容从 staging 迁移到最终版本目录。
                deleteRecursively(targetDir);
                // When resolvedRoot is stagingDir, the rename moves the whole staging folder and
                // the later delete finds nothing. With the dist/ layout only that subfolder moves,
                // and the rest of staging is discarded.
                if (!resolvedRoot.renameTo(targetDir)) {
                    // renameTo 失败时退化为逐文件拷贝，源目录随后随 staging 一并删除。
                    copyDirectory(resolvedRoot, targetDir);
                }
                deleteRecursively(stagingDir);
                // Checked again after the move or copy, so the ready slot is recorded only for a
                // directory that really has an entry page.
                if (!new File(targetDir, "index.html").isFile()) {
                    throw new IOException("热更新目录写入校验失败");
                }
                // 仅暂存，不立即生效；由 applyWebUpdate 激活。
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // Any earlier ready slot is overwritten. Its directory stays on disk until
                // pruneOldOtaDirs or a reset removes it.
                prefs.edit()
                        .putString(KEY_READY_OTA_PATH, targetDir.getAbsolutePath())
                        .putString(KEY_READY_OTA_VERSION, version != null ? version : "")
                        .putInt(KEY_READY_OTA_BUILD, buildNumber)
                        .commit();
                // After this event the bundle is staged but not live. The WebView keeps its
                // current content until applyWebUpdate runs.
                emitProgress("web", "ready", 100, zipFile.length(), zipFile.length());
                JSObject ret = new JSObject();
                ret.put("ready", true);
                ret.put("version", version);
                ret.put("buildNumber", buildNumber);
                ret.put("path", targetDir.getAbsolutePath());
                call.resolve(ret);
            } catch (Exception e) {
                // On failure only staging is cleaned. The ready slot keeps whatever it held before
                // this call.
                deleteRecursively(stagingDir);
                call.reject("下载或解压热更新包失败：" + e.getMessage(), e);
            } finally {
                // The zip is deleted on success and failure alike, since later steps use only the
                // extracted directory.
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        });
    }

    /** 递归拷贝目录或单个文件。 */
    private static void copyDirectory(File source, File destination) throws IOException {
        // Copies a single file or a whole tree. Files already at the destination are overwritten,
        // and extra ones are kept.
        if (source.isDirectory()) {
            if (!destination.exists() && !destination.mkdirs()) {
                throw new IOException("无法创建目录：" + destination.getAbsolutePath());
            }
            // listFiles returns null on an I/O error, and then that directory's contents are
            // skipped without an error.
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyDirectory(child, new File(destination, child.getName()));
                }
            }
            return;
        }
        // A plain file is streamed in 16 KiB chunks. Any read or write failure propagates to
        // downloadWebBundle's catch.
        try (InputStream in = new BufferedInputStream(new FileInputStream(source));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
        }
    }

    /**
     * 激活已下载暂存的热更新资源，并让 WebView 切换到新版本。
     */
    @PluginMethod
    public void applyWebUpdate(PluginCall call) {
        try {
            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Reads the ready slot written by downloadWebBundle. Nothing is changed unless that
            // slot points at a directory that still has index.html.
            String readyPath = prefs.getString(KEY_READY_OTA_PATH, "");
            String readyVersion = prefs.getString(KEY_READY_OTA_VERSION, "");
            int readyBuild = prefs.getInt(KEY_READY_OTA_BUILD, 0);

            if (readyPath == null || readyPath.isEmpty() || !new File(readyPath, "index.html").isFile()) {
                call.reject("没有待生效的热更新资源包");
                return;
            }

            // 1. 同步写入原始 WebView 设置开启路径（commit() 确保写盘完成，防止强杀进程时状态丢失）
            context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                    .edit().putString("serverBasePath", readyPath).commit();

            // 2. 标记待确认，由 confirmBootReady 与下次冷启动的 prepareOtaBootGuard 完成验证
            prefs.edit()
                    .putString(KEY_PENDING_OTA_PATH, readyPath)
                    .putString(KEY_PENDING_OTA_VERSION, readyVersion)
                    .putInt(KEY_PENDING_OTA_BUILD, readyBuild)
                    .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
                    .remove(KEY_READY_OTA_PATH)
                    .remove(KEY_READY_OTA_VERSION)
                    .remove(KEY_READY_OTA_BUILD)
                    .commit();

            // 3. 在 UI 线程切换 WebView 资源路径。
            Activity activity = getActivity();
            // The bridge switch touches the WebView, so it is posted to the main thread when an
            // activity is available. Otherwise it is called on the current thread.
            if (activity != null) {
                activity.runOnUiThread(() -> bridge.setServerBasePath(readyPath));
            } else {
                bridge.setServerBasePath(readyPath);
            }

            // Resolves right after the switch is posted, so this result does not mean the new page
            // has loaded.
            JSObject ret = new JSObject();
            ret.put("applied", true);
            ret.put("version", readyVersion);
            ret.put("buildNumber", readyBuild);
            call.resolve(ret);
        } catch (Exception e) {
            // A failure after the preference writes rejects the call, but the pending slot and
            // base path already written stay in place for the next cold start.
            call.reject("切换新版页面失败：" + e.getMessage(), e);
        }
    }

    /**
     * 由 H5 调用：宣告新热更可用，清理旧版并擦除"待确认"标记。
     * 未确认的热更会在下一次冷启动时由 {@link #prepareOtaBootGuard} 判定并回滚。
     */
    @PluginMethod
    public void confirmBootReady(PluginCall call) {
        try {
            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String pendingPath = prefs.getString(KEY_PENDING_OTA_PATH, "");

            // The pending slot is promoted only if its directory still holds index.html. With no
            // pending slot, or a broken one, nothing changes and the call still resolves with
            // confirmed true.
            if (pendingPath != null && !pendingPath.isEmpty()) {
                File pendingDir = new File(pendingPath);
                if (pendingDir.isDirectory() && new File(pendingDir, "index.html").isFile()) {
                    String pendingVersion = prefs.getString(KEY_PENDING_OTA_VERSION, "");
                    int pendingBuild = prefs.getInt(KEY_PENDING_OTA_BUILD, 0);

                    // 1. 更新已确认生效的热更配置
                    prefs.edit()
                            .putString(KEY_CONFIRMED_OTA_PATH, pendingPath)
                            .putString(KEY_CONFIRMED_OTA_VERSION, pendingVersion)
                            .putInt(KEY_CONFIRMED_OTA_BUILD, pendingBuild)
                            .remove(KEY_PENDING_OTA_PATH)
                            .remove(KEY_PENDING_OTA_VERSION)
                            .remove(KEY_PENDING_OTA_BUILD)
                            .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
                            .commit();

                    // 2. 清理旧版本目录，保留刚确认的目录与待生效目录
                    // This runs on the executor after any bundle download in progress, so the
                    // download's folders are recorded as ready before the ready path is read.
                    executor.execute(() -> pruneOldOtaDirs(context, pendingPath,
                            prefs.getString(KEY_READY_OTA_PATH, "")));
                }
            }
            JSObject ret = new JSObject();
            ret.put("confirmed", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("确认启动状态失败：" + e.getMessage(), e);
        }
    }

    /**
     * 强制走系统安装器进行安装（禁止隐式静默安装）。
     * 若 Android 8+ 尚未授予"安装未知应用"权限，则引导用户跳转授权页。
     */
    private void launchApkInstaller(File apkFile, PluginCall call) {
        try {
            Context context = getContext();
            // On Android 8 and later without the unknown-sources grant, the user is sent to that
            // settings screen and the call resolves with need_permission. The APK stays in place
            // for installDownloadedApk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !context.getPackageManager().canRequestPackageInstalls()) {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK lets the activity start from a non-activity context, which this method
                // may be called with from the worker thread.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
                JSObject ret = new JSObject();
                ret.put("status", "need_permission");
                ret.put("apkPath", apkFile.getAbsolutePath());
                call.resolve(ret);
                return;
            }
            // The authority is the package name plus .fileprovider and must match a FileProvider
            // declared for the app. The APK's cache path must also be among the paths that
            // provider exposes, or getUriForFile throws and the call is rejected.
            Uri apkUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the system installer open the content URI without any file
            // permission of its own.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);
            JSObject ret = new JSObject();
            ret.put("status", "installing");
            ret.put("apkPath", apkFile.getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("调起系统安装界面失败：" + e.getMessage(), e);
        }
    }

    /**
     * 安装 downloadAndInstallApk 已下载并校验过的安装包（APK）。
     * 若已授予安装权限，直接调起系统安装界面；否则引导用户授权。
     */
    @PluginMethod
    public void installDownloadedApk(PluginCall call) {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String apkPath = prefs.getString(KEY_DOWNLOADED_APK_PATH, "");
        // Only prepareOtaBootGuard clears this key, after a native version change. The file check
        // below covers an APK that was removed from the cache in the meantime.
        if (apkPath == null || apkPath.isEmpty()) {
            call.reject("未找到已下载的安装包，请重新下载");
            return;
        }
        File apkFile = new File(apkPath);
        if (!apkFile.isFile()) {
            call.reject("安装包文件已失效，请重新下载");
            return;
        }
        // Runs the same permission check and intent as the download flow, so a still-missing grant
        // again resolves with need_permission.
        launchApkInstaller(apkFile, call);
    }

    /** 递归删除目录及其全部内容（安全失败：单个文件删除失败不中断整体）。 */
    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        // Children are deleted before their parent, since a non-empty directory cannot be removed.
        // Failures are ignored, so part of a tree may remain.
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
    }

    /** 清除热更，恢复为首包内置 index.html。 */
    @PluginMethod
    public void resetToBuiltInWeb(PluginCall call) {
        try {
            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The empty base path written next keeps the following cold start on the built-in
            // assets, even if the process dies before the UI switch below.
            SharedPreferences webPrefs = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
            // 同步写入原始 WebView 设置关闭路径
            webPrefs.edit().putString("serverBasePath", "").commit();
            // Clears all three slots and the attempt counter. The blacklisted build, the last
            // native version code and the downloaded APK path are kept.
            prefs.edit()
                    .remove(KEY_CONFIRMED_OTA_PATH)
                    .remove(KEY_CONFIRMED_OTA_VERSION)
                    .remove(KEY_CONFIRMED_OTA_BUILD)
                    .remove(KEY_PENDING_OTA_PATH)
                    .remove(KEY_PENDING_OTA_VERSION)
                    .remove(KEY_PENDING_OTA_BUILD)
                    .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
                    .remove(KEY_READY_OTA_PATH)
                    .remove(KEY_READY_OTA_VERSION)
                    .remove(KEY_READY_OTA_BUILD)
                    .commit();

            // The whole ota tree, including any ready bundle, is deleted after the slots are
            // cleared, so no slot still points at a removed directory.
            File otaDir = new File(context.getFilesDir(), "ota");
            deleteRecursively(otaDir);

            // 在 UI 线程切回内置资产，退回首包状态
            Activity activity = getActivity();
            // Switches the bridge back to the packaged public asset folder, on the main thread
            // when an activity exists.
            if (activity != null) {
                activity.runOnUiThread(() -> bridge.setServerAssetPath("public"));
            } else {
                bridge.setServerAssetPath("public");
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("恢复内置版本失败：" + e.getMessage(), e);
        }
    }

    /** 获取应用版本信息及当前生效的热更版本。 */
    @PluginMethod
    public void getAppInfo(PluginCall call) {
        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat gives the full long version code on Android 9 and later. Older
            // releases use the int field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageInfoCompat.getLongVersionCode(packageInfo) : packageInfo.versionCode;
            // Falls back to 1.0.0 when the package has no versionName.
            String versionName = packageInfo.versionName != null ? packageInfo.versionName : "1.0.0";
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The pending slot wins over the confirmed one, because after applyWebUpdate the
            // pending bundle is what the base path points at. For example, pending build 12 with
            // confirmed build 11 reports 12.
            String activeOtaVersion = prefs.getString(KEY_PENDING_OTA_VERSION, "");
            int activeOtaBuild = prefs.getInt(KEY_PENDING_OTA_BUILD, 0);
            if (activeOtaVersion == null || activeOtaVersion.isEmpty()) {
                activeOtaVersion = prefs.getString(KEY_CONFIRMED_OTA_VERSION, "");
                activeOtaBuild = prefs.getInt(KEY_CONFIRMED_OTA_BUILD, 0);
            }

            // 待生效的热更新（已下载，待 applyWebUpdate 激活）
            String readyPath = prefs.getString(KEY_READY_OTA_PATH, "");
            // The ready and APK flags also require the file to exist, so a slot pointing at a
            // deleted path reads as absent.
            boolean hasReadyOta = readyPath != null && !readyPath.isEmpty()
                    && new File(readyPath, "index.html").isFile();
            // 已下载待安装的 APK 安装包
            String downloadedApkPath = prefs.getString(KEY_DOWNLOADED_APK_PATH, "");
            boolean hasDownloadedApk = downloadedApkPath != null && !downloadedApkPath.isEmpty()
                    && new File(downloadedApkPath).isFile();
            // 是否已授予"安装未知应用"权限（决定安装前是否需要先引导授权）
            boolean canInstallPackages = true;
            // Below Android 8 there is no per-app unknown-sources grant to query, so true is
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canInstallPackages = context.getPackageManager().canRequestPackageInstalls();
            }

            JSObject ret = new JSObject();
            ret.put("nativeVersionCode", versionCode);
            ret.put("nativeVersionName", versionName);
            ret.put("activeOtaVersion", activeOtaVersion != null ? activeOtaVersion : "");
            ret.put("activeOtaBuild", activeOtaBuild);
            // 0 means no rollback is recorded.
            ret.put("blacklistedBuild", prefs.getInt(KEY_BLACKLISTED_BUILD, 0));
            ret.put("readyOtaVersion", hasReadyOta ? prefs.getString(KEY_READY_OTA_VERSION, "") : "");
            ret.put("readyOtaBuild", hasReadyOta ? prefs.getInt(KEY_READY_OTA_BUILD, 0) : 0);
            ret.put("hasDownloadedApk", hasDownloadedApk);
            ret.put("canInstallPackages", canInstallPackages);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取应用版本信息失败：" + e.getMessage(), e);
        }
    }

    // ==================== 数据导出 · 设备文件保存 ====================

    /**
     * 将 base64 编码的文件原生写入手机系统存储。
     * <p>
     * 兼容策略：
     * - Android 10+（scoped storage）：图片走 MediaStore.Images 写入相册；
     *   其他文件走 MediaStore.Downloads 写入系统下载目录。
     * - Android 9 及以下或 preferShare=true：写入应用私有缓存目录并通过 FileProvider 拉起系统分享面板，
     *   用户可转存到任意位置。
     */
    @PluginMethod
    public void saveMediaFile(PluginCall call) {
        // Defaults apply only to missing keys. The null checks below also cover values the caller
        // sent explicitly as null.
        String base64Data = call.getString("base64Data", "");
        String fileName = call.getString("fileName", "mitavia_export.png");
        String mimeType = call.getString("mimeType", "image/png");
        Boolean preferShareBool = call.getBoolean("preferShare", false);
        final boolean preferShare = preferShareBool != null && preferShareBool;
        if (base64Data == null || base64Data.trim().isEmpty()) {
            call.reject("导出数据为空");
            return;
        }
        // 适配含 data: 前缀与纯 base64 两种传入形式
        int commaIdx = base64Data.indexOf(',');
        // Everything up to the first comma is dropped, so data:image/png;base64,AAAA keeps only
        // AAAA. Input without a comma is used as is.
        final String pureBase64 = commaIdx >= 0 ? base64Data.substring(commaIdx + 1) : base64Data;
        // Characters that are reserved in file names are replaced with underscores. For example,
        // a/b:c.png becomes a_b_c.png.
        final String safeFileName = (fileName != null ? fileName : "mitavia_export.png")
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        // An empty or null MIME type falls back to image/png, which also selects the image branch
        // below.
        final String safeMime = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "image/png";

        executor.execute(() -> {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch turns into a rejection.
                byte[] bytes = Base64.decode(pureBase64, Base64.DEFAULT);
                Context context = getContext();
                // preferShare=true（分享模式）时强制落到应用缓存并走分享面板；
                // 系统相册/下载目录的 MediaStore 写入仅在 Android 10+ 可用。
                if (preferShare || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // The share branch writes under cache/exports and overwrites any file with the
                    // same name.
                    File cacheDir = new File(context.getCacheDir(), "exports");
                    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                        throw new IOException("无法创建导出缓存目录");
                    }
                    File out = new File(cacheDir, safeFileName);
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out))) {
                        bos.write(bytes);
                        bos.flush();
                    }
                    // Uses the same FileProvider authority as the APK installer. The exports
                    // folder must be among that provider's paths, or the call is rejected.
                    Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", out);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(safeMime);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The call resolves once the chooser is started, so saved means the file was
                    // written, not that the user finished the share.
                    Intent chooser = Intent.createChooser(shareIntent, "保存或分享文件");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooser);
                    JSObject r = new JSObject();
                    r.put("saved", true);
                    r.put("mode", "share");
                    r.put("location", safeFileName);
                    call.resolve(r);
                    return;
                }
                // From here on the code runs only on Android 10 or later with preferShare false,
                // where RELATIVE_PATH and IS_PENDING are available.
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeFileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, safeMime);
                // The "image/" prefix picks both the collection and the folder:
                // Pictures/MitaviaQimen or Downloads/MitaviaQimen.
                boolean isImage = safeMime.startsWith("image/");
                String relativePath = isImage
                        ? Environment.DIRECTORY_PICTURES + "/MitaviaQimen"
                        : Environment.DIRECTORY_DOWNLOADS + "/MitaviaQimen";
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // IS_PENDING set to 1 keeps the entry hidden from other apps until the bytes are
                // written and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri collection = isImage
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                // insert returns null when the provider refuses the row. That becomes an
                // IOException and a rejection.
                Uri item = resolver.insert(collection, values);
                if (item == null) {
                    throw new IOException("无法写入系统媒体库");
                }
                try (OutputStream os = resolver.openOutputStream(item)) {
                    if (os == null) {
                        throw new IOException("无法打开媒体库输出流");
                    }
                    os.write(bytes);
                    os.flush();
                }
                // Only IS_PENDING is sent in the update, so the name and folder set at insert stay
                // as they are.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(item, values, null, null);
                final String text = isImage
                        ? "已保存至手机相册（Pictures/MitaviaQimen）"
                        : "已保存至手机下载目录（Downloads/MitaviaQimen）";
                Activity activity = getActivity();
                // The toast needs the main thread. With no activity it is skipped, but the call
                // still resolves.
                if (activity != null) {
                    activity.runOnUiThread(() -> showToast(context, text));
                }
                JSObject r = new JSObject();
                r.put("saved", true);
                r.put("mode", isImage ? "gallery" : "downloads");
                r.put("location", relativePath + "/" + safeFileName);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("原生保存文件失败：" + e.getMessage(), e);
            }
        });
    }

    /**
     * Must run on a thread with a Looper. Its only caller posts it to the main thread.
     */
    private static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** 设置沉浸式全屏与屏幕方向。 */
    @PluginMethod
    public void setImmersiveFullscreen(PluginCall call) {
        // A missing or null enabled flag counts as false. The orientation is passed on as given,
        // possibly null.
        Boolean enabledBool = call.getBoolean("enabled", false);
        boolean enabled = enabledBool != null && enabledBool;
        String orientation = call.getString("orientation", null);
        Activity activity = getActivity();
        // Only a MainActivity host receives the request. With any other host nothing changes, yet
        // the call still resolves with applied true.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setImmersiveFullscreen(enabled, orientation);
        }
        JSObject ret = new JSObject();
        ret.put("applied", true);
        call.resolve(ret);
    }

    /**
     * Passes the dark flag to a MainActivity host and resolves with no data. With any other host
     * it does nothing.
     */
    @PluginMethod
    public void setSystemBarTheme(PluginCall call) {
        Boolean darkBool = call.getBoolean("dark", false);
        boolean darkOrMinimal = darkBool != null && darkBool;
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).applySystemBarTheme(darkOrMinimal);
        }
        call.resolve();
    }

    // ==================== 热更安全守护：进程入口原生校验 ====================

    /**
     * 启动热更安全守护，必须在 WebView 加载前同步执行。
     * <p>
     * 在原生层面校验上次热更的生存状态，必要时回滚。
     * <br>
     * 1. 原生层面确保 {@code serverBasePath} 在 WebView 加载之前已经正确配置
     * <br>
     * 2. APK 更新（原生升级）后自动清空热更配置，回归新版内置包
     */
    public static void prepareOtaBootGuard(Context context) {
        try {
            // Throws if the package cannot be found. The outer catch swallows that, so the app
            // still starts with whatever base path is stored.
            long currentNative = getNativeVersionCode(context);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences webPrefs = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);

            // 1. APK 升级隔离：原生版本变化，彻底清空所有热更缓存
            if (prefs.getLong(KEY_LAST_NATIVE_CODE, -1) != currentNative) {
                // This branch also runs on the very first start, when the stored code is the
                // default -1, so a fresh install starts with every update slot empty.
                webPrefs.edit().putString("serverBasePath", "").commit();
                prefs.edit()
                        .putLong(KEY_LAST_NATIVE_CODE, currentNative)
                        .remove(KEY_CONFIRMED_OTA_PATH)
                        .remove(KEY_CONFIRMED_OTA_VERSION)
                        .remove(KEY_CONFIRMED_OTA_BUILD)
                        .remove(KEY_PENDING_OTA_PATH)
                        .remove(KEY_PENDING_OTA_VERSION)
                        .remove(KEY_PENDING_OTA_BUILD)
                        .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
                        .remove(KEY_BLACKLISTED_BUILD)
                        .remove(KEY_READY_OTA_PATH)
                        .remove(KEY_READY_OTA_VERSION)
                        .remove(KEY_READY_OTA_BUILD)
                        .remove(KEY_DOWNLOADED_APK_PATH)
                        .commit();
                // Every bundle folder goes with its keys, and the early return skips the pending
                // check, so this start loads the built-in assets.
                deleteRecursively(new File(context.getFilesDir(), "ota"));
                return;
            }

            // 2. 求生机制判定：若本次冷启动时存在未确认的 pending 热更新
            String pending = prefs.getString(KEY_PENDING_OTA_PATH, "");
            if (pending != null && !pending.isEmpty()) {
                // Worked count: applyWebUpdate stores 0. The next cold start makes it 1 and the
                // one after makes it 2, and both load the pending bundle. A third start without
                // confirmBootReady makes it 3 and rolls back.
                int attempts = prefs.getInt(KEY_PENDING_BOOT_ATTEMPTS, 0) + 1;
                // A pending folder without an entry page is rolled back at once, whatever the
                // count.
                boolean pendingUsable = new File(pending, "index.html").isFile();
                // 连续尝试 2 次以上仍未调用 confirmBootReady 宣布首屏生效，判定该热更不可用
                if (!pendingUsable || attempts > 2) {
                    int failedBuild = prefs.getInt(KEY_PENDING_OTA_BUILD, 0);
                    String confirmedPath = prefs.getString(KEY_CONFIRMED_OTA_PATH, "");

                    // 回退到最后一次确认生效的稳定版本，或回退内置包
                    boolean confirmedUsable = confirmedPath != null && !confirmedPath.isEmpty()
                            && new File(confirmedPath, "index.html").isFile();
                    // An empty string here means the built-in assets.
                    String rollbackTarget = confirmedUsable ? confirmedPath : "";

                    // 强制更新原始 WebView 配置文件，在 WebView 加载之前生效
                    webPrefs.edit().putString("serverBasePath", rollbackTarget).commit();

                    // 清理坏包，记录黑名单
                    SharedPreferences.Editor editor = prefs.edit()
                            .remove(KEY_PENDING_OTA_PATH)
                            .remove(KEY_PENDING_OTA_VERSION)
                            .remove(KEY_PENDING_OTA_BUILD)
                            .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0);
                    // Build number 0 is never recorded as blacklisted.
                    if (failedBuild > 0) {
                        editor.putInt(KEY_BLACKLISTED_BUILD, failedBuild);
                    }
                    editor.commit();

                    // 删除坏包目录
                    deleteRecursively(new File(pending));
                } else {
                    // Both commits finish before the method returns, so the WebView reads the
                    // pending path on this same start.
                    prefs.edit().putInt(KEY_PENDING_BOOT_ATTEMPTS, attempts).commit();
                    // 预先配置 WebView 加载 pending 包，JS 层通过 confirmBootReady 宣告成功
                    webPrefs.edit().putString("serverBasePath", pending).commit();
                }
            } else {
                // 3. 常规路径校验：检查已开启的重定向目标是否依然存在
                String current = webPrefs.getString("serverBasePath", "");
                // With no pending bundle, a stored base path whose index.html is gone is cleared
                // along with the confirmed slot, so the app does not start on a missing folder.
                if (current != null && !current.isEmpty()) {
                    boolean currentStillLives = new File(current, "index.html").isFile();
                    if (!currentStillLives) {
                        // 目标热更目录已失踪，退回内置 public 资源
                        webPrefs.edit().putString("serverBasePath", "").commit();
                        prefs.edit()
                                .remove(KEY_CONFIRMED_OTA_PATH)
                                .remove(KEY_CONFIRMED_OTA_VERSION)
                                .remove(KEY_CONFIRMED_OTA_BUILD)
                                .commit();
                    }
                }
            }
        } catch (Exception e) {
            // 拦截异常，守护层异常决不能导致应用冷启动闪退
        }
    }

    /** 读取原生包的 versionCode（用于版本隔离与升级后清理旧热更新）。 */
    private static long getNativeVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Uses the same version code rule as getAppInfo. prepareOtaBootGuard compares the result
        // with the last code it stored.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageInfoCompat.getLongVersionCode(info) : info.versionCode;
    }

    /**
     * 安全解压，防止 Zip Path Traversal（路径穿越）攻击漏洞。
     */
    private static void unzipSafely(File zipFile, File targetDir) throws IOException {
        // The trailing separator makes the prefix test exact, so a sibling such as
        // build_5_staging2 does not count as inside build_5_staging.
        String canonicalDirPath = targetDir.getCanonicalPath() + File.separator;

        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            byte[] buffer = new byte[16 * 1024];
            while ((entry = zin.getNextEntry()) != null) {
                // Each name is resolved against targetDir and then canonicalized, which collapses
                // .. segments and follows symbolic links before the check.
                File entryFile = new File(targetDir, entry.getName());
                String canonicalEntryPath = entryFile.getCanonicalPath();

                // An entry such as ../escape.txt stops extraction. Files already written stay in
                // targetDir, which the caller deletes in its catch.
                if (!canonicalEntryPath.startsWith(canonicalDirPath)) {
                    throw new SecurityException("检测到非法压缩包路径，已阻止解压");
                }

                if (entry.isDirectory()) {
                    if (!entryFile.exists() && !entryFile.mkdirs()) {
                        throw new IOException("无法创建解压子目录：" + entryFile.getName());
                    }
                } else {
                    // A zip need not list directory entries, so each file entry creates its own
                    // parent folders.
                    File parent = entryFile.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("无法创建父目录：" + parent.getName());
                    }
                    // An existing file with the same name is overwritten. zin.read returns -1 at
                    // the end of the current entry, not of the archive.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile))) {
                        int read;
                        while ((read = zin.read(buffer)) != -1) {
                            bos.write(buffer, 0, read);
                        }
                    }
                }
                zin.closeEntry();
            }
        }
    }

    /**
     * Deletes every entry directly under files/ota except the two given paths. Leftover staging
     * folders and superseded builds are removed with it.
     */
    private static void pruneOldOtaDirs(Context context, String confirmedPath, String readyPath) {
        File otaDir = new File(context.getFilesDir(), "ota");
        File[] children = otaDir.listFiles();
        if (children != null) {
            for (File child : children) {
                String childPath = child.getAbsolutePath();
                // Plain string comparison. It matches because both kept paths were stored with
                // getAbsolutePath in the same files/ota/build_N form, and an empty readyPath
                // matches nothing.
                if (!childPath.equals(confirmedPath) && !childPath.equals(readyPath)) {
                    deleteRecursively(child);
                }
            }
        }
    }
}
