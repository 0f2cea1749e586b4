/*
 * Tests GSInterstitial against the ad server: the request it sends, the dialog it shows, its
 * delayed close button, the track data entry that clicks use, and the replacement of an ad that is
 * never shown. makeInterstitial gives each test a fresh activity and interstitial with the shared
 * events recorder as listener. prepare waits for the prepared callback, so a later showAd has an
 * ad to show.
 */
package com.android.j.sdk.m.p173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.sdk.gs.ad.AdView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialTest extends AdServiceTest {
    private Activity activity;
    private GSInterstitial interstitial;

    @Before
    public void makeInterstitial() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        interstitial = new GSInterstitial(activity);
        interstitial.setUnitID("interstitial-key", "channel-1");
        interstitial.setEventListener(events);
    }

    private void prepare() {
        interstitial.loadAd();
        waitFor(() -> events.list.contains("prepared"));
    }

    private ViewGroup showAndFindContent() {
        assertTrue(interstitial.showAd(activity));
        return dialogContent();
    }

    @Test
    public void preparedAdShowsFullScreenWithSlidingCloseButtonAndClosingAsksAnew() {
        prepare();
        assertTrue(interstitial.hasValidAd());
        // The interstitial asks for adtype 2 at 320x480, and the server echoes that size into the
        // link text that the html check relies on.
        assertEquals("2", adRequests().get(0).form.get("adtype"));
        assertEquals("320x480", adRequests().get(0).form.get("width") + "x" + adRequests().get(0).form.get("height"));

        ViewGroup content = showAndFindContent();
        View close = content.getChildAt(0);
        AdView ad = (AdView) content.getChildAt(1);
        assertTrue(html(ad).contains("interstitial-key 320x480"));
        // The close button starts invisible and appears only after the page has finished and two
        // seconds have passed.
        assertEquals(View.INVISIBLE, close.getVisibility());

        finishPage(ad);
        idleFor(2);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(close.isEnabled());
        close.performClick();
        waitFor(() -> events.list.contains("closed"));
        assertEquals(Arrays.asList("prepared", "exposure", "closed"), events.list);
        // Closing uses up the ad, so hasValidAd turns false and the next prepare has to send a
        // second ad request.
        assertFalse(interstitial.hasValidAd());

        events.list.clear();
        prepare();
        assertEquals(2, adRequests().size());
        // The next show comes from another screen, after the first one has finished.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Because the first activity is finished before the second showAd, the dialog must belong
        // to the activity that is passed to showAd.
        activity.finish();
        assertTrue(interstitial.showAd(next));
        assertSame(next, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(html((AdView) dialogContent().getChildAt(1)).contains("interstitial-key"));
        interstitial.onDestory();
    }

    @Test
    public void pageScriptPicksTheTrackDataEntryThatClicksUse() throws Exception {
        prepare();
        AdView ad = (AdView) showAndFindContent().getChildAt(1);
        finishPage(ad);
        Object bridge = shadowOf(ad).getJavascriptInterface("img");
        Method pick = bridge.getClass().getMethod("actionAParam", String.class);
        pick.setAccessible(true);
        // The page script reaches the SDK through the JavaScript interface named img, and
        // actionAParam with "2" selects track_data entry 2, so the click tracker later carries
        // n=2.
        pick.invoke(bridge, "2");

        tapLink(ad, link(ad));
        waitFor(() -> events.list.contains("closed"));
        // One tap both reports the click and closes the interstitial.
        assertEquals(Arrays.asList("prepared", "exposure", "clicked", "closed"), events.list);
        runStartedServices();
        waitForHits("/track/click", 1);
        assertTrue(hits("/track/click").get(0).query.startsWith("key=interstitial-key&n=2&"));
    }

    @Test
    public void unshownAdExpiresAfterThirtyMinutesAndIsAskedForAnewUntilDestroyed() throws Exception {
        prepare();
        idleFor(30 * 60 - 1);
        // The real sleep gives a background request time to reach the server before the count is
        // checked, so the check can actually catch an early request.
        Thread.sleep(300);
        assertEquals(1, adRequests().size());
        // The last second completes the thirty minutes: the unshown ad expires, a new request
        // follows and the listener receives its second callback.
        idleFor(1);
        waitFor(() -> adRequests().size() == 2);
        waitFor(() -> events.list.size() == 2);
        interstitial.onDestory();
        // Once onDestory has run, another thirty minutes bring no third request.
        idleFor(30 * 60);
        Thread.sleep(300);
        assertEquals(2, adRequests().size());
    }
}
