/*
 * Shared ad pipeline for the controllers: requestAd posts device, screen, network and location
 * parameters to the ad server, parses the reply into AdData, builds a sized AdView and reports
 * back through the AdEventListener that the subclass installs. The same AdData then drives
 * tracking: exposure, click and download-start events become tracker URL lists with position and
 * click-id macros substituted, which are handed to GSEventHandleService. A private Handler carries
 * two delayed jobs, ad expiry and delayed exposure trackers. Clicks open GSBrowserActivity, either
 * directly or after resolving a specific URL that yields the landing link and a click id.
 */
package com.android.sdk.ad.banner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.j.sdk.m.p173.GSBrowserActivity;
import com.android.j.sdk.m.p173.GSErrorCode;
import com.android.sdk.gs.ad.AdInfo;
import com.android.sdk.gs.ad.AdView;
import com.android.sdk.gs.ad.GSAdParser;
import com.android.gs.sdk.ad.core.data.AdData;
import com.android.gs.sdk.ad.core.location.LocationHandler;
import com.android.j.sdk.m.p173.service.DownloadListener;
import com.android.j.sdk.m.p173.service.DownloadReceiver;
import com.android.j.sdk.m.p173.service.GSEventHandleService;
import com.android.gs.sdk.ad.core.util.AdJsonParser;
import com.android.gs.sdk.ad.core.util.AppUtils;
import com.android.gs.sdk.ad.core.util.Base64Util;
import com.android.gs.sdk.ad.core.util.DensityUtil;
import com.android.gs.sdk.ad.core.util.DeviceInfo;
import com.android.gs.sdk.ad.core.util.GpidUtils;
import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.NetworkUtils;
import com.android.gs.sdk.ad.core.util.ScreenUtil;
import com.android.gs.sdk.ad.core.util.StringUtils;
import com.android.sdk.http.HttpRequest;
import com.android.sdk.http.HttpResponse;
import com.android.sdk.http.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseAdController {
    private final Context appContext;
    /**
     * The subclass constructor must set this before any request, because every notify method calls
     * it without a null check.
     */
    private AdEventListener adListener;

    /**
     * The last request, kept so the expiry message can repeat it unchanged.
     */
    private AdInfo adRequest;
    /**
     * Null until a response is parsed, and null again after expiry; most tracking paths do nothing
     * while it is null.
     */
    private AdData adData = null;

    // 1：广告过期，重新请求；2：延时发送曝光监测
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Expiry drops the current ad before re-requesting, so tracking no longer uses stale
            // data.
            if (msg.what == 1) {
                adData = null;
                requestAd(adRequest);
            }

            if (msg.what == 2) {
                // The list arrives in msg.obj, as trackEvent queued it for one exposure delay.
                sendTrackers((ArrayList<String>) msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    private ServiceConnection serviceConnection = null;
    /**
     * Records whether unbindService may be called, so an unbound connection is never unbound.
     */
    private boolean serviceBound = false;

    protected void unbindService() {
        Logger.debug("BASE", "unbind");
        if (serviceConnection != null && serviceBound) {
            appContext.getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void bindService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent i = new Intent(getContext(), GSEventHandleService.class);
        // bindService reports whether binding started; onServiceConnected sets the flag again once
        // the connection is made.
        serviceBound = appContext.getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    BaseAdController(Context context) {
        this.appContext = context;
        // Binding runs before the download hook, so the event service exists for the controller's
        // lifetime.
        bindService();
        if (downloadReceiver != null) {
            // The listener is registered under the ad type. getAdType is abstract, yet the
            // subclass version is called here during construction, so it must not depend on
            // subclass fields.
            downloadReceiver.putWatched(getAdType(), new DownloadListener() {
                @Override
                public void onDownloadStart(long downloadID) {
                    Logger.info("Download", "download start");
                    // When a download begins, the current track entry's done and install trackers
                    // are stored against the download ID, with any click id filled in, so the
                    // receiver can fire them later; the download-start trackers are then sent.
                    if (adData != null && adData.getTrackMap() != null) {
                        AdData.TrackData downloadTracker = adData.getTrackMap().get(trackIndex);
                        if (downloadTracker != null) {
                            downloadReceiver.putDownloadDoneTracker(downloadID, replaceClickIdMacro(downloadTracker.getDownloadDoneTrackers()));
                            downloadReceiver.putInstallTracker(downloadID, replaceClickIdMacro(downloadTracker.getInstallTrackers()));
                            trackEvent("DownloadStart");
                        }
                    }
                }
            });
        }
        // Registered with the controller's context and unregistered in destroy().
        downloadReceiver.register(appContext);
    }

    Context getContext() {
        return appContext;
    }

    void setAdListener(AdEventListener innerEventListener) {
        this.adListener = innerEventListener;
    }

    void requestAd(final AdInfo request) {
        // Stored before sending so an expiry reload reuses exactly this request.
        this.adRequest = request;

        Map<String, Object> params = new HashMap<>();
        params.put("gamegsId", request.getMobKey());
        params.put("version", AppUtils.getVersion(appContext));
        params.put("channelId", request.getChannelId());
        params.put("sdkversion", "1.7.6");
        params.put("apiversion", "1.0.0");
        params.put("secure", 0);
        params.put("ads", 1);
        params.put("adtype", request.getForm());
        params.put("height", request.getHeight());
        params.put("width", request.getWidth());
        params.put("pkgname", appContext.getPackageName());
        params.put("os", "android");
        params.put("osversion", DeviceInfo.getOsVersion());
        params.put("devicetype", ScreenUtil.isTablet(appContext) ? "1" : "0");
        params.put("vendor", DeviceInfo.getVendor());
        params.put("model", DeviceInfo.getModel());
        params.put("screenwidth", ScreenUtil.getScreenSize(appContext)[0]);
        params.put("screenheight", ScreenUtil.getScreenSize(appContext)[1]);
        params.put("dpr", ScreenUtil.getDensity(appContext));
        params.put("ppi", ScreenUtil.getPpi(appContext));
        params.put("mac", DeviceInfo.getMac(appContext));
        params.put("imei", DeviceInfo.getImei(appContext));
        params.put("plmn", DeviceInfo.getPlmn(appContext));
        params.put("imsi", DeviceInfo.getImsi(appContext));
        params.put("gpid", GpidUtils.getGpid(appContext));
        params.put("o1", DeviceInfo.getO1(appContext));
        params.put("ua", DeviceInfo.getUserAgent(appContext));
        String conntype = NetworkUtils.getNetworkType(appContext);
        // The network helper's unknown value is reported to the server as a cellular type instead.
        if (conntype.equals("unknown")) {
            conntype = "CELLULAR UNKNOWN";
        }
        params.put("networktype", conntype);
        // Landscape is sent as 3 and anything else as 1.
        params.put("orientation", ScreenUtil.isLandscape(appContext) ? 3 : 1);
        params.put("carrierno", DeviceInfo.getCarrierNo(appContext));
        params.put("bssid", NetworkUtils.getBssid(appContext));
        params.put("ssid", NetworkUtils.getSsid(appContext));
        params.put("time", System.currentTimeMillis());

        LocationHandler locationHandler = LocationHandler.getInstance();
        LocationHandler.LocationData lastKnownLocation = locationHandler.getLastKnownLocation(appContext);
        // Coordinates, accuracy and geotype are sent only when a location fix exists, but lac and
        // cid are sent whenever location data was returned; a FINAL type maps to geotype 1 and any
        // other type to 2.
        if (lastKnownLocation != null) {
            if (lastKnownLocation.getLocation() != null) {
                params.put("lat", lastKnownLocation.getLocation().getLatitude());
                params.put("lon", lastKnownLocation.getLocation().getLongitude());
                params.put("accu", lastKnownLocation.getLocation().getAccuracy());
                params.put("geotype", lastKnownLocation.getType().equals("FINAL") ? 1 : 2);
            }
            params.put("lac", locationHandler.getLac(appContext));
            params.put("cid", locationHandler.getCid(appContext));
        }
        String url = "https://ads.example/v6/romeapi_v6.php";

        final HttpRequest httpRequest = new HttpRequest(url, params);
        // Request start is announced before the task executes, so the listener sees it ahead of
        // any response callback.
        notifyRequestStart();
        HttpTask task = new HttpTask(true, new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                // A null or non-200 response is a network error and an empty 200 body is an
                // invalid request; only a non-empty body is parsed and shown.
                if (null != response && response.getCode() == 200) {
                    String resultJson = response.getBody();
                    if (StringUtils.isNotEmpty(resultJson)) {
                        adData = GSAdParser.parse(AdJsonParser.parse(getContext(), resultJson));
                        showAd();
                    } else {
                        notifyError(GSErrorCode.INVALID_REQUEST);
                    }
                } else {
                    notifyError(GSErrorCode.NETWORK_ERROR);
                }
            }
        }, true);
        task.execute(httpRequest);
    }

    /**
     * Returns {showTime, closeTime} from the current ad, or {0, 0} when none is loaded.
     */
    int[] getShowTimes() {
        if (adData != null) {
            return new int[]{adData.getShowTime(), adData.getCloseTime()};
        } else {
            return new int[]{0, 0};
        }
    }

    private void showAd() {
        if (adData != null) {
            String html = adData.getHtml();
            // An ad with empty HTML counts as no fill.
            if (!StringUtils.isNotEmpty(html)) {
                notifyError(GSErrorCode.NO_FILL);
                return;
            }

            AdView adWebView = new AdView(appContext, adListener, getAdType());

            adWebView.setIsDownload(adData.isDownload());
            int[] size = ScreenUtil.getScreenSize(appContext);
            // Display mode 3 keeps the full screen size; other modes scale the material size, by
            // 0.9 for mode 2 and by 1.0 otherwise.
            if (adData.getDisplayMode() != 3) {
                size = DensityUtil.scaleSize(appContext, adData.getMaterialWidth(), adData.getMaterialHeight(), adData.getDisplayMode() == 2 ? 0.9f : 1.0f);
            }
            adWebView.setSize(size[0], size[1]);

            if (handler != null) {
                // Expiry defaults to 1800 seconds (30 x 60) unless the ad supplies a positive
                // validity; for example, 600 schedules the reload after 600000 ms.
                int adValidSecond = 30 * 60;
                if (adData.getValidSeconds() > 0) {
                    adValidSecond = adData.getValidSeconds();
                }
                handler.sendEmptyMessageDelayed(1, adValidSecond * 1000);
            }

            // SUCCESS goes through the failure callback first, so listeners must ignore it, as
            // BannerController's listener does.
            notifyError(GSErrorCode.SUCCESS);
            notifyMaterial(html, adWebView);
        } else {
            notifyError(GSErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Called from loadHtml, so the expiry is cleared once material is loaded into a view.
     */
    void cancelExpiry() {
        if (handler != null && handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    void loadHtml(String html, AdView adWebView) {
        cancelExpiry();
        // HTML is loaded as UTF-8 text/html with null base and history URLs.
        adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    abstract String getAdType();

    private int[] downPosition;

    private int[] upPosition;

    /**
     * Key into the ad's track map that selects which TrackData the click, download and
     * specific-URL lookups use.
     */
    private String trackIndex = "1";

    String replaceUrlPlaceholders(String url, int width, int height) {
        // A position-info placeholder takes priority. It is replaced by ".05" followed by the
        // Base64 of the down point and slot size, and the method returns without touching the
        // individual coordinate macros. setClickPosition must have run first, since downPosition
        // is read here.
        if (StringUtils.isNotEmpty(url) && url.contains("%%POSTION_INFO%%")) {
            String rUrl = url.replace("%%POSTION_INFO%%", ".05" + buildPositionParam(downPosition, width, height));
            Logger.debug("BaseAdCtrl", "replace " + rUrl);
            return rUrl;
        }
        // Coordinate macros are replaced only when all four are present; a URL with some but not
        // all of them is returned unchanged.
        if (StringUtils.isNotEmpty(url) && url.contains("%%DOWN_X%%") && url.contains("%%DOWN_Y%%") && url.contains("%%UP_X%%") && url.contains("%%UP_Y%%")) {
            url = url.replace("%%DOWN_X%%", downPosition[0] + "")
                    .replace("%%DOWN_Y%%", downPosition[1] + "")
                    .replace("%%UP_X%%", upPosition[0] + "")
                    .replace("%%UP_Y%%", upPosition[1] + "");
            Logger.debug("BaseAdCtrl", "click url need replace position " + url);
        }
        return url;
    }

    /**
     * For a down point of {10, 20} in a 320x50 slot, the JSON holds down_x 10, down_y 20, slot_w
     * 320 and slot_h 50 before Base64 encoding. A JSON failure returns an empty string, so only
     * the prefix remains in the URL.
     */
    private String buildPositionParam(int[] down, int width, int height) {
        try {
            JSONObject json = new JSONObject();
            json.put("down_x", down[0]);
            json.put("down_y", down[1]);
            json.put("slot_h", height);
            json.put("slot_w", width);
            return Base64Util.encode(json.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    void setTrackIndex(String index) {
        trackIndex = index;
    }

    /**
     * The touch points must be saved before trackEvent runs, because it substitutes them into the
     * click trackers.
     */
    void setClickPosition(int[] down, int[] up) {
        this.downPosition = down;
        this.upPosition = up;
        trackEvent("clicked");
    }
    /**
     * 事件监控上传 展示/点击 曝光
     *
     * @param trackerPosition url监控标志
     */
    void trackEvent(String trackerPosition) {
        // Each exposure-map key is a delay in seconds, parsed as an integer (a non-numeric key
        // throws), and its list is queued as message 2; key "3" is sent after 3000 ms. Exposure
        // itself sends nothing immediately, because url_tracker stays null for it.
        if (trackerPosition.equals("exposure") && adData != null) {
            Map<String, ArrayList<String>> exposure_track = adData.getExposureTrackers();
            if (exposure_track != null && exposure_track.size() > 0) {
                Set<String> keys = exposure_track.keySet();
                for (String key : keys) {
                    int times = Integer.valueOf(key);
                    ArrayList<String> tracker = exposure_track.get(key);
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = tracker;
                    handler.sendMessageDelayed(msg, times * 1000);
                }
            }
        }
        Logger.info("GSBaseAdCtrl", "mbean" + adData);
        ArrayList<String> url_tracker = null;

        if (adData != null) {
            // Click trackers from the current track entry get coordinate macros, and the list is
            // copied rather than edited.
            if (trackerPosition.equals("clicked")) {
                if (adData.getTrackMap() != null) {
                    AdData.TrackData tracker = adData.getTrackMap().get(trackIndex);
                    if (tracker != null) {
                        url_tracker = tracker.getClickTrackers();

                        url_tracker = replaceClickMacros(url_tracker);
                    }
                }
            }

            // Download-start trackers get the click id first and the coordinates second.
            if (trackerPosition.equals("DownloadStart")) {
                if (adData.getTrackMap() != null) {
                    AdData.TrackData tracker = adData.getTrackMap().get(trackIndex);
                    if (tracker != null) {
                        url_tracker = tracker.getDownloadStartTrackers();
                        url_tracker = replaceClickIdMacro(url_tracker);
                        url_tracker = replaceClickMacros(url_tracker);
                    }
                }
            }

        }
        // Unknown event names or missing data leave the list null, which sendTrackers ignores.
        sendTrackers(url_tracker);
    }

    private ArrayList<String> replaceClickMacros(ArrayList<String> url_tracker) {
        if (url_tracker != null && url_tracker.size() > 0) {
            // A new list is built so the lists held in AdData keep their macros for later events;
            // order and untouched entries are preserved.
            ArrayList<String> replaces = new ArrayList<>();
            for (String url : url_tracker) {
                Logger.debug("GSBaseAdCtrl", "replace marco" + url);
                if (StringUtils.isNotEmpty(url) && url.contains("%%DOWN_X%%") && url.contains("%%DOWN_Y%%") && url.contains("%%UP_X%%") && url.contains("%%UP_Y%%")) {
                    url = url.replace("%%DOWN_X%%", downPosition[0] + "")
                            .replace("%%DOWN_Y%%", downPosition[1] + "")
                            .replace("%%UP_X%%", upPosition[0] + "")
                            .replace("%%UP_Y%%", upPosition[1] + "");
                    Logger.debug("GSBaseAdCtrl", url);
                    replaces.add(url);
                } else {
                    Logger.info("GSBaseAdCtrl", url);
                    replaces.add(url);
                }
            }
            url_tracker = replaces;
        }
        return url_tracker;
    }

    /**
     * True only when the current track entry has a non-empty specific URL; this switches both
     * click handling and click-id substitution.
     */
    private boolean hasSpecificUrl() {
        if (adData != null && adData.getTrackMap() != null) {
            AdData.TrackData trackData = adData.getTrackMap().get(trackIndex);
            if (trackData != null) {
                return StringUtils.isNotEmpty(trackData.getSpecificUrl());
            }
        }
        return false;
    }

    /**
     * Filled from the specific-URL response in openClickUrl; trackers sent before that response
     * use its initial value.
     */
    private CharSequence clickId = "";

    private ArrayList<String> replaceClickIdMacro(ArrayList<String> urls) {
        // Without a specific URL no click id is ever obtained, so the list is returned as it is.
        if (!hasSpecificUrl()) {
            return urls;
        }

        if (urls == null || urls.size() <= 0) {
            return urls;
        }

        ArrayList<String> replaces = new ArrayList<>();
        for (String url : urls) {
            Logger.info("GSBaseAdCtrl", "replace marco" + url);
            if (StringUtils.isNotEmpty(url) && url.contains("%%ClickID%%")) {
                url = url.replace("%%ClickID%%", clickId);
                replaces.add(url);
            } else {
                replaces.add(url);
            }
        }
        return replaces;
    }

    private void sendTrackers(final ArrayList<String> url_tracker) {
        if (url_tracker != null && url_tracker.size() > 0) {
            // Trackers are handed to GSEventHandleService as action 1, with the URL list in a
            // bundle; null or empty lists start nothing.
            Bundle trackBundle = new Bundle();
            trackBundle.putInt("action", 1);
            trackBundle.putStringArrayList("trackerUrl", url_tracker);
            Intent intent = new Intent(appContext, GSEventHandleService.class);
            intent.putExtra("bundle", trackBundle);
            appContext.startService(intent);
        }
    }

    /**
     * Obtained during field initialisation, which runs before the constructor body uses it.
     */
    private final DownloadReceiver downloadReceiver = DownloadReceiver.getReceiver();

    private String downloadUrl = "";

    void openClickUrl(final String destination) {
        // With a specific URL, the destination argument is not used: the specific URL, with
        // coordinates filled in, is fetched and its JSON decides the landing page.
        if (hasSpecificUrl()) {
            Logger.info("GSBaseAdCtrl", "use specific url");
            String url = adData.getTrackMap().get(trackIndex).getSpecificUrl();
            if (StringUtils.isNotEmpty(url) && url.contains("%%DOWN_X%%") && url.contains("%%DOWN_Y%%") && url.contains("%%UP_X%%") && url.contains("%%UP_Y%%")) {
                url = url.replace("%%DOWN_X%%", downPosition[0] + "")
                        .replace("%%DOWN_Y%%", downPosition[1] + "")
                        .replace("%%UP_X%%", upPosition[0] + "")
                        .replace("%%UP_Y%%", upPosition[1] + "");
                Logger.debug("BaseAdCtrl", "click url need replace position " + url);
            }
            final HttpRequest request = new HttpRequest(url, null);
            HttpTask task = new HttpTask(false, new HttpTask.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        // A ret of 0 supplies dstlink and clickid. The click id is kept for later
                        // download trackers and substituted into the link, which opens as a
                        // download.
                        if (jsonObject.getInt("ret") == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null) {
                                String url = data.getString("dstlink");
                                clickId = data.getString("clickid");
                                if (StringUtils.isNotEmpty(url)) {
                                    openUrl(true, url.replace("%%ClickID%%", clickId));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON is treated as the landing URL itself and opened
                        // as a non-download.
                        openUrl(false, response.getBody());
                    }
                }
            }, true);
            task.execute(request);
        } else {
            // Otherwise the macro-filled destination opens, and it opens as a download only if the
            // ad is a download ad.
            openUrl(adData != null && adData.isDownload(), destination);
        }
    }

    private void openUrl(boolean isDownload, String url) {
        if (StringUtils.isNotEmpty(url)) {
            Intent intentWeb = new Intent();
            // NEW_TASK is required because the context may not be an Activity.
            intentWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentWeb.setAction(Intent.ACTION_VIEW);
            intentWeb.addCategory(Intent.CATEGORY_DEFAULT);
            intentWeb.setClass(appContext, GSBrowserActivity.class);
            intentWeb.putExtra("url", url);
            intentWeb.putExtra("key", getAdType());
            intentWeb.putExtra("isDownload", isDownload);
            // Only download links are remembered in downloadUrl.
            if (isDownload) {
                downloadUrl = url;
            }
            appContext.startActivity(intentWeb);
        } else {
            Logger.info("GSBaseAdCtrl", "landing page url error");
        }
    }

    /**
     * Removes delayed exposure-tracker messages still queued on this handler.
     */
    void cancelRefresh() {
        if (handler != null && handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
    }

    /**
     * All three notify methods call adListener directly, on the calling thread.
     */
    private void notifyMaterial(String html, AdView adWebView) {
        adListener.onMaterialReady(html, adWebView);
    }

    private void notifyRequestStart() {
        adListener.onRequestStart();
    }

    private void notifyError(GSErrorCode errorCode) {
        adListener.onRequestFailed(errorCode);
    }

    void destroy() {
        // Clearing all messages cancels both the pending expiry reload and any queued exposure
        // trackers.
        handler.removeCallbacksAndMessages(null);
        unbindService();
        if (downloadReceiver != null) {
            downloadReceiver.unRegister(appContext);
        }
    }
}
