/*
 * Flow: setAdKeys, then requestNewAd, sends a request, and InterstitialListener receives the
 * callbacks. On ready material it stores the html and AdView and sets prepared. show(activity)
 * places the close button and ad view in the dialog, and the dialog's show listener loads the html
 * with a JavaScript bridge attached. Exposure starts the close-button slide that unlocks clicks,
 * and a click opens the URL and dismisses the dialog. Every dismissal, whether from the close
 * button, a click or destroy, clears prepared and reports onAdsClosed.
 */
package com.android.sdk.ad.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.j.sdk.m.p173.GSErrorCode;
import com.android.j.sdk.m.p173.GSEventListener;
import com.android.sdk.gs.ad.AdInfo;
import com.android.sdk.gs.ad.AdView;
import com.android.gs.sdk.ad.core.util.AppUtils;
import com.android.gs.sdk.ad.core.util.DensityUtil;
import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.ScreenUtil;

/**
 * Shows a prepared ad in a full-screen translucent dialog. The dialog is built on the first show
 * and reused while shows come from the same activity, and dismissing it clears prepared so the
 * next requestNewAd fetches a new ad.
 */
public class InterstitialController extends BaseAdController {
  private final Context context;
  /**
   * Host callbacks; may stay null, and every use is guarded by a null check.
   */
  private GSEventListener listener;
  private ImageView closeButton;
  private LinearLayout contentLayout;
  private Dialog dialog;
  private RelativeLayout rootLayout;
  private AdView adView;
  /**
   * True between onMaterialReady and the next dismissal or request start; read by hasValidAd to
   * skip a new request.
   */
  private boolean prepared;
  private TranslateAnimation slideAnimation;
  /**
   * Click positions are written on each click but not read in this class.
   */
  private int[] clickDown;
  private int[] clickUp;
  private String channelId;
  private String appKey;
  /**
   * Latest ad markup, loaded into adView each time the dialog is shown.
   */
  private String html;

