/*
 * Runs a BannerController in a real activity against the test's ad server. It checks the request's
 * form fields, the size chosen for the screen, how errors are reported, the refresh timer with
 * pause, hide and destroy, and click handling with its trackers and landing page. Each test starts
 * from putBanner's controller, which has key banner-key, channel channel-1, size BANNER and the
 * recording listener.
 */
package com.android.j.sdk.m.p173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.android.sdk.ad.banner.BannerController;
import com.android.sdk.gs.ad.AdView;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class BannerTest extends AdServiceTest {
    private GSBanner banner;
    private BannerController controller;

    @Before
    public void putBanner() {
        // setup runs create, start and resume, so the banner is attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new GSBanner(activity);
        activity.setContentView(banner);
        controller = new BannerController(activity);
        controller.setBannerContainer(banner);
        // The first key reaches the request as gamegsId and the second as channelId.
        controller.setAdKeys("banner-key", "channel-1");
        controller.setAdSize(GSAdSize.BANNER);
        controller.setEventListener(events);
    }

    private AdView loadBanner() {
        controller.loadAd();
        return nextAdIn(banner);
    }


    /** Gives a request that was started a moment to arrive, then checks that none did. */
    private void assertRequests(int count) throws InterruptedException {
        // Waits 300 ms of real time so that a request sent by mistake has time to arrive; a check
        // that nothing happened can only wait.
        Thread.sleep(300);
        assertEquals(count, adRequests().size());
    }

    @Test
    public void loadAdPostsTheRequestAndPutsTheAdIntoTheBanner() {
        AdView ad = loadBanner();
        Map<String, String> form = adRequests().get(0).form;
        assertEquals("POST", adRequests().get(0).method);
        // secure shows the request went over https, through the https proxy the server set up.
        assertTrue(adRequests().get(0).secure);
        assertEquals("banner-key", form.get("gamegsId"));
        assertEquals("channel-1", form.get("channelId"));
        assertEquals("1", form.get("adtype"));
        // Robolectric's default screen is not large, so BANNER resolves to 320x50 here.
        assertEquals("320x50", form.get("width") + "x" + form.get("height"));
        assertEquals(app.getPackageName(), form.get("pkgname"));
        assertEquals("android", form.get("os"));
        // The server writes the ad key and size into the markup, which shows that its answer
        // reached the view.
        assertTrue(html(ad).contains("banner-key 320x50"));
    }

    @Test
    @Config(qualifiers = "large")
    public void bannerIsLeaderboardOnTabletsAndFixedSizesStayAsNamed() {
        loadBanner();
        assertEquals("728x90", adRequests().get(0).form.get("width") + "x" + adRequests().get(0).form.get("height"));
        controller.setAdSize(GSAdSize.BANNER_320x50);
        loadBanner();
        assertEquals("320x50", adRequests().get(1).form.get("width") + "x" + adRequests().get(1).form.get("height"));
    }

    @Test
    public void errorsReachOnAdsPrepareFailed() throws Exception {
        // An empty ad key is expected to fail as INTERNAL_ERROR.
        controller.setAdKeys("", "channel-1");
        controller.loadAd();
        waitFor(() -> events.list.contains("failed " + GSErrorCode.INTERNAL_ERROR));

        // Opening and then closing a ServerSocket leaves a free port with nothing listening, so
        // pointing the https proxy at it makes the connection fail and gives NETWORK_ERROR.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        controller.setAdKeys("banner-key", "channel-1");
        controller.loadAd();
        waitFor(() -> events.list.contains("failed " + GSErrorCode.NETWORK_ERROR));
        // A failed load adds no ad view to the banner.
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void refreshAsksAgainEveryIntervalAfterExposureButNotWhenOff() throws Exception {
        // An interval of 0 turns refresh off: 60 simulated seconds bring no second request.
        controller.setRefreshInterval(0);
        // The page is marked finished because the refresh is counted from exposure.
        finishPage(loadBanner());
        idleFor(60);
        assertRequests(1);

        controller.setRefreshInterval(5);
        finishPage(loadBanner());
        // With interval 5, 14 seconds after exposure bring no new request, and the next second
        // brings the third; so this setting refreshes at 15 seconds.
        idleFor(14);
        assertRequests(2);
        // The refresh's answer may already be in while idleFor runs the looper.
        View shown = banner.getChildAt(0);
        idleFor(1);
        waitFor(() -> banner.getChildAt(0) != shown);
        assertEquals(3, adRequests().size());
    }

    @Test
    public void pauseAndHideHoldTheRefreshAndDestroyStopsIt() throws Exception {
        controller.setRefreshInterval(15);
        finishPage(loadBanner());
        // While paused, the full 15 seconds pass without a request.
        controller.pause();
        idleFor(15);
        assertRequests(1);
        // resume asks for an ad at once: the new ad appears and the count is 2 without moving the
        // clock.
        controller.resume();
        finishPage(nextAdIn(banner));
        assertEquals(2, adRequests().size());
        // hide makes the banner INVISIBLE and holds the timer the same way pause does; show asks
        // again at once.
        controller.hide();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        idleFor(15);
        assertRequests(2);
        controller.show();
        finishPage(nextAdIn(banner));
        assertEquals(3, adRequests().size());
        // destroy removes the ad view, and 60 later seconds bring no further request.
        controller.destroy();
        assertEquals(0, banner.getChildCount());
        idleFor(60);
        assertRequests(3);
    }

    @Test
    public void linkTapSendsClickTrackersWithPositionsAndOpensTheLandingPage() throws Exception {
        AdView ad = loadBanner();
        // The touch comes before the link tap so that the down point (10, 20) and up point (11,
        // 21) are filled into the landing page and tracker URLs.
        touch(ad);
        tapLink(ad, link(ad));
        assertTrue(events.list.contains("clicked"));

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(GSBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("url").startsWith("http://ads.example/landing?key=banner-key&dx=10&dy=20&ux=11&uy=21"));
        // The key extra names the ad kind, "Banner", not the ad key.
        assertEquals("Banner", browser.getStringExtra("key"));
        assertFalse(browser.getBooleanExtra("isDownload", true));

        // Click trackers are sent from a service the SDK starts, so that service must run before
        // the hit can arrive.
        runStartedServices();
        waitForHits("/track/click", 1);
        // The lat field is empty because the test gives no location, and the click positions are
        // filled in as dx, dy, ux and uy.
        assertEquals("key=banner-key&n=1&lat=&dx=10&dy=20&ux=11&uy=21", hits("/track/click").get(0).query);

        // The marker is spelled %%POSTION_INFO%% and is replaced with ".05" followed by
        // Base64-encoded JSON.
        tapLink(ad, "http://ads.example/landing?p=%%POSTION_INFO%%");
        String url = shadowOf(app).getNextStartedActivity().getStringExtra("url");
        assertTrue(url.startsWith("http://ads.example/landing?p=.05"));
        JSONObject position = new JSONObject(new String(Base64.decode(url.substring(url.indexOf(".05") + 3), Base64.DEFAULT)));
        // slot_w 320 and slot_h 50 are the banner's size, next to the down point of the earlier
        // touch.
        assertEquals(Arrays.asList(10, 20, 50, 320), Arrays.asList(position.getInt("down_x"),
                position.getInt("down_y"), position.getInt("slot_h"), position.getInt("slot_w")));
    }
}
