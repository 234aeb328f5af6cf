/*
 * Shared OkHttp client for the app's server: get() resolves a relative path against the base
 * address, which setUrl() can replace at run time, adds query parameters and queues the call, with
 * 10-second connect and read timeouts.
 */
package com.rallabex.common.http;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 应用服务器的 HTTP 客户端，各接口共用
 */
public class HttpClient {

    /**
     * 服务器地址，默认是 README 里在本机启动的替身
     */
    private static String sUrl = "http://localhost:8080/";

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public static void setUrl(String url) {
        sUrl = url;
    }

    /**
     * GET 服务器地址下的 path，params 依次为参数名和参数值
     */
    public static void get(String path, HttpCallback callback, String... params) {
        HttpUrl.Builder url = HttpUrl.get(sUrl).resolve(path).newBuilder();
        // Parameters come in name/value pairs, and a trailing name without a value is dropped,
        // e.g. ("a", "1", "b") sends only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.addQueryParameter(params[i], params[i + 1]);
        }
        CLIENT.newCall(new Request.Builder().url(url.build()).build()).enqueue(callback);
    }
}
