/*
 * Adapts OkHttp's Callback, which runs on a background thread, to three outcomes on the main
 * thread. It parses the JSON envelope once and posts the matching abstract method through
 * MainThreadUtil. The subclass supplies the Type that Gson uses for the data field, so one class
 * serves any shape of answer.
 */
package binding;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Handles an answer {"code":200,"msg":…,"data":{…}}: onSuccess gets the data, onCodeError another
 * code, onRequestError a failed call, a non-2xx status or an unreadable body. Each runs on the
 * main thread.
 */
public abstract class ResponseCallback<T> implements Callback {
    /**
     * This is the target of Gson's fromJson for data. Object.class, as SwBindingManager passes,
     * lets Gson build plain maps and lists.
     */
    private final Type type;

    public ResponseCallback(Context context, Type type) {
        this.type = type;
    }

    public abstract void onRequestError(int code, String result);

    public abstract void onCodeError(int code, String msg);

    public abstract void onSuccess(T t, int code);

    @Override
    public void onFailure(Call call, IOException e) {
        // -1 marks that no HTTP status exists. A null exception message becomes the string "null".
        MainThreadUtil.post(() -> onRequestError(-1, String.valueOf(e.getMessage())));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Try-with-resources closes the response on every path, including the early return.
        try (response) {
            if (!response.isSuccessful()) {
                MainThreadUtil.post(() -> onRequestError(response.code(), response.message()));
                return;
            }
            // The body is read here, off the main thread, because string() blocks. A body that is
            // not a JSON object throws, and the catch below handles it.
            JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // If "code" is missing, get returns null and the call throws. That lands in the catch
            // as onRequestError with the HTTP status, for example 200.
            int code = body.get("code").getAsInt();
            if (code == 200) {
                // Data is parsed before posting, so the main thread receives a finished object. A
                // missing data field gives null.
                T data = new Gson().fromJson(body.get("data"), type);
                MainThreadUtil.post(() -> onSuccess(data, code));
            } else {
                String msg = body.has("msg") ? body.get("msg").getAsString() : "";
                MainThreadUtil.post(() -> onCodeError(code, msg));
            }
        } catch (Exception e) {
            // For example, {"code":"x"} throws NumberFormatException here and reports (200, its
            // message).
            MainThreadUtil.post(() -> onRequestError(response.code(), String.valueOf(e.getMessage())));
        }
    }
}
