/*
 * Tests ExternalLookupActivity, which takes text from other apps through PROCESS_TEXT or SEND
 * intents and answers with a dialog. A single word gets its dictionary entry, other text is
 * offered for saving, and text that is too long gets a prompt with no action. Each test builds the
 * activity with Robolectric and polls the main looper until an AlertDialog appears. The last test
 * follows the positive button into MainActivity and checks that the text reaches the web layer.
 */
package com.dortevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExternalLookupActivityTest {
    private ExternalLookupActivity activity;

    /** Sends text the way another app's text selection does, and waits for the dialog. */
    private AlertDialog select(String text) throws Exception {
        return dialogFor(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text));
    }

    private AlertDialog dialogFor(Intent intent) throws Exception {
        // Clears dialogs from earlier calls in the same test, so getLatestAlertDialog can only
        // return this launch's dialog.
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(ExternalLookupActivity.class, intent).setup().get();
        // The dialog need not exist right after setup, so the main looper is idled every 10 ms for
        // up to ten seconds before the test fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) return dialog;
        }
        throw new AssertionError("no dialog for " + intent);
    }

    private static void assertDialog(AlertDialog dialog, String title, String message, String positive) {
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        android.widget.Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A hidden positive button maps to null, which lets a dialog without an action be asserted
        // with a null label.
        assertEquals(positive, button.getVisibility() == View.VISIBLE ? button.getText().toString() : null);
    }

    @Test public void looksUpWords() throws Exception {
        assertDialog(select("run"), "run", "run\n跑；奔跑；运行", "打开查词");
        // Surrounding spaces are trimmed for the title, and the plural "Children" is looked up
        // under its base form "child".
        assertDialog(select(" Children "), "Children", "child\n孩子；儿童", "打开查词");
        // "ok" has an entry without senses
        assertDialog(select("ok"), "ok", "未找到词条，可打开查词查看拼写建议。", "打开查词");
        assertDialog(select("zyzzyva"), "zyzzyva", "未找到词条，可打开查词查看拼写建议。", "打开查词");
    }

    @Test public void offersOtherTextForSaving() throws Exception {
        assertDialog(select("你好，世界"), "收到的原文", "你好，世界", "收藏原句");
        // Fifty words joined by spaces, 249 characters after trim, still count as text to save,
        // not as a lookup.
        String sentence = "word ".repeat(50).trim();
        assertDialog(select(sentence), "收到的原文", sentence, "收藏原句");
        // At 32001 characters the text is refused: the dialog shows only a prompt and has no
        // positive button.
        assertDialog(select("x".repeat(32001)), "请选择一段文字", "整本书可从海棠语露书架导入。", null);
    }

    @Test public void finishesOnEmptyText() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "   ");
        activity = Robolectric.buildActivity(ExternalLookupActivity.class, intent).setup().get();
        // Whitespace-only text ends the activity at once, with no dialog shown.
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void forwardsSharedTextToMainApp() throws Exception {
        AlertDialog dialog = dialogFor(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "went"));
        // "went" is shown under its base form "go", but the text forwarded on click stays "went".
        assertEquals("go\n去；走", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("went", started.getStringExtra("dortevik.sharedText"));
        // A fresh launch with the forwarded intent checks that the text reaches the web layer at
        // start-up too, not only through onNewIntent.
        MainActivity main = Bridged.launch(started).get();
        assertEquals("window.Capacitor.triggerEvent(\"dortevik.sharedText\", \"window\", {\"text\":\"went\"})", Bridged.lastScript(main));
    }
}
