/*
 * Handles package-added broadcasts by looking up the tracker URLs that DownloadReceiver saved
 * under the new package's name in "installInfo". Any URLs found are passed to
 * GSEventHandleService, and the entry is then deleted, so each saved set is reported at most once.
 */
package com.android.j.sdk.m.p173.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.android.gs.sdk.ad.core.util.Logger;

import java.util.ArrayList;
import java.util.Set;

public class InstallReceiver extends BroadcastReceiver {

    private final String TAG = "InstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            // For a package: URI, the scheme-specific part is the package name.
            String installedPkgName = data.getSchemeSpecificPart();
            Logger.debug(TAG, "package install " + installedPkgName);
            // 从sharedPreferences中获取addTracker
            SharedPreferences preferences = context.getSharedPreferences("installInfo", Context.MODE_PRIVATE);
            Set<String> set = preferences.getStringSet(installedPkgName, null);
            if (null != set && set.size() > 0) {
                // The set from getStringSet must not be modified, and the service bundle needs an
                // ArrayList, so the URLs are copied.
                ArrayList<String> addTrackers = new ArrayList<>(set);
                if (null != addTrackers && addTrackers.size() > 0) {
                    sendReportIntent(context, addTrackers);
                }
            }
            // 从sp中删除对应的数据项
            SharedPreferences.Editor editor = preferences.edit();
            // The entry is removed even when it held nothing.
            editor.remove(installedPkgName);
            editor.commit();
        }
    }
    /**
     * Uses the same action 1 and "trackerUrl" bundle format as DownloadReceiver.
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
}
