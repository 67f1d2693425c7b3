package com.mitavia.qimen;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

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
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        WebViewStandIn.install();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = new PageStandIn(app.get().getBridge());
    }

    /** A cold start: the activity is finished and MainActivity starts anew. */
    protected void restart() throws Exception {
        app.pause().stop().destroy();
        start();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
    }

    protected SharedPreferences prefs(String name) {
        return app.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
