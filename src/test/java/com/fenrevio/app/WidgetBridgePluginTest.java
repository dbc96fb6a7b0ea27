/*
 * Drives the WidgetBridge plugin the way the web layer does, passing a method name and a JSObject
 * of options through WebLayer.call and reading back success, data and error.message. Each test
 * uses a fresh bridge from AppStartTest.launch and points Robolectric's external storage at one
 * temporary folder, so files written by download land where the plugin looks. The tests cover the
 * per-account completion outbox, queuing an update APK and installing it when the completion
 * broadcast arrives, rejected URLs and filenames, installing a file already present, and opening
 * an external URL.
 */
package com.fenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 6, 8, 9 and 10: WidgetBridge as the web layer calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBridgePluginTest {
    /**
     * Made when the class is initialised; it goes through createStorage because a field
     * initializer cannot throw the checked IOException, which is rethrown as UncheckedIOException.
     */
    private static final Path STORAGE = createStorage();
    private Bridge bridge;
    private Context context;

    private static Path createStorage() {
        try {
            return Files.createTempDirectory("storage");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void start() {
        // The context must be read after launch because it comes from the new bridge; tests use it
        // for system services and the package name.
        bridge = AppStartTest.launch();
        context = bridge.getContext();
        // As on a phone, the public Downloads folder lies in one external storage root, which
        // FileProvider keeps for the process.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // Environment.DIRECTORY_DOWNLOADS is "Download", the folder the download test expects in
        // the request's destination path.
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
    }

    /**
     * Reads key, value, key, value: options("accountId", "acct-1", "taskId", "t1") gives
     * {accountId: acct-1, taskId: t1}. No arguments give an empty object, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static JSObject options(String... pairs) {
        JSObject options = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) options.put(pairs[i], pairs[i + 1]);
        return options;
    }

    private JSObject call(String method, JSObject options) throws Exception {
        return WebLayer.call(bridge, "WidgetBridge", method, options);
    }

    private static File download(String filename) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The temporary root starts empty, so the folder has to be made; if it already exists
        // mkdirs returns false and the write still goes ahead.
        downloads.mkdirs();
        File apk = new File(downloads, filename);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // These four bytes are the ZIP signature that APK files begin with, and an existing
            // file of the same name is overwritten.
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        return apk;
    }

    private void assertInstallerStartedFor(String filename) {
        // getNextStartedActivity takes the next started intent off the queue, so each call checks
        // one start; if none was started it returns null and the asserts throw
        // NullPointerException.
        Intent installer = shadowOf(bridge.getActivity().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://" + context.getPackageName() + ".fileprovider/downloads/" + filename,
            installer.getData().toString());
    }

    @Test
    public void outboxGivesTheSignedInAccountsQueuedIdsAndAcknowledgeRemovesOne() throws Exception {
        HomeScreen.store("widget_account_id", "acct-1");
        WidgetCompletionOutbox.enqueue(context, "t1");
        WidgetCompletionOutbox.enqueue(context, "t2");

        // Both ids come back because the stored widget_account_id matches the account asked for;
        // asking as acct-2 gives an empty list, not an error.
        JSONArray ids = call("getPendingCompletions", options("accountId", "acct-1")).getJSObject("data").getJSONArray("ids");
        assertEquals(2, ids.length());
        assertEquals(0, call("getPendingCompletions", options("accountId", "acct-2")).getJSObject("data").getJSONArray("ids").length());

        // Another account cannot acknowledge; the signed-in one removes exactly one id.
        call("acknowledgeCompletion", options("accountId", "acct-2", "taskId", "t1"));
        call("acknowledgeCompletion", options("accountId", "acct-1", "taskId", "t1"));
        ids = call("getPendingCompletions", options("accountId", "acct-1")).getJSObject("data").getJSONArray("ids");
        // Only t1 is gone and t2 keeps its place, so the acct-2 call removed nothing.
        assertEquals("[\"t2\"]", ids.toString());
    }

    @Test
    public void downloadApkQueuesTheUpdateAndInstallsItOnCompletion() throws Exception {
        // The returned handle lets WebLayer.answer later read the apkDownloaded event the plugin
        // sends.
        String listener = WebLayer.post(bridge, "WidgetBridge", "addListener", options("eventName", "apkDownloaded"));
        // No filename is given, so the destination ends in the default fenrevio.apk checked below.
        JSObject queued = call("downloadApk", options("url", "https://www.updates.example/fenrevio-2.4.0.apk"));
        assertTrue(queued.toString(), queued.getBoolean("success"));
        // DownloadManager's own id: it finds the queued request in the shadow and goes into the
        // completion broadcast.
        long id = queued.getJSObject("data").getLong("downloadId");

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("https://www.updates.example/fenrevio-2.4.0.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/fenrevio.apk"));

        // The phone's download manager finishes the file and announces it.
        download("fenrevio.apk");
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the broadcast's receiver now; without it the installer,
        // notification and event checks would run before the broadcast was handled.
        shadowOf(Looper.getMainLooper()).idle();

        assertInstallerStartedFor("fenrevio.apk");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertNotNull(posted.get(0).contentIntent);
        assertEquals("fenrevio.apk", WebLayer.answer(bridge, listener).getJSObject("data").getString("filename"));
    }

    @Test
    public void downloadApkRejectsOtherUrlsAndNames() throws Exception {
        // Each row breaks one rule: plain http, another host, a query string, another file in the
        // path, and a filename that climbs out with ../.
        String[][] bad = {
            {"http://www.updates.example/fenrevio-2.4.0.apk", "fenrevio.apk"},
            {"https://evil.example/fenrevio-2.4.0.apk", "fenrevio.apk"},
            {"https://www.updates.example/fenrevio-2.4.0.apk?x=1", "fenrevio.apk"},
            {"https://www.updates.example/other.apk", "fenrevio.apk"},
            {"https://www.updates.example/fenrevio-2.4.0.apk", "../fenrevio.apk"},
        };
        for (String[] args : bad) {
            JSObject answer = call("downloadApk", options("url", args[0], "filename", args[1]));
            assertFalse(args[0], answer.getBoolean("success"));
            assertEquals("Invalid Fenrevio update URL or filename", answer.getJSObject("error").getString("message"));
        }
        // No request reached DownloadManager, so rejection comes before anything is queued.
        assertEquals(0, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void installApkStartsTheInstallerForADownloadedFile() throws Exception {
        download("fenrevio.apk");
        // With no filename the plugin uses fenrevio.apk, the file written just above.
        assertTrue(call("installApk", new JSObject()).getBoolean("success"));
        assertInstallerStartedFor("fenrevio.apk");

        JSObject missing = call("installApk", options("filename", "fenrevio-1.0.apk"));
        assertEquals("APK file not found in Downloads", missing.getJSObject("error").getString("message"));
        // A name that is absent and one that fails the name check get different messages, so the
        // two checks can be told apart.
        JSObject badName = call("installApk", options("filename", "setup.exe"));
        assertEquals("Invalid APK filename", badName.getJSObject("error").getString("message"));
    }

    @Test
    public void openExternalUrlStartsAViewIntent() throws Exception {
        assertTrue(call("openExternalUrl", options("url", "https://help.example/faq")).getBoolean("success"));
        Intent view = shadowOf(bridge.getActivity().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/faq", view.getDataString());

        JSObject missing = call("openExternalUrl", new JSObject());
        assertEquals("Must provide a URL", missing.getJSObject("error").getString("message"));
    }
}
