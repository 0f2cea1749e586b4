/*
 * Holds an ad's key and channel id, which are fixed when it is built, plus a form code, width and
 * height that callers set later; it only stores these values and checks none of them.
 */
package com.android.sdk.gs.ad;

public class AdInfo {

	private int form;

	private String channelId;
	private String mobKey;
	
	private int height;
	
	private int width;

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public AdInfo(String mobKey, String channelId) {
		this.mobKey = mobKey;
		this.channelId = channelId;
	}

	public int getForm() {
		return form;
	}

	public void setForm(int adForm) {
		this.form = adForm;
	}

	public String getMobKey() {
		return mobKey;
	}

	public String getChannelId() {
		return channelId;
	}

}
