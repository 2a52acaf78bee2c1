/*
 * Sends GET requests with params in the query and POST requests with params in a form body. Both
 * go to ServerUrl.get(false) plus the path. They are enqueued on one shared OkHttpClient, so they
 * run asynchronously and report to the given ResponseCallback. Values pass through String.valueOf,
 * so null is sent as "null".
 */
package com.example.swbindingsdk.http;

import android.content.Context;

import binding.ResponseCallback;
import binding.ServerUrl;

import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends the SDK's requests to ServerUrl.get(false) + path; ResponseCallback handles the answer.
 */
public class OkhttpRequestUtil {
    private static final OkHttpClient client = new OkHttpClient();

    // GET，参数放在query里
    public static void get(Context context, String path, HashMap<String, Object> params, ResponseCallback<?> callback) {
        // HttpUrl.get throws IllegalArgumentException on the caller's thread if sw.server plus
        // path is not a valid http(s) URL.
        HttpUrl.Builder url = HttpUrl.get(ServerUrl.get(false) + path).newBuilder();
        params.forEach((key, value) -> url.addQueryParameter(key, String.valueOf(value)));
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(callback);
    }

    // POST表单
    public static void post(Context context, String path, HashMap<String, Object> params, ResponseCallback<?> callback) {
        FormBody.Builder form = new FormBody.Builder();
        params.forEach((key, value) -> form.add(key, String.valueOf(value)));
        // POST params go only in the body, never in the URL.
        client.newCall(new Request.Builder().url(ServerUrl.get(false) + path).post(form.build()).build()).enqueue(callback);
    }
}
