/*
 * Checks that buildQuery form-encodes each value as UTF-8, writes null as an empty value and a
 * number as its digits, and gives an empty string for a null or empty map.
 */
package com.android.sdk.http;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpRequestTest {

    @Test
    public void queryEncodesEachValueAndJoinsThePairs() {
        // A LinkedHashMap keeps the pairs in the order the expected string relies on.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "x y&z=1");
        params.put("b", "中文");
        params.put("c", null);
        params.put("d", 5);
        assertEquals("a=x+y%26z%3D1&b=%E4%B8%AD%E6%96%87&c=&d=5", new HttpRequest("http://ads.example/", params).buildQuery());
        assertEquals("", new HttpRequest("http://ads.example/", null).buildQuery());
        assertEquals("", new HttpRequest("http://ads.example/", Collections.emptyMap()).buildQuery());
    }
}
