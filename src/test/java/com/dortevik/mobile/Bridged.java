/*
 * Test helper: launches MainActivity on a Robolectric device with a current WebView installed, and calls plugin
 * methods the way Capacitor's JavaScript does, through the "androidBridge" message handler, reading the answer
 * back from the script that the bridge evaluates in the WebView.
 */
package com.dortevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class Bridged {
    private static int callbacks = 0;

    private Bridged() { }

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** What the bridge last evaluated in the WebView, after running what waits on the main thread. */
    static String lastScript(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Calls pluginId.methodName(options) and returns the bridge's answer: {success, data} or {success, error}. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSObject options) throws Exception {
        String callbackId = "test" + (++callbacks);
        JSObject message = new JSObject();
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("callbackId", callbackId);
        message.put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            String script = lastScript(activity);
            if (script != null && script.contains(marker)) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
        }
        throw new AssertionError("no answer to " + pluginId + "." + methodName);
    }

    static JSObject options(Object... keysAndValues) throws Exception {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return options;
    }
}
