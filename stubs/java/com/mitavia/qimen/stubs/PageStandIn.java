/*
 * Sends plugin calls into the running Capacitor bridge as the web page would, and collects the
 * replies and events, idling the main looper while it waits for each.
 */
package com.mitavia.qimen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the app's web layer, whose JavaScript Robolectric's WebView doesn't run: it hands
 * calls to the running bridge as the page's calls arrive (a PluginCall through
 * Bridge.callPluginMethod) and takes the bridge's replies and events in the page's place.
 */
public class PageStandIn {

    private static final String PLUGIN_ID = "AppUpdater";
    private static final long TIMEOUT_MS = 60_000;

    private final Bridge bridge;
    private final MessageHandler handler;
    private final Map<String, JSObject> replies = new ConcurrentHashMap<>();
    /** Every event that reached a listener, oldest first, as {event, data}. */
    public final List<JSObject> events = new ArrayList<>();
    private Consumer<JSObject> eventSink = event -> { };
    private int nextCallbackId;

    public PageStandIn(Bridge bridge) {
        this.bridge = bridge;
        this.handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                JSObject message = new JSObject();
                if (call.isKeptAlive() && error == null) {
                    message.put("event", call.getString("eventName"));
                    message.put("data", json(success));
                    synchronized (events) {
                        events.add(message);
                    }
                    eventSink.accept(message);
                    return;
                }
                message.put("method", call.getMethodName());
                message.put("success", error == null);
                if (error != null) {
                    message.put("error", json(error));
                } else {
                    message.put("data", json(success));
                }
                replies.put(call.getCallbackId(), message);
            }
        };
    }

    private static JSObject json(PluginResult result) {
        try {
            return result != null ? new JSObject(result.toString()) : new JSObject();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a listener for the event, as the page's addListener does; sink sees each event. */
    public void addListener(String eventName, Consumer<JSObject> sink) {
        eventSink = sink;
        JSObject options = new JSObject();
        options.put("eventName", eventName);
        PluginCall call = new PluginCall(handler, PLUGIN_ID, String.valueOf(++nextCallbackId), "addListener", options);
        bridge.callPluginMethod(PLUGIN_ID, "addListener", call);
        waitFor(() -> bridge.getSavedCall(call.getCallbackId()) != null);
    }

    /**
     * Calls the plugin's method and waits for its reply, running the main looper meanwhile:
     * {method, success, data} or {method, success: false, error}.
     */
    public JSObject call(String method, JSObject options) {
        String callbackId = String.valueOf(++nextCallbackId);
        PluginCall call = new PluginCall(handler, PLUGIN_ID, callbackId, method, options != null ? options : new JSObject());
        bridge.callPluginMethod(PLUGIN_ID, method, call);
        waitFor(() -> replies.containsKey(callbackId));
        // Work that the method posted to the UI thread runs before the reply is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return replies.remove(callbackId);
    }

    /** Waits until done holds, running the main looper meanwhile; fails after TIMEOUT_MS. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no reply from the bridge in " + TIMEOUT_MS + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }
}
