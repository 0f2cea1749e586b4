/*
 * Fixed outcome codes; BannerTest expects INTERNAL_ERROR for an empty ad key and NETWORK_ERROR
 * when the service cannot be reached.
 */
package com.android.j.sdk.m.p173;

/**
 * The outcome of an ad request, as a failed prepare reports it.
 */
public enum GSErrorCode {
	SUCCESS,
	INVALID_REQUEST,
	NETWORK_ERROR,
	NO_FILL,
	INTERNAL_ERROR
}
