/*
 * Requests a full-screen ad as soon as it is constructed and shows it in the host's container. A
 * 5-second timeout reports NO_FILL unless a response removes it first. The handler drives three
 * timed events: the timeout, a once-per-second countdown, and an auto-close after the display
 * time. The active flag turns off every callback once the request times out or fails. closeSplash,
 * reached by auto-close, a click on the countdown after it finishes, or an ad click, clears the
 * container and reports onAdsClosed.
 */
package com.android.sdk.ad.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.j.sdk.m.p173.GSErrorCode;
import com.android.j.sdk.m.p173.GSEventListener;
import com.android.sdk.gs.ad.AdInfo;
import com.android.sdk.gs.ad.AdView;
import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.ScreenUtil;

public class SplashController extends BaseAdController {
  private final String TAG = "GSSplashCtrl";

  private Context context;

  private GSEventListener listener;
  private AdView adView;
  /**
   * Starts true and is cleared only by the timeout or a reported error; afterwards every
   * SplashListener callback is ignored.
   */
  private boolean active = true;
  private String html;
  private ViewGroup container;

  private TextView countdownView;
  /**
   * Seconds from showSplash until auto-close, taken from getShowTimes()[1].
   */
  private int displaySeconds;
  private String appKey;
  private String channelId;
  /**
   * A no-argument Handler uses the Looper of the constructing thread, so messages run there.
   */
  private Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      if (msg.what == MSG_REQUEST_TIMEOUT) {
        active = false;
        if (listener != null) {
          listener.onAdsPrepareFailed(GSErrorCode.NO_FILL);
        }
        cancelExpiry();
      }
      if (msg.what == MSG_COUNTDOWN) {
        // Example: starting at 3, ticks one and two show "2s" and "1s"; tick three shows the close
        // text and makes it clickable. A start of 1 or less goes straight to the close text on the
        // first tick.
        if (remainingSeconds > 1) {
          remainingSeconds--;
          // Ticks start at showSplash, while the view is created only on exposure; before that the
          // count drops silently.
          if (countdownView != null) {
            countdownView.setText(remainingSeconds + "s");
          }
          handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
        } else {
          if (countdownView != null) {
            countdownView.setText("关闭");
            countdownView.setClickable(true);
            countdownView.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                Logger.info(TAG, "close on click");
                closeSplash();
              }
            });
          }
        }
      }
      if (msg.what == MSG_AUTO_CLOSE) {
        closeSplash();
      }
      super.handleMessage(msg);
    }
  };
  /**
   * Countdown value shown on the label, seeded from getShowTimes()[0] and decremented once per
   * tick.
   */
  private int remainingSeconds;
  private final int MSG_REQUEST_TIMEOUT = 0x1;
  private final int MSG_COUNTDOWN = 0x2;
  private final int MSG_AUTO_CLOSE = 0x3;

  public SplashController(Activity context, ViewGroup container, String gsmobKey, String gsChannelID,
      GSEventListener eventListener) {
    super(context);
    this.context = context;
    this.listener = eventListener;
    this.appKey = gsmobKey;
    this.channelId = gsChannelID;
    setAdListener(new SplashListener());
    this.container = container;
    requestNewAd();
  }

  private void requestNewAd() {
    // Posted before requestAd, so a response that arrives during the call still finds the timeout
    // to remove.
    handler.sendEmptyMessageDelayed(MSG_REQUEST_TIMEOUT, 5000);
    AdInfo request = new AdInfo(appKey, channelId);
    request.setForm(3);
    int[] screenSize = ScreenUtil.getScreenSize(context);
    // Form 3 asks for the device's full screen size, unlike the interstitial's fixed 480x320.
    request.setWidth(screenSize[0]);
    request.setHeight(screenSize[1]);
    requestAd(request);
  }

  private void showSplash(AdView mCurrentAdView) {
    container.addView(mCurrentAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
        .LayoutParams.MATCH_PARENT, Gravity.CENTER));
    // Clicks stay off until onExposure turns them on.
    mCurrentAdView.setWebClickAble(false);
    handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
    // Example: displaySeconds 5 closes after 5000 ms, unless close or the ad was tapped before.
    handler.sendEmptyMessageDelayed(MSG_AUTO_CLOSE, displaySeconds * 1000);
  }

  private class SplashListener implements AdEventListener {
    @Override public void onRequestStart() {
      if (active) {
        Logger.info(TAG, "Splash start to request new ad");
      }
    }

    @Override public void onRequestFailed(GSErrorCode errorCode) {
      Logger.info(TAG, "Splash get response");
      if (active) {
        // The timeout is removed even for SUCCESS. active is cleared only when there is a real
        // error and a listener to tell.
        removeMessage(MSG_REQUEST_TIMEOUT);
        if (!errorCode.equals(GSErrorCode.SUCCESS) && listener != null) {
          active = false;
          listener.onAdsPrepareFailed(errorCode);
        }
      }
    }

    @Override public void onMaterialReady(String html, AdView adWebView) {
      if (active) {
        removeMessage(MSG_REQUEST_TIMEOUT);
        Logger.info(TAG, "Splash material prepared ");
        Logger.debug(TAG, "Splash html " + html);
        remainingSeconds = getShowTimes()[0];
        displaySeconds = getShowTimes()[1];
        Logger.debug(TAG,"Splash times  " + remainingSeconds + "   " + displaySeconds);
        SplashController.this.html = html;
        adView = adWebView;
        // The view is attached to the container before loadHtml, and the two timers start from
        // this moment.
        showSplash(adWebView);
        loadHtml(SplashController.this.html,adView);
        if (listener != null) {
          listener.onAdsPrepared();
        }
      }
    }

    @Override public void onWebLoadStart() {
      if (active) {
        Logger.info(TAG,"Splash web start to load ads");
      }
    }

    @Override public void onExposure() {
      if (active) {
        // The countdown label is stacked at the top right of the container over the ad;
        // setTextSize(float) uses sp units.
        countdownView = new TextView(context);
        countdownView.setTextSize(25);
        countdownView.setText(remainingSeconds + "s");
        countdownView.setClickable(false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        countdownView.setLayoutParams(layoutParams);
        container.addView(countdownView);
        trackEvent("exposure");
        adView.setWebClickAble(true);
        if (listener != null) {
          listener.onAdsExposure();
        }
      }
    }

    @Override public void onAdClick(String url, int[] down, int[] up) {
      if (active) {
        setClickPosition(down,up);
        int[] screenSize = ScreenUtil.getScreenSize(getContext());
        // Placeholders get the actual screen size, matching the size sent with the request.
        String cUrl = replaceUrlPlaceholders(url, screenSize[0], screenSize[1]);
        openClickUrl(cUrl);
        // The callback closes before reporting the click, so the host sees onAdsClosed before
        // onAdsClicked.
        closeSplash();
        if (listener != null) {
          listener.onAdsClicked();
        }
      }
    }
  }

  private void removeMessage(int what) {
    // Removes only pending messages of the given kind; the other timers keep running.
    if (handler != null && handler.hasMessages(what)) {
      handler.removeMessages(what);
    }
  }

  private void closeSplash() {
    // Cancels the pending auto-close so a close by click or tap does not trigger a second close.
    removeMessage(MSG_AUTO_CLOSE);
    if (container != null) {
      // Clears every child of the container, including the ad view and the countdown label.
      container.removeAllViews();
    }
    if (listener != null) {
      listener.onAdsClosed();
    }
  }

  @Override String getAdType() {
    return "Splash";
  }
}
