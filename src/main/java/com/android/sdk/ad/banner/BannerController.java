/*
 * Drives a single banner slot: loadAd picks a pixel size from the configured GSAdSize and hands
 * the request to the shared base controller, and the inner AdListener receives the base
 * controller's callbacks. It swaps the returned AdView into the GSBanner container and relays
 * failures, exposures and clicks to the app's GSEventListener. After each exposure, a delayed
 * message on refreshHandler triggers the next load when a refresh interval is set. The isResumed
 * and isShown flags gate that reload: if the timer fires while the slot is paused or hidden,
 * needRefresh is set, and resume() or show() performs the deferred load once both flags are true
 * again.
 */
package com.android.sdk.ad.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.android.j.sdk.m.p173.GSAdSize;
import com.android.j.sdk.m.p173.GSBanner;
import com.android.j.sdk.m.p173.GSErrorCode;
import com.android.j.sdk.m.p173.GSEventListener;
import com.android.sdk.gs.ad.AdInfo;
import com.android.sdk.gs.ad.AdView;
import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.ScreenUtil;

public class BannerController extends BaseAdController {
    private final String TAG = "GSBannerCtrl";

    private GSBanner container;

    /**
     * Both flags start true, so a refresh that fires before any pause() or hide() call loads at
     * once.
     */
    private boolean isResumed = true;
    private boolean isShown = true;
    /**
     * Set when the refresh timer fires while paused or hidden; resume() or show() consumes and
     * clears it.
     */
    private boolean needRefresh = false;
    /**
     * Seconds between an exposure and the next automatic load; 0 disables refresh.
     */
    private int refreshInterval;

    private String gsmobKey;
    private String channelId;
    private GSAdSize adSize;
    private GSEventListener eventListener;

    /**
     * Slot size chosen by the latest loadAd, kept so click URLs can report the slot dimensions.
     */
    private int adWidth = 0;
    private int adHeight = 0;

    public BannerController(Context context) {
        super(context);
        // The base controller routes every request result, material and tracking event through
        // this listener.
        super.setAdListener(new AdListener());
    }

    public void setBannerContainer(GSBanner banner) {
        this.container = banner;
    }

    public void setAdKeys(String gsmobKey, String gsChannelID) {
        this.gsmobKey = gsmobKey;
        this.channelId = gsChannelID;
    }

    public void loadAd() {
        AdInfo request = new AdInfo(gsmobKey, channelId);

        request.setForm(1);

        // adSize must be set before the first loadAd, because it is dereferenced here. Generic
        // BANNER depends on the device: a tablet gets 728x90 and anything else 320x50. A size
        // matching none of the three branches keeps the previous width and height, which are 0x0
        // on the first load.
        if (adSize.equals(GSAdSize.BANNER)) {
            if (ScreenUtil.isTablet(getContext())) {
                adWidth = 728;
                adHeight = 90;
            } else {
                adWidth = 320;
                adHeight = 50;
            }
        }

        if (adSize.equals(GSAdSize.BANNER_320x50)) {
            adWidth = 320;
            adHeight = 50;
        }

        if (adSize.equals(GSAdSize.BANNER_728x90)) {
            adWidth = 728;
            adHeight = 90;
        }

        request.setWidth(adWidth);
        request.setHeight(adHeight);

        requestAd(request);
        // Drops exposure-tracker sends still queued with a delay on the base handler, after the
        // new request has gone out.
        cancelRefresh();
    }

    public void setRefreshInterval(int second) {
        if (second == 0) {
            refreshInterval = 0;
            return;
        }

        // Any nonzero value below 15, negatives included, is raised to 15. For example,
        // setRefreshInterval(5) stores 15 and setRefreshInterval(60) stores 60.
        if (second < 15) {
            this.refreshInterval = 15;
        } else {
            this.refreshInterval = second;
        }
    }

    public void setEventListener(GSEventListener listener) {
        this.eventListener = listener;
    }

    public void setAdSize(GSAdSize size) {
        this.adSize = size;
    }

