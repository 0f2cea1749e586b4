/*
 * Follows what a loaded ad sets off: exposure trackers, the requests sent by GSEventHandleService,
 * click resolution through a tracebackurl, the browser activity, and a download ad through
 * DownloadManager, the install prompt and the package install. Most tests start from loadBanner,
 * which gives each banner its own activity. Tracker requests go out from started services, so
 * every test runs those services before it waits for hits. Android's part, meaning downloads,
 * broadcasts and installs, is played by hand through Robolectric shadows.
 */
package com.android.j.sdk.m.p173;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.j.sdk.m.p173.service.GSEventHandleService;
import com.android.sdk.ad.banner.BannerController;
import com.android.sdk.gs.ad.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class TrackingTest extends AdServiceTest {
    /** A banner with the given app key, loaded and touched. */
    private AdView loadBanner(String key) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSBanner banner = new GSBanner(activity);
        activity.setContentView(banner);
        BannerController controller = new BannerController(activity);
        controller.setBannerContainer(banner);
        controller.setAdKeys(key, "channel-1");
        controller.setAdSize(GSAdSize.BANNER_320x50);
        controller.setEventListener(events);
        controller.loadAd();
        AdView ad = nextAdIn(banner);
        touch(ad);
        return ad;
    }

    @Test
    public void finishedPageIsExposureAndSendsEachExposureTrackerAfterItsDelay() throws Exception {
        // Finishing the page is the exposure: tracker 0 goes out at once, the sleep shows that
        // tracker 1 is held back, and one more idle second releases it through a newly started
        // service.
        finishPage(loadBanner("banner-key"));
        assertEquals(Arrays.asList("exposure"), events.list);
        runStartedServices();
        waitForHits("/track/show", 1);
        Thread.sleep(300);
        assertEquals(1, hits("/track/show").size());
        assertTrue(hits("/track/show").get(0).query.contains("&n=0&"));
        idleFor(1);
        runStartedServices();
        waitForHits("/track/show", 2);
        assertTrue(hits("/track/show").get(1).query.contains("&n=1&"));
    }

    @Test
    public void eventServiceGetsTrackersWithoutMacrosAndKeepsLocationUpdatesForAdRequests() {
        // The permissions are granted but no fix exists yet, so both location macros are replaced
        // with nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Bundle bundle = new Bundle();
        // The service reads action 1 and the trackerUrl list from the Bundle stored under the
        // extra named bundle.
        bundle.putInt("action", 1);
        bundle.putStringArrayList("trackerUrl", new ArrayList<>(Arrays.asList("http://ads.example/track/x?lat=%%LAT%%&lon=%%LON%%&k=1")));
        Intent intent = new Intent(app, GSEventHandleService.class).putExtra("bundle", bundle);
        ServiceController<GSEventHandleService> service = Robolectric.buildService(GSEventHandleService.class, intent)
                .create().startCommand(0, 1);
        waitForHits("/track/x", 1);
        assertEquals("lat=&lon=&k=1", hits("/track/x").get(0).query);
        // Tracker requests carry the WebView default user agent.
        assertEquals(WebSettings.getDefaultUserAgent(app), hits("/track/x").get(0).userAgent);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // The fix arrives after the service has started and still reaches the next ad request as
        // lat, lon and geotype 1, so the service has to keep listening for updates.
        shadowOf(locationManager).simulateLocation(fix);
        loadBanner("banner-key");
        Map<String, String> form = adRequests().get(0).form;
        assertEquals(Arrays.asList("31.25", "121.5", "1"), Arrays.asList(form.get("lat"), form.get("lon"), form.get("geotype")));

        // Destroying the service is what removes its location listener.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void clickThroughTracebackUrlOpensTheResolvedLinkAndItsClickIdFillsTheTrackers() {
        AdView ad = loadBanner("traceback-key");
        // With a traceback key, the tap sends the click positions to /traceback, and the answer's
        // dstlink, with %%ClickID%% replaced by the returned clickid, becomes the browser intent's
        // url.
        tapLink(ad, link(ad));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("http://ads.example/app.apk?clickid=c1", browser.getStringExtra("url"));
        assertTrue(browser.getBooleanExtra("isDownload", false));
        assertTrue(hits("/traceback").get(0).query.endsWith("&dx=10&dy=20&ux=11&uy=21"));

        // Building the browser activity from that intent leads to the sdurl tracker, where the
        // same clickid fills the cid value.
        Robolectric.buildActivity(GSBrowserActivity.class, browser).setup();
        runStartedServices();
        waitForHits("/track/sdurl", 1);
        assertTrue(hits("/track/sdurl").get(0).query.endsWith("&dx=10&dy=20&ux=11&uy=21&cid=c1"));
    }

    @Test
    public void downloadBegunBeforeAnyAdIsLoadedSendsNoTrackers() {
        // The controller exists but has loaded no ad, so a Download_Begin broadcast for Banner
        // must not lead to any request at all.
        new BannerController(app);
        app.sendBroadcast(new Intent("Download_Begin").putExtra("key", "Banner").putExtra("downloadID", 7L));
        shadowOf(getMainLooper()).idle();
        runStartedServices();
        assertTrue(server.hits().isEmpty());
    }

    @Test
    public void landingPageIsShownInTheBrowserActivity() {
        Intent intent = new Intent(app, GSBrowserActivity.class).putExtra("url", "http://ads.example/landing?key=k")
                .putExtra("key", "Banner").putExtra("isDownload", false);
        GSBrowserActivity browser = Robolectric.buildActivity(GSBrowserActivity.class, intent).setup().get();
        // The landing page of a non-download link is loaded into the WebView that is the first
        // child of the content view, and the activity stays open.
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://ads.example/landing?key=k", shadowOf(page).getLastLoadedUrl());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void downloadAdIsDownloadedAndTrackedThroughDownloadAndInstall() {
        AdView ad = loadBanner("download-key");
        tapLink(ad, link(ad));
        Intent click = shadowOf(app).getNextStartedActivity();
        assertTrue(click.getBooleanExtra("isDownload", false));
        // A download key gives clicktype 2, and the browser activity for a download intent
        // finishes at once instead of showing a page.
        assertTrue(Robolectric.buildActivity(GSBrowserActivity.class, click).setup().get().isFinishing());

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id comes from the Download_Begin broadcast that the SDK sends, and the
        // request behind that id fetches the clicked url.
        long id = shadowOf(app).getBroadcastIntents().stream().filter(i -> "Download_Begin".equals(i.getAction()))
                .findFirst().get().getLongExtra("downloadID", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(click.getStringExtra("url"), shadowOf(request).getUri().toString());
        // Delivering that broadcast sends only the download start tracker, for entry 1, with the
        // click positions filled in and %%LAT%% emptied; the end tracker waits for the download to
        // complete.
        shadowOf(getMainLooper()).idle();
        runStartedServices();
        waitForHits("/track/sdurl", 1);
        assertEquals("key=download-key&n=1&lat=&dx=10&dy=20&ux=11&uy=21", hits("/track/sdurl").get(0).query);
        assertTrue(hits("/track/edurl").isEmpty());

        // Android's part: the file arrives, the DownloadManager says so, and the archive names its package.
        File apk = new File(app.getCacheDir(), "app.apk");
        request.setDestinationUri(Uri.fromFile(apk));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor row = downloads.query(new DownloadManager.Query().setFilterById(id));
        row.moveToFirst();
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.game";
        // The archive info is registered under the file name that DownloadManager reports, so a
        // lookup on that path names com.example.game.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(row.getString(row.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)), archive);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        // On completion the SDK opens the downloaded file with ACTION_VIEW and the package-archive
        // MIME type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        runStartedServices();
        // The end tracker is sent now, while the install tracker waits in installInfo under the
        // archive's package name until that package is actually added.
        waitForHits("/track/edurl", 1);
        SharedPreferences installInfo = app.getSharedPreferences("installInfo", Context.MODE_PRIVATE);
        assertTrue(installInfo.getStringSet("com.example.game", null).iterator().next().contains("/track/iurl?"));
        assertTrue(hits("/track/iurl").isEmpty());

        // The package installer's part: the app is added, and Android hands that to the receivers
        // that the manifest declares for it (Robolectric's own delivery drops the filter's scheme).
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(added)) {
            receiver.onReceive(app, added);
        }
        // Adding the package sends the stored iurl tracker and removes its entry from installInfo.
        runStartedServices();
        waitForHits("/track/iurl", 1);
        assertFalse(installInfo.contains("com.example.game"));
    }
}
