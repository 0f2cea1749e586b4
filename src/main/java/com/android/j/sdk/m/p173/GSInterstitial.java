/*
 * Wraps an interstitial ad controller built from the given context and passes loading, readiness
 * checks, showing, listener and key setup, and teardown straight to it.
 */
package com.android.j.sdk.m.p173;

import android.app.Activity;
import android.content.Context;

import com.android.sdk.ad.banner.InterstitialController;

public class GSInterstitial {

	private final Context mContext;
	private final InterstitialController mCtrl;

	public GSInterstitial(Context context) {
		mContext = context;
		mCtrl = new InterstitialController(mContext);
	}

	public void loadAd() {
		if (mCtrl != null) {
			mCtrl.requestNewAd();
		}
	}

	public boolean hasValidAd() {
		return mCtrl != null && mCtrl.hasValidAd();

	}

	public boolean showAd(Activity activity) {
		return mCtrl != null && mCtrl.show(activity);

	}

	/**
	 * The listener goes to the controller, so any callbacks come from the controller and not from
	 * this class.
	 */
	public void setEventListener(GSEventListener eventListener) {
		if (mCtrl != null) {
			mCtrl.setEventListener(eventListener);
		}
	}

	public void setUnitID(String gsKey, String channelId) {
		if (mCtrl != null) {
			mCtrl.setAdKeys(gsKey, channelId);
		}
	}

	/**
	 * Call when the ad is no longer needed so the controller can release what it holds.
	 */
	public void onDestory() {
		if (mCtrl != null) {
			mCtrl.destroy();
		}
	}
}
