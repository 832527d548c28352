/*
 * Stand-in for the device's WebView provider, which a JVM lacks: Robolectric's WebViewFactory throws on
 * ServiceWorkerController.getInstance(), which Capacitor's Bridge calls while it loads the WebView. This hands
 * out a controller that keeps the client it is given and does nothing else.
 */
package com.dortevik.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
