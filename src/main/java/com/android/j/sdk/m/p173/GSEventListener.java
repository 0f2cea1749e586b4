package com.android.j.sdk.m.p173;

/**
 * Callbacks from an ad controller to the app; a failed prepare carries its error code.
 */
public interface GSEventListener {

	public void	onAdsExposure();
	
	public void	onAdsClicked();

	public void onAdsPrepared();
	
	public void onAdsPrepareFailed(GSErrorCode errorCode);
	
	public void onAdsClosed();
}
