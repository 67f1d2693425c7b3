package com.mitavia.qimen.stubs;

import com.getcapacitor.JSObject;
import com.mitavia.qimen.RunningApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the device and the page: launches MainActivity under Robolectric (as RunningApp
 * does for the tests), then plays the calls of a JSON file (-Dcalls=FILE) as the web layer would
 * make them, printing each reply, rejection and event as one line of JSON. {"restart":true} is a
 * cold start of the app. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends RunningApp {

    @Test
    public void play() throws Exception {
        JSONArray calls = new JSONArray(new String(
                Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        page.addListener("updateProgress", System.out::println);
        for (int i = 0; i < calls.length(); i++) {
            JSONObject step = calls.getJSONObject(i);
            if (step.optBoolean("restart")) {
                restart();
                page.addListener("updateProgress", System.out::println);
                // The bridge serves a bundle from an absolute folder, the built-in assets from "public".
                String served = app.get().getBridge().getServerBasePath();
                JSObject line = new JSObject();
                line.put("restarted", true);
                line.put("serving", served.startsWith("/") ? served : "built-in assets (" + served + ")");
                System.out.println(line);
                continue;
            }
            JSONObject options = step.optJSONObject("options");
            System.out.println(page.call(step.getString("method"),
                    options != null ? JSObject.fromJSONObject(options) : new JSObject()));
        }
    }
}
