/*
 * The app's start: Capacitor's BridgeActivity with both native plugins registered before the bridge is
 * built, so the web layer can call them. Text forwarded by ExternalLookupActivity in the "dortevik.sharedText"
 * extra is handed on to the web layer as a window event of that name, with the text in its "text" field;
 * BridgeActivity's load() passes the launch intent here too.
 */
package com.dortevik.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    private static final String SHARED_TEXT = "dortevik.sharedText";

    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AtomicExportPlugin.class);
        registerPlugin(LanSyncPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String text = intent == null ? null : intent.getStringExtra(SHARED_TEXT);
        if (bridge == null || text == null) return;
        JSObject data = new JSObject();
        data.put("text", text);
        bridge.triggerWindowJSEvent(SHARED_TEXT, data.toString());
    }
}
