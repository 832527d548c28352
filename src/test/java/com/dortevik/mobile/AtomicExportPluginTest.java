/*
 * Exercises the AtomicExport plugin's "write" method end to end. Each test launches MainActivity,
 * sends calls through Bridged the way the web layer does, and then reads the written files from
 * the app's files directory. The tests expect a taken name to get a numbered suffix unless
 * "overwrite" is set.
 */
package com.dortevik.mobile;

import static com.dortevik.mobile.Bridged.call;
import static com.dortevik.mobile.Bridged.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtomicExportPluginTest {
    private MainActivity activity;

    @Before public void launch() {
        activity = Bridged.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Takes alternating keys and values and returns the whole bridge answer, so a test can check
     * either "data" or "error".
     */
    private JSONObject write(Object... keysAndValues) throws Exception {
        return call(activity, "AtomicExport", "write", options(keysAndValues));
    }

    /**
     * Decodes as UTF-8 so that non-ASCII content such as the "词" written below compares equal.
     */
    private String read(String folder, String name) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), folder + "/" + name).toPath()), StandardCharsets.UTF_8);
    }

    @Test public void writesTwiceUnderNumberedName() throws Exception {
        assertEquals("notes.csv", write("folder", "exports", "name", "notes.csv", "text", "a,b").getJSONObject("data").getString("name"));
        // The suffix goes before the extension, so "notes.csv" becomes "notes_2.csv".
        assertEquals("notes_2.csv", write("folder", "exports", "name", "notes.csv", "text", "词,c").getJSONObject("data").getString("name"));
        assertEquals("a,b", read("exports", "notes.csv"));
        assertEquals("词,c", read("exports", "notes_2.csv"));
    }

    @Test public void rejectsBadInputAndOverwrites() throws Exception {
        // All five cases must fail with the same message: the "tmp" folder, an empty name, a
        // dot-leading name, a name with "..", and a call with no text.
        for (JSONObject answer : new JSONObject[] {
                write("folder", "tmp", "name", "a.txt", "text", "x"),
                write("folder", "backups", "name", "", "text", "x"),
                write("folder", "backups", "name", ".hidden", "text", "x"),
                write("folder", "backups", "name", "../a.txt", "text", "x"),
                write("folder", "backups", "name", "a.txt")}) {
            assertFalse(answer.getBoolean("success"));
            assertEquals("无效的导出文件名或内容", answer.getJSONObject("error").getString("message"));
        }
        // A name without an extension gets the suffix at its end. With "overwrite" true, the third
        // write reuses "README" rather than making "README_3", so the folder ends with exactly two
        // files.
        assertEquals("README", write("folder", "backups", "name", "README", "text", "1").getJSONObject("data").getString("name"));
        assertEquals("README_2", write("folder", "backups", "name", "README", "text", "2").getJSONObject("data").getString("name"));
        assertEquals("README", write("folder", "backups", "name", "README", "text", "3", "overwrite", true).getJSONObject("data").getString("name"));
        assertEquals("3", read("backups", "README"));
        assertEquals(2, new File(activity.getFilesDir(), "backups").list().length);
    }
}
