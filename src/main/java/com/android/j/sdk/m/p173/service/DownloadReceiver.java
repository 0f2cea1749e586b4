/*
 * Tracks downloaded APK files through one shared receiver instance that handles download-start and
 * download-complete broadcasts. Before the broadcasts arrive, callers register listeners by key
 * and lists of tracker URLs by download ID. When a download succeeds, its done trackers go to
 * GSEventHandleService and the system installer is opened on the local file. Its install trackers
 * are then saved in the "installInfo" preferences under the APK's package name, where
 * InstallReceiver reads them after installation. All three maps live only in memory on the
 * singleton.
 */
package com.android.j.sdk.m.p173.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The private constructor means the only instance is the one returned by getReceiver, so every
 * caller shares the same maps and registration flag.
 */
public final class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadReceiver";
    private Map<String, DownloadListener> watched = null;

    /**
     * Maps a DownloadManager ID to the URLs to report once that download succeeds.
     */
    private Map<Long, ArrayList<String>> done_tracker;
    // 下载完安装需要上报的链接状态
    private Map<Long, ArrayList<String>> install_tracker;

    /**
     * Guards unRegister so the receiver is not unregistered twice.
     */
    private boolean isRegister = false;

    private DownloadReceiver() {
        watched = new HashMap<>();
        done_tracker = new HashMap<>();
        install_tracker = new HashMap<>();
    }

    public static DownloadReceiver getReceiver() {
        return SingletonHolder.INSTANCE;
    }

    public void putWatched(String key, DownloadListener listener) {
        watched.put(key, listener);
    }

    /**
     * Listens for the system completion action and the custom "Download_Begin" action on the
     * application context, so the registration is not tied to an Activity.
     */
    public void register(Context context) {
        isRegister = true;
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction("Download_Begin");
        context.getApplicationContext().registerReceiver(this, intentFilter);
    }

    /**
     * Clears the listeners but keeps both tracker maps, so trackers for downloads still running
     * remain available if the receiver is registered again.
     */
    public void unRegister(Context context) {
        if (isRegister) {
            context.getApplicationContext().unregisterReceiver(this);
            isRegister = false;
        }
        if (watched != null && watched.size() > 0) {
            watched.clear();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        String key = intent.getStringExtra("key");
        // A "Download_Begin" sender must supply "key" to find the listener and "downloadID" to
        // pass to it; a missing ID arrives as -1.
        if (intent.getAction().equals("Download_Begin")) {
            Logger.debug(TAG, "download begin " + key);
            DownloadListener listener = watched.get(key);
            if (listener != null) {
                listener.onDownloadStart(intent.getLongExtra("downloadID", -1));
            }
        }
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            Logger.debug(TAG, "down load complete");
            DownloadManager manager;
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            //在广播中取出下载任务的id
            query.setFilterById(downId);
            Cursor cursor = manager.query(query);
            // The query filters on a single ID, so only the first row is read.
            if (cursor != null && cursor.moveToNext()) {
                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                //如果文件下载成功
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Done trackers are reported before the local path is checked, so they are
                    // sent even when no installer is opened.
                    reportDoneEvent(context, downId);
                    String downloadFilePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (StringUtils.isNotEmpty(downloadFilePath)) {
                        Logger.info(TAG, "install app url is " + downloadFilePath);
                        installApp(context, downloadFilePath);
                        // The package name is read from the downloaded file itself, so the install
                        // trackers are keyed by the app that is actually installed.
                        saveInstallInfo(context, downId, cursor.getString(cursor.getColumnIndex
                                (DownloadManager.COLUMN_LOCAL_FILENAME)));
                    }
                }
            }
            // The cursor is closed whether or not a row matched.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void saveInstallInfo(Context ctx, long downId, String apkPath) {
        // 以安装包的包名记录安装完成后需要上报的链接
        Logger.debug(TAG, "download apk path " + apkPath);
        PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager
                .GET_ACTIVITIES);
        // Nothing is saved unless the archive can be parsed and the download has a non-empty
        // install tracker list.
        if (null != packageInfo && null != install_tracker.get(downId) && install_tracker.get(downId).size() > 0) {
            Logger.debug(TAG, "download apk pkgName " + packageInfo.packageName);
            SharedPreferences preferences = ctx.getSharedPreferences("installInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Copying into a set removes duplicates and drops order: for example, ["a","a","b"] is
            // stored as {a,b}.
            Set<String> urlSet = new HashSet<>(install_tracker.get(downId));
            editor.putStringSet(packageInfo.packageName, urlSet);
            // commit writes synchronously, so the entry is stored before the method returns.
            editor.commit();
        } else {
            Logger.debug(TAG, "download apk info error or tracker is null");
        }
    }

    /**
     * The bundle format, action 1 with the "trackerUrl" list, matches what
     * GSEventHandleService.onStartCommand checks; a null or empty list starts nothing.
     */
    private void sendReportIntent(Context context, ArrayList<String> tracker_url) {
        if (null != tracker_url && tracker_url.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 1);
            bundle.putStringArrayList("trackerUrl", tracker_url);
            Intent intent = new Intent(context, GSEventHandleService.class);
            intent.putExtra("bundle", bundle);
            context.startService(intent);
        }
    }

    private void reportDoneEvent(Context ctx, long downId) {
        Logger.debug(TAG, "report download done");
        ArrayList<String> tracker = done_tracker.get(downId);
        if (null != tracker && tracker.size() > 0) {
            sendReportIntent(ctx, tracker);
        } else {
            Logger.debug(TAG, "no download done tracker need report");
        }
    }

    /**
     * Replaces any list already stored for the same ID.
     */
    public void putDownloadDoneTracker(long downId, ArrayList<String> tracker) {
        Logger.debug(TAG, "add download done url tracker " + tracker.size());
        done_tracker.put(downId, tracker);
    }

    public void putInstallTracker(long downId, ArrayList<String> tracker) {
        Logger.info("dev_user","add install tracker " + tracker.size());
        install_tracker.put(downId, tracker);
    }

    /**
     * The uri is the DownloadManager local URI string; FLAG_ACTIVITY_NEW_TASK is needed because a
     * receiver's context is not an Activity.
     */
    private final void installApp(Context context, String uri) {
        Uri apk = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * The instance is created the first time getReceiver runs, and JVM class initialization makes
     * that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final DownloadReceiver INSTANCE = new DownloadReceiver();
    }
}
