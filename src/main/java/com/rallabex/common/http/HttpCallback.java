/*
 * Turns an OkHttp reply into a single onSuccess call on the main thread. onResponse runs on
 * OkHttp's background thread: it parses the body with fastjson, turns each element of "info" back
 * into its own JSON string, and posts code, msg and those strings through a main-looper Handler. A
 * failed request or a body that cannot be parsed is only logged, and onSuccess is never called for
 * it.
 */
package com.rallabex.common.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 服务器回复 {"code":..,"msg":..,"info":[..]}：info 的每一项以其 JSON 文本交给 onSuccess，在主线程
 */
public abstract class HttpCallback implements Callback {

    private static final String TAG = "HttpCallback";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(int code, String msg, String[] info);

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            JSONObject obj = JSON.parseObject(response.body().string());
            JSONArray array = obj.getJSONArray("info");
            // A missing "info" array gives an empty array, not null, so onSuccess can loop over
            // info without a check.
            String[] info = new String[array == null ? 0 : array.size()];
            for (int i = 0; i < info.length; i++) {
                info[i] = JSON.toJSONString(array.get(i));
            }
            int code = obj.getIntValue("code");
            String msg = obj.getString("msg");
            MAIN_HANDLER.post(() -> onSuccess(code, msg, info));
        } catch (RuntimeException e) {
            Log.e(TAG, call.request().url() + " 回复无法解析: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, call.request().url() + " 请求失败: " + e.getMessage());
    }
}
