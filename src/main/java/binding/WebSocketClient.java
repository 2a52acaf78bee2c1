/*
 * Opens an OkHttp web socket as soon as it is constructed, sending params as query parameters.
 * Each incoming frame or failure becomes a SocketCallback call. The listener runs on OkHttp's own
 * threads, not the main thread, so callers must post any UI work themselves.
 */
package binding;

import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * The online-time socket: each message {"code":N,"data":{…}} calls back (data, 200, N); a failure
 * calls back (message, 199, 0).
 */
public class WebSocketClient {
    private static final OkHttpClient client = new OkHttpClient();

    public interface SocketCallback {
        void onResult(String result, int callbackCode, int backCode);
    }

    public WebSocketClient(String url, HashMap<String, Object> params, SocketCallback callback) {
        // HttpUrl takes only http(s); OkHttp opens the socket from the http form of ws(s) urls.
        HttpUrl.Builder builder = HttpUrl.get(url.replaceFirst("^ws", "http")).newBuilder();
        // Each value passes through String.valueOf, so a null value is sent as "null".
        params.forEach((key, value) -> builder.addQueryParameter(key, String.valueOf(value)));
        client.newWebSocket(new Request.Builder().url(builder.build()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    // A missing data field gives "null", and a missing code gives 0. For example,
                    // {"code":202,"data":{"online_time":3}} reports ("{\"online_time\":3}", 200,
                    // 202).
                    callback.onResult(String.valueOf(message.opt("data")), 200, message.optInt("code"));
                } catch (Exception e) {
                    // Text that is not JSON is reported like a socket failure, with the parser's
                    // message.
                    callback.onResult(e.getMessage(), 199, 0);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // The throwable's message can be null.
                callback.onResult(t.getMessage(), 199, 0);
            }
        });
    }
}