    private class AdListener implements AdEventListener {
        @Override
        public void onRequestStart() {
            Logger.debug(TAG, "banner start to request new ad");
        }

        @Override
        public void onRequestFailed(GSErrorCode errorCode) {
            // The base controller reports SUCCESS through this same callback just before
            // delivering material, so only real errors reach the app.
            if (!errorCode.equals(GSErrorCode.SUCCESS)) {
                if (null != eventListener) {
                    eventListener.onAdsPrepareFailed(errorCode);
                }
            }
        }

        @Override
        public void onMaterialReady(String html, AdView adWebView) {
            Logger.debug(TAG, "Banner material prepared");
            // The view is attached to the container before its HTML is loaded; loadHtml also
            // cancels the base controller's expiry timer.
            showAdView(adWebView);
            loadHtml(html, adWebView);
        }

        @Override
        public void onWebLoadStart() {
            Logger.debug(TAG, "banner web start to load ads");
        }

        @Override
        public void onExposure() {
            trackEvent("exposure");
            if (null != eventListener) {
                eventListener.onAdsExposure();
            }
            // Each exposure arms the next refresh, so refreshes chain at one per displayed ad.
            scheduleRefresh();
        }

        @Override
        public void onAdClick(String url, int[] down, int[] up) {
            // Recording the touch points first fires the click trackers and also supplies the
            // coordinates for the URL macro substitution below.
            setClickPosition(down, up);
            openClickUrl(replaceUrlPlaceholders(url, adWidth, adHeight));
            if (null != eventListener) {
                eventListener.onAdsClicked();
            }
        }
    }

    private void scheduleRefresh() {
        if (refreshInterval != 0) {
            // The interval is in seconds, so 15 gives a 15000 ms delay; message code 2 is the one
            // refreshHandler acts on.
            refreshHandler.sendEmptyMessageDelayed(2, refreshInterval * 1000);
        }
    }

    private void showAdView(AdView adWebView) {
        if (null != container) {
            Logger.debug(TAG, "Banner container has child view " + container.getChildCount());
            // Only the child at index 0 is removed, so the container holds one ad at a time when
            // only this method manages it.
            if (container.getChildCount() > 0) {
                container.removeViewAt(0);
            }
            container.addView(adWebView);
            Logger.debug(TAG, "Banner container set new banner ad , and has child view count is " + container.getChildCount());
        }
    }

    public void pause() {
        isResumed = false;
    }

    public void resume() {
        isResumed = true;
        // A refresh that fired while paused runs now, unless the slot is still hidden; in that
        // case show() will handle it.
        if (isShown && needRefresh) {
            Logger.debug(TAG, "Auto Refresh in pause and start to request new ad");
            loadAd();
            needRefresh = false;
        }
    }

    public void hide() {
        isShown = false;
        if (null != container) {
            // INVISIBLE keeps the container's layout space while hiding it.
            container.setVisibility(View.INVISIBLE);
        }
    }

    public void show() {
        isShown = true;
        if (null != container) {
            container.setVisibility(View.VISIBLE);
        }
        if (isResumed && needRefresh) {
            Logger.debug(TAG, "Auto Refresh in hide and start to request new ad");
            loadAd();
            needRefresh = false;
        }
    }

    // 自动刷新：暂停或隐藏时延后到恢复显示再请求
    private final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When the slot is both resumed and shown, the new ad loads at once; otherwise the
            // load is deferred by setting needRefresh.
            if (msg.what == 2) {
                if (isResumed && isShown) {
                    loadAd();
                } else {
                    needRefresh = true;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void destroy() {
        // The pending refresh is cancelled first so no load can start on a destroyed controller.
        if (refreshHandler.hasMessages(2)) {
            refreshHandler.removeMessages(2);
        }

        if (container != null) {
            container.removeAllViews();
        }
        // The base cleanup then clears its handler, unbinds the service and unregisters the
        // download receiver.
        super.destroy();
    }

    @Override
    String getAdType() {
        return "Banner";
    }
}
