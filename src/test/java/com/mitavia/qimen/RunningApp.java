/*
 * Gives each test a started MainActivity and a PageStandIn bound to its bridge. The start runs in
 * order: FileProvider's root cache is cleared, the WebView replacement is installed, and the
 * activity is set up. Only then is the page attached to the bridge that setup created. restart
 * tears the activity down and repeats the same start, so files and preferences carry over as at a
 * cold start.
 */
package com.mitavia.qimen;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.mitavia.qimen.stubs.PageStandIn;
import com.mitavia.qimen.stubs.WebViewStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/** Each test starts the app at MainActivity, as Android does, with the page's stand-in on its bridge. */
public abstract class RunningApp {

    protected ActivityController<MainActivity> app;
    protected PageStandIn page;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the roots of the first data folder it saw, and each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection; a stale entry would
        // resolve shares against the previous test's data folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        WebViewStandIn.install();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = new PageStandIn(app.get().getBridge());
    }

    /** A cold start: the activity is finished and MainActivity starts anew. */
    protected void restart() throws Exception {
        // start builds a new page as well, so a test must not keep an old PageStandIn across a
        // restart.
        app.pause().stop().destroy();
        start();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
    }

    /** The options of a call, from name and value pairs. */
    protected static JSObject options(Object... pairs) {
        JSObject options = new JSObject();
        // Arguments are read as name, value pairs; an odd count throws on the last name, and a
        // non-String name fails the cast.
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /** The message of a rejected call's reply; fails if the call succeeded. */
    protected static String error(JSObject reply) {
        assertFalse(reply.toString(), reply.getBool("success"));
        return reply.getJSObject("error").getString("message");
    }

    protected SharedPreferences prefs(String name) {
        return app.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
