/*
 * Starts the Capacitor app. Before the bridge exists, a boot guard in AppUpdaterPlugin picks the
 * folder the WebView will serve from. The plugin is then registered so that the bridge builds it.
 * The activity also carries two window jobs that the plugin calls: full screen with an optional
 * orientation lock, and system bar icon colours. Both post their work to the UI thread and reach
 * the bars through the same insets controller.
 */
package com.mitavia.qimen;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * 应用入口：在 WebView 加载前执行热更安全守护，并注册 AppUpdater 插件。
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The guard settles serverBasePath before super.onCreate creates the bridge, which reads it
        // when it loads the WebView.
        AppUpdaterPlugin.prepareOtaBootGuard(this);
        // Registration has to come before super.onCreate, because the bridge is built there from
        // the plugins registered so far; a later registration would leave AppUpdater out of the
        // bridge.
        registerPlugin(AppUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * 沉浸式全屏：隐藏状态栏与导航栏（滑动边缘时临时显示），并按需锁定屏幕方向。
     * The plugin calls this from Capacitor's plugin thread, so the work is posted to the UI thread.
     */
    public void setImmersiveFullscreen(boolean enabled, String orientation) {
        runOnUiThread(() -> {
            WindowInsetsControllerCompat controller = insetsController();
            if (enabled) {
                // The swipe behaviour is set before hiding, so hidden bars reappear only briefly
                // when the user swipes from an edge.
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars());
            }
            // Any orientation other than "portrait" or "landscape", or none, leaves it free.
            if ("portrait".equals(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if ("landscape".equals(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }

    /** 系统栏图标配色：深色主题用浅色图标，浅色主题用深色图标。 */
    public void applySystemBarTheme(boolean dark) {
        runOnUiThread(() -> {
            WindowInsetsControllerCompat controller = insetsController();
            // A light appearance means dark icons, so dark=true passes false here and the icons
            // turn light; dark=false gives dark icons.
            controller.setAppearanceLightStatusBars(!dark);
            controller.setAppearanceLightNavigationBars(!dark);
        });
    }

    private WindowInsetsControllerCompat insetsController() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }
}
