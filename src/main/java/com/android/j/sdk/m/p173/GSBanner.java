/*
 * A plain FrameLayout subclass that gives apps a typed slot for a banner; BannerTest places it in
 * an activity and hands it to the controller.
 */
package com.android.j.sdk.m.p173;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container that a BannerController puts its ad view in.
 */
public class GSBanner extends FrameLayout {

	public GSBanner(Context context) {
		super(context);
	}
}
