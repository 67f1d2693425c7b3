/*
 * Covers the start through MainActivity, the boot guard's reaction to a changed native version
 * code, and the two window jobs that the plugin passes to the activity. The boot-guard test seeds
 * preferences and a bundle folder, then restarts so that the guard runs again in onCreate. The
 * window tests call the plugin through the page, then read the window's insets state and requested
 * orientation.
 */
package com.mitavia.qimen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start, the boot guard's clean-up, and the window jobs that the plugin hands to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends RunningApp {

    @Test
    public void startCreatesTheBridgeWithThePluginAfterTheBootGuard() {
        // After a clean start the guard has recorded version code 1 and left the bridge on the
        // built-in public folder.
        assertNotNull(app.get().getBridge().getPlugin("AppUpdater"));
        assertEquals(1, prefs("MitaviaUpdaterPrefs").getLong("last_native_version_code", -1));
        assertEquals("public", app.get().getBridge().getServerBasePath());
    }

    @Test
    public void nativeVersionChangeClearsBundleStateAtTheNextStart() throws Exception {
        // A stored native version code of 0 differs from the running 1. The next start therefore
        // drops every updater key, the blacklist and APK path included, and empties Capacitor's
        // serverBasePath.
        File bundle = new File(app.get().getFilesDir(), "ota/build_4");
        assertTrue(bundle.mkdirs());
        prefs("MitaviaUpdaterPrefs").edit()
                .putLong("last_native_version_code", 0)
                .putString("confirmed_ota_path", bundle.getAbsolutePath())
                .putInt("blacklisted_ota_build", 3)
                .putString("downloaded_apk_path", "/x.apk")
                .commit();
        prefs("CapWebViewSettings").edit().putString("serverBasePath", bundle.getAbsolutePath()).commit();

        restart();

        SharedPreferences updater = prefs("MitaviaUpdaterPrefs");
        assertEquals(1, updater.getLong("last_native_version_code", -1));
        assertFalse(updater.contains("confirmed_ota_path"));
        assertFalse(updater.contains("blacklisted_ota_build"));
        assertFalse(updater.contains("downloaded_apk_path"));
        assertEquals("", prefs("CapWebViewSettings").getString("serverBasePath", null));
        // The parent is files/ota, so this shows that the whole ota folder is deleted, not just
        // build_4.
        assertFalse(bundle.getParentFile().exists());
        assertEquals("public", app.get().getBridge().getServerBasePath());
    }

    @Test
    public void setImmersiveFullscreenHidesTheBarsAndLocksOnlyKnownOrientations() {
        View decor = app.get().getWindow().getDecorView();
        // PageStandIn idles the main looper before returning the reply, so the posted UI work has
        // already run when the window state is read.
        assertTrue(page.call("setImmersiveFullscreen", options("enabled", true, "orientation", "landscape"))
                .getBool("success"));
        assertFalse(ViewCompat.getRootWindowInsets(decor).isVisible(WindowInsetsCompat.Type.statusBars()));
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(app.get().getWindow(), decor).getSystemBarsBehavior());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().getRequestedOrientation());

        // An unknown orientation such as sideways unlocks rotation rather than keeping the earlier
        // landscape lock.
        page.call("setImmersiveFullscreen", options("enabled", false, "orientation", "sideways"));
        assertTrue(ViewCompat.getRootWindowInsets(decor).isVisible(WindowInsetsCompat.Type.statusBars()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.get().getRequestedOrientation());
    }

    @Test
    public void setSystemBarThemeGivesLightIconsOnlyWhenDark() {
        WindowInsetsControllerCompat bars =
                WindowCompat.getInsetsController(app.get().getWindow(), app.get().getWindow().getDecorView());
        page.call("setSystemBarTheme", options("dark", true));
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        // With no dark option, the call gets light-theme dark icons, so a missing flag counts as
        // false.
        page.call("setSystemBarTheme", new JSObject());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }
}
