/*
 * Runs the three ad kinds one after another in a single Robolectric activity, each wired to a
 * Printer so that every listener callback reaches standard output in the order the SDK fires it.
 * The banner loads through a BannerController into a GSBanner container, the interstitial loads
 * itself and shows in a dialog, and the splash begins loading as soon as its SplashController is
 * built. The services the SDK starts are run only once all three ads have done their part, and the
 * example then waits for the tracker hits they send.
 */
package com.android.j.sdk.m.p173;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.sdk.ad.banner.BannerController;
import com.android.sdk.ad.banner.SplashController;
import com.android.sdk.gs.ad.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The SDK in its host, as an app embeds it: a banner, an interstitial and a splash ad on one
 * screen, served by the ad service stand-in. The example plays Android's and the user's part only:
 * each ad's page finishes loading, the user taps the banner's link and closes the interstitial, and
 * the services that the SDK starts run. It prints each ad's callbacks and what the stand-in received.
 * Run: mvn -B -q test -Dtest=Example
 */
public class Example extends AdServiceTest {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);

        GSBanner banner = new GSBanner(activity);
        screen.addView(banner);
        BannerController bannerController = new BannerController(activity);
        // The container, keys and size are all set before loadAd, which places an AdView in the
        // banner container for nextAdIn to pick up.
        bannerController.setBannerContainer(banner);
        bannerController.setAdKeys("example-banner", "example-channel");
        bannerController.setAdSize(GSAdSize.BANNER);
        bannerController.setEventListener(new Printer("banner"));
        bannerController.loadAd();
        AdView bannerAd = nextAdIn(banner);
        // Finishing the page counts as the banner's exposure, and the tap on its link is the
        // click.
        finishPage(bannerAd);
        tapLink(bannerAd, link(bannerAd));

        GSInterstitial interstitial = new GSInterstitial(activity);
        interstitial.setUnitID("example-interstitial", "example-channel");
        interstitial.setEventListener(new Printer("interstitial"));
        interstitial.loadAd();
        // loadAd returns before the ad arrives, so showAd waits until hasValidAd turns true.
        waitFor(interstitial::hasValidAd);
        interstitial.showAd(activity);
        // In the dialog's content the close button is child 0 and the AdView is child 1, the same
        // layout InterstitialTest relies on.
        ViewGroup content = dialogContent();
        finishPage((AdView) content.getChildAt(1));
        idleFor(1);
        content.getChildAt(0).performClick();

        FrameLayout splash = new FrameLayout(activity);
        screen.addView(splash);
        // No load call is needed here, because constructing the controller sends the request and
        // fills the container.
        new SplashController(activity, splash, "example-splash", "example-channel", new Printer("splash"));
        finishPage(nextAdIn(splash));
        // Five seconds take the splash through its three-second countdown to its close time of
        // five, so it closes by itself, as SplashTest checks.
        idleFor(5);

        runStartedServices();
        // Seven comes from two exposure trackers for each of the three ads plus the banner's one
        // click tracker; the interstitial and the splash are closed without a click.
        waitFor(() -> server.hits().stream().filter(h -> h.path.startsWith("/track/")).count() == 7);
        System.out.println("The ad service stand-in received:");
        server.hits().forEach(hit -> System.out.println("  " + hit));
    }

    /**
     * Prefixes every callback with the ad's label, so that the interleaved output of the three ads
     * can be told apart.
     */
    private static class Printer implements GSEventListener {
        private final String ad;

        Printer(String ad) {
            this.ad = ad;
        }

        @Override
        public void onAdsExposure() {
            System.out.println(ad + ": onAdsExposure");
        }

        @Override
        public void onAdsClicked() {
            System.out.println(ad + ": onAdsClicked");
        }

        @Override
        public void onAdsPrepared() {
            System.out.println(ad + ": onAdsPrepared");
        }

        @Override
        public void onAdsPrepareFailed(GSErrorCode errorCode) {
            System.out.println(ad + ": onAdsPrepareFailed " + errorCode);
        }

        @Override
        public void onAdsClosed() {
            System.out.println(ad + ": onAdsClosed");
        }
    }
}
