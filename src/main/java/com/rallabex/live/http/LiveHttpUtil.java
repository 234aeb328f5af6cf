/*
 * Live-stream server calls; getLiveSdk() fetches the live settings without query parameters.
 */
package com.rallabex.live.http;

import com.rallabex.common.http.HttpCallback;
import com.rallabex.common.http.HttpClient;

public class LiveHttpUtil {

    /**
     * 获取直播配置
     */
    public static void getLiveSdk(HttpCallback callback) {
        HttpClient.get("live/getLiveSdk", callback);
    }
}
