/*
 * Drives MainActivity under Robolectric and checks what it hands its WebView page: the loaded URL,
 * request interception, file-chooser results, picked notes and backups, shares, dictation and
 * backup export. Each test calls start, then acts through the JavaScript bridge or by delivering
 * activity results, and reads the page's reply through answer. The fields controller, activity,
 * view and web are reassigned by every start call, so bridge, files and started always act on the
 * newest activity. pick calls start itself, so one test can run several fresh activities in turn.
 */
package app.norletra.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "https://journal.invalid/index.html";
    private static final Uri FILE = Uri.parse("content://files/1");
    private ActivityController<MainActivity> controller;
    private ShadowActivity activity;
    private WebView view;
    private ShadowWebView web;

    /**
     * setup() takes the activity through create, start and resume. pageFinished matters because
     * the share test shows that nothing reaches the page before onPageFinished.
     */
    private void start(Intent intent, boolean pageFinished) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = shadowOf(controller.get());
        view = (WebView) activity.getContentView();
        web = shadowOf(view);
        if (pageFinished) finishPage();
    }

    /**
     * The shadow WebView never loads anything, so the activity's own client is told directly that
     * PAGE finished.
     */
    private void finishPage() {
        web.getWebViewClient().onPageFinished(view, PAGE);
    }

    /**
     * "AndroidJournal" must match the name the activity registers. Otherwise this returns null and
     * the bridge calls throw NullPointerException.
     */
    private MainActivity.JournalActions bridge() {
        return (MainActivity.JournalActions) web.getJavascriptInterface("AndroidJournal");
    }

    private ShadowContentResolver files() {
        return shadowOf(controller.get().getContentResolver());
    }

    /**
     * Idling first lets posted work start the activity. The codes used here are 1 for the photo
     * chooser, 2 dictation, 3 note, 4 backup export and 5 backup import. If nothing was started,
     * reading requestCode throws NullPointerException.
     */
    private IntentForResult started(int request) {
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        return started;
    }

    // Waits for what the activity sends the page.
    private String answer() throws InterruptedException {
        // This polls at most 500 times, 10 ms apart (about 5 seconds), idling the main looper so
        // replies posted from other threads run. It returns at once if a script is already
        // recorded, and returns null on timeout.
        for (int i = 0; i < 500 && web.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web.getLastEvaluatedJavascript();
    }

    // Picks a note or backup; the picker returns FILE holding the bytes.
    private String pick(boolean backup, byte[] bytes) throws InterruptedException {
        start(new Intent(), true);
        if (backup) bridge().pickBackup(); else bridge().pickNote();
        IntentForResult picker = started(backup ? 5 : 3);
        // The stream is registered before the result is delivered because the activity reads FILE
        // only after receiving it.
        files().registerInputStream(FILE, new ByteArrayInputStream(bytes));
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FILE));
        return answer();
    }

    private String share(String type, Uri stream) throws InterruptedException {
        // Evaluating null clears the last recorded script, so answer waits for this share's reply
        // instead of returning the previous one.
        view.evaluateJavascript(null, null);
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream));
        return answer();
    }

    /**
     * Every method of this proxy returns the parsed Uri, so it works only while the client reads
     * nothing but getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test public void launcherOpensTheJournalPage() throws Exception {
        start(new Intent(Intent.ACTION_MAIN), false);
        // setPackage limits resolution to this app, so the manifest must route both the launcher
        // and an image share to MainActivity.
        for (Intent opens : new Intent[]{new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), new Intent(Intent.ACTION_SEND).setType("image/png")})
            assertEquals(MainActivity.class.getName(), controller.get().getPackageManager().resolveActivity(opens.setPackage("app.norletra.demo"), 0).activityInfo.name);
        assertEquals(PAGE, web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        // The client serves PAGE itself and returns null for other paths on the same host.
        String page = new String(client.shouldInterceptRequest(view, request(PAGE)).getData().readAllBytes(), "UTF-8");
        assertTrue(page.contains("<title>Annie's Journal</title>"));
        assertNull(client.shouldInterceptRequest(view, request("https://journal.invalid/other.html")));
        // false keeps PAGE inside the WebView; true means the client takes over navigation to
        // another host.
        assertFalse(client.shouldOverrideUrlLoading(view, PAGE));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.invalid/"));
        System.out.println("Opened " + web.getLastLoadedUrl() + ": Annie's Journal");
    }

    @Test public void photoPickedForThePageGoesBackToIt() throws Exception {
        start(new Intent(), true);
        // A one-element array lets the callback lambda store the URIs it is handed.
        Uri[][] picked = new Uri[1][];
        assertTrue(web.getWebChromeClient().onShowFileChooser(view, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        IntentForResult picker = started(1);
        assertEquals("image/*", picker.intent.getType());
        // Robolectric has no WebView provider: this one answers parseResult with the picked URI.
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        // One proxy serves both interfaces. getStatics returns the proxy itself, and any other
        // call, here parseResult, returns a one-element array holding the data of the result
        // intent, args[1].
        provider.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class, WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? proxy : new Uri[]{((Intent) args[1]).getData()}));
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FILE));
        assertArrayEquals(new Uri[]{FILE}, picked[0]);
    }

    @Test public void pickedNoteGoesToThePageAsUtf8OrUtf16() throws Exception {
        String note = "window.journalNote(\"Día\",\"\")";
        // Both byte arrays must decode to the same text. The reply puts the text first and an
        // empty error second.
        assertEquals(note, pick(false, new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'D', (byte) 0xc3, (byte) 0xad, 'a'}));
        assertEquals(note, pick(false, new byte[]{(byte) 0xff, (byte) 0xfe, 'D', 0, (byte) 0xed, 0, 'a', 0}));
    }

    @Test public void emptyNulHoldingAndLargeFilesAreRefused() throws Exception {
        String refused = "window.journalNote(\"\",\"Choose a readable text export under 1 MB.\")";
        // Whitespace-only counts as empty, and a NUL byte is refused. Notes allow at most 1048576
        // bytes, one more is refused, yet a backup of that size passes. Backups allow at most
        // 16777216 bytes.
        assertEquals(refused, pick(false, " \n".getBytes()));
        assertEquals(refused, pick(false, "a\0b".getBytes()));
        String overOneMegabyte = "a".repeat(1024 * 1024 + 1);
        assertEquals(refused, pick(false, overOneMegabyte.getBytes()));
        assertEquals("window.journalBackupImport(\"" + overOneMegabyte + "\",\"\")", pick(true, overOneMegabyte.getBytes()));
        assertEquals("window.journalBackupImport(\"\",\"Choose a readable backup file under 16 MB.\")",
                pick(true, "a".repeat(16 * 1024 * 1024 + 1).getBytes()));
    }

    @Test public void shareOfAnyTypeReachesThePageOnceAndOnlyAsText() throws Exception {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "At start"), false);
        // A share with no type still counts. It replaces the launch text "At start", but only once
        // the page has finished.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shared \"note\""));
        assertNull(web.getLastEvaluatedJavascript());
        finishPage();
        // The inner quotes arrive escaped as \" inside the JavaScript string.
        assertEquals("window.journalSharedNote(\"Shared \\\"note\\\"\",\"\")", answer());
        // A second page finish sends nothing, so a share is delivered at most once.
        view.evaluateJavascript(null, null);
        finishPage();
        assertNull(web.getLastEvaluatedJavascript());

        // The cursor supplies the display name. "Note.TXT" is accepted despite its octet-stream
        // type, which shows the extension is matched without regard to case.
        RoboCursor names = new RoboCursor();
        names.setResults(new Object[][]{{"Note.TXT"}});
        files().setCursor(FILE, names);
        files().registerInputStream(FILE, new ByteArrayInputStream("ok".getBytes()));
        assertEquals("window.journalSharedNote(\"ok\",\"\")", share("application/octet-stream", FILE));
        // A .pdf name is refused even though the stream is readable.
        names.setResults(new Object[][]{{"Note.pdf"}});
        assertEquals("window.journalSharedNote(\"\",\"In Samsung Notes, choose Share and select Text file.\")", share("application/pdf", FILE));
        assertEquals("window.journalSharedNote(\"\",\"Choose or share a Samsung Notes text export.\")", share("text/plain", Uri.parse("file:///note.txt")));
    }

    @Test public void dictatedWordsGoToThePage() throws Exception {
        start(new Intent(), true);
        bridge().dictate();
        IntentForResult recognizer = started(2);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        // The first entry of EXTRA_RESULTS becomes the text. A cancel with no data produces the
        // error reply instead.
        activity.receiveResult(recognizer.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("dear diary"))));
        assertEquals("window.journalSpeech(\"dear diary\",\"\")", answer());
        activity.receiveResult(recognizer.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.journalSpeech(\"\",\"No text returned. Try again or use the keyboard microphone.\")", answer());
    }

    @Test public void backupIsSavedToTheChosenFileOnce() throws Exception {
        start(new Intent(), true);
        // The second export arrives while the first picker is open. It starts no picker, and the
        // saved file holds the first JSON.
        bridge().exportBackup("[{\"text\":\"Monday\"}]");
        bridge().exportBackup("[]");
        IntentForResult picker = started(4);
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals("Annies-Journal-Backup.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        files().registerOutputStream(FILE, file);
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FILE));
        assertEquals("window.journalBackupStatus(\"Backup saved.\",\"\")", answer());
        assertEquals("[{\"text\":\"Monday\"}]", file.toString("UTF-8"));
    }
}
