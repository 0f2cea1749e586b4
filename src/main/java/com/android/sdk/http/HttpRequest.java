/*
 * Holds a request's URL, optional headers and parameters. The sending code in this package reads
 * them through package-private getters, and buildQuery turns the parameters into an encoded query
 * string. setHeaders returns this so calls can be chained.
 */
package com.android.sdk.http;

import com.android.gs.sdk.ad.core.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

/**
 * Description: 网络请求内容封装，包含请求参数、请求地址
 */
public final class HttpRequest {

    private final String logTag = "HTTPRequest";
    private String url;
    /**
     * Used only to URL-encode parameter values; keys are appended as they are.
     */
    private String charset = "UTF-8";

    private Map<String, String> headers;
    private Map<String, Object> params;

    public HttpRequest(String url, Map<String, Object> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * Replaces the whole header map instead of merging into it.
     */
    public HttpRequest setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    String getUrl() {
        return url;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 将request的参数按照 k=v&k2=v2的格式构造成字符串
     * 值将采用设置的编码方式进行URLEncode
     *
     * @return request参数的字符串表示，不以?开头
     */
    String buildQuery() {
        if (params != null && params.size() > 0) {
            StringBuilder requestParams = new StringBuilder("");
            Set<Map.Entry<String, Object>> entries = params.entrySet();
            for (Map.Entry entry : entries) {
                requestParams.append(entry.getKey());
                requestParams.append("=");
                try {
                    Object value = entry.getValue();
                    // A null value becomes an empty string, so {a:null} gives "a=". If encoding
                    // fails, the value is left out but its "=" and "&" remain.
                    requestParams.append(URLEncoder.encode(value != null ? value.toString() : "", charset));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                requestParams.append("&");
            }
            // Drops the trailing "&": for example, {a:1, b:"x y"} gives "a=1&b=x+y", in the map's
            // iteration order.
            requestParams.deleteCharAt(requestParams.length() - 1);
            return requestParams.toString();
        }
        // Requests built with null params, such as the tracker calls, get an empty query.
        return "";
    }

    public void logRequest() {
        Logger.verbose(logTag, String.format("request is %s ? %s", url, buildQuery()));
    }
}
