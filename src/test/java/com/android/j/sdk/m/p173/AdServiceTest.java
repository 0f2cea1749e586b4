/*
 * The base of the SDK's Robolectric tests: each test gets a fresh AdServer, a listener that
 * records callback names in order, and helpers that drive the main looper. The SDK does its work
 * on other threads and posts results back, so tests poll with waitFor, which runs the looper
 * between checks, instead of asserting at once. Other helpers find the shown ad view, its markup
 * and its link, and play the touches, page loads and service starts that Robolectric does not
 * perform.
 */
package com.android.j.sdk.m.p173;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.j.sdk.m.p173.service.GSEventHandleService;
import com.android.sdk.gs.ad.AdView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the SDK against the ad service stand-in, reached through the JVM's proxy settings, and
 * plays Android's part where Robolectric does not: page loads, link taps and started services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServiceTest {
    protected AdServer server;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Events events = new Events();

    @Before
    public void startServer() throws IOException {
        server = new AdServer(0);
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected List<AdServer.Hit> hits(String path) {
        // Matches the exact path only; the query is kept apart in Hit.query, as BannerTest reads
        // it.
        return server.hits().stream().filter(h -> h.path.equals(path)).collect(Collectors.toList());
    }

    protected List<AdServer.Hit> adRequests() {
        // The path of the ad request endpoint, so this lists ad requests in the order they
        // arrived.
        return hits("/v6/romeapi_v6.php");
    }

    /** Lets the main looper run until done holds, or fails after ten seconds. */
    protected static void waitFor(BooleanSupplier done) {
        // The deadline uses wall-clock time because looper time is simulated and does not move on
        // its own.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle runs the main-thread tasks due now, and the sleep that follows gives the SDK's
            // background threads time to post more.
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForHits(String path, int count) {
        waitFor(() -> hits(path).size() >= count);
    }

    protected static void idleFor(long seconds) {
        // This moves the paused looper's clock forward, firing delayed tasks such as refresh
        // timers without really waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs each service that the SDK started, as Android would. */
    protected List<Intent> runStartedServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so a later call runs only
        // the services started since.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            // Builds the service from the intent and calls onStartCommand with flags 0 and startId
            // 1, as the system would.
            Robolectric.buildService(GSEventHandleService.class, intent).create().startCommand(0, 1);
        }
        return started;
    }

    protected static void finishPage(WebView view) {
        // Calls the client the SDK set on the view directly, because Robolectric loads no page and
        // so never reports one as finished.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    }

    protected static void tapLink(WebView view, String url) {
        // The return value is ignored; only what the SDK does in response is checked.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The markup loaded into the view, "" before any. */
    protected static String html(WebView view) {
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
        // Only the most recent loadDataWithBaseURL counts; pages opened with loadUrl are not seen
        // here.
        return loaded != null ? loaded.data : "";
    }

    /** Waits for the next ad to be put into the container with its markup loaded. */
    protected static AdView nextAdIn(ViewGroup container) {
        // Saving the current child lets a refresh that replaces the ad count as a new one; it is
        // null before the first ad.
        View previous = container.getChildAt(0);
        waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0) != previous
                && !html((WebView) container.getChildAt(0)).isEmpty());
        return (AdView) container.getChildAt(0);
    }

    /** The user's finger goes down at (10, 20) and up at (11, 21). */
    protected static void touch(AdView ad) {
        // downTime and eventTime are 0 and metaState is 0, so only the action and the coordinates
        // matter.
        ad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        ad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 11, 21, 0));
    }

    /** The shown interstitial's content: the close button above the ad, once the ad is loaded. */
    protected static ViewGroup dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(dialog::isShowing);
        // Walks from the dialog's content frame to its first child, the SDK's layout, whose first
        // child holds the close button at index 0 and the ad's WebView at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup content = (ViewGroup) root.getChildAt(0);
        waitFor(() -> !html((WebView) content.getChildAt(1)).isEmpty());
        return content;
    }

    /** The ad's link, as the stand-in wrote it into the markup. */
    protected static String link(WebView view) {
        String html = html(view);
        // The markup must contain href=" ; without it indexOf gives -1, so start becomes 5 and the
        // substring is not a link.
        int start = html.indexOf("href=\"") + 6;
        return html.substring(start, html.indexOf('"', start));
    }

    /**
     * Records each callback as a string in the order it arrived, for example "failed NO_FILL".
     */
    protected static class Events implements GSEventListener {
        final List<String> list = new ArrayList<>();

        @Override
        public void onAdsExposure() {
            list.add("exposure");
        }

        @Override
        public void onAdsClicked() {
            list.add("clicked");
        }

        @Override
        public void onAdsPrepared() {
            list.add("prepared");
        }

        @Override
        public void onAdsPrepareFailed(GSErrorCode errorCode) {
            list.add("failed " + errorCode);
        }

        @Override
        public void onAdsClosed() {
            list.add("closed");
        }
    }
}
