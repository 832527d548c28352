/*
 * Checks that MainActivity registers both plugins with its bridge and passes a new intent's shared
 * text to the web layer.
 */
package com.dortevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchesWithBothPlugins() {
        MainActivity activity = Bridged.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Plugins are looked up by the ids the web layer calls them by, the same ids the other
        // tests use.
        assertNotNull(activity.getBridge().getPlugin("AtomicExport"));
        assertNotNull(activity.getBridge().getPlugin("LanSync"));
        System.out.println("MainActivity is up; its bridge holds AtomicExport and LanSync");
    }

    @Test public void handsTextOfNewIntentToWebLayer() {
        ActivityController<MainActivity> running = Bridged.launch(new Intent(Intent.ACTION_MAIN));
        // The quotes in the text arrive escaped inside the triggerEvent script, which shows that
        // the payload is serialized as JSON rather than pasted in.
        running.newIntent(new Intent().putExtra("dortevik.sharedText", "say \"hi\""));
        assertEquals("window.Capacitor.triggerEvent(\"dortevik.sharedText\", \"window\", {\"text\":\"say \\\"hi\\\"\"})",
                Bridged.lastScript(running.get()));
    }
}
