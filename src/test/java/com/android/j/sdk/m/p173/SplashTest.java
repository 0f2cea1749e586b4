/*
 * Tests SplashController, which starts loading as soon as it is built and puts its views straight
 * into the given container: the AdView as child 0 and, after the page finishes, a countdown
 * TextView as child 1. The tests cover the timed countdown and close, closing on a click, and the
 * five-second limit on waiting for an answer.
 */
package com.android.j.sdk.m.p173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.sdk.ad.banner.SplashController;
import com.android.sdk.gs.ad.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SplashTest extends AdServiceTest {
    private Activity activity;
    private FrameLayout container;

    @Before
    public void makeContainer() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @Test
    public void splashCountsDownFromShowTimeThenOffersCloseAndClosesAfterCloseTime() {
        new SplashController(activity, container, "splash-key", "channel-1", events);
        waitFor(() -> events.list.contains("prepared"));
        int[] screen = {activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels};
        // The splash asks for adtype 3 at the screen's full pixel size.
        assertEquals("3", adRequests().get(0).form.get("adtype"));
        assertEquals(screen[0] + "x" + screen[1], adRequests().get(0).form.get("width") + "x" + adRequests().get(0).form.get("height"));

        AdView ad = (AdView) container.getChildAt(0);
        assertTrue(html(ad).contains("splash-key"));
        finishPage(ad);
        TextView countdown = (TextView) container.getChildAt(1);
        List<String> shown = new ArrayList<>();
        // Reading before each one-second step gives 3s, 2s and 1s from the server's showtime of 3,
        // then 关闭 once the countdown runs out, which is when the view becomes clickable.
        for (int second = 0; second < 4; second++) {
            shown.add(countdown.getText().toString());
            idleFor(1);
        }
        assertEquals(Arrays.asList("3s", "2s", "1s", "关闭"), shown);
        assertTrue(countdown.isClickable());
        assertEquals(Arrays.asList("prepared", "exposure"), events.list);
        // The fifth second reaches the closetime of 5, so the splash removes its views and reports
        // closed.
        idleFor(1);
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("prepared", "exposure", "closed"), events.list);
    }

    @Test
    public void clickedSplashClosesOnceAndTheTimerDoesNotCloseItAgain() {
        new SplashController(activity, container, "splash-key", "channel-1", events);
        waitFor(() -> events.list.contains("prepared"));
        AdView ad = (AdView) container.getChildAt(0);
        finishPage(ad);
        // The tap removes the splash at once, so closed comes before clicked, and five more idle
        // seconds show that the timer fires no second closed.
        tapLink(ad, link(ad));
        assertEquals(0, container.getChildCount());
        idleFor(5);
        assertEquals(Arrays.asList("prepared", "exposure", "closed", "clicked"), events.list);
    }

    @Test
    public void noAnswerWithinFiveSecondsIsNoFillAndALateAnswerIsDropped() {
        List<Runnable> held = new ArrayList<>();
        // Holding every AsyncTask instead of running it keeps the ad request from being sent, so
        // no answer can arrive.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        new SplashController(activity, container, "splash-key", "channel-1", events);
        idleFor(4);
        assertTrue(events.list.isEmpty());
        // The fifth second with no answer ends the wait with NO_FILL.
        idleFor(1);
        assertEquals(Arrays.asList("failed " + GSErrorCode.NO_FILL), events.list);

        // Running the held task now sends the request and gets an ad, but the controller has
        // already failed, so it reports nothing more and shows nothing.
        held.forEach(Runnable::run);
        waitFor(() -> adRequests().size() == 1);
        idleFor(1);
        assertEquals(Arrays.asList("failed " + GSErrorCode.NO_FILL), events.list);
        assertEquals(0, container.getChildCount());
    }
}
