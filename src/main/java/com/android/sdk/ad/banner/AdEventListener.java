/*
 * Declares the callbacks a controller gets during one ad request: start, failure, ready material,
 * page load, exposure and click positions.
 */
package com.android.sdk.ad.banner;

import com.android.j.sdk.m.p173.GSErrorCode;
import com.android.sdk.gs.ad.AdView;

public interface AdEventListener {
  void onRequestStart();
  void onRequestFailed(GSErrorCode errorCode);
  void onMaterialReady(String html, AdView adWebView);
  void onWebLoadStart();
  void onExposure();
  void onAdClick(String url, int[] downPos, int[] upPos);
}