  public InterstitialController(Context context) {
    super(context);
    this.context = context;
    // The listener is registered before the views are built, so it is in place before any
    // requestAd call.
    setAdListener(new InterstitialListener());
    rootLayout = new RelativeLayout(context);
    // Alpha 0xdc is 220 of 255, about 86% opaque gray behind the centered content.
    rootLayout.setBackgroundColor(Color.argb(0xdc, 0x3a, 0x3a, 0x3a));
    contentLayout = new LinearLayout(context);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
            .WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    rootLayout.addView(contentLayout, params);
    closeButton = new ImageView(context);
    // The close image is chosen once here by orientation; a later rotation does not change it.
    if (ScreenUtil.isLandscape(context)) {
      closeButton.setImageResource(AppUtils.getResourceId(context,"gs_close_land","drawable"));
    } else {
      closeButton.setImageResource(AppUtils.getResourceId(context,"gs_close_por","drawable"));
    }
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Dismissing runs the dismiss listener set in show, which clears prepared and reports the
        // close.
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });
  }

  /**
   * appKey and channelId come from setAdKeys, which must be called first or the request carries
   * null keys.
   */
  public void requestNewAd() { // requests a new ad unless one is already prepared
    if (hasValidAd()) {
      return;
    }
    AdInfo request = new AdInfo(appKey, channelId);
    // The requested size follows orientation: 480x320 in landscape, 320x480 in portrait. onAdClick
    // fills URL placeholders with the same pair.
    request.setForm(2);
    if (ScreenUtil.isLandscape(getContext())) {
      request.setWidth(480);
      request.setHeight(320);
    } else {
      request.setWidth(320);
      request.setHeight(480);
    }
    requestAd(request);
  }

  public void setAdKeys(String gsmobKey, String gsChannelID) {
    appKey = gsmobKey;
    channelId = gsChannelID;
  }

  /**
   * Expects hasValidAd to be true, because adView is used directly to build the content. Returns
   * true in every path.
   */
  public boolean show(Activity activity) {
    if (dialog == null || dialog.getOwnerActivity() != activity) {
      // A new activity's dialog takes over the layout from the dialog of the last one.
      if (rootLayout.getParent() != null) ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
      dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      dialog.setOwnerActivity(activity);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(rootLayout,
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
              .LayoutParams.MATCH_PARENT, Gravity.CENTER));
      dialog.setCanceledOnTouchOutside(false);
      // Registered once per dialog, so it fires on every dismissal path: the close button,
      // onAdClick and destroy.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override public void onDismiss(DialogInterface dialog) {
          Logger.info("GSInterstitialCtrl", "dialog dismiss");
          prepared = false;
          if (listener != null) {
            // cancelRefresh and onAdsClosed run only when a host listener is set; prepared is
            // cleared either way.
            cancelRefresh();
            listener.onAdsClosed();
          }
        }
      });
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        // Runs on every show, so the JavaScript setting, the "img" bridge and the html load are
        // reapplied each time the dialog appears.
        @Override public void onShow(DialogInterface dialog) {
          Logger.info("GSInterstitialCtrl", "dialog shown");
          adView.getSettings().setJavaScriptEnabled(true);
          adView.addJavascriptInterface(new IndexJsBridge(), "img");
          loadHtml(html,adView);
        }
      });
    }
    // Removes the close button and previous ad view from the last show, so addAdView can add them
    // again without a parent conflict.
    if (contentLayout != null && contentLayout.getChildCount() > 0) contentLayout.removeAllViews();
    addAdView(adView);
    dialog.show();
    return true;
  }

  /**
   * Lays out a 25dp-wide close button above the ad view and prepares the slide animation that
   * onExposure starts.
   */
  private void addAdView(final AdView mCurrentAdView) {
    // The close button's height in dp is also the starting offset of the slide animation.
    int closeButtonHeightDp;
    if (ScreenUtil.isLandscape(context)) { // for landscape
      closeButtonHeightDp = 35;
    } else {
      closeButtonHeightDp = 47;
    }
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 25), DensityUtil.dip2px(context, closeButtonHeightDp));
    layoutParams.gravity = Gravity.RIGHT;
    contentLayout.addView(closeButton, layoutParams);
    closeButton.setVisibility(View.INVISIBLE);
    // Slides from 47dp (or 35dp in landscape) below to the final spot over 1000 ms. The button
    // becomes visible at start and clickable at end.
    slideAnimation = new TranslateAnimation(0, 0, DensityUtil.dip2px(context, closeButtonHeightDp), 0);
    slideAnimation.setDuration(1000);
    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        closeButton.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationEnd(Animation animation) {
        mCurrentAdView.setWebClickAble(true);
        closeButton.setClickable(true);
        closeButton.setEnabled(true);
      }

      @Override public void onAnimationRepeat(Animation animation) {

      }
    });
    contentLayout.addView(mCurrentAdView,
        new FrameLayout.LayoutParams(mCurrentAdView.getWidthPix(), mCurrentAdView.getHeightPix(), Gravity.CENTER));
    // Ad and close-button clicks stay off until the slide animation ends, which happens only after
    // onExposure starts it.
    mCurrentAdView.setWebClickAble(false);
    closeButton.setClickable(false);
    closeButton.setEnabled(false);

  }

  public void setEventListener(GSEventListener eventListener) {
    listener = eventListener;
  }

  public boolean hasValidAd() {
    // Both are needed: prepared alone is cleared by dismiss, and adView stays null until the first
    // material arrives.
    if (prepared && adView != null) return true;
    return false;
  }

  @Override String getAdType() {
    return "interstitial";
  }

  private void onJsIndex(String index) {
    // Forwards the index reported by the page's script to the base tracking state.
    setTrackIndex(index);
  }

  private class InterstitialListener implements AdEventListener {
    @Override public void onRequestStart() {
      // A new request invalidates the previous ad, so show should not be called until
      // onMaterialReady sets prepared again.
      prepared = false;
      Logger.info("GSInterstitialCtrl", "interstitial start to request new ad");
    }

    @Override public void onRequestFailed(GSErrorCode errorCode) {
      // Callers may pass SUCCESS here; only real errors reach the host.
      if (!errorCode.equals(GSErrorCode.SUCCESS) && listener != null) {
        listener.onAdsPrepareFailed(errorCode);
      }
    }

    @Override public void onMaterialReady(String html, AdView adWebView) {
      Logger.info("GSInterstitialCtrl","Interstitial material prepared ");
      // log the html in 2000-character chunks, alternating between two log levels
      int index=0;
      int step = 2000;
      int length = html.length();
      boolean log = true;
      while (index < length - step) {
        if (log) {
          Logger.debug("GSInterstitialCtrl",html.substring(index,index + step));
        } else {
          Logger.verbose("GSInterstitialCtrl",html.substring(index,index + step));
        }
        log = !log;
        index+=step;
      }
      Logger.debug("GSInterstitialCtrl",html.substring(index,html.length()));
      InterstitialController.this.html = html;
      InterstitialController.this.adView = adWebView;
      // prepared is set only after html and adView are stored, so hasValidAd never sees it true
      // without an ad view.
      prepared = true;
      if (listener != null) {
        listener.onAdsPrepared();
      }
    }

    @Override public void onWebLoadStart() {
      Logger.info("GSInterstitialCtrl","interstitial web start to load ads");
    }

    @Override public void onExposure() {
      // Needs show to have run first, since slideAnimation is created in addAdView.
      closeButton.startAnimation(slideAnimation);
      adView.loadScript();
      trackEvent("exposure");
      if (listener != null) {
        listener.onAdsExposure();
      }
    }

    /**
     * The callback reports onAdsClicked and then dismisses, so the host sees clicked before
     * closed.
     */
    @Override public void onAdClick(String url, int[] down, int[] up) {
      Logger.verbose("GSInterstitialCtrl", "on webview clicked " + url);
      clickDown = down;
      clickUp = up;
      setClickPosition(down, up);
      String cUrl;
      if (ScreenUtil.isLandscape(getContext())) {
        cUrl = replaceUrlPlaceholders(url, 480, 320);
      } else {
        cUrl = replaceUrlPlaceholders(url, 320, 480);
      }
      openClickUrl(cUrl);
      if (listener != null) {
        listener.onAdsClicked();
      }
      // Dismissal clears prepared, so the next requestNewAd fetches a fresh ad.
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    }
  }

  private class IndexJsBridge {
    @JavascriptInterface public void actionAParam(String index) {
      Logger.verbose("GSInterstitialCtrl","js get current index " + index);
      onJsIndex(index);
    }
  }

  @Override public void destroy() {
    // Dismissing before base teardown lets the dismiss listener clear prepared and notify the
    // host.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    super.destroy();
  }
}
