/*
 * A callback that passes on the DownloadManager id, so its listener can follow that ad's download.
 */
package com.android.j.sdk.m.p173.service;

/**
 * Told by DownloadReceiver when the download of a watched ad has begun.
 */
public interface DownloadListener {

    void onDownloadStart(long downloadID);
}
