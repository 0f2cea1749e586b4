/*
 * Shows an ad's web content in a transparent WebView with JavaScript turned on, and reports page
 * start, page finish and link clicks to an event listener. Touch positions from the last press and
 * release are kept so that a click can be reported with where it happened. Any navigation the page
 * tries is reported as a click and is not loaded. The size given to setSize sets both the layout
 * params and the dimensions passed to a page script, which is picked by screen orientation.
 */
package com.android.sdk.gs.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.sdk.ad.banner.AdEventListener;
import com.android.gs.sdk.ad.core.util.DensityUtil;
import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.ScreenUtil;

public class AdView extends WebView {

	private final String logTag = "GSAdView";

	private final AdEventListener listener;
	private final Context context;
	private int widthPix;
	private int heightPix;

	private String key;
	private boolean download = false;
	/**
	 * When false, touches are still recorded but are consumed before the WebView sees them, so the
	 * page gets no taps.
	 */
	private boolean webClickAble = true;
	/**
	 * Rewritten in place on every touch; the same two arrays are handed to the listener on each
	 * click.
	 */
	private int[] downPos = new int[2];
	private int[] upPos = new int[2];

	public void setWebClickAble(boolean b) {
		webClickAble = b;
	}

	public void setIsDownload(boolean b) {
		download = b;
	}

	/**
	 * innerEventListener must be non-null, because the page start, page finish and click handlers
	 * call it without checking.
	 */
	public AdView(Context context, AdEventListener innerEventListener,
			String key) {
		super(context);
		this.key = key;

		this.context = context;
		this.listener = innerEventListener;
		this.setWebViewClient(new AdWebViewClient());
		setBackgroundColor(Color.TRANSPARENT);

		this.enableJavaScript();

		this.setWebChromeClient(new ChromeClient());

		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.getSettings().setDefaultTextEncodingName("UTF-8");
		// Lets page script open windows without a user gesture; closing one is only logged by
		// ChromeClient.
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// set scrollbar
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void enableJavaScript() {
		this.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downPos[0] = (int) event.getX();
			downPos[1] = (int) event.getY();
		}
		// Down and up are stored separately, so a click reports where the press began and where it
		// ended.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			upPos[0] = (int) event.getX();
			upPos[1] = (int) event.getY();
		}

		// Returning true here consumes the event after its position is recorded.
		if (!webClickAble) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	private class ChromeClient extends WebChromeClient {

	    @Override
	    public void onCloseWindow(WebView window) {
	    	Logger.info(logTag, "on close windows");
	        super.onCloseWindow(window);
	    }
	}
	
	private class AdWebViewClient extends WebViewClient {

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			Logger.info(logTag, "error on ssl page");
			// Loading stops whenever the page's certificate check fails, instead of going on.
			handler.cancel();
		}

		public void onReceivedHttpError(WebView view,
				WebResourceRequest request, WebResourceResponse errorResponse) {
			Logger.info(logTag, "error on page");
			super.onReceivedHttpError(view, request, errorResponse);
		}

		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			Logger.info(logTag, "error on page");
			super.onReceivedError(view, request, error);
		}

		/**
		 * Every navigation is passed on as a click with the stored touch positions and then
		 * blocked by returning true, so the shown page itself never changes.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			handleClick(url, downPos, upPos);
			Logger.verbose(logTag, "Ad onclick and override url loading "
					+ url);
			return true;
		}

		public void onLoadResource(WebView view, String url) {
			Logger.verbose(logTag, "resource " + url);
			super.onLoadResource(view, url);
		}

		/**
		 * Exposure is reported each time a page load finishes.
		 */
		public void onPageFinished(WebView view, String url) {
			Logger.verbose(logTag, "Ad loading done " + url);
			Logger.verbose(logTag, "web load finished " + view.getProgress());
			AdView.this.onAdPageFinished();

			super.onPageFinished(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.info(logTag, "Ad start loading " + url);

			AdView.this.onAdPageStarted();
			super.onPageStarted(view, url, favicon);
		}
	}

	public int getWidthPix() {
		return widthPix;
	}

	public int getHeightPix() {
		return heightPix;
	}

	/**
	 * A zero in either dimension falls back to filling the parent; for example, setSize(300, 0)
	 * stores 300 and 0 but lays the view out as MATCH_PARENT in both directions.
	 */
	public void setSize(int width, int height) {
		Logger.verbose(logTag, String.format(
				"Ad view set width %d and height %d", width, height));

		this.widthPix = width;
		this.heightPix = height;
		if (width != 0 && height != 0) {
			this.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		} else {
			this.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Calls a function that the page defines, passing the stored width and height converted from
	 * pixels to dp, and picks the function by current orientation. It uses the stored values, not
	 * the laid-out size, so after setSize(0, 0) it passes zeros even though the view fills its
	 * parent.
	 */
	public void loadScript() {
		String url = null;
		if (ScreenUtil.isLandscape(context)) {
			url = "javascript:hengping("
					+ DensityUtil.pxToDip(context, widthPix)
					+ ","
					+ DensityUtil.pxToDip(context, heightPix)
					+ ")";
		} else {
			url = "javascript:shuping("
					+ DensityUtil.pxToDip(context, widthPix)
					+ ","
					+ DensityUtil.pxToDip(context, heightPix)
					+ ")";
		}

		if (url != null) {
			Logger.info(logTag, "load js " + url);
			this.loadUrl(url);
		}
	}

	
	private void onAdPageStarted(){
		 listener.onWebLoadStart();
	}

	private void onAdPageFinished(){
		 listener.onExposure();
	}
	private void handleClick(String url, int[] down, int[] up) {
		 listener.onAdClick(url,down,up); 
	}
}
