/*
 * Saves text sent from the web layer into either the "backups" or the "exports" folder under the
 * app's private files directory, and returns the name it finally used. The text goes to a temp
 * file in the same folder. That file is flushed, synced to disk and then renamed onto the target,
 * so the target only ever appears fully written. Unless "overwrite" is true, an existing file is
 * kept and a numbered name is chosen instead. The method is synchronized, so two calls can't claim
 * the same free name at once.
 */
package com.dortevik.mobile;

import android.system.Os;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "AtomicExport")
public class AtomicExportPlugin extends Plugin {
    @PluginMethod
    public synchronized void write(PluginCall call) {
        String dirName = call.getString("folder", "");
        String fileName = call.getString("name", "");
        String content = call.getString("text");
        // Only the two known folders and a plain, non-hidden file name are accepted
        if ((!"backups".equals(dirName) && !"exports".equals(dirName)) || fileName.isEmpty() || fileName.startsWith(".") ||
                !new File(fileName).getName().equals(fileName) || content == null) {
            call.reject("无效的导出文件名或内容");
            return;
        }
        File temp = null;
        try {
            File dir = new File(getContext().getFilesDir(), dirName);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("不能创建导出目录");
            File target = new File(dir, fileName);
            if (!call.getBoolean("overwrite", false)) {
                // Pick the first free name of the form base_N.ext
                int dot = fileName.lastIndexOf('.');
                // A dot at index 0 or no dot means no extension: "notes.csv" tries notes_2.csv,
                // notes_3.csv…, while "README" tries README_2.
                String base = dot < 1 ? fileName : fileName.substring(0, dot);
                String suffix = dot < 1 ? "" : fileName.substring(dot);
                int i = 2;
                while (target.exists()) {
                    target = new File(dir, base + "_" + i + suffix);
                    i += 1;
                }
            }
            // Write to a synced temp file first, then rename it over the target
            temp = File.createTempFile(".export-", ".tmp", dir);
            try (FileOutputStream out = new FileOutputStream(temp);
                 OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                writer.write(content);
                writer.flush();
                out.getFD().sync();
            }
            Os.rename(temp.getAbsolutePath(), target.getAbsolutePath());
            JSObject result = new JSObject();
            result.put("name", target.getName());
            call.resolve(result);
        } catch (Exception error) {
            call.reject("未能写入导出文件", error);
        } finally {
            // After a successful rename the temp path is gone, so this only removes leftovers of a
            // failed write.
            if (temp != null && temp.exists()) temp.delete();
        }
    }
}
