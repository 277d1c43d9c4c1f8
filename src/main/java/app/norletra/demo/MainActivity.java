package app.norletra.demo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView view;
    private ValueCallback<Uri[]> chooser;
    private String pendingBackup;
    private boolean pageReady;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        view = new WebView(this); view.addJavascriptInterface(new JournalActions(), "AndroidJournal");
        view.getSettings().setJavaScriptEnabled(true); view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false); view.getSettings().setAllowContentAccess(true);
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (chooser != null) chooser.onReceiveValue(null); chooser = callback;
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                String[] types = params.getAcceptTypes(); i.setType(types.length > 0 && types[0].contains("image/") ? "image/*" : "text/plain");
                try { startActivityForResult(i, 1); } catch (ActivityNotFoundException error) { chooser = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView webView, String url) { return !"https://journal.invalid/index.html".equals(url); }
            @Override public void onPageFinished(WebView webView, String url) { if ("https://journal.invalid/index.html".equals(url)) { pageReady = true; acceptShare(); } }
            @Override public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                if (!"https://journal.invalid/index.html".equals(request.getUrl().toString())) return null;
                try { return new WebResourceResponse("text/html", "UTF-8", getAssets().open("index.html")); } catch (IOException error) { return null; }
            }
        });
        setContentView(view); view.loadUrl("https://journal.invalid/index.html");
    }
    private void send(String function, String text, String status) {
        view.evaluateJavascript("window." + function + "(" + JSONObject.quote(text) + "," + JSONObject.quote(status) + ")", null);
    }
    private void importNote(Intent sourceIntent, boolean sharedIntent, boolean backup) {
        String importFunction = backup ? "journalBackupImport" : sharedIntent ? "journalSharedNote" : "journalNote";
        // Text placed directly in the intent is accepted before any stream or URI is read.
        CharSequence importedText = sourceIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (importedText != null && importedText.length() > 0) {
            if (importedText.length() > 1_048_576) send(importFunction, "", "The note is too large to import.");
            else send(importFunction, importedText.toString(), "");
            return;
        }
        Uri source = sharedIntent
                ? sourceIntent.getParcelableExtra(Intent.EXTRA_STREAM) : sourceIntent.getData();
        if (source == null && sourceIntent.getClipData() != null && sourceIntent.getClipData().getItemCount() > 0) source = sourceIntent.getClipData().getItemAt(0).getUri();
        if (source == null || !ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
            send(importFunction, "", "Choose or share a Samsung Notes text export.");
            return;
        }
        // Shares not typed as text/plain are accepted only when the display name ends in .txt.
        if (sharedIntent && !"text/plain".equals(sourceIntent.getType())) {
            boolean txtFile = false;
            try (Cursor metadata = getContentResolver().query(source, new String[]{
                    OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (metadata != null && metadata.moveToFirst() && metadata.getString(0) != null)
                    txtFile = metadata.getString(0).toLowerCase(Locale.ROOT).endsWith(".txt");
            } catch (RuntimeException ignored) { }
            if (!txtFile) {
                send(importFunction, "", "In Samsung Notes, choose Share and select Text file.");
                return;
            }
        }
        final Uri finalSource = source;
        new Thread(() -> {
            String text = "", error = "";
            try (InputStream in = getContentResolver().openInputStream(finalSource)) {
                if (in == null) throw new IOException();
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
                while ((count = in.read(buffer)) != -1) { if (out.size() + count > (backup ? 16 : 1) * 1024 * 1024) throw new IOException(); out.write(buffer, 0, count); }
                byte[] bytes = out.toByteArray();
                boolean utf16 = bytes.length >= 2 && ((bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe) || (bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff));
                text = Charset.forName(utf16 ? "UTF-16" : "UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
                if (text.startsWith("\uFEFF")) text = text.substring(1);
                if (text.trim().isEmpty() || text.indexOf('\u0000') >= 0) throw new IOException();
            } catch (IOException | RuntimeException failure) {
                text = "";
                error = backup ? "Choose a readable backup file under 16 MB." : "Choose a readable text export under 1 MB.";
            }
            String finalText = text, finalError = error; runOnUiThread(() -> send(importFunction, finalText, finalError));
        }).start();
    }
    public class JournalActions {
        @JavascriptInterface public void exportBackup(String backup) { runOnUiThread(() -> {
            if (pendingBackup != null) return;
            pendingBackup = backup;
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "Annies-Journal-Backup.json");
            try { startActivityForResult(save, 4); } catch (ActivityNotFoundException error) { pendingBackup = null; send("journalBackupStatus", "No file picker is available.", ""); }
        }); }

        @JavascriptInterface public void pickBackup() { runOnUiThread(() -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            try { startActivityForResult(pick, 5); } catch (ActivityNotFoundException error) { send("journalBackupImport", "", "No file picker is available."); }
        }); }

        @JavascriptInterface public void dictate() { runOnUiThread(() -> {
            Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            try { startActivityForResult(speech, 2); } catch (ActivityNotFoundException | SecurityException error) { send("journalSpeech", "", "Voice typing is unavailable. Try your keyboard microphone."); }
        }); }

        @JavascriptInterface public void pickNote() { runOnUiThread(() -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain");
            try { startActivityForResult(pick, 3); }
            catch (ActivityNotFoundException error) { send("journalNote", "", "No file picker is available. Share the note as text from Samsung Notes."); }
        }); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 4) {
            String backup = pendingBackup; pendingBackup = null;
            if (result == RESULT_OK && data != null && data.getData() != null) { Uri destination = data.getData(); new Thread(() -> {
                String status; try (OutputStream out = getContentResolver().openOutputStream(destination, "wt")) { if (out == null || backup == null) throw new IOException(); out.write(backup.getBytes(StandardCharsets.UTF_8)); status = "Backup saved."; }
                catch (IOException | RuntimeException error) { status = "Could not save the backup. Please try again."; }
                String finalStatus = status; runOnUiThread(() -> send("journalBackupStatus", finalStatus, "")); }).start(); }
        }
        if (request == 5 && result == RESULT_OK && data != null) importNote(data, false, true);
        if (request == 2) {
            ArrayList<String> results = result == RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            String speech = results == null || results.isEmpty() ? "" : results.get(0);
            send("journalSpeech", speech, speech.isEmpty() ? "No text returned. Try again or use the keyboard microphone." : "");
        }
        if (request == 3 && result == RESULT_OK && data != null) importNote(data, false, false);
        if (request == 1 && chooser != null) { ValueCallback<Uri[]> done = chooser; chooser = null; done.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); }
    }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); acceptShare(); }
    private void acceptShare() {
        Intent intent = getIntent();
        if (pageReady && Intent.ACTION_SEND.equals(intent.getAction())) {
            setIntent(new Intent()); importNote(intent, true, false);
        }
    }
}
