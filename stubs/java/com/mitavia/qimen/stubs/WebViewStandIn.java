package com.mitavia.qimen.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the parts of Android's WebView provider that Robolectric lacks and that Capacitor's
 * bridge asks for when it starts: the service worker controller (a shadow whose controller serves no
 * service worker) and the installed WebView package that the bridge checks the version of.
 */
@Implements(ServiceWorkerController.class)
public class WebViewStandIn {

    /** Called before the activity starts: reports a current WebView package. */
    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Unlike Android's controller, this one gives null service worker settings and ignores the
        // client it is given, so no service worker request ever reaches it.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
