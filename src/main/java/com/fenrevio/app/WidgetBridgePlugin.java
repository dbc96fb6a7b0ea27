/*
 * Bridges the web layer to native widget and app-update features through a Capacitor plugin
 * registered as "WidgetBridge". The widget methods pass the completion outbox through to
 * WidgetCompletionOutbox and redraw every installed task, schedule and unified widget. downloadApk
 * checks the update URL, queues a DownloadManager download into public Downloads and registers a
 * one-shot receiver. When that download id finishes, the receiver calls handleDownloadComplete,
 * which turns the saved file into a content URI, starts the installer, posts a notification and
 * emits "apkDownloaded" to JS listeners. installApk reopens an APK already in Downloads by name,
 * and openExternalUrl hands any URL to a viewer activity.
 */
package com.fenrevio.app;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    private static final String TAG = "WidgetBridge";
    private static final String UPDATE_CHANNEL_ID = "fenrevio_updates";

    /**
     * Accepts "fenrevio.apk" or "fenrevio-<suffix>.apk", where the suffix uses only letters,
     * digits, dot, underscore and hyphen. Because no slash can appear, the name always stays a
     * single entry inside Downloads. For example "fenrevio-2.1.apk" passes, while "../x.apk" and
     * null fail.
     */
    private static boolean validApkFilename(String filename) {
        return filename != null && filename.matches("fenrevio(?:-[A-Za-z0-9._-]+)?\\.apk");
    }

    @PluginMethod
    public void getPendingCompletions(PluginCall call) {
        JSObject ret = new JSObject();
        // Yields the stored task ids as a JSON array. The array is empty when accountId is missing
        // or differs from the account currently stored for widgets.
        ret.put("ids", WidgetCompletionOutbox.pending(getContext(), call.getString("accountId")));
        call.resolve(ret);
    }

    @PluginMethod
    public void acknowledgeCompletion(PluginCall call) {
        // Drops one task id from that account's outbox. The call resolves even when the account
        // does not match and nothing was removed.
        WidgetCompletionOutbox.acknowledge(
            getContext(),
            call.getString("accountId"),
            call.getString("taskId")
        );
        call.resolve();
    }

    // Refresh all installed widgets
    @PluginMethod
    public void refreshWidgets(PluginCall call) {
        try {
            Context context = getContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // 1. Standard Task Widget
            ComponentName taskWidget = new ComponentName(context, TaskWidgetProvider.class);
            // Widget types with no placed instances are skipped, so notifyAppWidgetViewDataChanged
            // is never called with an empty id list here.
            int[] taskIds = appWidgetManager.getAppWidgetIds(taskWidget);
            if (taskIds != null && taskIds.length > 0) {
                for (int id : taskIds) {
                    TaskWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
                // After each instance is redrawn, this tells the list view inside every instance
                // to reload its items.
                appWidgetManager.notifyAppWidgetViewDataChanged(taskIds, R.id.task_list);
            }

            // 2. Schedule Widget
            ComponentName scheduleWidget = new ComponentName(context, ScheduleWidgetProvider.class);
            int[] scheduleIds = appWidgetManager.getAppWidgetIds(scheduleWidget);
            if (scheduleIds != null && scheduleIds.length > 0) {
                for (int id : scheduleIds) {
                    ScheduleWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
                appWidgetManager.notifyAppWidgetViewDataChanged(scheduleIds, R.id.schedule_list);
            }

            // 3. Unified Widget
            ComponentName unifiedWidget = new ComponentName(context, UnifiedWidgetProvider.class);
            int[] unifiedIds = appWidgetManager.getAppWidgetIds(unifiedWidget);
            if (unifiedIds != null && unifiedIds.length > 0) {
                for (int id : unifiedIds) {
                    UnifiedWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
                appWidgetManager.notifyAppWidgetViewDataChanged(unifiedIds, R.id.unified_list);
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            // One exception rejects the whole call, but widget types refreshed before the failure
            // keep their new state.
            call.reject("Failed to refresh widgets: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void downloadApk(PluginCall call) {
        String url = call.getString("url");
        final String filename = call.getString("filename", "fenrevio.apk");
        // A missing url leaves parsedUrl null, so the single check below rejects it along with bad
        // filenames.
        Uri parsedUrl = url == null ? null : Uri.parse(url);
        if (!validApkFilename(filename) || parsedUrl == null
                || !"https".equals(parsedUrl.getScheme())
                || !"www.updates.example".equals(parsedUrl.getHost())
                || parsedUrl.getPort() != -1
                || parsedUrl.getUserInfo() != null
                || parsedUrl.getQuery() != null
                || parsedUrl.getFragment() != null
                || parsedUrl.getPath() == null
                || !parsedUrl.getPath().matches("/fenrevio-[A-Za-z0-9._-]+\\.apk")) {
            call.reject("Invalid Fenrevio update URL or filename");
            return;
        }
        try {
            // Use the application context so the receiver outlives the activity
            Context appContext = getContext().getApplicationContext();

            // Clear old APK file in Downloads before queuing
            try {
                // Failures here are ignored. If the old file survives, the download may be saved
                // under another name, which handleDownloadComplete finds through COLUMN_LOCAL_URI.
                File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (publicDownloads != null && publicDownloads.exists()) {
                    File oldPublicApk = new File(publicDownloads, filename);
                    if (oldPublicApk.exists()) {
                        oldPublicApk.delete();
                    }
                }
            } catch (Exception ignore) {}

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Fenrevio App Update");
            request.setDescription("Downloading update...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            
            // Set standard mimetype so Android installers recognize it
            request.setMimeType("application/vnd.android.package-archive");
            
            // Ensure it's not restricted by network conditions
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);

            // Download directly to the public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            // By this point the old APK has already been deleted, even if the call is then
            // rejected for a missing DownloadManager.
            DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                call.reject("DownloadManager unavailable");
                return;
            }

            // The returned id is the only link between this request and the completion broadcast,
            // which the system sends for every finished download.
            long downloadId = manager.enqueue(request);

            // Register receiver on application context to detect completion
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Broadcasts for other downloads are ignored. The receiver unregisters itself
                    // before handling, so it runs once and is not left registered, and an
                    // unregister failure does not block the install step.
                    if (id == downloadId) {
                        try {
                            context.unregisterReceiver(this);
                        } catch (Exception ignore) {}
                        handleDownloadComplete(context, manager, downloadId, filename);
                    }
                }
            };

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From Android 13 the registration takes an export flag; earlier versions only offer
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }

            // The call resolves as soon as the download is queued. Completion is reported later
            // only through the "apkDownloaded" event.
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("downloadId", downloadId);
            call.resolve(ret);
        } catch (Exception e) {
            // Fall back to opening the URL in the browser
            try {
                // If anything after validation throws, the same validated URL is opened in a
                // viewer app, which can download it instead. The result then has fallback true,
                // and the call is rejected only if this also fails.
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallbackIntent);
                
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("fallback", true);
                call.resolve(ret);
            } catch (Exception fe) {
                call.reject("Failed to initiate download: " + fe.getMessage(), fe);
            }
        }
    }

    /**
     * Handle download completion and launch the installer
     */
    private void handleDownloadComplete(Context context, DownloadManager manager, long downloadId, String filename) {
        // Acts only when the download's status is STATUS_SUCCESSFUL; failed or missing downloads
        // produce no install, notification or event. The cursor is closed in finally on every
        // path.
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = manager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (statusIndex != -1) {
                    int status = cursor.getInt(statusIndex);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // Check if we have the APK downloaded in Downloads, under the name the
                        // download manager gave it when an old file kept the requested one
                        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // COLUMN_LOCAL_URI is a file URI of where the download was really saved,
                        // so its path locates a renamed copy. Without it, the requested filename
                        // is assumed.
                        File publicApkFile = localUri != null ? new File(Uri.parse(localUri).getPath()) : new File(publicDownloads, filename);
                        
                        Uri apkUri;
                        // An existing file is shared through this app's FileProvider (authority
                        // package name + ".fileprovider"), since another app can only be given a
                        // content URI on Android 7 and later. Otherwise DownloadManager's own
                        // content URI for the id is used.
                        if (publicApkFile.exists()) {
                            apkUri = FileProvider.getUriForFile(
                                    context,
                                    context.getPackageName() + ".fileprovider",
                                    publicApkFile
                            );
                        } else {
                            apkUri = manager.getUriForDownloadedFile(downloadId);
                        }
                        
                        // A null URI ends handling silently: no installer, notification or JS
                        // event.
                        if (apkUri != null) {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            // The read grant lets the installer open the content URI. NEW_TASK is
                            // needed because this context is not an activity.
                            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Attempt auto-launching installer activity
                            try {
                                context.startActivity(installIntent);
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to auto-start installer activity", e);
                            }

                            // Always post a notification as fallback
                            postInstallNotification(context, installIntent);

                            // Notify JS listeners that the APK is ready
                            JSObject data = new JSObject();
                            // Reports the name of the file actually resolved, which can differ
                            // from the requested filename when the download was renamed.
                            data.put("filename", publicApkFile.getName());
                            
                            notifyListeners("apkDownloaded", data);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so JS never receives an event for this download.
            Log.e(TAG, "Error handling download completion", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void postInstallNotification(Context context, Intent installIntent) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Creating the channel on every call is harmless, because an existing channel with the
            // same id is kept as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        UPDATE_CHANNEL_ID,
                        "App Updates",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Notifications when app update is ready to install");
                nm.createNotificationChannel(channel);
            }

            // FLAG_IMMUTABLE states the mutability Android 12 requires. FLAG_UPDATE_CURRENT puts
            // the newest install intent into an existing PendingIntent with the same request code.
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 8888, installIntent, pendingFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_monochrome)
                    .setContentTitle("Fenrevio Update Ready")
                    .setContentText("Download complete. Tap to install update.")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // The notification id equals the PendingIntent request code, so a later completed
            // download replaces the earlier notification instead of adding another. Auto-cancel
            // removes it once tapped.
            nm.notify(8888, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Failed to post install notification", e);
        }
    }

    /**
     * Launch the installer for an APK already in Downloads
     */
    @PluginMethod
    public void installApk(PluginCall call) {
        String filename = call.getString("filename", "fenrevio.apk");
        // Uses the same name rule as downloadApk. It only checks the exact requested name, not a
        // copy the download manager renamed.
        if (!validApkFilename(filename)) {
            call.reject("Invalid APK filename");
            return;
        }
        try {
            Context context = getContext();
            File dlDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File apkFile = new File(dlDir, filename);

            if (!apkFile.exists()) {
                call.reject("APK file not found in Downloads");
                return;
            }

            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile
            );

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The call resolves once the installer activity is started; it does not wait for the
            // install result.
            context.startActivity(installIntent);

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to launch installer: " + e.getMessage(), e);
        }
    }

    // Open an external web link in the default system browser
    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String url = call.getString("url");
        // Only null is rejected. Any other string is handed to whichever app handles its URI, and
        // when no app does, the thrown exception rejects the call.
        if (url == null) {
            call.reject("Must provide a URL");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to open URL: " + e.getMessage(), e);
        }
    }
}
