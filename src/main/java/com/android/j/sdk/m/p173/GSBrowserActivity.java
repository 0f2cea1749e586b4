/*
 * The activity an ad's click opens, which chooses from its intent extras between starting a
 * download and showing a page in a WebView. For a download it shows nothing and finishes at once.
 * A page stays open until the user leaves.
 */
package com.android.j.sdk.m.p173;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's landing page (extra url). A download ad's url (extra isDownload) goes to the
 * DownloadManager instead, and Download_Begin tells the watcher of the ad (extra key) its id.
 */
public class GSBrowserActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// The default of false means an intent without this extra shows the page.
		if (intent.getBooleanExtra("isDownload", false)) {
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			// enqueue returns the download's id; passing it on lets whoever watches this ad match
			// later download events to it.
			long downloadID = manager.enqueue(new DownloadManager.Request(Uri.parse(url)));
			Intent begin = new Intent("Download_Begin");
			// setPackage keeps the broadcast inside this app, so only the app's own receivers hear
			// it.
			begin.setPackage(getPackageName());
			begin.putExtra("key", intent.getStringExtra("key"));
			begin.putExtra("downloadID", downloadID);
			sendBroadcast(begin);
			finish();
			return;
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps tapped links inside this WebView instead of handing them to
		// another browser app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
	}
}
