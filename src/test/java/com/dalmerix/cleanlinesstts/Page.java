package com.dalmerix.cleanlinesstts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import host.HostKeyStore;
import host.HostWebView;

/**
 * Plays the web page's part for the start and the tests: each input line is a page message, posted to the bridge's
 * MessageHandler as Capacitor's page script posts it, and every message the bridge sends back is kept in order.
 */
public class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    public final ActivityController<MainActivity> activity;
    private final List<String> received = new ArrayList<>();
    private int callbacks;

    public Page() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStore());
        HostWebView.page = script -> {
            if (script.startsWith(FROM_NATIVE)) received.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
        };
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /** Runs one input line, lets the app's loopers run until idle, and returns the messages the bridge sent meanwhile. */
    public List<String> run(String line) throws JSONException {
        int from = received.size();
        if (line.startsWith("{")) {
            JSObject message = new JSObject(line);
            if (!message.has("type")) message.put("type", "message");
            if (!message.has("callbackId")) message.put("callbackId", String.valueOf(++callbacks));
            MessageHandler bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
            bridge.postMessage(message.toString());
        } else if (!line.isEmpty()) {
            throw new IllegalArgumentException("Unknown command: " + line);
        }
        idle();
        return new ArrayList<>(received.subList(from, received.size()));
    }

    /** Calls one plugin method and returns the bridge's last answer to it, or null when none came. */
    public JSObject call(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = "call" + ++callbacks;
        JSObject answer = null;
        for (String message : run("{\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"callbackId\":\""
                + callbackId + "\",\"options\":" + options + "}")) {
            JSObject reply = new JSObject(message);
            if (callbackId.equals(reply.getString("callbackId"))) answer = reply;
        }
        return answer;
    }

    public void idle() {
        Looper main = Looper.getMainLooper();
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != main) shadowOf(looper).idle();
            shadowOf(main).idle();
        } while (!shadowOf(main).isIdle());
    }

    public void close() {
        activity.pause().stop().destroy();
        idle();
    }
}
