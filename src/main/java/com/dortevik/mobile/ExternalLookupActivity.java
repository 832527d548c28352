/*
 * Handles text selected or shared from another app and answers with a dialog. onCreate reads the
 * text, filters out empty and oversized input, and starts a background thread. That thread looks
 * the text up in two bundled JSON assets, then posts the dialog back to the UI thread. The dialog
 * can forward the text to MainActivity in the "dortevik.sharedText" extra. Every button and a
 * cancel finish the activity.
 */
package com.dortevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalLookupActivity extends Activity {
    /**
     * Builds an id-to-headword map from lemma rows laid out as [id, key, display], and collects
     * the ids whose key equals the word, then the ids listed for the word under "forms". The
     * LinkedHashSet keeps first-seen order and drops duplicates. Each id that has senses adds a
     * headword line plus its senses joined by "；", and blocks are separated by a blank line. Both
     * assets are parsed again on every call.
     */
    private String lookupSenses(String word) throws IOException, JSONException {
        JSONArray lemmas = new JSONArray(readAssetText("lemma.json"));
        JSONObject lookup = new JSONObject(readAssetText("lookup_index.json"));
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        JSONObject headwords = new JSONObject();
        for (int i = 0; i < lemmas.length(); i += 1) {
            JSONArray item = lemmas.getJSONArray(i);
            headwords.put(item.getString(0), item.getString(2));
            if (word.equals(item.getString(1))) ids.add(item.getInt(0));
        }
        JSONArray formIds = lookup.getJSONObject("forms").optJSONArray(word);
        if (formIds != null) {
            for (int i = 0; i < formIds.length(); i += 1) ids.add(formIds.getInt(i));
        }
        StringBuilder result = new StringBuilder();
        for (int id : ids) {
            JSONArray senses = lookup.getJSONObject("senses").optJSONArray(String.valueOf(id));
            if (senses == null) continue;
            if (result.length() > 0) result.append("\n\n");
            result.append(headwords.getString(String.valueOf(id))).append("\n");
            for (int i = 0; i < senses.length(); i += 1) {
                if (i > 0) result.append("；");
                result.append(senses.getString(i));
            }
        }
        // Null means no id had any senses, which the caller treats as not found.
        return result.length() == 0 ? null : result.toString();
    }

    private void lookupWordAsync(String value) {
        // Only letters, apostrophes and hyphens count as a lookup candidate; other text is offered
        // for saving instead.
        boolean eligible = value.matches("[A-Za-z'’-]+");
        String lookup = null;
        try {
            lookup = lookupSenses(value.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {
            // A read or parse failure gives an error message for candidates only; other text falls
            // back to showing the raw value.
            if (eligible) lookup = "词库读取失败";
        }
        // Three outcomes: senses found (title is the word); a candidate with no entry (a not-found
        // hint, still with the lookup button); other text (raw-text title, the text as message,
        // and a save button).
        boolean success = lookup != null || eligible;
        String message = lookup != null ? lookup :
                (eligible ? "未找到词条，可打开查词查看拼写建议。" : value);
        runOnUiThread(() -> {
            // The thread may finish after the activity has closed, and showing a dialog then would
            // fail.
            if (!isFinishing() && !isDestroyed()) {
                showDialog(success ? value : "收到的原文", message, value, success);
            }
        });
    }

    private void closeDialog(DialogInterface dialog, int which) { finish(); }

    private void onDialogCancelled(DialogInterface dialog) { finish(); }

    private void openInMainApp(String text, DialogInterface dialog, int which) {
        startActivity(new Intent(this, MainActivity.class).putExtra("dortevik.sharedText", text));
        finish();
    }

    /**
     * Reads the whole asset under public/data/ into memory and decodes it as UTF-8.
     */
    private String readAssetText(String name) throws IOException {
        try (InputStream input = getAssets().open("public/data/" + name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        }
    }

    private void showDialog(String title, String message, String text, boolean canLookup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("返回", this::closeDialog)
            .setOnCancelListener(this::onDialogCancelled);
        // A null text leaves only the back button, so nothing is forwarded.
        if (text != null) builder.setPositiveButton(canLookup ? "打开查词" : "收藏原句", (dialog, which) -> openInMainApp(text, dialog, which));
        builder.show();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        // Text selection delivers EXTRA_PROCESS_TEXT; other intents such as a share are read from
        // EXTRA_TEXT.
        String field = Intent.ACTION_PROCESS_TEXT.equals(intent.getAction()) ? Intent.EXTRA_PROCESS_TEXT : Intent.EXTRA_TEXT;
        CharSequence current = intent.getCharSequenceExtra(field);
        if (current == null || current.length() == 0) { finish(); return; }
        if (current.length() > 32000) {
            // Text is null here, so this dialog offers only the back button.
            showDialog("请选择一段文字", "整本书可从海棠语露书架导入。", null, false);
            return;
        }
        String value = current.toString().trim();
        if (value.isEmpty()) { finish(); return; }
        // Long selections are offered for saving only, without a dictionary lookup
        if (value.length() > 200) { showDialog("收到的原文", value, value, false); return; }
        // Parsing the assets is slow, so it runs off the UI thread.
        new Thread(() -> lookupWordAsync(value)).start();
    }
}
