/*
 * Turns a JSON ad response into an AdData. It reads the required size, form and click fields, the
 * optional show and close times, and Base64-decoded HTML when the material type is 1. It also
 * builds per-event lists of show tracking URLs and, for each key, tracking data holding a
 * traceback URL and click and other URL lists. Any JSONException, such as a missing required key,
 * is printed and gives null rather than a partly filled object.
 */
package com.android.sdk.gs.ad;

import com.android.gs.sdk.ad.core.data.AdData;
import com.android.gs.sdk.ad.core.util.Base64Util;
import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSAdParser {

	public static AdData parse(String content) {
		JSONObject json;
		try {
			json = new JSONObject(content);

			Logger.debug("GSAdParser", content);
			AdData gsAdBean = new AdData();
			// form, height, width, clicktype and metairalType are required; getInt throws when any
			// of them is absent, which ends in a null result.
			gsAdBean.setForm(json.getInt("form"));
			gsAdBean.setHeight(json.getInt("height"));
			gsAdBean.setWidth(json.getInt("width"));
			gsAdBean.setClickType(json.getInt("clicktype"));
			if (json.has("showtime")) {
				gsAdBean.setShowTime(json.getInt("showtime"));
			}
			if (json.has("closetime")) {
				gsAdBean.setCloseTime(json.getInt("closetime"));
			}
			
			// The key is read with this exact spelling; other material types leave the html unset.
			int materialType =  json.getInt("metairalType");
			if (materialType == 1) {
				String html = json.getString("html");
				// the markup arrives Base64-encoded
				html = StreamUtil.readToString(new ByteArrayInputStream(
						Base64Util.decode(html)));
				gsAdBean.setHtml(html);
			}
			if (json.has("show")) {
				JSONObject show = json.getJSONObject("show");
				if (show != null) {
					@SuppressWarnings("rawtypes")
					Iterator it = show.keys();
					// Each key under show maps to its URL array; a key whose array is empty maps
					// to null, not to an empty list.
					Map<String, ArrayList<String>> showMap = new HashMap<String, ArrayList<String>>();
					while (it.hasNext()) {
						String key = it.next().toString();
						ArrayList<String> list = parseList(show, key);
						showMap.put(key, list);
					}
					gsAdBean.setShowTracks(showMap);
				}

			}

			if (json.has("track_data")) {
				Logger.info("GSAdParser", "data "
						+ json.get("track_data").toString());
				Map<String, AdData.TrackData> tracks = new HashMap<String, AdData.TrackData>();
				JSONObject track_data = json.getJSONObject("track_data");
				@SuppressWarnings("rawtypes")
				Iterator it = track_data.keys();
				while (it.hasNext()) {
					String key = it.next().toString();
					JSONObject data = track_data.getJSONObject(key);
					if (data == null) {
						continue;
					}
					AdData.TrackData td = new AdData.TrackData();
					if (data.has("tracebackurl")) {
						td.setTracebackUrl(data.getString("tracebackurl"));
					}
					if (data.has("trackurl")) {
						JSONObject trackurl = data.getJSONObject("trackurl");
						if (trackurl != null) {
							Logger.debug("GSAdParser", trackurl.toString());
							// Each list is null when its key is missing or its array is empty; a
							// value that is not an array throws and discards the whole ad.
							td.setClickUrls(parseList(trackurl, "click"));
							td.setSdUrls(parseList(trackurl, "sdurl"));
							td.setEdUrls(parseList(trackurl, "edurl"));
							td.setIUrls(parseList(trackurl, "iurl"));
						}
					}

					tracks.put(key, td);
				}
				gsAdBean.setTrackData(tracks);
			}
			return gsAdBean;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached only after a JSONException was caught.
		return null;
	}

	/**
	 * Returns null for a null object, a missing name or an empty array; otherwise it returns the
	 * elements as strings, in order. For example, {"click":["a","b"]} gives [a, b] and
	 * {"click":[]} gives null.
	 */
	private static ArrayList<String> parseList(JSONObject json, String name)
			throws JSONException {
		if (json == null || !json.has(name)) {
			return null;
		}

		JSONArray array = json.getJSONArray(name);
		if (array == null || array.length() <= 0) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); ++i) {
			list.add(array.getString(i));
		}

		return list;
	}
}
