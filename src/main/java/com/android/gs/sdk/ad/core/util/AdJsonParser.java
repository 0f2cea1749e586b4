/*
 * Unwraps the ad service's answer to the ad object inside it, and turns every failure into an
 * empty string that callers must check for.
 */
package com.android.gs.sdk.ad.core.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdJsonParser {

    /**
     * The ad service answers {"ret":0,"data":{ad}}: gives the text of data when ret is 0, else "".
     */
    public static String parse(Context context, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing ret counts as -1 and is turned down like any nonzero code; for example
            // {"ret":0} with no data also ends in "".
            if (json.optInt("ret", -1) == 0 && json.has("data")) {
                // If data is not an object this throws JSONException, which the catch below turns
                // into "".
                return json.getJSONObject("data").toString();
            }
            Logger.info("AdJsonParser", "no ad in " + response);
        } catch (JSONException e) {
            Logger.info("AdJsonParser", "response is not json " + e.getMessage());
        }
        return "";
    }
}
