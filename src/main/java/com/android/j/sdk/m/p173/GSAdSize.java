/*
 * The banner sizes a caller can choose; BannerTest shows the chosen size sent as width and height
 * in the request.
 */
package com.android.j.sdk.m.p173;

/**
 * Banner sizes: BANNER is 728x90 on a tablet, else 320x50.
 */
public enum GSAdSize {
	BANNER,
	BANNER_320x50,
	BANNER_728x90
}
