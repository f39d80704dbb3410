package com.ixdetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Host: boots MainActivity under Robolectric as Android starts it on a phone, and plays the web
 * layer's side of Capacitor's bridge. Each call is a PluginCall made through
 * bridge.callPluginMethod, as the web runtime makes it; every message the native side sends
 * back (an answer, or an event to a listener) is kept in {@link #messages}.
 */
public final class WebLayer {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    /**
     * Messages sent back: pluginId, methodName, callbackId, success, and data or error; an
     * event also names its eventName.
     */
    public final List<JSObject> messages = new ArrayList<>();
    private final MessageHandler handler;
    private int nextCallback = 1;

    private WebLayer() {
        // A phone has a WebView; without its package Capacitor's version check fails.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                JSObject m = new JSObject();
                m.put("pluginId", call.getPluginId());
                m.put("methodName", call.getMethodName());
                m.put("callbackId", call.getCallbackId());
                if ("addListener".equals(call.getMethodName())) m.put("eventName", call.getString("eventName"));
                m.put("success", error == null);
                if (error != null) m.put("error", json(error));
                else if (ok != null) m.put("data", json(ok));
                synchronized (messages) { messages.add(m); }
                if (!call.isKeptAlive()) call.release(bridge);
            }
        };
    }

    private static JSObject json(PluginResult result) {
        try {
            return new JSObject(result.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MainActivity started by Android: created, started, resumed and visible. */
    public static WebLayer boot() {
        return new WebLayer();
    }

    /** Makes one call, runs what it queued, and returns its callbackId. */
    public String send(String pluginId, String methodName, JSObject options) {
        String callbackId = String.valueOf(nextCallback++);
        bridge.callPluginMethod(pluginId, methodName,
            new PluginCall(handler, pluginId, callbackId, methodName, options == null ? new JSObject() : options));
        idle();
        return callbackId;
    }

    /** The last message sent back for a call, waiting up to 5 s for one; null if none came. */
    public JSObject answer(String callbackId) {
        long until = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (messages) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (callbackId.equals(messages.get(i).getString("callbackId"))) return messages.get(i);
                }
            }
            if (System.currentTimeMillis() > until) return null;
            idle();
        }
    }

    /** Makes one call and waits for its answer (see {@link #answer}). */
    public JSObject call(String pluginId, String methodName, JSObject options) {
        return answer(send(pluginId, methodName, options));
    }

    /** What the web runtime's addListener does: later events for it come back as messages. */
    public void listen(String pluginId, String eventName) {
        JSObject options = new JSObject();
        options.put("eventName", eventName);
        send(pluginId, "addListener", options);
    }

    /** The data of every event of that name sent to listeners so far. */
    public List<JSObject> events(String pluginId, String eventName) {
        List<JSObject> out = new ArrayList<>();
        synchronized (messages) {
            for (JSObject m : messages) {
                if (pluginId.equals(m.getString("pluginId")) && eventName.equals(m.getString("eventName"))
                        && m.has("data")) out.add(m.getJSObject("data"));
            }
        }
        return out;
    }

    /** Runs what the plugins' thread and the main thread have queued, a few rounds over, so that
     *  what each posts to the other runs too. */
    public static void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
