/*
 * Tests GSAdParser.parse on hand-written JSON: which keys it requires, that the html arrives
 * base64 encoded and leaves decoded, and which absent or empty optional values come back as null
 * or zero instead of empty collections.
 */
package com.android.sdk.gs.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.gs.sdk.ad.core.data.AdData;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSAdParserTest {

    @Test
    public void adWithoutARequiredKeyOrNotJsonIsNull() throws Exception {
        String ad = "{\"form\":1,\"height\":50,\"width\":320,\"clicktype\":1,\"metairalType\":1,\"html\":\"PGI+YWQ8L2I+\"}";
        assertEquals("<b>ad</b>", GSAdParser.parse(ad).getHtml());
        // Dropping any one of the five required keys makes parse return null, and the assertion
        // message names the key that was dropped.
        for (String key : new String[]{"form", "height", "width", "clicktype", "metairalType"}) {
            JSONObject json = new JSONObject(ad);
            json.remove(key);
            assertNull(key, GSAdParser.parse(json.toString()));
        }
        // Text that is not JSON also gives null.
        assertNull(GSAdParser.parse(""));
    }

    @Test
    public void emptyListsAndAbsentOptionalKeysAreLeftUnset() {
        AdData ad = GSAdParser.parse("{\"form\":2,\"height\":480,\"width\":320,\"clicktype\":2,\"metairalType\":2,"
                + "\"show\":{\"0\":[]},\"track_data\":{\"1\":{},\"2\":{\"trackurl\":{\"click\":[],\"sdurl\":[\"u\"]}}}}");
        assertNull(ad.getHtml());
        // Absent showtime and closetime come back as 0.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(ad.getShowTime(), ad.getCloseTime()));
        // clicktype 2 marks a download ad.
        assertTrue(ad.isDownload());
        // An empty list under show keeps its key but maps to null.
        assertEquals(Collections.singletonMap("0", null), ad.getExposureTrackers());
        AdData.TrackData empty = ad.getTrackMap().get("1");
        // An empty track entry and an empty tracker list stay null, while a non-empty list such as
        // sdurl comes through unchanged.
        assertNull(empty.getSpecificUrl());
        assertNull(empty.getClickTrackers());
        assertNull(ad.getTrackMap().get("2").getClickTrackers());
        assertEquals(Arrays.asList("u"), ad.getTrackMap().get("2").getDownloadStartTrackers());
        assertNull(ad.getTrackMap().get("2").getInstallTrackers());
    }
}
