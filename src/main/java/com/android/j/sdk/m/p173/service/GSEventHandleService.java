/*
 * Started service that sends tracker URLs as fire-and-forget GET requests. Each start carries a
 * bundle: when its action is 1, every URL in "trackerUrl" has its placeholder macros removed and
 * is sent with the device user agent. The service then stops itself for that start ID. onCreate
 * and onDestroy pair the LocationHandler init and release with the service's lifetime.
 */
package com.android.j.sdk.m.p173.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.gs.sdk.ad.core.location.LocationHandler;
import com.android.gs.sdk.ad.core.util.DeviceInfo;
import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.StringUtils;
import com.android.sdk.http.HttpRequest;
import com.android.sdk.http.HttpResponse;
import com.android.sdk.http.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GSEventHandleService extends Service {

    private final String TAG = "GSEventHandleService";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "on Bind");
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.info(TAG, "start command");
        if (null != intent) {
            Bundle event = intent.getBundleExtra("bundle");
            if (null != event) {
                // getInt returns 0 when the key is missing, so a bundle without an action does
                // nothing.
                final int action = event.getInt("action");
                if (action == 1) {
                    ArrayList<String> reportUrls = event.getStringArrayList("trackerUrl");
                    reportEvent(reportUrls);
                }
            }
        }
        // stopSelf(startId) stops the service only if no newer start has arrived. The requests run
        // on HttpTask's pool, so they can still be in flight after the stop.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void reportEvent(ArrayList<String> trackerUrls) {
        // The list must not be null; both senders shown here only send non-empty lists.
        Logger.info(TAG, "report size " + trackerUrls.size());
        for (String url : trackerUrls) {
            url = removeMacros(url);
            HttpRequest request = new HttpRequest(url, null);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", DeviceInfo.getUserAgent(getApplicationContext()));
            request.setHeaders(headers);
            // false selects GET; the callback only logs the response body.
            HttpTask httpTask = new HttpTask(false, new HttpTask.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    Logger.info(TAG, "report response " + response.getBody());
                }
            }, false);
            httpTask.executeAsync(request);
        }
    }

    /**
     * Each macro is removed completely rather than filled in: for example,
     * "x?lat=%%LAT%%&lon=%%LON%%" becomes "x?lat=&lon=". A null or empty url is returned
     * unchanged.
     */
    private String removeMacros(String url) {
        String dealUrl = url;
        if (StringUtils.isNotEmpty(dealUrl)) {
            for (String macro : MACRO) {
                if (dealUrl.contains(macro)) {
                    // 直接删除macro
                    dealUrl = dealUrl.replace(macro, "");
                }
            }
        }
        return dealUrl;
    }

    private final String[] MACRO = {
            "%%LAT%%",
            "%%LON%%",
            "%%DOWNX%%",
            "%%DOWNY%%",
            "%%UPX%%",
            "%%UPY%%"
    };

    @Override
    public void onDestroy() {
        LocationHandler.getInstance().release();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Logger.info(TAG, "service on create");
        LocationHandler.getInstance().init(getApplicationContext());
        super.onCreate();
    }
}
